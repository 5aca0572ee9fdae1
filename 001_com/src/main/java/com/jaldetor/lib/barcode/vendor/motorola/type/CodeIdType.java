/*
 * Converts between code-ID modes and their byte codes; fromCode walks values() and treats every
 * unmatched byte as NONE, the constant that 0x00 maps to.
 */
package com.jaldetor.lib.barcode.vendor.motorola.type;

public enum CodeIdType {
    NONE(0x00, "None"),
    AimCodeIdCharacter(0x01, "Aim Code ID Character"),
    SymbolCodeIdCharacter(0x02, "Symbol Code ID Character")
    ;

    private final byte code;
    private final String description;

    private CodeIdType(int code, String description) {
        this.code = (byte) code;
        this.description = description;
    }
    public byte getCode() { return code; }

    public String toString() { return description; }

    public static CodeIdType fromCode(byte code) {
        for (CodeIdType val : values()) {
            if (val.getCode() == code) {
                return val;
            }
        }
        // A result of NONE therefore cannot tell 0x00 apart from an unknown byte such as 0x07.
        return NONE;
    }
}
