/*
 * Maps the enable and disable choices for the A to X conversion to their command bytes and labels.
 * fromCode resolves received bytes back to a choice.
 */
package com.jaldetor.lib.barcode.vendor.opticon.type;

import androidx.annotation.NonNull;

import java.util.Arrays;

public enum ConversionAxSetting {
    ConversionAXDisable("DP".getBytes(), "Conversion A -> X disable"),
    ConversionAXEnable("DQ".getBytes(), "Conversion A -> X enable"),
    ;

    private final byte[] code;
    private final String description;

    ConversionAxSetting(@NonNull byte[] code, @NonNull String description) {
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
    public static ConversionAxSetting fromCode(@NonNull byte[] code) {
        // Returns the first constant whose bytes equal the input exactly. For example,
        // "DQ".getBytes() gives ConversionAXEnable.
        for (ConversionAxSetting type : ConversionAxSetting.values()) {
            if (Arrays.equals(type.code, code)) {
                return type;
            }
        }

        // Anything else, including an empty array, resolves to ConversionAXDisable.
        return ConversionAXDisable;
    }
}
