/*
 * Maps a numeric level code to one of two named constants and back, with toString giving the
 * display label and getCodeText giving the decimal code as a string.
 */
package com.jaldetor.lib.barcode.vendor.honeywell.type;

public enum BinaryLevel {
    Low(0, "Low"),
    High(1, "High");

    private final int code;
    private final String label;

    BinaryLevel(int c, String s) {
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

    public static BinaryLevel fromCode(int code) {
        for (BinaryLevel x : values()) {
            if (x.getCode() == code)
                return x;
        }
        // Any code without a constant falls back to Low: fromCode(5) returns Low.
        return Low;
    }
}
