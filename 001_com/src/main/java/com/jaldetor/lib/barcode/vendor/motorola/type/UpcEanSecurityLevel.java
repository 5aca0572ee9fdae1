/*
 * Maps security levels to byte codes 0 to 3; the byte valueOf overload scans values() and returns
 * Level0 when no code matches, so 4 and -1 both come back as Level0.
 */
package com.jaldetor.lib.barcode.vendor.motorola.type;

public enum UpcEanSecurityLevel {
    Level0(0, "UPC/EAN Security Level 1"),
    Level1(1, "UPC/EAN Security Level 2"),
    Level2(2, "UPC/EAN Security Level 3"),
    Level3(3, "UPC/EAN Security Level 4")
    ;

    private final byte code;
    private final String description;

    private UpcEanSecurityLevel(int code, String description) {
        this.code = (byte) code;
        this.description = description;
    }
    public byte getCode() { return code; }

    /**
     * Returns the description text, not the constant name.
     */
    public String toString() { return description; }

    public static UpcEanSecurityLevel valueOf(byte code) {
        for (UpcEanSecurityLevel val : values()) {
            if (val.getCode() == code) {
                return val;
            }
        }
        return Level0;
    }
}
