package com.jaldetor.lib.event;

/**
 * Constants map to integers by declaration order, so reordering or inserting constants changes
 * what from() returns for a given value.
 */
public enum DeviceEvent {

	/**
	 * @description 알 수 없는 상태
	 * @type enum value
	 */
	UNKNOWN,

	/**
	 * @description 디바이스가 연결됨
	 * @type enum value
	 */
	CONNECTED,
	
	/**
	 * @description 디바이스가 연결 해제됨
	 * @type enum value
	 */
	DISCONNECTED,

	;
	
	public static DeviceEvent from(int value) {
		for (DeviceEvent e : values()) {
			if (e.ordinal() == value) {
				return e;
			}
		}

		// Any value outside 0..2, including negatives, maps to UNKNOWN rather than throwing.
		return UNKNOWN;
	}
}
