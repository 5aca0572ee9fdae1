/*
 * Links each check-digit transmission choice to its command bytes ("E0" or "E1") and label.
 * fromCode resolves received bytes back to a constant.
 */
package com.jaldetor.lib.barcode.vendor.opticon.type;

import androidx.annotation.NonNull;

import java.util.Arrays;

public enum CdTransmitE0Setting {
    NotTransmitCD("E1".getBytes(), "Not transmit CD"),
    TransmitCD("E0".getBytes(), "Transmit CD"),
    ;

    /**
     * Built with String.getBytes, which uses the platform default charset; each code here is plain
     * ASCII.
     */
    private final byte[] code;
    private final String description;

    CdTransmitE0Setting(@NonNull byte[] code, @NonNull String description) {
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
    public static CdTransmitE0Setting fromCode(@NonNull byte[] code) {
        for (CdTransmitE0Setting type : CdTransmitE0Setting.values()) {
            if (Arrays.equals(type.code, code)) {
                return type;
            }
        }

        // The fallback is TransmitCD, the second constant, not the first, so "E2" or an empty
        // array reads as transmitting.
        return TransmitCD;
    }
}
