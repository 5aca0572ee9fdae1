/*
 * Drives Wi-Fi Direct peer discovery for a bounded scan period and hands each qualifying peer to a
 * resolver thread. A bound client passes its Handler through LocalBinder.getService(Handler).
 * startRemoteDeviceScan then starts discovery and posts a timeout, and the broadcast receiver
 * answers peer-change broadcasts by requesting the peer list while discovery is reported as
 * started. Peers whose names pass DeviceUtil.remoteSupported and are new to filterList are sent to
 * the client handler as message 52 and queued as WifiP2pRemoteDeviceResolver threads. An observer
 * thread starts the queued resolvers one at a time and exits once all have terminated or the queue
 * is cleared, while BUSY framework replies are retried after 100 ms through the internal
 * ServiceHandler.
 */
package com.jaldetor.lib.remote.service;

import android.Manifest;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;

import com.jaldetor.lib.remote.thread.WifiP2pRemoteDeviceResolver;
import com.jaldetor.lib.util.DeviceUtil;
import com.jaldetor.lib.util.LogUtil;
import com.jaldetor.lib.remote.codec.SysUtil2;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class WifiP2pRemoteService extends Service {
    private static final String TAG = "WifiP2pRemoteService";
    private final static boolean DEBUG = true;

    private static final int MSG_DISCOVER_PEERS = 0;
    private static final int MSG_STOP_DISCOVERY = 1;
    private static final int MSG_GET_PEER_LIST = 2;

    /**
     * Built at field initialisation with the no-argument Handler constructor, so it is bound to
     * the looper of the thread that constructs the service; it only carries the retry messages for
     * discovery and peer-list requests.
     */
    private final ServiceHandler serviceHandler = new ServiceHandler(this);
    /**
     * The client's handler, set only by LocalBinder.getService(Handler). While it is null, no
     * notifications are sent and no scan timeout is posted, so a scan then runs until
     * stopRemoteDeviceScan is called.
     */
    private Handler handler;

    private WifiManager wifiManager;
    private WifiP2pManager wifiP2pManager;
    private WifiP2pManager.Channel wifiP2pChannel;
    private final BroadcastReceiver receiver = new WifiP2pReceiver();

    private final IBinder binder = new LocalBinder();

    /**
     * Holds the latest requestPeers result and is guarded by peerLock; the observer thread reads
     * it through isPeerExists to decide whether a queued resolver's device is still visible.
     */
    private final List<WifiP2pDevice> peerList = new ArrayList<>();
    private final Object peerLock = new Object();
    /**
     * Queued and started resolvers, guarded by resolverLock because both the main thread and the
     * observer thread walk this list.
     */
    private final List<Thread> resolverThreads = new ArrayList<>();
    private final Object resolverLock = new Object();
    private Thread observerThread;
    /**
     * Devices already dispatched to a resolver, kept across scans because stopping a scan does not
     * clear it; only clearFilterList lets a device be dispatched again.
     */
    private final List<WifiP2pDevice> filterList = new ArrayList<>();

    private Runnable scanTimeoutTask = null;
    /**
     * Last discovery state reported by broadcast; it starts as STOPPED, so peer-change broadcasts
     * are ignored until the framework reports that discovery has started.
     */
    private int discoveryState = WifiP2pManager.WIFI_P2P_DISCOVERY_STOPPED;
    private boolean scanning = false;

    @Override
    public void onCreate() {
        LogUtil.log(3, DEBUG, TAG, "onCreate()");
        super.onCreate();

        // initialize fails only when no P2P manager is available; stopSelf is requested, but
        // onCreate still returns normally.
        if (!initialize()) {
            LogUtil.log(0, DEBUG, TAG, "Failed to intialize a service!");
            stopSelf();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogUtil.log(3, DEBUG, TAG, "onStartCommand() intent=" + intent + ", flags=" + String.format(Locale.US, "0x%08x", flags) + ", startId=" + startId);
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

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        LogUtil.log(3, DEBUG, TAG, "onBind() intent=" + intent);
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        LogUtil.log(3, DEBUG, TAG, "onUnbind() intent=" + intent);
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

    public Context getContext() {
        return this;
    }

    /**
     * The channel is created on the main looper, so the ActionListener and PeerListListener
     * callbacks below run on the main thread. The receiver is registered only when the manager
     * exists, which is why release unregisters it under the same condition.
     */
    private boolean initialize() {
        LogUtil.log(3, DEBUG, TAG, "initialize()");

        wifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        wifiP2pManager = (WifiP2pManager) getSystemService(Context.WIFI_P2P_SERVICE);
        if (wifiP2pManager != null) {
            final Context context = this;
            wifiP2pChannel = wifiP2pManager.initialize(context, getMainLooper(), new WifiP2pManager.ChannelListener() {
                @Override
                public void onChannelDisconnected() {
                    LogUtil.log(3, DEBUG, TAG, "P2P channel disconnected!");
                }
            });

            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
            intentFilter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
            intentFilter.addAction(WifiP2pManager.WIFI_P2P_DISCOVERY_CHANGED_ACTION);
            intentFilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
            intentFilter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);
            registerReceiver(receiver, intentFilter);

            return true;

        } else {
            return false;
        }
    }

    private void release() {
        LogUtil.log(3, DEBUG, TAG, "destroy()");
        if (wifiP2pManager != null) {
            unregisterReceiver(receiver);
        }
        scanning = false;
        if (handler != null) {
            handler.removeCallbacks(scanTimeoutTask);
        }
        // Drops any pending BUSY retries so that no discovery request is issued by this handler
        // after the service is destroyed.
        serviceHandler.removeCallbacksAndMessages(null);
        stopPeerDiscovery();
        stopRemoteDeviceResolvers();
    }

    public WifiManager getWifiManger() {
        return wifiManager;
    }

    public WifiP2pManager getWifiP2pManager() {
        return wifiP2pManager;
    }

    public WifiP2pManager.Channel getWifiP2pChannel() {
        return wifiP2pChannel;
    }

    /**
     * Start to scan remote devices.
     * @param period in millisecond
     */
    public void startRemoteDeviceScan(final int period) {
        // Non-positive periods are ignored, and so is a call made while a scan is running, which
        // keeps the original timeout. For example, startRemoteDeviceScan(10000) followed by a
        // second call 5 s later still ends the scan 10 s after the first call.
        LogUtil.log(3, DEBUG, TAG, "startRemoteDeviceScan() period=" + period);
        if (period <= 0) {
            return;
        }

        if (!scanning) {
            // Runs on the client handler's thread when the period expires, stopping discovery and
            // resolvers before sending message 51.
            scanTimeoutTask = new Runnable() {
                @Override
                public void run() {
                    scanning = false;
                    stopPeerDiscovery();
                    stopRemoteDeviceResolvers();

                    if (handler != null) {
                        handler.sendEmptyMessage(51);
                    }

                    scanTimeoutTask = null;
                }
            };

            if (handler != null) {
                handler.postDelayed(scanTimeoutTask, period);
            }

            // The flag is set before discovery starts, so the discovery-stopped restart in the
            // receiver and the dispatch check in the peer-list callback both see an active scan.
            scanning = true;
            startPeerDiscovery();

            if (handler != null) {
                handler.sendEmptyMessage(50);
            }
        }
    }

    /**
     * Stop to scan remote devices.
     */
    public void stopRemoteDeviceScan() {
        // Cancels the pending timeout so that it cannot fire later and send a second 51; otherwise
        // it does the same steps as the timeout task.
        LogUtil.log(3, DEBUG, TAG, "stopRemoteDeviceScan()");
        if (scanning) {
            scanning = false;
            if (handler != null) {
                handler.removeCallbacks(scanTimeoutTask);
            }

            stopPeerDiscovery();
            stopRemoteDeviceResolvers();

            if (handler != null) {
                handler.sendEmptyMessage(51);
            }
        }
    }

    private void stopRemoteDeviceResolvers() {
        LogUtil.log(3, DEBUG, TAG, "stopRemoteDeviceResolvers()");

        // The size is read under the lock. When no resolver was queued, the method returns early
        // and peerList is left as it was.
        int resolvers;
        synchronized (resolverLock) {
            resolvers = resolverThreads.size();
        }
        if (resolvers == 0) {
            return;
        } else {
            LogUtil.log(3, DEBUG, TAG, "Stop " + resolvers + "resolvers.");
        }

        // The observer is interrupted and joined for at most 100 ms, so this call never waits
        // longer on it, even if the observer keeps running.
        if (observerThread != null && observerThread.isAlive()) {
            if (!observerThread.isInterrupted()) {
                observerThread.interrupt();
                try {
                    observerThread.join(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        synchronized (resolverLock) {
            // Each live resolver is interrupted, asked to stop, and joined for up to 100 ms while
            // resolverLock is held, so the observer cannot proceed meanwhile. Five live resolvers
            // can block the caller for about 500 ms.
            for (Thread thread : resolverThreads) {
                if (thread.isAlive()) {
                    if (!thread.isInterrupted()) {
                        thread.interrupt();
                        ((WifiP2pRemoteDeviceResolver)thread).requestStop();
                        try {
                            thread.join(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    } else {
                        break;
                    }
                }
            }
            // With both lists empty, isPeerExists returns false for every device until the next
            // peer list arrives, and the observer sees a total of 0 and exits.
            resolverThreads.clear();
            peerList.clear();
        }

        LogUtil.log(3, DEBUG, TAG, "All resolvers stopped.");
    }

    /**
     * Check whether the scanning is running.
     * @return true if it is scanning, false otherwise.
     */
    public boolean isScanning() {
        return scanning;
    }

    /**
     * Returns true only when the device was newly added, using WifiP2pDevice.equals for the
     * duplicate check. Null and already-present devices return false, so each device is dispatched
     * at most once while it stays in the list.
     */
    private boolean addToFilterList(WifiP2pDevice device) {
        if (device == null) {
            return false;
        }

        if (filterList.size() > 0) {
            if (filterList.contains(device)) {
                return false;
            }
        }

        filterList.add(device);
        return true;
    }

    public void clearFilterList() {
        filterList.clear();
    }

    /**
     *   Starts to discover p2p peers
     */
    private void startPeerDiscovery() {
        LogUtil.log(3, DEBUG, TAG, "startPeerDiscovery()");
        if (wifiP2pManager == null) {
            LogUtil.log(1, DEBUG, TAG, "startPeerDiscovery() mP2pManager is null!");
            return;
        }

        int permissionCheck = ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            LogUtil.log(0, DEBUG, TAG, "startPeerDiscovery: permission ACCESS_FINE_LOCATION is not granted yet!");
        }

        // The request is asynchronous. On BUSY it is retried through MSG_DISCOVER_PEERS after 100
        // ms, and it keeps retrying for as long as the framework answers BUSY; ERROR and
        // P2P_UNSUPPORTED are only logged.
        wifiP2pManager.discoverPeers(wifiP2pChannel, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {
                LogUtil.log(3, DEBUG, TAG, "discoverPeers.onSuccess() successfully started.");
            }

            @Override
            public void onFailure(int i) {
                LogUtil.log(1, DEBUG, TAG, "discoverPeers.onFailure() failed[" + i + "]!");
                switch (i) {
                    case WifiP2pManager.BUSY:
                        serviceHandler.sendEmptyMessageDelayed(MSG_DISCOVER_PEERS, 100);
                        break;
                    case WifiP2pManager.ERROR:
                        break;
                    case WifiP2pManager.P2P_UNSUPPORTED:
                        break;
                }
            }
        });
        // Logged as soon as the request is issued, before the listener reports whether it
        // succeeded.
        LogUtil.log(3, DEBUG, TAG, "peer discovery started!");
    }

    /**
     *   Stops discover p2p peers
     */
    private void stopPeerDiscovery() {
        LogUtil.log(3, DEBUG, TAG, "stopPeerDiscovery()");
        if (wifiP2pManager == null) {
            LogUtil.log(1, DEBUG, TAG, "stopPeerDiscovery() mP2pManager is null!");
            return;
        }

        // Mirrors startPeerDiscovery: a BUSY reply re-sends MSG_STOP_DISCOVERY after 100 ms, and
        // the other failure codes are only logged.
        wifiP2pManager.stopPeerDiscovery(wifiP2pChannel, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {
                LogUtil.log(3, DEBUG, TAG, "stopPeerDiscovery.onSuccess() successfully stopped.");
            }

            @Override
            public void onFailure(int i) {
                LogUtil.log(3, DEBUG, TAG, "stopPeerDiscovery.onFailure() failed[" + i + "]!");
                switch (i) {
                    case WifiP2pManager.BUSY:
                        serviceHandler.sendEmptyMessageDelayed(MSG_STOP_DISCOVERY, 100);
                        break;
                    case WifiP2pManager.ERROR:
                        break;
                    case WifiP2pManager.P2P_UNSUPPORTED:
                        break;
                }
            }
        });
        LogUtil.log(3, DEBUG, TAG, "peer discovery stopped!");
    }

    /**
     * Unlike startPeerDiscovery, returns without requesting anything when the location permission
     * is not granted.
     */
    private void requestPeerList() {
        LogUtil.log(3, DEBUG, TAG, "getPeerList()");
        if (wifiP2pManager == null) {
            LogUtil.log(1, DEBUG, TAG, "getPeerList: mP2pManager is null!");
            return;
        }

        int permissionCheck = ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            LogUtil.log(0, DEBUG, TAG, "getPeerList: permission ACCESS_FINE_LOCATION is not granted yet!");
            return;
        }

        wifiP2pManager.requestPeers(wifiP2pChannel, new WifiP2pManager.PeerListListener() {
            @Override
            public void onPeersAvailable(WifiP2pDeviceList wifiP2pDeviceList) {
                LogUtil.log(1, DEBUG, TAG, "peer list available![" + wifiP2pDeviceList.getDeviceList().size() + "]");
                // The list is replaced as a whole under peerLock, so the observer sees either the
                // previous snapshot or the new one.
                synchronized (peerLock) {
                    peerList.clear();
                    peerList.addAll(wifiP2pDeviceList.getDeviceList());
                }

                List<WifiP2pDevice> list = new ArrayList<>(wifiP2pDeviceList.getDeviceList());
                for (WifiP2pDevice device : list) {
                    LogUtil.log(3, DEBUG, TAG, "peer[" + device.deviceName + ", " + device.deviceAddress + "]");
                    if (DeviceUtil.remoteSupported(device.deviceName)) {
                        // addToFilterList runs before the handler and scanning checks. A supported
                        // device first seen while there is no client handler or no active scan is
                        // still marked, and will not be dispatched later until clearFilterList is
                        // called.
                        if (addToFilterList(device)) {
                            if (handler != null) {
                                if (scanning) {
                                    handler.obtainMessage(52, device).sendToTarget();
                                    // The resolver is created but not started here;
                                    // invokeRemoteResolver queues it, and the observer decides
                                    // when to start it.
                                    final WifiP2pRemoteDeviceResolver resolver = new WifiP2pRemoteDeviceResolver(WifiP2pRemoteService.this, device, handler, wifiP2pManager, wifiP2pChannel);
                                    invokeRemoteResolver(resolver);
                                }
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * A peer matches only when both its name and its address equal those of the given device; null
     * input returns false.
     */
    private boolean isPeerExists(WifiP2pDevice remoteDevice) {
        if (remoteDevice == null) {
            return false;
        }

        synchronized (peerLock) {
            for (final WifiP2pDevice peer : peerList) {
                if (peer.deviceName.equals(remoteDevice.deviceName) && peer.deviceAddress.equals(remoteDevice.deviceAddress)) {
                    LogUtil.log(1, DEBUG, TAG, "IsPeerExists() Peer[" + peer.deviceName + "(" + peer.deviceAddress + ")" + "] exists.");
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Queues the resolver, then makes sure an observer is running. A terminated Thread cannot be
     * restarted, so a new Thread wrapping the same Runnable is created in that case.
     */
    private void invokeRemoteResolver(Thread resolver) {
        LogUtil.log(3, DEBUG, TAG, "invokeRemoteResolver()");

        synchronized (resolverLock) {
            resolverThreads.add(resolver);
        }

        if (observerThread == null) {
            LogUtil.log(3, DEBUG, TAG, "invokeRemoteResolver() Start new observer!");
            observerThread = new Thread(resolverObserver);
            observerThread.start();
        } else {
            if (!observerThread.isAlive()) {
                if (observerThread.getState() == Thread.State.TERMINATED) {
                    LogUtil.log(3, DEBUG, TAG, "invokeRemoteResolver() Restart observer!");
                    observerThread = new Thread(resolverObserver);
                    observerThread.start();
                }
            }
        }
    }

    /**
     * Polls in a loop, holding resolverLock on each pass. A resolver counts as running while it is
     * alive or reports isConnected. Only when none is running is the first never-started resolver
     * whose device is still in peerList started, after a 100 ms pause, one per pass. With queued
     * resolvers A, B and C, B is started once A has ended and is disconnected, provided B's device
     * is still listed; otherwise C is tried.
     */
    private final Runnable resolverObserver = new Runnable() {
        @Override
        public void run() {
            LogUtil.log(1, DEBUG, TAG, "ResolverObserver() Start.");
            try {
                while (true) {
                    synchronized (resolverLock) {
                        boolean runningResolver = false;

                        int total = resolverThreads.size();
                        for (Thread resolver : resolverThreads) {
                            if (resolver.isAlive() || ((WifiP2pRemoteDeviceResolver)resolver).isConnected()) {
                                runningResolver = true;
                                break;
                            }
                        }

                        if (!runningResolver) {
                            LogUtil.log(3, DEBUG, TAG, "ResolverObserver() No running resolver.");

                            for (Thread resolver : resolverThreads) {
                                if (DEBUG) LogUtil.log(3, DEBUG, TAG, "Resolver: state=" + resolver.getState());
                                if (resolver.isAlive()) {
                                    continue;
                                }

                                // Picks threads that have not yet been started. A never-started
                                // resolver whose device is no longer listed stays in NEW, which
                                // keeps the loop polling until the device reappears or the
                                // resolvers are stopped.
                                if ((resolver.getState() == Thread.State.NEW) || (resolver.getState() == Thread.State.RUNNABLE)) {
                                    WifiP2pRemoteDeviceResolver r = (WifiP2pRemoteDeviceResolver) resolver;
                                    if (isPeerExists(r.getRemoteDevice())) {
                                        LogUtil.log(3, DEBUG, TAG, "ResolverObserver() Start next resolver.");
                                        SysUtil2.sleep(100);
                                        resolver.start();
                                        break;
                                    }
                                }
                            }
                        }

                        // The observer ends only once every queued thread has reached TERMINATED,
                        // so a resolver that was never started keeps it alive.
                        boolean allTerminated = true;
                        for (Thread resolver : resolverThreads) {
                            if (resolver.getState() != Thread.State.TERMINATED) {
                                allTerminated = false;
                                break;
                            }
                        }

                        // Stop observing when there is no resolver or all of them have finished.
                        if (total <= 0 || allTerminated) {
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            LogUtil.log(3, DEBUG, TAG, "ResolverObserver() Stop. --> resovers#: " + resolverThreads.size());
        }
    };

    /**
     * getService(Handler) replaces the client handler, so the last caller wins; getService()
     * leaves the current handler untouched.
     */
    public class LocalBinder extends Binder {
        public WifiP2pRemoteService getService(Handler handler) {
            WifiP2pRemoteService.this.handler = handler;
            return WifiP2pRemoteService.this;
        }

        public WifiP2pRemoteService getService() {
            return WifiP2pRemoteService.this;
        }
    }

    /**
     * Holds the service weakly, so delayed retry messages do not keep it reachable; a message that
     * arrives after the service is collected is ignored.
     */
    private static class ServiceHandler extends Handler {
        private final WeakReference<WifiP2pRemoteService> serviceRef;
        ServiceHandler(WifiP2pRemoteService service) {
            this.serviceRef = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            final WifiP2pRemoteService service = serviceRef.get();
            if (service == null) {
                return;
            }

            LogUtil.log(3, DEBUG, TAG, "handleMessage() msg=" + msg.what);
            switch (msg.what) {
                case MSG_DISCOVER_PEERS:
                    service.startPeerDiscovery();
                    break;

                case MSG_STOP_DISCOVERY:
                    service.stopPeerDiscovery();
                    break;

                case MSG_GET_PEER_LIST:
                    service.requestPeerList();
                    break;
            }
        }
    }

    /**
     * Registered without a scheduler handler, so onReceive runs on the main thread, the same
     * thread as the P2P listener callbacks.
     */
    class WifiP2pReceiver extends BroadcastReceiver {
        private final static String TAG = "WifiP2pReceiver";
        private final static boolean DEBUG = true;

        public WifiP2pReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            LogUtil.log(3, DEBUG, TAG, "onReceive: action=" + action);

            if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(action)) {
                // Any P2P state change, whether to enabled or disabled, ends an active scan: it
                // clears the flag, cancels the timeout and sends 51. Discovery and the resolvers
                // are left running.
                int wifiP2pState = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, WifiP2pManager.WIFI_P2P_STATE_DISABLED);

                if (scanning) {
                    scanning = false;
                    if (handler != null) {
                        handler.removeCallbacks(scanTimeoutTask);
                        handler.sendEmptyMessage(51);
                    }
                }

                LogUtil.log(3, DEBUG, TAG, "wifiP2pState=" + wifiP2pState);

            } else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {
                LogUtil.log(3, DEBUG, TAG, "Wifi P2P connection changed.");

            } else if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action)) {
                // Peer lists are fetched only while the last reported discovery state is STARTED;
                // each such broadcast triggers a fresh requestPeers call.
                if (discoveryState == WifiP2pManager.WIFI_P2P_DISCOVERY_STARTED) {
                    requestPeerList();
                    LogUtil.log(3, DEBUG, TAG, "Peers changed! Start to get peer list.");
                }

            } else if (WifiP2pManager.WIFI_P2P_DISCOVERY_CHANGED_ACTION.equals(action)) {
                discoveryState = intent.getIntExtra(WifiP2pManager.EXTRA_DISCOVERY_STATE, WifiP2pManager.WIFI_P2P_DISCOVERY_STOPPED);
                LogUtil.log(3, DEBUG, TAG, "discoveryState=" + discoveryState);

                // Discovery is restarted when the framework reports it stopped while a scan is
                // still running.
                if (discoveryState == WifiP2pManager.WIFI_P2P_DISCOVERY_STOPPED && scanning) {
                    LogUtil.log(3, DEBUG, TAG, "Peer disconvery stopped! Restart!");
                    startPeerDiscovery();
                }

            } else if (WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION.equals(action)) {
                // The local device's details are only logged and are not stored.
                WifiP2pDevice device = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE);
                if (device != null) {
                    LogUtil.log(3, DEBUG, TAG, "onReceive: WiFiP2P Device: " + device.deviceName + "(" + device.deviceAddress + "), Status=" + device.status);
                }
            }
        }
    }
}
