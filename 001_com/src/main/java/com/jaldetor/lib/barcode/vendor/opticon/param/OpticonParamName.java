/*
 * Maps scanner commands, symbology letters and option numbers to the raw bytes sent for each and a
 * readable label, and converts between arrays of these constants and byte streams. Each constant
 * holds its byte code and label as fixed fields; toString gives the label and toBytes gives the
 * code. Encoding joins the codes of an array in order. Decoding walks a buffer from left to right,
 * asking valueOf for the first constant, in declaration order, whose whole code matches at the
 * current offset. Because the first match wins, declaration order decides the result when codes
 * repeat or when a code starts with a shorter one, so moving or inserting constants can change
 * what parsing returns.
 */
package com.jaldetor.lib.barcode.vendor.opticon.param;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Param names of opticon.
 */
public enum OpticonParamName {
    // Direct Commands
    ENABLE_ACKNACK("WC".getBytes(), "Enable ACK/NAK for serial command"),
    DISABLE_ACKNACK("WD".getBytes(), "Disable ACK/NAK for serial command"),
    PREFIX_ALL_CODE("RY".getBytes(), "Prefix for all code"),
    SUFFIX_ALL_CODE("RZ".getBytes(), "Suffix for all code"),
    ALL_CODES_SINGLE("A0".getBytes(), "All Codes(1D, 2D) Single command"),
    /**
     * ALL_CODES_MULTIPLE has the same bytes "A0" as ALL_CODES_SINGLE above it, so a byte stream
     * cannot tell the two apart; valueOf and parseFrom always return ALL_CODES_SINGLE, because it
     * is declared first.
     */
    ALL_CODES_MULTIPLE("A0".getBytes(), "All Codes(1D, 2D) Multiple command"),
    ALL_CODES_DISABLE("B0".getBytes(), "All Codes(1D, 2D) Disable command"),
    ALL_1D_CODES_SINGLE("BCA".getBytes(), "All 1D Codes Single command"),
    ALL_1D_CODES_MULTIPLE("BCM".getBytes(), "All 1D Codes Multiple command"),
    ALL_1D_CODES_DISABLE("BCY".getBytes(), "All 1D Codes Disable command"),
    ALL_2D_CODES_SINGLE("BCB".getBytes(), "All 2D Codes Single command"),
    ALL_2D_CODES_MULTIPLE("BCN".getBytes(), "All 2D Codes Multiple command"),
    ALL_2D_CODES_DISABLE("BCZ".getBytes(), "All 2D Codes Disable command"),
    BACK_TO_CUSTOM_DEFAULTS("BAP".getBytes(), "Set back to custom defaults"),
    BACK_TO_SERIAL_DEFAULTS("U2".getBytes(), "Set back to serial interface defaults"),
    SAVE_SETTINGS_IN_STARTUP_SETTING_AREA("Z2".getBytes(), "Write current settings in start-up setting area"),
    SAVE_SETTINGS_IN_CUSTOM_DEFAULT_SETTING_AREA("BAQ".getBytes(), "Write current settings in custom default setting area"),
    LOW_POWER_MODE_DISABLE("XSC".getBytes(), "Disable low power mode"),
    LOW_POWER_MODE_SLEEP_MODE("EB8".getBytes(), "Enable sleep mode"),
    LOW_POWER_MODE_POWEROFF_MODE("EB9".getBytes(), "Enable power off mode"),

    // Decoder Options

    // 1D
    // UPC Commands
    UPC_SINGLE("J1".getBytes(), "UPC Single command"),
    UPC_MULTIPLE("R1".getBytes(), "UPC Multiple command"),
    UPC_DISABLE("X4B".getBytes(), "UPC Disable command"),
    UPC_ADDON2_SINGLE("J2".getBytes(), "UPC Add-on 2 Single command"),
    UPC_ADDON2_MULTIPLE("R2".getBytes(), "UPC Add-on 2 Multiple command"),
    UPC_ADDON2_DISABLE("X4C".getBytes(), "UPC Add-on 2Disable command"),
    UPC_ADDON5_SINGLE("J3".getBytes(), "UPC Add-on 5 Single command"),
    UPC_ADDON5_MULTIPLE("R3".getBytes(), "UPC Add-on 5 Multiple command"),
    UPC_ADDON5_DISABLE("X4D".getBytes(), "UPC Add-on 5 Disable command"),

