/*
 * Pairs intensity levels with the codes 1, 2, 4 and 8 and a display label; fromCode maps a code
 * back to a constant.
 */
package com.jaldetor.lib.barcode.vendor.honeywell.type;

public enum Intensity {
    Light(1, "Light"),
    Medium(2, "Medium"),
    Heavy(4, "Heavy"),
    Maximum(8, "Maximum");

    private final int code;
    private final String label;

    Intensity(int c, String s) {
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
     * The match is an exact equality test, not a bit test, so a value such as 3 matches no
     * constant and returns Light.
     */
    public static Intensity fromCode(int code) {
        for (Intensity x : values()) {
            if (x.getCode() == code)
                return x;
        }
        return Light;
    }
}
