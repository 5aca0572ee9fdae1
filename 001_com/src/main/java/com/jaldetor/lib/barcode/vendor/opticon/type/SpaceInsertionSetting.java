/*
 * Pairs the space insertion on/off choices with their command bytes and labels. fromCode resolves
 * received bytes back to a choice.
 */
package com.jaldetor.lib.barcode.vendor.opticon.type;

import androidx.annotation.NonNull;

import java.util.Arrays;

public enum SpaceInsertionSetting {
    DisableSpaceInsertion("DO".getBytes(), "Disable space insertion"),
    EnableSpaceInsertion("DN".getBytes(), "Enable space insertion"),
    ;

    private final byte[] code;
    private final String description;

    SpaceInsertionSetting(@NonNull byte[] code, @NonNull String description) {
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
    public static SpaceInsertionSetting fromCode(@NonNull byte[] code) {
        // Returns the first constant with byte-for-byte equal code. For example, "DN".getBytes()
        // gives EnableSpaceInsertion.
        for (SpaceInsertionSetting type : SpaceInsertionSetting.values()) {
            if (Arrays.equals(type.code, code)) {
                return type;
            }
        }

        // Any other input, including an empty array, resolves to DisableSpaceInsertion.
        return DisableSpaceInsertion;
    }

}
