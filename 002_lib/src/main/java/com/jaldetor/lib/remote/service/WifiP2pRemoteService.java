/*
 * Android bound service that scans for Wi-Fi Direct peers whose names contain one of a few
 * substrings, and starts a WifiP2pResolver thread for each newly found match. onCreate gets the
 * Wi-Fi and P2P managers, opens a channel and registers WifiP2pReceiver. A client binds, passes
 * its Handler through LocalBinder.getService(Handler), then calls startRemoteDeviceScan. Peer
 * broadcasts lead to requestPeerList, which posts message 52 per new match, while start, timeout
 * and stop post 50 and 51. The receiver, the P2P callbacks and the client's Handler share the
 * scanning flag, the discovery state, the peer list and the resolver list.
 */
package com.jaldetor.lib.remote.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import androidx.annotation.Nullable;

import com.jaldetor.lib.ble.client.WifiP2pResolver;
import com.jaldetor.lib.util.LogUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class WifiP2pRemoteService extends Service {
    private static final String LOG_TAG = "WifiP2pRemoteService";
    private static final boolean DEBUG = false;

    /**
     * A peer matches if its name contains any of these substrings, e.g. a name such as "AB-711-C"
     * matches through "711".
     */
    private final String[] deviceNameFilters = { "711", "811" };

    private WifiManager wifiManager;
    private WifiP2pManager wifiP2pManager;
    private WifiP2pManager.Channel channel;
    /**
     * Created with the service so that initialize registers and destroy unregisters the same
     * instance.
     */
    private BroadcastReceiver receiver = new WifiP2pReceiver();

    /**
     * Holds every resolver started by requestPeerList, so stopRemoteDeviceResolvers can cancel and
     * join each one before the list is cleared.
     */
    private List<Thread> resolverThreads = new ArrayList<>();
    private Runnable scanTimeoutTask = null;
    private Handler handler;

    /**
     * Peers already recorded; it outlives a single scan, so a device is not reported again until
     * clearFilterList empties it.
     */
    private List<WifiP2pDevice> peerDevices = new ArrayList<>();

    private int wifiP2pState = WifiP2pManager.WIFI_P2P_STATE_DISABLED;
    /**
     * Updated from discovery-changed broadcasts; peer-list requests are made only while it equals
     * WIFI_P2P_DISCOVERY_STARTED.
     */
    private int discoveryState = WifiP2pManager.WIFI_P2P_DISCOVERY_STOPPED;
    /**
     * Set by startRemoteDeviceScan and cleared by the timeout task, stopRemoteDeviceScan or a P2P
     * state change; matches are reported only while it is true.
     */
    private boolean scanning = false;

    private boolean initialize() {
        LogUtil.log(3, DEBUG, LOG_TAG, "initialize()");

        wifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wifiP2pManager = (WifiP2pManager)getSystemService(Context.WIFI_P2P_SERVICE);
        if (wifiP2pManager != null) {
            // The main looper is passed, so the channel's listener callbacks run on the main
            // thread, like the receiver; channel stays null when the P2P manager is unavailable.
            channel = wifiP2pManager.initialize(this, getMainLooper(), null);
        }

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_DISCOVERY_CHANGED_ACTION);
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);
        registerReceiver(receiver, intentFilter);


        return true;
    }

    private void destroy() {
        LogUtil.log(3, DEBUG, LOG_TAG, "destroy()");

        // Stopping the scan first cancels the timeout and discovery; the resolver stop that
        // follows covers threads left from a scan that had already ended, before the receiver is
        // unregistered.
        stopRemoteDeviceScan();
        stopRemoteDeviceResolvers();
        unregisterReceiver(receiver);
    }

    /**
     * Runs on the caller's thread and blocks in join until each live resolver ends; dead threads
     * are skipped, and the loop ends at the first live thread already marked interrupted.
     */
    private void stopRemoteDeviceResolvers() {
        LogUtil.log(3, DEBUG, LOG_TAG, "stopRemoteDeviceResolvers()");

        int size = resolverThreads.size();
        if (size == 0) {
            return;
        }

        LogUtil.log(3, DEBUG, LOG_TAG, "Stop " + size + "resolvers.");
        for (Thread resolver : resolverThreads) {
            if (!resolver.isAlive()) {
                continue;
            }
            if (resolver.isInterrupted()) {
                break;
            }

            // Both interrupt and cancel are used before join; every entry can be cast to
            // WifiP2pResolver because requestPeerList is the only place that adds to the list.
            resolver.interrupt();
            ((WifiP2pResolver)resolver).cancel();
            try {
                resolver.join();
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // Cleared whether or not each thread was joined, so later calls see an empty list and
        // return early.
        resolverThreads.clear();

        LogUtil.log(3, DEBUG, LOG_TAG, "All resolvers stopped.");
    }

    /**
     * Returns true on the first substring found; deviceName must be non-null since contains is
     * called on it.
     */
    private boolean matchesDeviceName(String deviceName) {
        boolean matches = false;

        for (String filter : deviceNameFilters) {
            if (deviceName.contains(filter)) {
                matches = true;
                break;
            }
        }

        return matches;
    }

    /**
     * Returns true only when the device was newly added; a null device or one already in the list
     * (by WifiP2pDevice equality) returns false.
     */
    private boolean addPeerDevice(WifiP2pDevice device) {
        if (device == null) {
            return false;
        }

        if (peerDevices.size() > 0) {
            if (peerDevices.contains(device)) {
                return false;
            }
        }

        peerDevices.add(device);

        return true;
    }

    /**
     * discoverPeers is asynchronous: the listener only says whether the request was accepted, the
     * final log line runs before that answer, and peers arrive later through peers-changed
     * broadcasts.
     */
    private void startPeerDiscovery() {
        LogUtil.log(3, DEBUG, LOG_TAG, "startPeerDiscovery()");

        if (wifiP2pManager == null) {
            LogUtil.log(1, DEBUG, LOG_TAG, "startPeerDiscovery() mP2pManager is null!");
            return;

        }

        wifiP2pManager.discoverPeers(channel, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {
                LogUtil.log(3, DEBUG, LOG_TAG, "discoverPeers.onSuccess() successfully started.");
            }

            @Override
            public void onFailure(int i) {
                LogUtil.log(1, DEBUG, LOG_TAG, "discoverPeers.onFailure() failed[" + i + "]!");

            }
        });

        LogUtil.log(3, DEBUG, LOG_TAG, "peer discovery started!");
    }

    /**
     * Also asynchronous; the outcome only reaches the listener, and the log line after it does not
     * wait for it.
     */
    private void stopPeerDiscovery() {
        LogUtil.log(3, DEBUG, LOG_TAG, "stopPeerDiscovery()");

        if (wifiP2pManager == null) {
            LogUtil.log(1, DEBUG, LOG_TAG, "stopPeerDiscovery() mP2pManager is null!");
            return;

        }

        wifiP2pManager.stopPeerDiscovery(channel, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {
                LogUtil.log(3, DEBUG, LOG_TAG, "stopPeerDiscovery.onSuccess() successfully stopped.");
            }

            @Override
            public void onFailure(int i) {
                LogUtil.log(3, DEBUG, LOG_TAG, "stopPeerDiscovery.onFailure() failed[" + i + "]!");

            }
        });

        LogUtil.log(3, DEBUG, LOG_TAG, "peer discovery stopped!");
    }

    /**
     * Asks for the current peer list; the answer arrives in onPeersAvailable on the channel's
     * looper, which here is the main thread.
     */
    private void requestPeerList() {
        LogUtil.log(1, DEBUG, LOG_TAG, "getPeerList()");

        if (wifiP2pManager == null) {
            LogUtil.log(1, DEBUG, LOG_TAG, "getPeerList: mP2pManager is null!");
            return;

        }

        wifiP2pManager.requestPeers(channel, new WifiP2pManager.PeerListListener() {
            @Override
            public void onPeersAvailable(WifiP2pDeviceList wifiP2pDeviceList) {
                LogUtil.log(1, DEBUG, LOG_TAG, "peer list available![" + wifiP2pDeviceList.getDeviceList().size() + "]");

                // Iterates over a copy of the collection the system passes in.
                List<WifiP2pDevice> devices = new ArrayList<>(wifiP2pDeviceList.getDeviceList());
                for (WifiP2pDevice device : devices) {
                    LogUtil.log(1, DEBUG, LOG_TAG, "peer[" + device.deviceName + ", " + device.deviceAddress + "]");

                    if (matchesDeviceName(device.deviceName)) {
                        // addPeerDevice runs before the handler and scanning checks, so a matching
                        // peer seen while no scan is active is recorded but never reported, and
                        // stays unreported until clearFilterList.
                        if (addPeerDevice(device)) {
                            if (handler != null) {
                                if (scanning) {
                                    // 52: a matching peer device was discovered
                                    handler.obtainMessage(52, device).sendToTarget();

                                    // Added to resolverThreads before start, so a stop that
                                    // follows can always reach the running thread.
                                    WifiP2pResolver resolver = new WifiP2pResolver(WifiP2pRemoteService.this, device, handler, wifiP2pManager, channel);
                                    resolverThreads.add(resolver);
                                    resolver.start();
                                }
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * The same binder is returned to every client from onBind.
     */
    private final IBinder binder = new LocalBinder();

    public class LocalBinder extends Binder {
        /**
         * Stores the client's Handler, which receives messages 50, 51 and 52 and runs the scan
         * timeout; it must be set before startRemoteDeviceScan or no timeout is posted and the
         * scan runs until stopRemoteDeviceScan.
         */
        public WifiP2pRemoteService getService(Handler handler) {
            WifiP2pRemoteService.this.handler = handler;
            return WifiP2pRemoteService.this;

        }

        /**
         * Leaves any Handler stored earlier unchanged.
         */
        public WifiP2pRemoteService getService() {
            return WifiP2pRemoteService.this;
        }

    }

    private class MessageHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {

        }
    }

    /**
     * Registered without a Handler, so onReceive runs on the main thread; of the five registered
     * actions, connection changes are only logged.
     */
    class WifiP2pReceiver extends BroadcastReceiver {
        private static final String LOG_TAG = "WifiP2pReceiver";
        private static final boolean DEBUG = false;

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            LogUtil.log(1, DEBUG, LOG_TAG, "onReceive: action=" + action);

            if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(action)) {
                wifiP2pState = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, WifiP2pManager.WIFI_P2P_STATE_DISABLED);

                // Any P2P state change during a scan, enabled or disabled, ends it: the pending
                // timeout is removed and 51 is sent.
                if (scanning) {
                    scanning = false;

                    if (handler != null) {
                        handler.removeCallbacks(scanTimeoutTask);
                        // 51: scan stopped
                        handler.sendEmptyMessage(51);

                    }
                }

                LogUtil.log(1, DEBUG, LOG_TAG, "wifiP2pState=" + wifiP2pState);
            }
            else if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action)) {
                // Peer changes are ignored unless discovery was last reported as started.
                if (discoveryState == WifiP2pManager.WIFI_P2P_DISCOVERY_STARTED) {
                    requestPeerList();
                    LogUtil.log(1, DEBUG, LOG_TAG, "Peers changed! Start to get peer list.");
                }
            }
            else if (WifiP2pManager.WIFI_P2P_DISCOVERY_CHANGED_ACTION.equals(action)) {
                discoveryState = intent.getIntExtra(WifiP2pManager.EXTRA_DISCOVERY_STATE, WifiP2pManager.WIFI_P2P_DISCOVERY_STOPPED);
                LogUtil.log(1, DEBUG, LOG_TAG, "discoveryState=" + discoveryState);
            }
            else if (WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION.equals(action)) {
                WifiP2pDevice device = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE);
                LogUtil.log(1, DEBUG, LOG_TAG,"onReceive: WiFiP2P Device: " + device.deviceName + "(" + device.deviceAddress + "), Status=" + device.status);

            }
        }

    }

    @Override
    public void onCreate() {
        LogUtil.log(3, DEBUG, LOG_TAG, "onCreate()");

        super.onCreate();

        // On failure the service stops itself before any client can start a scan.
        if (!initialize()) {
            LogUtil.log(0, DEBUG, LOG_TAG, "Failed to intialize a service!");
            stopSelf();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogUtil.log(3, DEBUG, LOG_TAG, "onStartCommand() intent=" + intent + ", flags=" + String.format(Locale.US, "0x%08x", flags) + ", startId=" + startId);

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        LogUtil.log(3, DEBUG, LOG_TAG, "onDestroy()");

        destroy();

        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        LogUtil.log(3, DEBUG, LOG_TAG, "onConfigurationChanged() newConfig=" + newConfig.toString());

        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onLowMemory() {
        LogUtil.log(3, DEBUG, LOG_TAG, "onLowMemory()");

        super.onLowMemory();
    }

    @Override
    public void onTrimMemory(int level) {
        LogUtil.log(3, DEBUG, LOG_TAG, "onTrimMemory() level=" + level);

        super.onTrimMemory(level);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        LogUtil.log(3, DEBUG, LOG_TAG, "onBind() intent="+ intent);

        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        LogUtil.log(3, DEBUG, LOG_TAG, "onUnbind() intent=" + intent);

        return super.onUnbind(intent);
    }

    @Override
    public void onRebind(Intent intent) {
        LogUtil.log(3, DEBUG, LOG_TAG, "onRebind() intent=" + intent);

        super.onRebind(intent);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        LogUtil.log(3, DEBUG, LOG_TAG, "onTaskRemoved() rootIntent=" + rootIntent);

        super.onTaskRemoved(rootIntent);
    }

    public Context getContext() {
        return this;
    }

    public WifiManager getWifiManger() {
        return wifiManager;

    }

    public WifiP2pManager getWifiP2pManager() {
        return wifiP2pManager;
    }

    public WifiP2pManager.Channel getWifiP2pChannel() {
        return channel;
    }

    /**
     * timeout is in milliseconds, as used by postDelayed; e.g. startRemoteDeviceScan(10000) sends
     * 50 now, and about 10 s later the task stops discovery, joins the resolvers and sends 51.
     */
    public void startRemoteDeviceScan(int timeout) {
        LogUtil.log(3, DEBUG, LOG_TAG, "startRemoteDeviceScan()");

        // A zero or negative timeout starts nothing.
        if (timeout <= 0) {
            return;
        }

        // A call during an active scan is ignored, so it neither restarts discovery nor extends
        // the timeout.
        if (!scanning) {
            // Runs on the client's Handler thread and blocks it while resolvers are joined.
            scanTimeoutTask = new Runnable() {
                @Override
                public void run() {
                    scanning = false;
                    stopPeerDiscovery();
                    stopRemoteDeviceResolvers();

                    if (handler != null) {
                        // 51: scan stopped
                        handler.sendEmptyMessage(51);
                    }

                    scanTimeoutTask = null;
                }
            };

            if (handler != null) {
                handler.postDelayed(scanTimeoutTask, timeout);

            }

            // Set before discovery is requested so that peers arriving from the first broadcast
            // are reported.
            scanning = true;


            startPeerDiscovery();
            if (handler != null) {
                // 50: scan started
                handler.sendEmptyMessage(50);

            }
        }
    }

    /**
     * Does nothing unless a scan is active, so 51 is sent once per scan even if stop and timeout
     * race.
     */
    public void stopRemoteDeviceScan() {
        LogUtil.log(3, DEBUG, LOG_TAG, "stopRemoteDeviceScan()");

        if (scanning) {
            scanning = false;

            if (handler != null) {
                // Removing the timeout first keeps it from sending a second 51 after this stop.
                handler.removeCallbacks(scanTimeoutTask);

            }

            stopPeerDiscovery();
            stopRemoteDeviceResolvers();

            if (handler != null) {
                // 51: scan stopped
                handler.sendEmptyMessage(51);

            }
        }
    }

    public boolean isScanning() {
        return scanning;

    }

    /**
     * Empties the recorded peers so that devices already reported can be reported again on the
     * next peer list.
     */
    public void clearFilterList() {
        peerDevices.clear();
    }
}
