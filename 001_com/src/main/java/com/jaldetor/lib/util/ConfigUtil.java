/*
 * Holds process-wide device settings in static fields, each either an override or a fallback. A
 * string override equal to "None" makes its getter return the default, which is Build.MODEL or a
 * fixed serial port, and a NONE reader module resolves to IDRO900MI. Getters resolve at call time,
 * so a setter takes effect on the next get with no reset step. The class also keeps the RFID baud
 * rate choices and an admin unlock flag that, once set by a matching code, stays set for the life
 * of the process.
 */
package com.jaldetor.lib.util;

import android.os.Build;

import com.jaldetor.lib.barcode.type.ScannerModuleType;
import com.jaldetor.lib.rfid.type.ReaderModuleType;

public final class ConfigUtil {
    private static final String TAG = "ConfigUtil";
    private static final boolean D = false;

    private static final String DEFAULT_RFID_SERIAL_PORT = "/dev/ttyS2";
    private static final String DEFAULT_SCANNER_SERIAL_PORT = "/dev/ttyS3";
    private static final int DEFAULT_RFID_SERIAL_PORT_BAUDRATE = 921600;
    private static final int DEFAULT_SCANNER_SERIAL_PORT_BAUDRATE = 9600;


    /**
     * "None" is the sentinel for no override, and any other value is returned as is;
     * setDeviceName(null) makes getDeviceName return null, since "None".equals(null) is false.
     */
    private static String mDeviceNameOverride = "None";
    private static ReaderModuleType mDeviceReaderModuleOverride = ReaderModuleType.NONE;
    private static String mDeviceRfidSerialPortOverride = "None";
    private static ScannerModuleType mDeviceScannerModuleOverride = ScannerModuleType.NONE;
    private static String mDeviceScannerSerialPortOverride = "None";
    /**
     * -1 means no override, and getRfidSerialPortBaudrate returns it unchanged with no fallback
     * inside this class; the 921600 default comes only from getRfidSerialPortBaudrateDefualt.
     */
    private static int mDeviceRfidSerialPortBaudrateOverride = -1;

    private static String mAdminUnlockCode = "fwGpYBEkjBOMELQDavz8hA==\n";
    /**
     * Set by verifyAdminUnlockCode on the first match and never cleared in this class.
     */
    private static boolean mAdminCodeUnlocked = false;

    private static int[] mSupportedBaudrateList = new int[] {
            115200,
            230400,
            460800,
            921600,
    };

    /**
     * Holds the same rates as text, in the same order as the int list starts with;
     * setSupportedBaudrateList replaces only the int list, so the two can differ after that call.
     */
    private static String[] mSupportedBaudrateStringList = new String[] {
            "115200",
            "230400",
            "460800",
            "921600",
    };

    public static String getDeviceName() {
        String deviceName = null;

        if ("None".equals(mDeviceNameOverride)) {
            deviceName = Build.MODEL;
        } else {
            deviceName = mDeviceNameOverride;
        }

        return deviceName;
    }

    public static void setDeviceName(String deviceName) {
        mDeviceNameOverride = deviceName;
    }

    public static String getRfidSerialPort() {
        String port = null;

        if ("None".equals(mDeviceRfidSerialPortOverride)) {
            port = DEFAULT_RFID_SERIAL_PORT;
        } else {
            port = mDeviceRfidSerialPortOverride;
        }

        return port;
    }

    public static void setRfidSerialPort(String port) {
        mDeviceRfidSerialPortOverride = port;
    }

    public static String getScannerSerialPort() {
        String port = null;

        if ("None".equals(mDeviceScannerSerialPortOverride)) {
            port = DEFAULT_SCANNER_SERIAL_PORT;
        } else {
            port = mDeviceScannerSerialPortOverride;
        }

        return port;
    }

    public static void setScannerSerialPort(String port) {
        mDeviceScannerSerialPortOverride = port;
    }

    public static int getDeviceScannerSerialPortBaudrate() {
        return DEFAULT_SCANNER_SERIAL_PORT_BAUDRATE;
    }

    public static ScannerModuleType getScannerModule() {
        return mDeviceScannerModuleOverride;
    }

    public static void setScannerModule(ScannerModuleType type) {
        mDeviceScannerModuleOverride = type;
    }

    public static int getRfidSerialPortBaudrate() {
        int rfidBaudrate = -1;
        rfidBaudrate = mDeviceRfidSerialPortBaudrateOverride;

        return rfidBaudrate;
    }

    public static int getRfidSerialPortBaudrateDefualt() {
        return DEFAULT_RFID_SERIAL_PORT_BAUDRATE;
    }

    /**
     * Stores the given array itself, so later changes the caller makes to it show up in
     * getRfidSerialPortSupportedBaudrateList.
     */
    public static void setSupportedBaudrateList(int[] list) {
        mSupportedBaudrateList = list;
    }

    public static int[] getRfidSerialPortSupportedBaudrateList() {
        return mSupportedBaudrateList;
    }

    public static String[] getRfidSerialPortSupportedBaudrateStringList() {
        return mSupportedBaudrateStringList;
    }

    public static void setRfidSerialPortBaudrateOverride(int custom_baudrate) {
        mDeviceRfidSerialPortBaudrateOverride = custom_baudrate;
    }

    public static ReaderModuleType getReaderModuleOverride() {
        ReaderModuleType type = null;
        // NONE, the initial value, resolves to IDRO900MI, so a NONE override never comes back from
        // this getter.
        if(ReaderModuleType.NONE.equals(mDeviceReaderModuleOverride)) {
            type = ReaderModuleType.IDRO900MI;
        } else {
            type = mDeviceReaderModuleOverride;
        }
        return type;
    }

    /**
     * Maps only IDRO900MI to its enum name; null and any other module give "NONE".
     */
    public static String getDeviceReaderModuleType(ReaderModuleType type) {
        String return_type = "NONE";
        if(type != null) {
            switch (type) {
                case IDRO900MI:
                    return_type = type.toString();
                    break;
                default:
                    return_type = "NONE";
                    break;

            }
        }
        return return_type;
    }

    /**
     * Compares the CodeEncoder.encode result for the given code with the stored encoded value; a
     * mismatch returns false but never clears an earlier unlock.
     */
    public static boolean verifyAdminUnlockCode(String code) {
        boolean result = false;
        result = mAdminUnlockCode.equals(CodeEncoder.encode(code));
        if (!mAdminCodeUnlocked && result) {
            mAdminCodeUnlocked = true;
        }

        return result;
    }

    public static boolean checkAdminCodeUnlocked() {
        return mAdminCodeUnlocked;
    }
}
