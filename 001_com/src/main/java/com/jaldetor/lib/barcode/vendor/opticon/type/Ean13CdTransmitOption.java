/*
 * Two EAN-13 CD transmit settings with codes "6J" and "6K" and readable labels; fromCode walks
 * values() and returns the first constant whose code equals the given array.
 */
package com.jaldetor.lib.barcode.vendor.opticon.type;

import java.util.Arrays;

public enum Ean13CdTransmitOption {
   
	NotTransmitEan13CD("6J".getBytes(), "Not transmit EAN-13 CD"),
	TransmitEan13CD("6K".getBytes(), "Transmit EAN-13 CD");

    private final byte[] code;
    private final String description;

    private Ean13CdTransmitOption(byte[] code, String description) {
        this.code = code;
        this.description = description;
    }

    @Override
    public String toString() {
        return description;
    }

    public byte[] getCode() {
        return this.code;
    }

    public static Ean13CdTransmitOption fromCode(byte[] code) {
    	Ean13CdTransmitOption[] options = values();
        int length = options.length;

        for (int i = 0; i < length; ++i) {
        	Ean13CdTransmitOption option = options[i];
            if (Arrays.equals(option.code, code)) {
                return option;
            }
        }

        // The fallback is TransmitEan13CD, the second constant, so unknown bytes such as "6L" read
        // as transmitting.
        return TransmitEan13CD;
    }

}
