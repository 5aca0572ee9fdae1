/*
 * Runs an Android service that finds nearby Bluetooth Classic devices whose names contain a target
 * substring and feeds bytes to per-device client threads. A caller binds, then calls
 * LocalBinder.getService(handler) to install the Handler that receives every scan and device
 * message. onCreate runs initialize, which gets the adapter and registers the broadcast receiver.
 * startRemoteDeviceScan starts discovery, and the receiver restarts it after each round while
 * scanning is true. Each new matching device from ACTION_FOUND is reported and gets a resolver
 * thread. connectDevice links a client thread to a pipe whose writing end writePacket finds by
 * address.
 */
package com.jaldetor.lib.remote.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;

import androidx.annotation.Nullable;

import com.jaldetor.lib.ble.client.BtSppRemoteClient;
import com.jaldetor.lib.ble.client.BtSppRemoteDeviceResolver;
import com.jaldetor.lib.remote.type.Packet;
import com.jaldetor.lib.util.LogUtil;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class BtSppRemoteService extends Service {
    private static final boolean DEBUG = false;
    private static final String TAG = "BtSppRemoteService";

    /**
     * Fixed labels used only in log output by bondStateName and connectionStateName.
     */
    private final String stateNone = "None";
    private final String stateBonding = "Bonding";
    private final String stateBonded = "Bonded";
    private final String stateUnknown = "Unknown";
    private final String stateDisconnected = "Disconnected";
    private final String stateConnecting = "Connecting";
    private final String stateConnected = "Connected";
    private final String stateDisconnecting = "Disconnecting";

    /**
     * Stays null until a client calls getService. Scan and found-device messages are posted only
     * when it is non-null, but connectDevice and resolvers receive it as it stands.
     */
    private Handler handler;

    private final IBinder binder = new LocalBinder();
    /**
     * In-process binder. getService also installs the caller's handler, so each call replaces the
     * handler set by the one before.
     */
    public class LocalBinder extends Binder {
        final BtSppRemoteService service;
        public LocalBinder() {
            this.service = BtSppRemoteService.this;
        }

        public BtSppRemoteService getService(Handler handler) {
            service.handler = handler;
            return service;
        }
    }

    /**
     * Taken from BluetoothManager in initialize; when it stays null, initialize returns false and
     * the service stops itself.
     */
    private BluetoothAdapter adapter;

    /**
     * One client thread per device. Each thread is also a key in threadStreams, and the two maps
     * are filled and emptied together so a device leads to its pipe writer.
     */
    private HashMap<BluetoothDevice, Thread> deviceThreads = new HashMap<BluetoothDevice, Thread>();

    private HashMap<Thread, PipedOutputStream> threadStreams = new HashMap<Thread, PipedOutputStream>();

    /**
     * Resolver threads started during the current scan; stopResolvers interrupts and joins every
     * one on stop or timeout.
     */
    private List<Thread> resolverThreads = new ArrayList<Thread>();

    /**
     * Devices already reported, so repeated discovery rounds in one scan report each device once.
     * Only clearFilterList empties it.
     */
    private List<BluetoothDevice> filterList = new ArrayList<BluetoothDevice>();

    /**
     * Set in initialize when the adapter is already on, and otherwise by the receiver once a full
     * TURNING_ON to ON change arrives.
     */
    private boolean bluetoothEnabled = false;
    /**
     * A name matches if it contains any of these substrings, case-sensitively; for example
     * "AB-811-X" matches through "811".
     */
    private final String[] targetNames = new String[] { "711", "811" };

    public BtSppRemoteService() {
    }

    /**
     * Blocks the calling thread until each live resolver ends; from the timeout task that is the
     * handler's thread. The cast holds because only BtSppRemoteDeviceResolver instances are added.
     */
    private void stopResolvers() {
        LogUtil.log(3, false, TAG, "stopRemoteDeviceResolvers()");

        final int count = resolverThreads.size();

        if (count == 0) {
            return;
        }

        LogUtil.log(3, false, TAG, "Stop "+count+"resolvers.");

        Thread thread;
        for (Iterator<Thread> iter = resolverThreads.iterator(); iter.hasNext();) {
            thread = iter.next();
            if (thread.isAlive()) {
                // A thread that is already interrupted gets neither interrupt nor requestStop
                // again, but is still joined.
                if (!thread.isInterrupted()) {
                    thread.interrupt();
                    ((BtSppRemoteDeviceResolver)thread).requestStop();
                }
                try {
                    thread.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        // Cleared after all joins, so the next scan starts with an empty list.
        resolverThreads.clear();
    }

    /**
     * Expects a non-null name; onFoundDevice returns early on a null name before calling this.
     */
    private boolean isTargetName(String name) {
        for (String iter: targetNames) {
            if (name.contains(iter)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true only the first time a device is seen. Duplicates are detected through
     * List.contains, that is, BluetoothDevice.equals.
     */
    private boolean addToFilterList(BluetoothDevice device) {
        if (device == null) {
            return false;
        }

        if (filterList.size() > 0 && filterList.contains(device)) {
            return false;
        }

        filterList.add(device);

        return true;
    }

    private int getFilterCount() {
        return filterList.size();
    }

    /**
     * Builds a pipe: the reading end goes to the new BtSppRemoteClient and the writing end is kept
     * in threadStreams, so bytes from writePacket arrive at that client's reader. The thread is
     * started before both maps are updated.
     */
    private boolean connectDevice(BluetoothDevice device, int type) {
        if (device == null) {
            LogUtil.log(0, false, TAG, "Null device!");
            return false;
        }

        LogUtil.log(3, false, TAG, "connectDevice() name="+device.getName()+", address="+device.getAddress());

        PipedInputStream reader;
        PipedOutputStream writer = new PipedOutputStream();

        try {
            // Connecting the reader to the writer is what links the two ends; the IOException
            // covers a writer already connected elsewhere.
            reader = new PipedInputStream(writer);

            Thread thread = new BtSppRemoteClient(device, reader, handler, type);
            thread.start();
            deviceThreads.put(device, thread);
            threadStreams.put(thread, writer);
        } catch (IOException e) {
            LogUtil.log(0, false, TAG, "Failed to create writer stream to client!");
            e.printStackTrace();
        }

        return true;
    }

    /**
     * Returns false for a null or unknown device. Otherwise it stops and joins the client thread,
     * then drops both map entries, even when the thread had already ended by itself.
     */
    private boolean disconnectDevice(BluetoothDevice device) {
        if (device == null) {
            LogUtil.log(0, false, TAG, "Null device!");
            return false;
        }

        LogUtil.log(3, false, TAG, "disconnectDevice() name="+device.getName()+", address="+device.getAddress());

        final Thread thread = deviceThreads.get(device);
        if (thread == null) {
            LogUtil.log(3, false, TAG, "No matched client found!");
            return false;
        }

        if (thread.isAlive()) {
            if (!thread.isInterrupted()) {
                thread.interrupt();
                ((BtSppRemoteClient)thread).requestStop();
            }

            try {
                thread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // Removed only after join returns, so findWriter keeps finding the writer until the client
        // thread has finished.
        threadStreams.remove(thread);
        deviceThreads.remove(device);

        return true;
    }

    /**
     * Stops every client the same way disconnectDevice does. Iterating the map's values and
     * clearing after the loop avoids changing the map while iterating it.
     */
    private void disconnectAllDevices() {
        LogUtil.log(3, false, TAG, "disconnectAllDevices()");

        final int count = deviceThreads.size();
        if (count > 0) LogUtil.log(3, false, TAG, "Closing "+count+" clients.");

        for (Iterator<Thread> iter = deviceThreads.values().iterator(); iter.hasNext();) {
            final Thread thread = iter.next();
            if (thread.isAlive()) {
                if (!thread.isInterrupted()) {
                    thread.interrupt();
                    ((BtSppRemoteClient)thread).requestStop();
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
     * Valid devices that match a target name are added to filterList; only while scanning with a
     * handler set are they also reported and given a resolver.
     */
    private void onFoundDevice(BluetoothDevice device) {
        if (device == null) {
            LogUtil.log(1, false, TAG, "onFoundDevice(): device is null!");
            return;
        }

        // A nameless device is not added to filterList, so it can still be reported on a later
        // discovery round once its name is known.
        if (device.getName() == null) {
            LogUtil.log(1, false, TAG, "onFoundDevice(): device name is null!");
            // Look the device up again by its address and log it; the device is skipped.
            BluetoothDevice remoteDevice = adapter.getRemoteDevice(device.getAddress());
            LogUtil.log(1, false, TAG, "remoteDevice="+remoteDevice.getAddress());
            return;
        }

        if (device.getAddress() == null) {
            LogUtil.log(1, false, TAG, "onFoundDevice(): device address is null!");
            return;
        }

        LogUtil.log(3, false, TAG, "onFoundDevice(): device="+device.getName()+"["+device.getAddress()+"]");

        // The name check comes first so non-matching devices never enter filterList. A match found
        // when not scanning or without a handler still enters the list and is not reported later
        // until clearFilterList.
        if (isTargetName(device.getName()) && addToFilterList(device)) {
            if (handler != null && scanning){
                // Remote device found.
                handler.obtainMessage(32, device).sendToTarget();

                BtSppRemoteDeviceResolver resolver;
                // One resolver per newly matched device; it is tracked before start so
                // stopResolvers can reach it.
                Thread thread = resolver = new BtSppRemoteDeviceResolver(device, handler);
                resolverThreads.add(resolver);
                thread.start();
            }
        }

        LogUtil.log(3, false, TAG, "onFoundDevice(): valid devices: " + getFilterCount() + " device(s)");
    }


    /**
     * Shared by the scan methods, the timeout task and the receiver. While true, the receiver
     * restarts discovery after each finished round and after Bluetooth turns back on.
     */
    private boolean scanning = false;

    /**
     * Kept so stopRemoteDeviceScan can remove the pending timeout from the handler.
     */
    private Runnable scanTimeoutTask = null;

    /**
     * The timeout is in milliseconds through postDelayed; for example 10000 ends the scan on the
     * handler's thread after 10 seconds. Non-positive values do nothing, and a call during a scan
     * neither restarts it nor extends its timeout. With no handler no timeout is posted, so the
     * scan lasts until stopRemoteDeviceScan.
     */
    public void startRemoteDeviceScan(int timeout) {
        LogUtil.log(3, false, TAG, "startRemoteDeviceScan()");
        if (timeout <= 0) {
            return;
        }

        if (!scanning) {
            scanTimeoutTask = new Runnable() {
                @Override
                public void run() {
                    // Cleared before cancelDiscovery so the DISCOVERY_FINISHED broadcast that
                    // follows does not start discovery again.
                    scanning = false;
                    adapter.cancelDiscovery();
                    stopResolvers();
                    // Scan timed out.
                    if (handler != null) handler.sendEmptyMessage(31);
                    scanTimeoutTask = null;
                }
            };

            if (handler != null) handler.postDelayed(scanTimeoutTask, timeout);

            scanning = true;
            adapter.startDiscovery();
            // Scan started.
            if (handler != null) handler.sendEmptyMessage(30);
        }
    }

    /**
     * Does nothing when no scan is running. Removing the timeout task stops message 31 from
     * arriving after message 41.
     */
    public void stopRemoteDeviceScan() {
        LogUtil.log(3, false, TAG, "stopRemoteDeviceScan()");

        if (scanning) {
            scanning = false;
            if (handler != null) handler.removeCallbacks(scanTimeoutTask);
            adapter.cancelDiscovery();
            stopResolvers();
            // Scan stopped.
            if (handler != null) handler.sendEmptyMessage(41);
        }
    }

    public boolean isScanning() {
        return scanning;
    }

    /**
     * Lets devices reported before be reported again on the next scan.
     */
    public void clearFilterList() {
        filterList.clear();
    }
    
    /**
     * Any other value, including the ERROR default used when the extra is missing, maps to
     * "Unknown".
     */
    private String bondStateName(int state) {
        String result;

        switch (state) {
          case BluetoothDevice.BOND_NONE:
              result = stateNone;
              break;
          case BluetoothDevice.BOND_BONDING:
              result = stateBonding;
              break;
          case BluetoothDevice.BOND_BONDED:
              result = stateBonded;
              break;
          default:
              result = stateUnknown;
              break;
        }

        return result;
    }

    /**
     * Same mapping for profile connection states, used only for logging.
     */
    private String connectionStateName(int state) {
        String result;

        switch (state) {
          case BluetoothProfile.STATE_DISCONNECTED:
              result = stateDisconnected;
              break;
          case BluetoothProfile.STATE_CONNECTING:
              result = stateConnecting;
              break;
          case BluetoothProfile.STATE_CONNECTED:
              result = stateConnected;
              break;
          case BluetoothProfile.STATE_DISCONNECTING:
              result = stateDisconnecting;
              break;
          default:
              result = stateUnknown;
              break;
        }

        return result;
    }

    /**
     * Only the Bluetooth state change, discovery finished, found device and bond change actions
     * affect state or log details; the other branches do nothing.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            LogUtil.log(3, false, TAG, "onReceive: action="+action);

            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                int prevState = intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, BluetoothAdapter.ERROR);

                LogUtil.log(3, false, TAG, "onReceive: Bluetooth state changed " + prevState + " -> " + state);

                // Only complete changes count, so intermediate TURNING states leave the flag
                // unchanged. An active scan resumes discovery once the adapter is on.
                if (state == BluetoothAdapter.STATE_ON && prevState == BluetoothAdapter.STATE_TURNING_ON) {
                    LogUtil.log(3, false, TAG, "onReceive: Bluetooth turned on.");
                    bluetoothEnabled = true;
                    if (scanning) adapter.startDiscovery();
                } else if (state == BluetoothAdapter.STATE_OFF && prevState == BluetoothAdapter.STATE_TURNING_OFF) {
                    LogUtil.log(3, false, TAG, "onReceive: Bluetooth turned off.");
                    bluetoothEnabled = false;
                }
            } else if (BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE.equals(action)) {
                // None.
            } else if (BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(action)) {
                // None.
            } else if (BluetoothAdapter.ACTION_SCAN_MODE_CHANGED.equals(action)) {
                // None.
            } else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                LogUtil.log(3, false, TAG, "onReceive: Bluetooth discovery started.");
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                LogUtil.log(3, false, TAG, "onReceive: Bluetooth discovery finished.");
                // Discovery ends after each inquiry round; restarting here keeps one scan running
                // until timeout or stop.
                if (scanning) adapter.startDiscovery();
            } else if (BluetoothAdapter.ACTION_LOCAL_NAME_CHANGED.equals(action)) {
                // None.
            } else if (BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, BluetoothAdapter.ERROR);
                final int prevState = intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_CONNECTION_STATE, BluetoothAdapter.ERROR);
                final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Reads the name and address from the device extra without a null check.
                LogUtil.log(3, false, TAG, "onReceive: connection state of device["+device.getName()+", "+device.getAddress()+"] changed " + connectionStateName(prevState) + " -> " + connectionStateName(state));
            } else if (BluetoothAdapter.ACTION_SCAN_MODE_CHANGED.equals(action)) {
                // None.
            } else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // The device extra goes to onFoundDevice, which filters and reports it.
                final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                LogUtil.log(3, false, TAG, "onReceive(): found device="+device.getName());
                onFoundDevice(device);
            } else if (BluetoothDevice.ACTION_CLASS_CHANGED.equals(action)) {
                // None.
            } else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
                // None.
            } else if (BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED.equals(action)) {
                // None.
            } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                // None.
            } else if (BluetoothDevice.ACTION_NAME_CHANGED.equals(action)) {
                // None.
            } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothAdapter.ERROR);
                int prevState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothAdapter.ERROR);
                final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                LogUtil.log(3, false, TAG, "onReceive(): bond state of device["+device.getName()+", "+device.getAddress()+"] changed " + bondStateName(prevState) + " -> " + bondStateName(state));

                // Bonding and unbonding are only logged; no other state changes here.
                if (state == BluetoothDevice.BOND_BONDED && prevState == BluetoothDevice.BOND_BONDING) {
                    LogUtil.log(3, false, TAG, "onReceive(): device["+device.getName()+", "+device.getAddress()+"] bonded.");
                } else if (state == BluetoothDevice.BOND_NONE && (prevState == BluetoothDevice.BOND_BONDING || prevState == BluetoothDevice.BOND_BONDED)) {
                    LogUtil.log(3, false, TAG, "onReceive(): device["+device.getName()+", "+device.getAddress()+"] unbonded.");
                }

            } else if (BluetoothDevice.ACTION_UUID.equals(action)) {
                // None.
            } else if (BluetoothDevice.ACTION_PAIRING_REQUEST.equals(action)) {
                // None.
            }
        }
    };

    @Override
    public void onCreate() {
        LogUtil.log(3, false, TAG, "onCreate()");

        super.onCreate();

        // A failed initialize, for example with no adapter, stops the service right after
        // creation.
        if (!initialize()) {
            LogUtil.log(0, false, TAG, "Failed to intialize a service!");
            stopSelf();
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogUtil.log(3, false, TAG, "onStartCommand() intent="+intent+", flags="+String.format(Locale.US, "0x%08x", flags)+", startId="+startId);
        // Keeps the default start mode; all work is driven through the binder.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        LogUtil.log(3, false, TAG, "onDestroy()");

        // Scan and receiver are torn down before the framework's own teardown.
        destroy();

        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        LogUtil.log(3, false, TAG, "onConfigurationChanged() newConfig="+newConfig.toString());
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onLowMemory() {
        LogUtil.log(3, false, TAG, "onLowMemory()");
        super.onLowMemory();
    }

    @Override
    public void onTrimMemory(int level) {
        LogUtil.log(3, false, TAG, "onTrimMemory() level="+level);
        super.onTrimMemory(level);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        LogUtil.log(3, false, TAG, "onBind() intent="+intent);
        // Returns the same binder to every client.
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        LogUtil.log(3, false, TAG, "onUnbind() intent="+intent);
        return super.onUnbind(intent);
    }

    @Override
    public void onRebind(Intent intent) {
        LogUtil.log(3, false, TAG, "onRebind() intent="+intent);
        super.onRebind(intent);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        LogUtil.log(3, false, TAG, "onTaskRemoved() rootIntent="+rootIntent);
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Two adapter lookups: the default adapter only turns Bluetooth on, and the field comes from
     * BluetoothManager. enable() returns before the adapter is on, so bluetoothEnabled is set
     * later by the receiver.
     */
    public boolean initialize() {
        LogUtil.log(3, false, TAG, "initialize()");

        BluetoothAdapter tmpAdapter;

        // 현재 디바이스가 블루투스 지원을 하지 않는다면 null값을 반환 함.
        tmpAdapter = BluetoothAdapter.getDefaultAdapter();
        if (tmpAdapter != null && !tmpAdapter.isEnabled()) {
            tmpAdapter.enable();
        } else if (tmpAdapter != null) {
            bluetoothEnabled = true;
        }

        // Get a reference to the BluetoothAdapter through BluetoothManager.
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager != null) {
            adapter = bluetoothManager.getAdapter();
        }

        if (adapter == null) {
            LogUtil.log(0, false, TAG, "start(): failed to get Bluetooth Adapter!");
            return false;
        }

        IntentFilter intentFilter = new IntentFilter();

        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        intentFilter.addAction(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
        intentFilter.addAction(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        intentFilter.addAction(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);

        intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        intentFilter.addAction(BluetoothAdapter.ACTION_LOCAL_NAME_CHANGED);
        intentFilter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
        intentFilter.addAction(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);

        intentFilter.addAction(BluetoothDevice.ACTION_FOUND);
        intentFilter.addAction(BluetoothDevice.ACTION_CLASS_CHANGED);
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        intentFilter.addAction(BluetoothDevice.ACTION_NAME_CHANGED);
        intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        intentFilter.addAction(BluetoothDevice.ACTION_UUID);
        intentFilter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);

        // The receiver is registered only after an adapter was found, which matches destroy
        // unregistering only when adapter is non-null.
        registerReceiver(receiver, intentFilter);

        return true;
    }

    /**
     * Stopping the scan also stops and joins all resolvers before the receiver is unregistered.
     */
    public void destroy() {
        LogUtil.log(3, false, TAG, "destroy()");

        stopRemoteDeviceScan();

        if (adapter != null) unregisterReceiver(receiver);
    }

    /**
     * Linear search on the address string over connected clients; returns null when no client
     * matches that address.
     */
    private PipedOutputStream findWriter(String address) {
        for (BluetoothDevice device : deviceThreads.keySet()) {
            if (device.getAddress().equals(address)) {
                return threadStreams.get(deviceThreads.get(device));
            }
        }
        return null;
    }

    /**
     * True means the whole array entered the pipe, not that it reached the remote device. The log
     * prints the array reference, not its bytes.
     */
    public boolean writePacket(String address, byte[] packet) {
        LogUtil.log(3, false, TAG, "writePacket() address=" + address + ", packet=" + packet);

        if (packet == null) {
            LogUtil.log(1, false, TAG, "Null packet!");
            return false;
        }

        final PipedOutputStream writer = findWriter(address);

        if (writer == null) {
            LogUtil.log(1, false, TAG, "No stream pipe for device[" + address + "]");
            return false;
        }

        try {
            // Blocks while the pipe buffer is full until the client thread reads, and fails with
            // IOException once the reading end is closed or its reader thread is no longer alive.
            writer.write(packet);
            return true;
        } catch (IOException e) {
            LogUtil.log(1, false, TAG, "Failed to write packet to remote controller!");
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Converts with toBytes and delegates to the byte overload; a null packet is logged at level 3
     * here and at level 1 there.
     */
    public boolean writePacket(String address, Packet packet) {
        if (packet == null) {
            LogUtil.log(3, false, TAG, "Null packet!");
            return false;
        }

        LogUtil.log(3, false, TAG, "writePacket() address=" + address + ", packet=" + packet.toString());

        return writePacket(address, packet.toBytes());
    }
}
