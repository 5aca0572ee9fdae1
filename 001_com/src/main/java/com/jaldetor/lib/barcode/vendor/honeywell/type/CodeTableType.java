/*
 * Lists the code table choices with codes 0 to 3 and labels. fromCode turns a code back into a
 * constant.
 */
package com.jaldetor.lib.barcode.vendor.honeywell.type;

public enum CodeTableType {
    BarOutput(0, "Bar Output"),
    NumericNTable(1, "Numeric N Table"),
    AlphanumericCTable(2, "Alphanumeric C Table"),
    CombinationNandCTables(3, "Combination N and C Tables");

    private final int code;
    private final String label;

    private CodeTableType(int code, String label) {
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
        return this.label;
    }

    /**
     * Named fromCode, so the built-in valueOf(String) remains the lookup by constant name. An
     * unknown code, such as 7, returns BarOutput.
     */
    public static CodeTableType fromCode(int code) {
        for (CodeTableType value : values()) {
            if (value.getCode() == code) {
                return value;
            }
        }
        return BarOutput;
    }
}
