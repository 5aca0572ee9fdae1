/*
 * Maps the integer operation-mode codes reported for an E2S module to named constants, each with a
 * short label and a human-readable description. valueOf(int) turns a received code back into a
 * constant.
 */
package com.jaldetor.lib.remote.type.e2s;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

@SuppressWarnings("unused")
public enum E2sOperationMode {
    BOOT(0, "BOOT", "Boot mode"),
    OPEN(1, "OPEN", "TCP mode without connection"),
    CONNECT(2, "CONNECT", "TCP mode with connection"),
    UPGRADE(3, "UPGRADE", "Firmware upgrading or DHCP IP allocating"),
    ATMODE(4, "ATMODE", "AT command mode"),
    UDP(5, "UDP", "UDP mode");

    private final int code;
    private final String name;
    private final String description;

    E2sOperationMode(int code, @NonNull String name, @NonNull String description) {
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

    @Override
    @NonNull
    public String toString() {
        return name;
    }

    @Nullable
    public static E2sOperationMode valueOf(int code) {
        // Linear scan over the six constants. A code with no match, such as 6 or -1, yields null
        // rather than an exception, so callers must check the result.
        for (E2sOperationMode elem : E2sOperationMode.values()) {
            if (elem.getCode() == code) {
                return elem;
            }
        }
        return null;
    }
}
