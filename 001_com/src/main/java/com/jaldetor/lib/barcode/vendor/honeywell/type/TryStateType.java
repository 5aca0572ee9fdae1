/*
 * Defines the Off, On and Required states with codes 0 to 2 and labels. On's label reads "On/Not
 * Required".
 */
package com.jaldetor.lib.barcode.vendor.honeywell.type;

public enum TryStateType {
    Off(0, "Off"),
    On(1, "On/Not Required"),
    Required(2, "Required");

    private final int code;
    private final String label;

    private TryStateType(int code, String label) {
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
     * Unmatched codes return Off, so valueOf(3) gives the same result as valueOf(0).
     */
    public static TryStateType valueOf(int code) {
        for (TryStateType value : values()) {
            if (value.getCode() == code) {
                return value;
            }
        }
        return Off;
    }
}