    // EAN-13 Commands
    EAN13_SINGLE("JG".getBytes(), "EAN-13 Single command"),
    EAN13_MULTIPLE("JU".getBytes(), "EAN-13 Multiple command"),
    EAN13_DISABLE("DDM".getBytes(), "EAN-13 Disable command"),
    EAN13_ADDON2_SINGLE("JH".getBytes(), "EAN-13 Add-on 2 Single command"),
    EAN13_ADDON2_Multiple("JV".getBytes(), "EAN-13 Add-on 2 Multiple command"),
    EAN13_ADDON2_Disable("X4N".getBytes(), "EAN-13 Add-on 2 Disable command"),
    EAN13_ADDON5_SINGLE("JI".getBytes(), "EAN-13 Add-on 5 Single command"),
    EAN13_ADDON5_MULTIPLE("JW".getBytes(), "EAN-13 Add-on 5 Multiple command"),
    EAN13_ADDON5_DISABLE("X4P".getBytes(), "EAN-13 Add-on 5 Disable command"),

    // EAN-8 Commands
    EAN8_SINGLE("JA".getBytes(), "EAN-8 Single command"),
    EAN8_MULTIPLE("JO".getBytes(), "EAN-8 Multiple command"),
    EAN8_DISABLE("DDN".getBytes(), "EAN-8 Disable command"),
    EAN8_ADDON2_SINGLE("JB".getBytes(), "EAN-8 Add-on 2 Single command"),
    EAN8_ADDON2_MULTIPLE("JP".getBytes(), "EAN-8 Add-on 2 Multiple command"),
    EAN8_ADDON2_DISABLE("X4M".getBytes(), "EAN-8 Add-on 2 Disable command"),
    EAN8_ADDON5_SINGLE("JC".getBytes(), "EAN-8 Add-on 5 Single command"),
    EAN8_ADDON5_MULTIPLE("JQ".getBytes(), "EAN-8 Add-on 5 Multiple command"),
    EAN8_ADDON5_DISABLE("X4Q".getBytes(), "EAN-8 Add-on 5 Disable command"),

    // Code 39 Commands
    CODE39_SINGLE("A2".getBytes(), "Code 39 Single command"),
    CODE39_MULTIPLE("B2".getBytes(), "Code 39 Multiple command"),
    CODE39_DISABLE("VB".getBytes(), "Code 39 Disable command"),
    CODE39_TRIOPTIC_SINGLE("JD".getBytes(), "Code 39 Tri-Optic Single command"),
    CODE39_TRIOPTIC_MULTIPLE("JZ".getBytes(), "Code 39 Tri-Optic Multiple command"),
    CODE39_TRIOPTIC_DISABLE("DDJ".getBytes(), "Code 39 Tri-Optic Disable command"),

    // Codabar Commands
    CODABAR_SINGLE("A3".getBytes(), "Codabar Single command"),
    CODABAR_MULTIPLE("B3".getBytes(), "Codabar Multiple command"),
    CODABAR_DISABLE("VC".getBytes(), "Codabar Disable command"),

    // Industrial 2 of 5 Commands
    INDUSTRIAL_2OF5_SINGLE("J7".getBytes(), "Industrial 2 of 5 Single command"),
    INDUSTRIAL_2OF5_MULTIPLE("R7".getBytes(), "Industrial 2 of 5 Multiple command"),
    INDUSTRIAL_2OF5_DISABLE("X4K".getBytes(), "Industrial 2 of 5 Disable command"),

    // Interleaved 2 of 5
    INTERLEAVED_2OF5_SINGLE("J8".getBytes(), "Interleaved 2 of 5 Single command"),
    INTERLEAVED_2OF5_MULTIPLE("R8".getBytes(), "Interleaved 2 of 5 Multiple command"),
    INTERLEAVED_2OF5_DISABLE("X4L".getBytes(), "Interleaved 2 of 5 Disable command"),

