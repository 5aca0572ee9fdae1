/*
 * Maps linear code type security levels to byte codes 0x01 to 0x04 and to labels. valueOf(byte)
 * resolves a code, and toString returns the label.
 */
package com.jaldetor.lib.barcode.vendor.motorola.type;

public enum LinearCodeTypeSecurityLevel {
    Level1(0x01, "Linear Code Type Security Level 1"),
    Level2(0x02, "Linear Code Type Security Level 2"),
    Level3(0x03, "Linear Code Type Security Level 3"),
    Level4(0x04, "Linear Code Type Security Level 4");

    private final byte code;
    private final String label;

    LinearCodeTypeSecurityLevel(int code, String label) {
        this.code = (byte) code;
        this.label = label;
    }

    public byte getCode() {
        return this.code;
    }

    @Override
    public String toString() {
        return this.label;
    }

    /**
     * No constant has code 0x00, so a zero byte falls through to Level1, as does any code above
     * 0x04.
     */
    public static LinearCodeTypeSecurityLevel valueOf(byte code) {
        for (LinearCodeTypeSecurityLevel type : LinearCodeTypeSecurityLevel.values()) {
            if (type.getCode() == code) {
                return type;
            }
        }
        return Level1;
    }

}
