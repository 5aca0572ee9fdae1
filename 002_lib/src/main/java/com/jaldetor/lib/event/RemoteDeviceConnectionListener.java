package com.jaldetor.lib.event;

/**
 * @class public interface RemoteDeviceConnectionListener   
 * @description It will be notified every time the connection between the Remote device and the Android device is changed.
 *
 */
public interface RemoteDeviceConnectionListener {
	
	/**
	 * @description Called when the connection state of remote device is changed.
	 * @param state false: Connection is disconnected.
	 *               true: Connection is established.
	 * @type class method 
	 */
	void onConnectionStateChanged(boolean state);
}
