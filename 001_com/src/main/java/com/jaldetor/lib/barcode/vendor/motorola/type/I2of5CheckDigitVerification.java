/*
 * Maps Interleaved 2 of 5 check-digit settings to byte codes and labels, with a lookup from a code
 * back to a setting.
 */
package com.jaldetor.lib.barcode.vendor.motorola.type;

public enum I2of5CheckDigitVerification {
    Disable(0x00, "Disable"),
    UssCheckDigit(0x01, "USS Check Digit"),
    OpccCheckDigit(0x02, "OPCC Check Digit");

    private final byte code;
    private final String label;

    I2of5CheckDigitVerification(int code, String label) {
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
     * Takes an int, not a byte. Each stored byte widens to int for the comparison, so 0, 1 and 2
     * match, and any other int, negative or large, yields Disable.
     */
    public static I2of5CheckDigitVerification valueOf(int code) {
        for (I2of5CheckDigitVerification type : I2of5CheckDigitVerification.values()) {
            if (type.getCode() == code) {
                return type;
            }
        }
        return Disable;
    }

}
