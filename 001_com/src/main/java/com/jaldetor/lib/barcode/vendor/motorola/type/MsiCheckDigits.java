/*
 * Maps the number of MSI check digits to byte codes and labels. The codes are 0x00 and 0x02, with
 * nothing at 0x01.
 */
package com.jaldetor.lib.barcode.vendor.motorola.type;

public enum MsiCheckDigits {
    OneCheckDigit(0x00, "One MSI Check Digit"),
    TwoCheckDigit(0x02, "Twn MSI Check Digit");

    private final byte code;
    private final String label;

    MsiCheckDigits(int code, String label) {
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
     * Because no constant uses 0x01, valueOf((byte) 0x01) falls back to OneCheckDigit, just as any
     * other unlisted byte does.
     */
    public static MsiCheckDigits valueOf(byte code) {
        for (MsiCheckDigits type : MsiCheckDigits.values()) {
            if (type.getCode() == code) {
                return type;
            }
        }
        return OneCheckDigit;
    }

}
