/*
 * Enables or disables forced add-on for EAN-13 numbers starting with the six prefixes in the
 * labels, using codes "-C" and "-D"; fromCode matches received bytes against each constant's code.
 */
package com.jaldetor.lib.barcode.vendor.opticon.type;

import java.util.Arrays;

public enum Ean13ForcedAddOnModeB {
    
	/**
	 * toString returns this label, so String.valueOf or logging shows the prefix list rather than
	 * the constant name.
	 */
	EnableEANForcedAddOnWhenEan13StartsWith434_439_414_419_977_978("-C".getBytes(), "Enable EAN forced add-on when EAN13 starts with 434 / 439 / 414 / 419 / 977 / 978"),
    DisableEANForcedAddOnWhenEan13StartsWith434_439_414_419_977_978("-D".getBytes(), "Disable EAN forced add-on when EAN13 starts with 434 / 439 / 414 / 419 / 977 / 978");

    private final byte[] code;
    private final String description;

    private Ean13ForcedAddOnModeB(byte[] code, String description) {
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

    public static Ean13ForcedAddOnModeB fromCode(byte[] code) {
    	Ean13ForcedAddOnModeB[] options = values();
        int length = options.length;

        for (int i = 0; i < length; ++i) {
        	Ean13ForcedAddOnModeB option = options[i];
            if (Arrays.equals(option.code, code)) {
                return option;
            }
        }

        // Unmatched input, such as "-G", falls back to the disable value.
        return DisableEANForcedAddOnWhenEan13StartsWith434_439_414_419_977_978;
    }

}
