/*
 * Defines two Telepen output formats with codes 0 and 1. getValue gives the code as decimal text,
 * and toString gives the label.
 */
package com.jaldetor.lib.barcode.vendor.honeywell.type;

public enum TelepenOutputType {
    Aim(0, "AIM Telepen Output"),
    Original(1, "Original Telepen Output");

    private final int code;
    private final String label;

    private TelepenOutputType(int code, String label) {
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
     * Any code other than 1 returns Aim; for example, valueOf(2) gives Aim.
     */
    public static TelepenOutputType valueOf(int code) {
        for (TelepenOutputType value : values()) {
            if (value.getCode() == code) {
                return value;
            }
        }
        return Aim;
    }
}
