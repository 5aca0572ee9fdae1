/*
 * Declares only abstract operations, so every engine driver must supply its own power, connection
 * and availability handling; nothing is shared or implemented here.
 */
package com.jaldetor.lib.barcode.driver;

/**
 * Base of the scan engine drivers: power, link and availability of one engine.
 */
public abstract class BarcodeDevice {
    public abstract void powerOn();
    public abstract void powerOff();

    public abstract boolean connect();
    public abstract void disconnect();
    public abstract boolean isConnected();
    public abstract boolean isAvailable();
}
