/*
 * Fetches one SPP device's details and status. run() retries the RFCOMM connection every 100 ms
 * until it connects or is stopped, sends command 0, then reads and parses the socket until the
 * command 1 reply is handled. onPacket builds the detail from the command 0 reply and sends
 * command 1. On the command 1 reply it fills in the address and status bytes, posts message 44
 * with the detail and sets statusReceived, which ends run()'s read loop.
 */
package com.jaldetor.lib.ble.client;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;

import com.jaldetor.lib.handler.PacketHandler;
import com.jaldetor.lib.remote.type.Packet;
import com.jaldetor.lib.remote.type.RemoteDevice;
import com.jaldetor.lib.remote.type.ServiceUuids;
import com.jaldetor.lib.util.LogUtil;
import com.jaldetor.lib.util.SysUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class BtSppRemoteDeviceResolver extends Thread implements PacketHandler.PacketCallback {
	private static final String TAG = "BtSppRemoteDeviceResolver";
	private static final boolean DEBUG = false;
	
	private Handler handler;
	private BluetoothDevice device;
	private BluetoothSocket socket;
	private PacketHandler packetParser;
	/**
	 * Null until the command 0 reply arrives, and the command 1 branch relies on it being set by
	 * then.
	 */
	private RemoteDevice.Detail detail;
	private boolean statusReceived = false;
	private InputStream input;
	private OutputStream output;
	
	private boolean stopRequested = false;

	public BtSppRemoteDeviceResolver(BluetoothDevice device, Handler handler) {
		this.handler = handler;
		this.device = device;
		packetParser = new PacketHandler(handler);
	}

	private boolean shouldStop() {
		return (stopRequested) || (Thread.currentThread().isInterrupted());
	}

	public void requestStop() {
		stopRequested = true;
	}

	/**
	 * Bluetooth SPP Packet Callback
	 */
	@Override
	public void onPacket(Packet packet) {
		if (packet.isResponse()) {
			int cmd = packet.getPreviousCmd();
			if (cmd == 0) {
				LogUtil.log(3, DEBUG, TAG, "Received device information.");
				// The whole command 0 payload is parsed into a new Detail that replaces any
				// earlier one.
				detail = RemoteDevice.parseFrom(packet.getData());
				
				Packet par = Packet.ofCommand(1, null);
				try {
					// An I/O error here is only printed, and the status request is then not sent.
					output.write(par.toBytes());
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			else if (cmd == 1) {
				LogUtil.log(3, DEBUG, TAG, "Received device status.");
				detail.mAddress = device.getAddress();
				// The command 1 reply must carry at least two data bytes: the barcode status, then
				// the RFID status.
				detail.mBarcodeStatus = packet.getData()[0];
				detail.mRfidStatus = packet.getData()[1];
				handler.obtainMessage(44, detail).sendToTarget();
				// run()'s read loop checks this flag before each read.
				statusReceived = true;
			}
		}
	}

	/**
	 * Bluetooth SPP device resolver
	 */
	@Override
	public void run() {
		LogUtil.log(3, DEBUG, TAG, "Start");

		// A socket that failed with an IOException is closed and replaced on the next attempt,
		// after a 100 ms wait; a connect that returns unconnected waits 100 ms first.
		while (!shouldStop()) {
			try {
				if (socket == null) {
					socket = device.createRfcommSocketToServiceRecord(ServiceUuids.SPP_UUID);
				}
				socket.connect();
				if (!socket.isConnected()) {
					SysUtil.sleep(100);
					continue;
				}
				break;
			} catch (IOException e) {
				LogUtil.log(1, DEBUG, TAG, "Socket error. retry...");
				if (socket != null) {
					try {
						socket.close();
					} catch (IOException ce) {
						ce.printStackTrace();
					}
					socket = null;
				}
				SysUtil.sleep(100);
			}
		}

		// Reached when a stop comes before a connection exists. The socket is closed if present,
		// and nothing is posted.
		if (socket == null || !socket.isConnected()) {
			if (socket != null) {
				try {
					socket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			return;
		}

		if (handler == null) {
			LogUtil.log(0, DEBUG, TAG, "Handler is null!");
			return;
		}	

		try {
			LogUtil.log(3, DEBUG, TAG, "Connecting to server[" + device.getName() + ", " + device.getAddress() + "]...");

			input = socket.getInputStream();
			output = socket.getOutputStream();		

			int read;
			byte[] buffer = new byte[16384];

			// Command 0 with no payload asks for the device information. Its reply drives the rest
			// of the exchange through onPacket.
			Packet par = Packet.ofCommand(0, null);

			/* Send Device information request packet */
			output.write(par.toBytes());

			/* Receive Data */
			while(!statusReceived && !shouldStop()) {
				// read blocks, so a stop request is seen only after data arrives or the socket
				// closes.
				read = input.read(buffer);
				if (read == -1) {
					LogUtil.log(1, DEBUG, TAG, "Socket closed!");
					break;
				}
				else if (read > 0) {	
					LogUtil.log(3, DEBUG, TAG, "read "+ read + " bytes from [" + device.getName() + ", " + device.getAddress() + "]");
					packetParser.handlePacketWithCallback(buffer, read, this);
				}
			} 
		} catch (IOException e) {
			LogUtil.log(0, DEBUG, TAG, "Socket error!");
		}

		try {
			// All three are closed after the exchange, whether it ended by status, stop, end of
			// stream or I/O error.
			input.close();
			output.close();
			socket.close();			
		} catch (IOException e) {
			e.printStackTrace();
		}

		LogUtil.log(3, DEBUG, TAG, "Stop");
	}
}
