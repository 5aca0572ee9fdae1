/*
 * Maps character set choices to integer codes and labels. Codes 1 to 3 cover the general sets, and
 * codes from 0x52 to 0x63 cover the national ISO/IEC 646 variants.
 */
package com.jaldetor.lib.barcode.vendor.honeywell.type;

public enum IsoCharsetType {
    ISO646(1, "ISO/IEC 646"),
    ISO2022(2, "ISO/IEC 2022"),
    CP_Binary(3, "Binary Code page"),
    /**
     * Constants are not declared in code order, so the code bears no relation to ordinal().
     * Lookups must go through getCode or fromCode.
     */
    ISO646_121_CAN(0x5f, "ISO /IEC 646-121 CAN"),
    ISO646_122_CAN(0x60, "ISO /IEC 646-122 CAN"),
    ISO646_14_JPN(0x62, "ISO /IEC 646-14 JPN"),
    ISO646_57_CHN(0x63, "ISO /IEC 646-57 CHN"),
    ISO646_04_GBR(0x57, "ISO /IEC 646-04 GBR"),
    ISO646_69_FRA(0x53, "ISO /IEC 646-69 FRA"),
    ISO646_21_DEU(0x54, "ISO /IEC 646-21 DEU"),
    ISO646_CH_CHE(0x56, "ISO /IEC 646-CH CHE"),
    ISO646_11_SWE(0x52, "ISO /IEC 646-11 SWE"),
    ISO646_207_IRL(0x61, "ISO /IEC 646-207 IRL"),
    ISO646_08_DNK(0x58, "ISO /IEC 646-08 DNK"),
    ISO646_60_NOR(0x5e, "ISO /IEC 646-60 NOR"),
    ISO646_15_ITA(0x55, "ISO /IEC 646-15 ITA"),
    ISO646_16_PRT(0x5c, "ISO /IEC 646-16 PRT"),
    ISO646_17_ESP(0x5a, "ISO /IEC 646-17 ESP"),
    ISO646_85_ESP(0x5b, "ISO /IEC 646-85 ESP");

    private final int code;
    private final String label;

    private IsoCharsetType(int code, String label) {
        this.code = code;
        this.label = label;
    }

    public int getCode() {
        return code;
    }

    /**
     * Yields the code in decimal, so ISO646_121_CAN (0x5f) gives "95", not the hex form.
     */
    public String getValue() {
        return code + "";
    }

    public String toString() {
        return label;
    }

    /**
     * Unknown codes, such as 0 or 0x59, fall back to ISO2022.
     */
    public static IsoCharsetType fromCode(int code) {
        for (IsoCharsetType value : values()) {
            if (value.getCode() == code) {
                return value;
            }
        }
        return ISO2022;
    }
}
