/*
 * Tests the Bluetooth SPP remote service and RemoteController against Robolectric's Bluetooth
 * shadows, with a RemoteHandheld answering on the shadow RFCOMM socket. setUp enables the shadow
 * adapter and creates the handheld before each test, and tearDown destroys any service controller
 * and closes the handheld. The scan test plays the stack's part: it broadcasts ACTION_FOUND for an
 * unrelated device and then for the handheld, and checks the messages the service posts to its
 * handler. The connection test drives RemoteController directly over the same kind of socket.
 * waitFor idles the main looper so that messages posted from worker threads reach the handler.
 */
package com.jaldetor.lib.remote.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.jaldetor.lib.remote.thread.RemoteController;
import com.jaldetor.lib.remote.type.RemoteDevice;
import com.jaldetor.lib.remote.type.ServiceUuids;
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
 * Discovery and connection over Bluetooth SPP: Robolectric's Bluetooth shadows as the host
 * (the test reports the found device, as the stack would), the remote-handheld stand-in at the
 * other end of the RFCOMM socket.
 */
@RunWith(RobolectricTestRunner.class)
public class BtSppRemoteServiceTest {
    private Context context;
    private BluetoothAdapter adapter;
    private RemoteHandheld handheld;
    /**
     * Stays null in the connection test, which never builds a service, so tearDown checks it
     * before destroying.
     */
    private ServiceController<BtSppRemoteService> controller;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // Every test needs an enabled adapter, so it is set before any service or controller is
        // created.
        shadowOf(adapter).setEnabled(true);
        // The name matches the one handheldDevice gives the shadow device and the model the scan
        // test expects back in the detail.
        handheld = new RemoteHandheld("RH-811");
    }

    @After
    public void tearDown() throws Exception {
        if (controller != null) {
            controller.destroy();
        }
        handheld.close();
    }

    /**
     * Polls the condition for up to 15 s and returns false on timeout instead of throwing, so
     * callers assert on the result.
     */
    private static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            // Under Robolectric's paused looper, messages posted to the main-looper Handler stay
            // queued until idled, so without this the condition would never change.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return true;
    }

    /** The handheld answers on the RFCOMM socket that the SDK opens to the device. */
    private BluetoothDevice handheldDevice() throws Exception {
        // This address differs from the headset's, so the two ACTION_FOUND broadcasts report
        // separate devices.
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:77");
        shadowOf(device).setName("RH-811");
        // The handheld is wired to this socket's shadow streams: it reads what the SDK writes from
        // the output sink and feeds its answers into the input.
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(ServiceUuids.RFCOMM_SERVICE_UUID);
        Thread link = new Thread(() -> {
            try {
                handheld.serve(shadowOf(socket).getOutputStreamSink(), shadowOf(socket).getInputStreamFeeder());
            } catch (Exception ignored) {
            }
        });
        // A daemon thread cannot keep the JVM running if serve never returns, and any exception
        // ends it quietly.
        link.setDaemon(true);
        link.start();
        return device;
    }

    @Test
    public void foundDeviceWithAcceptedNameIsResolved() throws Exception {
        List<Message> messages = new ArrayList<>();
        // Each message is copied with Message.obtain(m) because the looper recycles the original
        // after dispatch.
        Handler handler = new Handler(Looper.getMainLooper(), m -> messages.add(Message.obtain(m)));
        controller = Robolectric.buildService(BtSppRemoteService.class).create();
        BtSppRemoteService service = ((BtSppRemoteService.LocalBinder) controller.get().onBind(new Intent())).getService(handler);
        service.startRemoteDeviceScan(10000);

        BluetoothDevice headset = adapter.getRemoteDevice("00:11:22:33:44:66");
        shadowOf(headset).setName("Headset");
        // The headset is reported first, and the expected list below has no entry for it, so a
        // device with another name produces no message.
        context.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, headset));
        BluetoothDevice device = handheldDevice();
        context.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));

        assertTrue(waitFor(() -> messages.stream().anyMatch(m -> m.what == 34)));
        // Exactly three messages in this order; the second carries the found BluetoothDevice and
        // the third its detail.
        assertEquals(List.of(30, 32, 34), messages.stream().map(m -> m.what).toList());
        assertEquals(device, messages.get(1).obj);
        RemoteDevice.Detail detail = (RemoteDevice.Detail) messages.get(2).obj;
        assertEquals("RH-811", detail.mModel);
        assertEquals(device.getAddress(), detail.mAddress);
        assertEquals(1, detail.mRfidStatus);
    }

    @Test
    public void controllerExchangesPacketsOverSpp() throws Exception {
        // The finally block stops the controller and calls releaseIfUnused even when an assertion
        // fails.
        RemoteController remote = RemoteController.getOrCreate(context, RemoteDevice.makeBtSppDevice(handheldDevice()), 2000);
        try {
            assertTrue(remote.startController2());
            assertTrue(waitFor(remote::isConnected));
            assertTrue(remote.isRemoteDeviceConnectable2());
            assertTrue(remote.setRemoteDeviceSoundState(false));
            // This shows that the sound command reached the handheld and changed its state.
            assertEquals(false, handheld.sound);
        } finally {
            remote.stopController2();
            remote.releaseIfUnused();
        }
    }
}
