/*
 * Connection states of the remote link, from unavailable and idle through local app or HID use to
 * one connected state per transport, with a mapper from a zero-based state index.
 */
package com.jaldetor.lib.remote.type;

public class RemoteStatus {
    public static final int STATE_NOT_AVAILABLE = 0;
    public static final int STATE_IDLE = 1;
    public static final int STATE_LOCAL_APP_RUNNING = 2;
    public static final int STATE_LOCAL_HID_RUNNING = 3;
    public static final int STATE_SERIAL_CONNECTED = 4;
    public static final int STATE_USB_CONNECTED = 5;
    public static final int STATE_BLE_CONNECTED = 6;
    public static final int STATE_BT_SPP_CONNECTED = 7;
    public static final int STATE_WIFI_CONNECTED = 8;
    public static final int STATE_WIFI_P2P_CONNECTED = 9;

    // Maps a zero-based connection state to the matching STATE_ constant.
    public static int from(int state) {
        // Starts at STATE_NOT_AVAILABLE so any index without a case keeps that value.
        int such_state = STATE_NOT_AVAILABLE;

        switch (state) {
            // Each index n from 0 to 8 maps to n + 1, e.g. 5 gives STATE_BLE_CONNECTED (6).
            case 0:
                such_state = STATE_IDLE;
                break;

            case 1:
                such_state = STATE_LOCAL_APP_RUNNING;
                break;

            case 2:
                such_state = STATE_LOCAL_HID_RUNNING;
                break;

            case 3:
                such_state = STATE_SERIAL_CONNECTED;
                break;

            case 4:
                such_state = STATE_USB_CONNECTED;
                break;

            case 5:
                such_state = STATE_BLE_CONNECTED;
                break;

            case 6:
                such_state = STATE_BT_SPP_CONNECTED;
                break;

            case 7:
                such_state = STATE_WIFI_CONNECTED;
                break;

            case 8:
                such_state = STATE_WIFI_P2P_CONNECTED;
                break;

            // Negative inputs and inputs of 9 or above return STATE_NOT_AVAILABLE (0), which no
            // index from 0 to 8 produces.
            default:
                break;
        }

        return such_state;
    }
}
