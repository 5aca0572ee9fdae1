/*
 * Maps the UPC-E1 enable and disable choices to their command bytes and labels. fromCode resolves
 * received bytes back to a choice.
 */
package com.jaldetor.lib.barcode.vendor.opticon.type;

import androidx.annotation.NonNull;

import java.util.Arrays;

public enum UpcE1Setting {
    DisableUpcE1("KP".getBytes(), "Disable UPC-E1"),
    EnableUpcE1("KQ".getBytes(), "Ensable UPC-E1"),
    ;

    private final byte[] code;
    private final String description;

    UpcE1Setting(@NonNull byte[] code, @NonNull String description) {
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
    public static UpcE1Setting fromCode(@NonNull byte[] code) {
        // Exact, length-sensitive match. For example, "KQ".getBytes() returns EnableUpcE1.
        for (UpcE1Setting type : UpcE1Setting.values()) {
            if (Arrays.equals(type.code, code)) {
                return type;
            }
        }

        // Anything else, including an empty array, reads as DisableUpcE1.
        return DisableUpcE1;
    }
}
