/*
 * Enables or disables forced add-on for EAN-13 numbers with the prefixes given in the labels, via
 * codes "-G" and "-H"; getCode and fromCode convert between constant and bytes, and toString
 * returns the long label.
 */
package com.jaldetor.lib.barcode.vendor.opticon.type;

import java.util.Arrays;

public enum Ean13ForcedAddOnModeA {
    
	EnableEANForcedAddOnWhenEan13StartsWith378_379_529("-G".getBytes(), "Enable EAN forced add-on when EAN13 starts with 378/ 379 / 529"),
    DisableEANForcedAddOnWhenEan13StartsWith379_379_529("-H".getBytes(), "Disable EAN forced add-on when EAN13 starts with 378/ 379 / 529");

    private final byte[] code;
    private final String description;

    private Ean13ForcedAddOnModeA(byte[] code, String description) {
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

    public static Ean13ForcedAddOnModeA fromCode(byte[] code) {
    	Ean13ForcedAddOnModeA[] options = values();
        int length = options.length;

        for (int i = 0; i < length; ++i) {
        	Ean13ForcedAddOnModeA option = options[i];
            if (Arrays.equals(option.code, code)) {
                return option;
            }
        }

        // Unknown, empty or null input yields this disable value, for example the bytes "-C" that
        // belong to Ean13ForcedAddOnModeB.
        return DisableEANForcedAddOnWhenEan13StartsWith379_379_529;
    }

}
