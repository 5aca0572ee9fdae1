/*
 * Lists the aimer modes by integer code and label. valueOf(int) maps a code back and falls back to
 * Interlaced when nothing matches, so code 9 yields Interlaced.
 */
package com.jaldetor.lib.barcode.vendor.honeywell.type;

public enum AimerMode {
    Off(0, "Off"),
    Concurrent(1, "Concurrent"),
    Interlaced(2, "Interlaced");

    private final int code;
    private final String label;

    private AimerMode(int code, String label) {
        this.code = code;
        this.label = label;
    }

    public int getCode() {
        return code;
    }

    /**
     * Gives the decimal text of the code; for example, Concurrent gives "1".
     */
    public String getValue() {
        return code + "";
    }

    public String toString() {
        return label;
    }

    public static AimerMode valueOf(int code) {
        for (AimerMode value : values()) {
            if (value.getCode() == code) {
                return value;
            }
        }
        return Interlaced;
    }
}
