/*
 * Links the two check-digit transmission choices to their command bytes and labels. fromCode maps
 * bytes back, with a fixed fallback.
 */
package com.jaldetor.lib.barcode.vendor.opticon.type;

import androidx.annotation.NonNull;

import java.util.Arrays;

public enum CdTransmitNSetting {
    NotTransmitCD("4O".getBytes(), "Not transmit CD"),
    TransmitCD("4N".getBytes(), "Transmit CD"),
    ;

    private final byte[] code;
    private final String description;

    CdTransmitNSetting(@NonNull byte[] code, @NonNull String description) {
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
    public static CdTransmitNSetting fromCode(@NonNull byte[] code) {
        // Arrays.equals compares length and every byte, so "4N" matches TransmitCD but "4N " with
        // a trailing space does not.
        for (CdTransmitNSetting type : CdTransmitNSetting.values()) {
            if (Arrays.equals(type.code, code)) {
                return type;
            }
        }

        // Unmatched input resolves to TransmitCD, the second constant, rather than the
        // first-declared NotTransmitCD.
        return TransmitCD;
    }
}
