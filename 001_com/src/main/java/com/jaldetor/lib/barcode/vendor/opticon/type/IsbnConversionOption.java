/*
 * Three ISBN conversion settings with codes "IA", "IB" and "IK"; fromCode compares the input with
 * each code via Arrays.equals, which needs the same length and bytes, and returns the first match.
 */
package com.jaldetor.lib.barcode.vendor.opticon.type;

import java.util.Arrays;

public enum IsbnConversionOption {
    
	DisableISBNConversion("IB".getBytes(), "Disable ISBN conversion"),
    EnableISBNConversion("IA".getBytes(), "Enable ISBN conversion"),
    EnableISBNIfPossible("IK".getBytes(), "Enable ISBN if possible");

    private final byte[] code;
    private final String description;

    private IsbnConversionOption(byte[] code, String description) {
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

    public static IsbnConversionOption fromCode(byte[] code) {
    	IsbnConversionOption[] options = values();
        int length = options.length;

        for (int i = 0; i < length; ++i) {
        	IsbnConversionOption option = options[i];
            if (Arrays.equals(option.code, code)) {
                return option;
            }
        }

        // With no match, as with "IC", an empty array or null, the result is
        // DisableISBNConversion.
        return DisableISBNConversion;
    }

}
