/*
 * Runs on its own thread to reach one given Wi-Fi Direct peer, learn the server's IP address and
 * stream bytes to it over TCP port 7777. run() moves through fixed stages (discover the target,
 * connect, fetch group info, resolve the address, open the socket, pump data), and each waiting
 * stage is a 100 ms polling loop on volatile flags. Those flags are set by the broadcast receiver
 * and by WifiP2pManager callbacks running on a private HandlerThread, or by an ARP timer thread.
 * While streaming, a ReceiverThread hands incoming socket bytes to a PacketHandler, and the client
 * thread copies bytes from the pipe to the socket. requestStop() or an interrupt makes any stage
 * unwind and clean up.
 */
package com.jaldetor.lib.remote.thread;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WpsInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.v4.app.ActivityCompat;

import com.jaldetor.lib.remote.codec.ArpReader;
import com.jaldetor.lib.remote.handler.PacketHandler;
import com.jaldetor.lib.util.LogUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class WifiP2pRemoteClient extends Thread implements Runnable {
    private static final boolean LOG_ENABLED = true;
    private static final String TAG = "WifiP2pRemoteClient";

    /**
     * ARP scan attempts allowed before giving up; the scan runs once per second, so this bounds
     * the group-owner wait to roughly one minute.
     */
    private static final int MAX_RETRY_COUNT = 60;
    private static final int SERVER_PORT = 7777;

    /**
     * Resolves a host name off the calling thread: only the first InetAddress argument is used,
     * and AsyncTask delivers the result to the listener on the main thread, skipping the call when
     * the listener is null.
     */
    private static class HostNameResolveTask extends AsyncTask<InetAddress, Void, String> {
        private final AddressResolveListener callback;

        HostNameResolveTask(AddressResolveListener callback) {
            this.callback = callback;
        }

        protected String doInBackground(InetAddress... ipAddress) {
            String address = ipAddress[0].getHostName();
            return address;
        }

        protected void onPostExecute(String address) {
            if (callback != null) {
                callback.onAddressResolved(address);
            }
        }
    }

    public interface AddressResolveListener {
        void onAddressResolved(String address);
    }

    private final Context context;
    private final Handler handler;
    private final WifiP2pDevice targetDevice;
    private final PipedInputStream inputPipe;
    private OutputStream socketOutput;
    private Thread receiverThread;
    /**
     * Passed unchanged to PacketHandler.setHeartbeatInterval in the receiver thread.
     */
    private final int mode;

    private WifiP2pManager.Channel channel;
    private WifiP2pManager p2pManager;

    /**
     * Updated only by the broadcast receiver from WIFI_P2P_DISCOVERY_CHANGED_ACTION; peer-change
     * broadcasts are acted on only while this equals WIFI_P2P_DISCOVERY_STARTED.
     */
    private int discoveryState = WifiP2pManager.WIFI_P2P_DISCOVERY_STOPPED;

    private Timer arpTimer;
    private ArpScanTask arpTask;
    private String interfaceName;
    private int retryCount = 0;

    // Information from p2p
    private volatile boolean targetDiscovered = false;
    /**
     * Set to true only by the receiver when a connection broadcast reports isConnected(); nothing
     * shown resets it to false.
     */
    private volatile boolean connected = false;
    private volatile boolean groupInfoReceived = false;
    private volatile boolean addressResolved = false;

    /**
     * Written by the group-info callback on the p2p handler thread and read by the client thread,
     * hence volatile; may be null if the framework reports no group.
     */
    private volatile WifiP2pGroup mGroup;
    private volatile String hostAddress;

    // State flags
    private volatile boolean cancelled = false;
    /**
     * Polled by both threads through isStopped(); setting it does not unblock a pending stream
     * read, so the effect is seen at the next 100 ms poll or the next completed read.
     */
    private volatile boolean stopRequested = false;

    public WifiP2pRemoteClient(Context context, WifiP2pDevice device,
                               PipedInputStream inputStream, Handler handler, int mode) {
        this.context = context;
        this.handler = handler;
        this.targetDevice = device;
        this.inputPipe = inputStream;
        this.mode = mode;
    }

    /**
     * Asks both loops to finish; the run() stages then take their cancel paths, and once streaming
     * has begun the send loop ends and the socket is closed.
     */
    public void requestStop() {
        stopRequested = true;
    }

    /**
     * Thread.currentThread() is whichever thread calls this, so the receiver thread checks its own
     * interrupt flag and the client thread checks its own, while stopRequested is shared by both.
     */
    private boolean isStopped() {
        return stopRequested || Thread.currentThread().isInterrupted();
    }

    /**
     * Reads the socket until end of stream, an I/O error or a stop, then interrupts the client
     * thread so its send loop ends too.
     */
    private class ReceiverThread extends Thread {
        private final Thread parentThread;
        private final InputStream socketInput;
        private final PacketHandler dataHandler;

        public ReceiverThread(Thread parent, InputStream input, Handler handler) {
            this.parentThread = parent;
            this.socketInput = input;
            this.dataHandler = new PacketHandler(handler);
        }

        @Override
        public void run() {
            LogUtil.log(1, LOG_ENABLED, TAG, "Start receiver thread.");

            if (this.socketInput == null) {
                LogUtil.log(0, LOG_ENABLED, TAG, "Input Stream is null!");
                return;
            }

            if (WifiP2pRemoteClient.this.handler == null) {
                LogUtil.log(0, LOG_ENABLED, TAG, "Handler is null!");
                return;
            }

            dataHandler.setHeartbeatInterval(mode);

            int sizeByteStream;

            byte[] dataStream = new byte[16384];

            try {
                while (!isStopped()) {
                    // Blocks until data arrives; an interrupt does not wake this read, but closing
                    // the socket from the client thread makes it throw, which is how shutdown
                    // reaches this loop.
                    sizeByteStream = this.socketInput.read(dataStream);

                    if (sizeByteStream == -1) {
                        LogUtil.log(1, LOG_ENABLED, TAG, "Socket closed!");
                        break;
                    } else if (sizeByteStream > 0) {
                        dataHandler.handlePacket(dataStream, sizeByteStream);
                    }
                }

                this.socketInput.close();
            } catch (IOException e) {
                LogUtil.log(0, LOG_ENABLED, TAG, "Socket I/O error!");
            }

            dataHandler.stopHeartbeat();
            dataHandler.stopBuffering();

            // parentThread is the WifiP2pRemoteClient thread; interrupting it makes a blocked
            // PipedInputStream.read throw InterruptedIOException, or makes the next isStopped()
            // check true, so the sender stops when the remote side goes away.
            if (!this.parentThread.isInterrupted()) {
                this.parentThread.interrupt();
            }

            LogUtil.log(1, LOG_ENABLED, TAG, "Stop receiver thread.");
        }
    }

    @Override
    public void run() {
        LogUtil.log(1, LOG_ENABLED, TAG, "Start");

        if (this.targetDevice == null) {
            LogUtil.log(0, LOG_ENABLED, TAG, "WiFi P2P device is null!");
            return;
        }

        if (this.handler == null) {
            LogUtil.log(0, LOG_ENABLED, TAG, "Handler is null!");
            return;
        }

        // Early returns before the receiver is registered need no cleanup; every return after
        // registerReceiver below quits the handler thread and unregisters the receiver.
        WifiManager wifiManager = (WifiManager) this.context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null) {
            LogUtil.log(0, LOG_ENABLED, TAG, "WiFi Manager is null!");
            return;
        }

        p2pManager = (WifiP2pManager) context.getSystemService(Context.WIFI_P2P_SERVICE);
        if (p2pManager == null) {
            LogUtil.log(0, LOG_ENABLED, TAG, "WiFi P2P Manager is null!");
            return;
        }

        // Channel callbacks and broadcasts are delivered on this dedicated looper, so the polling
        // loops on this thread never block them.
        HandlerThread p2pHandlerThread = new HandlerThread("p2p_channel");
        p2pHandlerThread.start();

        channel = p2pManager.initialize(context, p2pHandlerThread.getLooper(), new WifiP2pManager.ChannelListener() {
            @Override
            public void onChannelDisconnected() {
                LogUtil.log(3, LOG_ENABLED, TAG, "P2P channel disconnected!");
            }
        });
        if (channel == null) {
            LogUtil.log(0, LOG_ENABLED, TAG, "WiFi P2P Channel is null!");
            p2pHandlerThread.quitSafely();
            return;
        }

        Handler wiFiP2pHandler = new Handler(p2pHandlerThread.getLooper());

        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
        filter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
        filter.addAction(WifiP2pManager.WIFI_P2P_DISCOVERY_CHANGED_ACTION);
        filter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
        filter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);

        // Passing wiFiP2pHandler makes onReceive run on the p2p looper rather than the main
        // thread.
        this.context.registerReceiver(wifiP2pReceiver, filter, null, wiFiP2pHandler);

        LogUtil.log(1, LOG_ENABLED, TAG, "Start discover target p2p device...");
        startPeerDiscovery();
        // No timeout: discovery waits until requestPeerList sees a matching peer or a stop is
        // requested.
        while (!targetDiscovered) {
            if (isStopped()) {
                cancelled = true;
                break;
            }

            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
                // Restores the interrupt flag cleared by sleep() so the next isStopped() check
                // sees it and takes the cancel path; the same pattern repeats in each wait loop.
                Thread.currentThread().interrupt();
            }
        }

        // Cleanup if cancelled
        if (cancelled) {
            LogUtil.log(1, LOG_ENABLED, TAG, "Stop by cancel.");
            p2pHandlerThread.quitSafely();
            this.context.unregisterReceiver(wifiP2pReceiver);
            return;
        }

        LogUtil.log(1, LOG_ENABLED, TAG, "Start making p2p connection...");
        WifiP2pConfig wifiConfig = new WifiP2pConfig();
        wifiConfig.deviceAddress = this.targetDevice.deviceAddress;
        // Push-button WPS configuration; the peer is addressed by its MAC from targetDevice.
        wifiConfig.wps.setup = WpsInfo.PBC;

        if (ActivityCompat.checkSelfPermission(this.context, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            LogUtil.log(0, LOG_ENABLED, TAG, "Stop by permission error.");
            p2pHandlerThread.quitSafely();
            this.context.unregisterReceiver(wifiP2pReceiver);
            return;
        }

        p2pManager.connect(channel, wifiConfig, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {
                LogUtil.log(3, LOG_ENABLED, TAG, "Requesting of p2p connection success.");
            }

            @Override
            public void onFailure(int reason) {
                LogUtil.log(0, LOG_ENABLED, TAG, "Failed to request p2p connection! reason: " + reason);
                // Runs on the p2p looper; the wait loop below reads this volatile flag and exits
                // through the cancel cleanup.
                cancelled = true;
            }
        });

        LogUtil.log(1, LOG_ENABLED, TAG, "Wait for p2p connection establishment...");
        while (!connected && !cancelled) {
            if (isStopped()) {
                cancelled = true;
                // Before a group exists, the pending negotiation is aborted with cancelConnect;
                // later stages use disconnect(), which removes the formed group instead.
                cancelConnection();
                continue;
            }

            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
                Thread.currentThread().interrupt();
            }
        }

        // Cleanup if cancelled
        if (cancelled) {
            LogUtil.log(1, LOG_ENABLED, TAG, "Stop by cancel.");
            p2pHandlerThread.quitSafely();
            this.context.unregisterReceiver(wifiP2pReceiver);
            return;
        }

        LogUtil.log(1, LOG_ENABLED, TAG, "Requesting group information...");
        // The result arrives asynchronously on the p2p looper; the loop below polls
        // groupInfoReceived rather than mGroup because the group may legitimately be null.
        p2pManager.requestGroupInfo(channel, new WifiP2pManager.GroupInfoListener() {
            @Override
            public void onGroupInfoAvailable(WifiP2pGroup group) {
                LogUtil.log(1, LOG_ENABLED, TAG, "Received group info: " + groupToString(group));

                mGroup = group;
                groupInfoReceived = true;
            }
        });

        LogUtil.log(1, LOG_ENABLED, TAG, "Wait for group information...");
        while (!groupInfoReceived && !cancelled) {
            if (isStopped()) {
                cancelled = true;
                disconnect();
                continue;
            }

            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
                Thread.currentThread().interrupt();
            }
        }

        // Cleanup if cancelled
        if (cancelled) {
            LogUtil.log(1, LOG_ENABLED, TAG, "Stop by cancel.");
            p2pHandlerThread.quitSafely();
            this.context.unregisterReceiver(wifiP2pReceiver);
            return;
        }

        if (mGroup == null) {
            LogUtil.log(1, LOG_ENABLED, TAG, "Stop by null p2p group.");
            p2pHandlerThread.quitSafely();
            this.context.unregisterReceiver(wifiP2pReceiver);
            return;
        }

        // Wait until we got the host address
        // In GroupOwner: Run Timer
        // In Client: use ConnectionInfo
        if (mGroup.isGroupOwner()) {
            LogUtil.log(1, LOG_ENABLED, TAG, "We are group owner... Start ARP process...");
            // In case we are group owner, we need to scan ARP table.
            interfaceName = mGroup.getInterface();       // eg.p2p0
            arpTimer = new Timer();
            arpTask = new ArpScanTask();
            // First scan after 10 ms, then every 1000 ms, until ArpScanTask cancels the timer on
            // success or after too many misses.
            arpTimer.scheduleAtFixedRate(arpTask, 10, 1000);
        } else {
            LogUtil.log(1, LOG_ENABLED, TAG, "We are client... Requesting connection information...");
            // In case we are client, we just need to request Connection info.
            p2pManager.requestConnectionInfo(channel, new WifiP2pManager.ConnectionInfoListener() {
                @Override
                public void onConnectionInfoAvailable(WifiP2pInfo info) {

                    // Returning early here leaves addressResolved false with no retry, so the wait
                    // loop below continues until a stop is requested.
                    if (info == null) {
                        LogUtil.log(1, LOG_ENABLED, TAG, "info is null!");
                        return;
                    }

                    if (!info.groupFormed) {
                        LogUtil.log(1, LOG_ENABLED, TAG, "Group is not formed yet!");
                        return;
                    }

                    if (info.isGroupOwner) {
                        LogUtil.log(1, LOG_ENABLED, TAG, "Group owner?");
                    }

                    LogUtil.log(1, LOG_ENABLED, TAG, "Group owner adress: " + info.groupOwnerAddress);

                    // In case we are client, the group owner's address is the server address
                    hostAddress = info.groupOwnerAddress.getHostAddress();
                    addressResolved = true;
                }
            });
        }

        LogUtil.log(1, LOG_ENABLED, TAG, "Waiting for p2p device ip address");
        // Ends when either branch sets addressResolved, when ArpScanTask gives up by setting
        // cancelled, or on a stop request.
        while (!addressResolved && !cancelled) {
            if (isStopped()) {
                cancelled = true;
                disconnect();
                continue;
            }

            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
                Thread.currentThread().interrupt();
            }
        }

        // Cleanup if cancelled
        if (cancelled) {
            LogUtil.log(1, LOG_ENABLED, TAG, "Stop by cancel.");
            p2pHandlerThread.quitSafely();

            // Stops the ARP timer if the owner branch started it; on the client branch both fields
            // are still null.
            if (arpTimer != null) {
                arpTimer.cancel();
                arpTimer = null;
            }
            if (arpTask != null) {
                arpTask.cancel();
                arpTask = null;
            }
            this.context.unregisterReceiver(wifiP2pReceiver);
            return;
        }

        // We don't need to discover peers anymore. Stop it.
        stopPeerDiscovery();

        LogUtil.log(1, LOG_ENABLED, TAG, "Making a socket...");
        Socket clientSocket;
        try {
            // Blocks until the TCP connection is made or fails; on failure the p2p group is
            // removed because it was formed for this session only.
            clientSocket = new Socket(hostAddress, SERVER_PORT);
        } catch (IOException e) {
            e.printStackTrace();
            LogUtil.log(0, LOG_ENABLED, TAG, "Socket I/O error!");
            clientSocket = null;
        }

        if (clientSocket == null) {
            LogUtil.log(0, LOG_ENABLED, TAG, "Failed to create a socket!");
            disconnect();
            p2pHandlerThread.quitSafely();
            this.context.unregisterReceiver(wifiP2pReceiver);
            return;
        }

        try {
            LogUtil.log(1, LOG_ENABLED, TAG, "Connecting to server[" + hostAddress + ", " + SERVER_PORT + "]...");
            InputStream socketInput = clientSocket.getInputStream();
            socketOutput = clientSocket.getOutputStream();

            // Started before the send loop so replies are handled while data is being sent.
            this.receiverThread = new ReceiverThread(this, socketInput, this.handler);
            this.receiverThread.start();

            byte[] dataBuffer = new byte[16384];

            // Signals the owner's Handler that streaming has begun; message 101 below signals that
            // it has ended.
            this.handler.sendEmptyMessage(100);

            int readSize;
            // Sending packets until there is no more packets to send.
            while (!isStopped()) {
                readSize = inputPipe.read(dataBuffer);
                // -1 means the writing end of the pipe was closed, which is the normal way for the
                // producer to end the session.
                if (readSize == -1) {
                    LogUtil.log(1, LOG_ENABLED, TAG, "Stream pipe closed!");
                    break;
                } else if (readSize > 0) {
                    socketOutput.write(dataBuffer, 0, readSize);
                    LogUtil.log(1, LOG_ENABLED, TAG, "read " + readSize
                            + " bytes from " + hostAddress + "(" + this.targetDevice.deviceAddress + ")"
                            + "(port:" + SERVER_PORT + ")");
                }
            }
        } catch (IOException e) {
            LogUtil.log(0, LOG_ENABLED, TAG, "Socket I/O error!");
        }

        try {
            inputPipe.close();
            // Closing a socket's output stream closes the socket itself, which unblocks the
            // receiver thread's read so the join below can finish.
            socketOutput.close();
        } catch (IOException e) {
            LogUtil.log(0, LOG_ENABLED, TAG, "Failed to close streams!");
            e.printStackTrace();
        }

        this.handler.sendEmptyMessage(101);

        if (this.receiverThread.isAlive()) {
            // The interrupt alone does not unblock the socket read; it only makes the receiver
            // loop exit at its next isStopped() check.
            if (!this.receiverThread.isInterrupted()) {
                this.receiverThread.interrupt();
            }

            try {
                this.receiverThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        disconnect();
        p2pHandlerThread.quitSafely();
        this.context.unregisterReceiver(wifiP2pReceiver);

        LogUtil.log(1, LOG_ENABLED, TAG, "Stop");
    }

    /**
     * This class tries to find out ip address of the remote peer.
     * Find an ip address connected by Wi-Fi Direct
     */
    class ArpScanTask extends TimerTask {
        @Override
        public void run() {
            // Build arp table for reading.
            final ArpReader reader = new ArpReader();
            String address;
            // Build.VERSION_CODES.Q is API level 29; ArpReader offers a separate lookup for that
            // level and above.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                address = reader.findPeerAddressApi29(interfaceName);       // "p2p0"
            } else {
                address = reader.findPeerAddressLegacy(interfaceName);       // "p2p0"
            }

            if (address == null) {
                LogUtil.log(1, LOG_ENABLED, TAG, "retry:" + retryCount);
                // Pre-increment: the timer stops after the 61st failed scan, when retryCount goes
                // from 60 to 61, about 61 seconds after the first attempt.
                if (++retryCount > MAX_RETRY_COUNT) {
                    arpTimer.cancel();
                    cancelled = true;
                }
            } else {
                // Cancelling the timer stops future scans; this run finishes and publishes the
                // address before addressResolved releases the waiting loop.
                arpTimer.cancel();
                hostAddress = address;
                addressResolved = true;
            }
        }
    }

    /**
     * Start local Wifi P2P device to find peers
     * But this function do not create any connections.
     * We only create connection from the client device to server device.
     */
    public void startPeerDiscovery() {
        LogUtil.log(1, LOG_ENABLED, TAG, "startPeerDiscovery()");
        if (p2pManager == null) {
            LogUtil.log(1, LOG_ENABLED, TAG, "startPeerDiscovery() mP2pManager is null!");
            return;
        }

        if (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            LogUtil.log(1, LOG_ENABLED, TAG, "startPeerDiscovery() permission error!");
            return;
        }

        p2pManager.discoverPeers(channel,
                new WifiP2pManager.ActionListener() {
                    @Override
                    public void onSuccess() {
                        LogUtil.log(1, LOG_ENABLED, TAG, "discoverPeers.onSuccess() successfully started.");
                    }

                    @Override
                    public void onFailure(int reasonCode) {
                        LogUtil.log(1, LOG_ENABLED, TAG, "discoverPeers.onFailure() failed[" + reasonCode + "]!");
                    }
                });

        // discoverPeers is asynchronous, so this logs that the request was issued, not that
        // discovery is running; the outcome is reported only through the listener.
        LogUtil.log(1, LOG_ENABLED, TAG, "peer discovery started!");
    }

    /**
     * Stop peer discovery.
     */
    public void stopPeerDiscovery() {
        LogUtil.log(1, LOG_ENABLED, TAG, "stopPeerDiscovery()");
        if (p2pManager == null) {
            LogUtil.log(1, LOG_ENABLED, TAG, "stopPeerDiscovery() mP2pManager is null!");
            return;
        }

        p2pManager.stopPeerDiscovery(channel, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {
                LogUtil.log(1, LOG_ENABLED, TAG, "stopPeerDiscovery.onSuccess() successfully stopped.");
            }

            @Override
            public void onFailure(int reasonCode) {
                LogUtil.log(1, LOG_ENABLED, TAG, "stopPeerDiscovery.onFailure() failed[" + reasonCode + "]!");
            }
        });

        // Like the start call, this only issues the request; success or failure arrives later on
        // the p2p looper.
        LogUtil.log(1, LOG_ENABLED, TAG, "peer discovery stopped!");
    }

    /**
     * Cancel connection between server and client.
     */
    private void cancelConnection() {
        LogUtil.log(1, LOG_ENABLED, TAG, "cacelConnection");

        stopPeerDiscovery();

        p2pManager.cancelConnect(channel, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {
                LogUtil.log(1, LOG_ENABLED, TAG, "p2p device connection is canceled!");
            }

            @Override
            public void onFailure(int reason) {
                LogUtil.log(0, LOG_ENABLED, TAG, "Faield to cancel p2p device connection! reason: " + reason);
            }
        });
    }

    /**
     * Disconnect connection with remote peer.
     */
    private void disconnect() {
        LogUtil.log(1, LOG_ENABLED, TAG, "disconnect");

        stopPeerDiscovery();

        p2pManager.removeGroup(channel, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {
                LogUtil.log(1, LOG_ENABLED, TAG, "p2p device is disconnected!");
            }

            @Override
            public void onFailure(int reason) {
                LogUtil.log(0, LOG_ENABLED, TAG, "Faield to disconnect p2p device! reason: " + reason);
            }
        });
    }

    /**
     * Requests the current peer list and marks the target device as discovered when it is found.
     */
    public void requestPeerList() {
        // Invoked from the receiver on each peer-change broadcast while discovery is running, so
        // the list is checked repeatedly until the target appears.
        LogUtil.log(1, LOG_ENABLED, TAG, "getPeerList()");
        if (p2pManager == null) {
            LogUtil.log(1, LOG_ENABLED, TAG, "getPeerList: mP2pManager is null!");
            return;
        }

        if (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            LogUtil.log(1, LOG_ENABLED, TAG, "getPeerList() permission error!");
            return;
        }

        p2pManager.requestPeers(channel, new WifiP2pManager.PeerListListener() {
            @Override
            public void onPeersAvailable(WifiP2pDeviceList peers) {
                LogUtil.log(1, LOG_ENABLED, TAG, "peer list available![" + peers.getDeviceList().size() + "]");

                final List<WifiP2pDevice> refreshedPeers = new ArrayList<>(peers.getDeviceList());
                for (WifiP2pDevice p2pDevice : refreshedPeers) {
                    LogUtil.log(1, LOG_ENABLED, TAG, "peer[" + p2pDevice.deviceName + ", " + p2pDevice.deviceAddress + "]");
                    // Both the name and the MAC must match; for example, a peer with the same name
                    // but a different address is skipped.
                    if (targetDevice.deviceName.equals(p2pDevice.deviceName)
                            && targetDevice.deviceAddress.equals(p2pDevice.deviceAddress)) {
                        LogUtil.log(1, LOG_ENABLED, TAG, "Target device is discovered!");
                        targetDiscovered = true;
                        break;
                    }
                }
            }
        });
    }

    private static String groupToString(WifiP2pGroup group) {
        // Flattens the multi-line toString so the group fits in one log entry, and prints "null"
        // for a missing group.
        return (group != null) ? group.toString().replace('\n', ',') : "null";
    }

    /**
     * Stores a resolved address and releases the address wait loop in run() in the same way as the
     * client and ARP branches.
     */
    private final AddressResolveListener addressCallback = new AddressResolveListener() {
        @Override
        public void onAddressResolved(String address) {
            LogUtil.log(1, LOG_ENABLED, TAG, "onIpAddressResolveDone() address=" + address);
            hostAddress = address;
            addressResolved = true;
        }
    };

    private final BroadcastReceiver wifiP2pReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            LogUtil.log(1, LOG_ENABLED, TAG, "onReceive: action=" + action);
            if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(action)) {
                // Wifi P2P Activation state has changed
                int wifiP2pState = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, WifiP2pManager.WIFI_P2P_STATE_DISABLED);
                LogUtil.log(1, LOG_ENABLED, TAG, "wifiP2pState=" + wifiP2pState);
            } else if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action)) {
                // Peer list has changed
                if (discoveryState == WifiP2pManager.WIFI_P2P_DISCOVERY_STARTED) {
                    // Peer changes are ignored unless the last discovery broadcast reported
                    // STARTED, so no peer list is requested when discovery is stopped.
                    WifiP2pRemoteClient.this.requestPeerList();
                    LogUtil.log(1, LOG_ENABLED, TAG, "Peers changed! Start to get peer list.");
                }
            } else if (WifiP2pManager.WIFI_P2P_DISCOVERY_CHANGED_ACTION.equals(action)) {
                // Peer discovery flow has been changed. (started or stopped)
                discoveryState = intent.getIntExtra(WifiP2pManager.EXTRA_DISCOVERY_STATE, WifiP2pManager.WIFI_P2P_DISCOVERY_STOPPED);
                LogUtil.log(1, LOG_ENABLED, TAG, "discoveryState=" + discoveryState);
            } else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {
                // PeerDevice connection state has changed
                NetworkInfo networkInfo = intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);

                if (networkInfo != null) {
                    LogUtil.log(1, LOG_ENABLED, TAG, "connectionState=" + networkInfo.isConnected());
                    // A disconnect broadcast leaves connected unchanged; only the first connected
                    // report matters, to release the connection wait loop.
                    if (networkInfo.isConnected()) {
                        connected = true;
                    }
                }
            } else if (WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION.equals(action)) {
                // Local PeerDevice's attributes changed.
                WifiP2pDevice wifiP2pDevice = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE);
                if (wifiP2pDevice != null) {
                    LogUtil.log(1, LOG_ENABLED, TAG, "onReceive: WiFiP2P Device: " + wifiP2pDevice.deviceName
                            + "(" + wifiP2pDevice.deviceAddress + ")" + ", Status=" + wifiP2pDevice.status);
                }
            }
        }
    };
}
