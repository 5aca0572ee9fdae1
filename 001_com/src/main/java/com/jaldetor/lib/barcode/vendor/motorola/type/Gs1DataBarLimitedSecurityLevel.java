/*
 * Maps GS1 DataBar Limited security levels to byte codes 0x01 to 0x04 and to labels. valueOf(byte)
 * resolves a code, and toString returns the label.
 */
package com.jaldetor.lib.barcode.vendor.motorola.type;

public enum Gs1DataBarLimitedSecurityLevel {
    Level1(0x01, "GS1 DataBar Limited Security Level 1"),
    Level2(0x02, "GS1 DataBar Limited Security Level 2"),
    Level3(0x03, "GS1 DataBar Limited Security Level 3"),
    Level4(0x04, "GS1 DataBar Limited Security Level 4");

    private final byte code;
    private final String label;

    Gs1DataBarLimitedSecurityLevel(int code, String label) {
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

    public static Gs1DataBarLimitedSecurityLevel valueOf(byte code) {
        for (Gs1DataBarLimitedSecurityLevel type : Gs1DataBarLimitedSecurityLevel.values()) {
            if (type.getCode() == code) {
                return type;
            }
        }
        // No constant has code 0x00, so zero and any byte above 0x04 return Level3 rather than the
        // first constant, Level1.
        return Level3;
    }

}
