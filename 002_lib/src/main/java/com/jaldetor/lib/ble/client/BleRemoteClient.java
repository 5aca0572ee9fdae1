/*
 * Runs as a worker thread that connects to one BLE device by address, turns on notifications for
 * the notify characteristic, then forwards bytes from a piped input stream to the write
 * characteristic. Bytes that arrive as notifications go to a PacketHandler. The GATT callback runs
 * on other threads and only sets flags, which run() polls every 100 ms. Failed connection attempts
 * are retried until one succeeds or cancel() is called or the thread is interrupted. The handler
 * gets message 100 once connected and message 101 on each disconnect.
 */
package com.jaldetor.lib.ble.client;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;

import com.jaldetor.lib.handler.PacketHandler;
import com.jaldetor.lib.remote.type.ServiceUuids;
import com.jaldetor.lib.remote.type.StreamBuffer;
import com.jaldetor.lib.util.LogUtil;
import com.jaldetor.lib.util.SysUtil;

import java.io.IOException;
import java.io.PipedInputStream;
import java.util.UUID;

public class BleRemoteClient extends Thread {
	private static final String logTag = "BleRemoteClient";
	private static final boolean DEBUG = false;

	private Context context;
	private BluetoothAdapter bluetoothAdapter;
	private Handler handler;
	private PacketHandler remoteBuffer;

	private PipedInputStream inputStream;
	private int bufferSize;
	private String address;

	private BluetoothGatt gatt;
	private BluetoothGattService service;

	/**
	 * These flags are written by gattCallback and read by the polling loops in run(); they are the
	 * only link between the two.
	 */
	private boolean servicesDiscovered = false;
	private boolean connectFailed = false;
	private boolean notificationEnabled = false;
	/**
	 * Starts true so the first chunk is sent at once. It is cleared after each accepted write and
	 * set again in onCharacteristicWrite, so only one write is in flight at a time.
	 */
	private boolean writeReady = true;
	private boolean disconnected = false;
	private boolean cancelled = false;

	public BleRemoteClient(Context context, BluetoothAdapter bluetoothAdapter, String address, PipedInputStream inputStream, Handler handler, int bufferSize) {
		this.context = context;
		this.bluetoothAdapter = bluetoothAdapter;
		this.handler = handler;
		this.address = address;
		this.inputStream = inputStream;
		this.remoteBuffer = new PacketHandler(handler);
		this.bufferSize = bufferSize;
	}

	/**
	 * Interruption counts as cancellation, so interrupt() stops the thread just as cancel() does.
	 */
	private boolean isCancelled() {
		return cancelled || Thread.currentThread().isInterrupted();
	}

	public void cancel() {
		this.cancelled = true;
	}

