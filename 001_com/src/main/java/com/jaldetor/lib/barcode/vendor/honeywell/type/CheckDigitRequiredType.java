/*
 * Gives the two check-digit options codes 0 and 1 with labels. toString returns the label, not the
 * constant name.
 */
package com.jaldetor.lib.barcode.vendor.honeywell.type;

public enum CheckDigitRequiredType {
    One(0, "1 Check Digit"),
    Two(1, "2 Check Digit");

    private final int code;
    private final String label;

    private CheckDigitRequiredType(int code, String label) {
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
     * Any code other than 0 or 1 falls back to Two, so valueOf(5) returns Two.
     */
    public static CheckDigitRequiredType valueOf(int code) {
        for (CheckDigitRequiredType value : values()) {
            if (value.getCode() == code) {
                return value;
            }
        }
        return Two;
    }
}
