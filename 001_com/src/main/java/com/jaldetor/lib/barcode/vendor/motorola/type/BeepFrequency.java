/*
 * Maps the three beep-frequency choices to their one-byte codes and back, with fromCode falling
 * back to Medium for any byte not in the table.
 */
package com.jaldetor.lib.barcode.vendor.motorola.type;

public enum BeepFrequency {
    High(0x00, "High Frequency"),
    Medium(0x01, "Medium Frequency"),
    Low(0x02, "Low Frequency")
    ;

    private final byte code;
    private final String description;

    private BeepFrequency(int code, String description) {
        this.code = (byte) code;
        this.description = description;
    }
    public byte getCode() { return code; }

    public String toString() { return description; }

    public static BeepFrequency fromCode(byte code) {
        for (BeepFrequency val : values()) {
            if (val.getCode() == code) {
                return val;
            }
        }
        // An unmatched byte such as 0x05 lands here, so callers never get null.
        return Medium;
    }
}
