/*
 * Maps each case conversion option to the ASCII command bytes that select it and to a readable
 * label. fromCode turns received bytes back into an option.
 */
package com.jaldetor.lib.barcode.vendor.opticon.type;

import androidx.annotation.NonNull;

import java.util.Arrays;

public enum CaseConversionSetting {
    NoCaseConversion("YZ".getBytes(), "No case conversion"),
    ConvertToUpperCase("YW".getBytes(), "Convert to upper case"),
    ConvertToLowerCase("YX".getBytes(), "Convert to lower case"),
    ExchangeCase("YY".getBytes(), "Exchange case"),
    ;

    private final byte[] code;
    private final String description;

    CaseConversionSetting(@NonNull byte[] code, @NonNull String description) {
        this.code = code;
        this.description = description;
    }

    /**
     * Returns the label instead of the constant name, so string concatenation and list displays
     * show the readable text.
     */
    @NonNull
    @Override
    public String toString() {
        return description;
    }

    public byte[] getCode() {
        return code;
    }

    @NonNull
    public static CaseConversionSetting fromCode(@NonNull byte[] code) {
        for (CaseConversionSetting type : CaseConversionSetting.values()) {
            if (Arrays.equals(type.code, code)) {
                return type;
            }
        }

        // An unmatched array, including an empty one, falls back to NoCaseConversion.
        // Arrays.equals needs equal length, so a lone "Y" byte matches nothing.
        return NoCaseConversion;
    }
}
