/*
 * Enumerates MSI check-character options with codes 0 to 6 and labels. valueOf(int) maps a code to
 * its option.
 */
package com.jaldetor.lib.barcode.vendor.honeywell.type;

public enum MSICheckCharType {
    /**
     * Labels contain typographic apostrophes (U+2019) rather than ASCII ones, so toString output
     * is not plain ASCII.
     */
    ValidateType10ButDontTransmit(0, "Validate Type 10, but Don’t Transmit"),
    ValidateType10AndTransmit(1, "Validate Type 10 and Transmit"),
    Validate2Type10CharsButDontTransmit(2, "Validate 2 Type 10 Chars, but Don’t Transmit"),
    Validate2Type10CharsAndTransmit(3, "Validate 2 Type 10 Chars and Transmit"),
    ValidateType11ThenType10CharButDontTransmit(4, "Validate Type 11 then Type 10 Char, but Don’t Transmit"),
    ValidateType11ThenType10CharAndTransmit(5, "Validate Type 11 then Type 10 Char and Transmit"),
    DisableMSICheckCharacters(6, "Disable MSI Check Characters");

    private final int code;
    private final String label;

    private MSICheckCharType(int code, String label) {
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
     * Falls back to ValidateType10ButDontTransmit for unknown codes, so valueOf(7) returns the
     * same constant as valueOf(0). Code 6 gives DisableMSICheckCharacters.
     */
    public static MSICheckCharType valueOf(int code) {
        for (MSICheckCharType value : values()) {
            if (value.getCode() == code) {
                return value;
            }
        }
        return ValidateType10ButDontTransmit;
    }
}
