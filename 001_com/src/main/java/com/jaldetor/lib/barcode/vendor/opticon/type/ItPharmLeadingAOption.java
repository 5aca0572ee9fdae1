/*
 * Chooses whether a leading A is sent for It.Pharm, coded "DA" and "DB"; fromCode decodes received
 * bytes to a constant and getCode encodes the other way.
 */
package com.jaldetor.lib.barcode.vendor.opticon.type;

import java.util.Arrays;

public enum ItPharmLeadingAOption {

	NotTransmitLeadingAForItPharm("DA".getBytes(), "Not transmit leading A for It.Pharm"),
    TransmitLeadingAForItPharm("DB".getBytes(), "Transmit leading A for It.Pharm");

    private final byte[] code;
    private final String description;

    private ItPharmLeadingAOption(byte[] code, String description) {
        this.code = code;
        this.description = description;
    }

    @Override
    public String toString() {
        // Returns the label, not the constant name, which Enum.valueOf would need.
        return description;
    }

    public byte[] getCode() {
        return this.code;
    }

    public static ItPharmLeadingAOption fromCode(byte[] code) {
    	ItPharmLeadingAOption[] options = values();
        int length = options.length;

        for (int i = 0; i < length; ++i) {
        	ItPharmLeadingAOption option = options[i];
            if (Arrays.equals(option.code, code)) {
                return option;
            }
        }

        // Any other input, for example "DC" or null, decodes as NotTransmitLeadingAForItPharm, the
        // first constant.
        return NotTransmitLeadingAForItPharm;
    }

}
