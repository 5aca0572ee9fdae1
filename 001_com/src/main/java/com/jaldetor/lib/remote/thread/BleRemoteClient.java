/*
 * Runs a worker thread that connects to one BLE device by address and streams bytes from a piped
 * input stream to the device's write characteristic. Notifications from the device's notify
 * characteristic go to a PacketHandler. The GATT callback and run() share plain flags: the
 * callback sets them, and run() polls them every 100 ms. A connection counts as made only after
 * service discovery finds the serial-port service and the notification descriptor write succeeds.
 * Any failed step closes the GATT and starts a new attempt, until cancel() or an interrupt stops
 * the thread. The handler gets message 100 once the device is connected and message 101 when the
 * device disconnects.
 */
package com.jaldetor.lib.remote.thread;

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

import com.jaldetor.lib.remote.handler.PacketHandler;
import com.jaldetor.lib.remote.type.ServiceUuids;
import com.jaldetor.lib.remote.type.StreamBuffer;
import com.jaldetor.lib.util.LogUtil;
import com.jaldetor.lib.remote.codec.SysUtil2;

import java.io.IOException;
import java.io.PipedInputStream;
import java.util.UUID;

public class BleRemoteClient extends Thread
{
	private static final String LOG_TAG = "BleRemoteClient";
	private static final boolean VERBOSE = true;

	private final Handler handler;
	private final Context context;
	private final BluetoothAdapter bluetoothAdapter;
	private BluetoothGatt gatt;
	private BluetoothGattService gattService;
	private final String deviceAddress;
	private final PipedInputStream inputPipe;
	private final PacketHandler dataChannel;
	private final int channelId;

	/**
	 * Set only when discovery succeeds and the serial-port service exists; run() needs it before
	 * it can enable notifications.
	 */
	private boolean servicesDiscovered = false;
	/**
	 * Set by a failed discovery, a missing service, a failed descriptor write or a disconnection,
	 * and cleared before each new attempt. If it is set before the device is connected, run()
	 * retries.
	 */
	private boolean connectionFailed = false;
	/**
	 * Set by a successful descriptor write; run() treats this as the end of connection setup.
	 */
	private boolean descriptorWritten = false;
	/**
	 * Starts true so the first chunk can go out at once. It is cleared after each accepted write
	 * and set again when that write completes, so at most one write is in flight.
	 */
	private boolean writeReady = true;

	/**
	 * Ends the send loop. It is set on a GATT disconnection or when the pipe reports end of
	 * stream.
	 */
	private boolean disconnected = false;
	private boolean cancelled = false;

	/**
	 * Runs on the Bluetooth stack's callback thread, not on this worker thread. Its only link to
	 * run() is the flags above, plus the packet handler it feeds.
	 */
	private final BluetoothGattCallback gattCallback = new BluetoothGattCallback()
	{
		// Callback reporting the result of a characteristic read operation.
		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
		{
			BluetoothDevice device = gatt.getDevice();
			LogUtil.log(3, VERBOSE, LOG_TAG,
					"onCharacteristicRead() device=" + device.getAddress() + ", characteristic=" + characteristic.getUuid().toString()
							+ ", status=" + status);
		}

		// Callback triggered as a result of a remote characteristic notification.
		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic)
		{
			BluetoothDevice device = gatt.getDevice();
			LogUtil.log(3, VERBOSE, LOG_TAG,
					"onCharacteristicChanged() device=" + device.getAddress() + ", characteristic=" + characteristic.getUuid().toString());
			UUID uuid = characteristic.getUuid();
			if (uuid.equals(ServiceUuids.NOTIFY_CHARACTERISTIC_UUID))
			{
				byte[] data = characteristic.getValue();
				// The whole notification value is passed on as one packet, so its length is the
				// array length.
				dataChannel.handlePacket(data, data.length);
			}
			else
			{
				LogUtil.log(1, VERBOSE, LOG_TAG, "Unsupported characteristic read: " + uuid.toString());
			}
		}

		// Callback indicating the result of a characteristic write operation.
		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
		{
			BluetoothDevice device = gatt.getDevice();
			LogUtil.log(3, VERBOSE, LOG_TAG,
					"onCharacteristicWrite() device=" + device.getAddress() + ", characteristic=" + characteristic.getUuid().toString()
							+ ", status=" + status);
			// Set whatever the status is, so a write that fails on the device still lets the next
			// chunk be sent.
			writeReady = true;
		}

		// Callback indicating when GATT client has connected/disconnected to/from a
		// remote GATT server.
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
		{
			BluetoothDevice device = gatt.getDevice();
			LogUtil.log(3, VERBOSE, LOG_TAG,
					"onConnectionStateChange() device=" + device.getAddress() + ", status=" + status + ", newState=" + newState);

			if (newState == BluetoothProfile.STATE_CONNECTED)
			{
				LogUtil.log(3, VERBOSE, LOG_TAG, "Connected.");
				// The result arrives later in onServicesDiscovered, which sets the flags that
				// run() is polling.
				boolean result = gatt.discoverServices();
				LogUtil.log(3, VERBOSE, LOG_TAG, "Attempting to start service discovery: " + result);
			}
			else if (newState == BluetoothProfile.STATE_DISCONNECTED)
			{
				LogUtil.log(3, VERBOSE, LOG_TAG, "Disconnected.");
				dataChannel.stopHeartbeat();
				dataChannel.stopBuffering();
				// Client disconnected
				handler.sendEmptyMessage(101);
				// The first flag ends the send loop after connection. The second ends the wait
				// loops, so a disconnection during setup is retried.
				disconnected = true;
				connectionFailed = true;
			}
		}

