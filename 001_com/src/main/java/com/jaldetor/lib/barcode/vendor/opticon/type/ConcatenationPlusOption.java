/*
 * Same two concatenation choices as ConcatenationOption but with codes "+L" and "+M"; fromCode
 * returns the constant whose code equals the input byte for byte.
 */
package com.jaldetor.lib.barcode.vendor.opticon.type;

import java.util.Arrays;

public enum ConcatenationPlusOption {

	DisableConcatenation("+M".getBytes(), "Disable concatenation"),
    EnableConcatenation("+L".getBytes(), "Enable concatenation");

    private final byte[] code;
    private final String description;

    private ConcatenationPlusOption(byte[] code, String description) {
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

    public static ConcatenationPlusOption fromCode(byte[] code) {
        ConcatenationPlusOption[] options = values();
        int length = options.length;

        for (int i = 0; i < length; ++i) {
        	ConcatenationPlusOption option = options[i];
            if (Arrays.equals(option.code, code)) {
                return option;
            }
        }

        // So the bytes of "MO", though they enable concatenation in ConcatenationOption, come back
        // here as DisableConcatenation, as does null.
        return DisableConcatenation;
    }

}
