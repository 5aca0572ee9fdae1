/*
 * Resolves one BLE peripheral, given by address, into a RemoteDevice.Detail by connecting over
 * GATT on a worker thread and letting the callbacks drive a fixed chain of operations. run()
 * connects and then polls two flags every 500 ms. The GATT callback reads the device name, vendor,
 * model, hardware, software, barcode and RFID characteristics in turn, starting each read from the
 * previous read's completion, and then enables notifications. Once that descriptor write succeeds,
 * a command 0 packet is written. Notifications go through PacketHandler into onPacket, which
 * answers command 0 with command 1 and, on the command 1 reply, posts the detail to the handler
 * and sets statusReceived. Any failed step sets failed, which makes run() close the connection and
 * reconnect.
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
import com.jaldetor.lib.remote.type.Packet;
import com.jaldetor.lib.remote.type.RemoteDevice;
import com.jaldetor.lib.remote.type.ServiceUuids;
import com.jaldetor.lib.util.LogUtil;

import java.util.UUID;

/**
 * Runs as its own thread: start it once, then call requestStop() or interrupt it to end the
 * connect-and-retry loop.
 */
public class BleRemoteDeviceResolver extends Thread implements PacketHandler.PacketCallback {
    private static final String TAG = "BleRemoteDeviceResolver";
    private static final boolean DEBUG = false;

    private Context context;
    private Handler handler;
    private BluetoothAdapter bluetoothAdapter;

    private String deviceAddress;
    private PacketHandler packetParser;
    private BluetoothGattService service;
    private BluetoothGatt gatt;
    
    /**
     * The read callbacks and onPacket fill this object piece by piece, and the same reference is
     * passed in the handler message.
     */
    private RemoteDevice.Detail detail = new RemoteDevice.Detail();
    
	/**
	 * Set only by the command 1 branch of onPacket. run() polls it together with failed to end its
	 * wait loop.
	 */
	private boolean statusReceived = false;
	/**
	 * Set by a disconnect or by any GATT step that fails. run() resets it to false before each
	 * reconnect.
	 */
	private boolean failed = false;

    /**
     * Checked between 500 ms sleeps, so a request takes effect at the next poll of the wait loop.
     */
    private boolean stopRequested = false;

    public BleRemoteDeviceResolver(Context context,
                                   Handler handler,
                                   BluetoothAdapter bluetoothAdapter,
                                   String deviceAddress) {
        this.context = context;
        this.handler = handler;
        this.bluetoothAdapter = bluetoothAdapter;
        this.deviceAddress = deviceAddress;
        // The parser posts through the same handler. onCharacteristicChanged uses its callback
        // form so that parsed packets come back to onPacket.
        this.packetParser = new PacketHandler(handler);
    }

    private boolean shouldStop() {
        // Either an explicit request or an interrupt of the thread that is calling this method.
        return (stopRequested) || (Thread.currentThread().isInterrupted());
    }

    public void requestStop() {
        stopRequested = true;
    }

