/*
 * Maps UPC composite linking modes to byte codes 0 to 2 and back.
 */
package com.jaldetor.lib.barcode.vendor.motorola.type;

public enum UpcCompositeMode {
    UpcNeverLinked(0x00, "UPC Never Linked"),
    UpcAlwaysLinked(0x01, "UPC Always Linked"),
    AutodiscriminateUpcComposites(0x02, "Autodiscriminate UPC Composites")
    ;

    private final byte code;
    private final String description;

    private UpcCompositeMode(int code, String description) {
        this.code = (byte) code;
        this.description = description;
    }
    public byte getCode() { return code; }

    public String toString() { return description; }

    /**
     * Overloads the compiler-generated valueOf(String) by parameter type, so a byte argument
     * reaches this code lookup while a String still means the constant name.
     */
    public static UpcCompositeMode valueOf(byte code) {
        for (UpcCompositeMode val : values()) {
            if (val.getCode() == code) {
                return val;
            }
        }
        // Unmatched bytes give UpcAlwaysLinked, not the constant for 0x00.
        return UpcAlwaysLinked;
    }
}
