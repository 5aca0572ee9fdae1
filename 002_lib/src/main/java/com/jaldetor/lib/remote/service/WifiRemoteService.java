/*
 * Runs a bound Android service that finds Wi-Fi serial devices over DNS-SD and keeps socket client
 * threads for them. A client binds, then passes a Handler through LocalBinder.getService; every
 * scan and device event reaches that client only as messages on this Handler.
 * startRemoteDeviceScan starts NsdManager discovery for one service type and posts a timeout. Each
 * found service is resolved, filtered by service name, and each new host is reported once with its
 * own resolver thread. The client part pairs each connected address with a RemoteClient thread and
 * the write end of a pipe, and writeBytes pushes data down that pipe.
 */
package com.jaldetor.lib.remote.service;

import android.app.Service;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;

import androidx.annotation.Nullable;

import com.jaldetor.lib.ble.client.RemoteClient;
import com.jaldetor.lib.ble.client.WifiRemoteDeviceResolver;
import com.jaldetor.lib.remote.type.Packet;
import com.jaldetor.lib.util.ByteUtil2;
import com.jaldetor.lib.util.LogUtil;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class WifiRemoteService extends Service {

    private static final String LOG_TAG = "WifiRemoteService";
    private static final boolean DEBUG = false;

    /**
     * Matched as substrings anywhere in the service name, so "Box-7110" is accepted through "711".
     */
    private final String[] serviceNameKeywords = { "711", "811" };
    /**
     * The only DNS-SD type that is browsed; onServiceFound compares against this exact string,
     * trailing dot included.
     */
    private final String serviceType = "_wifiserial._tcp.";

    /**
     * Stays null until a client calls LocalBinder.getService. While it is null no messages are
     * sent and no scan timeout is posted.
     */
    private Handler handler;

    @Override
    public void onCreate() {
        LogUtil.log(3, DEBUG, LOG_TAG, "onCreate()");
        super.onCreate();

        // initialize always returns true in the shown code, so stopSelf is reached only if that
        // changes.
        if (!initialize()) {
            LogUtil.log(0, DEBUG, LOG_TAG, "Failed to intialize a service!");
            this.stopSelf();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogUtil.log(3, DEBUG, LOG_TAG, "onStartCommand() " + "intent=" + intent + ", flags=" + String.format(Locale.US, "0x%08x", flags) + ", startId=" + startId);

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
        LogUtil.log(3, DEBUG, LOG_TAG, "onConfigurationChanged() " + "newConfig=" + newConfig.toString());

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

    public class LocalBinder extends Binder {

        final WifiRemoteService service = WifiRemoteService.this;

        /**
         * Stores the caller's Handler on the service as a side effect, so the last client to call
         * this receives all later messages.
         */
        public WifiRemoteService getService(Handler handler) {
            WifiRemoteService.this.handler = handler;

            return service;
        }
    }

    private final IBinder binder = new LocalBinder();

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        LogUtil.log(3, DEBUG, LOG_TAG, "onBind() intent=" + intent);
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        LogUtil.log(3, DEBUG, LOG_TAG, "onUnbind() intent=" + intent);
        // Clearing the duplicate filter makes hosts found before unbinding get reported again on
        // the next binding.
        resolvedHosts.clear();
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
    /////////////////////////////////////////////////////////////////////////////////////////////////
    private static final boolean DEBUG_NSD = false;


    private boolean initialize() {
        LogUtil.log(3, DEBUG_NSD, LOG_TAG, "initialize()");

        nsdManager = (NsdManager) getSystemService(NSD_SERVICE);

        return true;
    }

    private void destroy() {
        LogUtil.log(3, DEBUG_NSD, LOG_TAG, "destroy()");

        // Discovery and resolvers are stopped before clients are closed, so no new resolver thread
        // starts while client threads are being joined.
        stopRemoteDeviceScan();
        disconnectAllDevices();
    }

    private NsdManager nsdManager;

    /**
     * Holds the pending timeout so stopRemoteDeviceScan and onStartDiscoveryFailed can remove it
     * from the Handler before it fires.
     */
    private Runnable scanTimeoutTask = null;

    /**
     * Guards against starting discovery twice with the same listener and gates whether resolved
     * hosts start resolver threads.
     */
    private boolean scanActive = false;

    /**
     * Timeout is a delay in milliseconds for Handler.postDelayed. A call while a scan is active is
     * ignored, so it does not extend the running timeout.
     */
    public void startRemoteDeviceScan(int timeout) {
        LogUtil.log(3, DEBUG_NSD, LOG_TAG, "startRemoteDeviceScan()");

        if (timeout <= 0)
            return;

        if (!scanActive) {
            scanTimeoutTask = new Runnable() {

                @Override
                public void run() {
                    // The flag is cleared first so that late resolve callbacks no longer start
                    // resolver threads or send message 42.
                    scanActive = false;

                    nsdManager.stopServiceDiscovery(discoveryListener);
                    stopResolvers();

                    if (null != handler) {
                        handler.sendEmptyMessage(41);
                    }

                    scanTimeoutTask = null;
                }
            };

            // Without a Handler no timeout is scheduled, so discovery runs until
            // stopRemoteDeviceScan is called.
            if (null != handler) {
                handler.postDelayed(scanTimeoutTask, timeout);
            }

            // The flag is set before discoverServices, because NSD callbacks such as
            // onStartDiscoveryFailed may reset it.
            scanActive = true;

            nsdManager.discoverServices(serviceType, NsdManager.PROTOCOL_DNS_SD, discoveryListener);

            if (null != handler) {
                // Message 40 marks the start of a scan and message 41 its end, whether it ends by
                // timeout, by stop or by failure.
                handler.sendEmptyMessage(40);
            }
        }
    }

    public void stopRemoteDeviceScan() {
        LogUtil.log(3, DEBUG_NSD, LOG_TAG, "stopRemoteDeviceScan()");

        if (scanActive) {
            scanActive = false;

            if (null != handler) {
                // Removes the pending timeout so it cannot stop discovery a second time after this
                // manual stop.
                handler.removeCallbacks(scanTimeoutTask);
            }

            nsdManager.stopServiceDiscovery(discoveryListener);
            stopResolvers();

            if (null != handler) {
                handler.sendEmptyMessage(41);
            }
        }
    }

    public boolean isScanning() {
        return scanActive;
    }

    private List<Thread> resolverThreads = new ArrayList<Thread>();

    /**
     * Blocks the calling thread until every live resolver has ended, which may be the Handler's
     * thread when called from the timeout task.
     */
    private void stopResolvers() {
        LogUtil.log(3, DEBUG_NSD, LOG_TAG, "stopRemoteDeviceResolvers()");

        final int count = resolverThreads.size();

        if (count == 0)
            return;

        LogUtil.log(3, DEBUG_NSD, LOG_TAG, "Stop " + count + "resolvers.");

        Thread thread;

        for (Thread iterator : resolverThreads) {
            thread = iterator;

            if (thread.isAlive()) {
                if (!thread.isInterrupted()) {
                    // Both the thread interrupt and the resolver's own stop request are used,
                    // covering either a blocking call or a loop that checks a flag. The cast holds
                    // because only WifiRemoteDeviceResolver instances are added to this list.
                    thread.interrupt();
                    ((WifiRemoteDeviceResolver)thread).requestStop();
                }

                try {
                    thread.join();
                }
                catch ( InterruptedException e ) {
                    e.printStackTrace();
                }
            }
        }

        // The list is emptied after all joins, so ended threads are not joined again on the next
        // stop.
        resolverThreads.clear();
    }

    /**
     * Duplicate filter for resolved hosts. It is cleared by onUnbind and clearFilterList, not when
     * a scan stops, so a host already seen stays hidden in later scans until then.
     */
    private List<InetAddress> resolvedHosts = new ArrayList<InetAddress>();

    /**
     * Last known host per accepted service name; onServiceLost removes entries from it to report
     * which address disappeared.
     */
    private HashMap<String, InetAddress> hostsByServiceName = new HashMap<String, InetAddress>();

    private boolean addUniqueHost(NsdServiceInfo serviceInfo) {
        if (null == serviceInfo)
            return false;

        if (resolvedHosts.size() > 0) {
            if (resolvedHosts.contains(serviceInfo.getHost()))
                return false;
        }
        resolvedHosts.add(serviceInfo.getHost());

        return true;
    }

    private boolean isSupportedServiceName(String serviceName) {
        for (String keyword : serviceNameKeywords) {
            if (serviceName.contains(keyword)) {
                return true;
            }
        }

        return false;
    }

    // Instantiate a new DiscoveryListener
    private NsdManager.DiscoveryListener discoveryListener = new NsdManager.DiscoveryListener() {

        // Called as soon as service discovery begins.
        @Override
        public void onDiscoveryStarted(String regType) {
            LogUtil.log(3, DEBUG_NSD, LOG_TAG, "Discovery started.");
        }

        @Override
        public void onServiceFound(NsdServiceInfo service) {
            // A service was found. Do something with it.
            LogUtil.log(3, DEBUG_NSD, LOG_TAG, "Device(service) found.(" + service + ")");
            if (service.getServiceType().equals(serviceType)) {
                // Service type matched
                nsdManager.resolveService(service, new NsdManager.ResolveListener() {

                    @Override
                    public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
                        resolveListener.onResolveFailed(serviceInfo, errorCode);
                    }

                    @Override
                    public void onServiceResolved(NsdServiceInfo serviceInfo) {
                        resolveListener.onServiceResolved(serviceInfo);
                    }
                });
            }
            else {
                LogUtil.log(3, DEBUG_NSD, LOG_TAG, "Unsupported Device(service).(" + service.getServiceType() + ")");
            }
        }

        @Override
        public void onServiceLost(NsdServiceInfo service) {
            LogUtil.log(3, DEBUG_NSD, LOG_TAG, "Device(service) lost.(" + service + ")");

            if (isSupportedServiceName(service.getServiceName())) {
                if (null != handler) {
                    // Message 43 carries the removed InetAddress, or null if that service name was
                    // never resolved.
                    handler.obtainMessage(43, hostsByServiceName.remove(service.getServiceName())).sendToTarget();
                }
            }
        }

        @Override
        public void onDiscoveryStopped(String serviceType) {
            LogUtil.log(3, DEBUG_NSD, LOG_TAG, "Discovery stopped.(" + serviceType + ")");
        }

        @Override
        public void onStartDiscoveryFailed(String serviceType, int errorCode) {
            LogUtil.log(0, DEBUG_NSD, LOG_TAG, "Failed to start discovery!(" + errorCode + ")");
            // Resets the scan state and cancels the timeout so the client sees message 41 even
            // though discovery never started.
            scanActive = false;

            if (null != handler) {
                handler.removeCallbacks(scanTimeoutTask);
                handler.sendEmptyMessage(41);
            }
        }

        @Override
        public void onStopDiscoveryFailed(String serviceType, int errorCode) {
            LogUtil.log(0, DEBUG_NSD, LOG_TAG, "Failed to stop discovery!(" + errorCode + ")");
            // Retries the stop with this same listener object.
            nsdManager.stopServiceDiscovery(this);
        }
    };

    // Instantiate a new ResolveListener
    private NsdManager.ResolveListener resolveListener = new NsdManager.ResolveListener() {

        @Override
        public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
            LogUtil.log(0, DEBUG_NSD, LOG_TAG, "Resolve failed!(" + errorCode + ")");
        }

        @Override
        public void onServiceResolved(NsdServiceInfo serviceInfo) {
            // Remote device found
            LogUtil.log(3, DEBUG_NSD, LOG_TAG, "Resolve Succeeded.(" + serviceInfo + ")");

            handleResolvedService(serviceInfo);
        }
    };

    /**
     * A host is added to the duplicate filter even when no scan is active or no Handler is set, so
     * it will not be reported by a later scan until the filter is cleared.
     */
    private void handleResolvedService(NsdServiceInfo serviceInfo) {
        if (!isSupportedServiceName(serviceInfo.getServiceName()))
            return;

        // The map entry is refreshed on every accepted resolve, duplicates included, so it tracks
        // the latest host per name.
        hostsByServiceName.put(serviceInfo.getServiceName(), serviceInfo.getHost());

        if (addUniqueHost(serviceInfo)) {
            if (null != handler && scanActive) {
                // Update list while discovering
                handler.obtainMessage(42, serviceInfo).sendToTarget();

                // Start resolver
                Thread resolverThread = new WifiRemoteDeviceResolver(serviceInfo.getHost(), serviceInfo.getPort(), handler);
                resolverThreads.add(resolverThread);

                resolverThread.start();
            }
        }
    }

    //////////////////////////////////////////////////////////////////
    // Clients support

    private HashMap<InetAddress, Thread> threadsByAddress = new HashMap<InetAddress, Thread>();
    /**
     * Write end of each client thread's pipe; writeBytes reaches it through the address to thread
     * map below.
     */
    private HashMap<Thread, PipedOutputStream> streamsByThread = new HashMap<Thread, PipedOutputStream>();

    /**
     * Resolves the text address to an InetAddress, finds its client thread, then that thread's
     * pipe. If any step misses, it returns false without writing.
     */
    private boolean writeBytes(String address, byte[] data) {
        if (null == data) {
            LogUtil.log(1, DEBUG_NSD, LOG_TAG, "Null packet!");
            return false;
        }

        LogUtil.log(3, DEBUG_NSD, LOG_TAG, "writePacket() address=" + address + ", packet=" + ByteUtil2.bytesToString(data));

        PipedOutputStream writer = null;
        Thread linkedThread = null;

        try {
            // For an IP literal no name lookup happens; a host name may trigger a DNS query on the
            // calling thread.
            InetAddress inetAddress = InetAddress.getByName(address);
            linkedThread = threadsByAddress.get(inetAddress);
            // HashMap accepts a null key, so an unknown address yields a null thread and then a
            // null writer rather than an exception.
            writer = streamsByThread.get(linkedThread);
        } catch (Exception e) {
            return false;
        }

        if (null == writer) {
            LogUtil.log(1, DEBUG_NSD, LOG_TAG, "No stream pipe for device[" + address + "]");
            return false;
        }

        // Piped streams block the writer once the pipe's buffer is full, until the RemoteClient
        // thread reads from the other end.
        try {
            // blocking
            writer.write(data);
        }
        catch ( IOException e ) {
            LogUtil.log(1, DEBUG_NSD, LOG_TAG, "Failed to write packet to remote controller!");
            e.printStackTrace();

            return false;
        }

        return true;
    }

    /**
     * Serialises the packet with toBytes and sends it through the same pipe path as raw bytes.
     */
    private boolean writePacket(String address, Packet packet) {
        if (null == packet) {
            LogUtil.log(1, DEBUG_NSD, LOG_TAG, "Null packet!");
            return false;
        }

        LogUtil.log(3, DEBUG_NSD, LOG_TAG, "writePacket() address=" + address + ", packet=" + packet.toString());

        return writeBytes(address, packet.toBytes());
    }

    /**
     * Empties only the duplicate filter, so hosts seen before are reported again on the next scan;
     * open clients are untouched.
     */
    public void clearFilterList() {
        resolvedHosts.clear();
    }

    /**
     * Creates a connected pipe pair, hands its read end to a new RemoteClient thread, and records
     * the thread and write end so writeBytes can find them by address.
     */
    private boolean connectDevice(InetAddress address, int socketPort, int socketConnectionTimeout) {
        LogUtil.log(3, DEBUG_NSD, LOG_TAG, "connectDevice() address=" + address + ", port=" + socketPort);

        if (null == address) {
            LogUtil.log(0, DEBUG_NSD, LOG_TAG, "Null address!");
            return false;
        }

        // Create in/out pipe and link thread
        PipedInputStream inputPipe;
        PipedOutputStream outputPipe = new PipedOutputStream();

        try {
            // Connecting the input pipe to the output pipe here is what makes bytes written by
            // writeBytes readable by the client thread.
            inputPipe = new PipedInputStream(outputPipe);

            // The thread is started before it is registered, and a second call for the same
            // address replaces the earlier map entry.
            Thread clientThread = new RemoteClient(address, socketPort, inputPipe, handler, socketConnectionTimeout);
            clientThread.start();
            threadsByAddress.put(address, clientThread);
            streamsByThread.put(clientThread, outputPipe);
        }
        catch ( IOException e ) {
            LogUtil.log(0, DEBUG_NSD, LOG_TAG, "Failed to create writer stream to client!");
            e.printStackTrace();
        }

        return true;
    }

    /**
     * Stops one client by interrupt and stop request, waits for it to end, then drops both of its
     * map entries so later writes to that address fail.
     */
    private boolean disconnectDevice(InetAddress address) {
        LogUtil.log(3, DEBUG_NSD, LOG_TAG, "disconnectDevice() address=" + address);

        if (null == address) {
            LogUtil.log(0, DEBUG_NSD, LOG_TAG, "Null address!");
            return false;
        }

        Thread clientThread = threadsByAddress.get(address);
        if (null == clientThread) {
            LogUtil.log(1, DEBUG_NSD, LOG_TAG, "No matched client found!");
            return false;
        }

        if (clientThread.isAlive()) {
            if (!clientThread.isInterrupted()) {
                clientThread.interrupt();
                ((RemoteClient) clientThread).requestStop();
            }

            try {
                clientThread.join();
            }
            catch ( InterruptedException e ) {
                e.printStackTrace();
            }
        }

        // The pipe entry is removed by thread first, because the thread is looked up from the
        // address entry that is removed next.
        streamsByThread.remove(clientThread);
        threadsByAddress.remove(address);

        return true;
    }

    /**
     * Stops and joins every client thread in turn, so it returns only after all have ended, then
     * drops all address and pipe mappings.
     */
    private void disconnectAllDevices() {
        LogUtil.log(3, DEBUG_NSD, LOG_TAG, "disconnectAllDevices()");

        final int count = threadsByAddress.size();
        if (count > 0) {
            LogUtil.log(3, DEBUG_NSD, LOG_TAG, "Closing " + count + " clients.");
        }

        Thread clientThread = null;

        for (Thread thread : threadsByAddress.values()) {
            clientThread = thread;

            if (clientThread.isAlive()) {
                if (!clientThread.isInterrupted()) {
                    clientThread.interrupt();
                    ((RemoteClient) clientThread).requestStop();
                }

                try {
                    clientThread.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        // Clean up
        streamsByThread.clear();
        // Both maps are cleared after the loop, since removing entries while iterating over
        // values() would throw.
        threadsByAddress.clear();
    }
}
