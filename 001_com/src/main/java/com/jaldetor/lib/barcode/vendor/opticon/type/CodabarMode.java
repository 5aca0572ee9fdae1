/*
 * Lists four Codabar decoding modes with two-byte codes and labels; getCode and fromCode convert
 * between a mode and its bytes, and toString yields the label, so Enum.valueOf cannot parse
 * toString output.
 */
package com.jaldetor.lib.barcode.vendor.opticon.type;

import java.util.Arrays;

public enum CodabarMode {
	EnableOnlyCodabarNormalMode("HA".getBytes(), "Enable only Codabar normal mode"),
	EnableOnlyABCCode("H4".getBytes(), "Enable only ABC cocde"),
	EnableOnlyCXCode("H5".getBytes(), "Enable only CX code"),
	EnableCodabarABCandCX("H3".getBytes(), "Enable Codabar/ABC and CX");

    private final byte[] code;
    private final String description;

    private CodabarMode(byte[] code, String description) {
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
     * Matching is exact: the bytes of "H3" return EnableCodabarABCandCX, while "h3" or "H33" match
     * nothing.
     */
    public static CodabarMode fromCode(byte[] code) {
        CodabarMode[] options = values();
        int length = options.length;

        for(int i = 0; i < length; ++i) {
        	CodabarMode option = options[i];
            if (Arrays.equals(option.code, code)) {
                return option;
            }
        }

        // Fallback for any unmatched input.
        return EnableOnlyCodabarNormalMode;
    }

}
