/*
 * Bridges a byte stream to a USB accessory device in both directions. run() finds an attached
 * device whose vendor/product pair is in the fixed list, opens it and claims interface 0. It then
 * starts an inner receiver thread that reads the IN endpoint and feeds each chunk to a
 * PacketHandler bound to the caller's Handler. Meanwhile the outer thread copies bytes read from
 * the PipedInputStream to the OUT endpoint. When either loop ends it interrupts the other: the
 * sender interrupts and joins the receiver, and the receiver, after closing the connection,
 * interrupts the sender. The Handler gets message 100 once the receiver is started and message 101
 * when sending has stopped.
 */
package com.jaldetor.lib.remote.thread;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Handler;

import com.jaldetor.lib.remote.handler.PacketHandler;
import com.jaldetor.lib.remote.type.UsbDeviceId;
import com.jaldetor.lib.util.LogUtil;

import java.io.IOException;
import java.io.PipedInputStream;
import java.util.ArrayList;
import java.util.List;

public class UsbRemoteClient extends Thread {

    private final static String TAG = UsbRemoteClient.class.getSimpleName();
    private final static boolean DEBUG = true;

    private final UsbManager usbManager;
    /**
     * Vendor/product pairs compared against each attached device in run(); filled once by the
     * constructor.
     */
    private final List<UsbDeviceId> supportedDevices = new ArrayList<UsbDeviceId>();

    /**
     * Set by requestStop(); both the send loop and the receive loop poll it through
     * isStopRequested().
     */
    private boolean stopRequested = false;

    /**
     * Used only as the heartbeat interval of the receiver's PacketHandler.
     */
    private final int mode;
    private final PipedInputStream pipe;
    private final Handler handler;
    private Thread receiverThread;
    /**
     * Recorded so the receiver can tell a detach apart from a transient error by looking the name
     * up in getDeviceList().
     */
    private String deviceName;

    public UsbRemoteClient(Context context, PipedInputStream pipe, Handler handler, int mode) {
        this.handler = handler;
        this.pipe = pipe;
        usbManager = (UsbManager)context.getSystemService(Context.USB_SERVICE);
        // supported vendor/product id pairs
        supportedDevices.add(new UsbDeviceId(0x18D1, 0x2D00));
        supportedDevices.add(new UsbDeviceId(0x18D1, 0x2D01));
        supportedDevices.add(new UsbDeviceId(0x18D1, 0x2D02));
        supportedDevices.add(new UsbDeviceId(0x18D1, 0x2D03));
        supportedDevices.add(new UsbDeviceId(0x18D1, 0x2D04));
        supportedDevices.add(new UsbDeviceId(0x18D1, 0x2D05));
        this.mode = mode;
    }

    public void requestStop() {
        stopRequested = true;
    }

    private boolean isStopRequested() {
        // Reads the interrupt flag of whichever thread calls it, so the receiver tests its own
        // flag, not this thread's.
        return stopRequested || Thread.currentThread().isInterrupted();
    }

    @Override
    public void run() {
        LogUtil.log(1, DEBUG, TAG, "Start");

        LogUtil.log(1, DEBUG, TAG, "Start");

        // These early returns happen before any Handler message, so neither 100 nor 101 is sent.
        if (usbManager == null) {
            LogUtil.log(0, DEBUG, TAG, "Failed to get USB manager!");
            return;
        }

        if (handler == null) {
            LogUtil.log(0, DEBUG, TAG, "Handler is null!");
            return;
        }

        List<UsbDevice> usbDeviceList = new ArrayList<UsbDevice>(usbManager.getDeviceList().values());
        if (usbDeviceList.isEmpty()) {
            LogUtil.log(0, DEBUG, TAG, "No USB device!");
            return;
        }

        UsbDevice usbDevice = null;
        // The loop never breaks, so when several supported devices are attached, the last match in
        // iteration order is used.
        for (UsbDevice device : usbDeviceList) {
            for (UsbDeviceId did : supportedDevices) {
                if (did.vendorId == device.getVendorId() && did.productId == device.getProductId()) {
                    usbDevice = device;
                }
            }
        }

        if (usbDevice == null) {
            LogUtil.log(0, DEBUG, TAG, "No supported USB device!");
            return;
        }

        UsbInterface usbInterface = usbDevice.getInterface(0);
        deviceName = usbDevice.getDeviceName();
        UsbDeviceConnection usbDeviceConnection = usbManager.openDevice(usbDevice);
        if (usbDeviceConnection == null) {
            LogUtil.log(0, DEBUG, TAG, "Failed to get connection!");
            return;
        }
        // force=true asks the system to detach any kernel driver bound to the interface before
        // claiming it.
        usbDeviceConnection.claimInterface(usbInterface, true);

        try {
            LogUtil.log(1, DEBUG, TAG, "Connecting to usb[" + usbDevice.getDeviceName() + "] with #1 endpoint.");
            // The receiver shares this connection and interface and is the one that releases and
            // closes them; the sender never does.
            receiverThread = new UsbReceiverThread(this, usbInterface, usbDeviceConnection, handler);
            receiverThread.start();

            // Each pipe read moves at most 16 KiB. The bytes read are copied into an exact-size
            // payload so only they are sent; a read of 300 bytes gives a 300-byte transfer.
            byte[] buffer = new byte[1024 * 16];
            handler.sendEmptyMessage(100);

            UsbEndpoint outEndpoint = null;
            for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
                UsbEndpoint ep = usbInterface.getEndpoint(i);
                if (ep.getDirection() == UsbConstants.USB_DIR_OUT) {
                    outEndpoint = ep;
                }
            }

            if (outEndpoint != null) {
                int size;
                while (!isStopRequested()) {
                    // read() returns -1 once the writing end has closed the pipe, which ends
                    // sending. If this thread is interrupted while read() is waiting,
                    // PipedInputStream throws an InterruptedIOException, which is caught below.
                    if ((size = pipe.read(buffer)) != -1) {
                        if (size > 0) {
                            byte[] payload = new byte[size];
                            System.arraycopy(buffer, 0, payload, 0, size);
                            // 100 ms timeout. A result of 0 is neither logged nor treated as an
                            // error, and the loop goes on to the next read.
                            int res = usbDeviceConnection.bulkTransfer(outEndpoint, payload, payload.length, 100);
                            if (res > 0) {
                                LogUtil.log(3, DEBUG, TAG, "Written " + size + " bytes to endpoint #1");
                            } else if (res < 0) {
                                LogUtil.log(0, DEBUG, TAG, "Endpoint I/O error!");
                                break;
                            }
                        }
                    } else {
                        LogUtil.log(3, DEBUG, TAG, "Stream pipe closed!");
                        break;
                    }
                }
            } else {
                LogUtil.log(0, DEBUG, TAG, "Failed to get out endpoint!");
            }
        } catch (IOException e) {
            LogUtil.log(0, DEBUG, TAG, "Socket I/O error!");
        }

