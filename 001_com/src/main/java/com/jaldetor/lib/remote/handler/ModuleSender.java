/*
 * Routes each result packet to a module callback according to the command it answers
 * (getPreviousCmd). Result code 30 on RFID commands (20 to 175) is sent first, and only, to module
 * 1 as a failure. Otherwise the main switch picks both the callback and the info object: the
 * parsed device detail, the raw data, a String, or an int read from the data bytes. Two pieces of
 * state carry over between packets: the detail cached by command 0, which command 1 patches, and
 * the packet version from command 2. Command 4, the one code below 20 that no case lists, produces
 * no callback.
 */
package com.jaldetor.lib.remote.handler;

import com.jaldetor.lib.remote.codec.ByteUtils;
import com.jaldetor.lib.remote.type.CommandCheck;
import com.jaldetor.lib.remote.type.RemoteCallback;
import com.jaldetor.lib.remote.type.RemotePacket;
import com.jaldetor.lib.remote.type.RemoteDevice;
import com.jaldetor.lib.util.LogUtil;

import java.util.HashMap;

/**
 * Decodes results by the command they answer and reports them to the callback registered for the
 * module that sent the command: 7 (the device), 0 (barcode) or 1 (RFID). It keeps the packet
 * version that the device accepted for a module (command 2), which getSendCount() reports.
 */
public class ModuleSender {

	private static final String TAG = "ModuleSender";
	private static final boolean DEBUG = true;

	/**
	 * Keyed by module (7 device, 0 barcode, 1 RFID) and holding one callback per module, so a
	 * later setCallback for the same module replaces the earlier one.
	 */
	private HashMap<Integer, RemoteCallback> callbacks = new HashMap<Integer, RemoteCallback>();
	
	private RemoteDevice.Detail detailInfo = null;

	/**
	 * Written only by a successful command 2 and read by getSendCount.
	 */
	private int packetVersion = 0;
	
	public ModuleSender(int module, RemoteCallback callback) {
		callbacks.put(module, callback);		
	}

	/**
	 * type is the module id key used by setCallback.
	 */
	private void notifyCallback(int type, boolean result, Object info) {
		// With no callback registered, the result is logged and dropped; nothing is kept for a
		// callback registered later.
		RemoteCallback callback = callbacks.get(type);
		if (callback != null)
			callback.onResult(result, info);
		else
			LogUtil.log(0, false, TAG, "Null event sync callback!");
	}

	public void setCallback(int type, RemoteCallback callback) {
		if (callback != null)
			callbacks.put(type, callback);
		else
			callbacks.remove(type);
	}

	/**
	 * The packet version the device accepted at its last module connect (command 2); 0 before.
	 */
	public int getSendCount() {
		return packetVersion;
	}

