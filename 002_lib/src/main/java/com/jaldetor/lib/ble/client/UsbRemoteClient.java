/*
 * Claims interface 0 of a matching device and runs two threads over one UsbDeviceConnection. run
 * copies bytes from the PipedInputStream to the device. UsbReceiver passes bulk reads to a
 * PacketHandler whose heartbeat timeout is set from the constructor's channel argument. Both
 * threads stop through requestStop's shared flag or their own interrupt status. The receiver owns
 * cleanup: it releases the interface, closes the connection and stops the parser's heartbeat and
 * buffer timers. run therefore only closes the pipe, sends message 101, and interrupts and joins
 * the receiver.
 */
package com.jaldetor.lib.ble.client;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Handler;

import com.jaldetor.lib.handler.PacketHandler;
import com.jaldetor.lib.remote.type.RemoteDeviceSpec;
import com.jaldetor.lib.util.LogUtil;

import java.io.IOException;
import java.io.PipedInputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * USB bulk counterpart of SerialRemoteClient on interface 0. UsbReceiver reads endpoint 0 and this
 * thread writes endpoint 1. Only a device matching a spec's vendor ID and product ID is used.
 */
public class UsbRemoteClient extends Thread {
	private static final String TAG = "UsbRemoteClient";
	private static final boolean DEBUG = false;

	private Handler handler;
	private UsbManager usbManager;

	private boolean stopRequested = false;

	private final List<RemoteDeviceSpec> supportedDevices = new ArrayList<>();

	private boolean isStopRequested() {
		return stopRequested || Thread.currentThread().isInterrupted();
	}

	public void requestStop() {
		this.stopRequested = true;
	}

	private PipedInputStream inputStream;
	private int channel;

	private Thread receiverThread;

	private UsbInterface usbInterface;
	private UsbDeviceConnection connection;

	public UsbRemoteClient(Context context, PipedInputStream is, Handler handler, int channel) {
		this.handler = handler;
		this.inputStream = is;
		this.usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		// A spec matches when the vendor ID and product ID are both equal.
		this.supportedDevices.add(new RemoteDeviceSpec("a811", 6353, 1));
		this.channel = channel;
	}

	private class UsbReceiver extends Thread {
		private PacketHandler parser;
		private UsbInterface usbInterface;
		private UsbDeviceConnection connection;

		public UsbReceiver(UsbInterface usbInterface, UsbDeviceConnection connection, Handler handler) {
			this.usbInterface = usbInterface;
			this.connection = connection;
			this.parser = new PacketHandler(handler);
		}

		@Override
		public void run() {
			LogUtil.log(3, DEBUG, TAG, "Start receiver thread.");

			if (usbInterface == null) {
				LogUtil.log(0, DEBUG, TAG, "USB endpoint is null!");
				return;
			}

			if (connection == null) {
				LogUtil.log(0, DEBUG, TAG, "USB endpoint is null!");
				return;
			}

			if (parser == null) {
				LogUtil.log(0, DEBUG, TAG, "USB endpoint is null!");
				return;
			}

			parser.setHeartbeatTimeout(channel);

			int bytes;
			byte[] buffer =  new byte[16384];

			UsbEndpoint endpoint = usbInterface.getEndpoint(0);

			while (!isStopRequested()) {
				// Each bulkTransfer waits at most 1000 ms, so a silent device still lets the loop
				// recheck the stop flag and interrupt about once a second. A negative result ends
				// the receiver, and zero bytes just loop back to the check.
				bytes = connection.bulkTransfer(endpoint, buffer, buffer.length, 1000);
				if (bytes < 0) {
					LogUtil.log(0, DEBUG, TAG, "Endpoint I/O error!");
					break;
				} else if (bytes > 0) {
					parser.handlePacket(buffer, bytes);
				} else {
					// timed out, continue
				}
			}

			// The shared connection is released and closed here rather than in run. On a normal
			// shutdown, run has already left its write loop before it interrupts this thread, so
			// no write is in progress when this runs.
			connection.releaseInterface(usbInterface);
			connection.close();

			parser.stopHeartbeat();
			parser.stopBufferTimer();

			LogUtil.log(3, DEBUG, TAG, "Stop receiver thread.");
		}
	}