    // S-Code
    SCODE_SINGLE("RA".getBytes(), "Interleaved 2 of 5 S-Code Single command"),
    SCODE_MULTIPLE("R9".getBytes(), "Interleaved 2 of 5 S-Code Multiple command"),
    SCODE_DISABLE("DDK".getBytes(), "Interleaved 2 of 5 S-Code Disable command"),

    // Code 128
    CODE128_SINGLE("A6".getBytes(), "Code 128 Single command"),
    CODE128_MULTIPLE("B6".getBytes(), "Code 128 Multiple command"),
    CODE128_DISABLE("VE".getBytes(), "Code 128 Disable command"),

    // Code 93
    CODE93_SINGLE("A5".getBytes(), "Code 93 Single command"),
    CODE93_MULTIPLE("B5".getBytes(), "Code 93 Multiple command"),
    CODE93_DISABLE("VD".getBytes(), "Code 93 Disable command"),

    // IATA
    IATA_SINGLE("A4".getBytes(), "IATA Single command"),
    IATA_MULTIPLE("B4".getBytes(), "IATA Multiple command"),
    IATA_DISABLE("VH".getBytes(), "IATA Disable command"),

    // MSI/Plessey
    MSI_PLESSEY_SINGLE("A7".getBytes(), "MSI/Plessey Single command"),
    MSI_PLESSEY_MULTIPLE("B7".getBytes(), "MSI/Plessey Multiple command"),
    MSI_PLESSEY_DISABLE("VF".getBytes(), "MSI/Plessey Disable command"),

    // UK/Plessey
    UK_PLESSEY_SINGLE("A1".getBytes(), "UK/Plessey Single command"),
    UK_PLESSEY_MULTIPLE("B1".getBytes(), "UK/Plessey Multiple command"),
    UK_PLESSEY_DISABLE("VA".getBytes(), "UK/Plessey Disable command"),

    // Telepen
    TELEPEN_SINGLE("A9".getBytes(), "Telepen Single command"),
    TELEPEN_MULTIPLE("B9".getBytes(), "Telepen Multiple command"),
    TELEPEN_DISABLE("VG".getBytes(), "Telepen Disable command"),

    // Code 11
    CODE11_SINGLE("BLB".getBytes(), "Code 11 Single command"),
    CODE11_MULTIPLE("BLC".getBytes(), "Code 11 Multiple command"),
    CODE11_DISABLE("BLA".getBytes(), "Code 11 Disable command"),

    // Matrix 2 of 5
    MATRIX2OF5_SINGLE("AB".getBytes(), "Matrix 2 of 5 Single command"),
    MATRIX_2OF5_MULTIPLE("BB".getBytes(), "Matrix 2 of 5 Multiple command"),
    MATRIX_2OF5_DISABLE("DDL".getBytes(), "Matrix 2 of 5 Disable command"),

    // Chinese Post Matrix 2 of 5
    CHINESE_POST_MATRIX_2OF5_SINGLE("JE".getBytes(), "Chinese Post Matrix 2 of 5 Single command"),
    CHINESE_POST_MATRIX_2OF5_MULTIPLE("JS".getBytes(), "Chinese Post Matrix 2 of 5 Multiple command"),
    CHINESE_POST_MATRIX_2OF5_DISABLE("JT".getBytes(), "Chinese Post Matrix 2 of 5 Disable command"),

    // Korean Postal Authority
    KOREAN_POSTAL_AUTHORITY_SINGLE("JL".getBytes(), "Korean Postal Authority Single command"),
    KOREAN_POSTAL_AUTHORITY_MULTIPLE("WH".getBytes(), "Korean Postal Authority Multiple command"),
    KOREAN_POSTAL_AUTHORITY_DISABLE("WI".getBytes(), "Korean Postal Authority Disable command"),

    // Intelligent Mail Barcode
    INTELLIGENT_MAIL_BARCODE_SINGLE("D5H".getBytes(), "Intelligent Mail Barcode Single command"),
    INTELLIGENT_MAIL_BARCODE_MULTIPLE("D5F".getBytes(), "Intelligent Mail Barcode Multiple command"),
    INTELLIGENT_MAIL_BARCODE_DISABLE("D5G".getBytes(), "Intelligent Mail Barcode Disable command"),

