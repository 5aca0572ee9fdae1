/*
 * Models one remote device reached over one of several transports (USB serial, plain USB, BLE,
 * Bluetooth SPP, Wi-Fi service discovery, Wi-Fi P2P, legacy serial or an E2S module), with nested
 * value types for the transport-specific data. The static make* factories fill the transport
 * fields for a given type and leave the status invalid. Later, setDetail attaches a Detail,
 * usually one that parseFrom decoded from a length-prefixed byte packet, and derives the status
 * from it. Instances cross process or component boundaries as Parcelables, and are turned into and
 * rebuilt from JSON through the mirror *Json classes in toGson and fromGson. The equals overload
 * compares devices by the identity fields that suit their type.
 */
package com.jaldetor.lib.remote.type;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.p2p.WifiP2pDevice;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.jaldetor.lib.remote.type.e2s.E2sDevice;
import com.jaldetor.lib.util.LogUtil;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Locale;

/**
 * One device record: type selects which of the transport fields below is meaningful, while name,
 * address, status and the optional detail are common to all types.
 */
public class RemoteDevice implements Parcelable {

    /**
     * TAG and DEBUG are handed to LogUtil.log, and only parseFrom logs in this class.
     */
    private static final String TAG = "RemoteDevice";
    private static final boolean DEBUG = true;

    /**
     * Transport codes kept in the type field. They are written as plain ints to parcels and JSON
     * and drive the switch in equals, so existing values must not be renumbered.
     */
    public static final int TYPE_INVALID_DEVICE = -1;
    public static final int TYPE_USB_SERIAL_DEVICE = 0;
    public static final int TYPE_USB_DEVICE = 1;
    public static final int TYPE_BLE_DEVICE = 2;
    public static final int TYPE_BT_SPP_DEVICE = 3;
    public static final int TYPE_WIFI_DEVICE = 4;
    public static final int TYPE_WIFI_P2P_DEVICE = 5;
    public static final int TYPE_LEGACY_SERIAL_DEVICE = 6;
    public static final int TYPE_E2S_MODULE_DEVICE = 7;
    public static final int TYPE_LEGACY_SERIAL_MODULE_DEVICE = 8;
    public static final int TYPE_USB_SERIAL_MODULE_DEVICE = 9;

    /**
     * Every factory starts a device at STATUS_INVALID. Only setDetail moves it to IDLE or BUSY,
     * and fromGson copies whatever status the JSON carries.
     */
    public static final int STATUS_INVALID = -1;
    public static final int STATUS_IDLE = 0;
    public static final int STATUS_BUSY = 1;

    /**
     * Descriptive data reported by the device itself. parseFrom fills the vendor through Bluetooth
     * MAC fields and the packet version, while the remaining fields come only from parcels, JSON
     * or direct assignment.
     */
    public static class Detail implements Parcelable {
        /**
         * Neither address field is set by parseFrom; they are carried through parcels and JSON
         * unchanged.
         */
        public String mAddress;
        public String mMacAddress;
        public String mDeviceName;
        public String mVendor;
        public String mModel;
        public String mHardware;
        public String mSoftware;
        public String mBarcodeModule;
        public String mRfidModule;
        public String mLibraryVersion;
        public String mWifiMacAddress;
        public String mBtMacAddress;
        /**
         * setDetail treats a value of 1 in both this field and mRfidStatus as idle; any other
         * combination counts as busy.
         */
        public int mBarcodeStatus = 0;
        public int mRfidStatus = 0;
        /**
         * Any non-zero value makes forceConnectionEnabled return true.
         */
        public int mForceConnect = 0;
        /**
         * Stays 0 unless parseFrom finds trailing bytes after the Bluetooth MAC field.
         */
        public int mPacketVersion = 0;

        /**
         * Lets Android rebuild Detail objects from a Parcel, including when an enclosing
         * RemoteDevice is read through readParcelable.
         */
        public static final Creator<Detail> CREATOR = new Creator<Detail>() {
            @NonNull
            @Override
            public Detail createFromParcel(@NonNull Parcel parcel) {
                return new Detail(parcel);
            }

            @NonNull
            @Override
            public Detail[] newArray(int size) {
                return new Detail[size];
            }
        };

        public Detail() {
        }

        /**
         * Reads the twelve strings and then the four ints in exactly the order writeToParcel
         * writes them; adding a field means changing both methods at the same position.
         */
        public Detail(@NonNull Parcel parcel) {
            mAddress = parcel.readString();
            mMacAddress = parcel.readString();
            mDeviceName = parcel.readString();
            mVendor = parcel.readString();
            mModel = parcel.readString();
            mHardware = parcel.readString();
            mSoftware = parcel.readString();
            mBarcodeModule = parcel.readString();
            mRfidModule = parcel.readString();
            mLibraryVersion = parcel.readString();
            mWifiMacAddress = parcel.readString();
            mBtMacAddress = parcel.readString();
            mBarcodeStatus = parcel.readInt();
            mRfidStatus = parcel.readInt();
            mForceConnect = parcel.readInt();
            mPacketVersion = parcel.readInt();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Writes twelve strings followed by four ints; the Parcel constructor depends on this
         * exact order.
         */
        @Override
        public void writeToParcel(@NonNull Parcel parcel, int flags) {
            parcel.writeString(mAddress);
            parcel.writeString(mMacAddress);
            parcel.writeString(mDeviceName);
            parcel.writeString(mVendor);
            parcel.writeString(mModel);
            parcel.writeString(mHardware);
            parcel.writeString(mSoftware);
            parcel.writeString(mBarcodeModule);
            parcel.writeString(mRfidModule);
            parcel.writeString(mLibraryVersion);
            parcel.writeString(mWifiMacAddress);
            parcel.writeString(mBtMacAddress);
            parcel.writeInt(mBarcodeStatus);
            parcel.writeInt(mRfidStatus);
            parcel.writeInt(mForceConnect);
            parcel.writeInt(mPacketVersion);
        }

        /**
         * Single-line dump of every field, used for logging; null strings show up as the text
         * "null".
         */
        @NonNull
        @Override
        public String toString() {
            return "address: " + mAddress +
                    " MAC address: " + mMacAddress +
                    " name: + " + mDeviceName +
                    " vendor: " + mVendor +
                    " model: " + mModel +
                    " h/w: " + mHardware +
                    " s/w: " + mSoftware +
                    " barcode: " + mBarcodeModule +
                    " rfid: " + mRfidModule +
                    " library: " + mLibraryVersion +
                    " wifi mac address: " + mWifiMacAddress +
                    " bt mac address: " + mBtMacAddress +
                    " barcode status: " + mBarcodeStatus +
                    " rfid status: " + mRfidStatus +
                    " force connect: " + mForceConnect +
                    " packet version: " + mPacketVersion;
        }
    }

    /**
     * USB identity of a device. Vendor and product ids are formatted into the RemoteDevice address
     * by the USB factories and are compared field by field in equals.
     */
    public static class UsbDevice implements Parcelable {
        public String mName;
        public int mVendorId;
        public int mProductId;

