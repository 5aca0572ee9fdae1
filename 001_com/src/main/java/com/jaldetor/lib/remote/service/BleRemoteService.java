/*
 * Runs a bound Android service that scans for BLE remote devices, keeps one GATT connection per
 * device address and exchanges packets with them over TX and RX characteristics. The scan
 * callbacks pick out devices whose names DeviceUtil accepts, report each new one to the bound
 * client's Handler and start a BleRemoteDeviceResolver thread for it. The Handler and packet
 * receiver come from LocalBinder.getService, so features that post to the Handler do nothing until
 * a client has called it. Outgoing packets are split into 20-byte chunks and placed in one queue
 * shared by all addresses. writePacket starts the first write, and onCharacteristicWrite sends
 * each later chunk. RX notifications go to PacketHandler, and the GATT and service maps link
 * connection setup to sending.
 */
package com.jaldetor.lib.remote.service;

import android.annotation.SuppressLint;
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
import android.bluetooth.le.ScanRecord;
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

import com.jaldetor.lib.remote.codec.BleAdvertisingParser;
import com.jaldetor.lib.remote.handler.PacketHandler;
import com.jaldetor.lib.remote.thread.BleRemoteDeviceResolver;
import com.jaldetor.lib.remote.type.RemotePacket;
import com.jaldetor.lib.remote.type.ServiceUuids;
import com.jaldetor.lib.util.DeviceUtil;
import com.jaldetor.lib.util.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class BleRemoteService extends Service {
    private static final String LOG_TAG = "BleRemoteService";
    /**
     * Passed as the enable flag to every LogUtil.log call in this class, next to a numeric level
     * argument.
     */
    private static final boolean DEBUG_ENABLED = true;

    /**
     * Upper bound on the bytes in one TX characteristic write; writePacket cuts every packet into
     * pieces no longer than this.
     */
    private static final int CHUNK_SIZE = 20;

    private final IBinder binder = new LocalBinder();
    /**
     * Stays null until a client calls LocalBinder.getService. Scan reporting, the scheduled scan
     * stop and the start/stop messages all check it or depend on it.
     */
    private Handler handler;
    /**
     * Made twice: once in initialize2 with whatever handler holds then, and again in getService
     * with the client's handler. RX notifications reach whichever instance is current.
     */
    private PacketHandler packetReceiver;

    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;

    private BluetoothLeScanner leScanner;
    private ScanCallback scanCallback;
    private final List<ScanFilter> scanFilters = new ArrayList<>();
    private ScanSettings scanSettings;

    /**
     * Keyed by device address string. Entries are added by connectDevice and removed only by
     * closeDevice or closeAllDevices, so a disconnected device keeps its entry.
     */
    private final HashMap<String, BluetoothGatt> gattConnections = new HashMap<>();
    /**
     * Holds the serial-port-profile service found at discovery for each address. The value is null
     * when the device lacks that service, because getService returns null in that case.
     * writePacket and onCharacteristicWrite can only send to an address present here.
     */
    private final HashMap<String, BluetoothGattService> gattServices = new HashMap<>();

    /**
     * The pending delayed stop for the current scan. It is null when no timed scan is running, and
     * stopRemoteDeviceScan removes it from the handler.
     */
    private Runnable scanStopTask = null;
    /**
     * Every resolver started during the current scan. stopRemoteDeviceResolvers interrupts them,
     * cancels them and then empties the list.
     */
    private final List<Thread> resolverThreads = new ArrayList<>();

    /**
     * Addresses already reported since the last clearFilterList, so each device is announced to
     * the client at most once per bind.
     */
    private final List<String> filteredAddresses = new ArrayList<>();

    /**
     * Set before a scan starts and cleared when it stops. It guards against starting twice and
     * stops scan callbacks from reporting devices after a stop.
     */
    private boolean scanning = false;

    /**
     * FIFO of TX chunks shared by all addresses. The head is the chunk in flight and is removed
     * when its write completes.
     */
    private final List<byte[]> pendingWrites = new ArrayList<>();
    // Address each entry of pendingWrites is written to, kept in the same order.
    private final List<String> pendingAddresses = new ArrayList<>();

    /**
     * Gives a bound client in the same process direct access to the service. The client must pass
     * its Handler here before scanning if it wants device and scan-state messages.
     */
    public class LocalBinder extends Binder {
        public BleRemoteService getService(Handler handler) {
            BleRemoteService.this.handler = handler;
            packetReceiver = new PacketHandler(handler);
            return BleRemoteService.this;
        }
    }

    /**
     * A single callback object shared by every connection. Each method tells devices apart through
     * gatt.getDevice().getAddress(), which is also the key into both maps.
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            BluetoothDevice device = gatt.getDevice();

            LogUtil.log(3, DEBUG_ENABLED, LOG_TAG,
                    "onConnectionStateChange()" +
                            " device=" + device.getAddress() +
                            ", status=" + status +
                            ", newState=" + newState);

            // Only a successful connection starts discovery, and its result arrives later in
            // onServicesDiscovered. A disconnect only logs and leaves both maps untouched.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                LogUtil.log(3, DEBUG_ENABLED, LOG_TAG, "Connected.");

                // Attempts to discover services after successful connection.
                LogUtil.log(3, DEBUG_ENABLED, LOG_TAG,
                        "Attempting to start service discovery: " + gatt.discoverServices());
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                LogUtil.log(3, DEBUG_ENABLED, LOG_TAG, "Disconnected.");
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            BluetoothDevice device = gatt.getDevice();

            LogUtil.log(3, DEBUG_ENABLED, LOG_TAG,
                    "onServicesDiscovered()" +
                            " device=" + device.getAddress() +
                            ", status=" + status);

            // On success the service is stored under the address, which enables TX writes to this
            // device. On failure nothing is stored, so writePacket reports that no service was
            // found.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                LogUtil.log(3, DEBUG_ENABLED, LOG_TAG, "Discovered.");
                gattServices.put(device.getAddress(), gatt.getService(ServiceUuids.SERIAL_PORT_PROFILE_UUID));
            } else {
                LogUtil.log(1, DEBUG_ENABLED, LOG_TAG,
                        "Failed to discover services: status=" + status);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic,
                                         int status) {
            BluetoothDevice device = gatt.getDevice();

            LogUtil.log(3, DEBUG_ENABLED, LOG_TAG,
                    "onCharacteristicRead()" +
                            " device=" + device.getAddress() +
                            ", characteristic=" + characteristic.getUuid().toString() +
                            ", status=" + status);

            // Each known characteristic value is decoded with the platform default charset and
            // only logged. RX is refused here because its data arrives through notifications in
            // onCharacteristicChanged.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                byte[] data = characteristic.getValue();
                UUID uuid = characteristic.getUuid();

                if (uuid.equals(ServiceUuids.DEVICE_UUID)) {
                    LogUtil.log(1, DEBUG_ENABLED, LOG_TAG,
                            "device: " + new String(data));

                } else if (uuid.equals(ServiceUuids.VENDOR_UUID)) {
                    LogUtil.log(1, DEBUG_ENABLED, LOG_TAG,
                            "vendor: " + new String(data));

                } else if (uuid.equals(ServiceUuids.MODEL_UUID)) {
                    LogUtil.log(1, DEBUG_ENABLED, LOG_TAG,
                            "model: " + new String(data));

                } else if (uuid.equals(ServiceUuids.HW_VERSION_UUID)) {
                    LogUtil.log(1, DEBUG_ENABLED, LOG_TAG,
                            "h/w: " + new String(data));

                } else if (uuid.equals(ServiceUuids.SW_VERSION_UUID)) {
                    LogUtil.log(1, DEBUG_ENABLED, LOG_TAG,
                            "s/w: " + new String(data));

                } else if (uuid.equals(ServiceUuids.BARCODE_UUID)) {
                    LogUtil.log(1, DEBUG_ENABLED, LOG_TAG,
                            "barcode: " + new String(data));

                } else if (uuid.equals(ServiceUuids.RFID_UUID)) {
                    LogUtil.log(1, DEBUG_ENABLED, LOG_TAG,
                            "rfid: " + new String(data));

                } else if (uuid.equals(ServiceUuids.RX_UUID)) {
                    LogUtil.log(1, DEBUG_ENABLED, LOG_TAG,
                            "Direct read from rx is not allowed!");
                } else {
                    LogUtil.log(1, DEBUG_ENABLED, LOG_TAG,
                            "Unsupported characteristic read: " + uuid.toString());
                }
            }
        }

        // Drives the TX queue. A write of any other characteristic is ignored here, while a TX
        // completion of any status removes the queue head and sends the next chunk.
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic,
                                          int status) {
            BluetoothDevice device = gatt.getDevice();

            LogUtil.log(3, DEBUG_ENABLED, LOG_TAG,
                    "onCharacteristicWrite()" +
                            " device=" + device.getAddress() +
                            ", characteristic=" + characteristic.getUuid().toString() +
                            ", status=" + status);

            // On a failed TX status the head is dropped like a completed one, so the next chunk
            // is still sent by this callback.
            if (status == BluetoothGatt.GATT_SUCCESS
                    || characteristic.getUuid().equals(ServiceUuids.TX_UUID)) {
                if (characteristic.getUuid().equals(ServiceUuids.TX_UUID)) {
                    // An empty queue means the completion was not for a queued chunk, so nothing
                    // is removed.
                    if (pendingWrites.size() > 0) {
                        pendingWrites.remove(0);
                        pendingAddresses.remove(0);
                        // Nothing left to send.
                        if (pendingWrites.isEmpty()) {
                            return;
                        }

                        // The new head may belong to a different address than the chunk that just
                        // finished, because packets for all devices share one queue.
                        String address = pendingAddresses.get(0);
                        BluetoothGatt nextGatt = gattConnections.get(address);
                        BluetoothGattService service = gattServices.get(address);
                        if (service != null && nextGatt != null) {
                            BluetoothGattCharacteristic txCharacteristic = service.getCharacteristic(ServiceUuids.TX_UUID);
                            // The next chunk goes to the device it was queued for.
                            txCharacteristic.setValue(pendingWrites.get(0));
                            if (!nextGatt.writeCharacteristic(txCharacteristic)) {
                                LogUtil.log(1, DEBUG_ENABLED, LOG_TAG,
                                        "Failed to write TX charactersict!");
                            }
                        } else {
                            LogUtil.log(1, DEBUG_ENABLED, LOG_TAG,
                                    "Service not found!");
                        }
                    }
                }
            }
        }

        // Each RX notification value is passed to packetReceiver whole, with its own length.
        // Reassembling packets across notifications is left to PacketHandler.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            BluetoothDevice device = gatt.getDevice();

            LogUtil.log(3, DEBUG_ENABLED, LOG_TAG,
                    "onCharacteristicChanged()" +
                            " device=" + device.getAddress() +
                            ", characteristic=" + characteristic.getUuid().toString());

            UUID uuid = characteristic.getUuid();
            if (uuid.equals(ServiceUuids.RX_UUID)) {
                byte[] data = characteristic.getValue();

                packetReceiver.handlePacket(data, data.length);
            } else {
                LogUtil.log(1, DEBUG_ENABLED, LOG_TAG,
                        "Unsupported characteristic read: " + uuid.toString());
            }
        }

        // Only logs the descriptor read and its status.
        @Override
        public void onDescriptorRead(BluetoothGatt gatt,
                                     BluetoothGattDescriptor descriptor,
                                     int status) {
            BluetoothDevice device = gatt.getDevice();

            LogUtil.log(3, DEBUG_ENABLED, LOG_TAG,
                    "onDescriptorRead() device=" + device.getAddress() +
                            ", descriptor=" + descriptor.getUuid().toString() +
                            ", status=" + status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt,
                                      BluetoothGattDescriptor descriptor,
                                      int status) {
            BluetoothDevice device = gatt.getDevice();

            LogUtil.log(3, DEBUG_ENABLED, LOG_TAG,
                    "onDescriptorWrite() device=" + device.getAddress() +
                            ", descriptor=" + descriptor.getUuid().toString() +
                            ", status=" + status);

            if (status == BluetoothGatt.GATT_SUCCESS) {
                // The first command is sent only after the client config descriptor write
                // succeeds, so its reply can arrive as an RX notification. It goes through the TX
                // queue like any packet, so its completion removes only itself.
                if (descriptor.getUuid().equals(ServiceUuids.CLIENT_CONFIG_DESCRIPTOR_UUID)) {
                    // Runs inside the GATT callback, so writePacket may start the TX chain from
                    // here when the queue is empty.
                    writePacket(device.getAddress(), RemotePacket.makeCommandPacket(0, null));
                }
            }
        }

        // Only logs the RSSI and status; nothing in the service stores them.
        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            BluetoothDevice device = gatt.getDevice();

            LogUtil.log(3, DEBUG_ENABLED, LOG_TAG,
                    "onReadRemoteRssi()" +
                            " device=" + device.getAddress() +
                            ", rssi=" + rssi +
                            ", status=" + status);
        }

        // Only logs the reliable-write result.
        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            BluetoothDevice device = gatt.getDevice();

            LogUtil.log(3, DEBUG_ENABLED, LOG_TAG,
                    "onReliableWriteCompleted()" +
                            " device=" + device.getAddress() +
                            ", status=" + status);
        }
    };

    /**
     * Scan callback for the older BluetoothAdapter.startLeScan API. startRemoteDeviceScan chooses
     * it when the SDK is older than LOLLIPOP or no BluetoothLeScanner exists.
     */
    private final BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            String deviceName = device.getName();

            // Some devices report no cached name, so the name is parsed from the raw advertising
            // record instead. Without a name, the device cannot pass remoteSupported.
            if (deviceName == null) {
                deviceName = BleAdvertisingParser.parse(scanRecord).getName();
            }

            LogUtil.log(3, DEBUG_ENABLED, LOG_TAG,
                    "onLeScan()" +
                            " device=" + deviceName + "[" + device.getAddress() + "]" +
                            ", rssi=" + rssi);

            if (deviceName != null) {
                if (DeviceUtil.remoteSupported(deviceName)) {
                    // filterNewDevice records the address before the handler and scanning checks
                    // run. A device seen while either check fails is therefore not reported again
                    // until the filter list is cleared.
                    if (filterNewDevice(device)) {
                        if ((handler != null) && scanning) {
                            // Message 22 carries the BluetoothDevice as obj. A resolver thread for
                            // the same address then starts and is tracked so a scan stop can end
                            // it.
                            handler.obtainMessage(22,
                                            device).sendToTarget();

                            Thread resolver = new BleRemoteDeviceResolver(
                                    BleRemoteService.this,
                                    handler,
                                    bluetoothAdapter,
                                    device.getAddress());
                            resolverThreads.add(resolver);
                            resolver.start();
                        }
                    }
                }
            }
        }
    };

    /**
     * Looks up the BluetoothManager, adapter and, on LOLLIPOP or later, the LE scanner with its
     * filter, settings and callback. It returns false only when the manager or adapter is missing.
     * A missing scanner still returns true but leaves leScanner null, and then
     * startRemoteDeviceScan does nothing.
     */
    @SuppressLint("ObsoleteSdkInt")
    private boolean initialize2() {
        LogUtil.log(3, DEBUG_ENABLED, LOG_TAG, "initialize()");

        // Receives the handler field's value as it is during onCreate. A later getService call
        // creates it again with the handler it sets.
        packetReceiver = new PacketHandler(handler);

        // Get a reference to BluetoothAdapter through BluetoothManager.
        if (bluetoothManager == null) {
            bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
                LogUtil.log(0, DEBUG_ENABLED, LOG_TAG,
                        "Unable to initialize BluetoothManager.");
                return false;
            }
        }

        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            LogUtil.log(0, DEBUG_ENABLED, LOG_TAG,
                    "Unable to obtain a BluetoothAdapter.");
            return false;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            leScanner = bluetoothAdapter.getBluetoothLeScanner();
            if ((leScanner) != null) {
                // The scan filter lets through only advertisers of the serial port profile service
                // UUID. Low-latency mode scans most often but uses more power.
                ScanFilter filter = new ScanFilter.Builder()
                        .setServiceUuid(new ParcelUuid(ServiceUuids.SERIAL_PORT_PROFILE_UUID))
                        .build();
                scanFilters.add(filter);

                ScanSettings.Builder builder = new ScanSettings.Builder();
                scanSettings = builder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();

                // Scan callback for the newer scanner API. Its reporting steps are the same as in
                // leScanCallback, but the name fallback comes from ScanRecord.getDeviceName.
                scanCallback = new ScanCallback() {
                    @Override
                    public void onScanResult(int callbackType, ScanResult result) {
                        BluetoothDevice device = result.getDevice();
                        String deviceName = device.getName();
                        int rssi = result.getRssi();
                        ScanRecord scanRecord = result.getScanRecord();
                        if (deviceName == null) {
                            // getScanRecord can return null, so it is checked before the
                            // advertised name is read.
                            if (scanRecord != null) {
                                deviceName = result.getScanRecord().getDeviceName();
                            }
                        }

                        LogUtil.log(3, DEBUG_ENABLED, LOG_TAG,
                                "onScanResult()" +
                                        " device=" + deviceName + "[" + device.getAddress() + "]" +
                                        ", rssi=" + rssi +
                                        ", callbackType=" + callbackType +
                                        ", scanRecord=" + result.getScanRecord());

                        if (deviceName != null) {
                            if (DeviceUtil.remoteSupported(deviceName)) {
                                if (filterNewDevice(device)) {
                                    if ((handler != null) && scanning) {
                                        handler.obtainMessage(22,
                                                device).sendToTarget();

                                        Thread resolver = new BleRemoteDeviceResolver(
                                                BleRemoteService.this,
                                                handler,
                                                bluetoothAdapter,
                                                device.getAddress());
                                        resolverThreads.add(resolver);
                                        resolver.start();
                                    }
                                }
                            }
                        }
                    }

                    // Results that come in batches use only the cached device name, with no
                    // fallback to the scan record. A batched device without a cached name is
                    // skipped.
                    @Override
                    public void onBatchScanResults(List<ScanResult> results) {
                        for (ScanResult result : results) {
                            BluetoothDevice device = result.getDevice();
                            String deviceName = device.getName();
                            int rssi = result.getRssi();

                            LogUtil.log(3, DEBUG_ENABLED, LOG_TAG,
                                    "onBatchScanResults()" +
                                            " device=" + device.getName() + "[" + device.getAddress() + "]" +
                                            ", rssi=" + rssi);

                            if (deviceName != null) {
                                if (DeviceUtil.remoteSupported(deviceName)) {
                                    if (filterNewDevice(device)) {
                                        if ((handler != null) && scanning) {
                                            handler.obtainMessage(22,
                                                    device).sendToTarget();

                                            Thread resolver = new BleRemoteDeviceResolver(
                                                    BleRemoteService.this,
                                                    handler,
                                                    bluetoothAdapter,
                                                    device.getAddress());
                                            resolverThreads.add(resolver);
                                            resolver.start();
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // A failed scan is only logged. The scanning flag stays true until the timed
                    // stop or stopRemoteDeviceScan clears it.
                    @Override
                    public void onScanFailed(int errorCode) {
                        LogUtil.log(3, DEBUG_ENABLED, LOG_TAG,
                                "onScanFailed() onScanFailed=" + errorCode);
                    }
                };
            } else {
                LogUtil.log(0, DEBUG_ENABLED, LOG_TAG,
                        "Failed to obtain a BLE scanner.");
            }
        }

        return true;
    }

    /**
     * Called from onDestroy. It ends any scan and its resolvers, then closes every GATT
     * connection.
     */
    private void destroy2() {
        LogUtil.log(3, DEBUG_ENABLED, LOG_TAG, "destroy()");

        stopRemoteDeviceScan();
        closeAllDevices();
    }

    /**
     * The duration is a delay in milliseconds for Handler.postDelayed. For example,
     * startRemoteDeviceScan(5000) starts scanning, sends message 20 and posts a stop that runs
     * 5000 ms later. A call made while a scan is already running is ignored and does not extend
     * the scan.
     */
    @SuppressLint("ObsoleteSdkInt")
    public void startRemoteDeviceScan(int duration) {
        LogUtil.log(3, DEBUG_ENABLED, LOG_TAG,
                "startRemoteDeviceScan()" +
                        " period=" + duration);

        // A zero or negative duration does not start a scan.
        if (duration <= 0) return;

        if (leScanner == null) {
            LogUtil.log(3, DEBUG_ENABLED, LOG_TAG, "BLE scanner is null!");
            return;
        }

        if (!scanning) {
            // The timed stop runs on the handler's thread. It matches stopRemoteDeviceScan except
            // for removing itself, and it clears its own reference when done.
            scanStopTask = new Runnable() {
                @SuppressLint("ObsoleteSdkInt")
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

                    scanStopTask = null;
                }
            };

            // With no handler, no stop is scheduled and the scan runs until stopRemoteDeviceScan
            // is called.
            if (handler != null) {
                handler.postDelayed(scanStopTask, duration);
            }

            // The flag is set before the scan begins so that results arriving at once pass the
            // scanning check in the callbacks.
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
    }

    @SuppressLint("ObsoleteSdkInt")
    public void stopRemoteDeviceScan() {
        LogUtil.log(1, DEBUG_ENABLED, LOG_TAG, "stopRemoteDeviceScan()");

        // Only a running scan is stopped, so repeated calls are harmless and send message 21 only
        // once.
        if (scanning) {
            scanning = false;
            if (handler != null) {
                // Removing the posted task stops it from ending a later scan or sending a second
                // message 21.
                handler.removeCallbacks(scanStopTask);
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
    }

    public boolean isScanning() {
        return scanning;
    }

    /**
     * Returns true once a connection request is made; the real result arrives in
     * onConnectionStateChange. It returns false when the adapter or address is missing, when the
     * device cannot be resolved, or when connect() on a reused GATT object fails.
     */
    private boolean connectDevice(final String address) {
        LogUtil.log(3, DEBUG_ENABLED, LOG_TAG,
                "connectDevice() address=" + address);

        if (bluetoothAdapter == null) {
            LogUtil.log(1, DEBUG_ENABLED, LOG_TAG,
                    "BluetoothAdapter not initialized!");
            return false;
        }

        if (address == null) {
            LogUtil.log(1, DEBUG_ENABLED, LOG_TAG,
                    "Invalid device address!");
            return false;
        }

        // A GATT object stays in gattConnections after a disconnect, so reconnecting reuses it
        // through connect(). Only closeDevice or closeAllDevices removes it.
        BluetoothGatt gatt = gattConnections.get(address);
        if (gatt != null) {
            LogUtil.log(3, DEBUG_ENABLED, LOG_TAG,
                    "Trying to use an existing mBluetoothGatt for connection.");
            return gatt.connect();
        }

        final BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
        if (device == null) {
            LogUtil.log(1, DEBUG_ENABLED, LOG_TAG,
                    "Device not found.  Unable to connect.");
            return false;
        }

        // We want to directly connect to the device, so we are setting the autoConnect
        // parameter to false.
        gatt = device.connectGatt(this, false, gattCallback);
        gattConnections.put(address, gatt);
        LogUtil.log(3, DEBUG_ENABLED, LOG_TAG, "Trying to create a new connection.");

        return true;
    }

    /**
     * Asks the stack to disconnect but keeps the GATT object so connectDevice can reuse it. The
     * stored service is dropped, so TX writes to this address fail until discovery runs again
     * after reconnecting.
     */
    private boolean disconnectDevice(final String address) {
        LogUtil.log(3, DEBUG_ENABLED, LOG_TAG,
                "disconnectDevice() address=" + address);

        if (bluetoothAdapter == null) {
            LogUtil.log(1, DEBUG_ENABLED, LOG_TAG,
                    "BluetoothAdapter not initialized!");
            return false;
        }

        BluetoothGatt gatt = gattConnections.get(address);
        if (gatt == null) {
            LogUtil.log(1, DEBUG_ENABLED, LOG_TAG,
                    "No GATT connection found!");
            return false;
        }

        gatt.disconnect();
        gattServices.remove(address);

        return true;
    }

    /**
     * Releases the GATT object for one address. Its entry in gattServices is left as it is.
     */
    private void closeDevice(final String address) {
        LogUtil.log(3, DEBUG_ENABLED, LOG_TAG,
                "closeDevice() address=" + address);

        if (bluetoothAdapter == null) {
            LogUtil.log(1, DEBUG_ENABLED, LOG_TAG,
                    "BluetoothAdapter not initialized!");
            return;
        }

        BluetoothGatt gatt = gattConnections.get(address);
        if (gatt == null) {
            LogUtil.log(1, DEBUG_ENABLED, LOG_TAG,
                    "No GATT connection found!");
            return;
        }

        // After close() the GATT object cannot be reused, so its map entry is removed too. The
        // next connectDevice creates a new connection.
        gatt.close();
        gattConnections.remove(address);
    }

    /**
     * Closes every stored GATT object and then clears the map. Closing all of them first means
     * none is left open when the map forgets it.
     */
    private void closeAllDevices() {
        LogUtil.log(3, DEBUG_ENABLED, LOG_TAG,
                "closeAllDevice()");

        if (bluetoothAdapter == null) {
            LogUtil.log(1, DEBUG_ENABLED, LOG_TAG,
                    "BluetoothAdapter not initialized!");
            return;
        }

        for (BluetoothGatt gatt : gattConnections.values()) {
            gatt.close();
        }

        gattConnections.clear();
    }

    /**
     * Returns at once when no resolver was started. Each thread that is still alive is interrupted
     * and cancelled, then joined for at most 100 ms, so with n live threads a stop can block for
     * about n times 100 ms.
     */
    private void stopRemoteDeviceResolvers() {
        LogUtil.log(3, DEBUG_ENABLED, LOG_TAG,
                "stopRemoteDeviceResolvers()");

        int size = resolverThreads.size();
        if (size == 0) return;

        LogUtil.log(3, DEBUG_ENABLED, LOG_TAG, "Stop " + size + " resolvers.");

        for (Thread thread : resolverThreads) {
            if (thread.isAlive()) {
                if (!thread.isInterrupted()) {
                    thread.interrupt();
                    ((BleRemoteDeviceResolver) thread).cancel();
                }

                try {
                    thread.join(100);
                } catch (InterruptedException e) {
                    // Only the stop caller's wait was interrupted. The loop goes on to the next
                    // resolver, and the list is still cleared.
                    e.printStackTrace();
                }
            }
        }
        resolverThreads.clear();
    }

    /**
     * Sends a read request only; the value is delivered later to onCharacteristicRead. It does
     * nothing when there is no adapter or no connection for the address.
     */
    private void readCharacteristic(String address, BluetoothGattCharacteristic characteristic) {
        LogUtil.log(3, DEBUG_ENABLED, LOG_TAG,
                "readCharacteristic()" +
                        " address=" + address +
                        ", characteristic=" + characteristic.getUuid());

        if (bluetoothAdapter == null) {
            LogUtil.log(1, DEBUG_ENABLED, LOG_TAG,
                    "BluetoothAdapter not initialized!");
            return;
        }

        BluetoothGatt gatt = gattConnections.get(address);
        if (gatt == null) {
            LogUtil.log(1, DEBUG_ENABLED, LOG_TAG,
                    "No GATT connection found!");
            return;
        }

        gatt.readCharacteristic(characteristic);
    }

    /**
     * Sends the characteristic without going through the TX queue. Its completion still reaches
     * onCharacteristicWrite, which dequeues only when the characteristic is TX.
     */
    private void writeCharacteristic(String address, BluetoothGattCharacteristic characteristic) {
        LogUtil.log(3, DEBUG_ENABLED, LOG_TAG,
                "writeCharacteristic()" +
                        " address=" + address +
                        ", characteristic=" + characteristic.getUuid());

        if (bluetoothAdapter == null) {
            LogUtil.log(1, DEBUG_ENABLED, LOG_TAG,
                    "BluetoothAdapter not initialized!");
            return;
        }

        BluetoothGatt gatt = gattConnections.get(address);
        if (gatt == null) {
            LogUtil.log(1, DEBUG_ENABLED, LOG_TAG,
                    "No GATT connection found!");
            return;
        }

        gatt.writeCharacteristic(characteristic);
    }

    /**
     * Appends the data as chunks to the shared queue and sends the first chunk only if the queue
     * was empty beforehand. Otherwise the chain in onCharacteristicWrite sends them later. It
     * returns false only when no GATT connection exists for the address.
     */
    private boolean writePacket(String address, byte[] data) {
        LogUtil.log(3, DEBUG_ENABLED, LOG_TAG,
                "writePacket() address=" + address);

        // Read before any chunk is appended. This shows whether a write chain is already running
        // that will pick up these chunks.
        boolean isPacketQueueEmpty = (pendingWrites.size() == 0);

        // Ceiling division by CHUNK_SIZE. For 45 bytes, (45 + 19) / 20 = 3 chunks of 20, 20 and 45
        // - 2 * 20 = 5 bytes. For 40 bytes, 59 / 20 = 2 chunks of 20 and 20.
        int chunkCount = (data.length + (CHUNK_SIZE - 1)) / CHUNK_SIZE;
        // Empty data gives chunkCount 0, so the loop below does not run and one empty chunk is
        // still queued and written.
        int lastChunkSize = (data.length == 0) ? 0 : data.length - (chunkCount - 1) * CHUNK_SIZE;

        int offset = 0;
        // Every chunk except the last is exactly CHUNK_SIZE bytes long, copied from increasing
        // offsets.
        for (int i = 0;i < chunkCount - 1;i++) {
            byte[] chunk = new byte[CHUNK_SIZE];
            System.arraycopy(data, offset, chunk, 0, CHUNK_SIZE);
            pendingWrites.add(chunk);
            pendingAddresses.add(address);
            offset += CHUNK_SIZE;
        }

        // The last chunk holds the rest, from 1 to CHUNK_SIZE bytes, and is 0 bytes only for empty
        // data.
        byte[] chunk = new byte[lastChunkSize];
        System.arraycopy(data, offset, chunk, 0, lastChunkSize);
        pendingWrites.add(chunk);
        pendingAddresses.add(address);

        // If no connection or service is found below, or the write is refused, this packet's
        // chunks, the only ones queued, are removed again.
        if (isPacketQueueEmpty) {
            BluetoothGatt gatt = gattConnections.get(address);
            if (gatt == null) {
                LogUtil.log(1, DEBUG_ENABLED, LOG_TAG,
                        "No GATT connection found!");
                pendingWrites.clear();
                pendingAddresses.clear();
                return false;
            }

            BluetoothGattService service = gattServices.get(address);
            if (service != null) {
                BluetoothGattCharacteristic characteristic = service.getCharacteristic(ServiceUuids.TX_UUID);
                // Only the queue head is written now. Later chunks follow one per write
                // completion, because the platform permits one outstanding GATT operation per
                // connection.
                characteristic.setValue(pendingWrites.get(0));
                if (!gatt.writeCharacteristic(characteristic)) {
                    LogUtil.log(1, DEBUG_ENABLED, LOG_TAG,
                            "Failed to request device info!");
                    pendingWrites.clear();
                    pendingAddresses.clear();
                }
            } else {
                LogUtil.log(1, DEBUG_ENABLED, LOG_TAG,
                        "Service not found!");
                pendingWrites.clear();
                pendingAddresses.clear();
            }
        }
        // Reached both when the queue was busy and when the first write was attempted, including
        // the cases where the queue was just cleared.
        return true;
    }


    /**
     * Turns a RemotePacket into bytes for the array overload, so the chunking and queueing happen
     * there.
     */
    private boolean writePacket(String address, RemotePacket packet) {
        LogUtil.log(3, DEBUG_ENABLED, LOG_TAG,
                "writePacket() address=" + address);
        if (packet == null) {
            LogUtil.log(1, DEBUG_ENABLED, LOG_TAG,
                    "Null packet!");
            return false;
        }
        // A null packet is rejected here, so writePacket always receives a non-null array.
        return writePacket(address, packet.toBytes());
    }

    /**
     * Returns true the first time a device's address is seen since the last clear and records it,
     * and false for repeats or a null device.
     */
    private boolean filterNewDevice(BluetoothDevice device) {
        if (device == null) {
            return false;
        }

        if (filteredAddresses.size() > 0) {
            if (filteredAddresses.contains(device.getAddress())) {
                return false;
            }
        }

        filteredAddresses.add(device.getAddress());
        return true;
    }

    /**
     * onUnbind calls this, so after a rebind every device is reported again.
     */
    public void clearFilterList() {
        filteredAddresses.clear();
    }

    /**
     * Calls only BluetoothGatt.setCharacteristicNotification for a connected address.
     * onDescriptorWrite sends the first command once the client config descriptor write succeeds.
     */
    public void setCharacteristicNotification(String address,
                                              BluetoothGattCharacteristic characteristic,
                                              boolean enabled) {
        LogUtil.log(3, DEBUG_ENABLED, LOG_TAG,
                "setCharacteristicNotification()" +
                        " address=" + address +
                        ", characteristic=" + characteristic.getUuid() +
                        ", enabled=" + enabled);

        if (bluetoothAdapter == null) {
            LogUtil.log(1, DEBUG_ENABLED, LOG_TAG,
                    "BluetoothAdapter not initialized!");
            return;
        }

        BluetoothGatt gatt = gattConnections.get(address);
        if (gatt == null) {
            LogUtil.log(1, DEBUG_ENABLED, LOG_TAG,
                    "No GATT connection found!");
            return;
        }

        gatt.setCharacteristicNotification(characteristic, enabled);
    }

    /**
     * Returns null when the adapter or connection is missing. Otherwise it returns the GATT
     * object's service list, which holds discovered services only after onServicesDiscovered.
     */
    public List<BluetoothGattService> getSupportedGattServices(String address) {
        LogUtil.log(3, DEBUG_ENABLED, LOG_TAG,
                "getSupportedGattServices() address=" + address);

        if (bluetoothAdapter == null) {
            LogUtil.log(1, DEBUG_ENABLED, LOG_TAG,
                    "BluetoothAdapter not initialized!");
            return null;
        }

        BluetoothGatt gatt = gattConnections.get(address);
        if (gatt == null) {
            LogUtil.log(1, DEBUG_ENABLED, LOG_TAG,
                    "No GATT connection found!");
            return null;
        }

        return gatt.getServices();
    }

    /**
     * Checks that a packet is non-null, non-empty and free of errors, then only logs whether it is
     * a result, data or unknown type.
     */
    private void handleRemoteData(RemotePacket packet) {
        LogUtil.log(3, DEBUG_ENABLED, LOG_TAG,
                "handleRemoteData() packet: " + ((packet != null) ? packet.getLength() : 0) + " bytes");

        if (packet == null || packet.getLength() <= 0) {
            LogUtil.log(1, DEBUG_ENABLED, LOG_TAG, "Null packet!");
            return;
        }

        if (!packet.hasNoError()) {
            LogUtil.log(1, DEBUG_ENABLED, LOG_TAG, "Invalid packet!");
            return;
        }

        if (packet.isResult()) {
            LogUtil.log(1, DEBUG_ENABLED, LOG_TAG, "Rsp packet type!");
        } else if (packet.isData()) {
            LogUtil.log(1, DEBUG_ENABLED, LOG_TAG, "Data packet type!");
        } else {
            LogUtil.log(1, DEBUG_ENABLED, LOG_TAG, "Invalid packet type!");
        }
    }

    // Service lifecycle callback methods
    //////////////////////////////////////////////////

    @Override
    public void onCreate() {
        LogUtil.log(3, DEBUG_ENABLED, LOG_TAG, "onCreate()");
        super.onCreate();

        // When the manager or adapter cannot be obtained, the service stops itself right after
        // creation.
        boolean success = initialize2();
        if (!success) {
            LogUtil.log(0, DEBUG_ENABLED, LOG_TAG, "Failed to initialize a service!");
            stopSelf();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogUtil.log(3, DEBUG_ENABLED, LOG_TAG,
                "onStartCommand()" +
                        " intent=" + intent +
                        ", flags=" + String.format(Locale.US, "0x%08x", flags) +
                        ", startId=" + startId);

        // Returns the base class's default start mode; starting the service adds no behaviour
        // beyond logging.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        LogUtil.log(3, DEBUG_ENABLED, LOG_TAG, "onDestroy()");
        // Scanning and connections are torn down before the base class finishes destroying the
        // service.
        destroy2();
        super.onDestroy();
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        LogUtil.log(3, DEBUG_ENABLED, LOG_TAG,
                "onConfigurationChanged()" +
                        " newConfig=" + newConfig.toString());
        // Configuration changes are only logged and passed to the base class.
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onLowMemory() {
        LogUtil.log(3, DEBUG_ENABLED, LOG_TAG, "onLowMemory()");
        // Memory callbacks only log and defer to the base class; no cache or queue is trimmed
        // here.
        super.onLowMemory();
    }

    @Override
    public void onTrimMemory(int level) {
        LogUtil.log(3, DEBUG_ENABLED, LOG_TAG,
                "onTrimMemory()" +
                        " level=" + level);
        super.onTrimMemory(level);
    }

    // Service connection callback methods
    //////////////////////////////////////////////////

    @Override
    public IBinder onBind(Intent intent) {
        LogUtil.log(3, DEBUG_ENABLED, LOG_TAG, "onBind()" +
                " intent=" + intent);
        // Every bind returns the same LocalBinder. The client must still call getService on it to
        // pass its Handler.
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        LogUtil.log(3, DEBUG_ENABLED, LOG_TAG,
                "onUnbind()" +
                        " intent=" + intent);

        // Clearing on unbind lets a client that binds again see already-reported devices once
        // more.
        clearFilterList();

        // Whatever the base class returns decides whether onRebind is called for a later bind.
        return super.onUnbind(intent);
    }

    @Override
    public void onRebind(Intent intent) {
        LogUtil.log(3, DEBUG_ENABLED, LOG_TAG,
                "onRebind()" +
                        " intent=" + intent);
        // A rebind only logs. The filter list was already cleared in onUnbind, and the handler
        // stays as set by the last getService call.
        super.onRebind(intent);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        LogUtil.log(3, DEBUG_ENABLED, LOG_TAG,
                "onTaskRemoved()" +
                        " rootIntent=" + rootIntent);
        // Removing the task is only logged. Scans and connections carry on until the service is
        // destroyed.
        super.onTaskRemoved(rootIntent);
    }
}
