/*
 * Six ST/SP output styles, five coded "F0" to "F4" and one "HJ", each with a label showing its
 * characters; fromCode maps bytes back to a style and getCode supplies them.
 */
package com.jaldetor.lib.barcode.vendor.opticon.type;

import java.util.Arrays;

public enum StartStopMode {

	NotTransmitStSp("F0".getBytes(), "Not transmit ST/SP"),
	ABCD_ABCD("F3".getBytes(), "ST/SP: ABCD/ABCD"),
	abcd_abcd("F4".getBytes(), "ST/SP: abcd/abcd"),
	ABCD_TNE("F1".getBytes(), "ST/SP: ABCD/TN*E"),
	abcd_tne("F2".getBytes(), "ST/SP: abcd/tn*e"),
	/**
	 * The label spells control characters as <DC1> and so on; only toString returns it, while the
	 * code is the plain bytes of "HJ".
	 */
	DC1DC2DC3DC4_DC1DC2DC3DC4("HJ".getBytes(), "ST/SP: <DC1><DC2><DC3><DC4>/<DC1><DC2><DC3><DC4>");

    private final byte[] code;
    private final String description;

    private StartStopMode(byte[] code, String description) {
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

    public static StartStopMode fromCode(byte[] code) {
        StartStopMode[] options = values();
        int length = options.length;

        for (int i = 0; i < length; ++i) {
        	StartStopMode option = options[i];
            if (Arrays.equals(option.code, code)) {
                return option;
            }
        }

        // Fallback for unmatched input.
        return NotTransmitStSp;
    }

}