    // POSTNET
    POSTNET_SINGLE("D6C".getBytes(), "POSTNET Single command"),
    POSTNET_MULTIPLE("D6A".getBytes(), "POSTNET Multiple command"),
    POSTNET_DISABLE("D6B".getBytes(), "POSTNET Disable command"),

    // JPN(Customer Barcode)
    JPN_CUSTOMER_BARCODE_SINGLE("D5R".getBytes(), "JPN(Customer Barcode) Single command"),
    JPN_CUSTOMER_BARCODE_MULTIPLE("D5P".getBytes(), "JPN(Customer Barcode) Multiple command"),
    JPN_CUSTOMER_BARCODE_DISABLE("D5Q".getBytes(), "JPN(Customer Barcode) Disable command"),

    // GS1 DataBar
    GS1_DATABAR_SINGLE("J9BC6".getBytes(), "GS1 DataBar Single command"),
    GS1_DATABAR_MULTIPLE("JXBCI".getBytes(), "GS1 DataBar Multiple command"),
    GS1_DATABAR_DISABLE("SJBCU".getBytes(), "GS1 DataBar Disable command"),

    // GS1 DataBar Limited
    GS1_DATABAR_LIMITED_SINGLE("JJBC6".getBytes(), "GS1 DataBar Limited Single command"),
    GS1_DATABAR_LIMITED_MULTIPLE("JYBCI".getBytes(), "GS1 DataBar Limited Multiple command"),
    GS1_DATABAR_LIMITED_DISABLE("SKBCU".getBytes(), "GS1 DataBar Limited Disable command"),

    // GS1 DataBar Expanded
    GS1_DATABAR_EXPANDED_SINGLE("JKBC6".getBytes(), "GS1 DataBar Expanded Single command"),
    GS1_DATABAR_EXPANDED_MULTIPLE("DRBCI".getBytes(), "GS1 DataBar Expanded Multiple command"),
    GS1_DATABAR_EXPANDED_DISABLE("SLBCU".getBytes(), "GS1 DataBar Expanded Disable command"),

    // Composite GS1 DataBar
    COMPOSITE_GS1_DATABAR_MULTIPLE("BHE".getBytes(), "Composite GS1 DataBar Multiple command"),
    COMPOSITE_GS1_DATABAR_DISABLE("BHF".getBytes(), "Composite GS1 DataBar Disable command"),

    // Composite GS1-128
    COMPOSITE_GS1128_MULTIPLE("BHE".getBytes(), "Composite GS1-128 Multiple command"),
    COMPOSITE_GS1128_DISABLE("BHF".getBytes(), "Composite GS1-128 Disable command"),

    // Composite EAN
    COMPOSITE_EAN_MULTIPLE("D1V".getBytes(), "Composite EAN Multiple command"),
    COMPOSITE_EAN_DISABLE("D1W".getBytes(), "Composite EAN Disable command"),

    // Composite UPC
    COMPOSITE_UPC_MULTIPLE("D1V".getBytes(), "Composite UPC Multiple command"),
    COMPOSITE_UPC_DISABLE("D1W".getBytes(), "Composite UPC Disable command"),

    // 2D
    // PDF417
    PDF417_SINGLE("BC3".getBytes(), "PDF417 Single command"),
    PDF417_MULTIPLE("BCF".getBytes(), "PDF417 Multiple command"),
    PDF417_DISABLE("BCR".getBytes(), "PDF417 Disable command"),

    // Micro PDF417
    MICRO_PDF417_SINGLE("BC4".getBytes(), "Micro PDF417 Single command"),
    MICRO_PDF417_MULTIPLE("BCG".getBytes(), "Micro PDF417 Multiple command"),
    MICRO_PDF417_DISABLE("BCS".getBytes(), "Micro PDF417 Disable command"),

    // Codablock F
    CODABLOCKF_SINGLE("D4R".getBytes(), "Codablock F Single command"),
    CODABLOCKF_MULTIPLE("D4P".getBytes(), "Codablock F Multiple command"),
    CODABLOCKF_DISABLE("D4Q".getBytes(), "Codablock F Disable command"),

