/*
 * Identifies the attached reader module by a numeric code, with NONE as the fallback for any code
 * it does not know.
 */
package com.jaldetor.lib.rfid.type;

public enum ReaderModuleType {
    NONE(0x00, "NONE"),
    IDRO900MI(0x01, "IDRO900MI"),
    REMOTE(0x32, "REMOTE");

    private int code;
    private String label;

    ReaderModuleType(int code, String label) {
        this.code = code;
        this.label = label;
    }

    public int getCode() {
        return code;
    }

    /**
     * Overloads the enum's built-in valueOf(String) with a lookup by code. An unknown code such as
     * 0x02 returns NONE, never null.
     */
    public static ReaderModuleType valueOf(int code) {
        for (ReaderModuleType type : ReaderModuleType.values()) {
            if (type.getCode() == code) {
                return type;
            }
        }

        return NONE;
    }

    @Override
    public String toString() {
        // Here the label matches the constant name.
        return label;
    }
}
