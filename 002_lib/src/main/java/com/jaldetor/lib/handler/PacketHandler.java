/*
 * Appends incoming stream bytes to a StreamBuffer and parses Packets from it one after another.
 * Each packet goes either to an Android Handler as a Message or to a callback supplied by the
 * caller. Two java.util.Timers run on their own threads and share buffer and handler with the
 * calling thread. The heartbeat timer posts message 105 when no heartbeat arrives within
 * heartbeatTimeout. The buffer timer clears the buffer when nothing restarts it within
 * heartbeatTimeout + bufferTimeout. The constructors start neither timer. The heartbeat timer
 * starts with resetHeartbeat, setHeartbeatTimeout or a heartbeat packet in handlePacket2.
 */
package com.jaldetor.lib.handler;

import android.os.Handler;

import com.jaldetor.lib.BuildInfo;
import com.jaldetor.lib.remote.type.Packet;
import com.jaldetor.lib.remote.type.StreamBuffer;
import com.jaldetor.lib.util.LogUtil;

import java.util.Timer;
import java.util.TimerTask;

public class PacketHandler {
	
	private static final String TAG = "PacketHandler";
	private static final boolean DEBUG = BuildInfo.DEBUG;

	// packet types
	
	public static final int TYPE_HEARTBEAT = 0x00;
	public static final int TYPE_COMMAND = 0x01;
	public static final int TYPE_RESPONSE = 0x02;
	public static final int TYPE_EVENT = 0x03;
	public static final int TYPE_DATA = 0x04;
	public static final int TYPE_ERROR = 0x05;

	public interface PacketCallback {
		public void onPacket(Packet packet);
	}

	private Handler handler;
	private StreamBuffer buffer;
	
	private Timer bufferTimer = null;
	private final int bufferTimeout = 5000;		// default is 5 sec.
	
	private Timer heartbeatTimer = null;
	/**
	 * Also part of the buffer timer delay. With the defaults, 40000 + 5000 gives 45000 ms before
	 * the buffer is cleared.
	 */
	private int heartbeatTimeout = 10 * 4 * 1000;	// default 10*4 sec.

	public PacketHandler(Handler handler) {
		// Uses 320 * 1024 = 327680 as the StreamBuffer argument, the value the other constructor
		// takes as maxBufferSize.
		buffer = new StreamBuffer(320 * 1024);
		this.handler = handler;
	}

	public PacketHandler(int maxBufferSize, Handler handler) {
		buffer = new StreamBuffer(maxBufferSize);
		this.handler = handler;
	}

	private void restartBufferTimer() {
		// Cancelling first keeps at most one buffer timer and its thread alive. Each restart
		// pushes the clear-out a full delay into the future.
		cancelBufferTimer();
		
		TimerTask timerTask = new TimerTask() {
			@Override
			public void run() {
				LogUtil.log(1, false, TAG, "Buffering timeout!");
				buffer.clear();
			}
		};
		
		bufferTimer = new Timer();
		bufferTimer.schedule(timerTask, heartbeatTimeout + bufferTimeout);
	}
	
	private void cancelBufferTimer() {
		if (bufferTimer != null) {
			bufferTimer.purge();
			bufferTimer.cancel();
			// Setting the field to null is how the cancel methods tell that no timer is pending,
			// so calling them twice does nothing the second time.
			bufferTimer = null;
		}
	}

	private void restartHeartbeatTimer() {
		cancelHeartbeatTimer();
		
		TimerTask timerTask = new TimerTask() {
			@Override
			public void run() {
				LogUtil.log(1, DEBUG, TAG, "Heart beat timeout!");
				// The task cancels its own Timer, so the timeout fires once and its thread ends
				// until the next restart.
				cancelHeartbeatTimer();
				
				// message 105: heartbeat timed out
				handler.obtainMessage(105).sendToTarget();
			}
		};
		
		heartbeatTimer = new Timer();
		heartbeatTimer.schedule(timerTask, heartbeatTimeout);
	}
	
	private void cancelHeartbeatTimer() {
		if (heartbeatTimer != null) {
			heartbeatTimer.purge();
			heartbeatTimer.cancel();
			heartbeatTimer = null;
		}
	}
	
