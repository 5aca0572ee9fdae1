/*
 * Maps the integer allocation codes 0 and 1 to named constants with display text.
 */
package com.jaldetor.lib.remote.type.e2s;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public enum E2sIpAllocation {

    STATIC(0x0, "STATIC", "Static IP allocation"),
    DHCP(0x1, "DHCP", "DHCP IP allocation");

    private final int code;
    private final String name;
    private final String description;

    E2sIpAllocation(int code, @NonNull String name, @NonNull String description) {
        this.code = code;
        this.name = name;
        this.description = description;
    }

    public int getCode() {
        return code;
    }

    @NonNull
    public String getName() {
        return name;
    }

    @NonNull
    public String getDescription() {
        return description;
    }

    @NonNull
    public String toString() {
        return name;
    }

    /**
     * Scans the constants for a matching code and returns null when none matches, e.g. for -1.
     * This int overload sits beside the enum's built-in valueOf(String).
     */
    @Nullable
    public static E2sIpAllocation valueOf(int code) {
        for (E2sIpAllocation value : values()) {
            if (value.getCode() == code) {
                return value;
            }
        }
        return null;
    }

}
