package com.jaldetor.lib.remote.callback.serial;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import com.jaldetor.lib.remote.thread.RemoteController;
import com.jaldetor.lib.remote.type.RemoteDevice;
import com.jaldetor.stubs.remote.RemoteHandheld;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * A connection over a USB-serial adapter (RemoteDevice type 0, the SDK's CDC-ACM driver) and over USB in
 * accessory mode (type 1), on Robolectric's USB shadows, with the remote-handheld stand-in behind
 * the bulk endpoints (UsbHostConnection).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbHostConnection.class)
public class UsbSerialLinkTest {
    private final RemoteHandheld handheld = new RemoteHandheld("RH-711");

    @After
    public void tearDown() throws Exception {
        handheld.close();
    }

    /**
     * Builds a device with the CDC-ACM layout: a communications-class control interface with one
     * interrupt IN endpoint, and a data-class interface with one bulk IN and one bulk OUT
     * endpoint, all in a single configuration.
     */
    public static UsbDevice cdcAcmDevice(int vendorId, int productId) {
        UsbInterface control = new UsbInterface(0, 0, "control", UsbConstants.USB_CLASS_COMM, 2, 1);
        // Endpoint addresses with bit 0x80 set are IN, so 0x83 is interrupt IN and, below, 0x81 is
        // bulk IN and 0x01 bulk OUT; UsbHostConnection routes transfers by this direction.
        control.setEndpoints(new Parcelable[] { new UsbEndpoint(0x83, UsbConstants.USB_ENDPOINT_XFER_INT, 16, 10) });
        UsbInterface data = new UsbInterface(1, 0, "data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
        data.setEndpoints(new Parcelable[] {
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0) });
        UsbConfiguration configuration = new UsbConfiguration(1, "cdc", 0x80, 50);
        configuration.setInterfaces(new Parcelable[] { control, data });
        // The vendor and product ids come from the caller, and the serial test passes the same
        // pair to makeSerialDevice.
        return new UsbDevice.Builder("/dev/bus/usb/001/002", vendorId, productId, UsbConstants.USB_CLASS_COMM, 0, 0,
                "Stand-in", "RH-711", "1.0", new UsbConfiguration[] { configuration }, "0001",
                false, false, false, false, false).build(new android.hardware.usb.IUsbSerialReader.Default());
    }

    @Test
    public void controllerExchangesPacketsOverUsbAccessory() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // A single vendor-specific interface with bulk IN 0x81, bulk OUT 0x02 and 512-byte
        // packets, unlike the CDC device's 64.
        UsbInterface accessory = new UsbInterface(0, 0, "accessory", UsbConstants.USB_CLASS_VENDOR_SPEC, 0xFF, 0);
        accessory.setEndpoints(new Parcelable[] {
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0) });
        UsbConfiguration configuration = new UsbConfiguration(1, "aoa", 0x80, 50);
        configuration.setInterfaces(new Parcelable[] { accessory });
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/003", 0x18D1, 0x2D01, 0, 0, 0,
                "Stand-in", "RH-711", "1.0", new UsbConfiguration[] { configuration }, "0002",
                false, false, false, false, false).build(new android.hardware.usb.IUsbSerialReader.Default());
        // The true argument grants permission for the device in the shadow manager, so the library
        // can open it without asking.
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
        // Attached after registration and before the controller starts, so both Lines exist before
        // the first bulk transfer.
        UsbHostConnection.attach(handheld);

        // The RemoteDevice names the device by its bus path and the same ids it was built with.
        RemoteController remote = RemoteController.getOrCreate(context, RemoteDevice.makeUsbDevice(new RemoteDevice.UsbDevice(device.getDeviceName(), 0x18D1, 0x2D01)), 2000);
        try {
            assertTrue(remote.startController2());
            long end = System.currentTimeMillis() + 15000;
            // startController2 only starts the work and the connection forms later, so this loop
            // waits up to 15 seconds and does not fail by itself.
            while (!remote.isConnected() && System.currentTimeMillis() < end) {
                Thread.sleep(10);
            }
            assertTrue(remote.isRemoteDeviceConnectable2());
            assertTrue(remote.setRemoteDeviceTriggerActiveModule(2));
            assertEquals(2, handheld.triggerModule);
        } finally {
            // In finally, so the controller from getOrCreate is not left running when an assertion
            // fails.
            remote.stopController2();
            remote.releaseIfUnused();
        }
    }

    @Test
    public void controllerExchangesPacketsOverUsbSerial() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        UsbDevice device = cdcAcmDevice(0x1F3A, 0x1000);
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
        UsbHostConnection.attach(handheld);

        // 230400 is the line rate for the serial adapter, and it must come back in the recorded
        // line coding.
        RemoteController remote = RemoteController.getOrCreate(context, RemoteDevice.makeSerialDevice(0x1F3A, 0x1000, 230400), 2000);
        try {
            assertTrue(remote.startController2());
            long end = System.currentTimeMillis() + 15000;
            while (!remote.isConnected() && System.currentTimeMillis() < end) {
                Thread.sleep(10);
            }
            // Once connected, the recorded seven bytes hold the rate little-endian: 0x00 0x84 0x03
            // 0x00 is 0x038400 = 230400, followed by the stop-bit, parity and data-bit bytes.
            assertTrue(remote.isConnected());
            // 230400 bps, 1 stop bit, no parity, 8 data bits
            assertArrayEquals(new byte[] { 0x00, (byte) 0x84, 0x03, 0x00, 0, 0, 8 }, UsbHostConnection.lineCoding);
            assertTrue(remote.setRemoteDeviceVibratorState(false));
            assertEquals(false, handheld.vibrator);
            assertEquals(15, remote.getRemoteDeviceSoundMaxVolume());
        } finally {
            remote.stopController2();
            remote.releaseIfUnused();
        }
    }
}