    // QR Code
    QRCODE_SINGLE("BC1".getBytes(), "QR Code Single command"),
    QRCODE_MULTIPLE("BCD".getBytes(), "QR Code Multiple command"),
    QRCODE_DISABLE("BCP".getBytes(), "QR Code Disable command"),

    // Micro QR Code
    MICRO_QR_SINGLE("D38".getBytes(), "Micro QR Single command"),
    MICRO_QR_MULTIPLE("D2U".getBytes(), "Micro QR Multiple command"),
    MICRO_QR_DISABLE("D2V".getBytes(), "Micro QR Disable command"),

    // Data Matrix(ECC 200)
    DATA_MATRIX_ECC200_SINGLE("BC0".getBytes(), "Data Matrix(ECC 200) Single command"),
    DATA_MATRIX_ECC200_MULTIPLE("BCC".getBytes(), "Data Matrix(ECC 200) Multiple command"),
    DATA_MATRIX_ECC200_DISABLE("BCO".getBytes(), "Data Matrix(ECC 200) Disable command"),

    // Data Matrix(ECC 000-140)
    DATA_MATRIX_ECC000_140_SINGLE("BG2".getBytes(), "Data Matrix(ECC 000-140) Single command"),
    DATA_MATRIX_ECC000_140_MULTIPLE("BG0".getBytes(), "Data Matrix(ECC 000-140) Multiple command"),
    DATA_MATRIX_ECC000_140_DISABLE("BG1".getBytes(), "Data Matrix(ECC 000-140) Disable command"),

    // Aztec Code
    AZTEC_CODE_SINGLE("BC5".getBytes(), "Aztec Code Single command"),
    AZTEC_CODE_MULTIPLE("BCH".getBytes(), "Aztec Code Multiple command"),
    AZTEC_CODE_DISABLE("BCT".getBytes(), "Aztec Code Disable command"),

    // Aztec Runes
    AZTEC_RUNES_SINGLE("BF4".getBytes(), "Aztec Runes Single command"),
    AZTEC_RUNES_MULTIPLE("BF2".getBytes(), "Aztec Runes Multiple command"),
    AZTEC_RUNES_DISABLE("BF3".getBytes(), "Aztec Runes Disable command"),

    // Chinese-sensible(HanXin) Code Commands
    CHINESE_SENSIBLE_CODE_SINGLE("D4K".getBytes(), "Chinese-sensible(HanXin) Code Single command"),
    CHINESE_SENSIBLE_CODE_MULTIPLE("D4L".getBytes(), "Chinese-sensible(HanXin) Code Multiple command"),
    CHINESE_SENSIBLE_CODE_DISABLE("D4M".getBytes(), "Chinese-sensible(HanXin) Code Disable command"),

    // Maxi Code
    MAXICODE_SINGLE("BC2".getBytes(), "Maxi Code Single command"),
    MAXICODE_MULTIPLE("BCE".getBytes(), "Maxi Code Multiple command"),
    MAXICODE_DISABLE("BCQ".getBytes(), "Maxi Code Disable command"),


    // Decoder Options
    // 1D
    // UPC
    UPCA(new byte[] { 'C' }, "UPC-A"),
    /**
     * The single-letter symbology codes are declared after every multi-byte command, so a longer
     * command that starts with the same letter is tried first. For example, 'A' followed by '1'
     * parses as UK_PLESSEY_SINGLE rather than EAN8, and 'D','6','C' parses as POSTNET_SINGLE
     * rather than UPCE.
     */
    UPCE(new byte[] { 'D' }, "UPC-E"),

    // EAN-13
    EAN13(new byte[] { 'B' }, "EAN-13"),

    // EAN-8
    EAN8(new byte[] { 'A' }, "EAN-8"),

    // Code 39
    CODE39(new byte[] { 'V' }, "Code"),

    // Codabar
    CODABAR(new byte[] { 'R' }, "Codabar"),

    // Industrial 2 of 5
    INDUSTRIAL_2OF5(new byte[] { 'O' }, "Industrial 2 of 5"),

    // Interleaved 2 of 5
    INTERLEAVED_2OF5(new byte[] { 'N' }, "Interleaved 2 of 5"),

