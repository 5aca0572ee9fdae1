/*
 * Maps two CD transmit settings to the codes "H9" and "H8" and back; fromCode compares the whole
 * input array with each code.
 */
package com.jaldetor.lib.barcode.vendor.opticon.type;

import java.util.Arrays;

public enum TransmitCdOption {
    
	NotTransmitCD("H9".getBytes(), "Not transmit CD"),
    TransmitCD("H8".getBytes(), "Transmit CD");

    private final byte[] code;
    private final String description;

    private TransmitCdOption(byte[] code, String description) {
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

    public static TransmitCdOption fromCode(byte[] code) {
    	TransmitCdOption[] options = values();
        int length = options.length;

        for (int i = 0; i < length; ++i) {
        	TransmitCdOption option = options[i];
            if (Arrays.equals(option.code, code)) {
                return option;
            }
        }

        // Unmatched input, including "H7" from CheckCdOption, decodes as TransmitCD rather than
        // the first constant.
        return TransmitCD;
    }

}
