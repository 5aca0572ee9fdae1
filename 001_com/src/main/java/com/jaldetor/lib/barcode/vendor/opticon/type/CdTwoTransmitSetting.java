/*
 * Ties three check-digit transmission levels (none, first only, first and second) to their command
 * bytes and labels. fromCode maps bytes back to a level.
 */
package com.jaldetor.lib.barcode.vendor.opticon.type;

import androidx.annotation.NonNull;

import java.util.Arrays;

public enum CdTwoTransmitSetting {
    NotTransmitCD("4G".getBytes(), "Not transmit CD"),
    TransmitCD1("4E".getBytes(), "Transmit CD 1"),
    TransmitCD1andCD2("4F".getBytes(), "Transmit CD 1 and CD 2"),
    ;

    private final byte[] code;
    private final String description;

    CdTwoTransmitSetting(@NonNull byte[] code, @NonNull String description) {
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
    public static CdTwoTransmitSetting fromCode(@NonNull byte[] code) {
        // Exact byte comparison in declaration order. For example, "4F".getBytes() returns
        // TransmitCD1andCD2.
        for (CdTwoTransmitSetting type : CdTwoTransmitSetting.values()) {
            if (Arrays.equals(type.code, code)) {
                return type;
            }
        }

        // Unmatched input resolves to the middle option, TransmitCD1, not to NotTransmitCD, so
        // "4H" or an empty array reads as transmitting one check digit.
        return TransmitCD1;
    }
}