    // S-Code
    SCODE(new byte[] { 'g' }, "S-Code"),

    // Matrix 2 of 5
    MATRIX_2OF5(new byte[] { 'Q' }, "Matrix 2 of 5"),

    // Chinese Post
    CHINESE_POST(new byte[] { 'w' }, "Chinese Post"),

    // IATA
    IATA(new byte[] { 'P' }, "IATA"),

    // MSI/Plessey
    MSI_PLESSEY(new byte[] { 'Z' }, "MSI/Plessey"),

    // Telepen
    TELEPEN(new byte[] { 'd' }, "Telepen"),

    // UK/Plessey
    UK_PLESSEY(new byte[] { 'a' }, "UK/Plessey"),

    // Code 128
    CODE128(new byte[] { 'T' }, "Code 128"),

    // Code 93
    CODE93(new byte[] { 'U' }, "Code 93"),

    // Code 11
    CODE11(new byte[] { 'b' }, "Code 11"),

    // Korean Postal Authority
    KOREAN_POSTAL_AUTHORITY(new byte[] { 'c' }, "Korean Postal Authority"),

    // Intelligent Mail Barcode
    INTELLIGENT_MAIL_BARCODE(new byte[] { '0' }, "Intelligent Mail Bar Code"),

    // POSTNET
    POSTNET(new byte[] { '3' }, "POSTNET"),

    // GS1 Databar
    GS1_DATABAR(new byte[] { 'y' }, "GS1 Databar"),

    // 2D
    // Codablock F
    CODABLOCK_F(new byte[] { 'E' }, "Codablock F"),

    // Data Matrix
    DATA_MATRIX(new byte[] { 't' }, "Data Matrix"),

    // Aztec Code
    AZTEC(new byte[] { 'o' }, "Aztec"),

    // Chinese-sensible Code
    CHINESE_SENSIBLE_CODE(new byte[] { 'e' }, "Chinese Sensible Code"),

    // QR Code
    QR_CODE(new byte[] { 'u' }, "QR Code"),

    // Micro QRCode
    MICRO_QRCODE(new byte[] { 'j' }, "Micro QR Code"),

    // Maxi Code
    MAXI_CODE(new byte[] { 'v' }, "Maxi Code"),

    // PDF417
    PDF417(new byte[] { 'r' }, "PDF417"),

    // Micro PDF417
    MICRO_PDF417(new byte[] { 's' }, "Micro PDF417"),

    // Japanese Post
    JAPANESE_POST(new byte[] { '2' }, "Japanese Post"),

    // Australian Post
    AUSTRALIAN_POST(new byte[] { '4' }, "Australian Post"),

    // Option parameters
    // 1D
    // UPC
    // UPC-A
    UpcALeadingZeroCDTransmission(new byte[] { 0x01 }, "UPC-A Leading zero CD transmission"),
    // UPC-E
    UpcELeadingZeroCDTransmission(new byte[] { 0x02 }, "UPC-E Leading zero CD transmission"),
    // UPC 첨가
    UpcAEConversion(new byte[] { 0x03 }, "UPC-A, E conversion"),
    /**
     * UpcE1Conversion and Ean13CDTransmission below both use the byte 0x04, so parsing that byte
     * always gives UpcE1Conversion, the one declared first.
     */
    UpcE1Conversion(new byte[] { 0x04 }, "UPC-E1 conversion"),

    // EAN 13
    Ean13CDTransmission(new byte[] { 0x04 }, "EAN13 CD transmission"),

    // EAN 8
    Ean8CDTransmission(new byte[] { 0x05 }, "EAN8 CD transmission"),

    // Other
    ISBNConversion(new byte[] { 0x06 }, "ISBN conversion"),
    /**
     * Option parameters are raw single-byte values 0x01 to 0x29, not ASCII text. They all lie
     * below 0x30, the lowest first byte of any text code here ('0'), so they never start a match
     * meant for a letter or digit code.
     */
    ISSNConversion(new byte[] { 0x07 }, "ISSN conversion"),
    ISMNConversion(new byte[] { 0x08 }, "ISMN conversion"),
    EAN13ForcedAddOn1(new byte[] { 0x09 }, "EAN13 forced add-on 1"),
    EAN13ForcedADDON2(new byte[] { 0x0A }, "EAN13 forced add-on 2"),

