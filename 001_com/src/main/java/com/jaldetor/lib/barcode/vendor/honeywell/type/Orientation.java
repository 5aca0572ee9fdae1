/*
 * Pairs four orientations with the contiguous codes 0 to 3 and a display label; fromCode maps a
 * numeric code back to a constant.
 */
package com.jaldetor.lib.barcode.vendor.honeywell.type;

public enum Orientation {
    Upright(0, "Upright"),
    RotateClockWise90(1, "Rotate Clockwise 90"),
    UpsideDown(2, "Upside Down"),
    RotateCounterClockWise90(3, "Rotate Counterclockwise 90");

    private final int code;
    private final String label;

    Orientation(int c, String s) {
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
     * Only 0 to 3 match. Any other value, for example 4 or -1, falls through to Upright, the same
     * result as code 0.
     */
    public static Orientation fromCode(int code) {
        for (Orientation x : values()) {
            if (x.getCode() == code)
                return x;
        }
        return Upright;
    }
}
