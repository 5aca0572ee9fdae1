/*
 * Tests UsbSerialRemoteService discovery over Robolectric's USB shadows, with UsbHostConnection
 * and UsbHostManager installed as shadows. Each test registers devices on the UsbManager shadow
 * without permission, attaches a RemoteHandheld to UsbHostConnection, runs scan and waits for a
 * final message. The serial test uses a CDC-ACM style device with control and data interfaces. The
 * accessory test uses an unrelated vendor device and one with the ids the scan resolves. scan
 * swaps the AsyncTask executor for a thread pool so both probes run at the same time, and await
 * idles the main looper so their handler messages get recorded.
 */
package com.jaldetor.lib.remote.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;

import com.jaldetor.lib.remote.callback.serial.UsbHostConnection;
import com.jaldetor.lib.remote.type.RemoteDevice;
import com.jaldetor.stubs.remote.RemoteHandheld;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Discovery over USB of a handheld in accessory mode and of one behind a USB-serial (CDC-ACM)
 * port, each resolved to its detail; a device with other ids is left out. Robolectric's USB shadows with the host's parts (permission answer, bulk
 * IN) and the remote-handheld stand-in behind the endpoints.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { UsbHostConnection.class, UsbHostManager.class })
public class UsbSerialRemoteServiceTest {
    // One handheld per test instance; tearDown closes it.
    private final RemoteHandheld handheld = new RemoteHandheld("RH-711");
    private ServiceController<UsbSerialRemoteService> controller;

    @After
    public void tearDown() throws Exception {
        if (controller != null) {
            controller.destroy();
        }
        handheld.close();
    }

    // Builds a device with one vendor-specific interface holding a bulk IN endpoint (0x81) and a
    // bulk OUT endpoint (0x02) of 512 bytes each; only the name and ids differ between calls.
    private static UsbDevice vendorDevice(String name, int vendorId, int productId) {
        UsbInterface bulk = new UsbInterface(0, 0, "bulk", UsbConstants.USB_CLASS_VENDOR_SPEC, 0xFF, 0);
        bulk.setEndpoints(new Parcelable[] {
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0) });
        UsbConfiguration configuration = new UsbConfiguration(1, "bulk", 0x80, 50);
        configuration.setInterfaces(new Parcelable[] { bulk });
        return new UsbDevice.Builder(name, vendorId, productId, 0, 0, 0, "Stand-in", "device", "1.0",
                new UsbConfiguration[] { configuration }, "0003", false, false, false, false, false)
                .build(new IUsbSerialReader.Default());
    }

    // The handler records a copy of every message, since the looper recycles the originals after
    // dispatch.
    private List<Message> scan() {
        List<Message> messages = new ArrayList<>();
        Handler handler = new Handler(Looper.getMainLooper(), m -> messages.add(Message.obtain(m)));
        // The host runs the serial and the accessory probe side by side, as the platform's pool.
        ShadowPausedAsyncTask.overrideExecutor(Executors.newCachedThreadPool());
        controller = Robolectric.buildService(UsbSerialRemoteService.class).create();
        ((UsbSerialRemoteService.LocalBinder) controller.get().onBind(new Intent())).getService(handler)
                .startRemoteDeviceScan(10000);
        return messages;
    }

    // It returns nothing on timeout; each test then asserts the full message list, which fails if
    // the awaited message never came.
    private static void await(List<Message> messages, int what) throws InterruptedException {
        // Each probe waits 3 s before it lists the devices.
        long end = System.currentTimeMillis() + 15000;
        // The main looper is idled on every round so messages posted from the probe threads reach
        // the handler.
        while (messages.stream().noneMatch(m -> m.what == what) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void serialDeviceIsResolvedToItsDetail() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The control interface has class COMM, subclass 2 and protocol 1, with an interrupt IN
        // endpoint at 0x83.
        UsbInterface control = new UsbInterface(0, 0, "control", UsbConstants.USB_CLASS_COMM, 2, 1);
        control.setEndpoints(new Parcelable[] { new UsbEndpoint(0x83, UsbConstants.USB_ENDPOINT_XFER_INT, 16, 10) });
        // The data interface has class CDC data, with 64-byte bulk IN (0x81) and OUT (0x01)
        // endpoints.
        UsbInterface data = new UsbInterface(1, 0, "data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
        data.setEndpoints(new Parcelable[] {
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0) });
        UsbConfiguration configuration = new UsbConfiguration(1, "cdc", 0x80, 50);
        configuration.setInterfaces(new Parcelable[] { control, data });
        // The device class is COMM as well as the control interface's class.
        UsbDevice serial = new UsbDevice.Builder("/dev/bus/usb/001/006", 0x2341, 0x0043, UsbConstants.USB_CLASS_COMM, 0, 0,
                "Stand-in", "serial", "1.0", new UsbConfiguration[] { configuration }, "0004",
                false, false, false, false, false).build(new IUsbSerialReader.Default());
        // Added without permission, so the scan has to request it, and UsbHostManager grants it at
        // once.
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(serial, false);
        // Binds the handheld to the connection shadow so transfers on the endpoints reach it.
        UsbHostConnection.attach(handheld);

        List<Message> messages = scan();
        await(messages, 4);
        // The order is asserted whole, including the 10 that comes between the start and the
        // serial results.
        assertEquals(List.of(0, 10, 2, 4), messages.stream().map(m -> m.what).toList());
        // The vendor id of the serial device built above.
        assertEquals(0x2341, ((RemoteDevice.UsbDevice) messages.get(2).obj).mVendorId);
        RemoteDevice.Detail detail = (RemoteDevice.Detail) messages.get(3).obj;
        assertEquals("RH-711", detail.mModel);
        assertEquals(1, detail.mRfidStatus);
    }

    @Test
    public void accessoryDeviceIsResolvedToItsDetail() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        // A device with other ids; the expected messages show it is left out.
        shadowOf(usbManager).addOrUpdateUsbDevice(vendorDevice("/dev/bus/usb/001/004", 0x1234, 0x5678), false);
        // The only device that the accessory path resolves in this test.
        UsbDevice accessory = vendorDevice("/dev/bus/usb/001/005", 0x18D1, 0x2D00);
        shadowOf(usbManager).addOrUpdateUsbDevice(accessory, false);
        UsbHostConnection.attach(handheld);

        List<Message> messages = scan();
        await(messages, 14);
        // Again exact: the vendor device adds no message.
        assertEquals(List.of(0, 10, 12, 14), messages.stream().map(m -> m.what).toList());
        RemoteDevice.UsbDevice found = (RemoteDevice.UsbDevice) messages.get(2).obj;
        assertEquals(0x18D1, found.mVendorId);
        RemoteDevice.Detail detail = (RemoteDevice.Detail) messages.get(3).obj;
        assertEquals("RH-711", detail.mModel);
        // The detail's address is the resolved device's vendor and product id in hex, joined by a
        // colon.
        assertEquals("0x18D1:0x2D00", detail.mAddress);
        // containsAll lets the handheld have received other commands as well as 0 and 1.
        assertTrue(handheld.receivedCommands().containsAll(List.of(0, 1)));
    }
}
