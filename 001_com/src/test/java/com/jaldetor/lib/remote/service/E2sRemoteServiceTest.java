/*
 * Tests the E2s remote service's device scan against a local WiznetModule listening on 127.0.0.1.
 * scan points WizDevice's static search host and port at that module, builds the service and
 * starts a 10 s scan. tearDown restores those statics to null and 50001 so later tests see the
 * defaults. One test checks the device and detail that are built from the module's settings. The
 * other checks that a module holding a refused setting yields only the first message.
 */
package com.jaldetor.lib.remote.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.jaldetor.lib.remote.type.RemoteDevice;
import com.jaldetor.lib.remote.type.e2s.E2sDevice;
import com.jaldetor.lib.remote.vendor.wiznet.WizDevice;
import com.jaldetor.stubs.wiznet.WiznetModule;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/**
 * Discovering ethernet-to-serial modules, with the device search sent to the Wiznet module
 * stand-in on 127.0.0.1 (WizDevice.DEVICE_SEGCP_HOST) instead of broadcast.
 */
@RunWith(RobolectricTestRunner.class)
public class E2sRemoteServiceTest {
    private WiznetModule module;
    private ServiceController<E2sRemoteService> controller;
    /**
     * Filled by scan's handler on the main looper; JUnit creates a new test instance per test, so
     * each test starts with an empty list.
     */
    private final List<Message> messages = new ArrayList<>();

    @After
    public void tearDown() {
        if (controller != null) {
            controller.destroy();
        }
        // module is set by scan, which every test calls, so it is not null here.
        module.close();
        // These statics outlive the test, so they are reset to keep other tests from sending their
        // search to this module.
        WizDevice.DEVICE_SEGCP_HOST = null;
        WizDevice.DEVICE_SEGCP_PORT = 50001;
    }

    private void scan(WiznetModule module) throws Exception {
        this.module = module;
        WizDevice.DEVICE_SEGCP_HOST = "127.0.0.1";
        // start returns the port the module listens on, which becomes the search port.
        WizDevice.DEVICE_SEGCP_PORT = module.start();
        Handler handler = new Handler(Looper.getMainLooper(), m -> messages.add(Message.obtain(m)));
        controller = Robolectric.buildService(E2sRemoteService.class).create();
        ((E2sRemoteService.LocalBinder) controller.get().onBind(new Intent())).getService(handler)
                .startRemoteDeviceScan(10000);
    }

    /**
     * Same polling as the other tests, but with the timeout as a parameter, so the refusal test
     * can assert an absence after a short wait.
     */
    private boolean waitFor(BooleanSupplier condition, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return true;
    }

    @Test
    public void moduleSettingsComeBackAsDeviceWithDetail() throws Exception {
        scan(new WiznetModule("RH-711", "00:08:DC:00:00:01"));

        // 64 is the last message the test expects, so waiting for it covers the whole sequence.
        assertTrue(waitFor(() -> messages.stream().anyMatch(m -> m.what == 64), 15000));
        assertEquals(List.of(60, 62, 64), messages.stream().map(m -> m.what).toList());
        E2sDevice device = (E2sDevice) messages.get(1).obj;
        assertEquals("00:08:DC:00:00:01", device.mMacAddress);
        assertEquals("RH-711", device.mProductName);
        assertEquals("127.0.0.1", device.mLocalIpAddress);
        // The local port is compared with whatever the module holds under "LP", not with a fixed
        // number.
        assertEquals(Integer.parseInt(module.settings.get("LP")), device.mLocalPort);
        assertEquals(12, device.mSerialBaudrate);
        assertEquals(4, device.mNumberOfAntennaPorts);
        // The detail's address is the module's loopback IP, the same as the device's
        // mLocalIpAddress.
        assertEquals("127.0.0.1", ((RemoteDevice.Detail) messages.get(2).obj).mAddress);
    }

    @Test
    public void moduleWithRefusedValueIsLeftOut() throws Exception {
        WiznetModule bad = new WiznetModule("RH-711", "00:08:DC:00:00:02");
        // Overrides one setting with a value the service refuses, leaving the rest at the module's
        // defaults.
        bad.settings.put("IM", "7");
        scan(bad);

        // Absence can only be shown by waiting out the timeout, hence 1 s instead of 15; false
        // means no 62 message came.
        assertFalse(waitFor(() -> messages.stream().anyMatch(m -> m.what == 62), 1000));
        assertEquals(List.of(60), messages.stream().map(m -> m.what).toList());
    }
}
