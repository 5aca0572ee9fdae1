package com.jaldetor.lib.event;

/**
 * @class class ReaderEvent
 */
public class ReaderEvent {

	/**
	 * A value to show event
	 *
	 * @type class constants
	 */
	public static final int EVENT_TAG_DATA = 0x0001;
	/**
	 * Event codes must stay distinct from each other.
	 */
	public static final int EVENT_DEVICE_STATE = 0x0002;
}
