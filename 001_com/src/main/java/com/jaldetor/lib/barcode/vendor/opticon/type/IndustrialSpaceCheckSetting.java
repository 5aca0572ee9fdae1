/*
 * Maps the two space-check choices for Industrial 2of5 to their command bytes and labels. fromCode
 * resolves received bytes back to a choice.
 */
package com.jaldetor.lib.barcode.vendor.opticon.type;

import androidx.annotation.NonNull;

import java.util.Arrays;

public enum IndustrialSpaceCheckSetting {
    DisableSpaceCheckForIndustrial2of5("GK".getBytes(), "Disable space check for Industrial 2of5"),
    EnableSpaceCheckForIndustrial2of5("GJ".getBytes(), "Enable space check for Industrial 2of5"),
    ;

    private final byte[] code;
    private final String description;

    IndustrialSpaceCheckSetting(@NonNull byte[] code, @NonNull String description) {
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
    public static IndustrialSpaceCheckSetting fromCode(@NonNull byte[] code) {
        // Exact byte match in declaration order. For example, "GK".getBytes() gives
        // DisableSpaceCheckForIndustrial2of5.
        for (IndustrialSpaceCheckSetting type : IndustrialSpaceCheckSetting.values()) {
            if (Arrays.equals(type.code, code)) {
                return type;
            }
        }

        // The fallback is EnableSpaceCheckForIndustrial2of5, the second constant, so "GL" or an
        // empty array reads as checking enabled rather than disabled.
        return EnableSpaceCheckForIndustrial2of5;
    }
}
