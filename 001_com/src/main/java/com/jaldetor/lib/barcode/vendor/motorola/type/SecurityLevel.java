/*
 * Maps generic security levels 0 to 3 to byte codes 0x00 to 0x03 and to labels, with a lookup from
 * a code back to a level.
 */
package com.jaldetor.lib.barcode.vendor.motorola.type;

public enum SecurityLevel {
    SecurityLevel0(0x00, "Security Level 0"),
    SecurityLevel1(0x01, "Security Level 1"), 
    SecurityLevel2(0x02, "Security Level 2"), 
    SecurityLevel3(0x03, "Security Level 3");

    private final byte code;
    private final String label;

    SecurityLevel(int code, String label) {
        this.code = (byte)code;
        this.label = label;
    }

    public byte getCode() {
        return this.code;
    }

    @Override
    public String toString() {
        return this.label;
    }

    public static SecurityLevel valueOf(byte code) {
        for (SecurityLevel type : SecurityLevel.values()) {
            if (type.getCode() == code) {
                return type;
            }
        }
        // Because 0x00 is a listed level, only bytes outside 0x00 to 0x03 reach this fallback,
        // which returns SecurityLevel1 rather than SecurityLevel0.
        return SecurityLevel1;
    }

}
