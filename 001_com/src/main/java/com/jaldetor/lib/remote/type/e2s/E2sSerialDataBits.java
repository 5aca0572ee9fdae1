/*
 * Maps the data-bit codes 0 and 1 to 7 and 8 bits with display text, and offers every constant as
 * a selectable option.
 */
package com.jaldetor.lib.remote.type.e2s;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;

public enum E2sSerialDataBits {

    DATA_7_BITS (0x0, 7, "DATA_7_BITS", "7 bits"),
    DATA_8_BITS (0x1, 8, "DATA_8_BITS", "8 bits");

    private final int code;
    private final int value;
    private final String name;
    private final String description;

    E2sSerialDataBits(int code, int value, @NonNull String name, @NonNull String description) {
        this.code = code;
        this.value = value;
        this.name = name;
        this.description = description;
    }

    public int getCode() {
        return code;
    }

    /**
     * The actual bit count, which differs from the code: DATA_8_BITS has code 1 but value 8.
     */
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

    /**
     * Builds the descriptions of all constants in declaration order, matching getSupportedCodes
     * index by index; adding a constant adds it to both.
     */
    @NonNull
    public static String[] getSupportedCodeDescriptions() {
        ArrayList<String> list = new ArrayList<>();
        for (E2sSerialDataBits value : values()) {
            list.add(value.description);
        }
        return list.toArray(new String[0]);
    }

    /**
     * Sized from values(), so the length always equals the number of constants.
     */
    @NonNull
    public static int[] getSupportedCodes() {
        int[] codes = new int[values().length];
        int i = 0;
        for (E2sSerialDataBits value : values()) {
            codes[i++] = value.getCode();
        }
        return codes;
    }

    @NonNull
    public String toString() {
        return name;
    }

    /**
     * Returns null for any code other than 0 or 1.
     */
    @Nullable
    public static E2sSerialDataBits valueOf(int code) {
        for (E2sSerialDataBits value : values()) {
            if (value.getCode() == code) {
                return value;
            }
        }
        return null;
    }

}
