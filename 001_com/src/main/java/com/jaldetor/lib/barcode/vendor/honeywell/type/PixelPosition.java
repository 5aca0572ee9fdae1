/*
 * Pairs three pixel positions with the codes 1 to 3 and a display label; fromCode maps a numeric
 * code back to a constant.
 */
package com.jaldetor.lib.barcode.vendor.honeywell.type;

public enum PixelPosition {
    First(1, "First Pixel"),
    Second(2, "2nd Pixel"),
    Third(3, "3nd Pixel");

    private final int code;
    private final String label;

    PixelPosition(int c, String s) {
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
     * No constant uses 0, so fromCode(0) returns First, the same as fromCode(1). Values above 3
     * also return First.
     */
    public static PixelPosition fromCode(int code) {
        for (PixelPosition x : values()) {
            if (x.getCode() == code)
                return x;
        }
        return First;
    }
}