	public void handleResult(RemotePacket packet) {
		LogUtil.log(3, DEBUG, TAG, "handleCmdResponse() packet=" + packet.toString());
		int cmd = packet.getPreviousCmd();
		// Null data becomes an empty array, so the length checks below need no null guard.
		byte[] data = packet.getData() != null ? packet.getData() : new byte[0];
		boolean ok = packet.getResult() == 0;

		// valid response command answered with result code 30
		if (CommandCheck.isValid(cmd) && packet.getResult() == 30 && CommandCheck.isResponseCommand(cmd)) {
			// The info depends on the command: null for those that otherwise pass raw bytes, 0 for
			// 20 and 23, and -1 for all the rest, 102 included. The return skips the main switch,
			// so a 30 on these commands never reaches their normal handlers.
			switch (cmd) {
				case 48:
				case 52:
				case 69:
				case 77:
				case 79:
				case 81:
				case 96:
				case 100:
					notifyCallback(1, false, null);
					break;
				case 20:
				case 23:
					notifyCallback(1, false, 0);
					break;
				default:
					notifyCallback(1, false, -1);
					break;
			}
			return;
		}

		switch (cmd) {
			case 0:
				// Cached detail. Command 1 updates it only after this has parsed a non-null
				// result.
				detailInfo = RemoteDevice.parseFrom(data);
				// detailInfo is replaced on every command 0 packet, whatever its result. Success
				// needs result 0 and a non-null parse.
				notifyCallback(7, ok && detailInfo != null, detailInfo);
				break;
			case 1: {
				// The cache is patched only for exactly two bytes, but the callback accepts two or
				// more; three bytes therefore report success and leave the cache as it was.
				if (ok &&
					data.length == 2) {
					if (detailInfo != null) {
						detailInfo.mBarcodeStatus = data[0];
						detailInfo.mRfidStatus = data[1];
					}
				}
				// The device's connectable check reads [barcode state, RFID state].
				notifyCallback(7, ok && data.length >= 2, ok && data.length >= 2 ? data : null);
				break;
			}

			// Sound (5), vibrator (7) and boot sound (207) states are carried in the result.
			case 5:
			case 7:
			case 207:
				// Success needs result 0 and a nonzero first byte, so a state of 0 is reported as
				// false. No info object is passed.
				notifyCallback(7, ok && data.length >= 1 && data[0] != 0, null);
				break;

			case 6:
			case 8:
			case 9:
			case 202:
			case 203:
			case 206:
			case 208:
				notifyCallback(7, ok, null);
				break;

			case 204:
			case 205:
				// For example, data {0x10, 0x27} is passed as 10000.
				notifyCallback(7, ok, ok && data.length >= 1 ? readValue(data) : null);
				break;

			case 2:
			case 3:
				if (data.length < 1) {
					LogUtil.log(0, false, TAG, "Data size mismatch!");
					break;
				}

				// The low nibble of the data byte selects which module's callback receives the
				// result; the high nibble is the packet version (command 2).
				byte module = (byte) (data[0] & 0x0F);
				if (cmd == 2 && ok) {
					// For example, a data byte of 0x21 sets version 2 and routes to module 1. The
					// mask turns the sign-extended shift of a byte such as 0xF1 into 15.
					packetVersion = (data[0] >> 4) & 0x0F;
				}
				if (module == 0) {
					notifyCallback(
							0,
							packet.getResult() == 0 ? true : false,
							data);
				} else if (module == 1) {
					notifyCallback(
							1,
							packet.getResult() == 0 ? true : false,
							data);
				} else
					LogUtil.log(0, false, TAG, "Invalid or not supporeted module ID!");

				break;

			// Barcode module: ints, strings (version, character set) and raw parameter bytes.
			case 10:
			case 13:
			case 14:
				// The value is decoded even when the result is not 0.
				notifyCallback(0, ok, data.length >= 1 ? readValue(data) : null);
				break;
			case 15:
			case 16:
				// Decoded with the platform default charset.
				notifyCallback(0, ok, ok ? new String(data) : null);
				break;
			case 11:
			case 12:
			case 17:
			case 18:
			case 19:
				notifyCallback(0, ok, data);
				break;

			// RFID commands beyond the older table: raw bytes or an int.
			case 138:
			case 140:
			case 144:
			case 168:
			case 169:
			case 174:
				notifyCallback(1, ok, data);
				break;

			case 20:
			case 23:
			case 102: {
				int result = packet.getResult();
				// checksum is the data length. Exactly one data byte is required.
				int checksum = data.length;
				int value = 0;
				
				if (checksum != 1) {
					LogUtil.log(0, false, TAG, "Data size mismatch!");
					// return acts like break here, since nothing follows the switch.
					return;
				}
				
				// data[0] is a signed byte, so 0xFF is reported as -1.
				if (result == 0)
					value = data[0];
				
				notifyCallback(
						1,
						result == 0 ? true : false,
						value);
				break;
			}

			case 21:
			case 22:
			case 25:
			case 27:
			case 29:
			case 31:
			case 35:
			case 36:
			case 39:
			case 41:
			case 43:
			case 45:
			case 46:
			case 47:
			case 49:
			case 51:
			case 53:
			case 55:
			case 57:
			case 58:
			case 59:
			case 60:
			case 61:
			case 62:
			case 63:
			case 64:
			case 65:
			case 66:
			case 68:
			case 70:
			case 72:
			case 74:
			case 75:
			case 76:
			case 78:
			case 80:
			case 83:
			case 85:
			case 87:
			case 89:
			case 91:
			case 93:
			case 95:
			case 97:
			case 99:
			case 101:
			case 103:
			case 104:
			case 105:
			case 107:
			case 108:
			case 109:
			case 110:
			case 111:
			case 114:
			case 116:
			case 118:
			case 120:
			case 121:
			case 122:
			case 123:
			case 125: {
				int result = packet.getResult();
				int i = data.length;
				int val = 0;
				// Reported when the result is 0 or four bytes arrived. A nonzero result with four
				// bytes still reports failure along with the value. Result 0 with no data reports
				// 0.
				if (result == 0 || i == 4) {
					if (i == 4) {
						try {
							val = ByteUtils.readIntLittleEndian(data, 0);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					notifyCallback(1, result == 0, val);
				} else
					LogUtil.log(0, false, TAG, "Data size mismatch!");
				break;
			}

			case 48:
			case 52:
			case 69:
			case 77:
			case 79:
			case 81:
			case 96:
			case 100:
				// Passes the raw data array, which may be empty.
				notifyCallback(
						1,
						packet.getResult() == 0 ? true : false,
						data);
				break;

			case 24:
			case 26:
			case 28:
			case 30:
			case 32:
			case 33:
			case 34:
			case 37:
			case 38:
			case 40:
			case 42:
			case 44:
			case 50:
			case 54:
			case 56:
			case 67:
			case 71:
			case 73:
			case 82:
			case 84:
			case 86:
			case 88:
			case 90:
			case 92:
			case 94:
			case 98:
			case 106:
			case 113:
			case 115:
			case 117:
			case 119:
			case 124: {
				int ret;

				// Exactly four bytes are required whatever the result. A failed read reports 0.
				if (data.length != 4) {
					LogUtil.log(0, false, TAG, "Data size mismatch!");
					break;
				}

				try {
					ret = ByteUtils.readIntLittleEndian(data, 0);
				} catch (Exception e) {
					ret = 0;
				}

				notifyCallback(
						1,
						packet.getResult() == 0 ? true : false,
						ret);

				break;
			}

			// Any unlisted code from 20 up lands here, such as 126 to 201, and so does any code
			// above 175 answered with 30.
			default:
				// The other RFID commands (20 and up) answer with an int, or with nothing.
				if (cmd >= 20) {
					notifyCallback(1, ok, data.length >= 1 ? readValue(data) : null);
				}
				break;
		}
	}

	/**
	 * Little-endian value of the first one to four data bytes.
	 */
	private static Integer readValue(byte[] data) {
		int value = 0;
		// Starts at the last byte used and shifts each earlier byte in below it, so {0x34, 0x12}
		// gives 0x1234 (4660). Bytes past the fourth are ignored, and four bytes with the top bit
		// set give a negative int.
		for (int i = Math.min(data.length, 4) - 1; i >= 0; i--) {
			value = (value << 8) | (data[i] & 0xFF);
		}
		return value;
	}
}
