/*
 * Maps flow-control codes 0 to 2 to none, XON/XOFF and RTS/CTS with display text, and lists every
 * constant as a selectable option.
 */
package com.jaldetor.lib.remote.type.e2s;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;

public enum E2sSerialFlowControl {

    NONE (0x0, 0, "NONE", "None"),
    XON_XOFF (0x1, 1, "XON_XOFF", "XON/XOFF"),
    RTS_CTS (0x2, 2, "RTS_CTS", "RTS/CTS");

    private final int code;
    private final int value;
    private final String name;
    private final String description;

    E2sSerialFlowControl(int code, int value, @NonNull String name, @NonNull String description) {
        this.code = code;
        this.value = value;
        this.name = name;
        this.description = description;
    }

    public int getCode() {
        return code;
    }

    /**
     * Equals the code for each constant here, so either getter yields the same number.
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
     * Descriptions of all constants in declaration order, aligned index by index with
     * getSupportedCodes.
     */
    @NonNull
    public static String[] getSupportedCodeDescriptions() {
        ArrayList<String> list = new ArrayList<>();
        for (E2sSerialFlowControl value : values()) {
            list.add(value.description);
        }
        return list.toArray(new String[0]);
    }

    @NonNull
    public static int[] getSupportedCodes() {
        // The array length comes from values(), so it always matches the constant count.
        int[] codes = new int[values().length];
        int i = 0;
        for (E2sSerialFlowControl value : values()) {
            codes[i++] = value.getCode();
        }
        return codes;
    }

    @NonNull
    public String toString() {
        return name;
    }

    /**
     * Returns null for any code outside 0 to 2, which E2sDevice.toString prints as n/a.
     */
    @Nullable
    public static E2sSerialFlowControl valueOf(int code) {
        for (E2sSerialFlowControl value : values()) {
            if (value.getCode() == code) {
                return value;
            }
        }
        return null;
    }

}