    /**
     * BLE GATT Callback
     */
    private BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
    	
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
    		BluetoothDevice device = gatt.getDevice();
            LogUtil.log(3, DEBUG, TAG, "onConnectionStateChange() device=" + device.getAddress() +", status=" + status + ", newState=" + newState);
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				LogUtil.log(3, DEBUG, TAG, "Connected.");
				// The result of discovery arrives in onServicesDiscovered, which starts the read
				// chain.
				LogUtil.log(3, DEBUG, TAG, "Attempting to start service discovery: " + gatt.discoverServices());
			}
			else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				LogUtil.log(3, DEBUG, TAG, "Disconnected.");
				// Any disconnect, including one in the middle of the read chain, marks the attempt
				// as failed so that run() closes it and calls connectGatt again.
				failed = true;
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
    		BluetoothDevice device = gatt.getDevice();
            LogUtil.log(3, DEBUG, TAG, "onServicesDiscovered() device=" + device.getAddress() + ", status=" + status);
			if (status == BluetoothGatt.GATT_SUCCESS) {
				LogUtil.log(3, DEBUG, TAG, "Discovered.");
				// Every later read, and the notify and write characteristics, are taken from this
				// service.
				service = gatt.getService(ServiceUuids.SERVICE_UUID);
				if (service == null) {
					LogUtil.log(1, DEBUG, TAG, "Service not found!");
					failed = true;
				}
                else if (handler != null) {
                    // Android GATT allows one outstanding operation at a time, so reads are
                    // chained: this call starts the first read, and each completion in
                    // onCharacteristicRead starts the next one.
                    if (!gatt.readCharacteristic(service.getCharacteristic(ServiceUuids.DEVICE_NAME_UUID))) {
                    	LogUtil.log(1, DEBUG, TAG, "Failed to read device name!");
                    	failed = true;
                    }
                }
			}
			else {
				LogUtil.log(1, DEBUG, TAG, "Failed to discover services: status=" + status);
				failed = true;
			}
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
    		BluetoothDevice device = gatt.getDevice();
            LogUtil.log(3, DEBUG, TAG, "onCharacteristicRead() device=" + device.getAddress() + ", characteristic=" + characteristic.getUuid().toString() + ", status=" + status);
    		byte[] val;
			if (status == BluetoothGatt.GATT_SUCCESS) {

				// Each value below is turned into a String with the platform default charset.
				val = characteristic.getValue();
				UUID uuid = characteristic.getUuid();

				/* device name */
				if (uuid.equals(ServiceUuids.DEVICE_NAME_UUID)) {
					detail.mDeviceName = new String(val);
					LogUtil.log(3, DEBUG, TAG, "device: " + detail.mDeviceName);
					if (!gatt.readCharacteristic(service.getCharacteristic(ServiceUuids.VENDOR_UUID))) {
						LogUtil.log(1, DEBUG, TAG, "Failed to read veddor information!");
						failed = true;
					}
				}
				else if (uuid.equals(ServiceUuids.VENDOR_UUID)) {
					detail.mVendor = new String(val);
					LogUtil.log(3, DEBUG, TAG, "vendor: " + detail.mVendor);
					if (!gatt.readCharacteristic(service.getCharacteristic(ServiceUuids.MODEL_UUID))) {
						LogUtil.log(1, DEBUG, TAG, "Failed to read model information!");
						failed = true;
					}
				}
				else if (uuid.equals(ServiceUuids.MODEL_UUID)) {
					detail.mModel = new String(val);
					LogUtil.log(3, DEBUG, TAG, "model: " + detail.mModel);
					if (!gatt.readCharacteristic(service.getCharacteristic(ServiceUuids.HARDWARE_UUID))) {
						LogUtil.log(1, DEBUG, TAG, "Failed to read H/W information!");
						failed = true;
					}
				}
				else if (uuid.equals(ServiceUuids.HARDWARE_UUID)) {
					detail.mHardware = new String(val);
					LogUtil.log(3, DEBUG, TAG, "h/w: " + detail.mHardware);
					if (!gatt.readCharacteristic(service.getCharacteristic(ServiceUuids.SOFTWARE_UUID))) {
						LogUtil.log(1, DEBUG, TAG, "Failed to read S/W information!");
						failed = true;
					}					
				}
				else if (uuid.equals(ServiceUuids.SOFTWARE_UUID)) {
					detail.mSoftware = new String(val);
					LogUtil.log(3, DEBUG, TAG, "s/w: " + detail.mSoftware);
					if (!gatt.readCharacteristic(service.getCharacteristic(ServiceUuids.BARCODE_MODULE_UUID))) {
						LogUtil.log(1, DEBUG, TAG, "Failed to read barcode module information!");
						failed = true;
					}					
				}
				else if (uuid.equals(ServiceUuids.BARCODE_MODULE_UUID)) {
					detail.mBarcodeModule = new String(val);
					LogUtil.log(3, DEBUG, TAG, "barcode: " + detail.mBarcodeModule);
					if (!gatt.readCharacteristic(service.getCharacteristic(ServiceUuids.RFID_MODULE_UUID))) {
						LogUtil.log(1, DEBUG, TAG, "Failed to read RFID module information!");
						failed = true;
					}					
				}
				else if (uuid.equals(ServiceUuids.RFID_MODULE_UUID)) {
					detail.mRfidModule = new String(val);
					// The RFID read is the last in the chain, so the device address is stored here
					// along with it.
					detail.mAddress = device.getAddress();
					LogUtil.log(3, DEBUG, TAG, "rfid: " + detail.mRfidModule);
					

					service = gatt.getService(ServiceUuids.SERVICE_UUID);
					BluetoothGattCharacteristic characteristic1= service.getCharacteristic(ServiceUuids.NOTIFY_UUID);
					// Notifications need both the local flag and a write of the client
					// configuration descriptor on the peripheral. The completion of that write
					// arrives in onDescriptorWrite.
					gatt.setCharacteristicNotification(characteristic1, true);

					BluetoothGattDescriptor descriptor = characteristic1.getDescriptor(ServiceUuids.CLIENT_CONFIG_UUID);
					descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
					gatt.writeDescriptor(descriptor);
				}
				else {
					LogUtil.log(1, DEBUG, TAG, "Unsupported or unexpected characteristic read: " + uuid.toString());
				}
			}
			else {
				// A failed read stops the chain, because no next read is started.
				failed = true;
			}
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
    		BluetoothDevice device = gatt.getDevice();
            LogUtil.log(3, DEBUG, TAG, "onCharacteristicWrite() device=" + device.getAddress() + ", characteristic=" + characteristic.getUuid().toString() + ", status=" + status);

		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic) {
    		BluetoothDevice device = gatt.getDevice();
            LogUtil.log(3, DEBUG, TAG, "onCharacteristicChanged() device=" + device.getAddress() + ", characteristic=" + characteristic.getUuid().toString());

    		byte[] val;
			UUID uuid = characteristic.getUuid();
			if (uuid.equals(ServiceUuids.NOTIFY_UUID)) {
				val = characteristic.getValue();
                // The raw notification value and its length go to PacketHandler, which calls
                // onPacket on this resolver for the packets it parses.
                packetParser.handlePacketWithCallback(val, val.length, BleRemoteDeviceResolver.this);
			}
			else {
				LogUtil.log(1, DEBUG, TAG, "Unsupported characteristic read: " + uuid.toString());
			}
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt,
				BluetoothGattDescriptor descriptor, int status) {
    		BluetoothDevice device = gatt.getDevice();
            LogUtil.log(3, DEBUG, TAG, "onDescriptorWrite() device=" + device.getAddress() + ", descriptor=" + descriptor.getUuid().toString() + ", status=" + status);

			/* request device information once the notification descriptor is written */
			if (status == BluetoothGatt.GATT_SUCCESS) {
				// Only the completion of the notification-enable write starts the request
				// exchange, so the reply can arrive through onCharacteristicChanged.
				if (descriptor.getUuid().equals(ServiceUuids.CLIENT_CONFIG_UUID)) {
	    			// Command 0 carries no payload. onPacket handles its reply by sending command
	    			// 1.
	    			Packet par = Packet.ofCommand(0, null);
	    			if (par != null) {
						BluetoothGattCharacteristic characteristic1 = service.getCharacteristic(ServiceUuids.WRITE_UUID);
						characteristic1.setValue(par.toBytes());
						if (!gatt.writeCharacteristic(characteristic1)) {
							LogUtil.log(1, DEBUG, TAG, "Failed to request device info!");
							failed = true;
						}
	    			}					
				}
			}
			else {
				failed = true;
			}
		}
    };
    
	/**
	 * BLE Packet Callback
	 */
	@Override
	public void onPacket(Packet packet) {
		// Only responses are acted on. The command being answered picks the next step: 0 sends
		// command 1, and 1 records the status and finishes.
		if (packet.isResponse()) {
			int cmd = packet.getPreviousCmd();
			if (cmd == 0) {
				// Request detail packet
				Packet par = Packet.ofCommand(1, null);
				if (par != null) {
					BluetoothGattCharacteristic characteristic1 = service.getCharacteristic(ServiceUuids.WRITE_UUID);
					characteristic1.setValue(par.toBytes());
					if (!gatt.writeCharacteristic(characteristic1)) {
						LogUtil.log(1, DEBUG, TAG, "Failed to request device info!");
						failed = true;
					}
				}
			}
			else if (cmd == 1) {
				// The command 1 reply must carry at least two data bytes: the barcode status
				// first, then the RFID status.
				detail.mBarcodeStatus = packet.getData()[0];
				detail.mRfidStatus = packet.getData()[1];
				// The message (what = 24, obj = detail) is queued before statusReceived is set.
				handler.obtainMessage(24, detail).sendToTarget();
				statusReceived = true;
			}
		}
	}

	@Override
	public void run() {
		LogUtil.log(3, DEBUG, TAG, "Start");
		
		// Each precondition failure returns before any connection attempt and posts nothing.
		if (bluetoothAdapter == null) {
			LogUtil.log(0, DEBUG, TAG, "Bluetooth Adapter is null!");
			return;
		}

		if ((deviceAddress == null) || (deviceAddress.length() == 0)) {
			LogUtil.log(0, DEBUG, TAG, "Bluetooth Address is null or invalid!");
			return;
		}
		
		BluetoothDevice device = bluetoothAdapter.getRemoteDevice(deviceAddress);
		if (device == null) {
			LogUtil.log(0, DEBUG, TAG, "Remote device is null!");
			return;
		}

		while (!shouldStop()) {
			LogUtil.log(3, DEBUG, TAG, "Worker start.");
			LogUtil.log(3, DEBUG, TAG, "Resolving device[" + deviceAddress + "]...");
			// With autoConnect false, this makes one direct attempt. Each retry creates a new
			// BluetoothGatt that replaces the field.
			gatt = device.connectGatt(context, false, gattCallback);			/* BLE connect */

			// Wait response from device or failed (with 500 ms)
			while (!shouldStop()) {
				// Sleeps in 500 ms steps until one flag is set or a stop is seen. An interrupt
				// during the sleep leaves the loop with failed still false.
				if ((!statusReceived) && (!failed)) {
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						break;
					}
				}
				else {
					break;
				}
			}

			// Not failed covers a received status, a stop request or an interrupt; all of these
			// leave the outer loop without a retry.
			if (!failed) {
				LogUtil.log(3, DEBUG, TAG, "Resolving done.");
				break;
			}
			else {
				LogUtil.log(3, DEBUG, TAG, "Resolving failed! Retry...");
				// The failed attempt's client is closed before the next connectGatt, and the flag
				// is cleared so the next wait starts fresh.
				gatt.close();
				failed = false;
				continue;
			}			
		}

		// gatt is null here only if the outer loop never ran, which happens when a stop was
		// already requested at start.
		if (gatt != null) {

			/* Disable notifications */
			service = gatt.getService(ServiceUuids.SERVICE_UUID);
			if (service != null) {
				BluetoothGattCharacteristic characteristic = service.getCharacteristic(ServiceUuids.NOTIFY_UUID);
				// Notifications are switched off locally and on the peripheral before the
				// connection is closed.
				gatt.setCharacteristicNotification(characteristic, false);

				BluetoothGattDescriptor descriptor = characteristic.getDescriptor(ServiceUuids.CLIENT_CONFIG_UUID);
				descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
				gatt.writeDescriptor(descriptor);
			}

			/* Close the GATT connection */
			gatt.close();
			gatt = null;
		}
		else {
			LogUtil.log(0, DEBUG, TAG, "mGatt is null!");
		}

		LogUtil.log(3, DEBUG, TAG, "Stop");
	}
}
