/*
 * Pairs each capture mode with an integer code and a display label; fromCode turns a numeric code
 * back into a constant by a linear scan of values().
 */
package com.jaldetor.lib.barcode.vendor.honeywell.type;

public enum CaptureMode {
    Decoding(0, "Decoding"),
    Photo(1, "Photo"),
    Manual(2, "Manual");

    private final int code;
    private final String label;

    CaptureMode(int c, String s) {
        code = c;
        label = s;
    }

    public int getCode() {
        return code;
    }

    public String getCodeText() {
        return String.valueOf(code);
    }

    @Override
    public String toString() {
        return label;
    }

    public static CaptureMode fromCode(int code) {
        for (CaptureMode x : values()) {
            if (x.getCode() == code)
                return x;
        }
        // The fallback is Photo, not the code-0 constant: fromCode(0) returns Decoding, but
        // fromCode(7) returns Photo.
        return Photo;
    }
}