    // Code 39
    Code39FullAsciiConversion(new byte[] { 0x0B }, "Full ASCII conversion"),
    Code39ItPharmConversion(new byte[] { 0x0C }, "It. Pharm conversion"),
    Code39CDCheck(new byte[] { 0x0D }, "CD check"),
    Code39CDTransmission(new byte[] { 0x0E }, "CD transmission"),
    Code39STSPTransmission(new byte[] { 0x0F }, "ST/SP transmission"),
    Code39LeadingATransmission(new byte[] { 0x10 }, "Leading A transmission"),
    Code39Concatenation(new byte[] { 0x11 }, "Concatenation"),

    // Codabar
    CodabarABCCXConversion(new byte[] { 0x12 }, "ABC, CX conversion"),
    CodabarCDCheck(new byte[] { 0x13 }, "CD check"),
    CodabarCDTransmission(new byte[] { 0x14 }, "CD transmission"),
    CodabarSpaceInsertion(new byte[] { 0x15 }, "Space insertion"),
    CodabarSTSPTransmission(new byte[] { 0x16 }, "ST/SP transmission"),

    // S-Code
    SCodeCDTransmission(new byte[] { 0x17 }, "CD transmission"),
    SCodeCDCheck(new byte[] { 0x18 }, "CD check"),
    SCodeSpaceCheck(new byte[] { 0x19 }, "Space check"),
    SCodeConversion(new byte[] { 0x1A }, "S-Code conversion"),

    // Code 128
    Code128EAN128Conversion(new byte[] { 0x1B }, "EAN128 conversion"),
    Code128Concatenation(new byte[] { 0x1C }, "Concatenation"),

    // IATA
    IATACDCheck(new byte[] { 0x1D }, "CD check"),
    IATACDTransmission(new byte[] { 0x1E }, "CD transmission"),

    // MSI/Plessey
    MSICDCheck(new byte[] { 0x1F }, "CD check"),
    MSICDTransmission(new byte[] { 0x20 }, "CD transmission"),

    // UK/Plessey
    UKCDTransmission(new byte[] { 0x21 }, "CD transmission"),
    UKSpaceInsertion(new byte[] { 0x22 }, "Space insertion"),
    UKXConversion(new byte[] { 0x23 }, "X conversion"),

    // Telepen
    TelepenConversionOutputMode(new byte[] { 0x24 }, "Conversion output mode"),

    // Code 11
    Code11CDCheck(new byte[] { 0x25 }, "CD check"),
    Code11CDTransmission(new byte[] { 0x26 }, "CD transmission"),

    // Korean Postal Authority
    KoreanPostalCDTransmission(new byte[] { 0x27 }, "CD transmission"),
    KoreanPostalTransmitDash(new byte[] { 0x28 }, "Transmit dash"),
    KoreanPostalUpsideDownReading(new byte[] { 0x29 }, "Upside down reading"),

    /**
     * Four ASCII 'F' bytes. No other constant's code begins with 'F', so no earlier constant can
     * shadow this one during parsing; it is declared last only because the constant list ends
     * here.
     */
    END_OF_COMMAND("FFFF".getBytes(), "End of command");

    /**
     * Bytes written for this constant by toBytes(OpticonParamName[]) and compared byte by byte in
     * valueOf; every caller of toBytes() gets this same array.
     */
    private final byte[] commandBytes;
    /**
     * Human-readable label returned by toString; several constants share a label such as "CD
     * check".
     */
    private final String description;

    /**
     * Keeps the given array itself rather than a copy; each array is created inline in the
     * constant list, so no other code holds it at construction time.
     */
    private OpticonParamName(byte[] commandBytes, String description) {
        this.commandBytes = commandBytes;
        this.description = description;
    }

    /**
     * Returns the label, not the constant name, so passing toString output to the built-in
     * Enum.valueOf(String), which looks up by name, fails for these constants.
     */
    @Override
    public String toString() {
        return this.description;
    }

