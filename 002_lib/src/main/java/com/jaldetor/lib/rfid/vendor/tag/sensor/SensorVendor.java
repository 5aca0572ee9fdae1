/*
 * Vendors that SensorReader can create a vendor reader for.
 */
package com.jaldetor.lib.rfid.vendor.tag.sensor;

public enum SensorVendor {
    RFMICRON,
    FARSENSE
}
