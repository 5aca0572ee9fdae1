package com.jaldetor.lib.handler;

import com.jaldetor.lib.BuildInfo;
import com.jaldetor.lib.ble.client.RemoteController;
import com.jaldetor.lib.codec.ByteUtil;
import com.jaldetor.lib.remote.type.CommandCodes;
import com.jaldetor.lib.remote.type.Packet;
import com.jaldetor.lib.remote.type.RemoteDevice;
import com.jaldetor.lib.util.LogUtil;

import java.util.HashMap;

/**
 * Decodes responses by the command they answer and reports them to the callback registered for
 * module id 0 or 1. Commands not listed are ignored.
 */
public class RemoteResponseHandler {

	private static final String TAG = "RemoteResponseHandler";
	private static final boolean DEBUG = BuildInfo.DEBUG;

	private HashMap<Integer, RemoteController.Callback> callbacks = new HashMap<Integer, RemoteController.Callback>();
	
	private RemoteDevice.Detail detailInfo = null;
	
	public RemoteResponseHandler(int module, RemoteController.Callback callback) {
		callbacks.put(module, callback);		
	}

	/**
	 * type is the module id key used by setCallback.
	 */
	private void notifyCallback(int type, boolean result, Object info) {
		RemoteController.Callback callback = callbacks.get(type);
		if (callback != null)
			callback.onResult(result, info);
		else
			LogUtil.log(0, false, TAG, "Null event sync callback!");
	}

	public void setCallback(int type, RemoteController.Callback callback) {
		if (callback != null)
			callbacks.put(type, callback);
		else
			callbacks.remove(type);
	}

	public void handleCmdResponse2(Packet packet) {
		LogUtil.log(3, DEBUG, TAG, "handleCmdResponse() packet=" + packet.toString());
		int cmd = packet.getPreviousCmd();

		// valid response command answered with result code 30
		if (CommandCodes.isValidCommand(cmd) && packet.getResult() == 30 && CommandCodes.isResponseCommand(cmd)) {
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
				detailInfo = RemoteDevice.parseFrom(packet.getData());
				break;
			case 1: {
				if (packet.getResult() == 0 &&
					packet.getData().length == 2) {
					if (detailInfo != null) {
						detailInfo.mBarcodeStatus = packet.getData()[0];
						detailInfo.mRfidStatus = packet.getData()[1];
					}
				}
				break;
			}

			case 2:
			case 3:
				if (packet.getData().length != 1) {
					LogUtil.log(0, false, TAG, "Data size mismatch!");
					break;
				}

				// The data byte selects which module's callback receives the result.
				byte module = packet.getData()[0];
				if (module == 0) {
					notifyCallback(
							0,
							packet.getResult() == 0 ? true : false,
							null);
				} else if (module == 1) {
					notifyCallback(
							1,
							packet.getResult() == 0 ? true : false,
							null);
				} else
					LogUtil.log(0, false, TAG, "Invalid or not supporeted module ID!");

				break;

			case 20:
			case 23:
			case 102: {
				int result = packet.getResult();
				// checksum is the data length. Exactly one data byte is required.
				int checksum = packet.getData().length;
				int value = 0;
				
				if (checksum != 1) {
					LogUtil.log(0, false, TAG, "Data size mismatch!");
					// return acts like break here, since nothing follows the switch.
					return;
				}
				
				if (result == 0)
					value = packet.getData()[0];
				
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
				byte [] data = packet.getData();
				int i = data != null ? data.length : 0;
				int val = 0;
				// Reported when the result is 0 or four bytes arrived. A nonzero result with four
				// bytes still reports failure along with the value. Result 0 with no data reports
				// 0.
				if (result == 0 || i == 4) {
					if (i == 4) {
						try {
							val = ByteUtil.readIntLittle(data, 0);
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
						packet.getData());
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
				if (packet.getData().length != 4) {
					LogUtil.log(0, false, TAG, "Data size mismatch!");
					break;
				}

				try {
					ret = ByteUtil.readIntLittle(packet.getData(), 0);
				} catch (Exception e) {
					ret = 0;
				}

				notifyCallback(
						1,
						packet.getResult() == 0 ? true : false,
						ret);

				break;
			}
		}
	}
}