	public void run() {
		LogUtil.log(1, DEBUG, TAG, "Start");

		LogUtil.log(1, DEBUG, TAG, "Start");

		if (usbManager == null) {
			LogUtil.log(0, DEBUG, TAG, "Failed to get USB manager!");
			return;
		} else if (handler == null) {
			LogUtil.log(0, DEBUG, TAG, "Handler is null!");
			return;
		} else {
			// continue
		}

		List<UsbDevice> devices = new ArrayList<>(usbManager.getDeviceList().values());
		if (devices.isEmpty()) {
			LogUtil.log(0, DEBUG, TAG, "No USB device!");
			return;
		}

		// the last attached device matching a supported spec wins
		UsbDevice device = null;
		// The inner break leaves only the spec loop, so scanning continues over every device and a
		// later match replaces an earlier one.
		for (UsbDevice dev : devices) {
			for (RemoteDeviceSpec spec : supportedDevices) {
				if (spec.vendorId == dev.getVendorId() && spec.productId == dev.getProductId()) {
					device = dev;
					break;
				}
			}
		}

		if (device == null) {
			LogUtil.log(0, DEBUG, TAG, "No supported USB device!");
			return;
		}

		usbInterface = device.getInterface(0);
		connection = usbManager.openDevice(device);
		if (connection == null) {
			LogUtil.log(0, DEBUG, TAG, "Failed to get connection!");
			return;
		}
		// Passing true lets Android detach a kernel driver bound to the interface. If claiming
		// fails, the connection is closed here because no receiver exists yet to close it.
		if (!connection.claimInterface(usbInterface, true)) {
			LogUtil.log(0, DEBUG, TAG, "Failed to claim interface!");
			connection.close();
			return;
		}

		try {
			LogUtil.log(1, DEBUG, TAG, "Connecting to usb[" + device.getDeviceName() + "] with #1 endpoint.");

			receiverThread = new UsbReceiver(usbInterface, connection, handler);
			receiverThread.start();

			int bytes;
			byte[] buf = new byte[16384];

			// Message 100 is sent only after the interface is claimed and the receiver started.
			// From here, both a normal end and an IOException go on to close the pipe and send
			// 101.
			handler.sendEmptyMessage(100);
			UsbEndpoint endpoint = usbInterface.getEndpoint(1);
			while (!isStopRequested()) {
				// read blocks on the pipe, so a stop request is seen only after the next chunk
				// arrives or the writer closes the pipe, which yields -1.
				bytes = inputStream.read(buf);
				if (bytes == -1) {
					LogUtil.log(3, DEBUG, TAG, "Stream pipe closed!");
					break;
				}

				if (bytes > 0) {
					byte[] out = new byte[bytes];
					System.arraycopy(buf, 0, out, 0, bytes);
					connection.bulkTransfer(endpoint, out, out.length, 0);

					LogUtil.log(3, DEBUG, TAG, "Written " + bytes + " bytes to endpoint #1");
				}
			}
		} catch (IOException e) {
			LogUtil.log(0, DEBUG, TAG, "Socket I/O error!");
		}

		try {
			inputStream.close();
		} catch (IOException e) {
			LogUtil.log(0, DEBUG, TAG, "Failed to close streams!");
			e.printStackTrace();
		}

		handler.sendEmptyMessage(101);
		// Interrupting makes the receiver's next isStopRequested check true once its current
		// bulkTransfer returns. join then waits about one transfer timeout plus any packet
		// handling.
		if (receiverThread.isAlive()) {
			if (!receiverThread.isInterrupted())
				receiverThread.interrupt();

			try {
				receiverThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		LogUtil.log(3, DEBUG, TAG, "Stop");
	}
}
