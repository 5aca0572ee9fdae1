/*
 * Two CD transmit settings with codes "D8" and "D9" and labels; getCode supplies the bytes and
 * fromCode finds the constant with an equal code.
 */
package com.jaldetor.lib.barcode.vendor.opticon.type;

import java.util.Arrays;

public enum TransmitCdSetting {
    
	NotTransmitCD("D8".getBytes(), "Not transmit CD"),
    TransmitCD("D9".getBytes(), "Transmit CD");

    private final byte[] code;
    private final String description;

    private TransmitCdSetting(byte[] code, String description) {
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

    public static TransmitCdSetting fromCode(byte[] code) {
    	TransmitCdSetting[] options = values();
        int length = options.length;

        for (int i = 0; i < length; ++i) {
        	TransmitCdSetting option = options[i];
            if (Arrays.equals(option.code, code)) {
                return option;
            }
        }

        // Defaults to TransmitCD, so "D0" from StSpTransmitOption or an empty array reads as
        // transmit.
        return TransmitCD;
    }

}
