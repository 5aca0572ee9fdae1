/*
 * Connects over Wi-Fi Direct to one given peer, finds the peer's IP address, opens a TCP socket to
 * it and runs a two-command exchange whose result goes to the caller's handler. run() registers a
 * broadcast receiver, requests the connection, then goes through stages. At each stage it polls
 * volatile flags every 100 ms; the receiver, the Wi-Fi P2P callbacks, the ARP timer and the
 * host-name task set these flags. As group owner the peer address comes from the ARP table; as
 * client it is the group owner address from the connection info. onPacket() handles the replies
 * read from the socket and sets cancelled once the status arrives, which ends the read loop.
 * requestStop() or an interrupt ends any stage.
 */
package com.jaldetor.lib.remote.thread;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.NetworkInfo;
import android.net.wifi.WpsInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;

import com.jaldetor.lib.remote.codec.ArpReader;
import com.jaldetor.lib.remote.handler.PacketHandler;
import com.jaldetor.lib.remote.type.RemoteDevice;
import com.jaldetor.lib.remote.type.RemotePacket;
import com.jaldetor.lib.util.LogUtil;
import com.jaldetor.lib.remote.codec.SysUtil2;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Collection;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Runs the whole resolution on its own thread, and also acts as the listener for packets parsed
 * from the socket stream.
 */
public class WifiP2pRemoteDeviceResolver extends Thread implements PacketHandler.PacketListener {
    private static final String TAG = "WifiP2pRemoteDeviceResolver";
    private static final boolean DEBUG = true;

    /**
     * TCP port that the peer is expected to listen on at its resolved IP address.
     */
    private static final int SERVER_PORT = 7777;
    /**
     * The ARP table is read once per second, so this limit gives up after about a minute; once the
     * timer stops, ipAddressResolved stays false and run keeps waiting until cancelled or stopped.
     */
    private static final int MAX_ARP_RETRIES = 60;

    /**
     * Only message code ResolverHandler acts on; it re-issues the connect request after a delay.
     */
    private static final int MSG_CONNECT_RETRY = 0x0;

    public interface IpAddressCallback {
        void onIpAddressResolved(String address);
    }

    /**
     * Reverse-resolves the group owner address off the main thread with getHostName(), which
     * returns the textual IP when no name is found. onPostExecute then passes the result to the
     * callback on the main thread. Only the first address given is used.
     */
    private static class ResolveHostNameTask extends AsyncTask<InetAddress, Void, String> {
        private final IpAddressCallback callback;

        ResolveHostNameTask(IpAddressCallback cb) {
            callback = cb;
        }

        @Override
        protected String doInBackground(InetAddress... addresses) {
            InetAddress address = addresses[0];
            return address.getHostName();
        }

        @Override
        protected void onPostExecute(String result) {
            if (callback != null) callback.onIpAddressResolved(result);
        }
    }

    private final IpAddressCallback ipCallback = new IpAddressCallback() {
        @Override
        public void onIpAddressResolved(String address) {
            LogUtil.log(1, DEBUG, TAG, "onIpAddressResolveDone() address=" + address);

            // ipAddress is written before the flag so that run, which polls the flag and then
            // reads ipAddress, sees the value. Both fields are volatile.
            ipAddress = address;
            ipAddressResolved = true;
        }
    };

    /**
     * Runs on the Timer thread and looks up the peer's address for the group interface, using the
     * API 29 lookup or the legacy one by SDK level. A null result means no entry yet and counts as
     * one retry.
     */
    private class ArpTask extends TimerTask {

        @Override
        public void run() {
            ArpReader reader = new ArpReader();

            String address = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) ?
                    reader.findPeerAddressApi29(interfaceName) : reader.findPeerAddressLegacy(interfaceName);

