/*
 * Maps the two MSI check-digit algorithm choices to byte codes and labels, with a lookup from a
 * code back to a choice.
 */
package com.jaldetor.lib.barcode.vendor.motorola.type;

public enum MsiCheckDigitAlgorithm {
    Mod10Mod11(0x00, "MOD 10 / MOD11"),
    Mod10Mod10(0x01, "MOD 10 / MOD10");

    private final byte code;
    private final String label;

    MsiCheckDigitAlgorithm(int code, String label) {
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
     * Only 0x00 and 0x01 match. Any other byte yields Mod10Mod10, the second constant, rather than
     * Mod10Mod11.
     */
    public static MsiCheckDigitAlgorithm valueOf(byte code) {
        for (MsiCheckDigitAlgorithm type : MsiCheckDigitAlgorithm.values()) {
            if (type.getCode() == code) {
                return type;
            }
        }
        return Mod10Mod10;
    }

}
