/*
 * Callback contract through which a scanner delivers barcodes, remote key presses, setting changes
 * and connection state changes.
 */
package com.jaldetor.lib.event;

import com.jaldetor.lib.barcode.type.BarcodeType;

public interface ScannerEventListener {
    void onScannerEvent(BarcodeType codeType, String barcode);
    void onScannerRemoteKeyEvent(int source, int ksy);
    void onScannerRemoteSettingChanged(int settingType, Object settings);
    void onScannerDeviceStateChanged(DeviceEvent state);
}
