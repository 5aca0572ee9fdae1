/*
 * Defines two length modes, Noraml (code 0) and Short (code 1), each with a label for display.
 */
package com.jaldetor.lib.barcode.vendor.honeywell.type;

public enum LengthModeType {
    Noraml(0, "Normal"),
    Short(1, "Short");

    private final int code;
    private final String label;

    private LengthModeType(int code, String label) {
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
     * Any code other than 1 resolves to Noraml; for example, fromCode(2) returns Noraml.
     */
    public static LengthModeType fromCode(int code) {
        for (LengthModeType value : values()) {
            if (value.getCode() == code) {
                return value;
            }
        }
        return Noraml;
    }
}
