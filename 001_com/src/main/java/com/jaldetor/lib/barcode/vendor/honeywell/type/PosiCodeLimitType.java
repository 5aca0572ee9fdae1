/*
 * Defines three Posi Code limit settings with codes 0 to 2. The constant names are short, while
 * the labels spell out each setting.
 */
package com.jaldetor.lib.barcode.vendor.honeywell.type;

public enum PosiCodeLimitType {
    AB(0, "A and B On"),
    A(1, "A and B and Limited A On"),
    B(2, "A and B and Limited B On");

    private final int code;
    private final String label;

    private PosiCodeLimitType(int code, String label) {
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
     * An unmatched code returns B, the same result as code 2.
     */
    public static PosiCodeLimitType valueOf(int code) {
        for (PosiCodeLimitType value : values()) {
            if (value.getCode() == code) {
                return value;
            }
        }
        return B;
    }
}
