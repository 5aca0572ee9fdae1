/*
 * Lists OCR font choices with codes 0 to 5 and labels. toString returns the label, such as "MICR
 * E-13B" for MicrE13B.
 */
package com.jaldetor.lib.barcode.vendor.honeywell.type;

public enum OcrType {
    OffAll(0, "All OCR Off"),
    OcrA(1, "OCR-A"),
    OcrB(2, "OCR-B"),
    USCurrency(3, "U.S. Currency"),
    MicrE13B(4, "MICR E-13B"),
    SemiFont(5, "SEMI Font");

    private final int code;
    private final String label;

    private OcrType(int code, String label) {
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
     * Scans values() for a code match. Any unmatched code, such as 6, returns OffAll.
     */
    public static OcrType valueOf(int code) {
        for (OcrType value : values()) {
            if (value.getCode() == code) {
                return value;
            }
        }
        return OffAll;
    }
}
