/*
 * Maps parity codes 0 to 2 to none, odd and even with display text, and lists every constant as a
 * selectable option.
 */
package com.jaldetor.lib.remote.type.e2s;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;

public enum E2sSerialParities {

    PARITY_NONE (0x0, 0, "PARITY_NONE", "None"),
    PARITY_ODD (0x1, 1, "PARITY_ODD", "Odd"),
    PARITY_EVEN (0x2, 2, "PARITY_EVEN", "Even");

    private final int code;
    private final int value;
    private final String name;
    private final String description;

    E2sSerialParities(int code, int value, @NonNull String name, @NonNull String description) {
        this.code = code;
        this.value = value;
        this.name = name;
        this.description = description;
    }

    public int getCode() {
        return code;
    }

    /**
     * Same number as getCode for each constant: PARITY_EVEN gives 2 from both getters.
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
     * Collects the descriptions of all constants in declaration order; index i matches index i of
     * getSupportedCodes.
     */
    @NonNull
    public static String[] getSupportedCodeDescriptions() {
        ArrayList<String> list = new ArrayList<>();
        for (E2sSerialParities value : values()) {
            list.add(value.description);
        }
        return list.toArray(new String[0]);
    }

    @NonNull
    public static int[] getSupportedCodes() {
        // Sized by values(), so the array grows along with the constant list.
        int[] codes = new int[values().length];
        int i = 0;
        for (E2sSerialParities value : values()) {
            codes[i++] = value.getCode();
        }
        return codes;
    }

    @NonNull
    public String toString() {
        return name;
    }

    /**
     * Linear scan; a code outside 0 to 2 yields null, which E2sDevice.toString shows as n/a.
     */
    @Nullable
    public static E2sSerialParities valueOf(int code) {
        for (E2sSerialParities value : values()) {
            if (value.getCode() == code) {
                return value;
            }
        }
        return null;
    }

}
