/*
 * Bridges a PipedInputStream to a Bluetooth RFCOMM (SPP) connection. run() connects, starts
 * ReceiverThread on the socket input, and copies whatever arrives through the pipe onto the socket
 * until the pipe ends, an I/O error occurs or a stop is requested. ReceiverThread feeds incoming
 * bytes to PacketHandler, which reports through the shared handler. Message 100 is sent once the
 * streams are open and 101 after shutdown; run() then interrupts and joins the receiver.
 */
package com.jaldetor.lib.ble.client;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;

import com.jaldetor.lib.handler.PacketHandler;
import com.jaldetor.lib.remote.type.ServiceUuids;
import com.jaldetor.lib.util.LogUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;

public class BtSppRemoteClient extends Thread {
	private static final String TAG = "BtSppRemoteClient";
	private static final boolean DEBUG = false;

	private Handler handler;
	private BluetoothDevice device;
	private BluetoothSocket socket;
	private PipedInputStream pipe;
	private OutputStream output;
	private Thread	receiver;

	private int	mode;

	private boolean stopRequested = false;
	
	/**
	 * mode is passed unchanged to PacketHandler.setHeartbeatTimeout in the receiver.
	 */
	public BtSppRemoteClient(BluetoothDevice device, PipedInputStream pipe, Handler handler, int mode) {
		this.handler = handler;
		this.device = device;
		this.pipe = pipe;
		this.mode = mode;

	}

	private boolean shouldStop() {
		return (stopRequested) || (Thread.currentThread().isInterrupted());
	}

	public void requestStop() {
		stopRequested = true;
	}
	
	@Override
	public void run() {
		LogUtil.log(3, DEBUG, TAG, "Start");
		
		try {
			socket = device.createRfcommSocketToServiceRecord(ServiceUuids.SPP_UUID);
			// connect() blocks until connected or throws. On any failure socket becomes null and
			// run() returns without sending a message.
			socket.connect();
		} catch (IOException e) {
			socket = null;
		}

		if (socket == null) {
			LogUtil.log(0, DEBUG, TAG, "Socket is null!");
			return;
		}
		if (handler == null) {
			LogUtil.log(0, DEBUG, TAG, "Handler is null!");
			return;
		}
		
		try {
			LogUtil.log(3, DEBUG, TAG, "Connecting to server[" + device.getName() + ", " + device.getAddress() + "]...");
			
			InputStream input = socket.getInputStream();
			output = socket.getOutputStream();

			receiver = new ReceiverThread(input, handler);
			receiver.start();

			int read;
			byte[] buffer = new byte[16384];

			handler.sendEmptyMessage(100);	/* Client start message */

			while (!shouldStop()) {
				// Blocks until the writer side of the pipe supplies data, and returns -1 once that
				// writer has closed. The stop flag is rechecked only after a read returns.
				read = pipe.read(buffer);			
				if (read == -1) {
					LogUtil.log(1, DEBUG, TAG, "Stream pipe closed!");
					break;
				}
				else if (read > 0) {
					output.write(buffer, 0, read);
					LogUtil.log(3, DEBUG, TAG, "Written " + read + " bytes to " + device);
				}				
			}
		} catch (IOException e) {
			LogUtil.log(0, DEBUG, TAG, "Socket I/O error!");
		}

		try {
			pipe.close();
			output.close();
		} catch (IOException e) {
			LogUtil.log(0, DEBUG, TAG, "Failed to close streams!");
			e.printStackTrace();
		}

		/* Bluetooth SPP disconnected message */
		handler.sendEmptyMessage(101);

		if (receiver.isAlive()) {
			if (!receiver.isInterrupted()) {
				// When called from ReceiverThread, shouldStop() checks the receiver's own
				// interrupt flag plus the outer stopRequested. Joining makes run() return only
				// after the receiver has finished.
				receiver.interrupt();
			}
			try {
				receiver.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		LogUtil.log(3, DEBUG, TAG, "Stop");
	}
	
	/* Bluetooth SPP data receiver */
	private class ReceiverThread extends Thread {
		private InputStream input;
		private PacketHandler packetParser;

		public ReceiverThread(InputStream input, Handler handler) {
			super();
			this.input = input;
			packetParser = new PacketHandler(handler);
		}

		public void run() {
			LogUtil.log(3, DEBUG, TAG, "Start receiver thread.");

			if (input == null) {
				LogUtil.log(0, DEBUG, TAG, "Input Stream is null!");
				return;
			}

			if (handler == null) {
				LogUtil.log(0, DEBUG, TAG, "Handler is null!");
				return;
			}

			// Set before the first read, so the heartbeat settings apply to all incoming data.
			packetParser.setHeartbeatTimeout(mode);

			try {
				int read;
				byte[] buffer = new byte[16384];
				while (!shouldStop()) {
					
					read = input.read(buffer);
					if (read == -1) {
						LogUtil.log(1, DEBUG, TAG, "Socket closed!");
						break;
					}
					else if (read > 0) {
						// Uses the form without a callback, so parsed results reach only the
						// handler.
						packetParser.handlePacket(buffer, read);
					}
				}

				input.close();
				// The receiver closes the socket itself after the end of the stream or a stop.
				socket.close();
				
			} catch (IOException e) {
				LogUtil.log(0, DEBUG, TAG, "Socket I/O error!");
			}

			// Both timers are stopped on every exit after the try block, including after an I/O
			// error.
			packetParser.stopHeartbeat();
			packetParser.stopBufferTimer();

			LogUtil.log(3, DEBUG, TAG, "Stop receiver thread.");
		}
	}
}
