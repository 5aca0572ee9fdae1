/*
 * Four check modes coded "4H" to "4K", each with a label naming the fields checked; fromCode scans
 * the constants in order and returns the one whose code equals the input array.
 */
package com.jaldetor.lib.barcode.vendor.opticon.type;

import java.util.Arrays;

public enum FcSnCheckMode {
    
	NotCheckCD("4H".getBytes(), "Not check CD"),
	CheckFcSnOnly("4I".getBytes(), "Check FC / SN only"),
	CheckFcCpnSn("4J".getBytes(), "Check FC / CPN / SN"),
	CheckFcCpnAnSn("4K".getBytes(), "Check FC / CPN / AC / SN");

    private final byte[] code;
    private final String description;

    private FcSnCheckMode(byte[] code, String description) {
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

    public static FcSnCheckMode fromCode(byte[] code) {
    	FcSnCheckMode[] options = values();
        int length = options.length;

        for (int i = 0; i < length; ++i) {
        	FcSnCheckMode option = options[i];
            if (Arrays.equals(option.code, code)) {
                return option;
            }
        }

        // Anything else, for example "4L" or the one-byte array "4", gives NotCheckCD.
        return NotCheckCD;
    }

}
