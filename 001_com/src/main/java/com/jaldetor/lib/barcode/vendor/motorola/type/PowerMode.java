/*
 * Maps the two power modes to byte codes 0x00 and 0x01; fromCode returns Continuous for 0x00 and
 * for every byte other than 0x01.
 */
package com.jaldetor.lib.barcode.vendor.motorola.type;

public enum PowerMode {
    Continuous(0x00, "Continuos Power"),
    Low(0x01, "Low Power")
    ;

    private final byte code;
    private final String description;

    private PowerMode(int code, String description) {
        this.code = (byte) code;
        this.description = description;
    }
    public byte getCode() { return code; }

    /**
     * Gives the readable label, not the constant name, so the result suits display but not
     * Enum.valueOf(String).
     */
    public String toString() { return description; }

    public static PowerMode fromCode(byte code) {
        for (PowerMode val : values()) {
            if (val.getCode() == code) {
                return val;
            }
        }
        return Continuous;
    }
}