        public static final Creator<UsbDevice> CREATOR = new Creator<UsbDevice>() {
            @NonNull
            @Override
            public UsbDevice createFromParcel(@NonNull Parcel parcel) {
                return new UsbDevice(parcel);
            }

            @NonNull
            @Override
            public UsbDevice[] newArray(int size) {
                return new UsbDevice[size];
            }
        };

        public UsbDevice(String name, int vendorId, int productId) {
            mName = name;
            mVendorId = vendorId;
            mProductId = productId;
        }

        /**
         * Field order must mirror writeToParcel: the name, then the vendor id, then the product
         * id.
         */
        public UsbDevice(@NonNull Parcel parcel) {
            mName = parcel.readString();
            mVendorId = parcel.readInt();
            mProductId = parcel.readInt();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(@NonNull Parcel parcel, int flags) {
            parcel.writeString(mName);
            parcel.writeInt(mVendorId);
            parcel.writeInt(mProductId);
        }

        @NonNull
        @Override
        public String toString() {
            return "name: " + mName +
                    " vid: " + mVendorId +
                    " pid: " + mProductId;
        }
    }

    /**
     * Host address and port of a network-reachable device, either derived from an NsdServiceInfo
     * or given directly.
     */
    public static class WifiDevice implements Parcelable {
        public String mAddress;
        public int mPort;

        public static final Creator<WifiDevice> CREATOR = new Creator<WifiDevice>() {
            @NonNull
            @Override
            public WifiDevice createFromParcel(@NonNull Parcel parcel) {
                return new WifiDevice(parcel);
            }

            @NonNull
            @Override
            public WifiDevice[] newArray(int size) {
                return new WifiDevice[size];
            }
        };

        public WifiDevice(String address, int port) {
            mAddress = address;
            mPort = port;
        }

        /**
         * Reads the address before the port, matching writeToParcel.
         */
        public WifiDevice(@NonNull Parcel parcel) {
            mAddress = parcel.readString();
            mPort = parcel.readInt();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(@NonNull Parcel parcel, int flags) {
            parcel.writeString(mAddress);
            parcel.writeInt(mPort);
        }

        @NonNull
        @Override
        public String toString() {
            return " address: " + mAddress +
                    " port: " + mPort;
        }
    }

    /**
     * Describes an attached module for the module device types; toGson and fromGson copy every
     * field.
     */
    public static class ModuleDevice implements Parcelable {
        public String mModelName;
        public int mVersion;
        public int mType;
        /**
         * Default used when a ModuleDevice is built with the no-argument constructor, as
         * makeSerialModuleDevice and makeLegacySerialModuleDevice do when no module is given.
         */
        public int mNumberOfAntennaPorts = 8;

        public static final Creator<ModuleDevice> CREATOR = new Creator<ModuleDevice>() {
            @NonNull
            @Override
            public ModuleDevice createFromParcel(@NonNull Parcel parcel) {
                return new ModuleDevice(parcel);
            }

            @NonNull
            @Override
            public ModuleDevice[] newArray(int size) {
                return new ModuleDevice[size];
            }
        };

        /**
         * Leaves the model name null and version and type 0, while the antenna port count keeps
         * its default of 8.
         */
        public ModuleDevice() {
        }

        public ModuleDevice(String modelName, int version, int type, int numberOfAntennaPorts) {
            mModelName = modelName;
            mVersion = version;
            mType = type;
            mNumberOfAntennaPorts = numberOfAntennaPorts;
        }

        /**
         * Reads the model name and then three ints in the same order writeToParcel writes them.
         */
        public ModuleDevice(@NonNull Parcel parcel) {
            mModelName = parcel.readString();
            mVersion = parcel.readInt();
            mType = parcel.readInt();
            mNumberOfAntennaPorts = parcel.readInt();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(@NonNull Parcel parcel, int flags) {
            parcel.writeString(mModelName);
            parcel.writeInt(mVersion);
            parcel.writeInt(mType);
            parcel.writeInt(mNumberOfAntennaPorts);
        }

        @NonNull
        @Override
        public String toString() {
            return "name: " + mModelName +
                    " version: " + mVersion +
                    " type: " + mType +
                    " numberOfAntennaPorts: " +  mNumberOfAntennaPorts;
        }
    }

    /**
     * Only the fields that belong to the current type are normally non-null. For example, a
     * TYPE_BLE_DEVICE made by makeBleDevice has btDevice set, and usbDevice, wifiDevice,
     * wifiP2pDevice, e2sDevice and moduleDevice all null.
     */
    private int type;
    private String name;
    private String address;

    private UsbDevice usbDevice;

    /**
     * Baud rate for the serial types. The serial factories set it after construction, and for
     * every other type it keeps its default of 0.
     */
    private int serialSpeed;

    private BluetoothDevice btDevice;
    /**
     * Kept only in memory and in parcels; toGson does not write it, so a device rebuilt by
     * fromGson has it null even when wifiDevice is present.
     */
    private NsdServiceInfo wifiDeviceInfo;
    private WifiDevice wifiDevice;

    private WifiP2pDevice wifiP2pDevice;

    private E2sDevice e2sDevice;
    private ModuleDevice moduleDevice;

    private Detail detail;

    /**
     * Holds one of the STATUS_ constants; see setDetail for how IDLE and BUSY are chosen.
     */
    private int status;

    /**
     * Produces an invalid, empty device; fromGson starts from this and then overwrites every field
     * from the JSON.
     */
    RemoteDevice() {
        this(TYPE_INVALID_DEVICE,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                STATUS_INVALID);
    }

    /**
     * Primary constructor that every other constructor and factory delegates to. It stores each
     * argument as given, and serialSpeed is not a parameter, so it must be set afterwards.
     */
    RemoteDevice(int type, String name, String address, UsbDevice usbDevice, BluetoothDevice btDevice, NsdServiceInfo wifiDeviceInfo, WifiDevice wifiDevice, WifiP2pDevice wifiP2pDevice, E2sDevice e2sDevice, ModuleDevice moduleDevice, Detail detail, int status) {
        this.type = type;
        this.name = name;
        this.address = address;
        this.usbDevice = usbDevice;
        this.btDevice = btDevice;
        this.wifiDeviceInfo = wifiDeviceInfo;
        this.wifiDevice = wifiDevice;
        this.wifiP2pDevice = wifiP2pDevice;
        this.e2sDevice = e2sDevice;
        this.moduleDevice = moduleDevice;
        this.detail = detail;
        this.status = status;
    }

    /**
     * Variant without E2S and module data; both are passed on as null.
     */
    RemoteDevice(int type, String name, String address, UsbDevice usbDevice, BluetoothDevice btDevice, NsdServiceInfo wifiDeviceInfo, WifiDevice wifiDevice, WifiP2pDevice wifiP2pDevice, Detail detail, int status) {
        this(type, name, address, usbDevice, btDevice, wifiDeviceInfo, wifiDevice, wifiP2pDevice, null, null, detail, status);
    }

