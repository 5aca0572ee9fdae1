/*
 * Maps the two check-digit transmit choices to their command bytes and labels. fromCode resolves
 * received bytes back to a constant.
 */
package com.jaldetor.lib.barcode.vendor.opticon.type;

import androidx.annotation.NonNull;

import java.util.Arrays;

public enum CdTransmitSetting {
    CDTransmit("*+".getBytes(), "CD transmit"),
    NotTransmitCD("*-".getBytes(), "Not transmit CD"),
    ;

    private final byte[] code;
    private final String description;

    CdTransmitSetting(@NonNull byte[] code, @NonNull String description) {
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
    public static CdTransmitSetting fromCode(@NonNull byte[] code) {
        // Returns the first constant in declaration order whose bytes equal the input exactly. For
        // example, "*+".getBytes() gives CDTransmit.
        for (CdTransmitSetting type : CdTransmitSetting.values()) {
            if (Arrays.equals(type.code, code)) {
                return type;
            }
        }

        // Any other array, including an empty one, resolves to NotTransmitCD.
        return NotTransmitCD;
    }
}
