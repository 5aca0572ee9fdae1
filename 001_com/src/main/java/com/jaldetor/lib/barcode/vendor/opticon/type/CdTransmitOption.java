/*
 * Maps two option values to three-byte codes ("BLJ", "BLK") and readable labels; getCode supplies
 * the bytes for a value and fromCode turns bytes back into a value, falling back to NotTransmitCD.
 */
package com.jaldetor.lib.barcode.vendor.opticon.type;

import java.util.Arrays;

public enum CdTransmitOption {

	NotTransmitCD("BLJ".getBytes(), "Not transmit CD"),
	CDTransmit("BLK".getBytes(), "CD transmit");

    private final byte[] code;
    private final String description;

    private CdTransmitOption(byte[] code, String description) {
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

    public static CdTransmitOption fromCode(byte[] code) {
    	CdTransmitOption[] options = values();
        int length = options.length;

        for (int i = 0; i < length; ++i) {
        	CdTransmitOption option = options[i];
            if (Arrays.equals(option.code, code)) {
                return option;
            }
        }

        // Reached for unknown, empty or null input, for example the bytes of "BLL".
        return NotTransmitCD;
    }

}
