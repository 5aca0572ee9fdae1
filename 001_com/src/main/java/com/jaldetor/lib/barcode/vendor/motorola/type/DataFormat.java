/*
 * Lists the eight orderings of prefix, data and two suffixes with byte codes 0x00 to 0x07;
 * fromCode turns a byte back into one of them by linear search and defaults to plain Data.
 */
package com.jaldetor.lib.barcode.vendor.motorola.type;

public enum DataFormat {
    /**
     * The codes read as bits: 0x04 adds the prefix, 0x01 adds suffix 1 and 0x02 adds suffix 2, so
     * 0x05 is PrefixDataSuffix1.
     */
    Data(0x00, "Data"),
    DataSuffix1(0x01, "Data Suffix1"),
    DataSuffix2(0x02, "Data Suffix2"),
    DataSuffix1Suffix2(0x03, "Data Suffix1 Suffix2"),
    PrefixData(0x04, "Prefix Data"),
    PrefixDataSuffix1(0x05, "Prefix Data Suffix1"),
    PrefixDataSuffix2(0x06, "Prefix Data Suffix2"),
    PrefixDataSuffix1Suffix2(0x07, "Prefix Data Suffix1 Suffix2")
    ;

    private final byte code;
    private final String description;

    private DataFormat(int code, String description) {
        this.code = (byte) code;
        this.description = description;
    }
    public byte getCode() { return code; }

    public String toString() { return description; }

    public static DataFormat fromCode(byte code) {
        for (DataFormat val : values()) {
            if (val.getCode() == code) {
                return val;
            }
        }
        return Data;
    }
}
