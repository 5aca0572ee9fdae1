/*
 * Pairs each beep tone with the single byte that stands for it; fromCode scans values() in
 * declaration order and returns the first constant whose byte matches, or NoChange when none does.
 */
package com.jaldetor.lib.barcode.vendor.motorola.type;

public enum BeepTone {
    /**
     * The constructor cast narrows 0xFF to the byte -1, so fromCode((byte) 0xFF) still compares
     * equal and yields NoChange.
     */
    NoChange(0xFF, "No Change"),
    ShortHigh1(0x00, "Short High 1"),
    ShortHigh2(0x01, "Short High 2"),
    ShortHigh3(0x02, "Short High 3"),
    ShortHigh4(0x03, "Short High 4"),
    ShortHigh5(0x04, "Short High 5"),
    ShortLow1(0x05, "Short Low 1"),
    ShortLow2(0x06, "Short Low 2"),
    ShortLow3(0x07, "Short Low 3"),
    ShortLow4(0x08, "Short Low 4"),
    ShortLow5(0x09, "Short Low 5"),
    LongHigh1(0x0a, "Long High 1"),
    LongHigh2(0x0b, "Long High 2"),
    LongHigh3(0x0c, "Long High 3"),
    LongHigh4(0x0d, "Long High 4"),
    LongHigh5(0x0e, "Long High 5"),
    LongLow1(0x0f, "Long Low 1"),
    LongLow2(0x10, "Long Low 2"),
    LongLow3(0x11, "Long Low 3"),
    LongLow4(0x12, "Long Low 4"),
    LongLow5(0x13, "Long Low 5"),
    FastWarble(0x14, "Fast Warble"),
    ShowWarble(0x15, "Slow Warble"),
    Mix1(0x16, "Mix1"),
    Mix2(0x17, "Mix2"),
    Mix3(0x18, "Mix3"),
    Mix4(0x19, "Mix4"),
    ;

    private final byte code;
    private final String description;

    private BeepTone(int code, String description) {
        this.code = (byte) code;
        this.description = description;
    }
    public byte getCode() { return code; }

    public String toString() { return description; }

    public static BeepTone fromCode(byte code) {
        for (BeepTone val : values()) {
            if (val.getCode() == code) {
                return val;
            }
        }
        // Any byte from 0x1A up to 0xFE also ends here, so an unknown tone reads as no change
        // rather than an error.
        return NoChange;
    }
}
