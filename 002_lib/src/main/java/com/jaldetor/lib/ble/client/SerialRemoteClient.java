/*
 * Bridges a PipedInputStream to the first port of the first USB serial device the prober finds.
 * run opens and configures the port, starts a SerialReceiver that reads the port into a
 * PacketHandler, and then copies pipe data onto the port. Both threads stop through the outer
 * stopRequested flag, which they read via isStopRequested. Shutdown runs in a fixed order: the
 * write loop ends, the pipe is closed, message 101 is sent, and the receiver is interrupted and
 * joined. The receiver closes the port itself.
 */
package com.jaldetor.lib.ble.client;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Handler;

import com.jaldetor.lib.handler.PacketHandler;
import com.jaldetor.lib.ble.usb.serial.UsbSerialDevice;
import com.jaldetor.lib.ble.usb.serial.UsbSerialDeviceProber;
import com.jaldetor.lib.ble.usb.serial.UsbSerialPort;
import com.jaldetor.lib.util.LogUtil;

import java.io.IOException;
import java.io.PipedInputStream;
import java.util.List;

public class SerialRemoteClient extends Thread {
	private static final String TAG = "SerialRemoteClient";
	private static final boolean DEBUG = false;

	private Handler handler;
	private int baudRate;
	private UsbManager usbManager;

	private boolean aborted = false;
	private boolean stopRequested = false;

	private PipedInputStream inputStream;

	private Thread receiverThread;

	/**
	 * Reads the shared flag but the interrupt status of whichever thread calls it. So the receiver
	 * stops either on requestStop or on the interrupt that run sends it at shutdown.
	 */
	private boolean isStopRequested() {
		return stopRequested || Thread.currentThread().isInterrupted();
	}

	public void requestStop() {
		this.stopRequested = true;
	}

	public SerialRemoteClient(Context context, PipedInputStream is, Handler handler, int baudRate) {
		this.handler = handler;
		this.inputStream = is;
		this.baudRate = baudRate;
		this.usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
	}

	public void run() {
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

		List<UsbSerialDevice> devices = UsbSerialDeviceProber.getDefault().findAllDevices(usbManager);
		if (devices.isEmpty()) {
			LogUtil.log(0, DEBUG, TAG, "No available USB to Serial driver!");
			return;
		}

		UsbSerialDevice driver = devices.get(0);
		UsbDevice device = driver.getDevice();
		UsbDeviceConnection connection = usbManager.openDevice(device);
		if (connection == null) {
			LogUtil.log(0, DEBUG, TAG, "Failed to get connection!");
			return;
		}

		List<UsbSerialPort> ports = driver.getPorts();
		UsbSerialPort port = ports.get(0);

		try {
			// Like the returns above, this ends run before message 100 is sent, so the handler
			// gets neither 100 nor 101.
			if (port == null) {
				LogUtil.log(0, DEBUG, TAG, "port is null!");
				return;
			}

			LogUtil.log(1, DEBUG, TAG, "Connecting to serial[" + port.getPortNumber() + "] with " + baudRate + " bps");
			port.open(connection);
			port.setParameters(baudRate, 8, 1, 0);

			receiverThread = new SerialReceiver(port, handler);
			receiverThread.start();

			int bytes;
			byte[] buf = new byte[16384];

			handler.sendEmptyMessage(100);
			while (!isStopRequested()) {
				if (aborted) {
					break;
				}

				// read blocks until the pipe's writer supplies data, so a stop request or
				// interrupt is noticed only after the next read returns. A result of -1 means the
				// writing side closed the pipe.
				bytes = inputStream.read(buf);
				if (bytes == -1) {
					LogUtil.log(3, DEBUG, TAG, "Stream pipe closed!");
					break;
				}

				if (bytes > 0) {
					// Only the bytes just read are handed to write. For example, a 5-byte read
					// yields a 5-element array rather than the whole 16384-byte buffer.
					byte[] out = new byte[bytes];
					System.arraycopy(buf, 0, out, 0, bytes);
					port.write(out, 0);
					LogUtil.log(3, DEBUG, TAG, "Written " + bytes + " bytes to " + port.getPortName());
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
		// The interrupt makes the receiver's isStopRequested true at its next loop check, once its
		// current port.read returns. join then waits while the receiver closes the port.
		if (receiverThread != null && receiverThread.isAlive()) {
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

	private class SerialReceiver extends Thread {
		private PacketHandler parser;
		private UsbSerialPort port;

		public SerialReceiver(UsbSerialPort port, Handler handler) {
			this.port = port;
			this.parser = new PacketHandler(handler);
		}

		@Override
		public void run() {
			LogUtil.log(3, DEBUG, TAG, "Start receiver thread.");

			if (port == null) {
				LogUtil.log(0, DEBUG, TAG, "USB Serial port is null!");
				return;
			}

			try {
				byte[] buffer = new byte[16384];

				int bytes;
				while (!isStopRequested()) {
					bytes = port.read(buffer, 1000);
					if (bytes > 0)
						parser.handlePacket(buffer, bytes);
				}
			} catch (IOException e) {
				LogUtil.log(0, DEBUG, TAG, "Port I/O error!");
			}

			try {
				port.close();
			} catch (IOException e) {
				LogUtil.log(0, DEBUG, TAG, "Failed to close port I/O!");
			}

			LogUtil.log(3, DEBUG, TAG, "Stop receiver thread.");
		}
	}
}
