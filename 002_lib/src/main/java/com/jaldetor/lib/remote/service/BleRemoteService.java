/*
 * Runs an Android bound service that scans for BLE peripherals whose names contain one of a few
 * substrings, reports each newly seen match to a client Handler, and manages GATT connections to
 * them keyed by device address. A client binds and calls LocalBinder.getService(handler) to
 * install the Handler. startRemoteDeviceScan then starts the scan and posts a timed stop. Scan
 * callbacks filter by name and by the already-reported address list, send message 22 and start a
 * BleRemoteDeviceResolver thread per device. gattCallback records the discovered service in
 * serviceMap, chains queued 20-byte TX writes and forwards RX notifications to PacketHandler. The
 * Handler, scanning flag, gattMap, serviceMap and writeQueue are shared by the public methods, the
 * scan callbacks and the GATT callbacks.
 */
package com.jaldetor.lib.remote.service;

import android.annotation.TargetApi;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.ParcelUuid;

import com.jaldetor.lib.ble.client.BleRemoteDeviceResolver;
import com.jaldetor.lib.handler.PacketHandler;
import com.jaldetor.lib.codec.AdvertisementParser;
import com.jaldetor.lib.remote.type.Packet;
import com.jaldetor.lib.remote.type.ServiceUuids;
import com.jaldetor.lib.util.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Deprecation warnings are suppressed because the class keeps the pre-Lollipop
 * BluetoothAdapter.startLeScan/stopLeScan path alongside the BluetoothLeScanner path.
 */
@SuppressWarnings("deprecation")
public class BleRemoteService extends Service {

    private static final String TAG = "BleRemoteService";
    private static final boolean DEBUG = false;
    /**
     * Maximum bytes per TX characteristic write; writePacket splits larger packets into chunks of
     * this size.
     */
    private final int packetSize = 20;
    /**
     * Substrings matched with String.contains in isTargetName, so any name containing them passes,
     * and the match is case-sensitive.
     */
    private final String[] nameFilters = { "711", "811" };

    /**
     * Client Handler installed by LocalBinder.getService. It receives messages 20 (scan started),
     * 21 (scan stopped) and 22 (device found, with the BluetoothDevice as obj), hosts the delayed
     * stop task and is passed to each resolver.
     */
    private Handler handler;
    private final IBinder binder = new LocalBinder();

    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private BluetoothLeScanner leScanner;

    /**
     * One BluetoothGatt per device address. connectDevice adds entries, and closeDevice and
     * closeAllDevices remove them. disconnectDevice leaves the entry so that a later connectDevice
     * reuses it.
     */
    private HashMap<String, BluetoothGatt> gattMap = new HashMap<String, BluetoothGatt>();
    /**
     * Service found by onServicesDiscovered for each address. Every TX write looks its
     * characteristic up here, so writes fail until discovery has completed; disconnectDevice drops
     * the entry.
     */
    private HashMap<String, BluetoothGattService> serviceMap = new HashMap<String, BluetoothGattService>();
    /**
     * Filled once in initialize and only when a BluetoothLeScanner exists, so Lollipop-path scan
     * results are already limited to devices advertising ServiceUuids.serviceUuid.
     */
    private List<ScanFilter> scanFilters = new ArrayList<ScanFilter>();
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private ScanSettings scanSettings;

    /**
     * Pending timed-stop Runnable. It is non-null between startRemoteDeviceScan and the stop, and
     * stopRemoteDeviceScan removes it from the Handler.
     */
    private Runnable stopScanTask = null;
    /**
     * Every entry is a BleRemoteDeviceResolver started by a scan callback;
     * stopRemoteDeviceResolvers casts to that type to request a stop.
     */
    private List<Thread> resolverThreads = new ArrayList<Thread>();

    private PacketHandler packetParser;
    /**
     * Addresses already reported in this binding. acceptDevice consults and extends it, and
     * onUnbind and clearFilterList empty it.
     */
    private List<String> addressFilter = new ArrayList<String>();

    /**
     * A single queue of outgoing chunks shared by all addresses. Its head is the chunk currently
     * being written, and onCharacteristicWrite removes the head and sends the next one.
     */
    private List<byte[]> writeQueue = new ArrayList<byte[]>();
    private int pendingWrites = 0;
    /**
     * True from just before the scan starts until a stop; scan callbacks drop results while it is
     * false.
     */
    private boolean scanning = false;

