/*
 * Gathers the Bluetooth UUIDs the remote-device code refers to, each parsed once when the class
 * loads. Raw constants named after their leading hex digits come first. Role aliases such as
 * RX_UUID point at those, and a second layer of *_CHARACTERISTIC_UUID and *_SERVICE_UUID names
 * points at the role aliases. Every alias holds the same UUID object as its target, so both equals
 * and == match across the layers.
 */
package com.jaldetor.lib.remote.type;

import java.util.UUID;

public class ServiceUuids {

    public static final UUID UUID_883BE1B6 = UUID.fromString("883be1b6-0a41-11e8-aaba-d71fb5309f73");
    /**
     * Standard Serial Port Profile UUID; both service aliases at the end of the class resolve to
     * this one object.
     */
    public static final UUID SERIAL_PORT_PROFILE_UUID = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_81E1E1BC = UUID.fromString("81e1e1bc-0a41-11e8-8509-ff5249c01051");
    public static final UUID UUID_7E2B2030 = UUID.fromString("7e2b2030-0a3f-11e8-9072-f3428794b9a3");
    public static final UUID UUID_1342494E = UUID.fromString("1342494e-2f31-11e8-93bf-8bb3035e58c7");
    public static final UUID UUID_AAE97A02 = UUID.fromString("aae97a02-0a41-11e8-8733-abe7ea68e8a2");
    public static final UUID UUID_BE832432 = UUID.fromString("be832432-0a41-11e8-aa85-9fd9ced435c5");
    public static final UUID UUID_D2C9A95C = UUID.fromString("d2c9a95c-0a41-11e8-a0b9-9f33fec46799");
    public static final UUID UUID_E356C2F0 = UUID.fromString("e356c2f0-0a41-11e8-b629-3bdcb2e70885");
    public static final UUID UUID_F8974030 = UUID.fromString("f8974030-0a42-11e8-bafb-c71fd9835a50");
    public static final UUID UUID_60FC5278 = UUID.fromString("60fc5278-1015-11e8-a8b9-2f010d4fb74b");
    public static final UUID UUID_80EAD3C4 = UUID.fromString("80ead3c4-0a3f-11e8-a169-ff4eab00cdf0");
    public static final UUID UUID_F1626166 = UUID.fromString("f1626166-0a40-11e8-934a-07cd1d06dc59");
    public static final UUID UUID_CB3B2AC4 = UUID.fromString("cb3b2ac4-1001-11e8-98ac-db65f1ae4d65");
    /**
     * The upper-case C digits parse the same as lower case, since UUID.fromString reads hex digits
     * without regard to case.
     */
    public static final UUID UUID_6EBDBC0B = UUID.fromString("6ebdbc0b-05e3-4015-b6C5-89C65e026f66");
    public static final UUID UUID_DD692216 = UUID.fromString("dd692216-c91b-46e8-a5bc-3226aa2fe286");
    public static final UUID UUID_B2612F31 = UUID.fromString("b2612f31-d63a-4e82-a2c2-fa0ca6c3760b");

    /**
     * Mixes letter case in its last group like the entry above; the parsed value is the same as
     * the all-lower-case spelling.
     */
    public static final UUID CLIENT_CONFIG_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9B34fb");

    /*
     * The roles the BLE and SPP code uses. The seven information characteristics are the
     * time-based UUIDs made one after another (81e1e1bc ... f8974030), in the order the resolver
     * reads them; the notify (RX) and write (TX, command) characteristics are the two made before
     * them. A Bluetooth SPP link serves and connects with the Serial Port Profile UUID.
     */
    public static final UUID DEVICE_UUID = UUID_81E1E1BC;
    public static final UUID VENDOR_UUID = UUID_883BE1B6;
    public static final UUID MODEL_UUID = UUID_AAE97A02;
    public static final UUID HW_VERSION_UUID = UUID_BE832432;
    public static final UUID SW_VERSION_UUID = UUID_D2C9A95C;
    public static final UUID BARCODE_UUID = UUID_E356C2F0;
    public static final UUID RFID_UUID = UUID_F8974030;
    public static final UUID RX_UUID = UUID_80EAD3C4;
    public static final UUID TX_UUID = UUID_F1626166;

    /**
     * Aliases must stay below the fields they name: these UUIDs are not compile-time constants, so
     * a forward reference by simple name does not compile. WRITE_CHARACTERISTIC_UUID and
     * COMMAND_CHARACTERISTIC_UUID both resolve to TX_UUID, so a match on that value matches both
     * names.
     */
    public static final UUID DEVICE_NAME_CHARACTERISTIC_UUID = DEVICE_UUID;
    public static final UUID VENDOR_CHARACTERISTIC_UUID = VENDOR_UUID;
    public static final UUID MODEL_CHARACTERISTIC_UUID = MODEL_UUID;
    public static final UUID HARDWARE_CHARACTERISTIC_UUID = HW_VERSION_UUID;
    public static final UUID SOFTWARE_CHARACTERISTIC_UUID = SW_VERSION_UUID;
    public static final UUID BARCODE_MODULE_CHARACTERISTIC_UUID = BARCODE_UUID;
    public static final UUID RFID_MODULE_CHARACTERISTIC_UUID = RFID_UUID;
    public static final UUID NOTIFY_CHARACTERISTIC_UUID = RX_UUID;
    public static final UUID WRITE_CHARACTERISTIC_UUID = TX_UUID;
    public static final UUID COMMAND_CHARACTERISTIC_UUID = TX_UUID;

    /**
     * Two names, one value: comparing against either accepts the same Serial Port Profile UUID.
     */
    public static final UUID REMOTE_SERVICE_UUID = SERIAL_PORT_PROFILE_UUID;
    public static final UUID RFCOMM_SERVICE_UUID = SERIAL_PORT_PROFILE_UUID;


}
