/*
 * Pairs each operating mode with an integer code and a display label; fromCode maps a numeric code
 * back to a constant, and getCodeText gives the code as a decimal string.
 */
package com.jaldetor.lib.barcode.vendor.honeywell.type;

public enum OperatingMode {
    Manual(0, "Manual/Serial"),
    LowPower(2, "Manual/Low Power"),
    PresentationMode(3, "Presentaion Mode"),
    ScanStarnd(4, "Scan Stand Mode"),
    HostNotify(5, "Host Notify"),
    SnapAndShip(6, "Snap and Ship");

    private final int code;
    private final String label;

    OperatingMode(int c, String s) {
        code = c;
        label = s;
    }

    public int getCode() {
        return code;
    }

    public String getCodeText() {
        return String.valueOf(code);
    }

    @Override
    public String toString() {
        return label;
    }

    /**
     * The codes are 0 and 2 through 6, with nothing for 1, so fromCode(1) returns the Manual
     * fallback, the same result as fromCode(0).
     */
    public static OperatingMode fromCode(int code) {
        for (OperatingMode x : values()) {
            if (x.getCode() == code)
                return x;
        }
        return Manual;
    }
}
