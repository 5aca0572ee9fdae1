/*
 * Maps three ISSN conversion choices to their command bytes and labels. fromCode resolves received
 * bytes back to a choice.
 */
package com.jaldetor.lib.barcode.vendor.opticon.type;

import androidx.annotation.NonNull;

import java.util.Arrays;

public enum IssnSetting {
    DisableISSNConversion("HN".getBytes(), "Disable ISSN conversion"),
    EnableISSNConversion("HO".getBytes(), "Enable ISSN conversion"),
    EnableISSNIfPossible("4V".getBytes(), "Enable ISSN if possible"),
    ;

    private final byte[] code;
    private final String description;

    IssnSetting(@NonNull byte[] code, @NonNull String description) {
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
    public static IssnSetting fromCode(@NonNull byte[] code) {
        // The third code, "4V", shares no prefix with the other two, yet lookup is a plain
        // exact-match scan, so its order among the constants does not matter.
        for (IssnSetting type : IssnSetting.values()) {
            if (Arrays.equals(type.code, code)) {
                return type;
            }
        }

        // Unmatched input, such as "HP" or an empty array, resolves to DisableISSNConversion.
        return DisableISSNConversion;
    }
}
