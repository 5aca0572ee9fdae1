/*
 * Lists barcode symbologies, each with a one-byte identifier and a display name, and looks up a
 * symbology from an identifier byte. Identifiers are not unique: CODE128 and GS1_128 share 0x54,
 * and AZTEC and AZTEC_RUNES share 0x6F. Because lookup stops at the first match, it cannot return
 * GS1_128 or AZTEC_RUNES. The byte lookup is an overload beside Enum's valueOf(String), which
 * resolves by constant name instead.
 */
package com.jaldetor.lib.barcode.vendor.opticon.type;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Opticon barcode types with their code identifiers.
 */
public enum OpticonBarcodeType {
    UNKNOWN(0x00, "UNKNOWN"),

    UPCA(0x43, "UPC-A"),
    UPCA_ADDON2(0x46, "UPC-A add on 2"),
    UPCA_ADDON5(0x47, "UPC-A add on 5"),

    UPCE(0x44, "UPC-E"),
    UPCE_ADDON2(0x48, "UPC-E add on 2"),
    UPCE_ADDON5(0x49, "UPC-E add on 5"),

    EAN13(0x42, "EAN-13"),
    EAN13_ADDON2(0x4C, "EAN-13 add on 2"),
    EAN13_ADDON5(0x4D, "EAN-13 add on 5"),

    EAN8(0x41, "EAN-8"),
    EAN8_ADDON2(0x4A, "EAN-8 add on 2"),
    EAN8_ADDON5(0x4B, "EAN-8 add on 5"),

    CODE39(0x56, "Code 39"),
    CODE39_FULL_ASCII(0x57, "Code 39 Full ASCII"),
    ITALIAN_PHARMACEUTICAL(0x59, "Italian Pharmaceutical"),

    CODABAR(0x52, "Codabar"),
    CODABAR_ABC(0x53, "Codabar ABC"),
    CODABAR_CX(0x66, "Codabar CX"),

    INDUSTRIAL_2OF5(0x4F, "Industrial 2 of 5"),

    INTERLEAVED_2OF5(0x4E, "Interleaved 2 of 5"),

    SCODE(0x67, "S-Code"),

    MATRIX_2OF5(0x51, "Matrix 2 of 5"),

    CHINESE_POST(0x77, "Chinese Post"),

    IATA(0x50, "IATA"),

    MSI_PLESSEY(0x5A, "MSI/Plessey"),

    TELEPEN(0x64, "Telepen"),

    UK_PLESSEY(0x61, "UK/Plessey"),

    CODE128(0x54, "Code 128"),

    GS1_128(0x54, "GS1-128"), // == CODE128

    CODE93(0x55, "Code 93"),

    CODE11(0x62, "Code 11"),

    KOREAN_POSTAL_AUTHORITY(0x63, "Korean Postal Authority"),

    INTELLIGENT_MAIL_BARCODE(0x30, "Intelligent Mail Bar Code"),

    POSTNET(0x33, "POSTNET"),

    GS1_DATABAR(0x79, "GS1 Databar"),

    CC_A(0x6D, "CC-A"),

    CC_B(0x6E, "CC-B"),

    CC_C(0x6C, "CC-C"),

    CODABLOCK_F(0x45, "Codablock F"),

    DATA_MATRIX(0x74, "Data Matrix"),

    AZTEC(0x6F, "Aztec"),

    AZTEC_RUNES(0x6F, "Aztec Runes"),

    CHINESE_SENSIBLE_CODE(0x65, "Chinese Sensible Code"),

    QR_CODE(0x75, "QR Code"),

    MICRO_QRCODE(0x6A, "Micro QR Code"),

    MAXI_CODE(0x76, "Maxi Code"),

    PDF417(0x72, "PDF417"),

    MICRO_PDF417(0x73, "Micro PDF417"),

    JAPANESE_POST(0x32, "Japanese Post"),

    AUSTRALIAN_POST(0x34, "Australian Post"),

    BRITISH_POST(0x37, "British Post");

    /**
     * Narrowed from int in the constructor. Every listed value is at most 0x79, so each stays
     * positive and equals the same byte read from input.
     */
    private final byte code;
    private final String description;

    OpticonBarcodeType(int code, @Nullable String description) {
        this.code = (byte) code;
        this.description = description;
    }

    public byte getCode() {
        return code;
    }

    @NonNull
    @Override
    public String toString() {
        return description;
    }

    /**
     * Get the barcode type by code
     *
     * @param code barcode type code, see {@link OpticonBarcodeType#getCode()}
     * @return the first OpticonBarcodeType with this code, or null if not found
     */
    @Nullable
    public static OpticonBarcodeType valueOf(byte code) {
        // Linear scan in declaration order. For example, valueOf((byte) 0x54) returns CODE128
        // because it is declared before GS1_128.
        for (OpticonBarcodeType type : OpticonBarcodeType.values()) {
            if (type.getCode() == code) {
                return type;
            }
        }

        // An unlisted byte yields null rather than UNKNOWN, since only 0x00 maps to UNKNOWN, so
        // callers must handle null.
        return null;
    }
}
