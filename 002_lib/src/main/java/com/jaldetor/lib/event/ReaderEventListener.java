/*
 * Callback interface for reader data events and device connection-state changes.
 */
package com.jaldetor.lib.event;

public interface ReaderEventListener {

	void onReaderEvent(int event, int time, String data);
	
	void onReaderDeviceStateChanged(DeviceEvent state);
}
