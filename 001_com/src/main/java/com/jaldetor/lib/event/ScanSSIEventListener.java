/*
 * Callback for an SSI scanner, which reports either decoded barcodes or scanner event types.
 */
package com.jaldetor.lib.event;

import com.jaldetor.lib.barcode.vendor.motorola.type.SSIBarcodeType;
import com.jaldetor.lib.barcode.vendor.motorola.type.SSIEventType;

public interface ScanSSIEventListener {
    void onScannerEvent(SSIBarcodeType codeType, char id, String barcode);
    void onScannerEvent(SSIEventType eventType);
}
