/*
 * Robolectric shadow for WifiP2pManager that answers from three static fields the tests set.
 * Because the fields are static, every manager and channel sees the same peers, group and
 * connection info. Discovery, stopping and cancelling succeed at once. The request methods call
 * their listener synchronously on the calling thread, with the current field values. The fields
 * are volatile because the test thread writes them and other threads may read them.
 */
package com.jaldetor.lib.remote.service;

import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiP2pManager;

/**
 * The host's part of Wi-Fi P2P where Robolectric's shadow has none: peer discovery starts and
 * stops at once, the peer list is what the test puts in range, and every channel (the SDK opens
 * its own) sees the group and connection the test forms.
 */
@Implements(WifiP2pManager.class)
public class P2pHost extends ShadowWifiP2pManager {
    /**
     * Starts as an empty list, so requestPeers never passes null before a test fills it.
     */
    static volatile WifiP2pDeviceList peers = new WifiP2pDeviceList();
    /**
     * Null until a test forms a group; requestGroupInfo passes null in that case.
     */
    static volatile WifiP2pGroup group;
    static volatile WifiP2pInfo connectionInfo;

    @Implementation
    protected void requestGroupInfo(WifiP2pManager.Channel channel, WifiP2pManager.GroupInfoListener listener) {
        // The listener is called directly, not posted to the channel's looper.
        listener.onGroupInfoAvailable(group);
    }

    @Implementation
    protected void requestConnectionInfo(WifiP2pManager.Channel channel, WifiP2pManager.ConnectionInfoListener listener) {
        listener.onConnectionInfoAvailable(connectionInfo);
    }

    @Implementation
    protected void discoverPeers(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
        // A null listener is allowed and then nothing is reported.
        if (listener != null) {
            listener.onSuccess();
        }
    }

    @Implementation
    protected void stopPeerDiscovery(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
        if (listener != null) {
            listener.onSuccess();
        }
    }

    @Implementation
    protected void cancelConnect(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
        if (listener != null) {
            listener.onSuccess();
        }
    }

    @Implementation
    protected void requestPeers(WifiP2pManager.Channel channel, WifiP2pManager.PeerListListener listener) {
        // The shared list instance is passed as is, not a copy.
        listener.onPeersAvailable(peers);
    }
}
