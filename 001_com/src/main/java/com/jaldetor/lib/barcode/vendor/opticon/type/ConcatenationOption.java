/*
 * Switches concatenation on or off through the two-byte codes "MO" and "MP"; getCode supplies the
 * bytes for a value and fromCode maps bytes back, comparing arrays element by element via
 * Arrays.equals.
 */
package com.jaldetor.lib.barcode.vendor.opticon.type;

import java.util.Arrays;

public enum ConcatenationOption {

	DisableConcatenation("MP".getBytes(), "Disable concatenation"),
    EnableConcatenation("MO".getBytes(), "Enable concatenation");

    private final byte[] code;
    private final String description;

    private ConcatenationOption(byte[] code, String description) {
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

    public static ConcatenationOption fromCode(byte[] code) {
        ConcatenationOption[] options = values();
        int length = options.length;

        for (int i = 0; i < length; ++i) {
        	ConcatenationOption option = options[i];
            if (Arrays.equals(option.code, code)) {
                return option;
            }
        }

        // Input matching neither code, for example "+L" from ConcatenationPlusOption, decodes as
        // DisableConcatenation.
        return DisableConcatenation;
    }

}
