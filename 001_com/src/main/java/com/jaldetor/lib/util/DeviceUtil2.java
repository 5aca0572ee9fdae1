/*
 * Reads device identity once, at class load: system properties through
 * DeviceInfo.getSystemProperty and the build display string, each kept in a static final field.
 * Two 22-character option strings are parsed into a ModuleConfig and a HardwareFeatures object.
 * The boolean feature checks read those objects, each with its own result when the object is null.
 * buildHwInfoBlock packs the raw strings plus the WLAN and Bluetooth MAC addresses, read through
 * shell commands at call time, into a length-prefixed byte array. Static fields initialize in
 * textual order, so a field can only be parsed from strings declared above it.
 */
package com.jaldetor.lib.util;

import android.os.Build;
import com.jaldetor.lib.hardware.DeviceInfo;
import com.jaldetor.lib.hardware.HardwareTypes;

public class DeviceUtil2 {
    private static final String TAG = DeviceUtil2.class.getSimpleName();
    private static final boolean LOG_ENABLED = true;

    /**
     * Read once at class load with "" passed as the default, so the getter does not follow later
     * property changes.
     */
    private static final String serialNumber = DeviceInfo.getSystemProperty("SERIAL", "");
    public static String getSerialNumber() {
        return serialNumber;
    }

    private static final String buildDisplay = Build.DISPLAY;
    public static String getBuildDisplay() {
        return buildDisplay;
    }

    private static final String osVersion;
    static {
        // Characters 6..9 of Build.DISPLAY become a version with a dot after the first digit, e.g.
        // the slice "1234" gives "v1.234". Any exception in this block fails class initialization,
        // and every later use of DeviceUtil2 then throws.
        String version = Build.DISPLAY.substring(6, 10);
        osVersion = "v" + version.charAt(0) + "." + version.substring(1);
        // throws if the display id is shorter than 20 characters
        Build.DISPLAY.substring(20);
    }

    public static String getOsVersion() {
        return osVersion;
    }

    private static final String hwOption = DeviceInfo.getSystemProperty("HWOPTION", "");
    public static String getHwOption() {
        return hwOption;
    }

    private static final String hwExtOption = DeviceInfo.getSystemProperty("HWOPTIONEXT", "");
    public static String getHwExtOption() {
        return hwExtOption;
    }

    private static final String deviceId = DeviceInfo.getSystemProperty("DEVICEID", "");
    public static String getDeviceId() {
        return deviceId;
    }

    /**
     * Depends on hwOption being assigned above; null when that option is not exactly 22 characters
     * long.
     */
    private static final HardwareTypes.ModuleConfig hwOptionInfo = parseHwOption(hwOption);
    public static HardwareTypes.ModuleConfig getHwOptionInfo() {
        return hwOptionInfo;
    }

    public static HardwareTypes.ScannerType getHwDeviceType() {
        return (hwOptionInfo != null) ? hwOptionInfo.scannerType : null;
    }

    public static HardwareTypes.RfidModuleType getHwSeries() {
        return (hwOptionInfo != null) ? hwOptionInfo.rfidModule : null;
    }

    /**
     * A missing parsed option or a null RFID module counts as standard; otherwise only the five
     * listed module types do.
     */
    public static boolean isStandardHw() {
        if (hwOptionInfo != null && hwOptionInfo.rfidModule != null) {
            switch (hwOptionInfo.rfidModule) {
                case AAA:
                case AAB:
                case AAC:
                case AAD:
                case AAE:
                    return true;
                default:
                    return false;
            }
        }

        return true;
    }

