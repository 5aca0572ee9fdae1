/*
 * Pairs the two check-digit verification choices with their command bytes and labels, and resolves
 * bytes back to one of them.
 */
package com.jaldetor.lib.barcode.vendor.opticon.type;

import androidx.annotation.NonNull;

import java.util.Arrays;

public enum CdCheckSetting {
    NotCheckCD("G0".getBytes(), "Not check CD"),
    CheckCD("G1".getBytes(), "Check CD"),
    ;

    private final byte[] code;
    private final String description;

    CdCheckSetting(@NonNull byte[] code, @NonNull String description) {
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
    public static CdCheckSetting fromCode(@NonNull byte[] code) {
        // Scans the constants in declaration order and returns the first whose bytes match
        // exactly. For example, "G1".getBytes() gives CheckCD.
        for (CdCheckSetting type : CdCheckSetting.values()) {
            if (Arrays.equals(type.code, code)) {
                return type;
            }
        }

        // Any other input, such as "G2" or an empty array, reads as NotCheckCD.
        return NotCheckCD;
    }
}