    /**
     * Returns the stored array, not a copy. A caller that writes into it changes this constant's
     * code for all later encoding and for matching in valueOf and parseFrom, so callers must treat
     * it as read-only.
     */
    public byte[] toBytes() {
        return this.commandBytes;
    }

    /**
     * Overloads the built-in name lookup with a byte lookup. It returns the first constant whose
     * entire code equals the bytes starting at start, or null. For buffer "A9" at start 0,
     * ALL_CODES_SINGLE fails on '0' versus '9', and TELEPEN_SINGLE "A9" is the first full match.
     */
    public static OpticonParamName valueOf(byte[] buffer, int start) {
        OpticonParamName[] opticonParamNames = OpticonParamName.values();
        // values() is in declaration order, which is what makes the earliest declared constant win
        // when codes repeat or one code starts another.
        for (OpticonParamName opticonParamName : opticonParamNames) {
            byte[] sourceBytes = opticonParamName.toBytes();
            boolean match = true;
            // Every byte of the candidate's code is compared with no early break; a single
            // mismatch or missing byte leaves match false for the rest of the loop.
            for (int i = 0; i < sourceBytes.length; i++) {
                // Bytes past the end of the buffer count as a mismatch instead of being read. With
                // buffer {'W'} and start 0, "WC" needs index 1, which is out of range, so
                // ENABLE_ACKNACK is rejected.
                if ((start + i) < buffer.length)
                    match &= (sourceBytes[i] == buffer[start + i]);
                else
                    match = false;
            }

            // Only a candidate with all bytes present and equal gets here; the loop stops at the
            // first such constant.
            if (match)
                return opticonParamName;
        }

        // Returned when nothing matches, including when start is at or past the end of the buffer,
        // because every code is at least one byte long and its first byte then fails the bounds
        // check.
        return null;
    }

    /**
     * Joins the codes of the given constants, in array order, into one new array with no
     * separators. Decoding relies on each code's own length to split them again.
     */
    public static byte[] toBytes(OpticonParamName[] opticonParamNames) {
        // A null or empty input gives null, not an empty array, so callers must check for null
        // before sending or measuring the result.
        if (opticonParamNames == null || opticonParamNames.length == 0)
            return null;

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // OutputStream.write(byte[]) declares IOException, which forces this try block, but
        // ByteArrayOutputStream writes to memory and does not throw it, so the null return below
        // is not reached in practice.
        try {
            for (OpticonParamName opticonParamName : opticonParamNames)
                baos.write(opticonParamName.toBytes());
        } catch (IOException e) {
            return null;
        }

        // For {ENABLE_ACKNACK, UPCA} the result is the three bytes 'W','C','C'. parseFrom turns
        // these back into the same two constants, because no constant declared earlier matches
        // "WC" or 'C'.
        return baos.toByteArray();
    }

    /**
     * Splits a byte stream into constants by repeated first-match lookups. Bytes that start no
     * code are dropped without notice, so the result can be shorter than the stream suggests, and
     * an empty buffer gives an empty array.
     */
    public static OpticonParamName[] parseFrom(byte[] buffer) {
        List<OpticonParamName> outList = new ArrayList<OpticonParamName>();
        int i = 0;
        // Each pass either consumes a whole matched code or skips one byte, so i always grows and
        // the loop ends even on a buffer of unknown bytes.
        while (i < buffer.length) {
            OpticonParamName opticonParamName = OpticonParamName.valueOf(buffer, i);
            if (opticonParamName != null) {
                // Advances past the full length of the matched code, so its inner bytes are never
                // tried as the start of another code. After "D6C" the scan resumes after 'C', not
                // at '6'.
                i += opticonParamName.toBytes().length;
                outList.add(opticonParamName);
            } else {
                // An unmatched byte is skipped alone, so the scan resynchronises on the next byte
                // and may find a code inside what was meant as data.
                i += 1;
            }
        }

        // Trace for 'W','C',0x01,'F','F','F','F': ENABLE_ACKNACK at 0 moves i to 2,
        // UpcALeadingZeroCDTransmission at 2 moves i to 3, and END_OF_COMMAND at 3 moves i to 7.
        // The result holds those three constants in stream order.
        return outList.toArray(new OpticonParamName[0]);
    }
}
