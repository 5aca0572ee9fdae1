/*
 * Holds the catalogue of hardware options a device can report. Each nested enum pairs short code
 * constants with a fixed, human-readable text returned by getDescription. The two holder classes
 * collect one constant per option: ModuleConfig records which component fills each slot, plus
 * model and hardware-version strings, while HardwareFeatures records counts, modes and
 * supported-or-not flags. Only PortCount turns outside text into a constant, through
 * fromPortCount; the other enums have no parser here.
 */
package com.jaldetor.lib.hardware;

public class HardwareTypes {

  /**
   * Port counts from one to nine, with X as the answer for anything outside that range or
   * unreadable.
   */
  public enum PortCount {
    X("Not supported"),
    ONE_PORT("1 port"),
    TWO_PORTS("2 ports"),
    THREE_PORTS("3 ports"),
    FOUR_PORTS("4 ports"),
    FIVE_PORTS("5 ports"),
    SIX_PORTS("6 ports"),
    SEVEN_PORTS("7 ports"),
    EIGHT_PORTS("8 ports"),
    NINE_PORTS("9 ports");

    private final String description;

    /**
     * Parses value as a decimal int and maps 1 through 9 to their constants; zero, negatives and
     * numbers above 9 fall out of the switch to X, so "3" gives THREE_PORTS and "12" gives X.
     */
    public static PortCount fromPortCount(final String value) {
      try {
        switch (Integer.parseInt(value)) {
          case 1:
            return ONE_PORT;
          case 2:
            return TWO_PORTS;
          case 3:
            return THREE_PORTS;
          case 4:
            return FOUR_PORTS;
          case 5:
            return FIVE_PORTS;
          case 6:
            return SIX_PORTS;
          case 7:
            return SEVEN_PORTS;
          case 8:
            return EIGHT_PORTS;
          case 9:
            return NINE_PORTS;
        }
        return X;
      } catch (final Exception ex) {
        ex.printStackTrace();
        return X;
      }
    }

    /**
     * Enum constructors are implicitly private, so each description is fixed once per constant and
     * never changes at run time.
     */
    PortCount(final String description) {
      this.description = description;
    }

    public String getDescription() {
      return this.description;
    }
  }

  /**
   * Has a single constant, so an optionalModule field that has been set can only hold X.
   */
  public enum OptionalModule {
    X("None");

    private final String description;

    OptionalModule(final String description) {
      this.description = description;
    }

    public String getDescription() {
      return this.description;
    }
  }

  public enum DisplayPanel {
    X("None"),
    A("AS-T040N062A-03(JD9161)"),
    B("HSD040B8W8-A(ILI9806E)"),
    C("N096-642804151-C15(SH1107)");

    private final String description;

    DisplayPanel(final String description) {
      this.description = description;
    }

    public String getDescription() {
      return description;
    }
  }

  public enum TouchController {
    X("None"),
    A("TouchWorks TWS20425A0"),
    B("TouchWorks A0835A0");

    private final String description;

    TouchController(final String description) {
      this.description = description;
    }

    public String getDescription() {
      return description;
    }
  }

  public enum ScannerType {
    X("None"),
    A("Motorola 1D CCD"),
    B("Motorola 2D SE4710 CIF"),
    C("Opticon 1D");

    private final String description;

    ScannerType(final String description) {
      this.description = description;
    }

    public String getDescription() {
      return description;
    }
  }

  public enum BluetoothChip {
    X("None"),
    A("YIPPEE VS1797S(Broadcom BCM20797SM2)");

    private final String description;

    BluetoothChip(final String description) {
      this.description = description;
    }

    public String getDescription() {
      return description;
    }
  }

  /**
   * SupportFlag and FeatureSupport carry the same constants and texts but are distinct types, so a
   * value of one cannot be stored in a field declared as the other.
   */
  public enum SupportFlag {
    X("Not supported"),
    A("Supported");

    private final String description;

    SupportFlag(final String description) {
      this.description = description;
    }

    public String getDescription() {
      return description;
    }
  }

  /**
   * C stands for both SPP and BLE at once, the same pattern WifiRole uses for AP plus P2P.
   */
  public enum BluetoothMode {
    X("Not supported"),
    A("SPP"),
    B("BLE"),
    C("Both");

    private final String description;

    BluetoothMode(final String description) {
      this.description = description;
    }

    public String getDescription() {
      return description;
    }
  }

  public enum WifiRole {
    X("Not supported"),
    A("AP"),
    B("P2P"),
    C("Both");

    private final String description;

    WifiRole(final String description) {
      this.description = description;
    }

    public String getDescription() {
      return description;
    }
  }

  /**
   * Names here have two characters, with XX as the empty choice, so code looking for a plain X
   * constant will not find one in this enum.
   */
  public enum WifiChip {
    XX("None"),
    A0("AMPAK AP6212"),
    B0("AMPAK AP6330"),
    C0("AMPAK AP6255"),
    C1("AMAPK AP6256");

    private final String description;

    WifiChip(final String description) {
      this.description = description;
    }

    public String getDescription() {
      return description;
    }
  }

  /**
   * LightSensorChip and AmbientLightSensor list the same single part under two types, and
   * ModuleConfig keeps a field of each.
   */
  public enum LightSensorChip {
    X("None"),
    A("Lite-On LTR-501AS");

    private final String description;

    LightSensorChip(final String description) {
      this.description = description;
    }

    public String getDescription() {
      return description;
    }
  }

  public enum CameraSensor {
    X("None"),
    A("OmniVision OV8858 8M");

    private final String description;

    CameraSensor(final String description) {
      this.description = description;
    }

    public String getDescription() {
      return description;
    }
  }

