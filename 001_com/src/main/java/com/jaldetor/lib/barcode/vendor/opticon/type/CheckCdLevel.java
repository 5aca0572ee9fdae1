/*
 * Holds four check levels, each with a three-byte code from "BLF" to "BLI" and a label; fromCode
 * scans values() in declaration order and returns the first constant whose code equals the input.
 */
package com.jaldetor.lib.barcode.vendor.opticon.type;

import java.util.Arrays;

public enum CheckCdLevel {
   
	NotCheckCD("BLF".getBytes(), "Not check CD"),
	Check1CD("BLG".getBytes(), "Check 1CD"),
	Check2CD("BLH".getBytes(), "Check 2CD"),
	CheckAuto1or2CD("BLI".getBytes(), "Check auto 1 or 2 CD");

    private final byte[] code;
    private final String description;

    private CheckCdLevel(byte[] code, String description) {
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

    public static CheckCdLevel fromCode(byte[] code) {
    	CheckCdLevel[] options = values();
        int length = options.length;

        for (int i = 0; i < length; ++i) {
        	CheckCdLevel option = options[i];
            if (Arrays.equals(option.code, code)) {
                return option;
            }
        }

        // The fallback is the last constant, not NotCheckCD, so an unknown code like "BLZ" reads
        // as CheckAuto1or2CD.
        return CheckAuto1or2CD;
    }

}
