/*
 * Names the composite-code emulation settings with codes 0 to 2 and the labels that toString
 * returns.
 */
package com.jaldetor.lib.barcode.vendor.honeywell.type;

public enum ComCodeEmulationType {
    Off(0, "EAN/UCC Emulation Off"),
    EAN128(1, "EAN/UCC-128 Emulation"),
    RSS(2, "RSS Emulation");

    private final int code;
    private final String label;

    private ComCodeEmulationType(int code, String label) {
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
     * Walks values() in order and returns the first code match. Any code outside 0 to 2 gives Off,
     * the same result as code 0.
     */
    public static ComCodeEmulationType valueOf(int code) {
        for (ComCodeEmulationType value : values()) {
            if (value.getCode() == code) {
                return value;
            }
        }
        return Off;
    }
}
