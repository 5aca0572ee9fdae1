/*
 * Callback for an Opticon scanner, which reports either decoded barcodes or a reserved-setting
 * notification.
 */
package com.jaldetor.lib.event;

import com.jaldetor.lib.barcode.vendor.opticon.type.OpticonBarcodeType;
import com.jaldetor.lib.barcode.vendor.opticon.type.ReservedSetting;

public interface ScanOpticonEventListener {
    /**
     * Receives the symbology type, a one-character id and the decoded text.
     */
    void onScannerEvent(OpticonBarcodeType codeType, char id, String barcode);
    void onScannerEvent(ReservedSetting setting);
}
