/*
 * Switches a USB device into Android Open Accessory mode from the host side. setupAccessory opens
 * the device, reads its protocol version, sends six identifying strings and then the start
 * request, in that order, and closes the connection. The device's answer changes nothing but a log
 * line; only a failed open makes it return false. The class also defines integer constants for
 * commands, statuses, flags, levels and request codes.
 */
package com.jaldetor.lib.remote.type;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.jaldetor.lib.util.LogUtil;

public class UsbAccessoryHelper {

    private static final String LOG_TAG = "AndroidAccessory";
    private static final boolean DEBUG_ENABLED = true;

    /**
     * Timeout in milliseconds applied to every control transfer below.
     */
    public static final int TRANSFER_TIMEOUT_MS = 100;
    public static final int BUFFER_SIZE = 256;

    public static final int CMD_SCAN_OFF = 0;
    public static final int CMD_SCAN_ON = 1;
    public static final int CMD_BEEP = 3;
    public static final int CMD_LED = 5;
    public static final int CMD_VIBRATE = 6;
    public static final int CMD_KEY = 7;
    public static final int CMD_POWER = 8;
    public static final int CMD_TRIGGER = 9;
    public static final int CMD_RESET = 10;
    public static final int CMD_SETTING = 11;
    public static final int CMD_VERSION = 12;

    public static final int STATUS_OK = 0;
    public static final int STATUS_ERROR = 1;
    public static final int STATUS_BUSY = 2;

    public static final int FLAG_NONE = 0;
    public static final int FLAG_HIGH = 0x80;

    public static final int MODE_DEFAULT = 0;

    public static final int FLAG_MID = 0x20;
    public static final int FLAG_LOW = 0x40;

    public static final int OPT_NONE = 0;
    public static final int OPT_ONE = 1;
    public static final int OPT_TWO = 2;
    public static final int OPT_THREE = 3;

    public static final int LEVEL_ONE = 1;
    public static final int LEVEL_TWO = 2;
    public static final int LEVEL_THREE = 3;
    public static final int LEVEL_FOUR = 4;
    public static final int LEVEL_FIVE = 5;
    public static final int LEVEL_SIX = 6;
    public static final int LEVEL_SEVEN = 7;
    public static final int LEVEL_EIGHT = 8;
    public static final int LEVEL_NINE = 9;

    public static final int CHANNEL_THREE = 3;
    public static final int CHANNEL_FOUR = 4;
    public static final int CHANNEL_FIVE = 5;

    public static final int KIND_NONE = 0;
    public static final int KIND_ONE = 1;
    public static final int KIND_TWO = 2;
    public static final int KIND_THREE = 3;
    public static final int KIND_FOUR = 3;

    public static final int SLOT_ONE = 1;
    public static final int SLOT_TWO = 2;
    public static final int SLOT_THREE = 3;

    public static final int CODE_NINE = 9;
    public static final int CODE_TEN = 10;
    public static final int CODE_ELEVEN = 11;
    public static final int CODE_THIRTY_THREE = 33;
    public static final int CODE_THIRTY_FOUR = 34;
    public static final int CODE_THIRTY_FIVE = 35;

    public static final int ZERO_CODE = 0;
    public static final int ONE_CODE = 1;
    public static final int THREE_CODE = 3;

    public static final int ONE_FLAG = 1;
    public static final int ZERO_FLAG = 0;

    public static final int ONE_OPT = 1;
    public static final int TWO_OPT = 2;

    public static final int VENDOR_ID = 0x18d1;
    public static final int CTRL_CODE_ONE = 0x2D00;
    public static final int CTRL_CODE_TWO = 0x2D01;
    public static final int CTRL_CODE_THREE = 0x2D02;
    public static final int CTRL_CODE_FOUR = 0x2D03;
    public static final int CTRL_CODE_FIVE = 0x2D04;
    public static final int CTRL_CODE_SIX = 0x2D05;

    public static final int REQ_ZERO = 0;
    public static final int REQ_ONE = 1;
    public static final int REQ_TWO = 2;
    public static final int REQ_THREE = 3;
    public static final int REQ_FOUR = 4;
    public static final int REQ_FIVE = 5;

    /**
     * bRequest values used by the handshake: 51 reads the protocol version, 52 sends one
     * identifying string and 53 starts accessory mode.
     */
    public static final int REQUEST_GET_PROTOCOL = 51;
    public static final int REQUEST_SEND_STRING = 52;
    public static final int REQUEST_START = 53;
    public static final int REQ_FIFTY_FOUR = 54;
    public static final int REQ_FIFTY_FIVE = 55;
    public static final int REQ_FIFTY_SIX = 56;
    public static final int REQ_FIFTY_SEVEN = 57;
    public static final int REQ_FIFTY_EIGHT = 58;

