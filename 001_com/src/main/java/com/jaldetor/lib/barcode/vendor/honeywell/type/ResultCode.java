/*
 * Pairs each result with a character code and a display label, and maps a received code back to a
 * constant through fromCode.
 */
package com.jaldetor.lib.barcode.vendor.honeywell.type;

public enum ResultCode {
    UNKNOWN(0, "Unknown"),
    Success(0x06, "Success"),
    InvalidTag(0x05, "Invalid Tag"),
    InvalidValue(0x15, "Invalid Value");

    private final char code;
    private final String label;

    ResultCode(int c, String s) {
        // The int is narrowed to a char; 0x00, 0x05, 0x06 and 0x15 all fit unchanged.
        code = (char) c;
        label = s;
    }

    public char getCode() {
        return code;
    }

    @Override
    public String toString() {
        return label;
    }

    public static ResultCode fromCode(char code) {
        for (ResultCode x : values()) {
            if (x.getCode() == code)
                return x;
        }
        return UNKNOWN;
    }
}
