/*
 * Connects to one chosen Wi-Fi Direct peer and streams bytes from a local pipe to a TCP socket on
 * port 7777, while a receiver thread passes incoming socket bytes to a PacketHandler. The run
 * method binds WifiP2pRemoteService and takes the manager, channel and context from it. It then
 * steps through discovery, connection, group info and address lookup in order, each stage a 100 ms
 * polling loop on a volatile flag that a broadcast, listener or timer callback sets. Each stage
 * checks cancel() and on stopping releases the receiver and service binding it has taken so far.
 */
package com.jaldetor.lib.ble.client;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.NetworkInfo;
import android.net.wifi.WpsInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;

import com.jaldetor.lib.codec.AddressResolver;
import com.jaldetor.lib.handler.PacketHandler;
import com.jaldetor.lib.remote.service.WifiP2pRemoteService;
import com.jaldetor.lib.util.LogUtil;
import com.jaldetor.lib.util.SysUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Runs once as its own thread; all setup and the forwarding loop happen inside run(), so callers
 * only construct, start and optionally cancel it.
 */
public class P2pRemoteClient extends Thread implements Runnable {

    private static final String TAG = "WifiRemoteClient";
    private static final boolean VERBOSE = false;

    /**
     * Fixed server port; the peer must listen on 7777 for the socket step in run() to succeed.
     */
    private final int port = 7777;

    private WifiP2pDevice targetDevice;
    private PipedInputStream inputPipe;
    private Handler handler;

    private WifiP2pRemoteService remoteService;
    private WifiP2pManager p2pManager;
    private WifiP2pManager.Channel p2pChannel;
    private Context serviceContext;
    private Context appContext;
    private WifiP2pGroup p2pGroup;
    private Socket socket;
    private OutputStream socketOutput;
    private Thread receiverThread;
    private int streamId;
    private volatile String remoteAddress;
    private String interfaceName;
    private int wifiP2pState = WifiP2pManager.WIFI_P2P_STATE_DISABLED;
    private int discoveryState = WifiP2pManager.WIFI_P2P_DISCOVERY_STOPPED;
    /**
     * Counts failed ARP lookups across all ArpLookupTask runs and is never reset, which is fine
     * because run() executes once.
     */
    private int retryCount = 0;
    private Timer retryTimer;
    private static final int MAX_RETRY_COUNT = 60;

    private volatile boolean peerFound = false;
    private volatile boolean connectionEstablished = false;
    private volatile boolean groupInfoReceived = false;
    private volatile boolean ipResolved = false;
    /**
     * Set internally, by a failed connect request, ARP exhaustion, or run() after it sees a cancel
     * request; each wait loop exits on it.
     */
    private volatile boolean cancelled = false;
    /**
     * Set only by cancel() from another thread; read through isCancelled().
     */
    private volatile boolean cancelRequested = false;

    /**
     * Uses the calling thread's interrupt flag, so the same check means "this client interrupted"
     * in run() and "receiver interrupted" inside ReceiverThread.
     */
    private boolean isCancelled() {
        return cancelRequested || Thread.currentThread().isInterrupted();
    }

    /**
     * Binding completes asynchronously on the main thread; run() polls remoteService until
     * onServiceConnected fills it.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            LogUtil.log(1, false, TAG, "onServiceConnected() WiFi Direct Service.");
            WifiP2pRemoteService.LocalBinder binder = (WifiP2pRemoteService.LocalBinder) service;
            remoteService = binder.getService(null);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            LogUtil.log(1, false, TAG, "onServiceDisconnected() WiFi Direct Service.");
            remoteService = null;
        }
    };

    /**
     * Only starts the bind; remoteService stays null until the connection callback runs.
     */
    private void bindRemoteService() {
        LogUtil.log(1, false, TAG, "bindWifiDirectRemoteService()");
        if (remoteService != null) {
            LogUtil.log(1, false, TAG, "WiFi Direct service already binded.");
        }
        Context context = serviceContext;
        Intent intent = new Intent(context, WifiP2pRemoteService.class);
        context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Unbinds only when the service connection has actually delivered a service, so early exits
     * before that skip the call.
     */
    private void unbindRemoteService() {
        LogUtil.log(1, false, TAG, "unbindWifiRemoteService()");
        if (remoteService != null) {
            Context context = serviceContext;
            context.unbindService(serviceConnection);
        }
    }

    /**
     * Used while a connect request is still pending; once a group exists, disconnect() removes it
     * instead.
     */
    private void cancelConnection() {
        LogUtil.log(1, false, TAG, "cacelConnection");
        stopPeerDiscovery2();

        p2pManager.cancelConnect(p2pChannel, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {
                LogUtil.log(1, false, TAG, "p2p device connection is canceled!");
            }

            @Override
            public void onFailure(int reason) {
                LogUtil.log(0, false, TAG, "Faield to cancel p2p device connection! reason: " + reason);
            }
        });


    }

