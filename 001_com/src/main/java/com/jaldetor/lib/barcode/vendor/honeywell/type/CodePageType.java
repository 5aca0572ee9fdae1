/*
 * Associates code page choices with integer codes and labels. getValue gives the decimal code, and
 * valueOf(int) maps a code back to a constant.
 */
package com.jaldetor.lib.barcode.vendor.honeywell.type;

public enum CodePageType {
    CP_ISO646(1, "CP ISO646"),
    ISO2022(2, "ISO 2022"),
    CP_Binary(3, "CP Binary"),
    /**
     * Codes jump from 3 to 81, so the code is not the ordinal. Lookups must go through getCode or
     * valueOf rather than ordinal() or values()[i].
     */
    ISO2022_25_Fra(81, "ISO 2022 25 Fra"),
    ISO2022_11_Swe(82, "ISO 2022 11 Swe"),
    ISO2022_69_Fra(83, "ISO 2022 69 Fra"),
    ISO2022_11_Ger(84, "ISO 2022 11 Ger"),
    ISO2022_11_Ita(85, "ISO 2022 11 Ita"),
    ISO2022_11_Swi(86, "ISO 2022 11 Swi"),
    ISO2022_11_UK(87, "ISO 2022 11 UK"),
    ISO2022_11_Dan(88, "ISO 2022 11 Dan"),
    ISO2022_11_Nor(89, "ISO 2022 11 Nor"),
    ISO2022_11_Spa(90, "ISO 2022 11 Spa");

    private final int code;
    private final String label;

    private CodePageType(int code, String label) {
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

    public static CodePageType valueOf(int code) {
        for (CodePageType value : values()) {
            if (value.getCode() == code) {
                return value;
            }
        }
        // Unmatched codes, such as 4 or 0, return ISO2022.
        return ISO2022;
    }
}
