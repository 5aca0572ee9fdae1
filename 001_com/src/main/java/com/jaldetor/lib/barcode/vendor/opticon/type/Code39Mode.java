/*
 * Three Code 39 modes, each tied to a two-byte code and a label, with fromCode mapping received
 * bytes back to a mode and defaulting to NormalCode39.
 */
package com.jaldetor.lib.barcode.vendor.opticon.type;

import java.util.Arrays;

public enum Code39Mode {
   
	/**
	 * "D5" is also the code of Code39PharmMode.NormalCode39, so the same bytes decode to a
	 * constant in either enum.
	 */
	NormalCode39("D5".getBytes(), "Normal Code 39"),
	FullASCIICode39("D4".getBytes(), "Full ASCII Code 39"),
	FullASCIICode39IfPossible("+K".getBytes(), "Full ASCII Code 39 if possible");

    private final byte[] code;
    private final String description;

    private Code39Mode(byte[] code, String description) {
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

    public static Code39Mode fromCode(byte[] code) {
        Code39Mode[] options = values();
        int length = options.length;

        for (int i = 0; i < length; ++i) {
        	Code39Mode option = options[i];
            if (Arrays.equals(option.code, code)) {
                return option;
            }
        }

        return NormalCode39;
    }

}
