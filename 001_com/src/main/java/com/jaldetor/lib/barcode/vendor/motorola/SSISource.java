/*
 * Maps the one-byte source field of a message to Decoder (0x00) or Host (0x04).
 */
package com.jaldetor.lib.barcode.vendor.motorola;

public enum SSISource {
    Decoder(0x00),
    Host(0x04);

    private final byte code;

    SSISource(int code) {
        this.code = (byte) code;
    }

    public byte getCode() {
        return this.code;
    }

    /**
     * Only 0x04 yields Host. Every other byte, whether 0x00 or unlisted, yields Decoder.
     */
    public static SSISource fromCode(byte code) {
        // Decoder at index 0 is skipped; it is the fallback result
        for (int i = 1; i < SSISource.values().length; i++) {
            if (SSISource.values()[i].getCode() == code) {
                return SSISource.values()[i];
            }
        }
        return Decoder;
    }

}
