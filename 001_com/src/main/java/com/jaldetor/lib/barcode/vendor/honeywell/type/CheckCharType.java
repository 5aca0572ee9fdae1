/*
 * Enumerates check-character handling modes with integer codes and labels. valueOf(int) returns
 * the matching mode, or NoCheck when the code is unknown.
 */
package com.jaldetor.lib.barcode.vendor.honeywell.type;

public enum CheckCharType {
    NoCheck(0, "No Checked"),
    ValidateNoTransmit(1, "Validate, But Don't Transmit"),
    validateTransmit(2, "Validate, and Transmit");

    private final int code;
    private final String label;

    private CheckCharType(int code, String label) {
        this.code = code;
        this.label = label;
    }

    public int getCode() {
        return code;
    }

    /**
     * Gives the code as decimal text; for example, ValidateNoTransmit returns "1".
     */
    public String getValue() {
        return code + "";
    }

    public String toString() {
        return label;
    }

    public static CheckCharType valueOf(int code) {
        for (CheckCharType value : values()) {
            if (value.getCode() == code) {
                return value;
            }
        }
        return NoCheck;
    }
}
