/*
 * Callback that receives a decoded 2D barcode together with its symbology type.
 */
package com.jaldetor.lib.event;

import com.jaldetor.lib.barcode.vendor.honeywell.type.Barcode2dType;

public interface Scan2dEventListener {
    void onScannerEvent(Barcode2dType codeType, String barcode);
}
