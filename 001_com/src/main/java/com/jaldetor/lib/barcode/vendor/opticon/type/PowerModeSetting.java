/*
 * Maps three power mode choices to three-byte command codes and labels. fromCode resolves received
 * bytes back to a mode.
 */
package com.jaldetor.lib.barcode.vendor.opticon.type;

import androidx.annotation.NonNull;

import java.util.Arrays;

public enum PowerModeSetting {
    DisableLowPowerMode("XSC".getBytes(), "Disable low power mode"),
    EnableSleepMode("EB8".getBytes(), "Enable sleep mode"),
    EnablePowerOffMode("EB9".getBytes(), "Enable power off mode"),
    ;

    private final byte[] code;
    private final String description;

    PowerModeSetting(@NonNull byte[] code, @NonNull String description) {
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
    public static PowerModeSetting fromCode(@NonNull byte[] code) {
        // Exact match including length, so "EB" alone matches neither sleep nor power off, while
        // "EB9".getBytes() gives EnablePowerOffMode.
        for (PowerModeSetting type : PowerModeSetting.values()) {
            if (Arrays.equals(type.code, code)) {
                return type;
            }
        }

        // Unmatched input, including an empty array, resolves to DisableLowPowerMode.
        return DisableLowPowerMode;
    }
}
