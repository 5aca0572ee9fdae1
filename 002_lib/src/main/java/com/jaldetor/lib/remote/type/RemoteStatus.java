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

  /**
   * Maps a numeric state code to a STATE_ constant. Codes 0 to 8 map to one more than themselves;
   * for example, code 3 gives 4, STATE_SERIAL_CONNECTED. Codes outside 0 to 8 leave the result 0,
   * which is STATE_NOT_AVAILABLE.
   */
  public static int from(int deviceType) {
    int state = 0;

    switch (deviceType) {
      case 0:
        state = RemoteStatus.STATE_IDLE;
        break;

      case 1:
        state = RemoteStatus.STATE_LOCAL_APP_RUNNING;
        break;

      case 2:
        state = RemoteStatus.STATE_LOCAL_HID_RUNNING;
        break;

      case 3:
        state = RemoteStatus.STATE_SERIAL_CONNECTED;
        break;

      case 4:
        state = RemoteStatus.STATE_USB_CONNECTED;
        break;

      case 5:
        state = RemoteStatus.STATE_BLE_CONNECTED;
        break;

      case 6:
        state = RemoteStatus.STATE_BT_SPP_CONNECTED;
        break;

      case 7:
        state = RemoteStatus.STATE_WIFI_CONNECTED;
        break;

      case 8:
        state = RemoteStatus.STATE_WIFI_P2P_CONNECTED;
        break;
    }

    return state;
  }
}
