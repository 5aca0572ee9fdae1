/*
 * Maps the one-byte barcode symbology identifiers to named constants with readable labels. getCode
 * gives the identifier, valueOf(byte) looks a received identifier up by a linear scan, and
 * toString returns the label for display. Unlike the other code enums here, a lookup that matches
 * nothing returns null instead of a default.
 */
package com.jaldetor.lib.barcode.vendor.motorola.type;

public enum SSIBarcodeType {

    /**
     * A real constant for code 0x00. It is distinct from the null that valueOf returns for
     * unlisted codes.
     */
    UNKNOWN(0x00, "Unknown"),
    CODE39(0x01, "Code 39"),
    CODABAR(0x02, "Codabar"),
    CODE128(0x03, "Code 128"),
    D2OF5(0x04, "Discreate 2 of 5"),
    IATA(0x05, "IATA 2 of 5"),
    I2OF5(0x06, "Interleaved 2 of 5"),
    CODE93(0x07, "Code 93"),
    UPCA(0x08, "UPC-A"),
    UPCE(0x09, "UPC-E"),
    EAN8(0x0a, "EAN-8"),
    EAN13(0x0b, "EAN-13"),
    CODE11(0x0c, "Code 11"),
    MSI(0x0e, "MSI"),
    EAN128(0x0f, "UCC/EAN-128"),
    UPCE1(0x10, "UPC-E1"),
    PDF417(0x11, "PDF-417"),
    CODE39_FULL_ASCII(0x13, "Code 39 Full ASCII"),
    TRIOPTIC_CODE39(0x15, "Trioptic Code 39"),
    BOOKLAND_EAN(0x16, "Bookland EAN"),
    COUPON_CODE(0x17, "Coupon Code"),
    ISBT128(0x19, "ISBT 128"),
    MICRO_PDF(0x1a, "Micro PDF"),
    DATA_MATRIX(0x1b, "Data Matrix"),
    QR_CODE(0x1c, "QR Code"),
    POSTNET(0x1e, "Postnet (US)"),
    PLANET(0x1f, "Planet (US)"),
    CODE32(0x20, "Code 32"),
    ISBT128_CONCAT(0x21, "ISBT-128 Concat."),
    POSTAL_JAPAN(0x22, "Postal (Japan)"),
    POSTAL_AUSTRALIA(0x23, "Postal (Australia)"),
    POSTAL_DUTCH(0x24, "Postal (Dutch)"),
    MAXI_CODE(0x25, "Maxicode"),
    POSTBAR_CA(0x26, "Postbar (CA)"),
    POSTAL_UK(0x27, "Postal (UK)"),
    MACRO_PDF417(0x28, "Macro PDF-417"),

    MICRO_QR(0x2c, "Micro QR"),
    AZTEC_CODE(0x2d, "Aztec Code"),
    RSS14(0x30, "RSS-14"),
    RSS_LIMITED(0x31, "RSS Limited"),
    RSS_EXPANDED(0x32, "RSS Expanded"),
    PARAMETER_FNC3(0x33, "Parameter (FNC3)"),
    USPS_4CB_ONE_CODE_INTELIGENT_MAIL(0x34, "USPS 4CB One Code Inteligent Mail"),
    UPUFICS_POSTAL(0x35, "UPU FICS Postal"),
    SCANLET_WEB_CODE(0x37, "Scanlet Webcode"),
    MATRIX_2OF5(0x39, "Matrix 2 of 5"),
    /**
     * The "+ 2" variants are the base code plus 0x40. For example, UPCA 0x08 becomes UPCA_2 0x48,
     * and EAN13 0x0b becomes EAN13_2 0x4b.
     */
    UPCA_2(0x48, "UPC-A + 2"),
    UPCE_2(0x49, "UPC-E + 2"),
    EAN8_2(0x4a, "EAN-8 + 2"),
    EAN13_2(0x4b, "EAN-13 + 2"),
    UPCE1_2(0x50, "UPC-E1 + 2"),
    CCA_EAN128(0x51, "Composite (CC-A + EAN-128)"),
    CCA_EAN13(0x52, "Composite (CC-A + EAN-13)"),
    CCA_EAN8(0x53, "Composite (CC-A + EAN-8)"),
    CCA_RSS_EXPANDED(0x54, "Composite (CC-A + RSS Expanded)"),
    CCA_RSS_LIMITED(0x55, "Composite (CC-A + RSS Limited)"),
    CCA_RSS14(0x56, "Composite (CC-A + RSS-14)"),
    CCA_UPCA(0x57, "Composite (CC-A + UPC-A)"),
    CCA_UPCE(0x58, "Composite (CC-A + UPC-E)"),
    CCC_EAN128(0x59, "Composite (CC-C + EAN-128)"),
    TLC39(0x5a, "TLC-39"),
    CCB_EAN128(0x61, "Composite (CC-B + EAN-128"),
    CCB_EAN13(0x62, "Composite (CC-B + EAN-13"),
    CCB_EAN8(0x63, "Composite (CC-B + EAN-8"),
    CCB_RSS_EXPANDED(0x64, "Composite (CC-B + RSS Expanded"),
    CCB_RSS_LIMITED(0x65, "Composite (CC-B + RSS Limited"),
    CCB_RSS14(0x66, "Composite (CC-B + RSS-14"),
    CCB_UPCA(0x67, "Composite (CC-B + UPC-A"),
    CCB_UPCE(0x68, "Composite (CC-B + UPC-E"),
    /**
     * The "+ 5" variants are the base code plus 0x80, so they are stored as negative bytes. For
     * example, UPCA_5 0x88 is kept as -120 and is still matched by valueOf((byte) 0x88).
     */
    UPCA_5(0x88, "UPCA + 5"),
    UPCE_5(0x89, "UPCE + 5"),
    EAN8_5(0x8a, "EAN-8 + 5"),
    EAN13_5(0x8b, "EAN-13 + 5"),
    UPCE1_5(0x90, "UPCE1 + 5"),
    MULTI_PACKET_FORMAT(0x99, "Multipacket Format"),

    /**
     * Declaration order does not follow code order here. This does not affect valueOf, because
     * every code in the list is distinct and the scan compares by value.
     */
    HANXIN(0xb7, "Han Xin(Chinese-Sensible Code)"),
    MACRO_MICRO_PDF(0x9a, "Macro Micro PDF");

    /**
     * Holds the identifier as a signed byte, so codes from 0x80 to 0xb7 read back as negative
     * numbers from getCode.
     */
    private final byte code;
    private final String label;

    SSIBarcodeType(int code, String label) {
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

    /**
     * Returns null for any byte that matches nothing, such as 0x0d or 0x12, so callers must check
     * for null before calling toString or getCode on the result.
     */
    public static SSIBarcodeType valueOf(byte code) {
        for (SSIBarcodeType type : SSIBarcodeType.values()) {
            if (type.getCode() == code) {
                return type;
            }
        }
        return null;
    }

}
