/*
 * Maps redundancy levels 1 to 4 to byte codes 0x01 to 0x04 and to labels. valueOf(byte) resolves a
 * code, and toString returns the label.
 */
package com.jaldetor.lib.barcode.vendor.motorola.type;

public enum RedundancyLevel {
    RedundancyLevel1(0x01, "Redundancy Level 1"),
    RedundancyLevel2(0x02, "Redundancy Level 2"),
    RedundancyLevel3(0x03, "Redundancy Level 3"),
    RedundancyLevel4(0x04, "Redundancy Level 4");

    private final byte code;
    private final String label;

    RedundancyLevel(int code, String label) {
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

    /**
     * No constant uses 0x00, so zero, and any byte above 0x04, falls back to RedundancyLevel1.
     */
    public static RedundancyLevel valueOf(byte code) {
        for (RedundancyLevel type : RedundancyLevel.values()) {
            if (type.getCode() == code) {
                return type;
            }
        }
        return RedundancyLevel1;
    }

}