	@Override
	public void run() {
		LogUtil.log(3, DEBUG, logTag, "Start");

		if (bluetoothAdapter == null) {
			LogUtil.log(0, DEBUG, logTag, "Bluetooth Adapter is null!");
			return;
		}

		if (address == null || address.length() == 0) {
			LogUtil.log(0, DEBUG, logTag, "Bluetooth Address is null or invalid!");
			return;
		}

		if (handler == null) {
			LogUtil.log(0, DEBUG, logTag, "Handler is null!");
			return;
		}

		// The connect loop below reuses this one device object for every retry.
		BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
		if (device == null) {
			LogUtil.log(0, DEBUG, logTag, "Remote device is null!");
			return;
		}

		while (!isCancelled()) {
			LogUtil.log(3, DEBUG, logTag, "Worker start.");

			LogUtil.log(3, DEBUG, logTag, "Resolving device[" + address + "]...");
			// autoConnect is false, so this is a direct connection attempt. Its outcome arrives
			// only through the callback flags.
			gatt = device.connectGatt(context, false, gattCallback);
			// Leaves the wait when services are found or when a callback reports failure,
			// including a disconnect.
			while (!isCancelled() && !connectFailed && !servicesDiscovered) {
				try {
					LogUtil.log(3, DEBUG, logTag, "Waiting for service discovery...");
					Thread.sleep(100);
				} catch (InterruptedException e) {
					// Restores the interrupt status so that isCancelled() sees it after the break.
					Thread.currentThread().interrupt();
					break;
				}
			}

			// Notifications are enabled in the local stack and on the device by writing the client
			// configuration descriptor. The wait ends only when that write reports GATT_SUCCESS,
			// or on cancel or disconnect.
			if (!isCancelled() && !connectFailed && servicesDiscovered) {
				BluetoothGattCharacteristic characteristic = service.getCharacteristic(ServiceUuids.notifyCharacteristicUuid);
				gatt.setCharacteristicNotification(characteristic, true);
				BluetoothGattDescriptor descriptor = characteristic.getDescriptor(ServiceUuids.configDescriptorUuid);
				descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
				gatt.writeDescriptor(descriptor);
				while (!isCancelled() && !connectFailed && !notificationEnabled) {
					LogUtil.log(3, DEBUG, logTag, "Waiting for device registration...");
					SysUtil.sleep(100);
				}
			}

			// On failure the GATT object is closed and all flags are reset, so the next pass
			// starts from a clean state with a new connectGatt. A cancel also leaves through the
			// else branch and is handled below.
			if (connectFailed) {
				LogUtil.log(3, DEBUG, logTag, "Failed to connect! Retry...");
				gatt.disconnect();
				gatt.close();
				servicesDiscovered = false;
				connectFailed = false;
				notificationEnabled = false;
				disconnected = false;
			} else {
				LogUtil.log(3, DEBUG, logTag, "Device is connected.");
				break;
			}
		}

		// Cancelled before a connection was set up: the pipe is closed so its writer sees the end,
		// and the pump is never entered.
		if (isCancelled()) {
			try {
				inputStream.close();
			} catch (IOException e) {
				LogUtil.log(1, DEBUG, logTag, "Failed to close client input stream!");
				e.printStackTrace();
			}
			if (gatt != null) {
				gatt.close();
				gatt = null;
			}
			LogUtil.log(3, DEBUG, logTag, "Stop by cancel");
			return;
		}

		handler.sendEmptyMessage(100);
		// The heartbeat timeout comes from the bufferSize constructor argument.
		remoteBuffer.setHeartbeatTimeout(bufferSize);

		int readLen;
		byte[] buffer = new byte[16384];
		BluetoothGattCharacteristic characteristic = service.getCharacteristic(ServiceUuids.writeCharacteristicUuid);
		StreamBuffer stream = new StreamBuffer(16384);
		int chunkLen;
		byte[] chunkStream;
		try {
			// Ends when the callback reports a disconnect, when the pipe closes, on an I/O error
			// or on cancellation.
			while (!disconnected && !isCancelled()) {
				if (inputStream.available() > 0 || stream.getSize() > 0) {
					readLen = 0;
					// Drains everything available in the pipe into the stream buffer before any
					// send, so the device gets bytes in pipe order.
					while (inputStream.available() > 0) {
						readLen = inputStream.read(buffer);
						if (readLen > 0) {
							stream.write(buffer, readLen);
						}
					}
					// This is reached only when the last read in the drain returned -1.
					if (readLen == -1) {
						LogUtil.log(3, DEBUG, logTag, "Stream pipe closed!");
						break;
					}

					// BLE writes are sent in chunks of at most 20 bytes
					if (writeReady) {
						// For example, 45 buffered bytes go out as 20, 20 and 5, one chunk per
						// write-completion cycle.
						chunkLen = stream.getSize();
						if (chunkLen > 20) {
							chunkLen = 20;
							chunkStream = new byte[chunkLen];
						} else {
							chunkStream = new byte[chunkLen];
						}
						// The bytes are only peeked here. They are discarded after
						// writeCharacteristic accepts them, so a rejected write sends the same
						// bytes again on a later pass.
						stream.peek(chunkStream, chunkLen);
						characteristic.setValue(chunkStream);
						if (gatt.writeCharacteristic(characteristic)) {
							writeReady = false;
							stream.discard(chunkLen);
							LogUtil.log(3, DEBUG, logTag, "Written " + chunkLen + " bytes to " + address);
						} else {
							LogUtil.log(1, DEBUG, logTag, "Failed to write stream data!");
						}
					}
				}
			}
		} catch (IOException e) {
			// Any stream error ends the pump; cleanup below still runs.
			LogUtil.log(3, false, logTag, "Stream I/O error!");
			e.printStackTrace();
		}

		try {
			inputStream.close();
		} catch (IOException e) {
			LogUtil.log(1, DEBUG, logTag, "Failed to close client input stream!");
			e.printStackTrace();
		}

		// Teardown mirrors setup: notifications are switched off locally and on the device before
		// the GATT object is closed.
		if (gatt != null) {
			if (service != null) {
				characteristic = service.getCharacteristic(ServiceUuids.notifyCharacteristicUuid);
				gatt.setCharacteristicNotification(characteristic, false);
				BluetoothGattDescriptor descriptor = characteristic.getDescriptor(ServiceUuids.configDescriptorUuid);
				descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
				gatt.writeDescriptor(descriptor);
			}
			gatt.close();
			gatt = null;
		}

		LogUtil.log(3, DEBUG, logTag, "Stop");
	}

