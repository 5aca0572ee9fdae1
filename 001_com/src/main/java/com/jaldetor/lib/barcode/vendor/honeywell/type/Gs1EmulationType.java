/*
 * Lists the GS1 emulation and conversion settings with codes 0 to 4 and labels. fromCode maps a
 * code back to its constant.
 */
package com.jaldetor.lib.barcode.vendor.honeywell.type;

public enum Gs1EmulationType {
    GS1EmulationOff(0, "GS1 Emulation Off"),
    GS1128Emulation(1, "GS1-128 Emulation"),
    GS1DataBarEmulation(2, "GS1 DataBar Emulation"),
    GS1CodeExpansionOff(3, "GS1 Code Expansion Off"),
    EAN8toEAN13Conversion(4, "EAN8 to EAN13 Conversion");

    private final int code;
    private final String label;

    private Gs1EmulationType(int code, String label) {
        this.code = code;
        this.label = label;
    }

    public int getCode() {
        return code;
    }

    public String getValue() {
        return code + "";
    }

    public String toString() {
        return label;
    }

    /**
     * Scans values() in order, so code 3 returns GS1CodeExpansionOff. An unknown code, such as 9,
     * returns GS1EmulationOff, the same result as code 0.
     */
    public static Gs1EmulationType fromCode(int code) {
        for (Gs1EmulationType value : values()) {
            if (value.getCode() == code) {
                return value;
            }
        }
        return GS1EmulationOff;
    }
}
