/*
 * Defines four sensitivity levels from Off (0) to High (3), each with a display label and decimal
 * getValue text.
 */
package com.jaldetor.lib.barcode.vendor.honeywell.type;

public enum SensitivityLevel {
    Off(0, "Off"),
    Low(1, "Low"),
    Medium(2, "Medium"),
    High(3, "High");

    private final int code;
    private final String label;

    private SensitivityLevel(int code, String label) {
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
     * Unknown codes map to High, not Off, so fromCode(-1) and fromCode(4) both return High.
     */
    public static SensitivityLevel fromCode(int code) {
        for (SensitivityLevel value : values()) {
            if (value.getCode() == code) {
                return value;
            }
        }
        return High;
    }
}
