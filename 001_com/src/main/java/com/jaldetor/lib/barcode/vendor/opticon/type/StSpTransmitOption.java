/*
 * Two ST/SP transmit settings coded "D1" and "D0" with labels; fromCode returns the constant whose
 * code equals the given bytes and otherwise NotTransmitStSp.
 */
package com.jaldetor.lib.barcode.vendor.opticon.type;

import java.util.Arrays;

public enum StSpTransmitOption {

	NotTransmitStSp("D1".getBytes(), "Not transmit ST/SP"),
    TransmitStSp("D0".getBytes(), "Transmit ST/SP");

    private final byte[] code;
    private final String description;

    private StSpTransmitOption(byte[] code, String description) {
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

    public static StSpTransmitOption fromCode(byte[] code) {
    	StSpTransmitOption[] options = values();
        int length = options.length;

        for (int i = 0; i < length; ++i) {
        	StSpTransmitOption option = options[i];
            if (Arrays.equals(option.code, code)) {
                return option;
            }
        }

        // So "D2", an empty array or null all decode as not transmitting.
        return NotTransmitStSp;
    }

}
