/*
 * Two CD transmit settings with codes "4M" and "4L"; getCode yields the bytes and fromCode scans
 * values() for an equal array.
 */
package com.jaldetor.lib.barcode.vendor.opticon.type;

import java.util.Arrays;

public enum TransmitCdFourOption {
    
	NotTransmitCD("4M".getBytes(), "Not transmit CD"),
	TransmitCD("4L".getBytes(), "Transmit CD");

    private final byte[] code;
    private final String description;

    private TransmitCdFourOption(byte[] code, String description) {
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

    public static TransmitCdFourOption fromCode(byte[] code) {
    	TransmitCdFourOption[] options = values();
        int length = options.length;

        for (int i = 0; i < length; ++i) {
        	TransmitCdFourOption option = options[i];
            if (Arrays.equals(option.code, code)) {
                return option;
            }
        }

        // The fallback is TransmitCD, the second constant, so "4N" or null means transmit.
        return TransmitCD;
    }

}
