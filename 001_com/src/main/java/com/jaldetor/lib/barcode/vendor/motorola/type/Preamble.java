/*
 * Maps the preamble settings to byte codes 0x00 to 0x02 and to labels, with a lookup from a code
 * back to a setting.
 */
package com.jaldetor.lib.barcode.vendor.motorola.type;

public enum Preamble {
    NoPreamble(0x00, "No Preamble"),
    SystemCharacter(0x01, "System Character"),
    SystemCharacterCountryCode(0x02, "System Character & Country Code");

    private final byte code;
    private final String label;

    Preamble(int code, String label) {
        this.code = (byte) code;
        this.label = label;
    }

    public byte getCode() {
        return this.code;
    }

    @Override
    public String toString() {
        return this.label;
    }

    public static Preamble valueOf(byte code) {
        for (Preamble type : Preamble.values()) {
            if (type.getCode() == code) {
                return type;
            }
        }
        // Unmatched bytes yield SystemCharacter (0x01), not NoPreamble (0x00). For example,
        // valueOf((byte) 0x03) returns SystemCharacter.
        return SystemCharacter;
    }

}
