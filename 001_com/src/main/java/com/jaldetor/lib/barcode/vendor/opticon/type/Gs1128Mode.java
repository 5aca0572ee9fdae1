/*
 * Three GS1-128 modes tied to the codes "OF", "JF" and "OG" and to labels; getCode yields the
 * bytes for a mode and fromCode maps bytes back, defaulting to DisableGS1128.
 */
package com.jaldetor.lib.barcode.vendor.opticon.type;

import java.util.Arrays;

public enum Gs1128Mode {
	
	DisableGS1128("OF".getBytes(), "Disable GS1-128"),
	/**
	 * Its code starts with 'J', not 'O' like the other two; fromCode only checks for exact byte
	 * equality.
	 */
	EnableGS1128Only("JF".getBytes(), "Enable GS1-128 only"),
	EnableEAN128IfPossible("OG".getBytes(), "Enable EAN-128 if possible");

    private final byte[] code;
    private final String description;

    private Gs1128Mode(byte[] code, String description) {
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

    public static Gs1128Mode fromCode(byte[] code) {
        Gs1128Mode[] options = values();
        int length = options.length;

        for (int i = 0; i < length; ++i) {
        	Gs1128Mode option = options[i];
            if (Arrays.equals(option.code, code)) {
                return option;
            }
        }

        return DisableGS1128;
    }

}
