/*
 * Maps Code 11 check-digit settings to byte codes and display labels. toString returns the label,
 * and valueOf(byte) resolves a received code, with Disable for any code that matches nothing.
 */
package com.jaldetor.lib.barcode.vendor.motorola.type;

public enum Code11CheckDigitVerification {
    Disable(0x00, "Disable"),
    OneCheckDigit(0x01, "One Check Digit"),
    TwoCheckDigit(0x02, "Twn Check Digit");

    private final byte code;
    private final String label;

    Code11CheckDigitVerification(int code, String label) {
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
     * Sits beside the implicit valueOf(String), which matches constant names such as OneCheckDigit
     * and not labels. Passing a byte selects this overload.
     */
    public static Code11CheckDigitVerification valueOf(byte code) {
        for (Code11CheckDigitVerification type : Code11CheckDigitVerification.values()) {
            if (type.getCode() == code) {
                return type;
            }
        }
        return Disable;
    }

}