    /**
     * Builds wifiDevice from the service's resolved host address and port when wifiDeviceInfo is
     * present, so the caller does not pass one; with no service info wifiDevice is null.
     */
    RemoteDevice(int type, String name, String address, UsbDevice usbDevice, BluetoothDevice btDevice, NsdServiceInfo wifiDeviceInfo, WifiP2pDevice wifiP2pDevice, E2sDevice e2sDevice, Detail detail, int status) {
        this(type, name, address, usbDevice, btDevice, wifiDeviceInfo, wifiDeviceInfo != null ? new WifiDevice(wifiDeviceInfo.getHost().getHostAddress(), wifiDeviceInfo.getPort()) : null, wifiP2pDevice, e2sDevice, null, detail, status);
    }

    /**
     * Same derivation of wifiDevice as the previous constructor, with no E2S device and no module.
     */
    RemoteDevice(int type, String name, String address, UsbDevice usbDevice, BluetoothDevice btDevice, NsdServiceInfo wifiDeviceInfo, WifiP2pDevice wifiP2pDevice, Detail detail, int status) {
        this(type, name, address, usbDevice, btDevice, wifiDeviceInfo, wifiDeviceInfo != null ? new WifiDevice(wifiDeviceInfo.getHost().getHostAddress(), wifiDeviceInfo.getPort()) : null, wifiP2pDevice, null, null, detail, status);
    }

    @NonNull
    public static RemoteDevice makeSerialDevice(@NonNull UsbDevice usbDevice, int serialSpeed) {
        // Formats the ids as four-digit uppercase hex; for example vendor id 4660 and product id
        // 43981 give "0x1234:0xABCD". Values above 0xFFFF would print more digits.
        String address = String.format(Locale.US, "0x%04X:0x%04X", usbDevice.mVendorId, usbDevice.mProductId);
        RemoteDevice device = new RemoteDevice(TYPE_USB_SERIAL_DEVICE,
                usbDevice.mName,
                address,
                usbDevice,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                STATUS_INVALID);
        // Set separately because the constructor has no serial speed parameter.
        device.setSerialSpeed(serialSpeed);
        return device;
    }

    @NonNull
    public static RemoteDevice makeSerialDevice(@NonNull UsbDevice usbDevice){
        // Uses 115200 as the default serial speed.
        return makeSerialDevice(usbDevice, 115200);
    }

    @NonNull
    public static RemoteDevice makeSerialDevice(int vendorID, int productID, int baudRate){
        // With no USB name available, the formatted id string serves as the device name, the
        // address and the UsbDevice name.
        String address = String.format(Locale.US, "0x%04X:0x%04X", vendorID, productID);
        RemoteDevice device = new RemoteDevice(TYPE_USB_SERIAL_DEVICE,
                address,
                address,
                new UsbDevice(address, vendorID, productID),
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                STATUS_INVALID);
        device.setSerialSpeed(baudRate);
        return device;
    }

    @NonNull
    public static RemoteDevice makeSerialDevice(int vendorID, int productID){
        // Same as the three-argument form with the default speed of 115200.
        return makeSerialDevice(vendorID, productID, 115200);
    }

    @NonNull
    public static RemoteDevice makeLegacySerialDevice(@NonNull String name, int serialSpeed) {
        // Legacy serial devices have no USB identity, so the given name is stored as both name and
        // address, and equals later compares these two strings.
        RemoteDevice device = new RemoteDevice(TYPE_LEGACY_SERIAL_DEVICE,
                name,
                name,
                null,
                null,
                null,
                null,

                null,
                null,
                null,
                null,
                STATUS_INVALID);
        device.setSerialSpeed(serialSpeed);
        return device;
    }

    @NonNull
    public static RemoteDevice makeLegacySerialDevice(@NonNull String legacyDevice) {
        return makeLegacySerialDevice(legacyDevice, 115200);
    }

    @NonNull
    public static RemoteDevice makeSerialModuleDevice(@NonNull UsbDevice usbDevice, int serialSpeed, @Nullable ModuleDevice moduleDevice) {
        String address = String.format(Locale.US, "0x%04X:0x%04X", usbDevice.mVendorId, usbDevice.mProductId);
        RemoteDevice device = new RemoteDevice(TYPE_USB_SERIAL_MODULE_DEVICE,
                usbDevice.mName,
                address,
                usbDevice,
                null,
                null,
                null,
                null,
                null,
                moduleDevice,
                null,
                STATUS_INVALID);
        device.setSerialSpeed(serialSpeed);
        return device;
    }

    @NonNull
    public static RemoteDevice makeSerialModuleDevice(@NonNull UsbDevice usbDevice, int serialSpeed) {
        // Supplies a default ModuleDevice, so the device always has a module object with 8 antenna
        // ports.
        return makeSerialModuleDevice(usbDevice, serialSpeed, new ModuleDevice());
    }

    @NonNull
    public static RemoteDevice makeSerialModuleDevice(@NonNull UsbDevice usbDevice) {
        // Defaults the serial speed to 115200 as well as using a default module.
        return makeSerialModuleDevice(usbDevice, 115200);
    }

    @NonNull
    public static RemoteDevice makeLegacySerialModuleDevice(@NonNull String name, int serialSpeed, @NonNull ModuleDevice moduleDevice) {
        // Name doubles as address, as in makeLegacySerialDevice, with the module attached.
        RemoteDevice device = new RemoteDevice(TYPE_LEGACY_SERIAL_MODULE_DEVICE,
                name,
                name,
                null,
                null,
                null,
                null,
                null,
                null,
                moduleDevice,
                null,
                STATUS_INVALID);
        device.setSerialSpeed(serialSpeed);
        return device;
    }

    @NonNull
    public static RemoteDevice makeLegacySerialModuleDevice(@NonNull String name, int serialSpeed) {
        return makeLegacySerialModuleDevice(name, serialSpeed, new ModuleDevice());
    }

    @NonNull
    public static RemoteDevice makeLegacySerialModuleDevice(@NonNull String name) {
        // Defaults to 115200 and a default ModuleDevice.
        return makeLegacySerialModuleDevice(name, 115200);
    }

    @NonNull
    public static RemoteDevice makeUsbDevice(@NonNull UsbDevice usbDevice) {
        String address = String.format(Locale.US, "0x%04X:0x%04X", usbDevice.mVendorId, usbDevice.mProductId);
        // Plain USB devices get the same hex id address as the serial ones, but no serial speed,
        // so getSerialSpeed returns 0.
        RemoteDevice device = new RemoteDevice(TYPE_USB_DEVICE,
                usbDevice.mName,
                address,
                usbDevice,
                null,
                null,
                null,
                null,

                null,
                null,
                null,
                STATUS_INVALID);
        return device;
    }