    private static HardwareTypes.ModuleConfig parseHwOption(String hwConfig) {
        LogUtil.log(3, LOG_ENABLED, TAG, "parseHwOption() option=" + hwConfig);

        // Any length other than 22, including the empty default, gives null instead of a partial
        // config.
        if (hwConfig == null || hwConfig.length() != 22) {
            return null;
        }

        HardwareTypes.ModuleConfig cm = new HardwareTypes.ModuleConfig();

        // Characters 0..2 are not read. Each slice goes to the enum's valueOf, which throws
        // IllegalArgumentException when it matches no constant name. This runs from a static
        // initializer, so that failure stops the class from loading.
        cm.displayPanel = HardwareTypes.DisplayPanel.valueOf(hwConfig.substring(3, 4));
        cm.touchController = HardwareTypes.TouchController.valueOf(hwConfig.substring(4, 5));
        cm.wifiChip = HardwareTypes.WifiChip.valueOf(hwConfig.substring(5, 7));
        cm.cameraSensor = HardwareTypes.CameraSensor.valueOf(hwConfig.substring(7, 8));
        cm.scannerType = HardwareTypes.ScannerType.valueOf(hwConfig.substring(8, 9));
        cm.rfidModule = HardwareTypes.RfidModuleType.valueOf(hwConfig.substring(9, 12));
        cm.gpsType = HardwareTypes.GpsType.valueOf(hwConfig.substring(12, 13));
        cm.bluetoothChip = HardwareTypes.BluetoothChip.valueOf(hwConfig.substring(13, 14));
        cm.cellularModem = HardwareTypes.CellularModem.valueOf(hwConfig.substring(14, 15));
        cm.accelerometer = HardwareTypes.AccelerometerType.valueOf(hwConfig.substring(15, 16));
        cm.optionalModule = HardwareTypes.OptionalModule.valueOf(hwConfig.substring(16, 17));
        cm.lightSensor = HardwareTypes.AmbientLightSensor.valueOf(hwConfig.substring(17, 18));
        cm.lightSensorChip = HardwareTypes.LightSensorChip.valueOf(hwConfig.substring(18, 19));
        cm.motionSensor = HardwareTypes.MotionSensor.valueOf(hwConfig.substring(19, 20));

        String hwVersion = hwConfig.substring(20);
        // The last two characters become the hardware version, e.g. "12" gives "v1.2".
        cm.hwVersion = "v" + hwVersion.charAt(0) + "." + hwVersion.substring(1);

        return cm;
    }

    /**
     * With no ext option the feature counts as present; only an explicit X in cameraFeature turns
     * it off. isExtB through isExtE apply the same rule to sensorFeature, gpsFeature, touchFeature
     * and wirelessFeature.
     */
    public static boolean isExtA() {
        if (hwExtOptionInfo != null) {
            if (hwExtOptionInfo.cameraFeature == HardwareTypes.FeatureSupport.X) {
                return false;
            }
        }

        return true;
    }

    public static boolean isExtB() {
        if (hwExtOptionInfo != null) {
            if (hwExtOptionInfo.sensorFeature == HardwareTypes.FeatureSupport.X) {
                return false;
            }
        }

        return true;
    }

    public static boolean isExtC() {
        if (hwExtOptionInfo != null) {
            if (hwExtOptionInfo.gpsFeature == HardwareTypes.FeatureSupport.X) {
                return false;
            }
        }

        return true;
    }

    public static boolean isExtD() {
        if (hwExtOptionInfo != null) {
            if (hwExtOptionInfo.touchFeature == HardwareTypes.FeatureSupport.X) {
                return false;
            }
        }

        return true;
    }

    public static boolean isExtE() {
        if (hwExtOptionInfo != null) {
            if (hwExtOptionInfo.wirelessFeature == HardwareTypes.FeatureSupport.X) {
                return false;
            }
        }

        return true;
    }