		// Callback invoked when the list of remote services, characteristics and
		// descriptors for the remote device have been updated, ie new services
		// have been discovered.
		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status)
		{
			BluetoothDevice device = gatt.getDevice();
			LogUtil.log(3, VERBOSE, LOG_TAG, "onServicesDiscovered() device=" + device.getAddress() + ", status=" + status);

			if (status == BluetoothGatt.GATT_SUCCESS)
			{
				LogUtil.log(3, VERBOSE, LOG_TAG, "Discovered.");
				gattService = gatt.getService(ServiceUuids.SERIAL_PORT_PROFILE_UUID);
				// A successful discovery that lacks the serial-port service still counts as a
				// failed connection.
				servicesDiscovered = gattService != null;
				connectionFailed = gattService == null;
			}
			else
			{
				LogUtil.log(1, VERBOSE, LOG_TAG, "Failed to discover services: status=" + status);
				connectionFailed = true;
			}
		}

		// Callback indicating the result of a descriptor write operation.
		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
		{
			BluetoothDevice device = gatt.getDevice();
			LogUtil.log(3, VERBOSE, LOG_TAG,
					"onDescriptorWrite() device=" + device.getAddress() + ", descriptor=" + descriptor.getUuid().toString() + ", status="
							+ status);

			if (status == BluetoothGatt.GATT_SUCCESS)
			{
				// Ends the "Waiting for device registration" loop in run(). A failed status ends
				// it as a failed connection, which is retried.
				descriptorWritten = true;
			}
			else
			{
				connectionFailed = true;
			}
		}
	};

	public BleRemoteClient(Context context, BluetoothAdapter bluetoothAdapter, String deviceAddress, PipedInputStream inputPipe, Handler handler,
			int channelId)
	{
		this.context = context;
		this.bluetoothAdapter = bluetoothAdapter;
		this.handler = handler;
		this.deviceAddress = deviceAddress;
		this.inputPipe = inputPipe;
		// The packet handler is created here, so it exists before any notification can arrive.
		this.dataChannel = new PacketHandler(handler);
		this.channelId = channelId;
	}

	/**
	 * Only sets a flag. Each loop in run() checks it at its next pass, which is within about 100
	 * ms during setup.
	 */
	public void cancel()
	{
		cancelled = true;
	}

	/**
	 * Called only from run(), so the interrupt check applies to this worker thread.
	 */
	private boolean shouldStop()
	{
		return cancelled || Thread.currentThread().isInterrupted();
	}

	@Override
	public void run()
	{
		LogUtil.log(3, VERBOSE, LOG_TAG, "Start");

		if (bluetoothAdapter == null)
		{
			LogUtil.log(0, VERBOSE, LOG_TAG, "Bluetooth Adapter is null!");
			return;
		}

		if (!(deviceAddress != null && deviceAddress.length() != 0))
		{
			LogUtil.log(0, VERBOSE, LOG_TAG, "Bluetooth Address is null or invalid!");
			return;
		}

		if (handler == null)
		{
			LogUtil.log(0, VERBOSE, LOG_TAG, "Handler is null!");
			return;
		}

		BluetoothDevice device = bluetoothAdapter.getRemoteDevice(deviceAddress);
		if (device == null)
		{
			LogUtil.log(0, VERBOSE, LOG_TAG, "Remote device is null!");
			return;
		}

		while (!shouldStop())
		{
			LogUtil.log(3, VERBOSE, LOG_TAG, "Worker start.");

			LogUtil.log(3, VERBOSE, LOG_TAG, "Resolving device[" + deviceAddress + "]...");
			// With autoConnect false this is a direct connection attempt. Each retry gets a new
			// BluetoothGatt that uses the same callback.
			gatt = device.connectGatt(context, false, gattCallback);
			while (!shouldStop() && !connectionFailed && !servicesDiscovered)
			{
				try
				{
					LogUtil.log(3, VERBOSE, LOG_TAG, "Waiting for service discovery...");
					Thread.sleep(100);
				}
				catch (InterruptedException e)
				{
					// Restores the interrupt flag so that shouldStop() returns true and the outer
					// loop and the cleanup below see it.
					Thread.currentThread().interrupt();
					break;
				}
			}

			if (!shouldStop() && !connectionFailed && servicesDiscovered)
			{
				// Write config descriptor to enable notifications.
				BluetoothGattCharacteristic characteristic = gattService.getCharacteristic(ServiceUuids.NOTIFY_CHARACTERISTIC_UUID);
				gatt.setCharacteristicNotification(characteristic, true);
				BluetoothGattDescriptor descriptor = characteristic.getDescriptor(ServiceUuids.CLIENT_CONFIG_DESCRIPTOR_UUID);
				descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
				gatt.writeDescriptor(descriptor);

				while (!shouldStop() && !connectionFailed && !descriptorWritten)
				{
					LogUtil.log(3, VERBOSE, LOG_TAG, "Waiting for device registration...");
					SysUtil2.sleep(100);
				}
			}

			// A stop request during setup also reaches this break, because connectionFailed stays
			// false. The shouldStop() check below then handles the stop.
			if (!connectionFailed)
			{
				LogUtil.log(3, VERBOSE, LOG_TAG, "Device is connected.");
				break;
			}

			LogUtil.log(3, VERBOSE, LOG_TAG, "Failed to connect! Retry...");

			gatt.disconnect();
			gatt.close();
			// The flags are reset so that stale results from the failed attempt cannot end the
			// next attempt's waits at once.
			servicesDiscovered = false;
			connectionFailed = false;
			disconnected = false;
			descriptorWritten = false;
		}

		// Reached either by a cancel during setup or by an interrupt. The pipe and the GATT are
		// released without sending message 100.
		if (shouldStop())
		{
			try
			{
				inputPipe.close();
			}
			catch (IOException e)
			{
				LogUtil.log(1, VERBOSE, LOG_TAG, "Failed to close client input stream!");
				e.printStackTrace();
			}

			if (gatt != null)
			{
				gatt.close();
				gatt = null;
			}

			LogUtil.log(3, VERBOSE, LOG_TAG, "Stop by cancel");
			return;
		}

		// Client connected
		handler.sendEmptyMessage(100);

		// The constructor's channelId is used here as the heartbeat interval value.
		dataChannel.setHeartbeatInterval(channelId);

		byte[] bytes = new byte[16384];
		BluetoothGattCharacteristic characteristic = gattService.getCharacteristic(ServiceUuids.WRITE_CHARACTERISTIC_UUID);

		// Holds bytes read from the pipe until they are written. A chunk is removed only after the
		// stack accepts its write.
		StreamBuffer buffer = new StreamBuffer(16384);
		try
		{
			while (!disconnected && !shouldStop())
			{
				if (inputPipe.available() > 0 || buffer.getSize() > 0)
				{
					int sendBytes = 0;
					// Drains every byte now in the pipe before sending, so the 20-byte chunks are
					// cut from all pending data.
					while (inputPipe.available() > 0)
					{
						int len = inputPipe.read(bytes);
						if (len > 0)
						{
							buffer.writeBytes(bytes, len);
						}

						// A read of -1 means the pipe's writer has closed. The session ends
						// without sending what is still buffered.
						if (len == -1)
						{
							LogUtil.log(3, VERBOSE, LOG_TAG, "Stream pipe closed!");
							disconnected = true;
							break;
						}
					}

					if (!disconnected)
					{
						// Only one write is outstanding at a time. Buffered bytes wait here until
						// onCharacteristicWrite sets writeReady again.
						if (writeReady)
						{
							// At most 20 bytes per characteristic write
							sendBytes = buffer.getSize();
							// For example, 45 buffered bytes go out as writes of 20, 20 and 5
							// bytes, each sent after the previous write's callback.
							if (sendBytes > 20)
							{
								sendBytes = 20;
							}
							byte[] payload = new byte[sendBytes];
							// The bytes are peeked, not read, so a rejected write leaves them in
							// the buffer to be retried on a later pass.
							buffer.peekBytes(payload, sendBytes);

							characteristic.setValue(payload);
							if (gatt.writeCharacteristic(characteristic))
							{
								writeReady = false;
								buffer.skip(sendBytes);

								LogUtil.log(3, VERBOSE, LOG_TAG, "Written " + sendBytes + " bytes to " + deviceAddress);
							}
							else
							{
								LogUtil.log(1, VERBOSE, LOG_TAG, "Failed to write stream data!");
							}
						}
					}
				}
			}
		}
		catch (IOException e1)
		{
			LogUtil.log(3, VERBOSE, LOG_TAG, "Stream I/O error!");
			e1.printStackTrace();
		}

		try
		{
			inputPipe.close();
		}
		catch (IOException e)
		{
			LogUtil.log(1, VERBOSE, LOG_TAG, "Failed to close client input stream!");
			e.printStackTrace();
		}

		if (gatt != null)
		{
			// Notifications are turned off on the device before the GATT is closed. gattService
			// may be null if a stop came before discovery.
			if (gattService != null)
			{
				// Disable notifications.
				BluetoothGattCharacteristic notifyCharacteristic = gattService.getCharacteristic(ServiceUuids.NOTIFY_CHARACTERISTIC_UUID);
				gatt.setCharacteristicNotification(notifyCharacteristic, false);
				BluetoothGattDescriptor descriptor = notifyCharacteristic.getDescriptor(ServiceUuids.CLIENT_CONFIG_DESCRIPTOR_UUID);
				descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
				gatt.writeDescriptor(descriptor);
			}

			gatt.close();
			gatt = null;
		}

		LogUtil.log(3, VERBOSE, LOG_TAG, "Stop");
	}
}
