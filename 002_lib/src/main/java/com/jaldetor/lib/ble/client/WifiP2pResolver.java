/*
 * Connects to one Wi-Fi P2P peer, finds its IP address and fetches its device detail over TCP, all
 * from run on its own thread. run registers a broadcast receiver and requests a push-button
 * connection. It then polls every 100 ms, waiting in turn for a connection, for group info and for
 * the peer address. The address comes from a timer-driven ArpTask when this device owns the group,
 * or else from a background lookup of the group owner address. It then opens a socket on PORT and
 * sends command 0, and onPacket drives the rest. Flags written by callbacks on other threads end
 * each wait.
 */
package com.jaldetor.lib.ble.client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.WpsInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.jaldetor.lib.codec.AddressResolver;
import com.jaldetor.lib.handler.PacketHandler;
import com.jaldetor.lib.remote.type.Packet;
import com.jaldetor.lib.remote.type.RemoteDevice;
import com.jaldetor.lib.util.LogUtil;
import com.jaldetor.lib.util.SysUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Timer;
import java.util.TimerTask;

public class WifiP2pResolver extends Thread implements PacketHandler.PacketCallback {
    private static final String TAG = "WifiP2pRemoteDeviceResolver";
    private static final boolean DEBUG = false;

    private Context context;
    private Handler handler;
    private WifiP2pDevice device;
    private Socket socket;
    private WifiP2pManager wifiP2pManager;
    private WifiP2pManager.Channel channel;
    private PacketHandler messageDispatcher;
    private String ipAddress;
    private InputStream inputStream;
    private OutputStream outputStream;
    private RemoteDevice.Detail detail;
    /**
     * Created only when this device owns the group; ArpTask cancels it on success or after too
     * many failures.
     */
    private Timer timer;
    private String interfaceName;
    private static final int MAX_RETRIES = 60;
    private final int PORT = 7777;
    /**
     * Counts failed ArpTask attempts; at one attempt per 1000 ms, lookups stop after about a
     * minute of failures, leaving addressResolved false so run keeps waiting until cancelled or
     * finished.
     */
    private int retryCount = 0;
    private boolean connected = false;
    private WifiP2pGroup group;
    private boolean groupReceived = false;
    private boolean addressResolved = false;
    /**
     * Ends every wait loop and the socket read loop; set by the cancel paths in run, by the
     * receiver when P2P is disabled or the connection drops, and by onPacket once the status reply
     * is handled.
     */
    private boolean finished = false;
    private boolean cancelled = false;

    public interface IpAddressListener {
        void onIpAddressResolved(String address);
    }

    /**
     * Calls getHostName off the resolver thread because it may query the network; AsyncTask runs
     * onPostExecute on the main thread, which then hands the result to the listener.
     */
    private static class AddressLookupTask extends AsyncTask<InetAddress, Void, String> {

        private IpAddressListener listener;

        AddressLookupTask(IpAddressListener listener) {
            this.listener = listener;
        }

        @Override
        protected String doInBackground(InetAddress... params) {
            return params[0].getHostName();
        }

        @Override
        protected void onPostExecute(String address) {
            if (listener != null) {
                listener.onIpAddressResolved(address);
            }
        }
    }

    /**
     * Releases the third wait loop in run; the stored name is later used as the socket host.
     */
    private IpAddressListener addressListener = new IpAddressListener() {
        @Override
        public void onIpAddressResolved(String address) {
            LogUtil.log(1, DEBUG, TAG, "onIpAddressResolveDone() address=" + address);
            ipAddress = address;
            addressResolved = true;
        }
    };

    /**
     * Initializes its own channel on the main looper, so manager callbacks arrive on the main
     * thread while run polls the flags they set.
     */
    public WifiP2pResolver(Context context, WifiP2pDevice device, Handler handler) {
        this.context = context;
        this.handler = handler;
        this.device = device;
        this.messageDispatcher = new PacketHandler(handler);
        this.wifiP2pManager = (WifiP2pManager)context.getSystemService(Context.WIFI_P2P_SERVICE);
        this.channel = wifiP2pManager.initialize(context, Looper.getMainLooper(), null);
    }

