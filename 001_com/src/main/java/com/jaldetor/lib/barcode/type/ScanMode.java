/*
 * Two scan modes. valueOf(int) maps by declaration position and returns null when nothing matches,
 * so valueOf(1) gives PRESENTATION.
 */
package com.jaldetor.lib.barcode.type;

public enum ScanMode {
    TRIGGER,
    PRESENTATION;

    public static ScanMode valueOf(final int value) {
        for (ScanMode mode : values()) {
            if (mode.ordinal() == value) {
                return mode;
            }
        }
        return null;
    }
}