        // Reached however sending ended, including a missing OUT endpoint or an IOException from
        // the pipe.
        try {
            pipe.close();
        } catch (IOException e) {
            LogUtil.log(0, DEBUG, TAG, "Failed to close streams!");
            e.printStackTrace();
        }

        handler.sendEmptyMessage(101);

        // The receiver may already have finished, since it interrupts this thread on exit.
        // Otherwise the interrupt makes its loop check true within one 100 ms transfer, and join()
        // waits until it has released the interface and closed the connection.
        if (receiverThread.isAlive()) {
            if (!receiverThread.isInterrupted()) {
                receiverThread.interrupt();
            }

            try {
                receiverThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        LogUtil.log(3, DEBUG, TAG, "Stop");
    }

    /**
     * Reads the IN endpoint until stop, interrupt or detach, and passes each chunk to a
     * PacketHandler. It then tears down the connection and the parser and wakes the parent so
     * sending ends too.
     */
    private class UsbReceiverThread extends Thread {
        private final UsbInterface usbInterface;
        private final UsbDeviceConnection usbDeviceConnection;
        private final PacketHandler parser;
        private final Thread parent;

        public UsbReceiverThread(Thread parent, UsbInterface usbInterface, UsbDeviceConnection usbDeviceConnection, Handler handler) {
            this.parent = parent;
            this.usbInterface = usbInterface;
            this.usbDeviceConnection = usbDeviceConnection;
            parser = new PacketHandler(handler);
        }

        @Override
        public void run() {
            LogUtil.log(3, DEBUG, TAG, "Start receiver thread.");

            if (usbInterface == null) {
                LogUtil.log(0, DEBUG, TAG, "USB endpoint is null!");
                return;
            }

            if (usbDeviceConnection == null) {
                LogUtil.log(0, DEBUG, TAG, "USB endpoint is null!");
                return;
            }

            if (parser == null) {
                LogUtil.log(0, DEBUG, TAG, "USB endpoint is null!");
                return;
            }

            // mode comes from the enclosing client's constructor.
            parser.setHeartbeatInterval(mode);

            final byte[] buffer = new byte[1024 * 16];
            UsbEndpoint inEndpoint = null;

            for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
                UsbEndpoint ep = usbInterface.getEndpoint(i);
                if (ep.getDirection() == UsbConstants.USB_DIR_IN) {
                    inEndpoint = ep;
                }
            }

            if (inEndpoint != null) {
                // Non-positive results do not end the loop; an error is logged and the read
                // repeated until stop, interrupt or the device being detached.
                while (!isStopRequested()) {
                    // The 100 ms timeout bounds how long a stop request or interrupt waits to be
                    // noticed.
                    int res = usbDeviceConnection.bulkTransfer(inEndpoint, buffer, buffer.length, 100);
                    if (res > 0) {
                        parser.handlePacket(buffer, res);
                    } else if (res < 0) {
                        LogUtil.log(0, DEBUG, TAG, "Endpoint I/O error!");
                        // The device has gone only if its name is no longer in the list. Any other
                        // error keeps the loop reading.
                        if (!usbManager.getDeviceList().containsKey(deviceName)) {
                            break;
                        }
                    }
                }
            } else {
                LogUtil.log(0, DEBUG, TAG, "Failed to get in endpoint!");
            }

            // Done here rather than in the sender, so the connection is closed only after reading
            // has stopped.
            usbDeviceConnection.releaseInterface(usbInterface);
            usbDeviceConnection.close();

            parser.stopHeartbeat();
            parser.stopBuffering();
            // Ends the sender's loop at its next check, or during a blocked pipe read.
            if (!parent.isInterrupted()) {
                parent.interrupt();
            }
            LogUtil.log(3, DEBUG, TAG, "Stop receiver thread.");
        }
    }
}
