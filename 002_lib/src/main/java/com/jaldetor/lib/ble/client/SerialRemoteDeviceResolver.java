/*
 * Queries the first port of the first USB serial device the prober finds for its details. run
 * opens the port, sends command 0, and feeds replies to a PacketHandler that is given this
 * resolver as its callback. The reply to command 0 is parsed into detail and triggers command 1.
 * The reply to command 1 adds the USB IDs and two status bytes, posts detail to the handler as
 * message 4, and sets statusReceived, which ends the read loop. onPacket writes through the port
 * and device fields that run sets, so it relies on run having opened the port first.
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
import com.jaldetor.lib.remote.type.Packet;
import com.jaldetor.lib.remote.type.RemoteDevice;
import com.jaldetor.lib.util.LogUtil;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class SerialRemoteDeviceResolver extends Thread implements PacketHandler.PacketCallback {
	private static final String TAG = "SerialRemoteDeviceResolver";
	private static final boolean DEBUG = false;

	private Handler handler;
	private PacketHandler parser;
	private int baudRate;
	private UsbManager usbManager;

	private RemoteDevice.Detail detail;

	private boolean statusReceived = false;
	private boolean stopRequested = false;

	private boolean isStopRequested() {
		return stopRequested || Thread.currentThread().isInterrupted();
	}

	public void requestStop() {
		this.stopRequested = true;
	}

	private UsbDevice device;
	private UsbSerialPort port;

	public SerialRemoteDeviceResolver(Context context, Handler handler, int baudRate) {
		this.handler = handler;
		this.parser = new PacketHandler(handler);
		this.baudRate = baudRate;
		this.usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
	}

	@Override
	public void onPacket(Packet responsePacket) {
		if (responsePacket.isResponse()) {
			int previousCmd = responsePacket.getPreviousCmd();
			if (previousCmd == 0) {
				LogUtil.log(1, DEBUG, TAG, "Received device information.");
				detail = RemoteDevice.parseFrom(responsePacket.getData());

				Packet request = Packet.ofCommand(1, null);

				try {
					port.write(request.toBytes(), 0);
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else if (previousCmd == 1) {
				LogUtil.log(1, DEBUG, TAG, "Received device status.");
				// Each ID is printed as four hex digits; for example, vendor 1027 and product
				// 24577 give "0x0403:0x6001".
				detail.mAddress = String.format(Locale.US, "0x%04X:0x%04X", device.getVendorId(), device.getProductId());
				detail.mBarcodeStatus = responsePacket.getData()[0];
				detail.mRfidStatus = responsePacket.getData()[1];
				handler.obtainMessage(4, detail).sendToTarget();

				statusReceived = true;
			}
		}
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
		device = driver.getDevice();
		UsbDeviceConnection connection = usbManager.openDevice(device);
		if (connection == null) {
			LogUtil.log(0, DEBUG, TAG, "Failed to get connection!");
			return;
		}

		List<UsbSerialPort> ports = driver.getPorts();
		port = ports.get(0);

		try {
			if (port == null) {
				LogUtil.log(0, DEBUG, TAG, "port is null!");
				return;
			}

			LogUtil.log(1, DEBUG, TAG, "Connecting to serial[" + port.getPortNumber() + "] with " + baudRate + " bps");
			port.open(connection);
			port.setParameters(baudRate, 8, 1, 0);

			int bytes;
			byte[] buffer = new byte[16384];

			Packet request = Packet.ofCommand(0, null);
			port.write(request.toBytes(), 0);

			// statusReceived is set from inside parsePacket's callback, so the loop ends right
			// after the read whose bytes complete the status reply.
			while (!statusReceived && !isStopRequested()) {
				bytes = port.read(buffer, 1000);
				if (bytes > 0) {
					LogUtil.log(1, DEBUG, TAG, "read " + bytes + " bytes from port:" + port.getPortNumber() + ")");
					parser.parsePacket(buffer, bytes, this);
				}
			}
		} catch (IOException e) {
			LogUtil.log(0, DEBUG, TAG, "Socket error!");
		}

		// Reached after an I/O error as well as after the loop ends, so the port is closed on both
		// paths.
		try {
			port.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		LogUtil.log(1, DEBUG, TAG, "Stop");
	}
}
