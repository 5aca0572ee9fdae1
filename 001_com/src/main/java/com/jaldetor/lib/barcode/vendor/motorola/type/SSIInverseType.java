/*
 * Maps the inverse-barcode decoding settings to byte codes 0x00 to 0x02 and to labels, with a
 * lookup from a code back to a setting.
 */
package com.jaldetor.lib.barcode.vendor.motorola.type;

public enum SSIInverseType {
    Regular(0x00, "Regular"),
    InverseOnly(0x01, "Inverse Only"), 
    InverseAutodetect(0x02, "Inverse Autodetect");

    private final byte code;
    private final String label;

    SSIInverseType(int code, String label) {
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
     * Any byte outside 0x00 to 0x02, including negative ones, yields Regular (0x00).
     */
    public static SSIInverseType valueOf(byte code) {
        for (SSIInverseType type : SSIInverseType.values()) {
            if (type.getCode() == code) {
                return type;
            }
        }
        return Regular;
    }

}
