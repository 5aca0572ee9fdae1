/*
 * Pairs each image format with an integer code and a display label; fromCode maps a numeric code
 * back to a constant, and getCodeText gives the decimal string, so Bmp yields "8".
 */
package com.jaldetor.lib.barcode.vendor.honeywell.type;

public enum ImageFormat {
    Kim(0, "KIM"),
    Tiff(1, "TIFF binary"),
    TiffG4(2, "TIFF binary group 4, compressed"),
    TiffGray(3, "TIFF grayscale"),
    UncompBinary(4, "Uncompressed Binary"),
    UncompGray(5, "Uncompressed Grayscale"),
    Jpeg(6, "JPEG"),
    Bmp(8, "Bitmap");

    private final int code;
    private final String label;

    ImageFormat(int c, String s) {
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

    /**
     * The codes skip 7, so fromCode(7) matches nothing and returns the Jpeg fallback. Any code
     * above 8 or below 0 does the same.
     */
    public static ImageFormat fromCode(int code) {
        for (ImageFormat x : values()) {
            if (x.getCode() == code)
                return x;
        }
        return Jpeg;
    }
}
