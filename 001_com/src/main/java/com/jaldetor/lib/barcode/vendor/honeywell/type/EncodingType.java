/*
 * Enumerates encoding modes with one-byte codes 0x00 to 0x03 and labels. It has no getValue, and
 * it looks codes up by byte rather than by int.
 */
package com.jaldetor.lib.barcode.vendor.honeywell.type;

public enum EncodingType {
    Autodiscriminate((byte) 0x00, "Autodiscriminate"),
    RawFormat((byte) 0x01, "Raw Format"),
    AlphanumericEncoding((byte) 0x02, "Alphanumeric Encoding"),
    NumericEncoding((byte) 0x03, "Numeric Encoding");

    private final byte code;
    private final String label;

    private EncodingType(int code, String label) {
        this.code = (byte) code;
        this.label = label;
    }

    public byte getCode() {
        return code;
    }

    public String toString() {
        return label;
    }

    /**
     * Compares whole bytes, so 0x02 yields AlphanumericEncoding, and any value outside 0x00 to
     * 0x03 yields Autodiscriminate.
     */
    public static EncodingType valueOf(byte code) {
        for (EncodingType type : values()) {
            if (type.getCode() == code) {
                return type;
            }
        }
        return Autodiscriminate;
    }
}
