/*
 * Pairs three rotations with the codes 1 to 3 and a display label; fromCode maps a numeric code
 * back to a constant, and getCodeText gives the decimal string.
 */
package com.jaldetor.lib.barcode.vendor.honeywell.type;

public enum Rotation {
    Right90(1, "90 Right"),
    Right180(2, "180 Right"),
    Left90(3, "90 Left");

    private final int code;
    private final String label;

    Rotation(int c, String s) {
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
     * No constant has code 0, so fromCode(0) returns the Right90 fallback, as does any value above
     * 3.
     */
    public static Rotation fromCode(int code) {
        for (Rotation x : values()) {
            if (x.getCode() == code)
                return x;
        }
        return Right90;
    }
}
