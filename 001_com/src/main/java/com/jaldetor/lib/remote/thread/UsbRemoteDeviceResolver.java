/*
 * Probes an attached USB accessory once for its details and reports them through the Handler.
 * run() picks a supported device, claims interface 0, sends command 0 and then reads replies into
 * PacketHandler.handlePacketCallback with this object as the listener. onPacket reacts to the
 * reply to command 0 by parsing a RemoteDevice.Detail and sending command 1. The reply to command
 * 1 completes that detail and posts it as message 14. onPacket depends on device, connection and
 * outEndpoint, which run() sets before the first read. writeFailed is both the write-error flag
 * and the "finished" signal that ends the read loop.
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
import com.jaldetor.lib.remote.type.RemoteDevice;
import com.jaldetor.lib.remote.type.RemotePacket;
import com.jaldetor.lib.remote.type.UsbDeviceId;
import com.jaldetor.lib.util.LogUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class UsbRemoteDeviceResolver extends Thread implements PacketHandler.PacketListener {
    private final static String TAG = UsbRemoteDeviceResolver.class.getSimpleName();
    private final static boolean DEBUG = true;

    private final UsbManager usbManager;
    private final List<UsbDeviceId> supportedDevices = new ArrayList<UsbDeviceId>();

    private boolean stopRequested = false;
    private UsbDevice device;
    private UsbEndpoint outEndpoint;
    private UsbDeviceConnection connection;

    /**
     * Built with the same Handler but used here only through the callback path with this listener.
     */
    private final PacketHandler messageParser;
    private final Handler handler;
    /**
     * Created by the reply to command 0 and completed by the reply to command 1.
     */
    private RemoteDevice.Detail detail;
    /**
     * Set on a failed write and also after the status is posted; either way the read loop stops.
     */
    private boolean writeFailed = false;

    public UsbRemoteDeviceResolver(Context context, Handler handler) {
        this.handler = handler;
        this.messageParser = new PacketHandler(handler);
        usbManager = (UsbManager)context.getSystemService(Context.USB_SERVICE);
        // supported vendor/product id pairs
        supportedDevices.add(new UsbDeviceId(0x18D1, 0x2D00));
        supportedDevices.add(new UsbDeviceId(0x18D1, 0x2D01));
        supportedDevices.add(new UsbDeviceId(0x18D1, 0x2D02));
        supportedDevices.add(new UsbDeviceId(0x18D1, 0x2D03));
        supportedDevices.add(new UsbDeviceId(0x18D1, 0x2D04));
        supportedDevices.add(new UsbDeviceId(0x18D1, 0x2D05));
    }

    public void requestStop() {
        stopRequested = true;
    }

    private boolean isStopRequested() {
        return stopRequested || Thread.currentThread().isInterrupted();
    }

    @Override
    public void onPacket(RemotePacket packet) {
        // Only result packets are handled; getPreviousCmd() tells which request the reply answers.
        if (packet.isResult()) {
            int cmd = packet.getPreviousCmd();
            if (cmd == 0) { // device information
                LogUtil.log(1, DEBUG, TAG, "Received device information.");
                detail = RemoteDevice.parseFrom(packet.getData());
                RemotePacket cmdPacket = RemotePacket.makeCommandPacket(1, null);    // request device status
                if (cmdPacket != null) {
                    // A timeout of 0 lets bulkTransfer wait without a limit.
                    int res = connection.bulkTransfer(outEndpoint, cmdPacket.toBytes(), cmdPacket.getLength(), 0);
                    if (res < 0) {
                        LogUtil.log(0, DEBUG, TAG, "Failed to write to USB device!");
                        writeFailed = true;
                    }
                }
            } else if (cmd == 1) { // device status
                LogUtil.log(1, DEBUG, TAG, "Received device status.");
                // Formats the ids as four hex digits each, so vendor 0x1234 and product 0x5678
                // give "0x1234:0x5678".
                detail.mAddress = String.format(Locale.US, "0x%04X:0x%04X", device.getVendorId(), device.getProductId());
                byte[] data = packet.getData();
                detail.mBarcodeStatus = data[0];
                detail.mRfidStatus = data[1];
                // The third status byte is optional; a two-byte payload leaves mForceConnect at 0.
                detail.mForceConnect = data.length >= 3 ? data[2] : 0;
                handler.obtainMessage(14, detail).sendToTarget();
                // This is the normal exit: the read loop in run() checks the flag and stops.
                writeFailed = true; // force exit
            }
        }
    }

    @Override
    public void run() {
        LogUtil.log(1, DEBUG, TAG, "Start");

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

        // Assigns the field onPacket later reads. There is no break, so the last matching device
        // wins.
        for (UsbDevice device : usbDeviceList) {
            for (UsbDeviceId did : supportedDevices) {
                if (did.vendorId == device.getVendorId() && did.productId == device.getProductId()) {
                    this.device = device;
                }
            }
        }

        if (device == null) {
            LogUtil.log(0, DEBUG, TAG, "No supported USB device!");
            return;
        }

        UsbInterface usbInterface = device.getInterface(0);
        connection = usbManager.openDevice(device);
        if (connection == null) {
            LogUtil.log(0, DEBUG, TAG, "Failed to get connection!");
            return;
        }
        // A failed claim closes the connection before returning, so nothing is left open.
        if (!connection.claimInterface(usbInterface, true)) {
            LogUtil.log(0, DEBUG, TAG, "Failed to claim interface!");
            connection.close();
            return;
        }

        LogUtil.log(1, DEBUG, TAG, "Connecting to usb[" + device.getDeviceName() + "] with #1 endpoint.");

        UsbEndpoint inEndpoint = null;
        // Every endpoint that is not IN is taken as the OUT endpoint. With several per direction,
        // the last one of each wins.
        for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
            UsbEndpoint ep = usbInterface.getEndpoint(i);
            if (ep.getDirection() == UsbConstants.USB_DIR_IN) {
                inEndpoint = ep;
            } else {
                outEndpoint = ep;
            }
        }

        if (inEndpoint != null && outEndpoint != null) {
            final byte[] buffer = new byte[1024 * 16];
            int res;

            // If makeCommandPacket returns null, no request is sent, the read loop is skipped and
            // the connection is released right away.
            RemotePacket msg = RemotePacket.makeCommandPacket(0, null); // request device information
            if (msg != null) {
                res = connection.bulkTransfer(outEndpoint, msg.toBytes(), msg.getLength(), 0);
                if (res < 0) {
                    LogUtil.log(0, DEBUG, TAG, "Failed to write to USB device!");
                    writeFailed = true;
                }

                // Read errors are logged. The loop ends on the status reply, a failed write,
                // requestStop(), an interrupt or the device being detached.
                while (!writeFailed && !isStopRequested()) {
                    // The 100 ms timeout lets the loop see writeFailed, requestStop() and
                    // interrupts promptly.
                    res = connection.bulkTransfer(inEndpoint, buffer, buffer.length, 100);
                    if (res > 0) {
                        LogUtil.log(1, DEBUG, TAG, "read " + res + " bytes from endpoint #0");
                        messageParser.handlePacketCallback(buffer, res, this);
                    } else if (res < 0) {
                        LogUtil.log(0, DEBUG, TAG, "Endpoint I/O error!");
                        // Only a device missing from getDeviceList() ends the loop here; other
                        // read errors are retried.
                        if (!usbManager.getDeviceList().containsKey(device.getDeviceName())) {
                            LogUtil.log(0, DEBUG, TAG, "USB device detached!");
                            break;
                        }
                    }
                }
            }
            // Runs after the loop whichever condition ended it.
            connection.releaseInterface(usbInterface);
            connection.close();
            LogUtil.log(1, DEBUG, TAG, "Stop");
        } else {
            connection.releaseInterface(usbInterface);
            connection.close();
            LogUtil.log(0, DEBUG, TAG, "Failed to get in/out endpoint pair!");
        }
    }
}
