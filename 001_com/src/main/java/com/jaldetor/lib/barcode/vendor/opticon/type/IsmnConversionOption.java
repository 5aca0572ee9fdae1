/*
 * Three ISMN conversion settings coded "IO", "IP" and "IQ", each carrying a label that toString
 * returns; getCode and fromCode translate between a setting and its bytes.
 */
package com.jaldetor.lib.barcode.vendor.opticon.type;

import java.util.Arrays;

public enum IsmnConversionOption {
    
	DisableISMNConversion("IO".getBytes(), "Disable ISMN conversion"),
    EnableISMNConversion("IP".getBytes(), "Enable ISMN conversion"),
    EnableISMNIfPossible("IQ".getBytes(), "Enable ISMN if possible");

    private final byte[] code;
    private final String description;

    private IsmnConversionOption(byte[] code, String description) {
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

    /**
     * Linear scan over values(); with three constants each call checks at most three arrays before
     * falling back.
     */
    public static IsmnConversionOption fromCode(byte[] code) {
    	IsmnConversionOption[] options = values();
        int length = options.length;

        for (int i = 0; i < length; ++i) {
        	IsmnConversionOption option = options[i];
            if (Arrays.equals(option.code, code)) {
                return option;
            }
        }

        // Fallback for unknown input such as "IR": DisableISMNConversion.
        return DisableISMNConversion;
    }

}
