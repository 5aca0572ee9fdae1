/*
 * Pairs each of two flag values with a two-byte code and a label; fromCode reverses getCode by
 * comparing whole arrays, so an input must match a code in length and in every byte.
 */
package com.jaldetor.lib.barcode.vendor.opticon.type;

import java.util.Arrays;

public enum CheckCdFlag {

	NotCheckCD("C1".getBytes(), "Not check CD"),
    CheckCD("C0".getBytes(), "Check CD");

    private final byte[] code;
    private final String description;

    private CheckCdFlag(byte[] code, String description) {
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

    public static CheckCdFlag fromCode(byte[] code) {
        CheckCdFlag[] options = values();
        int length = options.length;

        for (int i = 0; i < length; ++i) {
        	CheckCdFlag option = options[i];
            if (Arrays.equals(option.code, code)) {
                return option;
            }
        }

        // Any unmatched input, such as "C2" or null, yields NotCheckCD.
        return NotCheckCD;
    }

}
