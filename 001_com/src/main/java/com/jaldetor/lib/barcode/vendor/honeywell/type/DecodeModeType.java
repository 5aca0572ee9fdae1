/*
 * Enumerates decode modes with codes 0 to 2 and display labels. getValue yields the code as
 * decimal text; for example, AdvancedLinearDecoding gives "2".
 */
package com.jaldetor.lib.barcode.vendor.honeywell.type;

public enum DecodeModeType {
    FullOmnidirectional(0, "Full Omnidirectional"),
    QuickOmnidirectional(1, "Quick Omnidirectional"),
    AdvancedLinearDecoding(2, "Advanced Linear Decoding");

    private final int code;
    private final String label;

    private DecodeModeType(int code, String label) {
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
     * Returns the constant whose code matches, or else FullOmnidirectional, so an unknown code
     * cannot be told apart from code 0.
     */
    public static DecodeModeType fromCode(int code) {
        for (DecodeModeType value : values()) {
            if (value.getCode() == code) {
                return value;
            }
        }
        return FullOmnidirectional;
    }
}
