/*
 * Pairs each postal barcode setting with an integer code and a display label. Some constants stand
 * for one symbology and others for a fixed combination of several. fromCode turns a numeric code
 * back into a constant, and getCodeText gives the code as a decimal string. The constants are
 * declared out of numeric order, yet together they use each code from 0 to 30 exactly once.
 */
package com.jaldetor.lib.barcode.vendor.honeywell.type;

/**
 * A combination has its own code, not the sum of its members' codes. For example, Planet is 5 and
 * Postnet is 6, but PlanetAndPostnet is 12, not 11. A caller must pick the combined constant
 * rather than add codes together.
 */
public enum PostalBarcodeType {
    Off(0, "Off"),
    AUSTRALIAN_POST(1, "Australian Post"),
    BRITISH_POST(7, "British Post"),
    CANADIAN_POST(30, "Canadian Post"),
    INTELLIGENT_MAIL_BARCODE(10, "Intelligent Mail Bar Code"),
    JAPANESE_POST(3, "Japanese Post"),
    KIXPost(4, "KIX Post"),
    PLANET_CODE(5, "Planet Code"),
    POSTAL_4I(9, "Postal-4i"),
    POSTNET(6, "Postnet"),
    /**
     * Several labels contain a typographic apostrophe, so toString can return non-ASCII text.
     * Whatever displays or encodes these labels must handle Unicode.
     */
    PostnetWithBFields(11, "Postnet with B and B’ Fields"),
    INFO_MAIL(2, "InfoMail"),
    InfoMailAndBritishPost(8, "InfoMail and British Post"),
    IntelligentMailBarCodeAndPostnetWithBFields(20, "Intelligent Mail Bar Code and Postnet with B and B’ Fields"),
    PostnetAndPostal4i(14, "Postnet and Postal-4i"),
    PostnetAndIntelligentMailBarCode(16, "Postnet and Intelligent Mail Bar Code"),
    Postal4iAndIntelligentMailBarCode(17, "Postal-4i and Intelligent Mail Bar Code"),
    Postal4iAndPostnetWithBFields(19, "Postal-4i and Postnet with B and B’ Fields"),
    PlanetAndPostnet(12, "Planet and Postnet"),
    PlanetAndPostnetWithBFields(18, "Planet and Postnet with B and B’ Fields"),
    PlanetAndPostal4i(13, "Planet and Postal-4i"),
    PlanetAndIntelligentMailBarCode(15, "Planet and Intelligent Mail Bar Code"),
    PlanetPostnetAndPostal4i(21, "Planet, Postnet, and Postal-4i"),
    PlanetPostnetAndIntelligentMailBarCode(22, "Planet, Postnet, and Intelligent Mail Bar Code"),
    PlanetPostal4iAndIntelligentMailBarCode(23, "Planet, Postal-4i, and Intelligent Mail Bar Code"),
    PostnetPostal4iAndIntelligentMailBarCode(24, "Postnet, Postal-4i, and Intelligent Mail Bar Code"),
    PlanetPostal4iAndPostnetWithBFields(25, "Planet, Postal-4i, and Postnet with B and B’ Fields"),
    PlanetIntelligentMailBarCodeAndPostnetWithBFields(26, "Planet, Intelligent Mail Bar Code, and Postnet with B and B’ Fields"),
    Postal4iIntelligentMailBarCodeAndPostnetWithBFields(27, "Postal-4i, Intelligent Mail Bar Code, and Postnet with B and B’ Fields"),
    PlanetPostal4iIntelligentMailBarCodeAndPostnet(28, "Planet, Postal-4i, Intelligent Mail Bar Code, and Postnet"),
    PlanetPostal4iIntelligentMailBarCodeAndPostnetWithBFields(29, "Planet, Postal-4i, Intelligent Mail Bar Code, and Postnet with B and B’ Fields");

    private final int code;
    private final String label;

    PostalBarcodeType(int c, String s) {
        code = c;
        label = s;
    }

    public int getCode() {
        return code;
    }

    public String getCodeText() {
        return String.valueOf(code);
    }

    @Override
    public String toString() {
        return label;
    }

    /**
     * values() returns constants in declaration order, not code order. The scan still finds the
     * right one because each code is unique. A new constant must use an unused code, or fromCode
     * would return whichever duplicate is declared first.
     */
    public static PostalBarcodeType fromCode(int code) {
        for (PostalBarcodeType x : values()) {
            if (x.getCode() == code)
                return x;
        }
        // Only codes outside 0 to 30 reach this fallback, for example 31 or -1.
        return Off;
    }
}
