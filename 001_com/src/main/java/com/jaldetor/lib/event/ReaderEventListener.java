/*
 * Callback contract through which a reader delivers tag data, remote key presses, setting changes
 * and connection state changes.
 */
package com.jaldetor.lib.event;

import android.support.annotation.Nullable;

public interface ReaderEventListener {
    /**
     * The payload may be null.
     */
    void onReaderEvent(int event, int deviceId, @Nullable String payload);
    void onReaderRemoteKeyEvent(int source, int ksy);
    void onReaderRemoteSettingChanged(int settingType, Object settings);
    void onReaderDeviceStateChanged(DeviceEvent state);
}
