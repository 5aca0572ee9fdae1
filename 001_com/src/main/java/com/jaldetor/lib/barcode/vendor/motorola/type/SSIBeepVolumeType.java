/*
 * Maps beep volume settings to byte codes and labels. High has code 0x00 and Low has 0x02, so a
 * larger code means a quieter beep.
 */
package com.jaldetor.lib.barcode.vendor.motorola.type;

public enum SSIBeepVolumeType {
    High(0x00, "High"),
    Medium(0x01, "Medium"),
    Low(0x02, "Low");

    private final byte code;
    private final String label;

    SSIBeepVolumeType(int code, String label) {
        this.code = (byte)code;
        this.label = label;
    }

    public byte getCode() {
        return this.code;
    }

    @Override
    public String toString() {
        return this.label;
    }

    public static SSIBeepVolumeType valueOf(byte code) {
        for (SSIBeepVolumeType type : SSIBeepVolumeType.values()) {
            if (type.getCode() == code) {
                return type;
            }
        }
        // Unmatched bytes, such as 0x03, yield Medium (0x01) rather than the first constant, High.
        return Medium;
    }

}