    /**
     * getName and getAddress may need Bluetooth permission at runtime; the annotation only
     * silences the lint check, so callers must already hold it.
     */
    @SuppressLint("MissingPermission")
    @NonNull
    public static RemoteDevice makeBluetoothDevice(@NonNull BluetoothDevice btDevice, int type) {
        // The type is taken from the caller as is and is not checked against the Bluetooth type
        // constants; equals only compares Bluetooth addresses for TYPE_BLE_DEVICE and
        // TYPE_BT_SPP_DEVICE.
        RemoteDevice remoteDevice = new RemoteDevice(type,
                btDevice.getName(),
                btDevice.getAddress(),
                null,
                btDevice,
                null,
                null,
                null,

                null,
                null,
                null,
                STATUS_INVALID);
        return remoteDevice;
    }

    @SuppressLint("MissingPermission")
    @NonNull
    public static RemoteDevice makeBleDevice(@NonNull BluetoothDevice btDevice) {
        // Same as makeBluetoothDevice with the type fixed to TYPE_BLE_DEVICE; name and address
        // come from the BluetoothDevice.
        RemoteDevice remoteDevice = new RemoteDevice(TYPE_BLE_DEVICE,
                btDevice.getName(),
                btDevice.getAddress(),
                null,
                btDevice,
                null,
                null,
                null,

                null,
                null,
                null,
                STATUS_INVALID);
        return remoteDevice;
    }

    @SuppressLint("MissingPermission")
    @NonNull
    public static RemoteDevice makeBtSppDevice(@NonNull BluetoothDevice btDevice) {
        // Same as makeBluetoothDevice with the type fixed to TYPE_BT_SPP_DEVICE.
        RemoteDevice remoteDevice = new RemoteDevice(TYPE_BT_SPP_DEVICE,
                btDevice.getName(),
                btDevice.getAddress(),
                null,
                btDevice,
                null,
                null,
                null,

                null,
                null,
                null,
                STATUS_INVALID);
        return remoteDevice;
    }

    @NonNull
    public static RemoteDevice makeWifiDevice(@NonNull NsdServiceInfo wifiDeviceInfo) {
        // Expects a resolved service, because the host is read here to build both the address and
        // the WifiDevice; the service name becomes the device name.
        String address = wifiDeviceInfo.getHost().getHostAddress();
        RemoteDevice remoteDevice = new RemoteDevice(TYPE_WIFI_DEVICE,
                wifiDeviceInfo.getServiceName(),
                address,
                null,
                null,
                wifiDeviceInfo,
                new WifiDevice(address, wifiDeviceInfo.getPort()),
                null,

                null,
                null,
                null,
                STATUS_INVALID);
        return remoteDevice;
    }

    @NonNull
    public static RemoteDevice makeWifiDevice(@Nullable String name, @NonNull String address) {
        // With no service discovery data, the port is fixed at 7776 and wifiDeviceInfo stays null.
        int port = 7776;
        RemoteDevice remoteDevice = new RemoteDevice(TYPE_WIFI_DEVICE,
                name,
                address,
                null,
                null,
                null,
                new WifiDevice(address, port),
                null,

                null,
                null,
                null,
                STATUS_INVALID);
        return remoteDevice;
    }

    @NonNull
    public static RemoteDevice makeWifiP2pDevice(@NonNull WifiP2pDevice wifiP2pDevice) {
        // Uses the P2P device name and address directly; equals later compares only deviceAddress.
        RemoteDevice remoteDevice = new RemoteDevice(TYPE_WIFI_P2P_DEVICE,
                wifiP2pDevice.deviceName,
                wifiP2pDevice.deviceAddress,
                null,
                null,
                null,
                null,
                wifiP2pDevice,

                null,
                null,
                null,
                STATUS_INVALID);
        return remoteDevice;
    }

    @NonNull
    public static RemoteDevice makeE2sModuleDevice(@NonNull E2sDevice e2sDevice) {
        // The product name becomes the name and the local IP becomes the address, while equals
        // identifies E2S devices by their MAC address.
        RemoteDevice remoteDevice = new RemoteDevice(TYPE_E2S_MODULE_DEVICE,
                e2sDevice.mProductName,
                e2sDevice.mLocalIpAddress,
                null,
                null,
                null,
                null,
                null,
                e2sDevice,
                null,
                null,
                STATUS_INVALID);
        return remoteDevice;
    }

    public int getType() {
        return type;
    }

