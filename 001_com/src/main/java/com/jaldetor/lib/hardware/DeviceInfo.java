/*
 * Reports which hardware the device carries by reading build fields and read-only system
 * properties. getSystemProperty reaches the hidden android.os.SystemProperties.get through
 * reflection and falls back to a default on any failure. The barcode and RFID lookups build on it,
 * turning short property codes into module names and deferring to ConfigUtil when the value is
 * empty. All methods are static and keep no state.
 */
package com.jaldetor.lib.hardware;

import android.os.Build;

import com.jaldetor.lib.barcode.type.ScannerModuleType;
import com.jaldetor.lib.rfid.type.ReaderModuleType;
import com.jaldetor.lib.util.ConfigUtil;
import com.jaldetor.lib.util.LogUtil;

import java.lang.reflect.Method;

public class DeviceInfo {
  private static final String TAG = "Device";
  private static final boolean ENABLED = true;

  private static final String PROP_PCB_VERSION = "ro.option.hw.pcbver";
  private static final String PROP_BARCODE = "ro.option.hw.barcode";
  private static final String PROP_UHF = "ro.option.hw.uhf";

  private static final String UHF_NONE = "X";
  private static final String EMPTY = "";

  private static final String BARCODE_A = "A";
  private static final String BARCODE_B = "B";
  private static final String BARCODE_C = "C";

  private static final String SCANNER_A = "A";
  private static final String SCANNER_B = "B";
  private static final String SCANNER_C = "C";

  private static final String RFID_A = "A";
  private static final String RFID_A2 = "A";
  private static final String RFID_B = "B";
  private static final String RFID_C = "C";
  private static final String RFID_D = "D";
  private static final String RFID_E = "E";

  /**
   * Returns defValue when get yields null or when any reflective step throws, for instance when
   * the class or method is absent; the exception is logged, never rethrown.
   */
  public static String getSystemProperty(String key, String defValue) {
    try {
      Class c = Class.forName("android.os.SystemProperties");
      if (c == null) {
        return defValue;
      }
      Method get = c.getMethod("get", String.class);
      String value;
      if (get != null) {
        value = (String) get.invoke(null, key);
      } else {
        value = null;
      }

      return (value == null) ? defValue : value;
    } catch (Exception ex) {
      LogUtil.log(1, ENABLED, TAG, "SystemProperties.get failed " + ex);
      return defValue;
    }
  }

  public static String getManufacturer() {
    return Build.MANUFACTURER;
  }

  public static String getModel() {
    return Build.MODEL;
  }

  /**
   * Uses "10" both when the property is unreadable and when it reads as empty, so a model string
   * "m" with no property gives "mV10".
   */
  public static String getBoardVersion() {
    String version = getSystemProperty(PROP_PCB_VERSION, "10");
    if (version.equals(EMPTY)) {
      version = "10";
    }
    return getModel() + "V" + version;
  }

  public static String getDisplayVersion() {
    return Build.DISPLAY;
  }

  /**
   * "A" and "C" both give BC1D955M and "B" gives BC2D4710S; any other non-empty letter is logged
   * and gives NONE.
   */
  public static String getBarcodeModuleType() {
    String configValue = getSystemProperty(PROP_BARCODE, EMPTY);
    LogUtil.log(3, ENABLED, TAG, "barcode() configValue=" + configValue);

    // "X" means no scanner, while an empty value, which a failed read also produces, defers to
    // ConfigUtil's configured module instead of NONE.
    if (UHF_NONE.equals(configValue)) {
      return ScannerModuleType.NONE.toString();
    } else if (EMPTY.equals(configValue)) {
      return ConfigUtil.getScannerModule().toString();
    }

    switch (configValue) {
      case BARCODE_A:
        return ScannerModuleType.BC1D955M.toString();
      case BARCODE_B:
        return ScannerModuleType.BC2D4710S.toString();
      case BARCODE_C:
        return ScannerModuleType.BC1D955M.toString();
      default:
        LogUtil.log(1, ENABLED, TAG, "Unsupported scanner module type!");
        return ScannerModuleType.NONE.toString();
    }
  }

  /**
   * The first character picks the platform, the second the model and the rest the region, so "BAB"
   * gives the A211 name plus "-ETSI"; an empty value defers to ConfigUtil's override.
   */
  public static String getRfidModuleType() {
    String configValue = getSystemProperty(PROP_UHF, EMPTY);
    LogUtil.log(1, ENABLED, TAG, "rfid() configValue=" + configValue);

    if (EMPTY.equals(configValue)) {
      return ConfigUtil.getReaderModuleOverride().toString();
    }

    // Guards the substring calls below, which need three characters; "AA" returns NONE.
    if (configValue.length() < 3) {
      return ReaderModuleType.NONE.toString();
    }

    if (UHF_NONE.equals(configValue.substring(0, 1))) {
      return ReaderModuleType.NONE.toString();
    }

    final String platform = configValue.substring(0, 1);
    final String model = configValue.substring(1, 2);
    final String area = configValue.substring(2);

    final StringBuilder result = new StringBuilder();
    // Only model letter A is recognised, for platforms A, B and C; any other pair returns NONE.
    if (platform.equals(RFID_A) && model.equals(RFID_A2)) {
      result.append(ReaderModuleType.IDRO900MI.toString());
    } else if (platform.equals(RFID_B) && model.equals(RFID_A2)) {
      result.append(ReaderModuleType.A211.toString());
    } else if (platform.equals(RFID_C) && model.equals(RFID_A2)) {
      result.append(ReaderModuleType.A212.toString());
    } else {
      return ReaderModuleType.NONE.toString();
    }

    switch (area) {
      case RFID_A:
        result.append("-FCC");
        break;
      case RFID_B:
        result.append("-ETSI");
        break;
      case RFID_C:
        result.append("-JAPAN1W");
        break;
      case RFID_D:
        result.append("-JAPAN250MW");
        break;
      case RFID_E:
        result.append("-CHINA");
        break;
      // An unknown or longer region such as "AB" is logged, and the base name is returned with no
      // suffix.
      default:
        LogUtil.log(1, ENABLED, TAG, "Unsupported scanner module type!");
        break;
    }
    return result.toString();
  }

    /*
      Utility Functions
     */

  public static boolean isModelA811() {
    // contains is case-sensitive and matches anywhere in the model, so "xa811" matches but "A811"
    // does not.
    return Build.MODEL.contains("a811");
  }

  public static boolean isA611OrA712Model() {
    return Build.MODEL.contains("a611") || Build.MODEL.contains("a712");
  }

  public static boolean isModelA611() {
    return Build.MODEL.contains("a611");
  }

  public static boolean isModelA711() {
    return Build.MODEL.contains("a711");
  }

  public static boolean isModelA712() {
    return Build.MODEL.contains("a712");
  }

  public static boolean isA811Model() {
    return Build.MODEL.contains("a811");
  }
}
