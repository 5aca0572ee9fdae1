/*
 * Pairs the two UPC-E output formats, as UPC-E or expanded to UPC-A, with their command bytes and
 * labels. fromCode resolves received bytes back to a format.
 */
package com.jaldetor.lib.barcode.vendor.opticon.type;

import androidx.annotation.NonNull;

import java.util.Arrays;

public enum UpcEFormatSetting {
    TransmitUPCE("6Q".getBytes(), "Transmit UPC-E"),
    TransmitAsUPCA("6P".getBytes(), "Transmit as UPC-A"),
    ;

    private final byte[] code;
    private final String description;

    UpcEFormatSetting(@NonNull byte[] code, @NonNull String description) {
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
    public static UpcEFormatSetting fromCode(@NonNull byte[] code) {
        // Exact byte match in declaration order. For example, "6P".getBytes() gives
        // TransmitAsUPCA.
        for (UpcEFormatSetting type : UpcEFormatSetting.values()) {
            if (Arrays.equals(type.code, code)) {
                return type;
            }
        }

        // Unmatched input, such as "6R" or an empty array, falls back to TransmitUPCE.
        return TransmitUPCE;
    }
}