	private BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			BluetoothDevice device = gatt.getDevice();
			LogUtil.log(3, DEBUG, logTag, "onConnectionStateChange() device=" + device.getAddress() + ", status=" + status + ", newState=" + newState);
			// Service discovery starts only after a connection, and onServicesDiscovered completes
			// it.
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				LogUtil.log(3, DEBUG, logTag, "Connected.");
				LogUtil.log(3, DEBUG, logTag, "Attempting to start service discovery: " + gatt.discoverServices());
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				LogUtil.log(3, DEBUG, logTag, "Disconnected.");
				remoteBuffer.stopHeartbeat();
				remoteBuffer.stopBufferTimer();
				handler.sendEmptyMessage(101);
				disconnected = true;
				connectFailed = true;
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			BluetoothDevice device = gatt.getDevice();
			LogUtil.log(3, DEBUG, logTag, "onServicesDiscovered() device=" + device.getAddress() + ", status=" + status);
			if (status == BluetoothGatt.GATT_SUCCESS) {
				LogUtil.log(3, DEBUG, logTag, "Discovered.");
				// A device without the expected service counts as a failed connection and is
				// retried.
				service = gatt.getService(ServiceUuids.serviceUuid);
				servicesDiscovered = service != null;
				connectFailed = service == null;
			} else {
				LogUtil.log(1, DEBUG, logTag, "Failed to discover services: status=" + status);
				connectFailed = true;
			}
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			BluetoothDevice device = gatt.getDevice();
			LogUtil.log(3, DEBUG, logTag, "onCharacteristicRead() device=" + device.getAddress() + ", characteristic=" + characteristic.getUuid().toString() + ", status=" + status);
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			BluetoothDevice device = gatt.getDevice();
			LogUtil.log(3, DEBUG, logTag, "onCharacteristicWrite() device=" + device.getAddress() + ", characteristic=" + characteristic.getUuid().toString() + ", status=" + status);
			// Set back whatever the status is, so a failed write does not stall the send loop.
			writeReady = true;
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			BluetoothDevice device = gatt.getDevice();
			LogUtil.log(3, DEBUG, logTag, "onCharacteristicChanged() device=" + device.getAddress() + ", characteristic=" + characteristic.getUuid().toString());
			UUID characteristicUuid;
			// Only the notify characteristic is passed to the packet handler. Any other UUID is
			// logged and dropped.
			if ((characteristicUuid = characteristic.getUuid()).equals(ServiceUuids.notifyCharacteristicUuid)) {
				byte[] value = characteristic.getValue();
				remoteBuffer.handlePacket(value, value.length);
			} else {
				LogUtil.log(1, DEBUG, logTag, "Unsupported characteristic read: " + characteristicUuid.toString());
			}
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			BluetoothDevice device = gatt.getDevice();
			LogUtil.log(3, DEBUG, logTag, "onDescriptorWrite() device=" + device.getAddress() + ", descriptor=" + descriptor.getUuid().toString() + ", status=" + status);
			// A failed descriptor write leaves notificationEnabled false, and run() keeps waiting.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				notificationEnabled = true;
			}
		}
	};
}
