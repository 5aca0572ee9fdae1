/*
 * Pairs each E2S serial stop-bit setting's wire code with the stop-bit count it stands for, plus a
 * label and a description. valueOf(int) decodes a code. getSupportedCodes and
 * getSupportedCodeDescriptions both build arrays in declaration order, so index i of one matches
 * index i of the other, and a position picked from the descriptions gives the code at the same
 * position.
 */
package com.jaldetor.lib.remote.type.e2s;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;

@SuppressWarnings("unused")
public enum E2sSerialStopBits {
    STOP_1_BIT(0x00, 1, "STOP_1_BIT", "1 bit"),
    STOP_2_BITS(0x01, 2, "STOP_2_BITS", "2 bits");

    private final int code;
    /**
     * value is the stop-bit count itself, distinct from code: STOP_2_BITS has code 0x01 but value
     * 2.
     */
    private final int value;
    private final String name;
    private final String description;

    E2sSerialStopBits(int code, int value, @NonNull String name, @NonNull String description) {
        this.code = code;
        this.value = value;
        this.name = name;
        this.description = description;
    }

    public int getCode() {
        return code;
    }

    public int getValue() {
        return value;
    }

    @NonNull
    public String getName() {
        return name;
    }

    @NonNull
    public String getDescription() {
        return description;
    }

    @Override
    @NonNull
    public String toString() {
        return name;
    }

    @Nullable
    public static E2sSerialStopBits valueOf(int code) {
        for (E2sSerialStopBits elem : E2sSerialStopBits.values()) {
            if (elem.getCode() == code) {
                return elem;
            }
        }
        return null;
    }

    @NonNull
    public static int[] getSupportedCodes() {
        // The array is sized once from values() and filled in declaration order, giving {0x00,
        // 0x01}.
        int length = values().length, i = 0;
        int supportedCodes[] = new int[length];
        for (E2sSerialStopBits elem : E2sSerialStopBits.values()) {
            supportedCodes[i ++] = elem.getCode();
        }
        return supportedCodes;
    }

    @NonNull
    public static String[] getSupportedCodeDescriptions() {
        ArrayList<String> descriptions = new ArrayList<String>();
        for (E2sSerialStopBits elem : E2sSerialStopBits.values()) {
            descriptions.add(elem.description);
        }
        // Passing an empty array lets toArray allocate a String[] of the right size, here two
        // entries.
        return descriptions.toArray(new String[0]);
    }
}
