/*
 * Two EAN-8 CD transmit settings with codes "6H" and "6I"; getCode returns the stored byte array
 * and fromCode looks it up again by exact array comparison.
 */
package com.jaldetor.lib.barcode.vendor.opticon.type;

import java.util.Arrays;

public enum Ean8CdTransmitOption {

	NotTransmitEan8CD("6H".getBytes(), "Not transmit EAN-8 CD"),
	TransmitEan8CD("6I".getBytes(), "Transmit EAN-8 CD");

    private final byte[] code;
    private final String description;

    private Ean8CdTransmitOption(byte[] code, String description) {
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

    public static Ean8CdTransmitOption fromCode(byte[] code) {
        Ean8CdTransmitOption[] options = values();
        int length = options.length;

        for (int i = 0; i < length; ++i) {
        	Ean8CdTransmitOption option = options[i];
            if (Arrays.equals(option.code, code)) {
                return option;
            }
        }

        // Defaults to transmitting, so "6J" (an Ean13CdTransmitOption code) or null yields
        // TransmitEan8CD.
        return TransmitEan8CD;
    }

}