    /**
     * false when the ext option is missing or scannerType is X.
     */
    public static boolean hasExtF() {
        if (hwExtOptionInfo != null) {
            if (hwExtOptionInfo.scannerType != HardwareTypes.PortCount.X) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns the ordinal of scannerType, so reordering PortCount constants changes this value.
     * Returns 1 when there is no ext port info.
     */
    public static int getExtFOrdinal() {
        return hasExtF() ? hwExtOptionInfo.scannerType.ordinal() : 1;
    }

    /**
     * Denied if gpsFeature is X. Otherwise a non-null bluetoothMode must be X, A or C.
     */
    public static boolean isExtCAllowed() {
        // Without ext info every check is skipped and the result is true; a null bluetoothMode
        // also passes.
        if (hwExtOptionInfo != null) {
            if (hwExtOptionInfo.gpsFeature == HardwareTypes.FeatureSupport.X) {
                return false;
            } else {
                if (hwExtOptionInfo.bluetoothMode != null) {
                    switch (hwExtOptionInfo.bluetoothMode) {
                        case X:
                        case A:
                        case C:
                            break;
                        default:
                            return false;
                    }
                }
            }
        }

        return true;
    }

    /**
     * Denied if gpsFeature is X. Otherwise a non-null bluetoothMode must be X or B.
     */
    public static boolean isExtBAllowed() {
        // Shares the gpsFeature test with isExtC and isExtCAllowed, so an X there denies all
        // three. The two allowed checks differ only in which bluetoothMode values pass, and X
        // passes both.
        if (hwExtOptionInfo != null) {
            if (hwExtOptionInfo.gpsFeature == HardwareTypes.FeatureSupport.X) {
                return false;
            } else {
                if (hwExtOptionInfo.bluetoothMode != null) {
                    switch (hwExtOptionInfo.bluetoothMode) {
                        case X:
                        case B:
                            break;
                        default:
                            return false;
                    }
                }
            }
        }

        return true;
    }

    /**
     * Denied if touchFeature is X. Otherwise a non-null wifiRole must be X, A or C.
     */
    public static boolean isExtDAllowed() {
        // Shares the touchFeature test with isExtD. wifiRole then splits between this check (X, A,
        // C) and isExtEAllowed (X, B), so a wifiRole of X passes both.
        if (hwExtOptionInfo != null) {
            if (hwExtOptionInfo.touchFeature == HardwareTypes.FeatureSupport.X) {
                return false;
            } else {
                if (hwExtOptionInfo.wifiRole != null) {
                    switch (hwExtOptionInfo.wifiRole) {
                        case X:
                        case A:
                        case C:
                            break;
                        default:
                            return false;
                    }
                }
            }
        }

        return true;
    }

    /**
     * Denied if touchFeature is X. Otherwise a non-null wifiRole must be X or B.
     */
    public static boolean isExtEAllowed() {
        if (hwExtOptionInfo != null) {
            if (hwExtOptionInfo.touchFeature == HardwareTypes.FeatureSupport.X) {
                return false;
            } else {
                if (hwExtOptionInfo.wifiRole != null) {
                    switch (hwExtOptionInfo.wifiRole) {
                        case X:
                        case B:
                            break;
                        default:
                            return false;
                    }
                }
            }
        }

        return true;
    }

    /**
     * Unlike the feature checks above, a missing ext option or sppMode gives false here. A and B
     * both count, while isExtGroupAOnly accepts only A.
     */
    public static boolean isExtGroupA() {
        if (hwExtOptionInfo != null && hwExtOptionInfo.sppMode != null) {
            switch (hwExtOptionInfo.sppMode) {
                case A:
                case B:
                    return true;
                default:
                    break;
            }
        }

        return false;
    }

    public static boolean isExtGroupAOnly() {
        if (hwExtOptionInfo != null) {
            if (hwExtOptionInfo.sppMode == HardwareTypes.SppMode.A) {
                return true;
            }
        }

        return false;
    }

    /**
     * isExtJA and isExtJB compare the same wifiP2pMode field against different constants, so at
     * most one of them is true.
     */
    public static boolean isExtJA() {
        if (hwExtOptionInfo != null) {
            if (hwExtOptionInfo.wifiP2pMode == HardwareTypes.WifiP2pMode.A) {
                return true;
            }
        }

        return false;
    }

    public static boolean isExtJB() {
        if (hwExtOptionInfo != null) {
            if (hwExtOptionInfo.wifiP2pMode == HardwareTypes.WifiP2pMode.B) {
                return true;
            }
        }

        return false;
    }

    /**
     * Denied only when the ext option sets modemSupport to X and DeviceInfo.isModelA611() is also
     * true; on other models the flag has no effect.
     */
    public static boolean isExtKAllowed() {
        if (hwExtOptionInfo != null) {
            if (hwExtOptionInfo.modemSupport == HardwareTypes.SupportFlag.X && DeviceInfo.isModelA611()) {
                return false;
            }
        }

        return true;
    }

    /**
     * isExtLAllowed, isExtMAllowed and isExtNAllowed each deny only an explicit X in their own
     * flag (rfidSupport, nfcSupport, batterySupport) and allow when ext info is missing.
     */
    public static boolean isExtLAllowed() {
        if (hwExtOptionInfo != null) {
            if (hwExtOptionInfo.rfidSupport == HardwareTypes.SupportFlag.X) {
                return false;
            }
        }

        return true;
    }

    public static boolean isExtMAllowed() {
        if (hwExtOptionInfo != null) {
            if (hwExtOptionInfo.nfcSupport == HardwareTypes.SupportFlag.X) {
                return false;
            }
        }

        return true;
    }

    public static boolean isExtNAllowed() {
        if (hwExtOptionInfo != null) {
            if (hwExtOptionInfo.batterySupport == HardwareTypes.SupportFlag.X) {
                return false;
            }
        }

        return true;
    }

    /**
     * The RFID features follow the parsed options: the three standalone support flags of the ext
     * option (an explicit X turns one off), the RFID module type of the option and its port count.
     */
    public static boolean isVendorCommandMode() {
        return isExtLAllowed();
    }

    public static boolean isChallengeUnsupported() {
        // Inverts isExtMAllowed, so it is true only when the ext option sets nfcSupport to X.
        return !isExtMAllowed();
    }

    public static boolean supportsEmmicronSensorCommand() {
        return isExtNAllowed();
    }

    /**
     * A module type of XXX (none) means the board has no RFID module to talk to.
     */
    public static boolean isSimulated() {
        return hwOptionInfo != null && hwOptionInfo.rfidModule == HardwareTypes.RfidModuleType.XXX;
    }

    /**
     * Only the modules outside the standard series (A211, A212) take the lock-select register.
     */
    public static boolean isLockSelectSupported() {
        // Negation of isStandardHw, so false when there is no parsed option or no RFID module
        // type.
        return !isStandardHw();
    }

    /**
     * Both antenna counts come from getExtFOrdinal, so each is 1 without ext port info and
     * otherwise the PortCount ordinal.
     */
    public static int getAntennaPortNum() {
        return getExtFOrdinal();
    }

    public static int getDefaultAntennaPortCount() {
        return getExtFOrdinal();
    }

    /**
     * Must stay below the hwExtOption declaration. Static fields initialize in textual order, and
     * placed above it this would parse a still-null hwExtOption and get null. Methods written
     * above can read it because they run only when called, after initialization.
     */
    private static final HardwareTypes.HardwareFeatures hwExtOptionInfo = parseHwExtOption(hwExtOption);

    /**
     * Also needs exactly 22 characters. Characters 10..17 are not read. scannerType goes through
     * fromPortCount instead of valueOf, so it follows a different parsing rule.
     */
    private static HardwareTypes.HardwareFeatures parseHwExtOption(String hwConfig) {
        LogUtil.log(0, LOG_ENABLED, TAG, "parseHwExtOption() option=" + hwConfig);

        if (hwConfig == null || hwConfig.length() != 22) {
            return null;
        }

        HardwareTypes.HardwareFeatures ec = new HardwareTypes.HardwareFeatures();

        ec.cameraFeature = HardwareTypes.FeatureSupport.valueOf(hwConfig.substring(0, 1));
        ec.sensorFeature = HardwareTypes.FeatureSupport.valueOf(hwConfig.substring(1, 2));
        ec.gpsFeature = HardwareTypes.FeatureSupport.valueOf(hwConfig.substring(2, 3));
        ec.touchFeature = HardwareTypes.FeatureSupport.valueOf(hwConfig.substring(3, 4));
        ec.wirelessFeature = HardwareTypes.FeatureSupport.valueOf(hwConfig.substring(4, 5));
        ec.scannerType = HardwareTypes.PortCount.fromPortCount(hwConfig.substring(5, 6));
        ec.bluetoothMode = HardwareTypes.BluetoothMode.valueOf(hwConfig.substring(6, 7));
        ec.wifiRole = HardwareTypes.WifiRole.valueOf(hwConfig.substring(7, 8));
        ec.sppMode = HardwareTypes.SppMode.valueOf(hwConfig.substring(8, 9));
        ec.wifiP2pMode = HardwareTypes.WifiP2pMode.valueOf(hwConfig.substring(9, 10));
        // Characters 18..21 feed the four support flags that isExtKAllowed through isExtNAllowed
        // test.
        ec.modemSupport = HardwareTypes.SupportFlag.valueOf(hwConfig.substring(18, 19));
        ec.rfidSupport = HardwareTypes.SupportFlag.valueOf(hwConfig.substring(19, 20));
        ec.nfcSupport = HardwareTypes.SupportFlag.valueOf(hwConfig.substring(20, 21));
        ec.batterySupport = HardwareTypes.SupportFlag.valueOf(hwConfig.substring(21, 22));

        return ec;
    }

    // hardware info block
    public static byte[] buildHwInfoBlock() {
        // Format
        //  {Total bytes},[model],[version],[s/n],[device id],[hwo],[hwo ext],[wlan mac],[bluetooth mac]
        byte[] model = DeviceInfo.getModel().getBytes();
        // getBytes() encodes with the platform default charset, so the field lengths are byte
        // counts, not char counts.
        byte[] build = buildDisplay.getBytes();
        byte[] serial = serialNumber.getBytes();
        byte[] deviceId = DeviceUtil2.deviceId.getBytes();
        byte[] hwo = hwOption.getBytes();
        byte[] hwoext = hwExtOption.getBytes();

        // MACs are read through shell commands on each call. A failed read writes a zero length
        // byte with no data after it, and a successful one is upper-cased first.
        byte[] wlanMacs = null;
        String wlanMacStr = DeviceUtil2.readWlanMac();
        int wlanMacsLen = 0;
        if (wlanMacStr != null) {
            wlanMacStr = wlanMacStr.toUpperCase();
            wlanMacs = wlanMacStr.getBytes();
            wlanMacsLen = wlanMacs.length;
        }

        byte[] btMacs = null;
        String btMacStr = DeviceUtil2.readBluetoothMac();
        int btMacsLen = 0;
        if (btMacStr != null) {
            btMacStr = btMacStr.toUpperCase();
            btMacs = btMacStr.getBytes();
            btMacsLen = btMacs.length;
        }

        // One byte holds the total, plus one length byte per field. For example, fields of 5, 20,
        // 10, 8, 22, 22, 17 and 17 bytes give 1 + 8 + 121 = 130.
        int count = 1 + (1 + model.length) + (1 + build.length) + (1 + serial.length) + (1 + deviceId.length) + (1 + hwo.length) + (1 + hwoext.length) + (1 + wlanMacsLen) + (1 + btMacsLen);
        byte[] buf = new byte[count];

        int i = 0;

        // The cast keeps only the low eight bits, so a total of 130 reads back as -126 unless the
        // reader masks it with 0xFF, and a total above 255 wraps. Each field length byte behaves
        // the same way.
        buf[i++] = (byte) buf.length;

        // Each field is a length byte followed by that many bytes, in the order of the format line
        // above; i always points at the next free position.
        buf[i++] = (byte) model.length;
        System.arraycopy(model, 0, buf, i, model.length);
        i += model.length;

        buf[i++] = (byte) build.length;
        System.arraycopy(build, 0, buf, i, build.length);
        i += build.length;

        buf[i++] = (byte) serial.length;
        System.arraycopy(serial, 0, buf, i, serial.length);
        i += serial.length;

        buf[i++] = (byte) deviceId.length;
        System.arraycopy(deviceId, 0, buf, i, deviceId.length);
        i += deviceId.length;

        buf[i++] = (byte) hwo.length;
        System.arraycopy(hwo, 0, buf, i, hwo.length);
        i += hwo.length;

        buf[i++] = (byte) hwoext.length;
        System.arraycopy(hwoext, 0, buf, i, hwoext.length);
        i += hwoext.length;

        buf[i++] = (byte) wlanMacsLen;
        if (wlanMacs != null) {
            System.arraycopy(wlanMacs, 0, buf, i, wlanMacs.length);
            i += wlanMacs.length;
        }

        buf[i++] = (byte) btMacsLen;
        if (btMacs != null) {
            System.arraycopy(btMacs, 0, buf, i, btMacs.length);
            i += btMacs.length;
        }

        return buf;

    }

    /**
     * Returns the output captured by ShellCommand when execute2 reports success, else null;
     * buildHwInfoBlock upper-cases whatever comes back without trimming it.
     */
    private static String readWlanMac() {
        ShellCommand.CommandResult result = new ShellCommand.CommandResult();
        if (ShellCommand.execute2("cat sys/class/net/wlan0/address", result)) {
            return result.output;
        }

        return null;
    }

    /**
     * Reads the address from the secure settings table through the settings shell command, with
     * the same success-or-null contract as readWlanMac.
     */
    private static String readBluetoothMac() {
        ShellCommand.CommandResult result = new ShellCommand.CommandResult();
        if (ShellCommand.execute2("settings get secure bluetooth_address", result)) {
            return result.output;
        }

        return null;
    }
}
