/*
 * Covers the four UPC-A output combinations of leading zero and check digit, each with its command
 * bytes and label. fromCode resolves received bytes back to a combination.
 */
package com.jaldetor.lib.barcode.vendor.opticon.type;

import androidx.annotation.NonNull;

import java.util.Arrays;

public enum UpcALeadingZeroSetting {
    UpcANoLeadingZeroTransmitCD("E3".getBytes(), "UPC-A, No leading zero, transmit CD"),
    UpcANoLeadingZeroNotTransmitCD("E5".getBytes(), "UPC-A, No leading zero, not transmit CD"),
    UpcALeadingZeroTransmitCD("E2".getBytes(), "UPC-A, Leading zero, transmit CD"),
    UpcALeadingZeroNotTransmitCD("E4".getBytes(), "UPC-A, Leading zero, not transmit CD"),
    ;

    private final byte[] code;
    private final String description;

    UpcALeadingZeroSetting(@NonNull byte[] code, @NonNull String description) {
        this.code = code;
        this.description = description;
    }

    @NonNull
    @Override
    public String toString() {
        return description;
    }

    public byte[] getCode() {
        return code;
    }

    @NonNull
    public static UpcALeadingZeroSetting fromCode(@NonNull byte[] code) {
        // Codes do not follow declaration order ("E3", "E5", "E2", "E4"), but the scan compares
        // exact bytes, so order only matters for ties, and there are none. For example,
        // "E2".getBytes() returns UpcALeadingZeroTransmitCD.
        for (UpcALeadingZeroSetting type : UpcALeadingZeroSetting.values()) {
            if (Arrays.equals(type.code, code)) {
                return type;
            }
        }

        // Unmatched input falls back to UpcANoLeadingZeroTransmitCD, the "E3" option.
        return UpcANoLeadingZeroTransmitCD;
    }
}