  public enum CellularModem {
    X("None"),
    A("ZTE MW3650"),
    B("Cinterion PHS8"),
    C("Cinterion PLS8");

    private final String description;

    CellularModem(final String description) {
      this.description = description;
    }

    public String getDescription() {
      return description;
    }
  }

  public enum MotionSensor {
    X("None"),
    A("STMicro LSM303D"),
    B("STMicro LSM9DS0");

    private final String description;

    MotionSensor(final String description) {
      this.description = description;
    }

    public String getDescription() {
      return description;
    }
  }

  public enum AmbientLightSensor {
    X("None"),
    A("Lite-On LTR-501AS");

    private final String description;

    AmbientLightSensor(final String description) {
      this.description = description;
    }

    public String getDescription() {
      return description;
    }
  }

  /**
   * Here X names a real mode, the Android group-owner one, not an absent feature as in most of the
   * other enums.
   */
  public enum WifiP2pMode {
    X("Wi-Fi P2P group owner mode(Android)"),
    A("Wi-Fi P2P auto mode(Windows)"),
    B("Wi-Fi P2P BLE combine mode(iOS)");

    private final String description;

    WifiP2pMode(final String description) {
      this.description = description;
    }

    public String getDescription() {
      return description;
    }
  }

  public enum AccelerometerType {
    X("None"),
    A("Bosch BMA250");

    private final String description;

    AccelerometerType(final String description) {
      this.description = description;
    }

    public String getDescription() {
      return description;
    }
  }

  /**
   * Uses three-letter carrier codes with STD for the standard variant and has no none value,
   * unlike the lettered enums.
   */
  public enum CarrierType {
    STD("Standard"),
    ALI("Example Tags"),
    SSA("Example Automotive"),
    YOX("Example Commerce"),
    LGX("Example Apparel"),
    SDG("Example Distribution"),
    HIL("Example Tools"),
    MEX("Mexico"),
    CSP("Example Timing"),
    MYL("Example Timing-Racing"),
    CLI("Example Retail");

    private final String description;

    CarrierType(final String description) {
      this.description = description;
    }

    public String getDescription() {
      return description;
    }
  }

  /**
   * As in WifiP2pMode, X is an actual working mode here, the non-standard Android one, not the
   * absence of SPP.
   */
  public enum SppMode {
    X("Non standard SPP mode(Android)"),
    A("Bluetooth standard SPP VCOM mode with virtual HID(for Windows)"),
    B("Bluetooth standard SPP VCOM mode(for Windows)");

    private final String description;

    SppMode(final String description) {
      this.description = description;
    }

    public String getDescription() {
      return description;
    }
  }

  /**
   * Names follow the platform, model and region letters that DeviceInfo.getRfidModuleType reads,
   * so BAB pairs with its A211 name plus "-ETSI" result and XXX means no module.
   */
  public enum RfidModuleType {
    XXX("None"),
    AAA("Impinj R2000, FCC"),
    AAB("Impinj R2000, ETSI"),
    AAC("Impinj R2000, JAPAN 1W"),
    AAD("Impinj R2000, JAPAN 250mW"),
    AAE("Impinj R2000, China"),
    BAA("A211, FCC"),
    BAB("A211, ETSI"),
    BAC("A211, JAPAN 1W"),
    BAD("A211, JAPAN 250mW"),
    BAE("A211, China"),
    CAA("A212, FCC"),
    CAB("A212, ETSI"),
    CAC("A212, JAPAN 1W"),
    CAD("A212, JAPAN 250mW"),
    CAE("A212, China");

    private final String description;

    RfidModuleType(final String description) {
      this.description = description;
    }

    public String getDescription() {
      return description;
    }
  }

  /**
   * Same constants and texts as SupportFlag but a separate type; HardwareFeatures uses it for the
   * camera, sensor, GPS, touch and wireless fields.
   */
  public enum FeatureSupport {
    X("Not supported"),
    A("Supported");

    private final String description;

    FeatureSupport(final String description) {
      this.description = description;
    }

    public String getDescription() {
      return description;
    }
  }

  public enum GpsType {
    X("None"),
    A("U-blox MAX7C"),
    B("Cinterion AGPS");

    private final String description;

    GpsType(final String description) {
      this.description = description;
    }

    public String getDescription() {
      return description;
    }
  }

  /**
   * Mutable holder with public fields and no constructor, so every field stays null until a caller
   * assigns it; nothing here checks that the slots agree with each other or with hwVersion.
   */
  public static class ModuleConfig {
    public String modelName;
    public DisplayPanel displayPanel;
    public TouchController touchController;
    public ScannerType scannerType;
    public BluetoothChip bluetoothChip;
    public WifiChip wifiChip;
    public LightSensorChip lightSensorChip;
    public CameraSensor cameraSensor;
    public CellularModem cellularModem;
    public MotionSensor motionSensor;
    public OptionalModule optionalModule;
    public GpsType gpsType;
    public RfidModuleType rfidModule;
    public AccelerometerType accelerometer;
    public AmbientLightSensor lightSensor;
    public String hwVersion;
  }

  /**
   * Open-field holder like ModuleConfig; scannerType takes a PortCount value, and each support
   * field must get the enum type its declaration names.
   */
  public static class HardwareFeatures {
    public PortCount scannerType;
    public BluetoothMode bluetoothMode;
    public WifiRole wifiRole;
    public SppMode sppMode;
    public WifiP2pMode wifiP2pMode;
    public SupportFlag modemSupport;
    public FeatureSupport cameraFeature;
    public FeatureSupport sensorFeature;
    public FeatureSupport gpsFeature;
    public FeatureSupport touchFeature;
    public FeatureSupport wirelessFeature;
    public SupportFlag rfidSupport;
    public SupportFlag nfcSupport;
    public SupportFlag batterySupport;
  }
}
