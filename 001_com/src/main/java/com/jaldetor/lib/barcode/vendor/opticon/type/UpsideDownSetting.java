/*
 * Maps upside-down reading on and off to their command bytes and labels. fromCode resolves
 * received bytes back to a choice.
 */
package com.jaldetor.lib.barcode.vendor.opticon.type;

import androidx.annotation.NonNull;

import java.util.Arrays;

public enum UpsideDownSetting {
    UpsideDownReadingEnabled("*9".getBytes(), "Upside down reading enabled"),
    UpsideDownReadingDisabled("*8".getBytes(), "Upside down reading disabled"),
    ;

    private final byte[] code;
    private final String description;

    UpsideDownSetting(@NonNull byte[] code, @NonNull String description) {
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
    public static UpsideDownSetting fromCode(@NonNull byte[] code) {
        // Exact byte match in declaration order. For example, "*9".getBytes() returns
        // UpsideDownReadingEnabled.
        for (UpsideDownSetting type : UpsideDownSetting.values()) {
            if (Arrays.equals(type.code, code)) {
                return type;
            }
        }

        // The fallback is UpsideDownReadingDisabled, the second constant, so "*7" or an empty
        // array reads as disabled.
        return UpsideDownReadingDisabled;
    }
}
