package com.jaldetor.lib.remote.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.jaldetor.lib.remote.thread.RemoteController;
import com.jaldetor.lib.remote.type.RemoteDevice;
import com.jaldetor.stubs.remote.RemoteHandheld;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Discovery and connection over Wi-Fi P2P. The host (Robolectric's P2P shadow and P2pHost) reports the peers,
 * the connection and the group with the handheld as owner at 127.0.0.1, where the remote-handheld
 * stand-in listens on the P2P service port.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = P2pHost.class)
public class WifiP2pRemoteServiceTest {
    /**
     * One handheld per test instance; tearDown closes it.
     */
    private final RemoteHandheld handheld = new RemoteHandheld("RH-711");
    /**
     * Stays null in the connection test, which drives RemoteController without a service.
     */
    private ServiceController<WifiP2pRemoteService> controller;

    @After
    public void tearDown() throws Exception {
        if (controller != null) {
            controller.destroy();
        }
        handheld.close();
    }

    /**
     * Status AVAILABLE: the peer is in range and neither invited nor connected.
     */
    private static WifiP2pDevice peer(String name, String address) {
        WifiP2pDevice device = new WifiP2pDevice();
        device.deviceName = name;
        device.deviceAddress = address;
        device.status = WifiP2pDevice.AVAILABLE;
        return device;
    }

    /** The group with the handheld as owner at 127.0.0.1, and the broadcast that reports it. */
    private static Intent formGroup(WifiP2pDevice device) throws Exception {
        WifiP2pGroup group = new WifiP2pGroup();
        group.setOwner(device);
        WifiP2pInfo info = new WifiP2pInfo();
        info.groupFormed = true;
        // Loopback, so a connection to the group owner reaches the handheld's listener on this
        // machine.
        info.groupOwnerAddress = InetAddress.getByName("127.0.0.1");
        // Written to P2pHost too, so requestGroupInfo and requestConnectionInfo answer with the
        // same group and info that the broadcast carries.
        P2pHost.group = group;
        P2pHost.connectionInfo = info;
        // A connected TYPE_WIFI_P2P NetworkInfo, the state the connection-changed broadcast
        // reports.
        NetworkInfo network = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI_P2P, 0, true, NetworkInfo.State.CONNECTED);
        return new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_NETWORK_INFO, network)
                .putExtra(WifiP2pManager.EXTRA_WIFI_P2P_GROUP, group)
                .putExtra(WifiP2pManager.EXTRA_WIFI_P2P_INFO, info);
    }

    /** A connection over Wi-Fi P2P: RemoteController joins the group and exchanges packets. */
    @Test
    public void controllerExchangesPacketsOverP2p() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Granted before the controller or service starts.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The port the client connects to on the group owner.
        handheld.listen(7777);
        WifiP2pDevice device = peer("RH-711", "02:00:00:00:00:11");
        Intent connected = formGroup(device);
        // Only the handheld is in range, copied into an ArrayList for WifiP2pDeviceList's
        // constructor.
        P2pHost.peers = new WifiP2pDeviceList(new ArrayList<>(List.of(device)));

        // The 2000 passed here is the only timeout the controller is given in this test.
        RemoteController remote = RemoteController.getOrCreate(app, RemoteDevice.makeWifiP2pDevice(device), 2000);
        try {
            assertTrue(remote.startController2());
            // The loop ends on connection or after 15 s; a timeout is not asserted here and shows
            // up in the checks that follow.
            long end = System.currentTimeMillis() + 15000;
            while (!remote.isConnected() && System.currentTimeMillis() < end) {
                // The client finds the peer, then joins its group; the host reports both.
                app.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_DISCOVERY_CHANGED_ACTION)
                        .putExtra(WifiP2pManager.EXTRA_DISCOVERY_STATE, WifiP2pManager.WIFI_P2P_DISCOVERY_STARTED));
                app.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION));
                app.sendBroadcast(connected);
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            assertTrue(remote.isRemoteDeviceConnectable2());
            assertTrue(remote.setRemoteDeviceSoundState(false));
            // The sound command reached the handheld over the P2P socket and changed its state.
            assertFalse(handheld.sound);
        } finally {
            // The finally block stops the controller and calls releaseIfUnused even when an
            // assertion fails.
            remote.stopController2();
            remote.releaseIfUnused();
        }
    }

    @Test
    public void peerWithAcceptedNameIsResolvedToItsDetail() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        handheld.listen(7777);
        WifiP2pDevice device = peer("RH-711", "02:00:00:00:00:11");
        // The printer comes first, so the resolver has to pass over a peer with another name
        // before it finds the handheld.
        ArrayList<WifiP2pDevice> inRange = new ArrayList<>(List.of(peer("Printer", "02:00:00:00:00:22"), device));
        P2pHost.peers = new WifiP2pDeviceList(inRange);

        List<Message> messages = new ArrayList<>();
        Handler handler = new Handler(Looper.getMainLooper(), m -> messages.add(Message.obtain(m)));
        controller = Robolectric.buildService(WifiP2pRemoteService.class).create();
        WifiP2pRemoteService service = ((WifiP2pRemoteService.LocalBinder) controller.get().onBind(new Intent())).getService(handler);
        // The group is formed before the scan, so P2pHost answers group and connection queries
        // from the start.
        Intent connected = formGroup(device);
        service.startRemoteDeviceScan(10000);
        app.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_DISCOVERY_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_DISCOVERY_STATE, WifiP2pManager.WIFI_P2P_DISCOVERY_STARTED));
        // The peers-changed broadcast makes the service ask P2pHost for the list set above.
        app.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION));

        long end = System.currentTimeMillis() + 15000;
        // 54 is the last expected message, so waiting for it covers the whole sequence.
        while (messages.stream().noneMatch(m -> m.what == 54) && System.currentTimeMillis() < end) {
            // The link comes up once the resolver has asked for it; the host reports it until then.
            app.sendBroadcast(connected);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // Messages with what 51 are dropped before comparing, so their number and position do not
        // matter; the rest must be exactly 50, 52, 54.
        assertEquals(List.of(50, 52, 54), messages.stream().map(m -> m.what).filter(w -> w != 51).toList());
        assertEquals(device, messages.get(1).obj);
        RemoteDevice.Detail detail = (RemoteDevice.Detail) messages.get(2).obj;
        assertEquals("RH-711", detail.mModel);
        // The detail's MAC address is the peer's deviceAddress.
        assertEquals(device.deviceAddress, detail.mMacAddress);
    }
}
