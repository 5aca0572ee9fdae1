/*
 * Maps each SSI parameter to the bytes that identify it on the wire. toBytes uses them to build
 * requests, and valueOf uses them to recognise parameters in a decoder's answer. valueOf walks the
 * constants in declaration order and returns the first match, so of each pair sharing bytes only
 * the earlier constant is ever found. Apart from those pairs, no constant's bytes form a leading
 * part of another's, since no one-byte number reaches 0xF0 and every longer one starts at 0xF0 or
 * above.
 */
package com.jaldetor.lib.barcode.vendor.motorola.param;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * SSI parameter numbers, each with its wire bytes and a readable description. Numbers below 0xF0
 * take one byte; 256..1279 take two, {0xF0 + ((n - 256) >> 8), (n - 256) & 0xFF}; larger ones take
 * three, {0xF8, n >> 8, n & 0xFF}. Two pairs of constants share their bytes, because one SSI
 * parameter is read under both names: RedundancyLevel and LinearCodeTypeSecurityLevels, and
 * SecurityLevel and UPC_EAN_SecurityLevel.
 */
public enum SSIParamName {
    /**
     * One-byte numbers below 0xF0 are sent as they are.
     */
    BeeperVolume(new byte[] { (byte) 0x8C }, "Beeper Volume"),
    BeeperTone(new byte[] { (byte) 0x91 }, "Beeper Tone"),
    /**
     * Two-byte form: F1 91 means n - 256 = 0x191, so n is 657.
     */
    BeeperFrequencyAdjustment(new byte[] { (byte) 0xF1, (byte) 0x91 }, "Beeper Frequency Adjustment"),
    LaserOnTime(new byte[] { (byte) 0x88 }, "Laser On Time"),
    AimDuration(new byte[] { (byte) 0xED }, "Aim Duration"),
    TimeoutBetweenSameSymbol(new byte[] { (byte) 0x89 }, "Timeout Between Decodes, Same Symbol"),
    HostSerialResponseTimeout(new byte[] { (byte) 0x9B }, "Host Serial Response Timeout"),
    HostCharacterTimeout(new byte[] { (byte) 0xEF }, "Host Character Timeout"),
    ScanAngle(new byte[] { (byte) 0xBF }, "Scan Angle"),
    PowerMode(new byte[] { (byte) 0x80 }, "Power Mode"),
    TriggerMode(new byte[] { (byte) 0x8A }, "Trigger Mode"),
    /**
     * Values below 0x80 appear without a cast; the (byte) cast is needed only from 0x80 up, beyond
     * Java's signed byte range.
     */
    BeepAfterGoodDecode(new byte[] { 0x38 }, "Beep After Good Decode"),
    TransmitNoReadMessage(new byte[] { 0x5E }, "Transmit No Read Message"),
    ParameterScanning(new byte[] { (byte) 0xEC }, "Parameter Scanning"),
    BidirectionalRedundancy(new byte[] { 0x43 }, "Bi-directional Redundancy"),
    Fuzzy1DProcessing(new byte[] { (byte) 0xF1, 0x02 }, "Fuzzy 1D Processing"),
    MobilePhoneDisplayMode(new byte[] { (byte) 0xF1, (byte) 0xCC }, "Mobile Phone/Display Mode"),
    TimeDelayToLowPowerMode(new byte[] { (byte) 0x92 }, "Time Delay to Low Power Mode"),
    IlluminationPowerLevel(new byte[] { (byte) 0xF1, (byte) 0xFC }, "Illumination Power Level"),
    UPC_A(new byte[] { 0x01 }, "UPC-A"),
    UPC_E(new byte[] { 0x02 }, "UPC-E"),
    UPC_E1(new byte[] { 0x0C }, "UPC-E1"),
    EAN_8(new byte[] { 0x04 }, "EAN-8/JAN 8"),
    EAN_13(new byte[] { 0x03 }, "EAN-13/JAN 13"),
    BOOKLAND_EAN(new byte[] { 0x53 }, "Bookland EAN"),
    Transmit_UPC_A_CheckDigit(new byte[] { 0x28 }, "Transmit UPC-A Check Digit"),
    Transmit_UPC_E_CheckDigit(new byte[] { 0x29 }, "Transmit UPC-E Check Digit"),
    Transmit_UPC_E1_CheckDigit(new byte[] { 0x2A }, "Transmit UPC-E1 Check Digit"),
    UPC_A_Preamble(new byte[] { 0x22 }, "UPC-A Preamble"),
    UPC_E_Preamble(new byte[] { 0x23 }, "UPC-E Preamble"),
    UPC_E1_Preamble(new byte[] { 0x24 }, "UPC-E1 Preamble"),
    Convert_UPC_E_To_A(new byte[] { 0x25 }, "Convert UPC-E to A"),
    Convert_UPC_E1_To_A(new byte[] { 0x26 }, "Convert UPC-E1 to A"),
    EAN_8_ZeroExtend(new byte[] { 0x27 }, "EAN-8/JAN-8 Extend"),
    UCC_CouponExtendedCode(new byte[] { 0x55 }, "UCC Coupon Extended Code"),
    /**
     * 0xE0 is below 0xF0, so it still takes the one-byte form.
     */
    Convert_EAN_8_To_EAN_13_Type(new byte[] { (byte) 0xE0 }, "Convert EAN-8 to EAN-13 Type"),
    ISSN_EAN(new byte[] { (byte) 0xF1, 0x69 }, "ISSN EAN"),
    Decode_UPC_EAN_Supplementals(new byte[] { 0x10 }, "Decode UPC/EAN Supplementals"),
    Decode_UPC_EAN_SupplementalRedundancy(new byte[] { 0x50 }, "Decode UPC/EAN Supplemental Redundancy"),
    /**
     * Shares 0x4D with SecurityLevel and is declared first, so valueOf always returns this one for
     * 0x4D.
     */
    UPC_EAN_SecurityLevel(new byte[] { 0x4D }, "UPC/EAN Security Level"),
    /**
     * Never returned by valueOf; it can only be used by name, and toBytes gives the same 0x4D.
     */
    SecurityLevel(new byte[] { 0x4D }, "Security Level"),
    CODE128(new byte[] { 0x08 }, "Code 128"),
    UCC_EAN_128(new byte[] { 0x0E }, "UCC/EAN-128"),
    ISBT128(new byte[] { 0x54 }, "ISBT 128"),
    ISBT_Concatenation(new byte[] { (byte) 0xF1, 0x41 }, "ISBT Concatenation"),
    Check_ISBT_Table(new byte[] { (byte) 0xF1, 0x42 }, "Check ISBT Table"),
    ISBT_Concatenation_Redundancy(new byte[] { (byte) 0xDF }, "ISBT Concatenation Redundancy"),
    /**
     * Min and Max constants carry the descriptions "Length 1" and "Length 2", which is what
     * toString shows.
     */
    Code128_Length_Min(new byte[] { (byte) 0xD1 }, "Code 128 Length 1"),
    Code128_Length_Max(new byte[] { (byte) 0xD2 }, "Code 128 Length 2"),
    Code128_Emulation(new byte[] { 0x7B }, "Code 128 Emulation"),
    /**
     * Code 39 is 0x00, so a zero byte in an answer matches this constant.
     */
    CODE39(new byte[] { 0x00 }, "Code 39"),
    Trioptic_Code39(new byte[] { 0x0D }, "Trioptic Code 39"),
    Convert_Code39_To_Code32(new byte[] { 0x56 }, "Convert Code 39 to Code 32"),
    Code32_Prefix(new byte[] { (byte) 0xE7 }, "Code 32 Prefix"),
    Code39_CheckDigitVerification(new byte[] { 0x30 }, "Code 39 Check Digit Verification"),
    Transmit_Code39_CheckDigit(new byte[] { 0x2B }, "Transmit Code 39 Check Digit"),
    Code39_Full_ASCII_Conversion(new byte[] { 0x11 }, "Code 39 Full ASCII Conversion"),
    Buffer_Code39(new byte[] { 0x71 }, "Buffer Code 39"),
    Code39_Length_Min(new byte[] { 0x12 }, "Code 39 Length 1"),
    Code39_Length_Max(new byte[] { 0x13 }, "Code 39 Length 2"),
    CODE93(new byte[] { 0x09 }, "Code 93"),
    Code93_Length_Min(new byte[] { 0x1A }, "Code 93 Length 1"),
    Code93_Length_Max(new byte[] { 0x1B }, "Code 93 Length 2"),
    CODE11(new byte[] { 0x0A }, "Code 11"),
    Code11_Length_Min(new byte[] { 0x1C }, "Code 11 Length 1"),
    Code11_Length_Max(new byte[] { 0x1D }, "Code 11 Length 2"),
    Code11_CheckDigitVerification(new byte[] { 0x34 }, "Code 11 Check Digit Verification"),
    Transmit_Code11_CheckDigit(new byte[] { 0x2F }, "Transmit Code 11 Check Digit"),
    I2OF5(new byte[] { 0x06 }, "Interleaved 2 of 5"),
    I2of5_Length_Min(new byte[] { 0x16 }, "Interleaved 2 of 5 Length 1"),
    I2of5_Length_Max(new byte[] { 0x17 }, "Interleaved 2 of 5 Length 2"),
    I2of5_CheckDigitVerification(new byte[] { 0x31 }, "I 2 of 5 Check Digit Verification"),
    Transmit_I2of5_CheckDigit(new byte[] { 0x2C }, "Transmit I 2 of 5 Check Digit"),
    Convert_I2of5_To_EAN_13(new byte[] { 0x52 }, "Convert I 2 of 5 to EAN 13"),
    D2OF5(new byte[] { 0x05 }, "Discrete 2 of 5"),
    D2of5_Length_Min(new byte[] { 0x14 }, "Discrete 2 of 5 Length 1"),
    D2of5_Length_Max(new byte[] { 0x15 }, "Discrete 2 of 5 Length 2"),
    CODABAR(new byte[] { 0x07 }, "Codabar"),
    Codabar_Length_Min(new byte[] { 0x18 }, "Codabar Length 1"),
    Codabar_Length_Max(new byte[] { 0x19 }, "Codabar Length 2"),
    CLSI_Editing(new byte[] { 0x36 }, "CLSI Editing"),
    NOTIS_Editing(new byte[] { 0x37 }, "NOTIS Editing"),
    MSI(new byte[] { 0x0B }, "MSI"),
    MSI_Length_Min(new byte[] { 0x1E }, "MSI Length 1"),
    MSI_Length_Max(new byte[] { 0x1F }, "MSI Length 2"),
    MSI_CheckDigit(new byte[] { 0x32 }, "MSI Check Digits"),
    Transmit_MSI_CheckDigit(new byte[] { 0x2E }, "Transmit MSI Check Digit"),
    MSI_CheckDigitAlgorithm(new byte[] { 0x33 }, "MSI Check Digit Algorithm"),
    /**
     * F0 98: the high part is 0xF0 - 0xF0 = 0, so n - 256 = 0x98 and n is 408.
     */
    CH2OF5(new byte[] { (byte) 0xF0, (byte) 0x98 }, "Chinese 2 of 5"),
    MATRIX_2OF5(new byte[] { (byte) 0xF1, 0x6A }, "Matrix 2 of 5"),
    Matrix2of5_Length_Min(new byte[] { (byte) 0xF1, 0x6B }, "Matrix 2 of 5 Length 1"),
    Matrix2of5_Length_Max(new byte[] { (byte) 0xF1, 0x6C }, "Matrix 2 of 5 Length 2"),
    Matrix2of5_Check_Digit(new byte[] { (byte) 0xF1, 0x6E }, "Matrix 2 of 5 Check Digit"),
    Transmit_Matrix2of5_Check_Digit(new byte[] { (byte) 0xF1, 0x6F }, "Transmit Matrix 2 of 5 Check Digit"),
    KOREA_3OF5(new byte[] { (byte) 0xF1, 0x45 }, "Korean 3 of 5"),
    /**
     * Shares 0x4E with RedundancyLevel and, declared first, is the one valueOf returns.
     */
    LinearCodeTypeSecurityLevels(new byte[] { 0x4E }, "Linear Code Type Security Level"),
    /**
     * Reachable only by name; valueOf stops at LinearCodeTypeSecurityLevels.
     */
    RedundancyLevel(new byte[] { 0x4E }, "Redundancy Level"),
    US_POSTNET(new byte[] { 0x59 }, "US Postnet"),
    US_PLANET(new byte[] { 0x5A }, "US Planet"),
    Transmit_US_Postal_Check_Digit(new byte[] { 0x5F }, "Transmit US Postal Check Digit"),
    UK_POSTAL(new byte[] { 0x5B }, "UK Postal"),
    Transmit_UK_Postal_Check_Digit(new byte[] { 0x60 }, "Transmit UK Postal Check Digit"),
    JAPAN_POSTAL(new byte[] { (byte) 0xF0, 0x22 }, "Japan Postal"),
    AUSTRALIA_POST(new byte[] { (byte) 0xF0, 0x23 }, "Australia Post"),
    Australia_Post_Format(new byte[] { (byte) 0xF1, (byte) 0xCE }, "Australia Post Format"),
    NETHERLANDS_KIX_CODE(new byte[] { (byte) 0xF0, 0x46 }, "Netherlands KIX Code"),
    USPS_4CB_ONECODE_INTELLIGENT_MAIL(new byte[] { (byte) 0xF1, 0x50 }, "USPS 4CB/One Code/Intelligent Mail"),
    UPU_FICS_POSTAL(new byte[] { (byte) 0xF1, 0x63 }, "UPU FICS Postal"),
    RSS_14(new byte[] { (byte) 0xF0, 0x52 }, "GS1 DataBar-14"),
    RSS_LIMITED(new byte[] { (byte) 0xF0, 0x53 }, "GS1 DataBar Limited"),
    RSS_EXPANDED(new byte[] { (byte) 0xF0, 0x54 }, "GS1 DataBar Expanded"),
    Convert_GS1_DataBar_to_UPC_EAN(new byte[] { (byte) 0xF0, (byte) 0x8D }, "Convert GS1 DataBar to UPC/EAN"),
    RSS_Limited_Security_Level(new byte[] { (byte) 0xF1, (byte) 0xD8 }, "GS1 DataBar Limited Security Level"),
    COMPOSITE_CC_C(new byte[] { (byte) 0xF0, 0x55 }, "Composite CC-C"),
    COMPOSITE_CC_AB(new byte[] { (byte) 0xF0, 0x56 }, "Composite CC-A/B"),
    COMPOSITE_TLC_39(new byte[] { (byte) 0xF0, 0x73 }, "Composite TLC-39"),
    UPC_Composite_Mode(new byte[] { (byte) 0xF0, 0x58 }, "UPC Composite Mode"),
    Composite_Beep_Mode(new byte[] { (byte) 0xF0, (byte) 0x8E }, "Composite Beep Mode"),
    GS1_128_Emulation_Mode_for_Composite_Codes(new byte[] { (byte) 0xF0, (byte) 0xAB }, "GS1-128 Emulation Mode for UCC/EAN Composite Codes"),
    PDF417(new byte[] { 0x0F }, "PDF417"),
    MICRO_PDF417(new byte[] { (byte) 0xE3 }, "MicroPDF417"),
    DATA_MATRIX(new byte[] { (byte) 0xF0, 0x24 }, "Data Matrix"),
    QR_CODE(new byte[] { (byte) 0xF0, 0x25 }, "QR Code"),
    MAXI_CODE(new byte[] { (byte) 0xF0, 0x26 }, "MaxiCode"),
    /**
     * F1 3D: n - 256 = 0x13D, so n is 573.
     */
    MICRO_QR(new byte[] { (byte) 0xF1, 0x3D }, "MicroQR"),
    AZTEC(new byte[] { (byte) 0xF1, 0x3E }, "Aztec"),
    /**
     * Three bytes starting 0xF8; valueOf needs all three within the buffer to match.
     */
    HANXIN(new byte[] { (byte) 0xF8, 0x04, (byte) 0x8F }, "Han Xin"),
    Inverse_1D(new byte[] { (byte) 0xF1, 0x4A }, "Inverse 1D"),
    Data_Matrix_Inverse(new byte[] { (byte) 0xF1, 0x4C }, "Data Matrix Inverse"),
    QR_Inverse(new byte[] { (byte) 0xF1, 0x4D }, "QR Inverse"),
    Aztec_Inverse(new byte[] { (byte) 0xF1, 0x4E }, "Aztec Inverse"),
    HanXinInverse(new byte[] { (byte) 0xF8, 0x04, (byte) 0x90 }, "Han Xin Inverse"),
    Decode_Mirror_Image(new byte[] { (byte) 0xF1, 0x19 }, "Decode Mirror Images"),
    Prefix(new byte[] { 0x63 }, "Prefix Value"),
    Suffix1(new byte[] { 0x62 }, "Suffix 1 Value"),
    Suffix2(new byte[] { 0x64 }, "Suffix 2 Value"),
    ScanDataTransmissionFormat(new byte[] { (byte) 0xEB }, "Scan Data Transmission Format"),
    TransmitCodeIDCharacter(new byte[] { 0x2D }, "Transmit Code ID Character"),
    BaudRate(new byte[] { (byte) 0x9C }, "Baud Rate"),
    StopBitSelect(new byte[] { (byte) 0x9D }, "Stop Bit Select"),
    Parity(new byte[] { (byte) 0x9E }, "Parity"),
    SoftwareHandshaking(new byte[] { (byte) 0x9F }, "Software Handshaking"),
    InterchracterDelay(new byte[] { 0x6E }, "Intercharacter Delay"),
    DecodeDataPacketFormat(new byte[] { (byte) 0xEE }, "Decode Data Packet Format"),
    /**
     * F0 00 is the first two-byte number, 256.
     */
    DecodeEvent(new byte[] { (byte) 0xF0, 0x00 }, "Decode Event"),
    BootUpEvent(new byte[] { (byte) 0xF0, 0x02 }, "Boot Up Event"),
    /**
     * Declaration order matters: a new constant sharing bytes with an existing one must come after
     * it if the existing name is to keep winning in valueOf.
     */
    ParameterEvent(new byte[] { (byte) 0xF0, 0x03 }, "Parameter Event");

