/*
 * Drives WifiRemoteService's NSD discovery by hand. The test binds the service through its
 * LocalBinder with a main-looper Handler that records a copy of every message, and starts a scan.
 * It then does the NSD shadow's part: it reports two found services and resolves each to the
 * RemoteHandheld listening on 127.0.0.1. The service must post a fixed sequence of message codes
 * and read the device's detail over that port. Destroying the ServiceController must remove the
 * discovery listener, and the controller field is cleared afterwards so tearDown does not destroy
 * it a second time.
 */
package com.jaldetor.lib.remote.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNsdManager;

/**
 * Discovery over NSD, with the found service resolved to the remote-handheld stand-in on
 * 127.0.0.1; Robolectric's NSD shadow is the host that reports the services.
 */
@RunWith(RobolectricTestRunner.class)
public class WifiRemoteServiceTest {
    /**
     * tearDown closes both even when an assertion fails partway through; null means there is
     * nothing to close.
     */
    private RemoteHandheld handheld;
    private ServiceController<WifiRemoteService> controller;

    /**
     * controller is set to null after the test's own destroy, so destroy is never called twice on
     * the same ServiceController.
     */
    @After
    public void tearDown() throws Exception {
        if (controller != null) {
            controller.destroy();
        }
        if (handheld != null) {
            handheld.close();
        }
    }

    @Test
    public void nsdServiceIsResolvedToItsDetail() throws Exception {
        handheld = new RemoteHandheld("RH-711");
        int port = handheld.listen();

        List<Message> messages = new ArrayList<>();
        // Message.obtain(m) keeps a copy because the looper recycles the original after dispatch,
        // which would leave the stored message's fields reset.
        Handler handler = new Handler(Looper.getMainLooper(), m -> messages.add(Message.obtain(m)));
        controller = Robolectric.buildService(WifiRemoteService.class).create();
        // getService(handler) hands the recording handler to the service, so every message the
        // service posts lands in messages.
        WifiRemoteService service = ((WifiRemoteService.LocalBinder) controller.get()
                .onBind(new Intent())).getService(handler);
        // Discovery has to be started before the shadow is queried; get(0) on the listener list
        // below would fail otherwise.
        service.startRemoteDeviceScan(10000);

        ShadowNsdManager nsd = shadowOf((NsdManager) controller.get().getSystemService(Context.NSD_SERVICE));
        // The type string, trailing dot included, must match the one the service discovers, or no
        // listener is found.
        NsdManager.DiscoveryListener discovery = nsd.getDiscoveryListeners("_wifiserial._tcp.").get(0);
        // Printer is found and resolved first, to the same port. The assertions below expect only
        // RH-711 among the messages, so the service has to leave this one out.
        NsdServiceInfo other = found("Printer");
        discovery.onServiceFound(other);
        // Each found service gets its own resolve listener in the shadow, and the test completes
        // that resolution itself.
        nsd.getResolveListeners(other).get(0).onServiceResolved(resolved("Printer", port));
        NsdServiceInfo handheldService = found("RH-711");
        discovery.onServiceFound(handheldService);
        nsd.getResolveListeners(handheldService).get(0).onServiceResolved(resolved("RH-711", port));

        // The detail arrives only after network I/O, so the loop drains the main looper until code
        // 44 shows up or 15 s pass. The assertions then report whatever did arrive.
        long end = System.currentTimeMillis() + 15000;
        while (messages.stream().noneMatch(m -> m.what == 44) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Exactly three codes in this order; an extra or duplicated service message would add
        // entries and fail here.
        assertEquals(List.of(40, 42, 44), messages.stream().map(m -> m.what).toList());
        assertEquals("RH-711", ((NsdServiceInfo) messages.get(1).obj).getServiceName());
        // The third message carries the Detail built from the handheld's replies: model, packet
        // version 6 and RFID status 1.
        RemoteDevice.Detail detail = (RemoteDevice.Detail) messages.get(2).obj;
        assertEquals("RH-711", detail.mModel);
        assertEquals(6, detail.mPacketVersion);
        assertEquals(1, detail.mRfidStatus);
        // The handheld received command 0 and then command 1, the two requests behind that detail.
        assertEquals(List.of(0, 1), handheld.receivedCommands());

        // Destroying the service stops the discovery.
        controller.destroy();
        controller = null;
        // A null listener list from the shadow shows that the service stopped discovery while
        // being destroyed.
        assertNull(nsd.getDiscoveryListeners("_wifiserial._tcp."));
    }

    /**
     * What NSD reports on discovery: a name and a type only, with no host or port yet.
     */
    private static NsdServiceInfo found(String name) {
        NsdServiceInfo info = new NsdServiceInfo();
        info.setServiceName(name);
        info.setServiceType("_wifiserial._tcp.");
        return info;
    }

    /**
     * Reuses found and adds the loopback host and the handheld's port, as a completed resolution
     * would.
     */
    private static NsdServiceInfo resolved(String name, int port) throws Exception {
        NsdServiceInfo info = found(name);
        info.setHost(InetAddress.getByName("127.0.0.1"));
        info.setPort(port);
        return info;
    }
}
