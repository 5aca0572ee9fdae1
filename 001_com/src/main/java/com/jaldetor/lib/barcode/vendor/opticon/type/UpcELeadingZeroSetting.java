/*
 * Covers the four UPC-E output combinations of leading zero and check digit, each with its command
 * bytes and label. fromCode resolves received bytes back to a combination.
 */
package com.jaldetor.lib.barcode.vendor.opticon.type;

import androidx.annotation.NonNull;

import java.util.Arrays;

public enum UpcELeadingZeroSetting {
    UpcENoLeadingZeroTransmitCD("E7".getBytes(), "UPC-E, No leading zero, transmit CD"),
    UpcENoLeadingZeroNotTransmitCD("E9".getBytes(), "UPC-E, No leading zero, not transmit CD"),
    UpcELeadingZeroTransmitCD("E6".getBytes(), "UPC-E, Leading zero, transmit CD"),
    UpcELeadingZeroNotTransmitCD("E8".getBytes(), "UPC-E, Leading zero, not transmit CD"),
    ;

    private final byte[] code;
    private final String description;

    UpcELeadingZeroSetting(@NonNull byte[] code, @NonNull String description) {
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
    public static UpcELeadingZeroSetting fromCode(@NonNull byte[] code) {
        // Codes run "E7", "E9", "E6", "E8" in declaration order, and each is unique, so the scan
        // returns the single exact match. For example, "E8".getBytes() gives
        // UpcELeadingZeroNotTransmitCD.
        for (UpcELeadingZeroSetting type : UpcELeadingZeroSetting.values()) {
            if (Arrays.equals(type.code, code)) {
                return type;
            }
        }

        // Unmatched input falls back to UpcENoLeadingZeroTransmitCD, the "E7" option.
        return UpcENoLeadingZeroTransmitCD;
    }
}
