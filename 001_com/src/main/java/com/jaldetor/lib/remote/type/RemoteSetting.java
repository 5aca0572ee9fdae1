/*
 * Integer keys identifying a barcode scan-mode setting and two RFID settings.
 */
package com.jaldetor.lib.remote.type;

public class RemoteSetting {
    public static final int BARCODE_SCAN_MODE = 10;
    public static final int RFID_INVENTORY_MODE = 20;
    public static final int RFID_POWER = 21;
}
