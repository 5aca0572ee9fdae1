/*
 * Pairs the dash transmit and suppress choices with their command bytes and labels. fromCode
 * resolves received bytes back to a choice.
 */
package com.jaldetor.lib.barcode.vendor.opticon.type;

import androidx.annotation.NonNull;

import java.util.Arrays;

public enum DashTransmitSetting {
    TransmitDash("*.".getBytes(), "Transmit dash"),
    NotTransmitDash("*/".getBytes(), "Not transmit dash"),
    ;

    private final byte[] code;
    private final String description;

    DashTransmitSetting(@NonNull byte[] code, @NonNull String description) {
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
    public static DashTransmitSetting fromCode(@NonNull byte[] code) {
        for (DashTransmitSetting type : DashTransmitSetting.values()) {
            if (Arrays.equals(type.code, code)) {
                return type;
            }
        }

        // Unmatched input falls back to TransmitDash, the first constant.
        return TransmitDash;
    }
}
