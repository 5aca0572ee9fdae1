/*
 * Maps composite-barcode beep modes to byte codes and display labels. valueOf(byte) scans the
 * constants for a matching code, and toString returns the label.
 */
package com.jaldetor.lib.barcode.vendor.motorola.type;

public enum CompositeBeepMode {
    SingleBeepAfterBothAreDecoded(0x00, "Single Beep After Both are Decoded"),
    BeepAsEachCodeTypeIsDecoded(0x01, "Beep as Each Code Type is Decoded"),
    DoubleBeepAfterBothAreDecoded(0x02, "Double Beep After Both are Decoded");

    private final byte code;
    private final String label;

    CompositeBeepMode(int code, String label) {
        this.code = (byte) code;
        this.label = label;
    }

    public byte getCode() {
        return this.code;
    }

    @Override
    public String toString() {
        return this.label;
    }

    public static CompositeBeepMode valueOf(byte code) {
        for (CompositeBeepMode type : CompositeBeepMode.values()) {
            if (type.getCode() == code) {
                return type;
            }
        }
        // Unmatched codes fall back to BeepAsEachCodeTypeIsDecoded (0x01), not to the first
        // constant. So valueOf((byte) 0x07) returns the same mode as 0x01.
        return BeepAsEachCodeTypeIsDecoded;
    }

}
