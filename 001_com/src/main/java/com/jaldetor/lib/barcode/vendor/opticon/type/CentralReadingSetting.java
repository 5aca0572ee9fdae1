/*
 * Maps the central reading on/off choices to three-byte command codes and labels. fromCode
 * resolves received bytes back to a choice.
 */
package com.jaldetor.lib.barcode.vendor.opticon.type;

import androidx.annotation.NonNull;

import java.util.Arrays;

public enum CentralReadingSetting {
    EnableCentralReading("D0O".getBytes(), "Enable central reading"),
    DisableCentralReading("D0Z".getBytes(), "Disable central reading"),
    ;

    private final byte[] code;
    private final String description;

    CentralReadingSetting(@NonNull byte[] code, @NonNull String description) {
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
    public static CentralReadingSetting fromCode(@NonNull byte[] code) {
        // Codes are three bytes long, and Arrays.equals checks length, so a two-byte "D0" matches
        // neither constant.
        for (CentralReadingSetting type : CentralReadingSetting.values()) {
            if (Arrays.equals(type.code, code)) {
                return type;
            }
        }

        // Unmatched input falls back to DisableCentralReading, the second constant, not the
        // first-declared enabling one.
        return DisableCentralReading;
    }
}
