/*
 * Pairs each inverse mode with a one-byte code and a display label, with lookup by code through
 * fromCode; unlike the int-coded enums, it offers no getCodeText.
 */
package com.jaldetor.lib.barcode.vendor.honeywell.type;

public enum InverseMode {
    Regular(0, "Regular"),
    InverseOnly(1, "Inverse Only"),
    InverseAutodetect(2, "Inverse Autodetect");

    private final byte code;
    private final String label;

    InverseMode(int c, String s) {
        // The int argument is narrowed to a byte; the values used, 0 to 2, fit without change.
        code = (byte) c;
        label = s;
    }

    public byte getCode() {
        return code;
    }

    @Override
    public String toString() {
        return label;
    }

    /**
     * Callers must pass a byte, so an int needs a cast first. Any unmatched value returns Regular.
     */
    public static InverseMode fromCode(byte code) {
        for (InverseMode x : values()) {
            if (x.getCode() == code)
                return x;
        }
        return Regular;
    }
}