    /**
     * Called once from onCreate. It returns false only when the BluetoothManager or
     * BluetoothAdapter is unavailable; a missing LE scanner is only logged and later makes
     * startRemoteDeviceScan return early.
     */
    private boolean initialize() {
        LogUtil.log(3, DEBUG, TAG, "initialize()");

        // Built from whatever the handler field holds at this point.
        packetParser = new PacketHandler(handler);

        if (bluetoothManager == null) {
            bluetoothManager = (BluetoothManager)getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
                LogUtil.log(0, DEBUG, TAG, "Unable to initialize BluetoothManager.");
                return false;
            }
        }

        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            LogUtil.log(0, DEBUG, TAG, "Unable to obtain a BluetoothAdapter.");
            return false;
        }

        // BluetoothLeScanner and ScanCallback exist only from Lollipop on, so below that both
        // fields stay null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            leScanner = bluetoothAdapter.getBluetoothLeScanner();
            scanCallback = new BleScanCallback();
        }
        // Also false when the adapter returns no scanner, for example while Bluetooth is off.
        if (leScanner != null) {
            // Scanning on this path matches only devices advertising the service UUID, in addition
            // to the name check done in the callbacks.
            scanFilters.add(new ScanFilter.Builder()
                    .setServiceUuid(new ParcelUuid(ServiceUuids.serviceUuid))
                    .build());
            // Low-latency mode trades power for the fastest discovery during the bounded scan
            // window.
            scanSettings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .build();

        } else {
            LogUtil.log(0, DEBUG, TAG, "Failed to obtain a BLE scanner.");
        }

        return true;
    }

    /**
     * Stops the scan first, which joins resolver threads and sends message 21, then closes every
     * GATT client.
     */
    private void release() {
        LogUtil.log(3, DEBUG, TAG, "destroy()");

        stopRemoteDeviceScan();
        closeAllDevices();
    }

    /**
     * Returns true once a connection request is issued, not once connected; the outcome arrives
     * later in onConnectionStateChange. A known address reuses its existing GATT client through
     * connect(), and an unknown one gets a new client stored in gattMap.
     */
    private boolean connectDevice(String deviceAddress) {
        LogUtil.log(3, DEBUG, TAG, "connectDevice() address=" + deviceAddress);

        if (bluetoothAdapter == null) {
            LogUtil.log(1, DEBUG, TAG, "BluetoothAdapter not initialized!");
            return false;
        }

        if (deviceAddress == null) {
            LogUtil.log(1, DEBUG, TAG, "Invalid device address!");
            return false;
        }

        BluetoothGatt bluetoothGatt = gattMap.get(deviceAddress);
        if (bluetoothGatt != null) {
            LogUtil.log(3, DEBUG, TAG, "Trying to use an existing mBluetoothGatt for connection.");
            if (bluetoothGatt.connect()) {
                return true;
            } else {
                return false;
            }
        }

        // getRemoteDevice throws IllegalArgumentException for a malformed address rather than
        // returning null.
        final BluetoothDevice device = bluetoothAdapter.getRemoteDevice(deviceAddress);
        if (device == null) {
            LogUtil.log(1, DEBUG, TAG, "Device not found.  Unable to connect.");
            return false;
        }

        // autoConnect is false, so the stack makes a direct connection attempt instead of waiting
        // for the device to appear.
        bluetoothGatt = device.connectGatt(this, false, gattCallback);
        gattMap.put(deviceAddress, bluetoothGatt);
        LogUtil.log(3, DEBUG, TAG, "Trying to create a new connection.");

        return true;
    }

    /**
     * Starts a disconnect but keeps the GATT client in gattMap for a later reconnect. Dropping the
     * serviceMap entry makes writes to this address fail until services are discovered again.
     */
    private boolean disconnectDevice(String address) {
        LogUtil.log(3, DEBUG, TAG, "disconnectDevice() address=" + address);

        if (bluetoothAdapter == null) {
            LogUtil.log(1, DEBUG, TAG, "BluetoothAdapter not initialized!");
            return false;
        }

        BluetoothGatt bluetoothGatt = gattMap.get(address);
        if (bluetoothGatt == null) {
            LogUtil.log(1, DEBUG, TAG, "No GATT connection found!");
            return false;
        }

        bluetoothGatt.disconnect();
        serviceMap.remove(address);
        return true;
    }

    /**
     * close() releases the GATT client. Removing it from gattMap makes the next connectDevice for
     * this address create a fresh client.
     */
    private void closeDevice(String address) {
        LogUtil.log(3, DEBUG, TAG, "closeDevice() address=" + address);

        if (bluetoothAdapter == null) {
            LogUtil.log(1, DEBUG, TAG, "BluetoothAdapter not initialized!");
            return;
        }

        BluetoothGatt bluetoothGatt = gattMap.get(address);
        if (bluetoothGatt == null) {
            LogUtil.log(1, DEBUG, TAG, "No GATT connection found!");
            return;
        }

        bluetoothGatt.close();
        gattMap.remove(address);
    }

    /**
     * Closes every client and empties gattMap.
     */
    private void closeAllDevices() {
        LogUtil.log(3, DEBUG, TAG, "closeAllDevice()");

        if (bluetoothAdapter == null) {
            LogUtil.log(1, DEBUG, TAG, "BluetoothAdapter not initialized!");
            return;
        }

        for (BluetoothGatt gatt : gattMap.values()) {
            gatt.close();
        }
        gattMap.clear();
    }

    /**
     * Only issues the request; the result arrives in onCharacteristicWrite, and the boolean
     * returned by the GATT call is not checked.
     */
    private void writeCharacteristic(String address, BluetoothGattCharacteristic characteristic) {
        LogUtil.log(3, DEBUG, TAG, "writeCharacteristic() address=" + address + ", characteristic="+ characteristic.getUuid());

        if (bluetoothAdapter == null) {
            LogUtil.log(1, DEBUG, TAG, "BluetoothAdapter not initialized!");
            return;
        }

        BluetoothGatt bluetoothGatt = gattMap.get(address);
        if (bluetoothGatt == null) {
            LogUtil.log(1, DEBUG, TAG, "No GATT connection found!");
            return;
        }

        bluetoothGatt.writeCharacteristic(characteristic);
    }

    /**
     * Interrupts each live resolver, asks it to stop, then joins it. The calling thread, either
     * the Handler thread running stopScanTask or the caller of stopRemoteDeviceScan, blocks until
     * every resolver has exited.
     */
    private void stopRemoteDeviceResolvers() {
        LogUtil.log(3, DEBUG, TAG, "stopRemoteDeviceResolvers()");

        int numThreads = 0;
        if ((numThreads = resolverThreads.size()) == 0) {
            return;
        }

        LogUtil.log(3, DEBUG, TAG, "Stop " + numThreads + " resolvers.");

        for (Thread thread : resolverThreads) {
            if (thread.isAlive()) {
                if (!thread.isInterrupted()) {
                    thread.interrupt();
                    ((BleRemoteDeviceResolver) thread).requestStop();
                }

                try {
                    thread.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        // Finished or already-dead threads are dropped here too, so the list starts empty for the
        // next scan.
        resolverThreads.clear();
    }

    /**
     * Only issues the request; the value arrives in onCharacteristicRead, where it is logged.
     */
    private void readCharacteristic(String address, BluetoothGattCharacteristic characteristic) {
        LogUtil.log(3, DEBUG, TAG, "readCharacteristic() address=" + address + ", characteristic="+ characteristic.getUuid());

        if (bluetoothAdapter == null) {
            LogUtil.log(1, DEBUG, TAG, "BluetoothAdapter not initialized!");
            return;
        }

        BluetoothGatt bluetoothGatt = gattMap.get(address);
        if (bluetoothGatt == null) {
            LogUtil.log(1, DEBUG, TAG, "No GATT connection found!");
            return;
        }

        bluetoothGatt.readCharacteristic(characteristic);
    }

    /**
     * Splits packetBytes into chunks of at most packetSize bytes and appends them to writeQueue.
     * It writes the first chunk only when the queue was empty beforehand; otherwise the chunks go
     * out from onCharacteristicWrite after the ones already queued. It returns true when chunks
     * were only queued, or when the first write request was accepted.
     */
    private boolean writePacket(String address, byte[] packetBytes) {
        LogUtil.log(3, DEBUG, TAG, "writePacket() address=" + address);

        boolean writeOnce = false;
        if (writeQueue.size() == 0) {
            writeOnce = true;
        }

        // Split the packet into chunks of packetSize bytes
        int numPackets = (packetBytes.length + packetSize - 1) / packetSize;
        // For 45 bytes, numPackets is (45+19)/20 = 3 and lastPacketSize is 45%20 = 5; the loop
        // copies bytes 0-19 and 20-39, and bytes 40-44 form the last chunk. For 40 bytes the
        // remainder is 0, so the last chunk is a full 20.
        int lastPacketSize = packetBytes.length % packetSize;
        if (lastPacketSize == 0 && packetBytes.length > 0) {
            lastPacketSize = packetSize;
        }
        // i is kept outside the loop so the last chunk's offset is (numPackets-1)*packetSize. For
        // an empty array numPackets is 0, the loop does not run, and a single zero-length chunk is
        // queued at offset 0.
        int i = 0;
        for (i = 0; i < (numPackets - 1); i++) {
            byte[] oneBuffer = new byte[packetSize];
            System.arraycopy(packetBytes, i * packetSize, oneBuffer, 0, packetSize);
            writeQueue.add(oneBuffer);
        }
        byte[] lastBuffer = new byte[lastPacketSize];
        System.arraycopy(packetBytes, i * packetSize, lastBuffer, 0, lastPacketSize);
        writeQueue.add(lastBuffer);

        // The address check and service lookup happen only on this path. Chunks appended behind an
        // in-flight write are sent to whichever GATT client reports the completion.
        if (writeOnce) {
            BluetoothGatt bluetoothGatt = gattMap.get(address);
            if (bluetoothGatt == null) {
                LogUtil.log(1, DEBUG, TAG, "No GATT connection found!");
                // The queue was empty before this call, so clearing it discards only this packet's
                // chunks.
                writeQueue.clear();
                return false;
            }

            BluetoothGattService service = serviceMap.get(address);
            if (service != null) {
                BluetoothGattCharacteristic txChar = service.getCharacteristic(ServiceUuids.txUuid);
                txChar.setValue(writeQueue.get(0));
                if (!bluetoothGatt.writeCharacteristic(txChar)) {
                    LogUtil.log(1, DEBUG, TAG, "Failed to request device info!");
                    writeQueue.clear();
                    return false;
                }
            } else {
                LogUtil.log(1, DEBUG, TAG, "Service not found!");
                writeQueue.clear();
                return false;
            }
        }

        return true;
    }

    /**
     * Serializes the packet with toBytes and hands the result to the byte-array overload.
     */
    private boolean writePacket(String address, Packet packet) {
        LogUtil.log(3, DEBUG, TAG, "writePacket() address=" + address);

        if (packet == null) {
            LogUtil.log(1, DEBUG, TAG, "Null packet!");
            return false;
        }

        return writePacket(address, packet.toBytes());
    }

    /**
     * Returns true only the first time an address is seen, recording it. Later sightings return
     * false until addressFilter is cleared. The callbacks call it before their Handler check, so a
     * device seen while no Handler is set is still recorded.
     */
    private boolean acceptDevice(BluetoothDevice device) {
        if (device == null) {
            return false;
        }

        if (addressFilter.size() > 0) {
            if (addressFilter.contains(device.getAddress())) {
                return false;
            }
        }

        addressFilter.add(device.getAddress());

        return true;
    }

    /**
     * Callbacks from the Bluetooth stack for every GATT client created in connectDevice; each one
     * identifies its device through gatt.getDevice().
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            BluetoothDevice device = gatt.getDevice();
            LogUtil.log(3, DEBUG, TAG, "onConnectionStateChange() device=" + device.getAddress() + ", status=" + status + ", newState=" + newState);

            // Service discovery starts right after connecting, and its result arrives in
            // onServicesDiscovered. A disconnect is only logged, and the client stays in gattMap.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                LogUtil.log(3, DEBUG, TAG, "Connected.");
                LogUtil.log(3, DEBUG, TAG, "Attempting to start service discovery: " + gatt.discoverServices());
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                LogUtil.log(3, DEBUG, TAG, "Disconnected.");
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            BluetoothDevice device = gatt.getDevice();
            LogUtil.log(3, DEBUG, TAG, "onServicesDiscovered() device=" + device.getAddress() + ", status=" + status);

            if (status == BluetoothGatt.GATT_SUCCESS) {
                LogUtil.log(3, DEBUG, TAG, "Discovered.");
                // getService returns null when the device lacks the service, and that null is
                // stored; later writes then log "Service not found!".
                serviceMap.put(device.getAddress(), gatt.getService(ServiceUuids.serviceUuid));
            } else {
                LogUtil.log(1, DEBUG, TAG, "Failed to discover services: status=" + status);
            }

        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            BluetoothDevice device = gatt.getDevice();
            LogUtil.log(3, DEBUG, TAG, "onCharacteristicRead() device=" + device.getAddress()
                    + ", characteristic=" + characteristic.getUuid().toString() + ", status=" + status);

            // Successful reads are only logged by characteristic; new String decodes the bytes
            // with the platform default charset.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                byte[] data = characteristic.getValue();
                UUID uuid = characteristic.getUuid();
                if (uuid.equals(ServiceUuids.deviceNameUuid)) {
                    LogUtil.log(1, DEBUG, TAG, "device: " + new String(data));
                } else if (uuid.equals(ServiceUuids.vendorUuid)) {
                    LogUtil.log(1, DEBUG, TAG, "vendor: " + new String(data));
                } else if (uuid.equals(ServiceUuids.modelUuid)) {
                    LogUtil.log(1, DEBUG, TAG, "model: " + new String(data));
                } else if (uuid.equals(ServiceUuids.hwVersionUuid)) {
                    LogUtil.log(1, DEBUG, TAG, "h/w: " + new String(data));
                } else if (uuid.equals(ServiceUuids.swVersionUuid)) {
                    LogUtil.log(1, DEBUG, TAG, "s/w: " + new String(data));
                } else if (uuid.equals(ServiceUuids.barcodeUuid)) {
                    LogUtil.log(1, DEBUG, TAG, "barcode: " + new String(data));
                } else if (uuid.equals(ServiceUuids.rfidUuid)) {
                    LogUtil.log(1, DEBUG, TAG, "rfid: " + new String(data));
                } else if (uuid.equals(ServiceUuids.rxUuid)) {
                    LogUtil.log(1, DEBUG, TAG, "Direct read from rx is not allowed!");
                } else {
                    LogUtil.log(1, DEBUG, TAG, "Unsupported characteristic read: " + uuid.toString());
                }
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            BluetoothDevice device = gatt.getDevice();
            LogUtil.log(3, DEBUG, TAG, "onCharacteristicWrite() device=" + device.getAddress()
                    + ", characteristic=" + characteristic.getUuid().toString() + ", status=" + status);

            // A TX completion means the queue head was delivered, so it is removed and the next
            // chunk sent. A non-success status leaves the queue unchanged and sends nothing
            // further.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (characteristic.getUuid().equals(ServiceUuids.txUuid)) {
                    if (writeQueue.size() > 0) {
                        writeQueue.remove(0);
                        if (writeQueue.size() == 0) {
                            return;
                        }

                        // Send the next queued chunk
                        BluetoothGattService service = serviceMap.get(device.getAddress());
                        if (service != null) {
                            BluetoothGattCharacteristic txChar = service.getCharacteristic(ServiceUuids.txUuid);
                            txChar.setValue(writeQueue.get(0));
                            // A rejected request here is only logged.
                            if (!gatt.writeCharacteristic(txChar)) {
                                LogUtil.log(1, DEBUG, TAG, "Failed to write TX charactersict!");
                            }
                        } else {
                            LogUtil.log(1, DEBUG, TAG, "Service not found!");
                        }
                    }
                }
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            BluetoothDevice device = gatt.getDevice();
            LogUtil.log(3, DEBUG, TAG, "onCharacteristicChanged() device=" + device.getAddress()
                    + ", characteristic=" + characteristic.getUuid().toString());

            UUID uuid = characteristic.getUuid();
            // Only RX notifications carry device data; PacketHandler receives the raw bytes with
            // their length. Notifications arrive only after setCharacteristicNotification and the
            // configuration descriptor write.
            if (uuid.equals(ServiceUuids.rxUuid)) {
                byte[] data = characteristic.getValue();
                packetParser.handlePacket(data, data.length);
            } else {
                LogUtil.log(1, DEBUG, TAG, "Unsupported characteristic read: " + uuid.toString());
            }
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            BluetoothDevice device = gatt.getDevice();
            LogUtil.log(3, DEBUG, TAG, "onDescriptorRead() device=" + device.getAddress()
                    + ", descriptor=" + descriptor.getUuid().toString() + ", status=" + status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            BluetoothDevice device = gatt.getDevice();
            LogUtil.log(3, DEBUG, TAG, "onDescriptorWrite() device=" + device.getAddress()
                    + ", descriptor=" + descriptor.getUuid().toString() + ", status=" + status);

            // A successful write of the configuration descriptor triggers an immediate command-0
            // packet on TX.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (descriptor.getUuid().equals(ServiceUuids.configDescriptorUuid)) {
                    Packet p = null;

                    /* Retrieve device information */
                    p = Packet.ofCommand(0, null);

                    BluetoothGattService service = serviceMap.get(device.getAddress());
                    if (service != null) {
                        BluetoothGattCharacteristic txChar = service.getCharacteristic(ServiceUuids.txUuid);
                        // This write goes straight to the characteristic and does not pass through
                        // writeQueue.
                        txChar.setValue(p.toBytes());
                        if (!gatt.writeCharacteristic(txChar)) {
                            LogUtil.log(1, DEBUG, TAG, "Failed to request device info!");
                        }
                    } else {
                        LogUtil.log(1, DEBUG, TAG, "Service not found!");
                    }
                }
            }
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            BluetoothDevice device = gatt.getDevice();
            LogUtil.log(3, DEBUG, TAG, "onReadRemoteRssi() device=" + device.getAddress() + ", rssi=" + rssi + ", status=" + status);
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            BluetoothDevice device = gatt.getDevice();
            LogUtil.log(3, DEBUG, TAG, "onReliableWriteCompleted() device=" + device.getAddress() + ", status=" + status);
        }
    };

    /**
     * Legacy-scan callback, used where startLeScan is called instead of BluetoothLeScanner.
     */
    private BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice scannedDevice, int rssi, byte[] scanRecord) {
            String deviceName = scannedDevice.getName();

            // The cached device name may be null for a device not seen before, so the name is
            // parsed from the raw advertisement bytes instead.
            if (deviceName == null) {
                deviceName = AdvertisementParser.parseAdvertisement(scanRecord).getDeviceName();
            }

            LogUtil.log(3, DEBUG, TAG, "onLeScan() device=" + deviceName + "["
                    + scannedDevice.getAddress() + "], rssi=" + rssi);

            if (deviceName == null) {
                return;
            }
            // The name check runs before acceptDevice, so devices with non-matching names are
            // never recorded in addressFilter.
            if (!isTargetName(deviceName)) {
                return;
            }

            if (!acceptDevice(scannedDevice)) {
                return;
            }

            // Results arriving after a stop or before a Handler is set are dropped here, but the
            // address has already been recorded by acceptDevice.
            if (handler == null || !scanning) {
                return;
            }

            // Message 22 carries the BluetoothDevice as its obj.
            handler.obtainMessage(22, scannedDevice).sendToTarget();

            BleRemoteDeviceResolver resolver = new BleRemoteDeviceResolver(BleRemoteService.this, handler,
                    bluetoothAdapter, scannedDevice.getAddress());
            // Kept so stopRemoteDeviceResolvers can stop and join the thread when the scan ends.
            resolverThreads.add(resolver);
            resolver.start();
        }
    };

    // Made in initialize() only from Lollipop on, where ScanCallback exists.
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private ScanCallback scanCallback;

    /**
     * Lollipop-path scan callback. Results were already filtered by the service UUID filter, and
     * each one passes the same name, address and scanning checks as the legacy callback.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private class BleScanCallback extends ScanCallback {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice scannedDevice = result.getDevice();
            String deviceName = scannedDevice.getName();
            int rssi = result.getRssi();

            if (deviceName == null) {
                // Falls back to the name carried in the parsed ScanRecord when the device has no
                // cached name.
                deviceName = result.getScanRecord().getDeviceName();
            }

            LogUtil.log(3, DEBUG, TAG, "onScanResult() device=" + deviceName + "["
                    + scannedDevice.getAddress() + "], rssi=" + rssi
                    + ", callbackType=" + callbackType + ", scanRecord=" + result.getScanRecord());

            if (deviceName == null) {
                return;
            }
            if (!isTargetName(deviceName)) {
                return;
            }

            if (!acceptDevice(scannedDevice)) {
                return;
            }

            if (handler == null || !scanning) {
                return;
            }

            handler.obtainMessage(22, scannedDevice).sendToTarget();

            BleRemoteDeviceResolver resolver = new BleRemoteDeviceResolver(BleRemoteService.this, handler,
                    bluetoothAdapter, scannedDevice.getAddress());
            resolverThreads.add(resolver);
            resolver.start();
        }

        /**
         * Applies the same checks per result. Unlike onScanResult, it has no ScanRecord name
         * fallback, so results without a cached name are skipped.
         */
        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            for (ScanResult result : results) {
                BluetoothDevice scannedDevice = result.getDevice();
                String deviceName = scannedDevice.getName();
                int rssi = result.getRssi();

                LogUtil.log(3, DEBUG, TAG, "onBatchScanResults() device=" + scannedDevice.getName()
                        + "[" + scannedDevice.getAddress() + "], rssi=" + rssi);

                if (deviceName == null) {
                    continue;
                }
                if (!isTargetName(deviceName)) {
                    continue;
                }

                if (!acceptDevice(scannedDevice)) {
                    continue;
                }

                if (handler == null || !scanning) {
                    continue;
                }

                handler.obtainMessage(22, scannedDevice).sendToTarget();

                BleRemoteDeviceResolver resolver = new BleRemoteDeviceResolver(BleRemoteService.this, handler,
                        bluetoothAdapter, scannedDevice.getAddress());
                resolverThreads.add(resolver);
                resolver.start();
            }
        }

        /**
         * Only logged; scanning stays true until the timed stop or stopRemoteDeviceScan runs.
         */
        @Override
        public void onScanFailed(int errorCode) {
            LogUtil.log(3, DEBUG, TAG, "onScanFailed() onScanFailed=" + errorCode);
        }
    }

    /**
     * Example: "RC-811" matches through "811", while "rc711x" still matches through "711". Any
     * null name is filtered out by the callers before this call.
     */
    private boolean isTargetName(String name) {
        for(String filter : nameFilters) {
            if(name.contains(filter)) {
                return true;
            }
        }
        return false;
    }

    private void handleRemoteData(Packet packet) {
        LogUtil.log(3, DEBUG, TAG, "handleRemoteData() packet: " + (packet != null ? packet.getLength() : 0) + " bytes");
        if ((packet == null) || (packet.getLength() <= 0)) {
            LogUtil.log(1, DEBUG, TAG, "Null packet!");
            return;
        }

        if (!packet.isValid()) {
            LogUtil.log(1, DEBUG, TAG, "Invalid packet!");
            return;
        }

        if (!packet.isResponse() && !packet.isData()) {
            LogUtil.log(1, DEBUG, TAG, "Invalid packet type!");
        }
    }
    
    @Override
    public void onCreate() {
        LogUtil.log(3, DEBUG, TAG, "onCreate()");
        super.onCreate();

        // A missing manager or adapter ends the service immediately.
        if (!initialize()) {
            LogUtil.log(0, DEBUG, TAG, "Failed to intialize a service!");
            stopSelf();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogUtil.log(3, DEBUG, TAG, "onStartCommand() intent="
                + intent + ", flags=" + String.format(Locale.US, "0x%08x", flags)
                + ", startId=" + startId);

        // Returns the default start mode from Service.
        return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    public void onDestroy() {
        LogUtil.log(3, DEBUG, TAG, "onDestroy()");

        release();
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        LogUtil.log(3, DEBUG, TAG, "onConfigurationChanged() newConfig=" + newConfig.toString());
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onLowMemory() {
        LogUtil.log(3, DEBUG, TAG, "onLowMemory()");
        super.onLowMemory();
    }

    @Override
    public void onTrimMemory(int level) {
        LogUtil.log(3, DEBUG, TAG, "onTrimMemory() level=" + level);
        super.onTrimMemory(level);
    }

    @Override
    public IBinder onBind(Intent intent) {
        LogUtil.log(3, DEBUG, TAG, "onBind() intent=" + intent);
        // The client receives the Handler-less binder here and must call getService(handler) for
        // scan events to be delivered.
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        LogUtil.log(3, DEBUG, TAG, "onUnbind() intent=" + intent);

        // Clearing the reported-address list means the next client is told about every matching
        // device again.
        addressFilter.clear();
        return super.onUnbind(intent);
    }

    @Override
    public void onRebind(Intent intent) {
        LogUtil.log(3, DEBUG, TAG, "onRebind() intent=" + intent);
        super.onRebind(intent);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        LogUtil.log(3, DEBUG, TAG, "onTaskRemoved() rootIntent=" + rootIntent);
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Gives bound clients direct access to this service instance in the same process.
     */
    public class LocalBinder extends Binder {
        final BleRemoteService service;

        public LocalBinder() {
            this.service = BleRemoteService.this;
        }

        /**
         * Installs the Handler that receives scan messages and is passed to resolvers; a second
         * call replaces the previous Handler.
         */
        public BleRemoteService getService(Handler handler) {
            this.service.handler = handler;

            return this.service;
        }
    }

    /**
     * scanTime is in milliseconds, as used by postDelayed. The call does nothing when scanTime is
     * not positive, no LE scanner exists, or a scan is already running.
     */
    public void startRemoteDeviceScan(int scanTime) {
        LogUtil.log(1, DEBUG, TAG, "startRemoteDeviceScan()");

        if (scanTime <= 0) {
            return;
        }

        if (leScanner == null) {
            LogUtil.log(3, DEBUG, TAG, "BLE scanner is null!");
            return;
        }

        if (scanning) {
            return;
        }

        // Performs the same shutdown as stopRemoteDeviceScan when the time runs out, then clears
        // its own reference.
        stopScanTask = new Runnable() {
            @Override
            public void run() {
                scanning = false;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && leScanner != null) {
                    leScanner.stopScan(scanCallback);
                } else {
                    bluetoothAdapter.stopLeScan(leScanCallback);
                }
                stopRemoteDeviceResolvers();
                handler.sendEmptyMessage(21);

                stopScanTask = null;
            }
        };

        // Without a Handler no timer is posted, and the scan runs until stopRemoteDeviceScan is
        // called.
        if (handler != null) {
            handler.postDelayed(stopScanTask, scanTime);
        }

        // Set before starting the scan so results delivered immediately pass the scanning check in
        // the callbacks.
        scanning = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && leScanner != null) {
            leScanner.startScan(scanFilters, scanSettings, scanCallback);
        } else {
            bluetoothAdapter.startLeScan(leScanCallback);
        }

        if (handler != null) {
            handler.sendEmptyMessage(20);
        }
    }

    /**
     * Does nothing unless a scan is running. It clears scanning first so in-flight callbacks drop
     * their results, cancels the timed stop, stops the platform scan, joins resolvers and sends
     * message 21.
     */
    public void stopRemoteDeviceScan() {
        LogUtil.log(1, DEBUG, TAG, "stopRemoteDeviceScan()");

        if (!scanning) {
            return;
        }

        scanning = false;

        if (handler != null) {
            handler.removeCallbacks(stopScanTask);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && leScanner != null) {
            leScanner.stopScan(scanCallback);
        } else {
            bluetoothAdapter.stopLeScan(leScanCallback);
        }

        stopRemoteDeviceResolvers();

        if (handler != null) {
            handler.sendEmptyMessage(21);
        }
    }

    public boolean isScanning() {
        return scanning;
    }

    /**
     * Lets devices already reported be reported again on the next scan.
     */
    public void clearFilterList() {
        addressFilter.clear();
    }

    /**
     * Enables local delivery of onCharacteristicChanged only. The peripheral must also have its
     * configuration descriptor written, and onDescriptorWrite reacts to that write.
     */
    public void setCharacteristicNotification(String address, BluetoothGattCharacteristic characteristic, boolean enable) {
        LogUtil.log(3, DEBUG, TAG, "setCharacteristicNotification() address=" + address + ", characteristic="+ characteristic.getUuid()
            + ", enabled=" + enable);

        if (bluetoothAdapter == null) {
            LogUtil.log(1, DEBUG, TAG, "BluetoothAdapter not initialized!");
            return;
        }

        BluetoothGatt bluetoothGatt = gattMap.get(address);
        if (bluetoothGatt == null) {
            LogUtil.log(1, DEBUG, TAG, "No GATT connection found!");
            return;
        }

        bluetoothGatt.setCharacteristicNotification(characteristic, enable);
    }

    /**
     * Returns null when the adapter is missing or no GATT client exists for the address. The list
     * is filled only after service discovery has completed.
     */
    public List<BluetoothGattService> getSupportedGattServices(String address) {
        LogUtil.log(3, DEBUG, TAG, "getSupportedGattServices() address=" + address);

        if (bluetoothAdapter == null) {
            LogUtil.log(1, DEBUG, TAG, "BluetoothAdapter not initialized!");
            return null;
        }

        BluetoothGatt bluetoothGatt = gattMap.get(address);
        if (bluetoothGatt == null) {
            LogUtil.log(1, DEBUG, TAG, "No GATT connection found!");
            return null;
        }

        return bluetoothGatt.getServices();
    }
}