    /**
     * Changes only the type code. The transport fields are left as they are, so they may no longer
     * match what equals expects for the new type.
     */
    public void setType(int type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public UsbDevice getUsbDevice() {
        return usbDevice;
    }

    public void setUsbDevice(UsbDevice usbDevice) {
        this.usbDevice = usbDevice;
    }

    public int getSerialSpeed() {
        return serialSpeed;
    }

    public void setSerialSpeed(int serialSpeed) {
        this.serialSpeed = serialSpeed;
    }

    public BluetoothDevice getBtDevice() {
        return btDevice;
    }

    public void setBtDevice(BluetoothDevice btDevice) {
        this.btDevice = btDevice;
    }

    public NsdServiceInfo getWifiDeviceInfo() {
        return wifiDeviceInfo;
    }

    public void setWifiDeviceInfo(NsdServiceInfo wifiDeviceInfo) {
        this.wifiDeviceInfo = wifiDeviceInfo;
    }

    public WifiDevice getWifiDevice() {
        return wifiDevice;
    }

    public void setWifiDevice(WifiDevice wifiDevice) {
        this.wifiDevice = wifiDevice;
    }

    public WifiP2pDevice getWifiP2pDevice() {
        return wifiP2pDevice;
    }

    public void setWifiP2pDevice(WifiP2pDevice wifiP2pDevice) {
        this.wifiP2pDevice = wifiP2pDevice;
    }

    public E2sDevice getE2sDevice() {
        return e2sDevice;
    }

    public void setE2sDevice(E2sDevice e2sDevice) {
        this.e2sDevice = e2sDevice;
    }

    public ModuleDevice getModuleDevice() {
        return moduleDevice;
    }

    public void setModuleDevice(ModuleDevice moduleDevice) {
        this.moduleDevice = moduleDevice;
    }

    /**
     * Stays STATUS_INVALID until setDetail runs, or holds whatever fromGson or a parcel supplied.
     */
    public int getStatus() {
        return status;
    }

    /**
     * The detail getters return null, or 0 and false for the numeric and flag ones, when no detail
     * is attached.
     */
    public String getDeviceName() {
        return detail != null ? detail.mDeviceName : null;
    }

    public String getVendor() {
        return detail != null ? detail.mVendor : null;
    }

    public String getModel() {
        return detail != null ? detail.mModel : null;
    }

    public String getHardware() {
        return detail != null ? detail.mHardware : null;
    }

    public String getSoftware() {
        return detail != null ? detail.mSoftware : null;
    }

    public String getBarcodeModule() {
        return detail != null ? detail.mBarcodeModule : null;
    }

    public String getRfidModule() {
        return detail != null ? detail.mRfidModule : null;
    }

    public int getBarcodeStatus() {
        return detail != null ? detail.mBarcodeStatus : 0;
    }

    public int getRfidStatus() {
        return detail != null ? detail.mRfidStatus : 0;
    }

    /**
     * True only when a detail is attached and its force-connect value is non-zero.
     */
    public boolean forceConnectionEnabled() {
        return detail != null && detail.mForceConnect != 0;
    }

    /**
     * Reads the detail's status fields right away, so detail must be non-null. Assigning detail
     * alone, as fromGson does, leaves status unchanged.
     */
    public void setDetail(Detail detail) {
        this.detail = detail;
        // Both statuses must equal 1 for IDLE. For example, barcode 1 and rfid 0 give STATUS_BUSY,
        // and barcode 1 and rfid 1 give STATUS_IDLE.
        status = this.detail.mBarcodeStatus == 1
                && this.detail.mRfidStatus == 1 ? STATUS_IDLE : STATUS_BUSY;
    }

    public Detail getDetail() {
        return detail;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel parcel, int flags) {
        // Field order here defines the parcel layout read by the Parcel constructor, so both must
        // change together.
        parcel.writeInt(type);
        parcel.writeString(name);
        parcel.writeString(address);
        // writeParcelable accepts null and records it, so the matching readParcelable returns null
        // for transport fields that were never set.
        parcel.writeParcelable(usbDevice, 0);
        parcel.writeInt(serialSpeed);
        parcel.writeParcelable(btDevice, 0);
        parcel.writeParcelable(wifiDeviceInfo, 0);
        parcel.writeParcelable(wifiDevice, 0);
        parcel.writeParcelable(wifiP2pDevice, 0);
        parcel.writeParcelable(e2sDevice, 0);
        parcel.writeParcelable(moduleDevice, 0);
        parcel.writeParcelable(detail, 0);
        parcel.writeInt(status);
    }

    /**
     * Lets Android rebuild a RemoteDevice from a Parcel by delegating to the Parcel constructor.
     */
    public static final Creator<RemoteDevice> CREATOR = new Creator<RemoteDevice>() {
        @NonNull
        @Override
        public RemoteDevice createFromParcel(@NonNull Parcel parcel) {
            return new RemoteDevice(parcel);
        }

        @NonNull
        @Override
        public RemoteDevice[] newArray(int size) {
            return new RemoteDevice[size];
        }
    };

    /**
     * Reads fields in the same order writeToParcel wrote them; a mismatch would shift every later
     * value.
     */
    public RemoteDevice(@NonNull Parcel parcel) {
        type = parcel.readInt();
        name = parcel.readString();
        address = parcel.readString();
        // Each nested object is read with its own class's loader so the Parcel can instantiate the
        // right Parcelable type.
        usbDevice = parcel.readParcelable(UsbDevice.class.getClassLoader());
        serialSpeed = parcel.readInt();
        btDevice = parcel.readParcelable(BluetoothDevice.class.getClassLoader());
        wifiDeviceInfo = parcel.readParcelable(NsdServiceInfo.class.getClassLoader());
        wifiDevice = parcel.readParcelable(WifiDevice.class.getClassLoader());
        wifiP2pDevice = parcel.readParcelable(WifiP2pDevice.class.getClassLoader());
        e2sDevice = parcel.readParcelable(E2sDevice.class.getClassLoader());
        moduleDevice = parcel.readParcelable(ModuleDevice.class.getClassLoader());
        detail = parcel.readParcelable(Detail.class.getClassLoader());
        status = parcel.readInt();
    }

    /**
     * Identity check in two parts. The switch computes a type-specific match using the transport
     * fields, and then type, name and address must also agree. Passing null returns false.
     */
    public boolean equals(RemoteDevice device) {

        boolean result = false;

        if (device == null) {
            return result;
        }

        boolean equalsSubType =false;
        // Dispatches on this device's type; the other device's type is checked afterwards in the
        // final expression.
        switch (type) {

            case TYPE_WIFI_DEVICE:
                // Wi-Fi devices must both have a WifiDevice with the same address and port, and
                // the same name. TextUtils.equals treats two null names as equal.
                equalsSubType = (wifiDevice != null && device.wifiDevice != null)
                        && wifiDevice.mAddress.equals(device.wifiDevice.mAddress)
                        && wifiDevice.mPort == device.wifiDevice.mPort
                        && TextUtils.equals(name, device.name);
                break;

            case TYPE_USB_SERIAL_DEVICE:
            case TYPE_USB_DEVICE:
            case TYPE_USB_SERIAL_MODULE_DEVICE:
                // USB types compare the UsbDevice name and both ids; the USB name is compared with
                // String.equals, so it must be non-null on the other device.
                equalsSubType = (usbDevice != null && device.usbDevice != null)
                        && device.usbDevice.mName.equals(usbDevice.mName)
                        && device.usbDevice.mVendorId == usbDevice.mVendorId
                        && device.usbDevice.mProductId == usbDevice.mProductId;
                break;

            case TYPE_BLE_DEVICE:
            case TYPE_BT_SPP_DEVICE:
                // Bluetooth types match by hardware address alone.
                equalsSubType = (btDevice != null && device.btDevice != null)
                        && btDevice.getAddress().equals(device.btDevice.getAddress());
                break;

            case TYPE_WIFI_P2P_DEVICE:
                // P2P devices match by deviceAddress only.
                equalsSubType = (wifiP2pDevice != null && device.wifiP2pDevice != null)
                        && wifiP2pDevice.deviceAddress.equals(device.wifiP2pDevice.deviceAddress);
                break;

            case TYPE_E2S_MODULE_DEVICE:
                // E2S modules match by MAC address, even when their IP addresses differ.
                equalsSubType = (e2sDevice != null && device.e2sDevice != null)
                        && e2sDevice.mMacAddress.equals(device.e2sDevice.mMacAddress);
                break;

            case TYPE_LEGACY_SERIAL_DEVICE:
            case TYPE_LEGACY_SERIAL_MODULE_DEVICE:
                // Legacy serial types have no sub-object, so they compare name and address
                // directly.
                equalsSubType = name.equals(device.name) && address.equals(device.address);
                break;

            // TYPE_INVALID_DEVICE and any unlisted code leave equalsSubType false, so such devices
            // never compare equal, not even to themselves.
            default:
                break;

        }

        // Besides the type-specific match, the type codes must be equal, names are compared
        // null-safely, and address is compared with String.equals, so this device's address must
        // be non-null.
        result = type == device.type
                && TextUtils.equals(name, device.name)
                && address.equals(device.address)
                && equalsSubType;
        return result;
    }

    // The first byte holds the total length; the fields follow, each prefixed by its length byte.
    @Nullable
    public static Detail parseFrom(byte[] data) {
        // Rejects null or empty input, and any packet whose first byte, read as unsigned, differs
        // from the array length. Packets accepted here are therefore at most 255 bytes long.
        if (data == null || data.length == 0 || (data.length != (data[0] & 0xFF))) {
            if (data == null) {
                LogUtil.log(0, DEBUG, TAG, "Detail.parseFrom() data is null!");
            } else {
                LogUtil.log(0, DEBUG, TAG, "Detail.parseFrom() invalid length ==> data.length=" + data.length + " data[0]=" + (data.length > 0 ? String.valueOf(data[0]) : ""));
            }

            return null;
        }

        // Before decoding, checks that seven length-prefixed fields fit within the array. For
        // example, [13, 1,'A', 1,'B', 1,'C', 1,'D', 0, 0, 1,'E'] moves end through 3, 5, 7, 9, 10,
        // 11 and 13, and each step stays within the 13 bytes.
        int end = 1;
        for (int field = 0; field < 7; field++) {
            if (end >= data.length || end + 1 + (data[end] & 0xFF) > data.length) {
                LogUtil.log(0, DEBUG, TAG, "Detail.parseFrom() invalid field length ==> data.length=" + data.length + " field=" + field);
                return null;
            }
            end += 1 + (data[end] & 0xFF);
        }

        // Decoding starts just after the total-length byte, at the first field's length byte.
        int i = 0;
        int pos = i + 1;
        int len = data[pos++] & 0xFF;

        // The seven mandatory fields are read in fixed order: vendor, model, hardware, software,
        // barcode module, RFID module and library version. Each is a length byte followed by that
        // many bytes.
        Detail detail = new Detail();
        // new String(byte[]) decodes with the platform default charset. In the example above,
        // mVendor becomes "A", mBarcodeModule and mRfidModule become empty strings, and
        // mLibraryVersion becomes "E".
        detail.mVendor = new String(Arrays.copyOfRange(data, pos, pos + len));
        pos += len;
        len = data[pos++] & 0xFF;
        detail.mModel = new String(Arrays.copyOfRange(data, pos, pos + len));
        pos += len;
        len = data[pos++] & 0xFF;
        detail.mHardware = new String(Arrays.copyOfRange(data, pos, pos + len));
        pos += len;
        len = data[pos++] & 0xFF;
        detail.mSoftware = new String(Arrays.copyOfRange(data, pos, pos + len));
        pos += len;
        len = data[pos++] & 0xFF;
        detail.mBarcodeModule = new String(Arrays.copyOfRange(data, pos, pos + len));
        pos += len;
        len = data[pos++] & 0xFF;
        detail.mRfidModule = new String(Arrays.copyOfRange(data, pos, pos + len));
        pos += len;
        len = data[pos++] & 0xFF;
        detail.mLibraryVersion = new String(Arrays.copyOfRange(data, pos, pos + len));
        pos += len;
        // Device name, Wi-Fi MAC and Bluetooth MAC are optional trailing fields, each read only
        // while more than one byte remains past pos. In the 13-byte example none remain, so all
        // three stay null.
        if (data.length > pos + 1) {
            len = data[pos++] & 0xFF;
            detail.mDeviceName = new String(Arrays.copyOfRange(data, pos, pos + len));
        }
        pos += len;
        if (data.length > pos + 1) {
            len = data[pos++] & 0xFF;
            detail.mWifiMacAddress = new String(Arrays.copyOfRange(data, pos, pos + len));
        }
        pos += len;
        if (data.length > pos + 1) {
            len = data[pos++] & 0xFF;
            detail.mBtMacAddress = new String(Arrays.copyOfRange(data, pos, pos + len));
        }
        pos += len;
        // The packet version is read as a signed byte from the position after pos, only when
        // enough trailing bytes remain; otherwise it stays 0.
        if (data.length > pos + 1) {
            detail.mPacketVersion = data[++pos];
        }

        // The barcode and RFID statuses and the force-connect value are not part of the packet and
        // stay 0, so setDetail on this result yields STATUS_BUSY.
        return detail;
    }

    /**
     * Gson-facing mirror of RemoteDevice. toGson copies into it and fromGson copies out of it, so
     * the JSON key names below are the persisted format.
     */
    public static class RemoteDeviceJson implements Serializable {

        @SerializedName("type")
        @Expose
        public int type;

        @SerializedName("name")
        @Expose
        public String name;

        @SerializedName("address")
        @Expose
        public String address;

        @SerializedName("usbDevice")
        @Expose
        public UsbDeviceJson usbDevice;

        @SerializedName("serialSpeed")
        @Expose
        public int serialSpeed;

        @SerializedName("btDevice")
        @Expose
        public BtDeviceJson btDevice;

        @SerializedName("wifiDevice")
        @Expose
        public WifiDeviceJson wifiDevice;

        @SerializedName("wifiP2pDevice")
        @Expose
        public WifiP2pDeviceJson wifiP2pDevice;

        /**
         * The JSON key is "e2Device" although the field is e2sDevice; fromGson reads the same key,
         * so changing it breaks round-tripping of existing JSON strings.
         */
        @SerializedName("e2Device")
        @Expose
        public E2sDeviceJson e2sDevice;

        @SerializedName("moduleDevice")
        @Expose
        public ModuleDeviceJson moduleDevice;

        @SerializedName("detail")
        @Expose
        public DetailJson detail;

        @SerializedName("status")
        @Expose
        public int status;
    }

    /**
     * USB identity as JSON: the same three values that UsbDevice holds.
     */
    public static class UsbDeviceJson implements Serializable {

        @SerializedName("name")
        @Expose
        public String name;

        @SerializedName("vendorId")
        @Expose
        public int vendorId;

        @SerializedName("productId")
        @Expose
        public int productId;
    }

    /**
     * Only the Bluetooth address is kept; fromGson turns it back into a BluetoothDevice through
     * the default adapter.
     */
    public static class BtDeviceJson implements Serializable {

        @SerializedName("address")
        @Expose
        public String address;
    }

    /**
     * Host and port of a WifiDevice. The discovery record it came from is not represented.
     */
    public static class WifiDeviceJson implements Serializable {

        @SerializedName("address")
        @Expose
        public String address;

        @SerializedName("port")
        @Expose
        public int port;
    }

    /**
     * Only the P2P device address is kept, so the rebuilt WifiP2pDevice has no name or other
     * details.
     */
    public static class WifiP2pDeviceJson implements Serializable {

        @SerializedName("address")
        @Expose
        public String address;
    }

    /**
     * Full copy of the E2S device's network, serial and antenna settings, mapped one to one in
     * toGson and fromGson.
     */
    public static class E2sDeviceJson implements Serializable {

        @SerializedName("macAddress")
        @Expose
        public String macAddress;

        @SerializedName("firmwareVersion")
        @Expose
        public String firmwareVersion;

        @SerializedName("productName")
        @Expose
        public String productName;

        @SerializedName("operationStatus")
        @Expose
        public String operationStatus;

        @SerializedName("ipAllocationMethod")
        @Expose
        public int ipAllocationMethod;

        @SerializedName("operationMode")
        @Expose
        public int operationMode;

        @SerializedName("localIpAddress")
        @Expose
        public String localIpAddress;

        @SerializedName("localPort")
        @Expose
        public int localPort;

        @SerializedName("subnetMask")
        @Expose
        public String subnetMask;

        @SerializedName("gatewayIpAddress")
        @Expose
        public String gatewayIpAddress;

        @SerializedName("dnsServerAddress")
        @Expose
        public String dnsServerAddress;

        @SerializedName("remoteHostAddress")
        @Expose
        public String remoteHostAddress;

        @SerializedName("remoteHostPort")
        @Expose
        public int remoteHostPort;

        @SerializedName("serialBaudrate")
        @Expose
        public int serialBaudrate;

        @SerializedName("serialDataBits")
        @Expose
        public int serialDataBits;

        @SerializedName("serialParities")
        @Expose
        public int serialParities;

        @SerializedName("serialStopBits")
        @Expose
        public int serialStopBits;

        @SerializedName("serialFlowControl")
        @Expose
        public int serialFlowControl;

        @SerializedName("numberOfAntennaPorts")
        @Expose
        public int numberOfAntennaPorts;
    }

    /**
     * JSON form of ModuleDevice. An absent number of antenna ports reads back as 0, not the
     * in-memory default of 8.
     */
    public static class ModuleDeviceJson implements Serializable {

        @SerializedName("modelName")
        @Expose
        public String modelName;

        @SerializedName("version")
        @Expose
        public int version;

        @SerializedName("type")
        @Expose
        public int type;

        @SerializedName("numberOfAntennaPorts")
        @Expose
        public int numberOfAntennaPorts;
    }


    /**
     * JSON form of Detail, with every field mapped one to one.
     */
    public static class DetailJson implements Serializable {

        @SerializedName("address")
        @Expose
        public String address;

        @SerializedName("macAddress")
        @Expose
        public String macAddress;

        @SerializedName("deviceName")
        @Expose
        public String deviceName;

        @SerializedName("vendor")
        @Expose
        public String vendor;

        @SerializedName("model")
        @Expose
        public String model;

        @SerializedName("hardware")
        @Expose
        public String hardware;

        @SerializedName("software")
        @Expose
        public String software;

        @SerializedName("barcodeModule")
        @Expose
        public String barcodeModule;

        @SerializedName("rfidModule")
        @Expose
        public String rfidModule;

        @SerializedName("libraryVersion")
        @Expose
        public String libraryVersion;

        @SerializedName("wifiMacAddress")
        @Expose
        public String wifiMacAddress;

        @SerializedName("btMacAddress")
        @Expose
        public String btMacAddress;

        @SerializedName("barcodeStatus")
        @Expose
        public int barcodeStatus;

        @SerializedName("rfidStatus")
        @Expose
        public int rfidStatus;

        /**
         * Missing keys in the JSON leave these at 0, matching Detail's defaults.
         */
        @SerializedName("forceConnect")
        @Expose
        public int forceConnect = 0;

        @SerializedName("packetVersion")
        @Expose
        public int packetVersion = 0;
    }

    /**
     * Serializes the device to a JSON string. Each nested object is converted only when it is
     * non-null, and Gson's default settings leave null fields out of the output.
     */
    public String toGson() {
        RemoteDeviceJson remoteDeviceJson = new RemoteDeviceJson();

        remoteDeviceJson.type = type;
        remoteDeviceJson.name = name;
        remoteDeviceJson.address = address;

        if (usbDevice != null) {
            UsbDeviceJson usbDeviceObject = new UsbDeviceJson();
            usbDeviceObject.name = usbDevice.mName;
            usbDeviceObject.vendorId = usbDevice.mVendorId;
            usbDeviceObject.productId = usbDevice.mProductId;

            remoteDeviceJson.usbDevice = usbDeviceObject;
        }

        remoteDeviceJson.serialSpeed = serialSpeed;

        // Only the Bluetooth address is written, because BluetoothDevice itself is not converted
        // to JSON here.
        if (btDevice != null) {
            BtDeviceJson btDeviceObject = new BtDeviceJson();
            btDeviceObject.address = btDevice.getAddress();

            remoteDeviceJson.btDevice = btDeviceObject;
        }

        // wifiDeviceInfo is not written, only the derived WifiDevice address and port.
        if (wifiDevice != null) {
            WifiDeviceJson wifiDeviceObject = new WifiDeviceJson();
            wifiDeviceObject.address = wifiDevice.mAddress;
            wifiDeviceObject.port = wifiDevice.mPort;

            remoteDeviceJson.wifiDevice = wifiDeviceObject;
        }

        if (wifiP2pDevice != null) {
            WifiP2pDeviceJson wifiP2pDeviceObject = new WifiP2pDeviceJson();
            wifiP2pDeviceObject.address = wifiP2pDevice.deviceAddress;

            remoteDeviceJson.wifiP2pDevice = wifiP2pDeviceObject;
        }

        if (e2sDevice != null) {
            E2sDeviceJson e2sDeviceObject = new E2sDeviceJson();

            e2sDeviceObject.macAddress = e2sDevice.mMacAddress;
            e2sDeviceObject.firmwareVersion = e2sDevice.mFirmwareVersion;
            e2sDeviceObject.productName = e2sDevice.mProductName;
            e2sDeviceObject.operationStatus = e2sDevice.mOperationStatus;
            e2sDeviceObject.ipAllocationMethod = e2sDevice.mIpAllocationMethod;
            e2sDeviceObject.operationMode = e2sDevice.mOperationMode;
            e2sDeviceObject.localIpAddress = e2sDevice.mLocalIpAddress;
            e2sDeviceObject.localPort = e2sDevice.mLocalPort;
            e2sDeviceObject.subnetMask = e2sDevice.mSubnetMask;
            e2sDeviceObject.gatewayIpAddress = e2sDevice.mGatewayIpAddress;
            e2sDeviceObject.dnsServerAddress = e2sDevice.mDnsServerAddress;
            e2sDeviceObject.remoteHostAddress = e2sDevice.mRemoteHostAddress;
            e2sDeviceObject.remoteHostPort = e2sDevice.mRemoteHostPort;
            e2sDeviceObject.serialBaudrate = e2sDevice.mSerialBaudrate;
            e2sDeviceObject.serialDataBits = e2sDevice.mSerialDataBits;
            e2sDeviceObject.serialParities = e2sDevice.mSerialParities;
            e2sDeviceObject.serialStopBits = e2sDevice.mSerialStopBits;
            e2sDeviceObject.serialFlowControl = e2sDevice.mSerialFlowControl;
            e2sDeviceObject.numberOfAntennaPorts = e2sDevice.mNumberOfAntennaPorts;

            remoteDeviceJson.e2sDevice = e2sDeviceObject;
        }

        if (moduleDevice != null) {
            ModuleDeviceJson moduleDeviceJson = new ModuleDeviceJson();

            moduleDeviceJson.modelName = moduleDevice.mModelName;
            moduleDeviceJson.version = moduleDevice.mVersion;
            moduleDeviceJson.type = moduleDevice.mType;
            moduleDeviceJson.numberOfAntennaPorts = moduleDevice.mNumberOfAntennaPorts;

            remoteDeviceJson.moduleDevice = moduleDeviceJson;
        }

        // Copies all sixteen Detail fields, including statuses, so fromGson can restore them
        // without calling setDetail.
        if (detail != null) {
            DetailJson detailObject = new DetailJson();
            detailObject.address = detail.mAddress;
            detailObject.macAddress = detail.mMacAddress;
            detailObject.deviceName = detail.mDeviceName;
            detailObject.vendor = detail.mVendor;
            detailObject.model = detail.mModel;
            detailObject.hardware = detail.mHardware;
            detailObject.software = detail.mSoftware;
            detailObject.barcodeModule = detail.mBarcodeModule;
            detailObject.rfidModule = detail.mRfidModule;
            detailObject.libraryVersion = detail.mLibraryVersion;
            detailObject.wifiMacAddress = detail.mWifiMacAddress;
            detailObject.btMacAddress = detail.mBtMacAddress;
            detailObject.barcodeStatus = detail.mBarcodeStatus;
            detailObject.rfidStatus = detail.mRfidStatus;
            detailObject.forceConnect = detail.mForceConnect;
            detailObject.packetVersion = detail.mPacketVersion;

            remoteDeviceJson.detail = detailObject;
        }

        remoteDeviceJson.status = status;

        // The builder does not enable Expose filtering, so Gson writes every non-transient field
        // of the mirror classes.
        String result = new GsonBuilder().create().toJson(remoteDeviceJson);
        return result;
    }

    @Nullable
    public static RemoteDevice fromGson(String gson) {
        // A null string returns null instead of reaching Gson.
        if (gson == null) {
            return null;
        }

        // Gson returns null when the input holds no JSON value, handled just below, and throws
        // JsonSyntaxException on malformed input, which is not caught here.
        RemoteDeviceJson json = new GsonBuilder().create().fromJson(gson, RemoteDeviceJson.class);
        if (json == null) {
            return null;
        }

        // Starts from the invalid defaults and then overwrites each field from the parsed JSON.
        RemoteDevice remoteDevice = new RemoteDevice();

        remoteDevice.type = json.type;
        remoteDevice.name = json.name;
        remoteDevice.address = json.address;

        if (json.usbDevice != null) {
            remoteDevice.usbDevice = new UsbDevice(
                json.usbDevice.name,
                json.usbDevice.vendorId,
                json.usbDevice.productId
            );
        }

        remoteDevice.serialSpeed = json.serialSpeed;

        if (json.btDevice != null) {
            // When the platform has no default Bluetooth adapter, btDevice stays null even though
            // the JSON held an address, and equals on Bluetooth types then returns false.
            BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
            if (btAdapter != null) {
                remoteDevice.btDevice = btAdapter.getRemoteDevice(json.btDevice.address);
            }
        }

        if (json.wifiDevice != null) {
            remoteDevice.wifiDevice = new WifiDevice(json.wifiDevice.address, json.wifiDevice.port);
        }

        if (json.wifiP2pDevice != null) {
            // Only deviceAddress is restored, which is the single field equals compares for P2P
            // devices.
            WifiP2pDevice wifiP2pDevice = new WifiP2pDevice();
            wifiP2pDevice.deviceAddress = json.wifiP2pDevice.address;

            remoteDevice.wifiP2pDevice = wifiP2pDevice;
        }

        // Rebuilds the E2S device field by field from its JSON mirror.
        if (json.e2sDevice != null) {
            E2sDevice e2sDevice = new E2sDevice();

            e2sDevice.mMacAddress = json.e2sDevice.macAddress;
            e2sDevice.mFirmwareVersion = json.e2sDevice.firmwareVersion;
            e2sDevice.mProductName = json.e2sDevice.productName;
            e2sDevice.mOperationStatus = json.e2sDevice.operationStatus;
            e2sDevice.mIpAllocationMethod = json.e2sDevice.ipAllocationMethod;
            e2sDevice.mOperationMode = json.e2sDevice.operationMode;
            e2sDevice.mLocalIpAddress = json.e2sDevice.localIpAddress;
            e2sDevice.mLocalPort = json.e2sDevice.localPort;
            e2sDevice.mSubnetMask = json.e2sDevice.subnetMask;
            e2sDevice.mGatewayIpAddress = json.e2sDevice.gatewayIpAddress;
            e2sDevice.mDnsServerAddress = json.e2sDevice.dnsServerAddress;
            e2sDevice.mRemoteHostAddress = json.e2sDevice.remoteHostAddress;
            e2sDevice.mRemoteHostPort = json.e2sDevice.remoteHostPort;
            e2sDevice.mSerialBaudrate = json.e2sDevice.serialBaudrate;
            e2sDevice.mSerialDataBits = json.e2sDevice.serialDataBits;
            e2sDevice.mSerialParities = json.e2sDevice.serialParities;
            e2sDevice.mSerialStopBits = json.e2sDevice.serialStopBits;
            e2sDevice.mSerialFlowControl = json.e2sDevice.serialFlowControl;
            e2sDevice.mNumberOfAntennaPorts = json.e2sDevice.numberOfAntennaPorts;

            remoteDevice.e2sDevice = e2sDevice;
        }

        // Uses the JSON values as they are, so a missing antenna count becomes 0 rather than 8.
        if (json.moduleDevice != null) {
            remoteDevice.moduleDevice = new ModuleDevice(
                json.moduleDevice.modelName,
                json.moduleDevice.version,
                json.moduleDevice.type,
                json.moduleDevice.numberOfAntennaPorts
            );
        }

        // The detail is assigned directly rather than through setDetail, so the status is not
        // recomputed from the detail here.
        if (json.detail != null) {
            Detail detail = new Detail();
            detail.mAddress = json.detail.address;
            detail.mMacAddress = json.detail.macAddress;
            detail.mDeviceName = json.detail.deviceName;
            detail.mVendor = json.detail.vendor;
            detail.mModel = json.detail.model;
            detail.mHardware = json.detail.hardware;
            detail.mSoftware = json.detail.software;
            detail.mBarcodeModule = json.detail.barcodeModule;
            detail.mRfidModule = json.detail.rfidModule;
            detail.mLibraryVersion = json.detail.libraryVersion;
            detail.mWifiMacAddress = json.detail.wifiMacAddress;
            detail.mBtMacAddress = json.detail.btMacAddress;
            detail.mBarcodeStatus = json.detail.barcodeStatus;
            detail.mRfidStatus = json.detail.rfidStatus;
            detail.mForceConnect = json.detail.forceConnect;
            detail.mPacketVersion = json.detail.packetVersion;

            remoteDevice.detail = detail;
        }

        // Status is taken from the JSON as stored, preserving whatever toGson wrote, including
        // STATUS_INVALID.
        remoteDevice.status = json.status;

        return remoteDevice;
    }
}
