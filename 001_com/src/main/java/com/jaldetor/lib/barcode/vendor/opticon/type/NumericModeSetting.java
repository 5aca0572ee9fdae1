/*
 * Pairs the numeric and ASCII mode choices with their command bytes and labels. fromCode resolves
 * received bytes back to a mode.
 */
package com.jaldetor.lib.barcode.vendor.opticon.type;

import androidx.annotation.NonNull;

import java.util.Arrays;

public enum NumericModeSetting {
    NumericMode("D2".getBytes(), "Numeric mode"),
    ASCIIMode("D3".getBytes(), "ASCII mode"),
    ;

    private final byte[] code;
    private final String description;

    NumericModeSetting(@NonNull byte[] code, @NonNull String description) {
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
    public static NumericModeSetting fromCode(@NonNull byte[] code) {
        // Arrays.equals requires identical length and bytes. For example, "D3".getBytes() returns
        // ASCIIMode.
        for (NumericModeSetting type : NumericModeSetting.values()) {
            if (Arrays.equals(type.code, code)) {
                return type;
            }
        }

        // Any other array falls back to NumericMode, the first constant.
        return NumericMode;
    }
}
