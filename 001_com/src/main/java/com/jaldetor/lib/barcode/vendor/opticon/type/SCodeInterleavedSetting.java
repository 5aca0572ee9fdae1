/*
 * Maps the two choices for sending S-Code as Interleaved 2of5 to their command bytes and labels.
 * fromCode resolves received bytes back to a choice.
 */
package com.jaldetor.lib.barcode.vendor.opticon.type;

import androidx.annotation.NonNull;

import java.util.Arrays;

public enum SCodeInterleavedSetting {
    NotTransmitSCodeAsInterleaved2of5("GH".getBytes(), "Not transmit S-Code as Interleaved 2of5"),
    TransmitSCodeAsInterleaved2of5("GG".getBytes(), "Transmit S-Code as Interleaved 2of5"),
    ;

    private final byte[] code;
    private final String description;

    SCodeInterleavedSetting(@NonNull byte[] code, @NonNull String description) {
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
    public static SCodeInterleavedSetting fromCode(@NonNull byte[] code) {
        // Exact byte comparison in declaration order. For example, "GG".getBytes() returns
        // TransmitSCodeAsInterleaved2of5, even though that constant is declared second.
        for (SCodeInterleavedSetting type : SCodeInterleavedSetting.values()) {
            if (Arrays.equals(type.code, code)) {
                return type;
            }
        }

        // Unmatched input, such as "GI" or an empty array, falls back to
        // NotTransmitSCodeAsInterleaved2of5.
        return NotTransmitSCodeAsInterleaved2of5;
    }
}
