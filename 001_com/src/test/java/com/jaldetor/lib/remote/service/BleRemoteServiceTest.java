package com.jaldetor.lib.remote.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.jaldetor.lib.remote.thread.RemoteController;
import com.jaldetor.lib.remote.type.RemoteDevice;
import com.jaldetor.stubs.remote.RemoteHandheld;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Discovery and connection over BLE, with Robolectric's Bluetooth shadows as the host and
 * the remote-handheld stand-in behind its GATT service.
 */
@RunWith(RobolectricTestRunner.class)
public class BleRemoteServiceTest {
    private Context context;
    private BluetoothAdapter adapter;
    private RemoteHandheld handheld;
    private ServiceController<BleRemoteService> controller;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // The adapter is enabled through its shadow before each test, so the code under test finds
        // Bluetooth on.
        shadowOf(adapter).setEnabled(true);
        handheld = new RemoteHandheld("RH-711");
    }

    @After
    public void tearDown() throws Exception {
        if (controller != null) {
            controller.destroy();
        }
        handheld.close();
    }

    /**
     * Tests the condition, then idles the main looper and sleeps 10 ms between tries; it returns
     * false after 15 seconds and leaves the failure to the caller's assertion.
     */
    private static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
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
    public void scanResultWithAcceptedNameBecomesDeviceWithDetail() throws Exception {
        List<Message> messages = new ArrayList<>();
        Handler handler = new Handler(Looper.getMainLooper(), m -> messages.add(Message.obtain(m)));
        controller = Robolectric.buildService(BleRemoteService.class).create();
        // onBind is called directly rather than through bindService, and getService takes the
        // handler that receives the service's messages.
        BleRemoteService service = ((BleRemoteService.LocalBinder) controller.get().onBind(new Intent())).getService(handler);
        service.startRemoteDeviceScan(10000);

        // startRemoteDeviceScan registered a callback with the shadow scanner; the test takes the
        // first one and plays scan results into it by hand.
        ScanCallback scan = shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next();
        BluetoothDevice headset = adapter.getRemoteDevice("00:11:22:33:44:66");
        shadowOf(headset).setName("Headset");
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName("RH-711");
        // The headset result comes first and must produce no message, since the list asserted
        // below holds only 20, 22 and 24.
        scan.onScanResult(ScanSettings_ALL_MATCHES, new ScanResult(headset, null, -50, 0));
        scan.onScanResult(ScanSettings_ALL_MATCHES, new ScanResult(device, null, -40, 0));

        assertTrue(new GattHost(handheld).attach(device, 3000));
        assertTrue(waitFor(() -> messages.stream().anyMatch(m -> m.what == 24)));
        // Exactly three messages, in this order: message 22 carries the accepted BluetoothDevice
        // and message 24 carries the Detail.
        assertEquals(List.of(20, 22, 24), messages.stream().map(m -> m.what).toList());
        assertEquals(device, messages.get(1).obj);
        RemoteDevice.Detail detail = (RemoteDevice.Detail) messages.get(2).obj;
        assertEquals("RH-711", detail.mDeviceName);
        assertEquals(handheld.vendor, detail.mVendor);
        assertEquals(handheld.rfidModule, detail.mRfidModule);
        assertEquals(6, detail.mPacketVersion);
        assertEquals(1, detail.mBarcodeStatus);
        assertEquals(List.of(0, 1), handheld.receivedCommands());
    }

    @Test
    public void controllerExchangesPacketsOverBle() throws Exception {
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName("RH-711");
        // The controller is created and started before GattHost attaches, and the connection is
        // then awaited with waitFor.
        RemoteController remote = RemoteController.getOrCreate(context, RemoteDevice.makeBleDevice(device), 2000);
        try {
            assertTrue(remote.startController2());
            assertTrue(new GattHost(handheld).attach(device, 3000));
            assertTrue(waitFor(remote::isConnected));
            // The volume command and its answer, each one frame through 20-byte writes and
            // notifications.
            assertTrue(remote.setRemoteDeviceSoundVolume(9));
            // The getter returns the 9 just set, after both the command and its answer have
            // crossed the GATT link.
            assertEquals(9, remote.getRemoteDeviceSoundVolume());
        } finally {
            remote.stopController2();
            remote.releaseIfUnused();
        }
    }

    /**
     * Alias for ScanSettings.CALLBACK_TYPE_ALL_MATCHES, the callback type passed with each fed
     * scan result.
     */
    private static final int ScanSettings_ALL_MATCHES = android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES;
}
