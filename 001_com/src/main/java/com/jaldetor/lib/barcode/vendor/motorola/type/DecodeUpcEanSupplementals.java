/*
 * Maps the handling modes for UPC/EAN supplementals to byte codes and labels. The codes run from
 * 0x00 to 0x05, valueOf(byte) resolves a code, and toString gives the label.
 */
package com.jaldetor.lib.barcode.vendor.motorola.type;

public enum DecodeUpcEanSupplementals {
    Ignore(0x00, "Ignore UPC/EAN With Supplementals"),
    Decode(0x01, "Decode UPC/EAN With Supplementals"),
    Autodiscriminate(0x02, "Autodiscriminate UPC/EAN Supplementals"),
    Smart(0x03, "Enable Smart Supplemental Mode"),
    Code37X(0x04, "Enable 378/379 Supplemental Mode"),
    Code978(0x05, "Enable 978 Supplemental Mode");

    private final byte code;
    private final String label;

    DecodeUpcEanSupplementals(int code, String label) {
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
     * Scans in declaration order. valueOf((byte) 0x04) gives Code37X, while 0x06, or any negative
     * byte, falls through to Ignore (0x00).
     */
    public static DecodeUpcEanSupplementals valueOf(byte code) {
        for (DecodeUpcEanSupplementals type : DecodeUpcEanSupplementals.values()) {
            if (type.getCode() == code) {
                return type;
            }
        }
        return Ignore;
    }

}
