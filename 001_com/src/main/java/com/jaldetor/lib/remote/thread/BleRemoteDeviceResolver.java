/*
 * Connects to a BLE peripheral by address, gathers a RemoteDevice.Detail from it and posts that
 * detail to the Handler as message 24. run opens a GATT connection and then polls two flags every
 * 500 ms. The GATT callback drives a fixed chain: it discovers services, reads the
 * device-information characteristics one at a time, enables notifications, then writes command 0.
 * Notified packets pass through PacketHandler with this object as listener, so onPacket answers
 * the command 0 result with command 1 and finishes on the command 1 result by setting
 * statusReceived. Any step that sets failed makes run close the connection and reconnect.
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
import com.jaldetor.lib.remote.type.RemoteDevice;
import com.jaldetor.lib.remote.type.RemotePacket;
import com.jaldetor.lib.remote.type.ServiceUuids;
import com.jaldetor.lib.util.LogUtil;

import java.util.UUID;

public class BleRemoteDeviceResolver extends Thread implements PacketHandler.PacketListener {

    private static final String TAG = "BleRemoteDeviceResolver";
    private static final boolean DEBUG = true;

    private final Context context;
    private final Handler handler;
    private final BluetoothAdapter bluetoothAdapter;
    private final PacketHandler parser;
    private final String address;
    /**
     * Filled a piece at a time by the read callbacks and onPacket, and posted as is with message
     * 24; nothing resets it between retries, so values from an earlier attempt stay until they are
     * overwritten.
     */
    private final RemoteDevice.Detail detail = new RemoteDevice.Detail();
    /**
     * Written from the GATT callback and read by run's polling loop: statusReceived ends an
     * attempt with success, failed ends it with a retry, and run clears failed before
     * reconnecting.
     */
    private boolean statusReceived = false;
    private boolean failed = false;
    private boolean stopRequested = false;

    /**
     * Replaced on each connection attempt in run; onPacket also uses it to write command 1.
     */
    private BluetoothGatt gatt;
    /**
     * Set when services are discovered; the read chain and the command writes look up
     * characteristics through it.
     */
    private BluetoothGattService service;

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            BluetoothDevice device = gatt.getDevice();

            LogUtil.log(3, DEBUG, TAG,
                    "onConnectionStateChange()" +
                    " device=" + device.getAddress() +
                    ", status=" + status +
                    ", newState=" + newState);

            if (newState == BluetoothProfile.STATE_CONNECTED) {
                LogUtil.log(3, DEBUG, TAG, "Connected.");

                // The discovery result arrives in onServicesDiscovered; the boolean returned here
                // is only logged, so a refused start does not set failed.
                LogUtil.log(3, DEBUG, TAG, "Attempting to start service discovery: " +
                        gatt.discoverServices());

            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                LogUtil.log(3, DEBUG, TAG, "Disconnected.");
                // A disconnect at any stage marks the attempt failed, so run closes this
                // connection and opens a new one.
                failed = true;
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            BluetoothDevice device = gatt.getDevice();

            LogUtil.log(3, DEBUG, TAG,
                    "onServicesDiscovered() device=" + device.getAddress() +
                    ", status=" + status);

            if (status == BluetoothGatt.GATT_SUCCESS) {
                LogUtil.log(3, DEBUG, TAG, "Discovered.");

                service = gatt.getService(ServiceUuids.SERIAL_PORT_PROFILE_UUID);

                if (service == null) {
                    LogUtil.log(1, DEBUG, TAG, "Service not found!");
                    failed = true;
                } else if (handler != null) {
                    // Starts the chain with the device name. Each next read is started from the
                    // completion of the previous one in onCharacteristicRead, so only one read is
                    // outstanding at a time.
                    if (!gatt.readCharacteristic(service.getCharacteristic(ServiceUuids.DEVICE_NAME_CHARACTERISTIC_UUID))) {
                        LogUtil.log(1, DEBUG, TAG, "Failed to read device name!");
                        failed = true;
                    }

                }

            } else {
                LogUtil.log(1, DEBUG, TAG,
                        "Failed to discover services: status=" + status);
                failed = true;
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            BluetoothDevice device = gatt.getDevice();

            LogUtil.log(3, DEBUG, TAG,
                    "onCharacteristicRead()" +
                    " device=" + device.getAddress() +
                    ", characteristic=" + characteristic.getUuid().toString() +
                    ", status=" + status);

            // On a non-success status no further read is issued, and failed is set.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                byte[] data = characteristic.getValue();
                UUID uuid = characteristic.getUuid();

                // The device information characteristics are read one after another
                if (uuid.equals(ServiceUuids.DEVICE_NAME_CHARACTERISTIC_UUID)) {
                    // Bytes are decoded with the platform default charset; the same holds for
                    // every string field below.
                    detail.mDeviceName = new String(data);

                    LogUtil.log(3, DEBUG, TAG,
                            "device: " + detail.mDeviceName);

                    if (!gatt.readCharacteristic(service.getCharacteristic(ServiceUuids.VENDOR_CHARACTERISTIC_UUID))) {
                        LogUtil.log(1, DEBUG, TAG, "Failed to read veddor information!");
                        failed = true;
                    }

                } else if (uuid.equals(ServiceUuids.VENDOR_CHARACTERISTIC_UUID)) {
                    detail.mVendor = new String(data);

                    LogUtil.log(3, DEBUG, TAG, "vendor: " + detail.mVendor);

                    if (!gatt.readCharacteristic(service.getCharacteristic(ServiceUuids.MODEL_CHARACTERISTIC_UUID))) {
                        LogUtil.log(1, DEBUG, TAG, "Failed to read model information!");
                        failed = true;
                    }

                } else if (uuid.equals(ServiceUuids.MODEL_CHARACTERISTIC_UUID)) {
                    detail.mModel = new String(data);

                    LogUtil.log(3, DEBUG, TAG, "model: " + detail.mModel);

                    if (!gatt.readCharacteristic(service.getCharacteristic(ServiceUuids.HARDWARE_CHARACTERISTIC_UUID))) {
                        LogUtil.log(1, DEBUG, TAG, "Failed to read H/W information!");
                        failed = true;
                    }

                } else if (uuid.equals(ServiceUuids.HARDWARE_CHARACTERISTIC_UUID)) {
                    detail.mHardware = new String(data);

                    LogUtil.log(3, DEBUG, TAG, "h/w: " + detail.mHardware);

                    if (!gatt.readCharacteristic(service.getCharacteristic(ServiceUuids.SOFTWARE_CHARACTERISTIC_UUID))) {
                        LogUtil.log(1, DEBUG, TAG, "Failed to read S/W information!");
                        failed = true;
                    }

                } else if (uuid.equals(ServiceUuids.SOFTWARE_CHARACTERISTIC_UUID)) {
                    detail.mSoftware = new String(data);

                    LogUtil.log(3, DEBUG, TAG, "s/w: " + detail.mSoftware);

                    if (!gatt.readCharacteristic(service.getCharacteristic(ServiceUuids.BARCODE_MODULE_CHARACTERISTIC_UUID))) {
                        LogUtil.log(1, DEBUG, TAG, "Failed to read barcode module information!");
                        failed = true;
                    }

                } else if (uuid.equals(ServiceUuids.BARCODE_MODULE_CHARACTERISTIC_UUID)) {
                    detail.mBarcodeModule = new String(data);

                    LogUtil.log(3, DEBUG, TAG, "barcode: " + detail.mBarcodeModule);

                    if (!gatt.readCharacteristic(service.getCharacteristic(ServiceUuids.RFID_MODULE_CHARACTERISTIC_UUID))) {
                        LogUtil.log(1, DEBUG, TAG, "Failed to read RFID module information!");
                        failed = true;
                    }

                } else if (uuid.equals(ServiceUuids.RFID_MODULE_CHARACTERISTIC_UUID)) {
                    detail.mRfidModule = new String(data);
                    // The RFID module is the last characteristic in the chain, so the address is
                    // recorded only once every read has succeeded.
                    detail.mAddress = device.getAddress();

                    LogUtil.log(3, DEBUG, TAG, "rfid: " + detail.mRfidModule);

                    service = gatt.getService(ServiceUuids.SERIAL_PORT_PROFILE_UUID);

                    BluetoothGattCharacteristic notifyCharacteristic = service.getCharacteristic(ServiceUuids.NOTIFY_CHARACTERISTIC_UUID);
                    // Notifications need both the local switch here and a write of the client
                    // configuration descriptor on the peripheral; that write completes in
                    // onDescriptorWrite, which then sends command 0.
                    gatt.setCharacteristicNotification(notifyCharacteristic, true);
                    BluetoothGattDescriptor descriptor = notifyCharacteristic.getDescriptor(ServiceUuids.CLIENT_CONFIG_DESCRIPTOR_UUID);
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    gatt.writeDescriptor(descriptor);

                } else {
                    // An unexpected UUID starts no further read and does not set failed, so the
                    // chain stops at this point.
                    LogUtil.log(1, DEBUG, TAG,
                            "Unsupported or unexpected characteristic read: " + uuid.toString());
                }

            } else {
                failed = true;
            }

        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            BluetoothDevice device = gatt.getDevice();

            LogUtil.log(3, DEBUG, TAG,
                    "onCharacteristicWrite()" +
                    " device=" + device.getAddress() +
                    ", characteristic=" + characteristic.getUuid().toString() +
                    ", status=" + status);

        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            BluetoothDevice device = gatt.getDevice();

            LogUtil.log(3, DEBUG, TAG,
                    "onCharacteristicChanged()" +
                    " device=" + device.getAddress() +
                    ", characteristic=" + characteristic.getUuid().toString());

            UUID uuid = characteristic.getUuid();

            if (uuid.equals(ServiceUuids.NOTIFY_CHARACTERISTIC_UUID)) {
                byte[] packet = characteristic.getValue();

                // Only the notify characteristic carries command replies; the parser gets this
                // resolver as its PacketListener, which leads to onPacket.
                parser.handlePacketCallback(packet, packet.length, BleRemoteDeviceResolver.this);

            } else {
                LogUtil.log(1, DEBUG, TAG,
                        "Unsupported characteristic read: " + uuid.toString());
            }

        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            BluetoothDevice device = gatt.getDevice();

            LogUtil.log(3, DEBUG, TAG,
                    "onDescriptorWrite()" +
                    " device=" + device.getAddress() +
                    ", descriptor=" + descriptor.getUuid().toString() +
                    ", status=" + status);

            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Command 0 is sent only after the notification descriptor write succeeds, so its
                // reply cannot arrive before notifications are on.
                if (descriptor.getUuid().equals(ServiceUuids.CLIENT_CONFIG_DESCRIPTOR_UUID)) {

                    // Command 0: request device information
                    RemotePacket packet = RemotePacket.makeCommandPacket(0, null);
                    // If no packet can be built, nothing is written and failed stays false.
                    if (packet != null) {
                        BluetoothGattCharacteristic c = service.getCharacteristic(ServiceUuids.COMMAND_CHARACTERISTIC_UUID);
                        byte[] data = packet.toBytes();
                        c.setValue(data);
                        if (!gatt.writeCharacteristic(c)) {
                            LogUtil.log(1, DEBUG, TAG, "Failed to request device info!");
                            failed = true;
                        }
                    }

                }
            } else {
                failed = true;
            }
        }
    };

    public BleRemoteDeviceResolver(Context context, Handler handler,
            BluetoothAdapter bluetoothAdapter, String address) {

        this.context = context;
        this.handler = handler;
        this.bluetoothAdapter = bluetoothAdapter;
        this.address = address;

        // The parser gets the same Handler that may be null; a null handler is checked only before
        // the read chain starts.
        parser = new PacketHandler(handler);
    }

    public void cancel() {
        // run checks this between 500 ms sleeps, so stopping can take up to about half a second;
        // interrupting the thread also stops it.
        stopRequested = true;
    }

    private boolean shouldStop() {
        return (stopRequested || Thread.currentThread().isInterrupted());
    }

    @Override
    public void onPacket(RemotePacket packet) {
        // Only result packets are handled; getPreviousCmd tells which command the result answers.
        if (packet.isResult()) {
            int cmd = packet.getPreviousCmd();
            if (cmd == 0) {
                RemoteDevice.Detail detail = RemoteDevice.parseFrom(packet.getData());
                if (detail != null) {
                    // Only these four fields are copied, so the strings read from the GATT
                    // characteristics stay in place. If parseFrom returns null they are left as
                    // they were, and command 1 is still sent.
                    this.detail.mLibraryVersion = detail.mLibraryVersion;
                    this.detail.mWifiMacAddress = detail.mWifiMacAddress;
                    this.detail.mBtMacAddress = detail.mBtMacAddress;
                    this.detail.mPacketVersion = detail.mPacketVersion;
                }

                // Command 1: request communication status
                packet = RemotePacket.makeCommandPacket(1, null);
                if (packet != null) {
                    BluetoothGattCharacteristic c = service.getCharacteristic(ServiceUuids.COMMAND_CHARACTERISTIC_UUID);
                    byte[] data = packet.toBytes();
                    c.setValue(data);
                    if (!gatt.writeCharacteristic(c)) {
                        LogUtil.log(1, DEBUG, TAG, "Failed to request device info!");
                        failed = true;
                    }
                }

            } else if (cmd == 1) {
                byte[] data = packet.getData();
                // The status data needs at least two bytes, and a third byte is optional: data {1,
                // 0} gives mForceConnect 0, while {1, 0, 1} gives 1.
                detail.mBarcodeStatus = data[0];
                detail.mRfidStatus = data[1];
                detail.mForceConnect = data.length >= 3 ? data[2] : 0x00;

                // The handler is non-null here because the read chain that leads to this reply
                // starts only when it is.
                handler.obtainMessage(24, detail)
                        .sendToTarget();

                // With failed still false, this ends run's polling loop through the done branch.
                statusReceived = true;
            }
        }
    }

    @Override
    public void run() {
        LogUtil.log(3, DEBUG, TAG, "Start");

        // Each precondition failure returns at once, without connecting or posting any message.
        if (bluetoothAdapter == null) {
            LogUtil.log(0, DEBUG, TAG, "Bluetooth Adapter is null!");
            return;
        }

        if (address == null || address.length() == 0) {
            LogUtil.log(0, DEBUG, TAG, "Bluetooth Address is null or invalid!");
            return;
        }

        final BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
        if (device == null) {
            LogUtil.log(0, DEBUG, TAG, "Remote device is null!");
            return;
        }

        // Each pass makes one connection attempt; autoConnect false asks for a direct connection
        // instead of waiting in the background.
        while (!shouldStop()) {
            LogUtil.log(3, DEBUG, TAG, "Worker start.");

            LogUtil.log(3, DEBUG, TAG, "Resolving device[" + address + "]...");

            gatt = device.connectGatt(context, false, gattCallback);

            // The flags are polled every 500 ms until success, failure, stop or interrupt.
            while (!shouldStop()) {
                if (statusReceived || failed) {
                    break;
                }

                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    // Catching the exception clears the interrupted status, so what follows
                    // depends only on failed: when it is false, the outer loop leaves through the
                    // done branch.
                    break;
                }
            }

            // This branch is also taken when the polling ended by a stop with failed still false.
            if (!failed) {
                LogUtil.log(3, DEBUG, TAG, "Resolving done.");
                break;

            } else {
                LogUtil.log(3, DEBUG, TAG, "Resolving failed! Retry...");

                // The connection is closed before the retry, and failed is cleared so the next
                // attempt's polling does not exit at once.
                gatt.close();
                failed = false;
            }
        }

        // Cleanup turns notifications off on both sides, then closes; gatt is null only if a stop
        // came before the first attempt.
        if (gatt != null) {
            service = gatt.getService(ServiceUuids.SERIAL_PORT_PROFILE_UUID);
            if (service != null) {
                BluetoothGattCharacteristic characteristic = service.getCharacteristic(ServiceUuids.NOTIFY_CHARACTERISTIC_UUID);
                gatt.setCharacteristicNotification(characteristic, false);

                BluetoothGattDescriptor descriptor = characteristic.getDescriptor(ServiceUuids.CLIENT_CONFIG_DESCRIPTOR_UUID);
                descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                gatt.writeDescriptor(descriptor);
            }

            gatt.close();
            gatt = null;

        } else {
            LogUtil.log(0, DEBUG, TAG, "mGatt is null!");
        }

        LogUtil.log(3, DEBUG, TAG, "Stop");
    }

}