	public void resetHeartbeat() {
		restartHeartbeatTimer();
	}
	
	public void setHeartbeatTimeout(int heartbeatTimeout) {
		this.heartbeatTimeout = heartbeatTimeout;
		// Restarting applies the new value at once. The buffer timer picks it up at its next
		// restart.
		restartHeartbeatTimer();
	}
	
	public void stopHeartbeat() {
		cancelHeartbeatTimer();
	}
	
	public void stopBufferTimer() {
		cancelBufferTimer();
	}

	/**
	 * Main handler to receive all stream data.
	 * 
	 * @param bytes bytes of data received for the stream.
	 * @param length length of bytes received.
	 */
	public void handlePacket2(byte[] bytes, int length) {
		if (bytes == null || bytes.length == 0) {
			LogUtil.log(1, DEBUG, TAG, "handlePacket() stream has no data!");
			return;
		}
		
		// Only empty or null arrays are rejected. length is passed to the buffer as given.
		buffer.write(bytes, length);

		Packet packet;
		
		restartBufferTimer();
		while (true) {
			// The loop ends only through the break on errors 10 and 16. A successful parse always
			// loops again, so one call can deliver several packets.
			packet = Packet.parseStream(buffer);
			if (packet.isSuccess() == false) {
				// stop on errors 10 and 16, otherwise skip one byte and retry
				int error = packet.getError();
				if (error == 10 || error == 16)
					break;
				restartBufferTimer();
				// Sliding forward one byte at a time resynchronizes on a packet start. For
				// example, with two stray bytes ahead of a packet, two failed parses with other
				// codes drop them and the third parse succeeds.
				buffer.discard(1);
				continue;
			}
			
			LogUtil.log(3, DEBUG, TAG, "packet=" + packet.toString());

			int type = packet.getType();
			// RESPONSE and EVENT packets reach the handler as message 103 with the Packet as obj.
			// COMMAND, DATA and ERROR packets are only logged.
			if (type == PacketHandler.TYPE_RESPONSE || type == PacketHandler.TYPE_EVENT) {
				if (handler != null) {
					// message 103: packet received
					handler.obtainMessage(103, packet).sendToTarget();
					LogUtil.log(3, DEBUG, TAG, "Sent a packet to remote controller.");
				} else
					LogUtil.log(1, DEBUG, TAG, "Null handler!");
			} else if (type == PacketHandler.TYPE_HEARTBEAT) {
				// A received heartbeat pushes the 105 timeout back by a full heartbeatTimeout.
				restartHeartbeatTimer();
				// message 104: heartbeat received
				handler.obtainMessage(104).sendToTarget();
				LogUtil.log(1, DEBUG, TAG, "Received heart beat packet!");
			} else
				LogUtil.log(1, DEBUG, TAG, "Invalid or unsupported packet type!");

			restartBufferTimer();
		}
		
	}
	
	/**
	 * Like handlePacket2, this skips one byte on parse errors other than 10 and 16; it leaves the
	 * heartbeat alone and hands every packet type to callback.
	 */
	public void handlePacketWithCallback(byte[] bytes, int length, PacketCallback callback) {
		if (bytes == null || bytes.length == 0) {
			LogUtil.log(1, DEBUG, TAG, "handlePacket() stream has no data!");
			return;
		}
		
		// The callback is checked before writing, so with a null callback the bytes are never
		// buffered.
		if (callback == null) {
			LogUtil.log(1, DEBUG, TAG, "Null packet callback!");
			return;
		}
		
		buffer.write(bytes, length);

		Packet packet;

		// The buffer timer is restarted only here, once per call, not after each skipped byte or
		// delivered packet. The heartbeat timer is never touched.
		restartBufferTimer();
		while (true) {
			packet = Packet.parseStream(buffer);
			if (packet.isSuccess() == false) {
				int error = packet.getError();
				if (error == 10 || error == 16)
					break;
				buffer.discard(1);
				continue;
			}

			LogUtil.log(3, DEBUG, TAG, "packet=" + packet.toString());

			// The callback runs on the caller's thread before the next parse, so a slow callback
			// holds up the rest of the buffered packets.
			callback.onPacket(packet);
		}

	}

}
