/*
 * Device connection states that a reader or scanner reports as integer codes, mapped to constants
 * by declaration order.
 */
package com.jaldetor.lib.event;

public enum DeviceEvent {
    UNKNOWN,
    CONNECTED,
    DISCONNECTED,
    USB_CHARGING_ENABLED;

    /**
     * Matches the code against each constant's ordinal: from(2) gives DISCONNECTED, while from(7)
     * or from(-1) falls back to UNKNOWN. Reordering the constants changes this mapping.
     */
    public static DeviceEvent from(int status) {
        for (DeviceEvent state : DeviceEvent.values()) {
            if (state.ordinal() == status) {
                return state;
            }
        }

        return DeviceEvent.UNKNOWN;
    }
}
