/*
 * Holds one tag's status, rssi, phase, data and count in mutable fields behind plain accessors,
 * and clear() resets them so one instance can be reused.
 */
package com.jaldetor.lib.rfid.type;

public class TagInfo {
    private int status = 0;
    private short rssi = 0;
    private short phase = 0;
    private String data = null;
    private int count = 0;

    /**
     * Static and not final, so every instance shares one value that can be reassigned at runtime;
     * it holds 64 zero characters.
     */
    public static String defaultCode = "0000000000000000000000000000000000000000000000000000000000000000";

    public TagInfo() {
    }

    /**
     * Restores each field initializer's value, so a cleared instance matches a fresh one; data
     * becomes null, not empty.
     */
    public void clear() {
        status = 0;
        rssi = 0;
        phase = 0;
        data = null;
        count = 0;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public short getRssi() {
        return rssi;
    }

    public void setRssi(short rssi) {
        this.rssi = rssi;
    }

    public short getPhase() {
        return phase;
    }

    public void setPhase(short phase) {
        this.phase = phase;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
