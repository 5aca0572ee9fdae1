/*
 * Asks a matching USB device for its details over bulk endpoints of interface 0. run picks the
 * device by vendor and product ID, claims the interface, sends command 0 on endpoint 1, and feeds
 * reads from endpoint 0 to a PacketHandler given this resolver as its callback. The reply to
 * command 0 is parsed into detail and triggers command 1 on the same outEndpoint. The reply to
 * command 1 completes detail with the USB IDs and two status bytes and posts it as message 14. The
 * done flag, set by that reply or by a failed write, ends the read loop; the interface is then
 * released and the connection closed.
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
import com.jaldetor.lib.remote.type.Packet;
import com.jaldetor.lib.remote.type.RemoteDevice;
import com.jaldetor.lib.remote.type.RemoteDeviceSpec;
import com.jaldetor.lib.util.LogUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class UsbRemoteDeviceResolver extends Thread implements PacketHandler.PacketCallback {
	private static final String TAG = "UsbRemoteDeviceResolver";
	private static final boolean DEBUG = false;

	private Handler handler;
	private PacketHandler parser;
	private UsbManager usbManager;

	private RemoteDevice.Detail detail;

	private boolean stopRequested = false;

	private boolean done = false;

	private final List<RemoteDeviceSpec> supportedDevices = new ArrayList<>();

	private boolean isStopRequested() {
		return stopRequested || Thread.currentThread().isInterrupted();
	}

	public void requestStop() {
		this.stopRequested = true;
	}

	private UsbInterface usbInterface;
	private UsbDeviceConnection connection;
	private UsbDevice device;
	private UsbEndpoint outEndpoint;

	public UsbRemoteDeviceResolver(Context context, Handler handler) {
		this.handler = handler;
		this.parser = new PacketHandler(handler);
		this.usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		this.supportedDevices.add(new RemoteDeviceSpec("a811", 6353, 1));
	}

	@Override
	public void onPacket(Packet responsePacket) {
		if (responsePacket.isResponse()) {
			int previousCmd = responsePacket.getPreviousCmd();
			if (previousCmd == 0) {
				LogUtil.log(1, DEBUG, TAG, "Received device information.");
				detail = RemoteDevice.parseFrom(responsePacket.getData());

				Packet request = Packet.ofCommand(1, null);

				// A failed request sets done, so the read loop stops instead of waiting for a
				// reply to a command that never went out.
				if (connection.bulkTransfer(outEndpoint, request.toBytes(), request.getLength(), 0) < 0) {
					LogUtil.log(0, DEBUG, TAG, "Failed to write to USB device!");
					done = true;
				}
			} else if (previousCmd == 1) {
				LogUtil.log(1, DEBUG, TAG, "Received device status.");
				// Relies on detail from the command-0 reply, which precedes this one because
				// command 1 is sent only from that branch. The data needs at least two bytes. The
				// IDs print as, for example, "0x0403:0x6001" for vendor 1027 and product 24577.
				detail.mAddress = String.format(Locale.US, "0x%04X:0x%04X", device.getVendorId(), device.getProductId());
				detail.mBarcodeStatus = responsePacket.getData()[0];
				detail.mRfidStatus = responsePacket.getData()[1];
				handler.obtainMessage(14, detail).sendToTarget();

				done = true;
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

		List<UsbDevice> devices = new ArrayList<>(usbManager.getDeviceList().values());
		if (devices.isEmpty()) {
			LogUtil.log(0, DEBUG, TAG, "No USB device!");
			return;
		}

		// the last attached device matching a supported spec wins
		for (UsbDevice candidate : devices) {
			for (RemoteDeviceSpec spec : supportedDevices) {
				// The inner break only ends the spec loop, so every device is checked and a later
				// match overwrites device.
				if (spec.vendorId == candidate.getVendorId() && spec.productId == candidate.getProductId()) {
					device = candidate;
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
		if (!connection.claimInterface(usbInterface, true)) {
			LogUtil.log(0, DEBUG, TAG, "Failed to claim interface!");
			connection.close();
			return;
		}

		LogUtil.log(1, DEBUG, TAG, "Connecting to usb[" + device.getDeviceName() + "] with #1 endpoint.");

		int bytes;
		byte[] buffer = new byte[16384];

		UsbEndpoint inEndpoint = usbInterface.getEndpoint(0);
		// outEndpoint is stored in a field before command 0 goes out, so that onPacket can send
		// command 1 on it.
		outEndpoint = usbInterface.getEndpoint(1);

		Packet request = Packet.ofCommand(0, null);

		if (connection.bulkTransfer(outEndpoint, request.toBytes(), request.getLength(), 0) < 0) {
			LogUtil.log(0, DEBUG, TAG, "Failed to write to USB device!");
			done = true;
		}

		// If the first write failed, done is already true and the loop is skipped, but the
		// interface is still released and the connection closed below.
		while (!done && !isStopRequested()) {
			bytes = connection.bulkTransfer(inEndpoint, buffer, buffer.length, 1000);
			if (bytes < 0) {
				LogUtil.log(0, DEBUG, TAG, "Endpoint I/O error!");
				break;
			} else if (bytes > 0) {
				LogUtil.log(1, DEBUG, TAG, "read " + bytes + " bytes from endpoint #0");
				parser.parsePacket(buffer, bytes, this);
			} else {
				// timed out, continue
			}
		}

		connection.releaseInterface(usbInterface);
		connection.close();

		LogUtil.log(1, DEBUG, TAG, "Stop");
	}
}
