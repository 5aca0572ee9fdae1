/*
 * Pairs each engine type with an integer code and a display label, so toString prints the label
 * and getValue prints the decimal code.
 */
package com.jaldetor.lib.barcode.vendor.honeywell.param;

public enum HoneywellEngineType {
    NONE(0, "None"),
    IT5x00(1, "IT5x00 Series"),
    N3600(2, "N3600 Series");

    private final int code;
    private final String label;

    private HoneywellEngineType(int code, String label) {
        this.code = code;
        this.label = label;
    }

    public int getCode() {
        return code;
    }

    public String getValue() {
        return code + "";
    }

    public String toString() {
        return label;
    }

    /**
     * Scans values() in order, so code 2 gives N3600, and any code with no match, such as 5, gives
     * NONE.
     */
    public static HoneywellEngineType valueOf(int code) {
        for (HoneywellEngineType value : values()) {
            if (value.getCode() == code) {
                return value;
            }
        }
        return NONE;
    }
}
