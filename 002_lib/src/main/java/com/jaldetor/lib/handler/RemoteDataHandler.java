/*
 * Decodes a packet's payload as RemoteData. When its flag is 1, the payload is wrapped as a
 * RemoteEvent and forwarded to the Handler registered for the event's module. Handlers are kept
 * per module id: the constructor registers one, and setHandler adds, replaces or removes entries.
 */
package com.jaldetor.lib.handler;

import android.os.Handler;

import com.jaldetor.lib.BuildInfo;
import com.jaldetor.lib.remote.type.Packet;
import com.jaldetor.lib.remote.type.RemoteData;
import com.jaldetor.lib.remote.type.RemoteEvent;
import com.jaldetor.lib.util.LogUtil;

import java.util.HashMap;

public class RemoteDataHandler {

	private static final String TAG = "RemoteDataHandler";
	private static final boolean DEBUG = BuildInfo.DEBUG;

	/**
	 * Maps a module id to the Handler that receives its events. Only ids 0 and 1 are ever looked
	 * up.
	 */
	private HashMap<Integer, Handler> handlers = new HashMap<Integer, Handler>();
	
	public RemoteDataHandler(int module, Handler handler) {
		handlers.put(module, handler);
	}

	private boolean handleRemoteEvent2(RemoteEvent remoteEvent) {
		LogUtil.log(3, DEBUG, TAG, "handleRemoteEvent() event=" + remoteEvent.toString());
		int module = remoteEvent.getModule();
		int type = remoteEvent.getType();
		int id = remoteEvent.getId();
		String extra = remoteEvent.getText();

		// only modules 0 and 1 are handled
		if (module != 0 && module != 1) {
			LogUtil.log(0, false, TAG, "Invalid or unsupported module id!");
			return false;
		}
		
		// Module 0 posts message 112 with id as arg1, 0 as arg2 and the event text as obj. Module
		// 1 posts 122 with the event result as arg2. Events of type 0, or with no registered
		// handler, post nothing.
		if (module == 0) {
			Handler handler = handlers.get(module);
			if (handler != null) {
				if (type != 0) {
					handler.obtainMessage(112, id, 0, extra).sendToTarget();
					
				}
			}
		} else {
			Handler handler = handlers.get(module);
			if (handler != null) {
				if (type != 0) {
					handler.obtainMessage(122, id, remoteEvent.getResult(), extra).sendToTarget();
				}
			}
		}

		return true;
	}

	public void setHandler(int module, Handler handler) {
		// A null handler unregisters the module, so later events for it are dropped silently.
		if (handler != null)
			handlers.put(module, handler);
		else
			handlers.remove(module);
	}

	public boolean handleRemoteData2(Packet packet) {
		if (packet == null) {
			LogUtil.log(0, DEBUG, TAG, "handleRemoteData() null packet!");
			return false;
		}
		
		LogUtil.log(3, DEBUG, TAG, "handleRemoteData() packet=" + packet.toString());
		
		RemoteData data = RemoteData.fromBytes(packet.getData());
		if (data == null) {
			LogUtil.log(0, DEBUG, TAG, "Null remote data!");
			return false;
		}
		
		int flags = data.getFlag();
		// Data with any flag other than 1 is ignored after decoding.
		if (flags == 1) {
			RemoteEvent remoteEvent = new RemoteEvent(data);
			handleRemoteEvent2(remoteEvent);
		}

		return false;
	}

}