    /**
     * Reuses a manager and channel supplied by the caller instead of initializing a new channel.
     */
    public WifiP2pResolver(Context context, WifiP2pDevice device, Handler handler, WifiP2pManager wifiP2pManager, WifiP2pManager.Channel channel) {
        this.context = context;
        this.handler = handler;
        this.device = device;
        this.messageDispatcher = new PacketHandler(handler);
        this.wifiP2pManager = wifiP2pManager;
        this.channel = channel;
    }

    /**
     * Called from run, so it sees cancel or an interrupt of the resolver thread.
     */
    private boolean isCancelled() {
        return cancelled || Thread.currentThread().isInterrupted();
    }

    /**
     * Used only while the connection is still pending; after connecting, run calls disconnect to
     * remove the group instead.
     */
    private void cancelConnection() {
        LogUtil.log(1, DEBUG, TAG, "cacelConnection");
        wifiP2pManager.cancelConnect(channel, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {
                LogUtil.log(1, DEBUG, TAG, "p2p device connection is canceled!");
            }

            @Override
            public void onFailure(int i) {
                LogUtil.log(0, DEBUG, TAG, "Faield to cancel p2p device connection! reason: " + i);
            }
        });
    }

    private void disconnect() {
        LogUtil.log(1, DEBUG, TAG, "disconnect");
        wifiP2pManager.removeGroup(channel, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {
                LogUtil.log(1, DEBUG, TAG, "p2p device is disconnected!");
            }

            @Override
            public void onFailure(int i) {
                LogUtil.log(0, DEBUG, TAG, "Faield to disconnect p2p device! reason: " + i);
            }
        });
    }

    private static String groupToString(WifiP2pGroup g) {
        return (g!=null)? g.toString().replace('\n', ',') : "null";
    }

    /**
     * Only sets a flag; run notices it at its next 100 ms poll or between socket reads.
     */
    public void cancel() {
        cancelled = true;
    }

    @Override
    public void onPacket(Packet packet) {
        // Requests are ignored; replies are told apart by the command they answer.
        if (!packet.isResponse()) {
            return;
        }

        int cmd = packet.getPreviousCmd();
        if (cmd == 0) {

            LogUtil.log(1, DEBUG, TAG, "Received device information.");

            // The reply to command 0 creates detail, then command 1 is sent on the same socket to
            // ask for status.
            detail = RemoteDevice.parseFrom(packet.getData());

            Packet reqStatus = Packet.ofCommand(1, null);
            try {
                outputStream.write(reqStatus.toBytes());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        else if (cmd == 1) {
            LogUtil.log(1, DEBUG, TAG, "Received device status.");

            // Relies on the command 0 reply having arrived first, since detail is created there.
            // Status takes the first two data bytes, and the result is posted as message 54.
            detail.mAddress = ipAddress;
            detail.mMacAddress = device.deviceAddress;
            detail.mBarcodeStatus = packet.getData()[0];
            detail.mRfidStatus = packet.getData()[1];

            handler.obtainMessage(54, detail).sendToTarget();

            // Ends the read loop in run, which then closes the streams and removes the group.
            finished = true;
        }
    }

    @Override
    public void run() {

        LogUtil.log(1, DEBUG, TAG, "Start");

        // Each missing dependency returns before the receiver is registered, so these paths need
        // no unregister.
        if (device == null) {
            LogUtil.log(0, DEBUG, TAG, "WiFi P2P device is null!");
            return;
        }

        if (wifiP2pManager == null) {
            LogUtil.log(0, DEBUG, TAG, "WiFi P2P Manager is null!");
            return;
        }

        if (channel == null) {
            LogUtil.log(0, DEBUG, TAG, "WiFi P2P Channel is null!");
            return;
        }

        if (handler == null) {
            LogUtil.log(0, DEBUG, TAG, "Handler is null!");
            return;
        }

        final IntentFilter filter = new IntentFilter();
        filter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
        filter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
        filter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);

        // From here on, every return path unregisters this receiver.
        context.registerReceiver(receiver, filter);

        LogUtil.log(1, DEBUG, TAG, "Start making p2p connection...");

        WifiP2pConfig config = new WifiP2pConfig();
        config.deviceAddress = device.deviceAddress;
        // Push-button setup, so the request carries no PIN.
        config.wps.setup = WpsInfo.PBC;

        wifiP2pManager.connect(channel, config, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {
                LogUtil.log(0, DEBUG, TAG, "Requesting of p2p connection success.");
            }

            @Override
            public void onFailure(int i) {
                LogUtil.log(0, DEBUG, TAG, "Failed to request p2p connection! reason: " + i);
            }
        });

        LogUtil.log(1, DEBUG, TAG, "Wait for p2p connection establishment...");

        // connected is set by the receiver on a connected broadcast; finished may also come from
        // the receiver if P2P is disabled, and both cases leave through the check below, which
        // logs it as a cancel.
        while (!connected && !finished) {
            if (isCancelled()) {
                finished = true;
                cancelConnection();
                break;
            }
            SysUtil.sleep(100);
        }

        if (finished) {
            LogUtil.log(1, DEBUG, TAG, "Stop by cancel.");
            context.unregisterReceiver(receiver);
            return;
        }

        LogUtil.log(1, DEBUG,  TAG, "Requesting group information...");

        // The listener may deliver a null group; groupReceived is still raised so run can stop at
        // the null check below.
        wifiP2pManager.requestGroupInfo(channel, new WifiP2pManager.GroupInfoListener() {
            @Override
            public void onGroupInfoAvailable(WifiP2pGroup group) {
                LogUtil.log(1, DEBUG, TAG, "Received group info: " + groupToString(group));
                WifiP2pResolver.this.group = group;
                groupReceived = true;
            }
        });

        LogUtil.log(1, DEBUG, TAG, "Wait for group information...");

        while (!groupReceived && !finished) {
            if (isCancelled()) {
                finished = true;
                disconnect();
                break;
            }
            SysUtil.sleep(100);
        }

        if (finished) {
            LogUtil.log(1, DEBUG, TAG, "Stop by cancel.");
            context.unregisterReceiver(receiver);
            return;
        }

        if (group == null) {
            LogUtil.log(1, DEBUG, TAG, "Stop by null p2p group.");
            context.unregisterReceiver(receiver);
            return;
        }

        LogUtil.log(1, DEBUG, TAG, "Resolving p2p device ip address.");

        // As group owner, groupOwnerAddress would be this device's own address, so ArpTask polls
        // the group interface instead, first after 10 ms and then every second.
        if (group.isGroupOwner()) {
            LogUtil.log(1, DEBUG, TAG, "We are group owner... Start ARP process...");

            interfaceName = group.getInterface();

            timer = new Timer();
            ArpTask task = new ArpTask();
            timer.scheduleAtFixedRate(task, 10, 1000);
        }
        else {
            LogUtil.log(1, DEBUG, TAG, "We are client... Requesting connection information...");

            // As client, the group owner is the peer; if info is null or the group isn't formed,
            // nothing sets addressResolved and run waits until cancelled or finished.
            wifiP2pManager.requestConnectionInfo(channel, new WifiP2pManager.ConnectionInfoListener() {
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
                    // Only logged; the lookup still goes ahead with groupOwnerAddress.
                    if (info.isGroupOwner) {
                        LogUtil.log(1, DEBUG, TAG, "Group owner?");
                    }

                    new AddressLookupTask(addressListener).execute(info.groupOwnerAddress);
                }
            });
        }

        LogUtil.log(1, DEBUG, TAG, "Waiting for p2p device ip address");

        while (!addressResolved && !finished) {
            if (isCancelled()) {
                finished = true;
                disconnect();
                break;
            }
            SysUtil.sleep(100);
        }

        if (finished) {
            LogUtil.log(1, DEBUG, TAG, "Stop by cancel.");
            context.unregisterReceiver(receiver);
            return;
        }

        LogUtil.log(1, DEBUG, TAG, "Making a socket...");

        try {
            // ipAddress holds either a host name from the lookup or an address string from
            // ArpTask; Socket accepts both.
            socket = new Socket(ipAddress, PORT);
        } catch (IOException e) {
            e.printStackTrace();
            LogUtil.log(0, DEBUG, TAG, "Socket I/O error!");
            socket = null;
        }

        if (socket == null) {
            LogUtil.log(0, DEBUG, TAG, "Failed to create a socket!");
            disconnect();
            context.unregisterReceiver(receiver);
            return;
        }


        try {

            LogUtil.log(1, DEBUG, TAG, "Connecting to server[" + ipAddress + ", " + PORT + "]...");

            inputStream = socket.getInputStream();
            outputStream = socket.getOutputStream();

            byte[] readBuf = new byte[16384];
            int read;

            // Starts the exchange; onPacket sends the follow-up request from inside
            // handlePacketWithCallback on this thread.
            Packet reqDevInfo = Packet.ofCommand(0, null);
            outputStream.write(reqDevInfo.toBytes());

            while (!finished) {
                if (isCancelled()) {
                    break;
                }

                read = inputStream.read(readBuf);
                if (read == -1) {
                    LogUtil.log(1, DEBUG, TAG, "Socket closed!");
                    break;
                }
                if (read > 0) {
                    LogUtil.log(1, DEBUG, TAG, "read " + read + " bytes from " + ipAddress + "(port:" + PORT + ")");

                    // The dispatcher may call onPacket for this chunk, and onPacket can set
                    // finished, which the loop checks before the next read.
                    messageDispatcher.handlePacketWithCallback(readBuf, read, this);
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

        // Every exit after the socket was made removes the group and unregisters the receiver,
        // whether the detail was delivered or not.
        disconnect();
        context.unregisterReceiver(receiver);

        LogUtil.log(1, DEBUG, TAG, "Stop");
    }

    public String getIpAddress() {
        return ipAddress;
    }


    // Ends the resolving when Wi-Fi P2P is disabled or an established connection drops.
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            LogUtil.log(1, DEBUG, TAG, "onReceive: action=" + action);
            if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(action)) {
                // A missing extra defaults to disabled, so it also ends the run.
                int wifiP2pState = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, WifiP2pManager.WIFI_P2P_STATE_DISABLED);
                LogUtil.log(1, DEBUG, TAG, "wifiP2pState=" + wifiP2pState);
                switch (wifiP2pState) {
                    case WifiP2pManager.WIFI_P2P_STATE_DISABLED:
                        finished = true;
                        break;
                }
            }
            else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {
                NetworkInfo networkInfo = (NetworkInfo) intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);
                LogUtil.log(1, DEBUG, TAG, "isConnected=" + networkInfo.isConnected() + " detailed state=" + networkInfo.getDetailedState());
                if (networkInfo.isConnected()) {
                    connected = true;
                }
                else {
                    // A not-connected broadcast before the first connection is ignored while the
                    // link forms; only a drop after connecting sets finished.
                    if (connected) {
                        finished = true;
                    }
                }
            }
            else if (WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION.equals(action)) {
                WifiP2pDevice thisDevice = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE);
                LogUtil.log(1, DEBUG, TAG, "onReceive: WiFiP2P Device: " + thisDevice.deviceName + "(" + thisDevice.deviceAddress + "), Status=" + thisDevice.status);
            }
        }
    };

    // Looks up the peer address on the group interface, giving up after MAX_RETRIES attempts.
    class ArpTask extends TimerTask {
        @Override
        public void run() {
            AddressResolver resolver = new AddressResolver();
            // A null result means no address yet, and each such attempt counts toward MAX_RETRIES.
            String address = resolver.resolve(interfaceName);
            if (address == null) {
                LogUtil.log(1, DEBUG, TAG, "retry:" + retryCount);
                // Pre-increment: with MAX_RETRIES at 60, the timer stops on the 61st failed
                // attempt and addressResolved stays false.
                if (++retryCount > MAX_RETRIES) {
                    timer.cancel();
                }
            }
            else {
                // Stops further lookups, then stores the address before raising addressResolved,
                // which run waits on.
                timer.cancel();
                ipAddress = address;
                addressResolved = true;
            }
        }
    }
}
