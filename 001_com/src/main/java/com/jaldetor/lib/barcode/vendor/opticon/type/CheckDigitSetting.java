/*
 * Lists six check-digit verification modes, from none to two digits with modulus combinations.
 * Each mode is paired with its command bytes and label, and fromCode resolves bytes back to a
 * mode.
 */
package com.jaldetor.lib.barcode.vendor.opticon.type;

import androidx.annotation.NonNull;

import java.util.Arrays;

public enum CheckDigitSetting {
    NotCheckCD("4A".getBytes(), "Not check CD"),
    Check1CD_Mod10("4B".getBytes(), "Chec 1 CD = MOD 10"),
    Check2CD_Mod10Mode10("4C".getBytes(), "Chec 2 CD = MOD 10/MOD 10"),
    Check2CD_Mod10Mode11("4D".getBytes(), "Chec 2 CD = MOD 10/MOD 11"),
    Check2CD_Mod11Mode10("4R".getBytes(), "Chec 2 CD = MOD 11/MOD 10"),
    Check2CD_Mod11Mode11("4S".getBytes(), "Chec 2 CD = MOD 11/MOD 11"),
    ;

    private final byte[] code;
    private final String description;

    CheckDigitSetting(@NonNull byte[] code, @NonNull String description) {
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
    public static CheckDigitSetting fromCode(@NonNull byte[] code) {
        // Scans in declaration order for an exact byte match. The codes do not follow constant
        // order: "4R" and "4S" come after "4D" alphabetically but select the modulus-11-first
        // modes.
        for (CheckDigitSetting type : CheckDigitSetting.values()) {
            if (Arrays.equals(type.code, code)) {
                return type;
            }
        }

        // The fallback is Check1CD_Mod10, not NotCheckCD, so "4Z" or an empty array reads as
        // single MOD 10 checking.
        return Check1CD_Mod10;
    }
}
