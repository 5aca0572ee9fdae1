/*
 * Three Code 39 modes keyed by codes "D5", "D6" and "D7"; fromCode finds the constant whose code
 * equals the given bytes, and getCode returns those bytes for a constant.
 */
package com.jaldetor.lib.barcode.vendor.opticon.type;

import java.util.Arrays;

public enum Code39PharmMode {
    
	NormalCode39("D5".getBytes(), "Normal Code 39"),
	ItPharmOnly("D6".getBytes(), "It. Pharm only"),
	ItPharmIfPossible("D7".getBytes(), "It.Pharm if possible");

    private final byte[] code;
    private final String description;

    private Code39PharmMode(byte[] code, String description) {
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

    public static Code39PharmMode fromCode(byte[] code) {
    	Code39PharmMode[] options = values();
        int length = options.length;

        for (int i = 0; i < length; ++i) {
        	Code39PharmMode option = options[i];
            if (Arrays.equals(option.code, code)) {
                return option;
            }
        }

        // The default is ItPharmIfPossible, not NormalCode39, so "D8", empty or null input decode
        // as "It.Pharm if possible".
        return ItPharmIfPossible;
    }

}
