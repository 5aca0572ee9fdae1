/*
 * Two-way table between two check settings and the codes "H6" and "H7": getCode gives the bytes
 * for a setting, fromCode the setting for bytes, and toString returns the label rather than the
 * constant name.
 */
package com.jaldetor.lib.barcode.vendor.opticon.type;

import java.util.Arrays;

public enum CheckCdOption {
    
	NotCheckCD("H7".getBytes(), "Not check CD"),
    CheckCD("H6".getBytes(), "Check CD");

    private final byte[] code;
    private final String description;

    private CheckCdOption(byte[] code, String description) {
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

    public static CheckCdOption fromCode(byte[] code) {
        CheckCdOption[] options = values();
        int length = options.length;

        for (int i = 0; i < length; ++i) {
            CheckCdOption option = options[i];
            if (Arrays.equals(option.code, code)) {
                return option;
            }
        }

        // Unrecognised bytes, including null or an empty array, give NotCheckCD.
        return NotCheckCD;
    }

}