    /**
     * Compared byte by byte in valueOf(). Every constant has at least one byte.
     */
    private final byte[] paramBytes;
    /**
     * Human-readable text; it plays no part in matching.
     */
    private final String description;

    SSIParamName(byte[] paramBytes, String description) {
        this.paramBytes = paramBytes;
        this.description = description;
    }

    /**
     * Returns the description, not the constant name.
     */
    @Override
    public String toString() {
        // Since toString is overridden, code that needs the constant name must use name();
        // Enum.valueOf(String) still takes the constant name.
        return description;
    }

    /**
     * Returns the stored array itself, not a copy.
     */
    public byte[] toBytes() {
        // A caller that writes into the returned array changes what valueOf matches for every
        // later lookup.
        return paramBytes;
    }

    /**
     * Finds the first constant, in declaration order, whose bytes appear in buffer starting at
     * start. Returns null if nothing matches, including when the bytes would run past the end.
     */
    public static SSIParamName valueOf(byte[] buffer, int start) {
        // values() gives a fresh array each call and the scan is linear, so one lookup may pass
        // over every constant.
        for (SSIParamName name : values()) {
            byte[] nameBytes = name.toBytes();
            // Starts true and is ANDed per byte, so one mismatch anywhere fails the whole
            // constant.
            boolean match = true;
            for (int i = 0; i < nameBytes.length; i++) {
                // Bytes past the buffer's end count as a mismatch, so a parameter cut off at the
                // end of an answer yields null rather than an exception. start must not be
                // negative, or buffer[start + i] would throw.
                if ((start + i) < buffer.length)
                    match &= (nameBytes[i] == buffer[start + i]);
                else
                    match = false;
            }

            // Only the constant's own bytes are compared; whatever follows in the buffer is
            // ignored.
            if (match)
                return name;
        }

        return null;
    }

    /**
     * Concatenates the names' bytes with no separators. A null or empty array gives null.
     */
    public static byte[] toBytes(SSIParamName[] names) {
        // The empty case returns null rather than an empty array, so callers must check for null.
        if (names == null || names.length == 0)
            return null;

        // The output length is the sum of the constants' lengths, 1 to 3 bytes each.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            // Example: {UPC_A, BeeperFrequencyAdjustment} gives 01 F1 91; a null element would
            // throw.
            for (SSIParamName name : names)
                baos.write(name.toBytes());
        } catch (IOException e) {
            return null;
        }

        return baos.toByteArray();
    }
}
