/*
 * Sensor tag vendors; SensorReader keeps one helper per constant.
 */
package com.jaldetor.lib.rfid.vendor.tag.sensor;

public enum SensorVendor {
    RFMICRON,
    FARSENSE,
    EMMICRON;
}
