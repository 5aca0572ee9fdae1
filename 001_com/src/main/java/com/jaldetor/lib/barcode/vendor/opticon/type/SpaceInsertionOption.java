/*
 * Turns space insertion on or off using codes "HD" and "HE"; getCode returns the bytes and
 * fromCode maps bytes back to a constant by exact comparison, defaulting to DisableSpaceInsertion.
 */
package com.jaldetor.lib.barcode.vendor.opticon.type;

import java.util.Arrays;

public enum SpaceInsertionOption {

	DisableSpaceInsertion("HE".getBytes(), "Disable space insertion"),
    EnableSpaceInsertion("HD".getBytes(), "Enable space insertion");

    private final byte[] code;
    private final String description;

    private SpaceInsertionOption(byte[] code, String description) {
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
     * Example: the bytes of "HD" return EnableSpaceInsertion, while "HD " with a trailing space is
     * longer and matches nothing.
     */
    public static SpaceInsertionOption fromCode(byte[] code) {
        SpaceInsertionOption[] options = values();
        int length = options.length;

        for (int i = 0; i < length; ++i) {
        	SpaceInsertionOption option = options[i];
            if (Arrays.equals(option.code, code)) {
                return option;
            }
        }

        return DisableSpaceInsertion;
    }

}
