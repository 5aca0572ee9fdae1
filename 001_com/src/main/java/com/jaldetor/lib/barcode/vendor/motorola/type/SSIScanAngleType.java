/*
 * Maps scan angle settings to byte codes 0x05 to 0x07 and to labels, with a lookup from a code
 * back to a setting.
 */
package com.jaldetor.lib.barcode.vendor.motorola.type;

public enum SSIScanAngleType {
    Narrow(0x05, "Narrow Angle"),
    Medium(0x06, "Medium Angle"), 
    Wide(0x07, "Wide Angle");

    private final byte code;
    private final String label;

    SSIScanAngleType(int code, String label) {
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

    /**
     * The codes start at 0x05, so 0x00 to 0x04, and anything above 0x07, return Medium (0x06).
     */
    public static SSIScanAngleType valueOf(byte code) {
        for (SSIScanAngleType type : SSIScanAngleType.values()) {
            if (type.getCode() == code) {
                return type;
            }
        }
        return Medium;
    }
    
}
