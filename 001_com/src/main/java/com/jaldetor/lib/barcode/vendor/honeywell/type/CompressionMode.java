/*
 * Pairs each compression setting with an integer code and a display label; getCodeText gives the
 * code as a decimal string, so HModem yields "3".
 */
package com.jaldetor.lib.barcode.vendor.honeywell.type;

public enum CompressionMode {
    NONE(0, "None (RAW)"),
    USE(2, "None (Default USE)"),
    HModem(3, "HModem"),
    HModemCOmpressed(4, "HModem Compressed");

    private final int code;
    private final String label;

    CompressionMode(int c, String s) {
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
     * Codes are 0, 2, 3 and 4, with no constant for 1, so fromCode(1) finds no match and drops to
     * the fallback below.
     */
    public static CompressionMode fromCode(int code) {
        for (CompressionMode x : values()) {
            if (x.getCode() == code)
                return x;
        }
        return NONE;
    }
}