    /**
     * Removing the group tears down the Wi-Fi Direct link for both sides; the result only reaches
     * the log.
     */
    private void disconnect() {
        LogUtil.log(1, false, TAG, "disconnect");

        stopPeerDiscovery2();

        p2pManager.removeGroup(p2pChannel, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {
                LogUtil.log(1, false, TAG, "p2p device is disconnected!");
            }

            @Override
            public void onFailure(int reason) {
                LogUtil.log(0, false, TAG, "Faield to disconnect p2p device! reason: " + reason);
            }
        });
    }

    /**
     * Registered in run() on the service's context; broadcasts arrive on the main thread, which is
     * why the flags it sets are volatile.
     */
    private BroadcastReceiver p2pStateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            LogUtil.log(1, false, TAG, "onReceive: action=" + action);

            if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(action)) {
                wifiP2pState = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE,
                        WifiP2pManager.WIFI_P2P_STATE_DISABLED);
                LogUtil.log(1, false, TAG, "wifiP2pState=" + wifiP2pState);
            } else if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action)) {
                // Peer list updates are fetched only while discovery is running, so changes after
                // stopPeerDiscovery2 are ignored.
                if (discoveryState == WifiP2pManager.WIFI_P2P_DISCOVERY_STARTED) {
                    getPeerList2();
                    LogUtil.log(1, false, TAG, "Peers changed! Start to get peer list.");
                }
            } else if (WifiP2pManager.WIFI_P2P_DISCOVERY_CHANGED_ACTION.equals(action)) {
                discoveryState = intent.getIntExtra(WifiP2pManager.EXTRA_DISCOVERY_STATE,
                        WifiP2pManager.WIFI_P2P_DISCOVERY_STOPPED);
                LogUtil.log(1, false, TAG, "discoveryState=" + discoveryState);
            } else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {

                NetworkInfo info = (NetworkInfo) intent.getParcelableExtra(
                        WifiP2pManager.EXTRA_NETWORK_INFO);

                // connectionEstablished is only ever set to true here; a later disconnect does not
                // clear it.
                if (info.isConnected()) {
                    connectionEstablished = true;
                }
            } else if (WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION.equals(action)) {
                WifiP2pDevice device = (WifiP2pDevice) intent.getParcelableExtra(
                        WifiP2pManager.EXTRA_WIFI_P2P_DEVICE);
                LogUtil.log(1, false, TAG, "onReceive: WiFiP2P Device: "
                    + device.deviceName + "(" + device.deviceAddress + "), Status=" + device.status);
            }
        }
    };

    private static String describeGroup(WifiP2pGroup g) {
        // Flattens the multi-line toString of a group into one log line, or "null" when the
        // callback gave no group.
        return g != null ? g.toString().replace('\n', ',') : "null";
    }

    /**
     * The manager and channel passed here are replaced in run() by the ones the bound service
     * supplies.
     */
    public P2pRemoteClient(Context context,
                           WifiP2pDevice device,
                           PipedInputStream pipeStream,
                           Handler handler,
                           WifiP2pManager manager,
                           WifiP2pManager.Channel channel,
                           int streamId) {
        super();
        serviceContext = context;
        this.handler = handler;
        targetDevice = device;
        inputPipe = pipeStream;
        p2pManager = manager;
        p2pChannel = channel;
        this.streamId = streamId;
    }

    public P2pRemoteClient(Context context,
                           WifiP2pDevice device,
                           PipedInputStream pipeStream,
                           Handler handler,
                           int streamId) {
        super();
        serviceContext = context;
        this.handler = handler;
        targetDevice = device;
        inputPipe = pipeStream;
        this.streamId = streamId;
    }

    /**
     * Only raises a flag; a thread blocked in a pipe or socket read notices it after that read
     * returns.
     */
    public void cancel() {
        cancelRequested = true;
    }

    @Override
    public void run() {
        LogUtil.log(1, false, TAG, "Start");

        // These checks run before binding, so returning needs no cleanup.
        if (targetDevice == null) {
            LogUtil.log(0, false, TAG, "WiFi P2P device is null!");
            return;
        }

        if (handler == null) {
            LogUtil.log(0, false, TAG, "Handler is null!");
            return;
        }

        bindRemoteService();

        LogUtil.log(1, false, TAG, "Waiting for service...");
        while ((remoteService == null)) {
            if (isCancelled()) {
                LogUtil.log(1, false, TAG, "Stop by cancel.");
                return;
            }
            SysUtil.sleep(100);
        }

        appContext = remoteService.getContext();
        p2pManager = remoteService.getWifiP2pManager();
        p2pChannel = remoteService.getWifiP2pChannel();

        // The receiver is not registered yet, so only the binding is released.
        if (p2pManager == null) {
            LogUtil.log(0, false, TAG, "WiFi P2P Manager is null!");
            unbindRemoteService();
            return;
        }

        if (p2pChannel == null) {
            LogUtil.log(0, false, TAG, "WiFi P2P Channel is null!");
            unbindRemoteService();
            return;
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
        filter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
        filter.addAction(WifiP2pManager.WIFI_P2P_DISCOVERY_CHANGED_ACTION);
        filter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
        filter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);
        appContext.registerReceiver(p2pStateReceiver, filter);

        LogUtil.log(1, false, TAG, "Start discover target p2p device...");
        startPeerDiscovery2();
        // peerFound comes from getPeerList2, which the peers-changed broadcast triggers while
        // discovery is active.
        while (!peerFound) {
            if (isCancelled()) {
                cancelled = true;
                break;
            }
            SysUtil.sleep(100);
        }

        if (cancelled) {
            LogUtil.log(1, false, TAG, "Stop by cancel.");
            unbindRemoteService();
            appContext.unregisterReceiver(p2pStateReceiver);
            return;
        }

        LogUtil.log(1, false, TAG, "Start making p2p connection...");
        WifiP2pConfig config = new WifiP2pConfig();
        config.deviceAddress = targetDevice.deviceAddress;
        // Push-button WPS, so the peer device may need to accept the request before the connection
        // broadcast arrives.
        config.wps.setup = WpsInfo.PBC;
        p2pManager.connect(p2pChannel, config, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {
                LogUtil.log(0, false, TAG, "Requesting of p2p connection success.");
            }

            @Override
            public void onFailure(int reason) {
                LogUtil.log(0, false, TAG, "Failed to request p2p connection! reason: " + reason);
                // Ends the wait loop below without a cancel request from outside.
                cancelled = true;
            }
        });

        LogUtil.log(1, false, TAG, "Wait for p2p connection establishment...");
        while (!connectionEstablished && !cancelled) {
            if (isCancelled()) {
                cancelled = true;
                // Continue skips the sleep; the loop condition then sees cancelled and exits.
                cancelConnection();
                continue;
            }
            SysUtil.sleep(100);
        }

        if (cancelled) {
            LogUtil.log(1, false, TAG, "Stop by cancel.");
            unbindRemoteService();
            appContext.unregisterReceiver(p2pStateReceiver);
            return;
        }

        LogUtil.log(1, false, TAG, "Requesting group information...");
        // The group passed to the listener can be null; the check after the wait handles that.
        p2pManager.requestGroupInfo(p2pChannel, new WifiP2pManager.GroupInfoListener() {

            @Override
            public void onGroupInfoAvailable(WifiP2pGroup group) {
                LogUtil.log(1, false, TAG, "Received group info: " + describeGroup(group));
                p2pGroup = group;
                groupInfoReceived = true;
            }
        });

        LogUtil.log(1, false, TAG, "Wait for group information...");
        while (!groupInfoReceived && !cancelled) {
            if (isCancelled()) {
                cancelled = true;
                disconnect();
                continue;
            }
            SysUtil.sleep(100);
        }

        if (cancelled) {
            LogUtil.log(1, false, TAG, "Stop by cancel.");
            unbindRemoteService();
            appContext.unregisterReceiver(p2pStateReceiver);
            return;
        }

        if (p2pGroup == null) {
            LogUtil.log(1, false, TAG, "Stop by null p2p group.");
            unbindRemoteService();
            appContext.unregisterReceiver(p2pStateReceiver);
            return;
        }

        LogUtil.log(1, false, TAG, "onIpAddressResolveDone.");
        // The group owner cannot learn the client's address from connection info, so it polls
        // AddressResolver on the group interface. The first try is at 10 ms, then one every 1000
        // ms. retryCount passes MAX_RETRY_COUNT on the 61st null result, about 60 s in, which sets
        // cancelled.
        if (p2pGroup.isGroupOwner()) {
            LogUtil.log(1, false, TAG, "We are group owner... Start ARP process...");
            interfaceName = p2pGroup.getInterface();
            retryTimer = new Timer();
            ArpLookupTask arpLookupTask = new ArpLookupTask();
            retryTimer.scheduleAtFixedRate(arpLookupTask, 10, 1000);
        } else {
            LogUtil.log(1, false, TAG, "We are client... Requesting connection information...");
            // As a client, the group owner's address arrives in WifiP2pInfo and is resolved off
            // the main thread.
            p2pManager.requestConnectionInfo(p2pChannel, new WifiP2pManager.ConnectionInfoListener() {
                @Override
                public void onConnectionInfoAvailable(WifiP2pInfo info) {
                    // On these early returns nothing sets ipResolved, so the wait below lasts
                    // until cancel() is called.
                    if (info == null) {
                        LogUtil.log(1, false, TAG, "info is null!");
                        return;
                    }

                    if (!info.groupFormed) {
                        LogUtil.log(1, false, TAG, "Group is not formed yet!");
                        return;
                    }

                    if (info.isGroupOwner)
                        LogUtil.log(1, false, TAG, "Group owner?");
                    // The resolved host name, not a numeric address, ends up in remoteAddress and
                    // is what the Socket constructor connects to.
                    ResolveHostNameTask task = new ResolveHostNameTask(ipListener);
                    task.execute(info.groupOwnerAddress);
                }
            });
        }

        LogUtil.log(1, false, TAG, "Waiting for p2p device ip address");
        while (!ipResolved && !cancelled) {
            if (isCancelled()) {
                cancelled = true;
                disconnect();
                continue;
            }
            SysUtil.sleep(100);
        }

        if (cancelled) {
            LogUtil.log(1, false, TAG, "Stop by cancel.");
            unbindRemoteService();
            appContext.unregisterReceiver(p2pStateReceiver);
            return;
        }

        // Discovery is no longer needed once the peer's address is known.
        stopPeerDiscovery2();

        LogUtil.log(1, false, TAG, "Making a socket...");
        try {
            socket = new Socket(remoteAddress, port);
        } catch (IOException e) {
            e.printStackTrace();
            LogUtil.log(0, false, TAG, "Socket I/O error!");
            socket = null;
        }

        if (socket == null) {
            LogUtil.log(0, false, TAG, "Failed to create a socket!");
            // The group is already formed at this point, so it is removed as well as unregistering
            // and unbinding.
            disconnect();
            unbindRemoteService();
            appContext.unregisterReceiver(p2pStateReceiver);
            return;
        }

        try {
            LogUtil.log(1, false, TAG, "Connecting to server[" + remoteAddress + ", " + port + "]...");

            InputStream is = socket.getInputStream();
            socketOutput = socket.getOutputStream();

            // Started before the write loop so replies are read while outgoing data is forwarded.
            receiverThread = new ReceiverThread(is, handler);
            receiverThread.start();

            byte[] buffer = new byte[16384];
            int readLen;

            // Message 100 is sent just before forwarding starts, and 101 after the streams close;
            // both reach the caller's handler.
            handler.sendEmptyMessage(100);
            while (!isCancelled()) {
                // Blocks until the writer side supplies data; -1 arrives when that side is closed,
                // which is the normal way to end streaming.
                readLen = inputPipe.read(buffer);
                if (readLen == -1) { //EOS
                    LogUtil.log(1, false, TAG, "Stream pipe closed!");
                    break;
                }
                if (readLen > 0) {
                    socketOutput.write(buffer, 0, readLen);
                    LogUtil.log(1, false, TAG, "read " + readLen + " bytes from "
                            + remoteAddress + "(port:" + port + ")");
                }
            }

        } catch (IOException e) {
            LogUtil.log(0, false, TAG, "Socket I/O error!");
        }

        try {
            inputPipe.close();
            // Closing a socket's output stream closes the socket, which makes the receiver's
            // blocked read end so the join below can finish.
            socketOutput.close();
        } catch (IOException e) {
            LogUtil.log(0, false, TAG, "Failed to close streams!");
           e.printStackTrace();
        }

        handler.sendEmptyMessage(101);

        // The interrupt alone would not wake a blocked socket read; the closed socket does, and
        // the interrupt then stops its loop through isCancelled().
        if (receiverThread.isAlive()) {
            if (!receiverThread.isInterrupted())
                receiverThread.interrupt();

            try {
                receiverThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // The order is group removal, then receiver, then service binding; the manager and channel
        // came from the service, so it is unbound last.
        disconnect();
        appContext.unregisterReceiver(p2pStateReceiver);
        unbindRemoteService();

        LogUtil.log(1, false, TAG, "Stop");
    }


    /**
     * Only requests discovery; the log after the call is written whether or not the request later
     * succeeds.
     */
    public void startPeerDiscovery2() {

        LogUtil.log(1, false, TAG, "startPeerDiscovery()");
        if (p2pManager == null) {
            LogUtil.log(1, false, TAG, "startPeerDiscovery() mP2pManager is null!");
            return;
        }

        p2pManager.discoverPeers(p2pChannel, new WifiP2pManager.ActionListener() {

            @Override
            public void onSuccess() {
                LogUtil.log(1, false, TAG, "discoverPeers.onSuccess() successfully started.");
            }

            @Override
            public void onFailure(int reason) {
                LogUtil.log(1, false, TAG, "discoverPeers.onFailure() failed[" + reason + "]!");
            }
        });

        LogUtil.log(1, false, TAG, "peer discovery started!");
    }

    /**
     * Asynchronous like discovery start; callers do not wait for the result.
     */
    public void stopPeerDiscovery2() {

        LogUtil.log(1, false, TAG, "stopPeerDiscovery()");
        if (p2pManager == null) {
            LogUtil.log(1, false, TAG, "stopPeerDiscovery() mP2pManager is null!");
            return;
        }

        p2pManager.stopPeerDiscovery(p2pChannel, new WifiP2pManager.ActionListener() {

            @Override
            public void onSuccess() {
                LogUtil.log(1, false, TAG, "stopPeerDiscovery.onSuccess() successfully stopped.");
            }

            @Override
            public void onFailure(int reason) {
                LogUtil.log(1, false, TAG, "stopPeerDiscovery.onFailure() failed[" + reason + "]!");
            }
        });

        LogUtil.log(1, false, TAG, "peer discovery stopped!");
    }

    /**
     * Matches on both device name and address, so it requires targetDevice to carry a non-null
     * name and address; the first match sets peerFound and stops the scan.
     */
    public void getPeerList2() {
        LogUtil.log(1, false, TAG, "getPeerList()");

        if (p2pManager == null) {
            LogUtil.log(1, false, TAG, "getPeerList: mP2pManager is null!");
            return;
        }

        p2pManager.requestPeers(p2pChannel, new WifiP2pManager.PeerListListener() {
            @Override
            public void onPeersAvailable(WifiP2pDeviceList peers) {
                LogUtil.log(1, false, TAG, "peer list available![" + peers.getDeviceList().size() + "]");

                // Copies the device collection before iterating over it.
                ArrayList<WifiP2pDevice> deviceList = new ArrayList<>(peers.getDeviceList());
                for (WifiP2pDevice device : deviceList) {
                    LogUtil.log(1, false, TAG, "peer[" + device.deviceName + ", " + device.deviceAddress + "]");

                    if (targetDevice.deviceName.equals(device.deviceName) &&
                            targetDevice.deviceAddress.equals(device.deviceAddress)) {
                        LogUtil.log(1, false, TAG, "Target device is discovered!");
                        peerFound = true;
                        break;
                    }
                }
            }
        });
    }

    /**
     * Callback through which an address lookup hands its result to the client.
     */
    public interface IpAddressListener {
        void onIpAddressResolved(String ipAddress);
    }

    private IpAddressListener ipListener = new IpAddressListener() {
        @Override
        public void onIpAddressResolved(String ipAddress) {
            LogUtil.log(1, false, TAG, "onIpAddressResolveDone() address=" + ipAddress);
            // The address is stored before the flag is raised, so when the polling loop in run()
            // sees ipResolved, remoteAddress is already set.
            remoteAddress = ipAddress;
            ipResolved = true;
        }
    };

    /**
     * Static so the task holds no reference to the client beyond the listener it is given.
     */
    private static class ResolveHostNameTask extends AsyncTask<InetAddress, Void, String> {

        private IpAddressListener listener;

        ResolveHostNameTask(IpAddressListener listener) {
            this.listener = listener;
        }

        @Override
        protected String doInBackground(InetAddress... arg0) {
            // Only the first argument is used; getHostName may perform a reverse lookup, hence the
            // background thread.
            return arg0[0].getHostName();
        }

        @Override
        protected void onPostExecute(String hostName) {
            // onPostExecute runs on the main thread, so the listener's volatile writes are read by
            // the polling loop in run().
            if (listener != null) {
                listener.onIpAddressResolved(hostName);
            }
        }
    }

    /**
     * Runs on the Timer thread; cancelling the timer after success or exhaustion stops further
     * lookups.
     */
    class ArpLookupTask extends TimerTask {

        @Override
        public void run() {
            String ipAddress = new AddressResolver().resolve(interfaceName);

            if (ipAddress == null) {
                LogUtil.log(1, false, TAG, "retry:" + retryCount);
                retryCount++;
                // With the limit 60, the timer keeps running through 60 failures and stops at the
                // 61st.
                if (retryCount > MAX_RETRY_COUNT) {
                    retryTimer.cancel();
                    cancelled = true;
                }
            } else {
                retryTimer.cancel();
                // Written before ipResolved for the same reason as in ipListener.
                remoteAddress = ipAddress;
                ipResolved = true;
            }
        }
    }

    /**
     * Reads socket bytes and passes each chunk to a PacketHandler built around the client's
     * handler.
     */
    private class ReceiverThread extends Thread {

        private InputStream socketInput;
        private PacketHandler dataHandler;

        public ReceiverThread(InputStream is, Handler handler) {
            super();
            socketInput = is;
            // The PacketHandler wraps the same Handler that run() notifies, so received data and
            // the 100/101 messages reach one place.
            dataHandler = new PacketHandler(handler);
        }

        @Override
        public void run() {
            LogUtil.log(1, false, TAG, "Start receiver thread.");
            int n = 0;

            if (socketInput == null) {
                LogUtil.log(0, false, TAG, "Input Stream is null!");
                return;
            }

            if (P2pRemoteClient.this.handler == null) {
                LogUtil.log(0, false, TAG, "Handler is null!");
                return;
            }

            // The stream id given to the client is passed here before the first read.
            dataHandler.setHeartbeatTimeout(streamId);

            try {
                int readLen = 0;
                byte[] buffer = new byte[16384];

                // isCancelled() here checks this thread's interrupt flag, set by run() during
                // shutdown, as well as the shared cancel request.
                while (!isCancelled()) {
                    readLen = socketInput.read(buffer);
                    if (readLen == -1) {   //EOS
                        LogUtil.log(1, false, TAG, "Socket closed!");
                        break;
                    }

                    n = readLen;

                    if (n > 0) {
                        // Only the first n bytes are valid; the same buffer is overwritten by the
                        // next read.
                        dataHandler.handlePacket2(buffer, n);
                    }
                }

                socketInput.close();
            } catch (IOException e) {
                LogUtil.log(0, false, TAG, "Socket I/O error!");
            }

            // These run after both normal end of stream and an I/O error, because they sit outside
            // the try block.
            dataHandler.stopHeartbeat();
            dataHandler.stopBufferTimer();

            LogUtil.log(1, false, TAG, "Stop receiver thread.");
        }
    }
}
