/*
 * Identifies the device behind a USB-to-serial port and posts a RemoteDevice.Detail to the
 * Handler. run() probes, matches the first driver result against the target's vendor and product
 * ids, and opens the first port. It then takes one of two paths. With rawHandshake it writes eight
 * zero bytes and treats an eight-byte reply starting with four zero bytes as a match, posting a
 * Detail of fixed strings as message 64. Otherwise it sends command packet 0 and passes replies
 * through PacketHandler.handlePacketCallback to onPacket, which requests command 1 after the
 * information result and posts the completed Detail as message 4 after the status result. Both
 * paths poll with timed reads until detected is set or a stop is requested, then close the port.
 */
package com.jaldetor.lib.remote.thread;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Handler;

import com.jaldetor.lib.remote.callback.serial.SerialProbeManager;
import com.jaldetor.lib.remote.callback.serial.SerialProbeResult;
import com.jaldetor.lib.remote.callback.serial.UsbSerialPort;
import com.jaldetor.lib.remote.handler.PacketHandler;
import com.jaldetor.lib.remote.type.RemoteDevice;
import com.jaldetor.lib.remote.type.RemotePacket;
import com.jaldetor.lib.util.ArrayUtil;
import com.jaldetor.lib.util.LogUtil;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class SerialRemoteDeviceResolver extends Thread implements PacketHandler.PacketListener {

    private static final boolean logEnabled = true;

    private final Handler handler;
    private final PacketHandler packetParser;
    private final UsbDevice targetDevice;
    private final UsbManager usbManager;
    private final int baudRate;
    /**
     * Chooses between the raw zero-byte handshake and the command-packet exchange in run.
     */
    private final boolean rawHandshake;

    /**
     * Set by either path once a Detail has been posted; both read loops exit on it.
     */
    private boolean detected = false;
    private boolean stopRequested = false;

    /**
     * Shared with onPacket, which writes the status request to it, so it must already be open when
     * packets are parsed; run opens it before either loop starts.
     */
    private UsbSerialPort port;
    /**
     * Built by the information result and completed in place by the status result.
     */
    private RemoteDevice.Detail detail;

    public SerialRemoteDeviceResolver(Context context, Handler handler, UsbDevice target, int baudRate, boolean rawHandshake) {
        this.handler = handler;
        this.packetParser = new PacketHandler(handler);

        this.targetDevice = target;
        this.baudRate = baudRate;
        this.rawHandshake = rawHandshake;

        this.usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    public void requestStop() {
        this.stopRequested = true;
    }

    private boolean shouldStop() {
        return (this.stopRequested || Thread.currentThread().isInterrupted());
    }

    @Override
    public void onPacket(RemotePacket packet) {
        // Only result packets are acted on; getPreviousCmd tells which command the result answers,
        // and any other command number is ignored.
        if(packet.isResult()) {
            final int command = packet.getPreviousCmd();
            // 0: device information, 1: device status
            if(command == 0) {
                if(logEnabled) LogUtil.log(1, logEnabled, TAG, "Received device information.");

                this.detail = RemoteDevice.parseFrom(packet.getData());

                // A failed write is only printed; detected then stays false and run keeps polling
                // until a stop is requested.
                final RemotePacket deviceStatusPacket = RemotePacket.makeCommandPacket(1, null);
                if(deviceStatusPacket != null) {
                    try {
                        this.port.write(deviceStatusPacket.toBytes(), 0);
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            else if(command == 1) {
                if(logEnabled) LogUtil.log(1, logEnabled, TAG, "Received device status.");

                // Vendor and product ids as four hex digits each; vendor 0x12AB and product 0x0001
                // give "0x12AB:0x0001".
                this.detail.mAddress = String.format(Locale.US, "0x%04X:0x%04X", targetDevice.getVendorId(), targetDevice.getProductId());

                final byte[] data = packet.getData();
                // Byte 0 is barcode status and byte 1 RFID status; byte 2, when present, sets
                // mForceConnect, else 0. A payload {1, 0} gives 1, 0, 0.
                this.detail.mBarcodeStatus = data[0];
                this.detail.mRfidStatus = data[1];
                this.detail.mForceConnect = ((data.length >= 3)? data[2] : 0);

                // Setting detected after posting ends run's read loop at its next check.
                this.handler.obtainMessage(4, this.detail).sendToTarget();
                this.detected = true;
            }
        }
    }

    @Override
    public void run() {
        if(logEnabled) LogUtil.log(1, logEnabled, TAG, "Start");
        if(this.usbManager == null) {
            if(logEnabled) LogUtil.log(0, logEnabled, TAG, "Failed to get USB manager!");
            return;
        }
        if(handler == null) {
            if(logEnabled) LogUtil.log(0, logEnabled, TAG, "Handler is null!");
            return;
        }

        // Only the first probe result is considered.
        final List<SerialProbeResult> availableDrivers = SerialProbeManager.getInstance().probe(this.usbManager);
        if(availableDrivers.isEmpty()) {
            LogUtil.log(0, logEnabled, TAG, "No available USB to Serial driver!");
            return;
        }

        SerialProbeResult driverResult = availableDrivers.get(0);
        UsbDevice usbDevice = driverResult.getDevice();

        if((targetDevice.getVendorId() != usbDevice.getVendorId()) ||
                (targetDevice.getProductId() != usbDevice.getProductId())) {
            LogUtil.log(0, logEnabled, TAG, "Device is mismatch!");
            return;
        }

        // Opens the target itself; the check above ensures its ids match the probed device whose
        // port is used.
        UsbDeviceConnection connection = this.usbManager.openDevice(this.targetDevice);
        if(connection == null) {
            if(logEnabled) LogUtil.log(0, logEnabled, TAG, "Failed to get connection!");
            return;
        }

        List<UsbSerialPort> usbPorts = driverResult.getPorts();
        this.port = usbPorts.get(0);
        if(this.port == null) {
            LogUtil.log(0, logEnabled, TAG, "port is null!");
            return;
        }

        try {
            if(logEnabled) LogUtil.log(1, logEnabled, TAG, "Connecting to serial["
                    + this.port.getName() + "] with " + this.baudRate + " bps");

            this.port.open(connection);
            // Parameters are set before either handshake write, so both paths talk at the given
            // baud rate.
            this.port.setParameters(this.baudRate, 8, 1, 0);

            if(this.rawHandshake) {
                final byte[] writeBuffer = new byte[8];
                writeBuffer[0] = 0x00;
                writeBuffer[1] = 0x00;
                writeBuffer[2] = 0x00;
                writeBuffer[3] = 0x00;
                writeBuffer[4] = 0x00;
                writeBuffer[5] = 0x00;
                writeBuffer[6] = 0x00;
                writeBuffer[7] = 0x00;

                // The same array is then reused to collect the eight-byte reply.
                this.port.write(writeBuffer, 0);

                int totalBytesRead = 0;
                while(true) {
                    if ((this.detected == true) || shouldStop()) {
                        break;
                    }

                    // A fresh 16-byte array per read; only the part that still fits is copied into
                    // writeBuffer.
                    final byte[] readBuffer = new byte[16];
                    int readBytes = this.port.read(readBuffer, 1000);
                    if (readBytes == -1) {
                        LogUtil.log(3, logEnabled, TAG, "Socket closed!");
                        break;
                    } else if (readBytes > 0) {
                        LogUtil.log(1, logEnabled, TAG, "read " + readBytes + " bytes from port:" + this.port.getName() + ")");

                        // The copy length is clamped to the room left: with totalBytesRead 5 and
                        // readBytes 6, min(6, 3) = 3 bytes go to indexes 5-7, and once eight are
                        // held, max(0, ...) keeps later copies at zero.
                        System.arraycopy(readBuffer, 0, writeBuffer, totalBytesRead, Math.max(0, Math.min(readBytes, 8 - totalBytesRead)));
                        // Counts every byte read, including those past eight that were dropped.
                        totalBytesRead += readBytes;
                        // If the first four bytes are not all zero, the loop keeps reading until a
                        // stop, and each later pass re-checks the same eight bytes.
                        if (totalBytesRead >= 8) {
                            // resolve a21 ...
                            if (writeBuffer[0] == 0x00 &&
                                    writeBuffer[1] == 0x00 &&
                                    writeBuffer[2] == 0x00 &&
                                    writeBuffer[3] == 0x00) {
                                // The value is only logged; it is not stored in the Detail.
                                int macVersion = ArrayUtil.readInt32At(writeBuffer, 7);
                                LogUtil.log(3, logEnabled, TAG,
                                        "macVersion: " + String.format("0x%08X", macVersion));

                                this.detail = new RemoteDevice.Detail();
                                this.detail.mAddress = String.format(Locale.US, "0x%04X:0x%04X", targetDevice.getVendorId(), targetDevice.getProductId());
                                this.detail.mDeviceName = "a21x";
                                this.detail.mModel = "a21x";
                                this.detail.mRfidModule = "A211";
                                this.detail.mBarcodeStatus = 1;
                                this.detail.mRfidStatus = 1;
                                // Message 64 here versus 4 in onPacket tells the Handler which
                                // path found the device.
                                this.handler.obtainMessage(64, this.detail).sendToTarget();

                                this.detected = true;
                            }
                        }
                    }
                }
            }
            else {
                // Packet path: 4096 * 4 = 16384 bytes per read.
                final byte[] readBuffer = new byte[BUFFER_SIZE * 4];

                RemotePacket devicePacket = RemotePacket.makeCommandPacket(0, null);
                // If no packet is built, nothing is sent and the loop is skipped, so the port is
                // closed without any message.
                if(devicePacket != null) {
                    this.port.write(devicePacket.toBytes(), 0);

                    while(true) {
                        if ((this.detected == true) || shouldStop()) {
                            break;
                        }

                        final int bytesRead = this.port.read(readBuffer, 1000);
                        if(bytesRead > 0) {
                            LogUtil.log(1, logEnabled, TAG, "read " + bytesRead + " bytes from port:" + this.port.getName() + ")");

                            // Passing this as listener routes parsed packets to onPacket; the loop
                            // ends once onPacket sets detected.
                            this.packetParser.handlePacketCallback(readBuffer, bytesRead, this);
                        }
                    }
                }
            }
        }
        catch(IOException e) {
            LogUtil.log(0, logEnabled, TAG, "Socket error!");
            e.printStackTrace();
        }

        try {
            // Closed after either path, including after an IOException inside the try.
            this.port.close();
        }
        catch(IOException e) {
            e.printStackTrace();
        }

        if(logEnabled) LogUtil.log(1, logEnabled, TAG, "Stop");
    }

    private static final int BUFFER_SIZE = 4096;

    private static final String TAG = "SerialRemoteDeviceResolver";
}
