/*
 * Enumerates barcode symbologies plus two sentinel results, one for a failed read and one for an
 * unidentified type, each carrying a human-readable label that toString returns. Integer codes
 * become constants only through from, which matches on declaration position. The order of the
 * constants below is therefore itself the numeric mapping, and it must stay in step with whatever
 * produces those integers.
 */
package com.jaldetor.lib.barcode.type;

import android.support.annotation.NonNull;

public enum  BarcodeType {
    /**
     * Position 0, so from(0) returns this constant.
     */
    NO_READ                     ("No Read"),
    /**
     * Position 1, and also what from returns for any integer that matches no position.
     */
    UNKNOWN                     ("Unknown type"),
    AUSTRALIAN_POST             ("Australian Post"),
    AZTEC_CODE                  (""),
    BOOKLAND_EAN                ("Bookland EAN"),
    BRITISH_POST                ("British Post"),
    CANADIAN_POST               ("Canadian Post"),
    CHINA_POST                  ("China Post"),
    CODABAR                     ("Codabar"),
    CODABLOCK_F                 ("Codablock F"),
    CODA_BLOCK_A                ("Codablock A"),
    CODE11                      ("Code 11"),
    CODE128                     ("Code 128"),
    CODE_16K                    ("Code 16K"),
    CODE32                      ("Code 32"),
    CODE39                      ("Code 39"),
    CODE49                      ("Code 49"),
    CODE93                      ("Code 93"),
    COM_CODE                    ("EAN-UCC Composite Code"),
    COM_CODE_CCAB               ("Composite CC-A/B"),
    COM_CODE_CCC                ("Composite CC-C"),
    D2OF5                       ("Discreate 2 of 5"),
    DATA_MATRIX                 ("Data Matrix"),
    EAN128                      (""),
    EAN13                       (""),
    EAN13_COUPON_CODE           ("EAN-13 with Extended Coupon Code"),
    EAN8                        (""),
    I2OF5                       ("Interleaved 2 of 5"),
    IATA                        ("IATA 2 of 5"),
    ISBT128                     (""),
    ISBT128_CONCAT              ("ISBT-128 Concat."),
    JAPANESE_POST               ("Japanese Post"),
    KIX_POST                    ("Kix (Netherlands) Post"),
    KOREA_POST                  ("Korea Post"),
    MACRO_MICRO_PDF             ("Macro Micro PDF"),
    MAXI_CODE                   ("MaxiCode"),
    MICRO_PDF                   ("Micro PDF 417"),
    MSI                         (""),
    MULTI_PACKET_FORMAT         (""),
    OCR                         (""),
    PARAMETER_FNC3              ("Parameter (FNC3)"),
    PDF417                      ("PDF-417"),
    PLANET_CODE                 ("Planet Code"),
    PLESSEY_CODE                ("Plessey Code"),
    POSICODE                    ("PosiCode"),
    POSTNET                     ("Postnet"),
    QR_CODE                     ("QR Code"),
    MICRO_QR                    ("Micro QR"),
    R2OF5                       ("Straight 2 of 5"),
    RSS                         (""),
    SCANLET_WEB_CODE            ("Scanlet Webcode"),
    TELEPEN                     ("Telepen"),
    TLC39                       ("TCIF Linked Code 39"),
    TRIOPTIC_CODE               ("Trioptic Code 39"),
    UPCA                        (""),
    UPCE                        (""),
    VERI_CODE                   ("VeriCode"),
    X2OF5                       ("Matrix 2 of 5"),
    USPS_4CB_ONE_CODE_INTELIGENT_MAIL ("USPS 4CB One Code Inteligent Mail"),
    HANXIN                            ("Han Xin(Chinese-Sensible Code)"),
    INDUSTRIAL_2OF5                   ("Industrial 2 of 5"),
    UPUFICS_POSTAL                    ("UPU FICS Postal"),
    NEC_2OF5                          (""),
    INFO_MAIL                         ("Info Mail"),
    POSTAL_4I                         ("Postal-4i"),
    INTELLIGENT_MAIL_BARCODE          ("Intelligent Mail Bar Code"),
    SCODE                             ("S-Code"),

    /**
     * Last constant. Appending new ones after it keeps every existing integer mapping, but
     * inserting one anywhere above shifts the position, and so the from result, of all later
     * constants.
     */
    CONFIGURATION_CODE                ("Configuration Code")
    ;


    /**
     * Display label fixed once per constant; it is separate from the constant's identifier.
     */
    private final String description;

    BarcodeType(String description) {
        this.description = description;
    }

    /**
     * Returns the label instead of the constant name, so code that needs the identifier, such as a
     * lookup through Enum.valueOf(String), must use name().
     */
    @NonNull
    @Override
    public String toString() {
        return description;
    }

    /**
     * Linear scan of values() comparing each ordinal with the given integer. For example, from(2)
     * returns AUSTRALIAN_POST, while -1 or any value at or past the number of constants returns
     * UNKNOWN.
     */
    public static BarcodeType from(int value) {
        for (BarcodeType type : values()) {
            if (type.ordinal() ==  value) {
                return type;
            }
        }
        return UNKNOWN;
    }

}