            if (address == null) {
                LogUtil.log(1, DEBUG, TAG, "retry:" + arpRetryCount);
                arpRetryCount++;
                // Example: the 61st null result raises the count to 61, which is greater than 60,
                // so the timer stops without an address.
                if (arpRetryCount > MAX_ARP_RETRIES) {
                    arpTimer.cancel();
                }
            } else {
                // The timer is cancelled before the address is published, so no further lookup
                // runs after success.
                arpTimer.cancel();
                ipAddress = address;
                ipAddressResolved = true;
            }
        }
    }

    /**
     * Holds the resolver only weakly, so delayed retry messages do not keep it alive. The
     * no-argument Handler constructor binds to the Looper of the thread that builds the resolver,
     * so that thread must have one.
     */
    private static class ResolverHandler extends Handler {
        private final WeakReference<WifiP2pRemoteDeviceResolver> resolver;

        ResolverHandler(WifiP2pRemoteDeviceResolver r) {
            resolver = new WeakReference<>(r);
        }

        @Override
        public void handleMessage(@NonNull Message message) {
            // The resolver may already be gone when a delayed retry arrives; in that case the
            // message is dropped.
            WifiP2pRemoteDeviceResolver r = resolver.get();
            if (r == null) {
                return;
            }

            LogUtil.log(3, DEBUG, TAG, "handleMessage() msg=" + message.what);

            int msg = message.what;
            if (msg == MSG_CONNECT_RETRY) {
                r.connectToPeer();
            }
        }
    }

    private final Context context;
    /**
     * Caller's handler: it receives the result message and is also passed to the packet reader.
     */
    private final Handler handler;
    private final ResolverHandler resolverHandler;
    private final WifiP2pDevice remoteDevice;
    /**
     * Turns raw socket bytes into RemotePacket objects and delivers them to onPacket.
     */
    private final PacketHandler packetReader;

    private final WifiP2pManager wifiP2pManager;
    private WifiP2pManager.Channel wifiP2pChannel;
    private WifiP2pConfig wifiP2pConfig;
    private WifiP2pDevice groupOwner;
    private WifiP2pGroup wifiP2pGroup;

    /**
     * Name of the group interface; it is set before the ARP timer is scheduled and read by
     * ArpTask.
     */
    private String interfaceName;
    private int arpRetryCount = 0;
    private Timer arpTimer;
    private ArpTask arpTask;

    /**
     * Changed only in the connect failure callback, which counts the BUSY/ERROR retries.
     */
    private int connectRetryCount = 0;
    /**
     * Set by the receiver when the P2P network is up and the requested peer is part of the group;
     * cleared on disconnection and by cancelResolution.
     */
    private volatile boolean connected = false;
    private volatile boolean groupInfoReceived = false;
    private volatile boolean ipAddressResolved = false;
    private volatile boolean localIsGroupOwner = false;
    /**
     * Every wait loop in run ends when this is true. It is set on P2P disable, loss of a
     * connection, final connect failure, stop requests and after the status reply.
     */
    private volatile boolean cancelled = false;
    private volatile boolean stopRequested = false;
    private volatile String ipAddress;

    private InputStream inputStream;
    private OutputStream outputStream;
    private RemoteDevice.Detail remoteDeviceDetail;

    /**
     * Delivered on the main thread. State, connection and this-device actions are handled;
     * peers-changed is registered but only logged here.
     */
    private final BroadcastReceiver wifiP2pReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            LogUtil.log(3, DEBUG, TAG, "onReceive: action=" + action);

            if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(action)) {
                int state = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, WifiP2pManager.WIFI_P2P_STATE_DISABLED);
                LogUtil.log(3, DEBUG, TAG, "wifiP2pState=" + state);
                // With P2P switched off there is no connection to wait for, so the current stage
                // ends.
                if (state == WifiP2pManager.WIFI_P2P_STATE_DISABLED) cancelled = true;
            } else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {
                NetworkInfo networkInfo = intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);
                WifiP2pGroup p2pGroupInfo = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_GROUP);
                WifiP2pInfo  wifiP2pInfo = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_INFO);

                // True when the requested peer is a connected client of the group, which means the
                // local device owns the group.
                boolean peerConnected = false;

                if (p2pGroupInfo != null) {
                    groupOwner = p2pGroupInfo.getOwner();
                    LogUtil.log(3, DEBUG, TAG, "Group owner: " + groupOwner +
                            "(" + ((groupOwner != null) ? groupOwner.deviceAddress : "N/A") + ")");

                    Collection<WifiP2pDevice> clients = p2pGroupInfo.getClientList();
                    if(clients != null) {
                        for (WifiP2pDevice client : clients) {
                            LogUtil.log(3, DEBUG, TAG, "Client: " +
                                    client.deviceName + "(" + client.deviceAddress + ", " + client.status + ")");
                            if (remoteDevice.deviceAddress.equals(client.deviceAddress) &&
                                    client.status == WifiP2pDevice.CONNECTED) {
                                peerConnected = true;
                            }
                        }
                    }
                }

                if (wifiP2pInfo != null) {
                    LogUtil.log(3, DEBUG, TAG, "Group owner address: " + wifiP2pInfo.groupOwnerAddress);
                }

                if (networkInfo != null) {
                    LogUtil.log(3, DEBUG, TAG, "type= " + networkInfo.getTypeName() +
                            "(" + networkInfo.getSubtypeName() + ")" +
                            " isConnected=" + networkInfo.isConnected() +
                            " detailed state=" + networkInfo.getDetailedState());

                    // This local flag shadows the field. It is true when the remote is the group
                    // owner and we are not, or when the remote is one of our connected clients.
                    boolean connected = false;
                    if (!localIsGroupOwner && (groupOwner != null) &&
                            remoteDevice.deviceAddress.equals(groupOwner.deviceAddress)) connected = true;
                    if (peerConnected) connected = true;

                    // Connected and matching sets the field. Connected to some other device is
                    // only logged. A drop after a connection cancels the run. A failure before any
                    // connection is logged, and the wait goes on until another event arrives.
                    if (networkInfo.isConnected()) {
                        if (connected) {
                            LogUtil.log(3, DEBUG, TAG, "Remote connected as " +
                                    ((localIsGroupOwner) ? "client" : "group owner"));
                            WifiP2pRemoteDeviceResolver.this.connected = true;
                        } else {
                            LogUtil.log(3, DEBUG, TAG, "Connected to other remote device! Disconnect current connection!");
                        }
                    } else {
                        if (WifiP2pRemoteDeviceResolver.this.connected) {
                            WifiP2pRemoteDeviceResolver.this.connected = false;
                            // Disconnected from the connected remote device: cancel the current resolution process.
                            cancelled = true;
                            LogUtil.log(3, DEBUG, TAG, "Disconnected from the remote device.");
                        } else {
                            LogUtil.log(0, DEBUG, TAG, "Failed to connect the peer!");
                        }
                    }

                }
            } else if (WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION.equals(action)) {
                WifiP2pDevice device = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE);
                if (device != null) {
                    // The ownership check above relies on this value, so it is only correct if
                    // this action arrived before the connection change.
                    localIsGroupOwner = device.isGroupOwner();

                    LogUtil.log(3, DEBUG, TAG, "onReceive: This Device: " +
                            device.deviceName + "(" + device.deviceAddress + ") Group Owner=" + device.isGroupOwner() +
                            " Status=" + device.status);
                }
            }
        }
    };

    /**
     * Gets the P2P manager and opens a channel on the main looper; if the service is missing, the
     * manager and channel stay null and run returns at once.
     */
    public WifiP2pRemoteDeviceResolver(Context context, WifiP2pDevice device, Handler handler) {
        this.context = context;
        this.handler = handler;
        this.resolverHandler = new ResolverHandler(this);
        this.remoteDevice = device;
        this.packetReader = new PacketHandler(handler);

        wifiP2pManager = (WifiP2pManager) this.context.getSystemService(Context.WIFI_P2P_SERVICE);
        if (wifiP2pManager != null) {
            wifiP2pChannel = wifiP2pManager.initialize(
                    this.context,
                    Looper.getMainLooper(),
                    new WifiP2pManager.ChannelListener() {
                        @Override
                        public void onChannelDisconnected() {
                            LogUtil.log(3, DEBUG, TAG, "P2P channel disconnected!");
                        }
                    });
        }
    }

    /**
     * Uses a manager and channel the caller already holds instead of opening a new channel.
     */
    public WifiP2pRemoteDeviceResolver(Context context, WifiP2pDevice device, Handler handler, WifiP2pManager manager, WifiP2pManager.Channel channel) {
        this.context = context;
        this.handler = handler;
        this.resolverHandler = new ResolverHandler(this);
        this.remoteDevice = device;
        this.packetReader = new PacketHandler(handler);

        this.wifiP2pManager = manager;
        this.wifiP2pChannel = channel;
    }

    /**
     * Cooperative stop: each wait loop checks it every 100 ms and the read loop checks it between
     * reads; a read already blocked on the socket is not woken by it.
     */
    public void requestStop() {
        this.stopRequested = true;
    }

    private boolean shouldStop() {
        return stopRequested || Thread.currentThread().isInterrupted();
    }

    public WifiP2pDevice getRemoteDevice() {
        return remoteDevice;
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * Two-step exchange: the reply to command 0 carries the device information, which triggers
     * command 1; the reply to command 1 carries the status bytes. Packets that are not results are
     * ignored.
     */
    @Override
    public void onPacket(RemotePacket packet) {
        if (packet.isResult()) {
            RemotePacket request = null;

            int prevCmd = packet.getPreviousCmd();

            if (prevCmd == 0) {
                LogUtil.log(1, DEBUG, TAG, "Received device information.");

                // The parsed detail is kept for the status step, which rejects the status if this
                // is null.
                remoteDeviceDetail = RemoteDevice.parseFrom(packet.getData());

                request = RemotePacket.makeCommandPacket(1, null);
                if (request != null) {
                    try {
                        outputStream.write(request.toBytes());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            } else if (prevCmd == 1) {
                LogUtil.log(1, DEBUG, TAG, "Received device status --> address: " + ipAddress +
                        " macAddress: " + remoteDevice.deviceAddress);

                byte[] data = packet.getData();
                // The status needs the detail from step one and at least two bytes: barcode
                // status, then RFID status.
                if (remoteDeviceDetail == null || data == null || data.length < 2) {
                    LogUtil.log(0, DEBUG, TAG, "Invalid device status packet!");
                    return;
                }

                remoteDeviceDetail.mAddress = ipAddress;
                remoteDeviceDetail.mMacAddress = remoteDevice.deviceAddress;

                remoteDeviceDetail.mBarcodeStatus = data[0];
                remoteDeviceDetail.mRfidStatus = data[1];
                // The third byte is optional; for data {1, 0} the force-connect value is 0.
                remoteDeviceDetail.mForceConnect = (data.length >= 3) ? data[2] : 0;

                // Message code 54, with the completed detail as its object, is the result given to
                // the caller.
                handler.obtainMessage(54, remoteDeviceDetail).sendToTarget();

                // Ends the socket read loop in run, which then tears the connection down.
                cancelled = true;
            }
        }
    }

    @Override
    public void run() {
        LogUtil.log(1, DEBUG, TAG, "Start");

        // Each early return here happens before the receiver is registered, so there is nothing to
        // clean up.
        if (remoteDevice == null) {
            LogUtil.log(0, DEBUG, TAG, "WiFi P2P device is null!");
            return;
        }

        if (wifiP2pManager == null) {
            LogUtil.log(0, DEBUG, TAG, "WiFi P2P Manager is null!");
            return;
        }

        if (wifiP2pChannel == null) {
            LogUtil.log(0, DEBUG, TAG, "WiFi P2P Channel is null!");
            return;
        }

        if (handler == null) {
            LogUtil.log(0, DEBUG, TAG, "Handler is null!");
            return;
        }

        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            LogUtil.log(1, DEBUG, TAG, "Permission error!");
            return;
        }

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);
        // Registered before connecting, so no connection broadcast is missed. From here on every
        // exit path unregisters it.
        context.registerReceiver(wifiP2pReceiver, intentFilter);

        LogUtil.log(1, DEBUG, TAG, "Start making p2p connection...");

        wifiP2pConfig = new WifiP2pConfig();
        wifiP2pConfig.deviceAddress = remoteDevice.deviceAddress;
        wifiP2pConfig.wps.setup = WpsInfo.PBC;
        // Intent 0 is the lowest on the 0–15 scale and asks that the peer be the group owner.
        // Push-button WPS needs no PIN.
        wifiP2pConfig.groupOwnerIntent = 0;

        connectToPeer();

        LogUtil.log(1, DEBUG, TAG, "Wait for p2p connection establishment...");
        // Stage one: wait for the receiver to report the peer. A stop here cancels the pending
        // connect, since no group exists yet.
        while (!connected && !cancelled) {
            if (shouldStop()) {
                cancelled = true;
                cancelConnection();
                break;
            }
            SysUtil2.sleep(100);
        }

        if (cancelled) {
            LogUtil.log(1, DEBUG, TAG, "Stop by cancel.");
            cancelResolution();
            return;
        }

        LogUtil.log(1, DEBUG, TAG, "Requesting group information...");

        // The listener runs on the main looper and may be given a null group, which is checked
        // after the wait.
        wifiP2pManager.requestGroupInfo(wifiP2pChannel, new WifiP2pManager.GroupInfoListener() {
            @Override
            public void onGroupInfoAvailable(WifiP2pGroup group) {
                LogUtil.log(1, DEBUG, TAG, "Received group info: " + groupToString(group));

                wifiP2pGroup = group;
                groupInfoReceived = true;
            }
        });

        LogUtil.log(1, DEBUG, TAG, "Wait for group information...");
        while (!groupInfoReceived && !cancelled) {
            if (shouldStop()) {
                cancelled = true;
                disconnectGroup();
                break;
            }
            SysUtil2.sleep(100);
        }

        if (cancelled) {
            LogUtil.log(1, DEBUG, TAG, "Stop by cancel.");
            cancelResolution();
            return;
        }

        if (wifiP2pGroup == null) {
            LogUtil.log(1, DEBUG, TAG, "Stop by null p2p group.");
            cancelResolution();
            return;
        }

        LogUtil.log(1, DEBUG, TAG, "Resolving p2p device ip address.");

        // WifiP2pInfo gives only the group owner's address. As owner, the peer's address is
        // therefore looked up in the ARP table of the group interface.
        if (wifiP2pGroup.isGroupOwner()) {
            LogUtil.log(1, DEBUG, TAG, "We are group owner... Start ARP process...");

            interfaceName = wifiP2pGroup.getInterface();

            arpTimer = new Timer();
            arpTask = new ArpTask();
            // First lookup after 10 ms, then one every 1000 ms until found or the retry limit
            // passes.
            arpTimer.scheduleAtFixedRate(arpTask, 10, 1000);
        } else {  // We are client
            LogUtil.log(1, DEBUG, TAG, "We are client... Requesting connection information...");

            // As client, the peer is the group owner. If the info is null or no group is formed
            // yet, nothing is set and the wait below continues.
            wifiP2pManager.requestConnectionInfo(wifiP2pChannel, new WifiP2pManager.ConnectionInfoListener() {
                @Override
                public void onConnectionInfoAvailable(WifiP2pInfo info) {
                    if (info == null) {
                        LogUtil.log(1, DEBUG, TAG, "info is null!");
                        return;
                    }

                    if (!info.groupFormed) {
                        LogUtil.log(1, DEBUG, TAG, "Group is not formed yet!");
                        return;
                    }

                    if (info.isGroupOwner) {
                        LogUtil.log(1, DEBUG, TAG, "Group owner?");
                    }

                    LogUtil.log(1, DEBUG, TAG, "Group owner adress: " + info.groupOwnerAddress);
                    new ResolveHostNameTask(ipCallback).execute(info.groupOwnerAddress);
                }
            });
        }

        LogUtil.log(1, DEBUG, TAG, "Waiting for p2p device ip address");
        while (!ipAddressResolved && !cancelled) {
            if (shouldStop()) {
                cancelled = true;
                disconnectGroup();
                break;
            }
            SysUtil2.sleep(100);
        }

        if (cancelled) {
            LogUtil.log(1, DEBUG, TAG, "Stop by cancel.");
            cancelResolution();
            return;
        }

        LogUtil.log(1, DEBUG, TAG, "Making a socket...");
        Socket socket = null;
        try {
            // Opens a blocking TCP connection; a failure leaves socket null and is handled just
            // below.
            socket = new Socket(ipAddress, SERVER_PORT);
        } catch (IOException e) {
            e.printStackTrace();
            LogUtil.log(0, DEBUG, TAG, "Socket I/O error!");
        }

        // The group already exists here, so it is removed before the shared cleanup.
        if (socket == null) {
            LogUtil.log(0, DEBUG, TAG, "Failed to create a socket!");
            disconnectGroup();
            cancelResolution();
            return;
        }

        try {
            LogUtil.log(1, DEBUG, TAG, "Connecting to server[" + ipAddress + ", " + SERVER_PORT + "]...");

            inputStream = socket.getInputStream();
            outputStream = socket.getOutputStream();

            // One 16 KB buffer is reused for every read, and only the count actually read is
            // handed to the packet reader.
            byte[] buffer = new byte[16384];

            // Command 0 opens the exchange; its reply and the following command 1 are handled in
            // onPacket.
            RemotePacket handshakePacket = RemotePacket.makeCommandPacket(0, null);
            if (handshakePacket != null) {
                outputStream.write(handshakePacket.toBytes());

                // Ends on cancelled (set after the status reply), a stop request, end of stream,
                // or an IOException from the read.
                while (!cancelled && !shouldStop()) {
                    int read = inputStream.read(buffer);
                    if (read == -1) {
                        LogUtil.log(1, DEBUG, TAG, "Socket closed!");
                        break;
                    } else if (read > 0) {
                        LogUtil.log(1, DEBUG, TAG,
                                "read " + read + " bytes from " + ipAddress
                                        + "(" + remoteDevice.deviceAddress + ")"
                                        + "(port:" + SERVER_PORT + ")");
                        packetReader.handlePacketCallback(buffer, read, this);
                    }
                }
            }
        } catch (IOException e) {
            LogUtil.log(0, DEBUG, TAG, "Socket error!");
        }

        try {
            inputStream.close();
            outputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The group is removed even after success, so the connection lasts only for this one
        // exchange.
        disconnectGroup();

        // Waits for the receiver to report the disconnection and clear the flag before
        // unregistering it.
        while (connected && !shouldStop()) {
            SysUtil2.sleep(100);
        }

        context.unregisterReceiver(wifiP2pReceiver);

        LogUtil.log(1, DEBUG, TAG, "Stop");
    }

    public String getIpAddress() {
        return ipAddress;
    }

    /**
     * Called from run and from ResolverHandler retries; wifiP2pConfig must already be built by
     * run.
     */
    private void connectToPeer() {
        LogUtil.log(1, DEBUG, TAG, "connect() device[" +
                remoteDevice.deviceName + ", " + remoteDevice.deviceAddress +
                "(" + wifiP2pConfig.deviceAddress + ")]");

        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            LogUtil.log(0, DEBUG, TAG,
                    "WifiP2pRemoteDeviceResolver: permission ACCESS_FINE_LOCATION is not granted yet!");
            return;
        }

        wifiP2pManager.connect(wifiP2pChannel, wifiP2pConfig, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {
                LogUtil.log(3, DEBUG, TAG, "Requesting of p2p connection success.");
            }

            @Override
            public void onFailure(int reason) {
                LogUtil.log(0, DEBUG, TAG, "Failed to request p2p connection! reason: " + reason);
                // BUSY or ERROR with fewer than 5 retries schedules a retry in 3 s. Example: with
                // counts 0 to 4 it retries, and at count 5 it resets and cancels, so there are at
                // most six attempts.
                if ((reason == WifiP2pManager.BUSY || reason == WifiP2pManager.ERROR) &&
                        (connectRetryCount < 5)) {
                    connectRetryCount++;
                    resolverHandler.sendEmptyMessageDelayed(MSG_CONNECT_RETRY, 3000);
                } else {
                    connectRetryCount = 0;
                    cancelled = true;
                }
            }
        });
    }

    /**
     * Stops the ARP timer and task, drops pending connect retries, unregisters the receiver and
     * clears connected. run calls it once on each exit path that ends before the socket exchange.
     */
    private void cancelResolution() {
        LogUtil.log(1, DEBUG, TAG, "quitByCancel()");

        if (arpTimer != null) {
            arpTimer.cancel();
            arpTimer = null;
        }

        if (arpTask != null) {
            arpTask.cancel();
            arpTask = null;
        }

        resolverHandler.removeMessages(MSG_CONNECT_RETRY);

        context.unregisterReceiver(wifiP2pReceiver);

        connected = false;
    }

    /**
     * Cancels a connect negotiation still in progress; used only when stopping before the
     * connection is up.
     */
    private void cancelConnection() {
        LogUtil.log(1, DEBUG, TAG, "cacelConnection");

        wifiP2pManager.cancelConnect(wifiP2pChannel, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {
                LogUtil.log(1, DEBUG, TAG, "p2p device connection is canceled!");
            }

            @Override
            public void onFailure(int reason) {
                LogUtil.log(0, DEBUG, TAG, "Faield to cancel p2p device connection! reason: " + reason);
            }
        });
    }

    /**
     * Removes the formed P2P group, which disconnects the peer. The receiver then sees the drop.
     */
    private void disconnectGroup() {
        LogUtil.log(1, DEBUG, TAG, "disconnect()");

        wifiP2pManager.removeGroup(wifiP2pChannel, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {
                LogUtil.log(1, DEBUG, TAG, "p2p device is disconnected!");
            }

            @Override
            public void onFailure(int reason) {
                LogUtil.log(0, DEBUG, TAG, "Faield to disconnect p2p device! reason: " + reason);
            }
        });
    }

    /**
     * Replaces newlines with commas so the group fits on one log line; null gives the text "null".
     */
    private static String groupToString(WifiP2pGroup group) {
        return (group != null) ? group.toString().replace('\n', ',') : "null";
    }
}
