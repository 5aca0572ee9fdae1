/*
 * Lists baud rates, each with a code from 0x0 to 0xd, its speed in bits per second and display
 * text. valueOf maps a code back to its constant, and the getSupported methods offer a two-rate
 * subset.
 */
package com.jaldetor.lib.remote.type.e2s;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public enum E2sSerialBaudrate {

    BAUDRATE_300 (0x0, 300, "BAUDRATE_300", "300 bps"),
    BAUDRATE_600 (0x1, 600, "BAUDRATE_600", "600 bps"),
    BAUDRATE_1200 (0x2, 1200, "BAUDRATE_1200", "1200 bps"),
    BAUDRATE_1800 (0x3, 1800, "BAUDRATE_1800", "1800 bps"),
    BAUDRATE_2400 (0x4, 2400, "BAUDRATE_2400", "2400 bps"),
    BAUDRATE_4800 (0x5, 4800, "BAUDRATE_4800", "4800 bps"),
    BAUDRATE_9600 (0x6, 9600, "BAUDRATE_9600", "9600 bps"),
    BAUDRATE_14400 (0x7, 14400, "BAUDRATE_14400", "14400 bps"),
    BAUDRATE_19200 (0x8, 19200, "BAUDRATE_19200", "19200 bps"),
    BAUDRATE_28800 (0x9, 28800, "BAUDRATE_28800", "28800 bps"),
    BAUDRATE_38400 (0xa, 38400, "BAUDRATE_38400", "38400 bps"),
    BAUDRATE_57600 (0xb, 57600, "BAUDRATE_57600", "57600 bps"),
    BAUDRATE_115200 (0xc, 115200, "BAUDRATE_115200", "115200 bps"),
    /**
     * The identifier reads 234000, but the value is 230400 and the name string is BAUDRATE_230400,
     * so toString and getName differ from the identifier.
     */
    BAUDRATE_234000 (0xd, 230400, "BAUDRATE_230400", "230400 bps");

    private final int code;
    private final int value;
    private final String name;
    private final String description;

    E2sSerialBaudrate(int code, int value, @NonNull String name, @NonNull String description) {
        this.code = code;
        this.value = value;
        this.name = name;
        this.description = description;
    }

    public int getCode() {
        return code;
    }

    /**
     * Speed in bps, unlike getCode, which gives the table code: BAUDRATE_9600 yields 9600 here and
     * 0x6 there.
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
     * Only 115200 and 230400 bps, in the same order as getSupportedCodes, so index i of each array
     * refers to the same rate.
     */
    @NonNull
    public static String[] getSupportedCodeDescriptions() {
        return new String[] { BAUDRATE_115200.getDescription(), BAUDRATE_234000.getDescription() };
    }

    @NonNull
    public static int[] getSupportedCodes() {
        return new int[] { BAUDRATE_115200.getCode(), BAUDRATE_234000.getCode() };
    }

    @NonNull
    public String toString() {
        return name;
    }

    /**
     * Linear scan by code; returns null when no constant matches, e.g. for 0xe.
     */
    @Nullable
    public static E2sSerialBaudrate valueOf(int code) {
        for (E2sSerialBaudrate value : values()) {
            if (value.getCode() == code) {
                return value;
            }
        }
        return null;
    }

}
