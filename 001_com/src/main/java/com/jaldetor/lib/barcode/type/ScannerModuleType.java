/*
 * Identifies scanner module models by an explicit integer code rather than by position, so codes
 * stay stable when constants are reordered and can leave gaps, as REMOTE does with 50.
 */
package com.jaldetor.lib.barcode.type;

public enum ScannerModuleType {
    NONE            (0, "NONE"),
    BC1D955M        (1, "BC1D955M"),
    BC2D5X80I       (2, "BC2D5X80I"),
    BC2D4710M       (3, "BC2D4710M"),
    BC2D4710S       (4, "BC2D4710S"),
    BC2DMDI3x00     (5, "BC2DMDI3x00"),
    BC2DN3600       (6, "BC2DN3600"),
    REMOTE          (50, "REMOTE"),
    ;

    private final int code;
    private final String description;

    ScannerModuleType(int code, String description) {
        this.code = code;
        this.description = description;
    }

    public int getCode() {
        return code;
    }

    @Override
    public String toString() {
        return description;
    }

    /**
     * Matches the code, not the ordinal. valueOf(50) returns REMOTE, while an unlisted code such
     * as 7 falls back to NONE instead of null.
     */
    public static ScannerModuleType valueOf(int code) {
        for (ScannerModuleType type : values()) {
            if (type.getCode() == code) {
                return type;
            }
        }
        return NONE;
    }
}