    /**
     * setupAccessory sends these in declaration order as accessory string indices 0 to 5:
     * manufacturer, model, description, version, URI, serial.
     */
    private static final String MANUFACTURER_NAME = "ExampleVendor";
    private static final String MODEL_NAME = "aX11";
    private static final String ACCESSORY_DESCRIPTION = "aX11 Barcode Scanner/RFID Reader";
    private static final String ACCESSORY_VERSION = "1.0";
    private static final String ACCESSORY_URL = "http://www.vendor.example";
    private static final String SERIAL_NUMBER = "AX11V10";

    /**
     * Issues a vendor IN request 51 with value and index 0 and reads two bytes, low byte first: a
     * reply of {2, 0} gives (0 << 8) | 2 = 2. If no bytes arrive the buffer keeps its zeros and
     * the result is 0.
     */
    private static int getProtocol2(UsbDeviceConnection connection) {
        byte[] rcvbuf = new byte[2];

        connection.controlTransfer(
                UsbConstants.USB_TYPE_VENDOR | UsbConstants.USB_DIR_IN,
                REQUEST_GET_PROTOCOL,
                0,
                0,
                rcvbuf,
                2,
                TRANSFER_TIMEOUT_MS);

        int protocolVersion = (rcvbuf[1] << 8) | rcvbuf[0];

        LogUtil.log(Log.DEBUG, DEBUG_ENABLED, LOG_TAG, "getProtocol()" +
                " connection=" + connection +
                ", protocolVersion=" + protocolVersion);

        return protocolVersion;
    }

    /**
     * Sends one string as a vendor OUT request 52, with the index choosing its slot from 0 to 5.
     * The data is the string's bytes in the default charset and the length is its character count,
     * e.g. "1.0" goes out as 3 bytes.
     */
    private static void sendControlTransfer(UsbDeviceConnection connection, final int index,
                                             String string) {
        LogUtil.log(Log.DEBUG, DEBUG_ENABLED, LOG_TAG, "sendControlTransfer()" +
                " connection=" + connection +
                ", index=" + index +
                ", string=" + string);

        connection.controlTransfer(
                UsbConstants.USB_TYPE_VENDOR | UsbConstants.USB_DIR_OUT,
                REQUEST_SEND_STRING,
                0,
                index,
                string.getBytes(),
                string.length(),
                TRANSFER_TIMEOUT_MS);
    }

    /**
     * The device must be non-null, since its fields are logged before opening. Returns false only
     * when openDevice returns null; once opened, every path returns true whatever the transfers
     * report.
     */
    public static boolean setupAccessory(UsbManager manager, UsbDevice device) {
        LogUtil.log(Log.DEBUG, DEBUG_ENABLED, LOG_TAG, "setupAccessory()" +
                " device=" +
                "[name=" + device.getDeviceName() +
                ", manufacturerName=" + device.getManufacturerName() +
                ", productName=" + device.getProductName() +
                ", deviceId=" + device.getDeviceId() +
                ", productId=" + device.getProductId() +
                ", deviceProtocol=" + device.getDeviceProtocol() + "]");

        UsbDeviceConnection connection = manager.openDevice(device);

        LogUtil.log(Log.DEBUG, DEBUG_ENABLED, LOG_TAG, "connection=" + connection);

        // Without a connection no transfer can be made, so the handshake stops before any request.
        if (connection == null) {
            return false;
        }

        int protocolVersion = getProtocol2(connection);

        // An unexpected version is only logged at level 0; the handshake goes on and sends the
        // strings anyway.
        if (protocolVersion == 1) {
            LogUtil.log(Log.DEBUG, DEBUG_ENABLED, LOG_TAG, "AoA v1 verified.");

        } else if (protocolVersion == 2) {
            LogUtil.log(Log.DEBUG, DEBUG_ENABLED, LOG_TAG, "AoA v2 verified.");

        } else {
            LogUtil.log(0, DEBUG_ENABLED, LOG_TAG, "Invalid AoA protocol version!" +
                    " -> " + protocolVersion);

        }

        // All strings must be sent before the start request; indices follow the accessory string
        // order described on the constants above.
        sendControlTransfer(connection, 0, MANUFACTURER_NAME);
        sendControlTransfer(connection, 1, MODEL_NAME);
        sendControlTransfer(connection, 2, ACCESSORY_DESCRIPTION);
        sendControlTransfer(connection, 3, ACCESSORY_VERSION);
        sendControlTransfer(connection, 4, ACCESSORY_URL);
        sendControlTransfer(connection, 5, SERIAL_NUMBER);

        // Start request 53 with no data: value, index and length are 0 and the buffer is empty.
        // Under the Android Open Accessory protocol the device then drops off the bus and returns
        // in accessory mode.
        connection.controlTransfer(
                UsbConstants.USB_TYPE_VENDOR | UsbConstants.USB_DIR_OUT,
                REQUEST_START,
                0, 0,
                new byte[]{},
                0,
                TRANSFER_TIMEOUT_MS);

        // Closing releases the handle opened above; talking to the device in accessory mode needs
        // a fresh open.
        connection.close();

        return true;
    }
}
