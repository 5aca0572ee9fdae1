/*
 * Integer codes for the kinds of events an RFID reader reports.
 */
package com.jaldetor.lib.event;

public class ReaderEvent {
    public static final int EVENT_TAG_DATA = 1;
    public static final int EVENT_DEVICE_STATE = 2;
    public static final int EVENT_KEY_EVENT = 3;
}
