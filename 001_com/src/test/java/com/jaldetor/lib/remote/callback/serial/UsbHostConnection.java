package com.jaldetor.lib.remote.callback.serial;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import com.jaldetor.stubs.remote.RemoteHandheld;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

/**
 * The host's part of a USB link under Robolectric, whose connection shadow cannot receive on a
 * bulk IN endpoint: bulk OUT transfers go to the device stand-in, bulk IN transfers read what it
 * answers, control transfers (line settings) are recorded.
 */
@Implements(UsbDeviceConnection.class)
public class UsbHostConnection extends ShadowUsbDeviceConnection {
    private static PipedOutputStream toDevice;
    private static PipedInputStream fromDevice;
    static volatile byte[] lineCoding;

    /** Attaches the handheld stand-in at the far end of the USB link. */
    public static void attach(RemoteHandheld handheld) throws IOException {
        PipedInputStream deviceIn = new PipedInputStream(65536);
        toDevice = new PipedOutputStream(deviceIn);
        fromDevice = new PipedInputStream(65536);
        PipedOutputStream deviceOut = new PipedOutputStream(fromDevice);
        Thread link = new Thread(() -> {
            try {
                handheld.serve(deviceIn, deviceOut);
            } catch (IOException ignored) {
            }
        }, "usb-host");
        link.setDaemon(true);
        link.start();
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        try {
            if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                toDevice.write(buffer, 0, length);
                toDevice.flush();
                return length;
            }
            long end = System.currentTimeMillis() + timeout;
            while (fromDevice.available() == 0) {
                if (System.currentTimeMillis() > end) {
                    return -1;
                }
                Thread.sleep(5);
            }
            return fromDevice.read(buffer, 0, Math.min(length, fromDevice.available()));
        } catch (IOException | InterruptedException e) {
            return -1;
        }
    }

    @Implementation
    protected boolean releaseInterface(UsbInterface usbInterface) {
        return true;
    }

    @Implementation
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
        if (request == 0x20) {
            lineCoding = buffer.clone();
        }
        return length;
    }
}
