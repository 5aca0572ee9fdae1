/*
 * Runs a bound Android service that switches Bluetooth on, listens for adapter and device
 * broadcasts, and runs timed discovery scans for remote controllers. Found devices pass a name
 * check in DeviceUtil and, on the UUID path, a service UUID check. Each accepted device is
 * reported through the Handler the client passed to LocalBinder.getService, and a
 * BtSppRemoteDeviceResolver thread is started for it. Accepted devices are kept in a filter list,
 * and connected devices each get a BtSppRemoteClient thread fed through a pipe that writePacket
 * writes into. The scanning flag, the handler and the device and thread maps are shared between
 * the broadcast receiver, the scan methods and the packet writers. The client should bind and call
 * getService with its handler before scanning, because scan timeouts and all scan messages depend
 * on that handler.
 */
package com.jaldetor.lib.remote.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.ParcelUuid;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.util.Log;

import com.jaldetor.lib.remote.thread.BtSppRemoteClient;
import com.jaldetor.lib.remote.thread.BtSppRemoteDeviceResolver;
import com.jaldetor.lib.remote.type.RemotePacket;
import com.jaldetor.lib.remote.type.ServiceUuids;
import com.jaldetor.lib.util.DeviceUtil;
import com.jaldetor.lib.util.ArrayUtil;
import com.jaldetor.lib.util.LogUtil;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class BtSppRemoteService extends Service {
    private final static String TAG = "BtSppRemoteService";
    private final static boolean verboseLogging = false;
    private final static boolean consoleLogging = true;

    /**
     * getService stores the caller's handler in the service and replaces any earlier one; scan
     * messages, resolvers and client threads use whichever handler is set when they are created.
     */
    public class LocalBinder extends Binder {
        public BtSppRemoteService getService(Handler handler) {
            BtSppRemoteService.this.handler = handler;
            return BtSppRemoteService.this;
        }
    }

    /**
     * The same binder instance is returned from every onBind call, so every bound client reaches
     * this one service object.
     */
    private final IBinder binder = new LocalBinder();

    private BluetoothAdapter bluetoothAdapter;

    private Handler handler;
    /**
     * Maps each connected device to its client thread; writePacket goes from device to thread
     * here, then from thread to stream in threadStreams, so both maps are updated together.
     */
    private final HashMap<BluetoothDevice, Thread> deviceThreads = new HashMap<>();
    /**
     * Holds the write end of each client thread's pipe; the read end belongs to the thread itself.
     */
    private final HashMap<Thread, PipedOutputStream> threadStreams = new HashMap<>();
    /**
     * Resolvers started during the current scan; stopResolvers cancels them and empties the list
     * when the scan ends.
     */
    private final List<Thread> resolverThreads = new ArrayList<>();

    /**
     * Devices accepted by onFoundDevice, with no duplicates by equals; scans never clear it, only
     * clearFilterList does, and writePacket can only reach addresses listed here.
     */
    private final List<BluetoothDevice> deviceFilterList = new ArrayList<>();

    /**
     * The pending timeout runnable posted on the handler; it is held so stopRemoteDeviceScan can
     * remove it.
     */
    private Runnable scanStopTask = null;
    /**
     * True between a scan start and its stop; it decides whether discovery is restarted and
     * whether found devices are reported.
     */
    private boolean scanning = false;

    private final BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            LogUtil.log(Log.DEBUG, consoleLogging, TAG, "onReceive: action=" + action);

            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                final int prevState = intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, BluetoothAdapter.ERROR);

                LogUtil.log(Log.DEBUG, consoleLogging, TAG, "onReceive: Bluetooth state changed " + prevState + " -> " + state);

                // Only a TURNING_ON to ON transition counts here; if the radio comes back during a
                // scan, discovery is started again so the scan keeps running.
                if(state == BluetoothAdapter.STATE_ON && prevState == BluetoothAdapter.STATE_TURNING_ON) {
                    LogUtil.log(Log.DEBUG, consoleLogging, TAG, "onReceive: Bluetooth turned on.");

                    if (scanning)
                        bluetoothAdapter.startDiscovery();
                } else if(state == BluetoothAdapter.STATE_OFF && prevState == BluetoothAdapter.STATE_TURNING_OFF) {
                    LogUtil.log(Log.DEBUG, consoleLogging, TAG, "onReceive: Bluetooth turned off.");
                }
            } else if(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE.equals(action)) {
                LogUtil.log(Log.DEBUG, consoleLogging, TAG, "onReceive: Bluetooth discoverable request.");
            } else if(BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(action)) {
                LogUtil.log(Log.DEBUG, consoleLogging, TAG, "onReceive: Bluetooth enable request.");
            } else if(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED.equals(action)) {
                LogUtil.log(Log.DEBUG, consoleLogging, TAG, "onReceive: Bluetooth scan mode changed.");
            } else if(BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                LogUtil.log(Log.DEBUG, consoleLogging, TAG, "onReceive: Bluetooth discovery started.");
            } else if(BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                LogUtil.log(Log.DEBUG, consoleLogging, TAG, "onReceive: Bluetooth discovery finished.");

                // Discovery ends on its own after each inquiry round; restarting it here while
                // scanning keeps the device search alive for the whole timeout.
                if (scanning)
                    bluetoothAdapter.startDiscovery();
            } else if(BluetoothAdapter.ACTION_LOCAL_NAME_CHANGED.equals(action)) {
                LogUtil.log(Log.DEBUG, consoleLogging, TAG, "onReceive: Bluetooth local name changed.");
            } else if(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, BluetoothAdapter.ERROR);
                final int prevState = intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_CONNECTION_STATE, BluetoothAdapter.ERROR);
                final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                LogUtil.log(Log.DEBUG, consoleLogging, TAG, "onReceive: connection state of device["
                        + (device != null ? device.getName() : "N/A") + ", "
                        + (device != null ? device.getAddress() : "N/A") + "] changed "
                        + connectionStateToString(prevState) + " -> " + connectionStateToString(state));

                if(state == BluetoothAdapter.STATE_CONNECTED && prevState == BluetoothAdapter.STATE_CONNECTING) {
                    LogUtil.log(Log.DEBUG, consoleLogging, TAG, "onReceive: Bluetooth connected.");
                } else if(state == BluetoothAdapter.STATE_DISCONNECTED && prevState == BluetoothAdapter.STATE_DISCONNECTING) {
                    LogUtil.log(Log.DEBUG, consoleLogging, TAG, "onReceive: Bluetooth disconnected.");
                }

                // Any state other than CONNECTED, including the ERROR default when the extra is
                // missing, is logged as not connected.
                if(state != BluetoothAdapter.STATE_CONNECTED) {
                    LogUtil.log(Log.DEBUG, consoleLogging, TAG, "onReceive: Bluetooth not connected.");
                }
            } else if(BluetoothDevice.ACTION_FOUND.equals(action)) {
                final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                LogUtil.log(Log.DEBUG, consoleLogging, TAG, "onReceive(): found device=" + (device != null ? device.getName() : "N/A"));
                onFoundDevice(device);
            } else if(BluetoothDevice.ACTION_CLASS_CHANGED.equals(action)) {
                LogUtil.log(Log.DEBUG, consoleLogging, TAG, "onReceive: Bluetooth class changed.");
            } else if(BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
                LogUtil.log(Log.DEBUG, consoleLogging, TAG, "onReceive: Bluetooth acl changed.");
            } else if(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED.equals(action)) {
                LogUtil.log(Log.DEBUG, consoleLogging, TAG, "onReceive: Bluetooth disconnect requested.");
            } else if(BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                LogUtil.log(Log.DEBUG, consoleLogging, TAG, "onReceive: Bluetooth acl disconnected.");
            } else if(BluetoothDevice.ACTION_NAME_CHANGED.equals(action)) {
                LogUtil.log(Log.DEBUG, consoleLogging, TAG, "onReceive: Bluetooth name changed.");
            } else if(BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                final int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
                final int prevState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.ERROR);
                final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                LogUtil.log(Log.DEBUG, consoleLogging, TAG, "onReceive(): bond state of device["
                        + (device != null ? device.getName() : "N/A") + ", "
                        + (device != null ? device.getAddress() : "N/A") + "] changed "
                        + bondStateToString(prevState) + " -> " + bondStateToString(state));

                if(device != null) {
                    if(state == BluetoothDevice.BOND_BONDED && prevState == BluetoothDevice.BOND_BONDING) {
                        LogUtil.log(Log.DEBUG, consoleLogging, TAG, "onReceive(): device["
                                + device.getName() + ", "
                                + device.getAddress() + "] bonded."
                        );
                    } else if(state == BluetoothDevice.BOND_NONE &&
                            (prevState == BluetoothDevice.BOND_BONDING || prevState == BluetoothDevice.BOND_BONDED)) {
                        LogUtil.log(Log.DEBUG, consoleLogging, TAG, "onReceive(): device["
                                + device.getName() + ", "
                                + device.getAddress() + "] unbonded."
                        );
                    }
                }
            }

            // ACTION_UUID gets its own if-chain, so UUID results are checked for the remote
            // service UUID after any of the branches above.
            if (BluetoothDevice.ACTION_UUID.equals(action)) {
                final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                final Parcelable[] uuids = intent.getParcelableArrayExtra(BluetoothDevice.EXTRA_UUID);

                if (device != null) {
                    LogUtil.log(Log.DEBUG, consoleLogging, TAG, "onReceive(): UUID retrieved for device["
                            + device.getName() + ", "
                            + device.getAddress() + "]"
                    );

                    boolean isSupported = false;

                    if (uuids != null) {
                        // Each entry of EXTRA_UUID is a ParcelUuid, so the cast in the loop holds;
                        // a single match with REMOTE_SERVICE_UUID is enough for isSupported.
                        for (Parcelable p : uuids) {
                            LogUtil.log(Log.DEBUG, consoleLogging, TAG, "uuid: " + p.toString());

                            final UUID uuid = ((ParcelUuid) p).getUuid();
                            if (ServiceUuids.REMOTE_SERVICE_UUID.equals(uuid)) {
                                isSupported = true;
                            }
                        }
                    } else {
                        // With no UUID list, a new SDP query is requested, and its result comes
                        // back as another ACTION_UUID broadcast that is handled here.
                        device.fetchUuidsWithSdp();
                    }

                    // Reporting here needs both the name check and the UUID match. This path skips
                    // the filter list and its duplicate check, so every qualifying UUID broadcast
                    // during a scan posts a message and starts another resolver.
                    if (DeviceUtil.remoteSupported(device.getName())) {
                        if (isSupported) {
                            if (handler != null && scanning) {
                                // device added
                                handler.obtainMessage(32, device).sendToTarget();

                                final Thread resolver = new BtSppRemoteDeviceResolver(device, handler);
                                resolverThreads.add(resolver);
                                resolver.start();
                            }
                        }
                    }
                }
            } else if(BluetoothDevice.ACTION_PAIRING_REQUEST.equals(action)) {
                LogUtil.log(Log.DEBUG, consoleLogging, TAG, "onReceive: Bluetooth pairing requested.");
            }
        }
    };

    @Override
    public void onCreate() {
        LogUtil.log(Log.DEBUG, consoleLogging, TAG, "onCreate()");

        super.onCreate();

        // Without a Bluetooth adapter the service stops itself right after creation.
        if (!initialize()) {
            LogUtil.log(0, consoleLogging, TAG, "Failed to intialize a service!");
            stopSelf();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogUtil.log(Log.DEBUG, consoleLogging, TAG,
                "onStartCommand() intent=" + intent
                + ", flags=" + String.format(Locale.US, "0x%08x", flags)
                + ", startId=" + startId
        );

        // Only logs; the start mode comes unchanged from the base class.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        LogUtil.log(Log.DEBUG, consoleLogging, TAG, "onDestroy()");

        // Scan and receiver cleanup runs before the base class tears the service down.
        destroy();

        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        LogUtil.log(Log.DEBUG, consoleLogging, TAG, "onConfigurationChanged() newConfig=" + newConfig.toString());

        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onLowMemory() {
        LogUtil.log(Log.DEBUG, consoleLogging, TAG, "onLowMemory()");

        super.onLowMemory();
    }

    @Override
    public void onTrimMemory(int level) {
        LogUtil.log(Log.DEBUG, consoleLogging, TAG, "onTrimMemory() level=" + level);

        super.onTrimMemory(level);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        LogUtil.log(Log.DEBUG, consoleLogging, TAG, "onBind() intent=" + intent);
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        LogUtil.log(Log.DEBUG, consoleLogging, TAG, "onUnbind() intent=" + intent);

        return super.onUnbind(intent);
    }

    @Override
    public void onRebind(Intent intent) {
        LogUtil.log(Log.DEBUG, consoleLogging, TAG, "onRebind() intent=" + intent);

        super.onRebind(intent);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        LogUtil.log(Log.DEBUG, consoleLogging, TAG, "onTaskRemoved() rootIntent=" + rootIntent);

        super.onTaskRemoved(rootIntent);
    }

    /**
     * Calls enable on the default adapter if it is off, then takes the adapter from
     * BluetoothManager and registers the receiver only when one is found. It returns false with
     * nothing registered when there is no adapter.
     */
    public boolean initialize() {
        LogUtil.log(Log.DEBUG, consoleLogging, TAG, "initialize()");

        // Initialize Bluetooth
        BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
        // enable() only starts switching the radio on and returns at once; the finished switch
        // arrives later as ACTION_STATE_CHANGED, which restarts discovery if a scan is already
        // running.
        if(defaultAdapter != null && !defaultAdapter.isEnabled()) {
            defaultAdapter.enable();
        }

        BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        if (manager != null) {
            bluetoothAdapter = manager.getAdapter();
        }

        if (bluetoothAdapter == null) {
            LogUtil.log(0, consoleLogging, TAG, "start(): failed to get Bluetooth Adapter!");
            return false;
        }

        // The broadcasts listed here are the only ones the receiver gets; an action added to
        // onReceive must also be added to this filter.
        final IntentFilter filter = new IntentFilter();

        // Bluetooth Adapter related actions
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
        filter.addAction(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        filter.addAction(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);

        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);

        filter.addAction(BluetoothAdapter.ACTION_LOCAL_NAME_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);

        // Bluetooth device related actions
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothDevice.ACTION_CLASS_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        filter.addAction(BluetoothDevice.ACTION_NAME_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_UUID);
        filter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);

        registerReceiver(bluetoothReceiver, filter);

        return true;
    }

    public void destroy() {
        LogUtil.log(Log.DEBUG, consoleLogging, TAG, "destroy()");
        // Stopping the scan first cancels discovery and ends the resolvers before the receiver is
        // removed, so no later broadcast starts new resolvers.
        stopRemoteDeviceScan();

        // The receiver is only registered once an adapter has been obtained.
        if (bluetoothAdapter != null)
            unregisterReceiver(bluetoothReceiver);
    }

    /**
     * Ignores a timeout of zero or less and ignores calls made while a scan is already running, so
     * a second call does not extend the timeout. Example: startRemoteDeviceScan(10000) posts the
     * stop task for 10 s later, sets scanning, starts discovery and sends 30; after 10 s the task
     * clears the flag, cancels discovery, stops resolvers and sends 31.
     */
    public void startRemoteDeviceScan(int timeoutMillis) {
        LogUtil.log(Log.DEBUG, consoleLogging, TAG, "startRemoteDeviceScan() period=" + timeoutMillis);

        if(timeoutMillis <= 0)
            return;

        if(!scanning) {
            scanStopTask = new Runnable() {
                @Override
                public void run() {
                    // The flag is cleared before cancelDiscovery, so the DISCOVERY_FINISHED
                    // broadcast caused by the cancel does not restart discovery.
                    scanning = false;
                    bluetoothAdapter.cancelDiscovery();

                    stopResolvers();

                    // scan finished
                    if(handler != null)
                        handler.sendEmptyMessage(31);

                    // Clearing the field drops the finished runnable, so stopRemoteDeviceScan does
                    // not later try to remove a task that has already run.
                    scanStopTask = null;
                }
            };

            // Without a handler the stop task is never posted, so the scan runs until
            // stopRemoteDeviceScan is called.
            if(handler != null)
                handler.postDelayed(scanStopTask, timeoutMillis);

            // The flag is set before discovery starts, so FOUND and UUID broadcasts from this scan
            // are already reported.
            scanning = true;
            bluetoothAdapter.startDiscovery();

            // scan started
            if(handler != null)
                handler.sendEmptyMessage(30);
        }
    }

    public void stopRemoteDeviceScan() {
        LogUtil.log(Log.DEBUG, consoleLogging, TAG, "stopRemoteDeviceScan()");

        if(scanning) {
            // Cleared first for the same reason as in the stop task, so the finish broadcast from
            // the cancel does not start discovery again.
            scanning = false;

            // Removing the pending timeout keeps it from firing later and sending a second 31
            // message after this stop.
            if (handler != null)
                handler.removeCallbacks(scanStopTask);

            bluetoothAdapter.cancelDiscovery();
            stopResolvers();

            // scan finished
            if(handler != null)
                handler.sendEmptyMessage(31);
        }
    }

    /**
     * Each live resolver is interrupted and cancelled, then joined for at most 100 ms, so the
     * caller can wait up to 100 ms per live resolver. The list is cleared afterwards even if some
     * threads have not ended yet.
     */
    private void stopResolvers() {
        LogUtil.log(Log.DEBUG, consoleLogging, TAG, "stopRemoteDeviceResolvers()");

        final int resolverCount = resolverThreads.size();

        if(resolverCount == 0)
            return;

        LogUtil.log(Log.DEBUG, consoleLogging, TAG, "Stop " + resolverCount + "resolvers.");

        for(Thread t : resolverThreads) {
            if(t.isAlive()) {
                // A thread whose interrupt flag is already set is not interrupted or cancelled
                // again, but it is still given the short join.
                if(!t.isInterrupted()) {
                    t.interrupt();
                    ((BtSppRemoteDeviceResolver) t).cancel();
                }

                try {
                    t.join(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        resolverThreads.clear();
    }

    public boolean isScanning() {
        return scanning;
    }

    /**
     * Returns true only when the device is newly added; a null or already listed device gives
     * false, and onFoundDevice relies on that to report each device once while the list keeps it.
     */
    private boolean addDeviceToFilter(BluetoothDevice device) {
        if(device == null)
            return false;

        if(deviceFilterList.size() > 0) {
            if(deviceFilterList.contains(device))
                return false;
        }

        return deviceFilterList.add(device);
    }

    /**
     * Linear search that compares the exact strings returned by getAddress, so the caller's
     * address must match that form exactly; no match gives null.
     */
    private BluetoothDevice findDeviceByAddress(String address) {
        for(BluetoothDevice device : deviceFilterList) {
            if(device.getAddress().equals(address))
                return device;
        }

        return null;
    }

    private int getValidDeviceCount() {
        return deviceFilterList.size();
    }

    /**
     * After clearing, devices found again are reported again, but writePacket can no longer find
     * earlier devices even though their client threads stay in deviceThreads.
     */
    public void clearFilterList() {
        deviceFilterList.clear();
    }

    /**
     * Builds a pipe whose read end goes to a new BtSppRemoteClient and whose write end stays in
     * threadStreams, which links writePacket to that thread. The pipe is connected before the
     * thread starts, so it is ready for the first packet. mode is passed to the client unchanged.
     */
    private boolean connectDevice(BluetoothDevice device, int mode) {
        if(device == null) {
            LogUtil.log(0, consoleLogging, TAG, "Null device!");
            return false;
        }

        LogUtil.log(Log.DEBUG, consoleLogging, TAG,
                "connectDevice() name=" + device.getName()
                + ", address=" + device.getAddress()
        );

        final PipedOutputStream writerStream = new PipedOutputStream();
        try {
            // Connecting the input stream to writerStream here is what lets bytes written by
            // writePacket reach the client; a piped write blocks while the pipe's buffer is full
            // until the client reads.
            final PipedInputStream readerStream = new PipedInputStream(writerStream);

            final Thread deviceThread = new BtSppRemoteClient(device, readerStream, handler, mode);
            deviceThread.start();

            deviceThreads.put(device, deviceThread);
            threadStreams.put(deviceThread, writerStream);
        } catch (IOException e) {
            LogUtil.log(0, consoleLogging, TAG, "Failed to create writer stream to client!");
            e.printStackTrace();
        }

        return true;
    }

    /**
     * Interrupts and cancels the client, then joins it with no timeout, so the caller blocks until
     * that thread ends. The map entries are removed even when the thread had already ended. It
     * returns false only for a null device or a device with no client.
     */
    private boolean disconnectDevice(BluetoothDevice device) {
        if(device == null) {
            LogUtil.log(0, consoleLogging, TAG, "Null device!");
            return false;
        }

        LogUtil.log(Log.DEBUG, consoleLogging, TAG,
                "disconnectDevice() name=" + device.getName()
                + ", address=" + device.getAddress()
        );

        final Thread thread = deviceThreads.get(device);
        if(thread == null) {
            LogUtil.log(Log.DEBUG, consoleLogging, TAG, "No matched client found!");
            return false;
        }

        if(thread.isAlive()) {
            if(!thread.isInterrupted()) {
                thread.interrupt();
                ((BtSppRemoteClient) thread).cancel();
            }

            try {
                thread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        threadStreams.remove(thread);
        deviceThreads.remove(device);

        return true;
    }

    /**
     * Closes every client one after another in the same way as disconnectDevice; the total wait is
     * the sum of each thread's shutdown time, and both maps are emptied at the end.
     */
    private void disconnectAllDevices() {
        LogUtil.log(Log.DEBUG, consoleLogging, TAG, "disconnectAllDevices()");

        final int clientCount = deviceThreads.size();

        if(clientCount > 0) {
            LogUtil.log(Log.DEBUG, consoleLogging, TAG, "Closing " + clientCount + " clients.");
        }

        for(Thread thread : deviceThreads.values()) {
            if (thread.isAlive()) {
                if (!thread.isInterrupted()) {
                    thread.interrupt();
                    ((BtSppRemoteClient)thread).cancel();
                }

                try {
                    thread.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        threadStreams.clear();
        deviceThreads.clear();
    }

    /**
     * Finds the device in the filter list, then its thread and pipe, and writes the raw bytes for
     * the client thread to read. A true result means the bytes went into the pipe, not that the
     * remote device got them. It returns false for a null packet, an unknown address, a missing
     * pipe or a failed write.
     */
    public boolean writePacket(String address, byte[] packet) {
        LogUtil.log(Log.DEBUG, consoleLogging, TAG,
                "writePacket() address=" + address
                + ", packet=" + ArrayUtil.toHexString(packet)
        );

        if(packet == null) {
            LogUtil.log(1, consoleLogging, TAG, "Null packet!");
            return false;
        }

        final BluetoothDevice device = findDeviceByAddress(address);

        if(device == null) {
            LogUtil.log(1, consoleLogging, TAG, "Device not found!");
            return false;
        }

        // For a listed device with no client, deviceThreads.get gives null and HashMap.get(null)
        // on threadStreams also gives null, so that case ends in the no-pipe branch.
        final PipedOutputStream writerStream = threadStreams.get(deviceThreads.get(device));
        if(writerStream == null) {
            LogUtil.log(1, consoleLogging, TAG, "No stream pipe for device[" + address + "]");
            return false;
        }

        try {
            writerStream.write(packet);
        } catch (IOException e) {
            LogUtil.log(1, consoleLogging, TAG, "Failed to write packet to remote controller!");
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Checks for null before calling toString, then serializes with toBytes and passes the bytes
     * to the byte-array overload for lookup and writing.
     */
    public boolean writePacket(String address, RemotePacket packet) {
        if(packet == null) {
            LogUtil.log(Log.DEBUG, consoleLogging, TAG, "Null packet!");
            return false;
        }

        LogUtil.log(Log.DEBUG, consoleLogging, TAG,
                "writePacket() address=" + address
                + ", packet=" + packet.toString()
        );

        return writePacket(address, packet.toBytes());
    }

    /**
     * Checks in order: non-null device, non-null name, non-null address, name check, then
     * duplicate check. A nameless device is only logged through getRemoteDevice and then dropped.
     * A device enters the filter list even when there is no handler or no running scan, so a later
     * sighting fails the duplicate check and is not reported.
     */
    private void onFoundDevice(BluetoothDevice device) {
        if(device == null) {
            LogUtil.log(1, consoleLogging, TAG, "onFoundDevice(): device is null!");
            return;
        }

        if(device.getName() == null) {
            LogUtil.log(1, consoleLogging, TAG, "onFoundDevice(): device name is null!");
            BluetoothDevice remoteDevice = bluetoothAdapter.getRemoteDevice(device.getAddress());
            LogUtil.log(1, consoleLogging, TAG, "remoteDevice=" + remoteDevice.getAddress());
            return;
        }

        if(device.getAddress() == null) {
            LogUtil.log(1, consoleLogging, TAG, "onFoundDevice(): device address is null!");
            return;
        }

        LogUtil.log(Log.DEBUG, consoleLogging, TAG, "onFoundDevice(): device=" + device.getName() + "[" + device.getAddress() + "]");

        if(DeviceUtil.remoteSupported(device.getName())) {
            if(addDeviceToFilter(device)) {
                // Reporting needs both a handler and a running scan; the device message carries
                // the BluetoothDevice as the message object, and a resolver is started for each
                // device added.
                if(handler != null && scanning) {
                    // device added
                    handler.obtainMessage(32, device).sendToTarget();

                    final Thread resolver = new BtSppRemoteDeviceResolver(device, handler);
                    resolverThreads.add(resolver);
                    resolver.start();
                }
            }
        }

        // The count is the size of the filter list, so it includes devices added in earlier scans
        // and not cleared since.
        LogUtil.log(Log.DEBUG, consoleLogging, TAG, "onFoundDevice(): valid devices: " + getValidDeviceCount() + " device(s)");
    }

    /**
     * Turns a bond state into a log label; any other value, including the ERROR default for a
     * missing extra, becomes Unknown.
     */
    private String bondStateToString(int bondState) {
        switch(bondState) {
            case BluetoothDevice.BOND_NONE:
                return "None";
            case BluetoothDevice.BOND_BONDING:
                return "Bonding";
            case BluetoothDevice.BOND_BONDED:
                return "Bonded";
            default:
                return "Unknown";
        }
    }

    /**
     * Turns a connection state into a log label; values outside the four adapter states, such as
     * the ERROR default, become Unknown.
     */
    private String connectionStateToString(int connectionState) {
        switch(connectionState) {
            case BluetoothAdapter.STATE_DISCONNECTED:
                return "Disconnected";
            case BluetoothAdapter.STATE_CONNECTING:
                return "Connecting";
            case BluetoothAdapter.STATE_CONNECTED:
                return "Connected";
            case BluetoothAdapter.STATE_DISCONNECTING:
                return "Disconnecting";
            default:
                return "Unknown";
        }
    }
}
