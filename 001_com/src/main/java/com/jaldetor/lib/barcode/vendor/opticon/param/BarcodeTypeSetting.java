/*
 * Pairs one barcode type with an on/off flag; the type is fixed at construction while setEnabled
 * can change the flag.
 */
package com.jaldetor.lib.barcode.vendor.opticon.param;

import com.jaldetor.lib.barcode.vendor.opticon.type.OpticonBarcodeType;

public class BarcodeTypeSetting {
    private final OpticonBarcodeType barcodeType;
    private boolean enabled;

    /**
     * A setting made without a flag starts disabled.
     */
    public BarcodeTypeSetting(OpticonBarcodeType barcodeType) {
        this.barcodeType = barcodeType;
        this.enabled = false;
    }

    public BarcodeTypeSetting(OpticonBarcodeType barcodeType, boolean enabled) {
        this.barcodeType = barcodeType;
        this.enabled = enabled;
    }

    public OpticonBarcodeType getBarcodeType() {
        return barcodeType;
    }

    public boolean isEnabled() { return enabled; }

    public void setEnabled(boolean enabled) { this.enabled = enabled; }

    /**
     * Compares with ==, so it is true only when both refer to the same object, and a null argument
     * matches only a setting built with a null type.
     */
    public boolean isType(OpticonBarcodeType barcodeType) {
        if (this.barcodeType == barcodeType) {
            return true;
        }
        return false;
    }
}
