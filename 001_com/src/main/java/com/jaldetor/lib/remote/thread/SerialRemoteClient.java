/*
 * Bridges a PipedInputStream to a USB-to-serial port. run() probes attached USB devices through
 * SerialProbeManager, takes the first driver result and goes on only if its vendor and product ids
 * match the target. It opens that device, opens the first port at the given baud rate, and starts
 * an inner receiver that polls the port with a 1000 timeout and feeds data to a PacketHandler. It
 * then writes each chunk from the pipe to the port. The Handler gets 100 once the receiver is
 * running and 101 after the pipe is closed. The early checks return without posting. The receiver
 * closes the port and interrupts the writer, and the writer interrupts and joins the receiver.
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
import com.jaldetor.lib.util.LogUtil;

import java.io.IOException;
import java.io.PipedInputStream;
import java.util.List;

/**
 * Use this class for e2s by serial(usb to serial)
 */
public class SerialRemoteClient extends Thread {

    private static final boolean logEnabled = true;

    private final Handler handler;
    private final PipedInputStream pipeIn;

    private final UsbManager usbManager;
    /**
     * Matched against the probed device by vendor and product id only.
     */
    private final RemoteDevice.UsbDevice targetDevice;
    private final int baudRate;
    private final int mode;

    private Thread receiver;

    /**
     * Polled between reads in both threads through shouldStop.
     */
    private boolean stopRequested = false;

    public SerialRemoteClient(Context context, PipedInputStream pipeIn, Handler handler, RemoteDevice.UsbDevice target, int baudRate, int mode) {
        this.handler = handler;
        this.pipeIn = pipeIn;

        this.targetDevice = target;
        this.baudRate = baudRate;
        this.mode = mode;

        // May be null, which run reports and stops on before doing anything else.
        this.usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    public void requestStop() {
        this.stopRequested = true;
    }

    private boolean shouldStop() {
        return (this.stopRequested || Thread.currentThread().isInterrupted());
    }

    @Override
    public void run() {
        if(logEnabled) LogUtil.log(1, logEnabled, TAG, "Start");
        if(this.usbManager == null) {
            LogUtil.log(0, logEnabled, TAG, "Failed to get USB manager!");
            return;
        }
        if(handler == null) {
            LogUtil.log(0, logEnabled, TAG, "Handler is null!");
            return;
        }

        // Only the first probe result is considered, so if another attached adapter is probed
        // first, run ends with a mismatch.
        final List<SerialProbeResult> availableDrivers = SerialProbeManager.getInstance().probe(this.usbManager);
        if(availableDrivers.isEmpty()) {
            LogUtil.log(0, logEnabled, TAG, "No available USB to Serial driver!");
            return;
        }

        SerialProbeResult driverResult = availableDrivers.get(0);
        UsbDevice usbDevice = driverResult.getDevice();
        if((this.targetDevice.mVendorId != usbDevice.getVendorId()) ||
                (this.targetDevice.mProductId != usbDevice.getProductId())) {
            LogUtil.log(0, logEnabled, TAG, "Device is mismatch!");
            return;
        }

        // Opens the probed device, whose ids were just checked to match the target.
        UsbDeviceConnection connection = this.usbManager.openDevice(usbDevice);
        if(connection == null) {
            LogUtil.log(0, logEnabled, TAG, "Failed to get connection!");
            return;
        }

        List<UsbSerialPort> usbPorts = driverResult.getPorts();
        UsbSerialPort usbPort = usbPorts.get(0);
        if(usbPort == null) {
            LogUtil.log(0, logEnabled, TAG, "port is null!");
            return;
        }

        try {
            if(logEnabled) LogUtil.log(1, logEnabled, TAG,
                    "Connecting to serial[" + usbPort.getName() + "] with " + baudRate + " bps");

            usbPort.open(connection);
            usbPort.setParameters(this.baudRate, 8, 1, 0);

            // Started only after the port is open and configured, so the receiver never reads an
            // unopened port.
            this.receiver = new SerialReceiverThread(this, usbPort, handler);
            this.receiver.start();

            // 4096 * 4 = 16384 bytes per pipe read.
            final byte[] buffer = new byte[BUFFER_SIZE * 4];
            // connected
            handler.sendEmptyMessage(100);

            while(true) {
                if (shouldStop()) {
                    break;
                }

                // Blocks until the pipe has data; -1 means the writing end was closed.
                int bytesInput = this.pipeIn.read(buffer);
                if (bytesInput == -1) {
                    if (logEnabled) LogUtil.log(3, logEnabled, TAG, "Stream pipe closed!");
                    break;
                } else if (bytesInput > 0) {
                    // write takes the whole array with no length argument, so the chunk is copied
                    // to an exact-size array; 300 bytes read into the 16384-byte buffer become a
                    // 300-byte array.
                    final byte[] data = new byte[bytesInput];
                    System.arraycopy(buffer, 0, data, 0, data.length);
                    usbPort.write(data, 0);
                    if(logEnabled) LogUtil.log(3, logEnabled, TAG,
                            "Written " + bytesInput + " bytes to " + usbPort.getPath());
                }
            }
        }
        catch(IOException e) {
            if(logEnabled) LogUtil.log(0, logEnabled, TAG, "Socket I/O error!");
        }

        // Only the pipe is closed here; the port is closed by the receiver after its loop.
        try {
            this.pipeIn.close();
        }
        catch(IOException e) {
            if(logEnabled) LogUtil.log(0, logEnabled, TAG, "Failed to close streams!");
            e.printStackTrace();
        }

        // disconnected
        handler.sendEmptyMessage(101);
        // receiver is still null if open or setParameters threw before it was started.
        if(this.receiver != null && this.receiver.isAlive()) {
            if (!this.receiver.isInterrupted()) {
                this.receiver.interrupt();
            }
            try {
                // Waits until the receiver has closed the port and stopped the heartbeat.
                this.receiver.join();
            }
            catch(InterruptedException e) {
                e.printStackTrace();
            }
        }

        if(logEnabled) LogUtil.log(3, logEnabled, TAG, "Stop");
    }

    /**
     * Polls the serial port and hands each chunk to the PacketHandler, sharing the outer stop flag
     * through shouldStop.
     */
    private class SerialReceiverThread extends Thread {

        private final Thread clientThread;
        private final UsbSerialPort port;
        private final PacketHandler packetParser;

        public SerialReceiverThread(Thread clientThread, UsbSerialPort port, Handler handler) {
            this.clientThread = clientThread;
            this.port = port;
            this.packetParser = new PacketHandler(handler);
        }

        @Override
        public void run() {
            if(logEnabled) LogUtil.log(3, logEnabled, TAG, "Start receiver thread.");

            if(this.port == null) {
                LogUtil.log(0, logEnabled, TAG, "USB Serial port is null!");
                return;
            }

            // mode goes straight to the heartbeat interval before polling starts.
            this.packetParser.setHeartbeatInterval(mode);

            try {
                final byte[] buffer = new byte[BUFFER_SIZE * 4];

                while (true) {
                    if (shouldStop()) {
                        break;
                    }

                    // A timed read; counts of zero or less are skipped, so the stop condition is
                    // re-checked after each timeout. Unlike the socket receiver, there is no
                    // end-of-stream exit: the loop ends only on a stop, an interrupt or an
                    // IOException.
                    int bytesRead = this.port.read(buffer, 1000);
                    if(bytesRead > 0) {
                        this.packetParser.handlePacket(buffer, bytesRead);
                    }
                }
            }
            catch(IOException e) {
                if(logEnabled) LogUtil.log(0, logEnabled, TAG, "Port I/O error!");
            }

            // The port is closed here after every exit from the loop, so the writer thread needs
            // no close of its own.
            try {
                this.port.close();
            }
            catch(IOException e) {
                if(logEnabled) LogUtil.log(0, logEnabled, TAG, "Failed to close port I/O!");
            }

            // Reached after both a normal exit and an I/O error, because the catch above does not
            // return.
            this.packetParser.stopHeartbeat();
            this.packetParser.stopBuffering();

            // Interrupting the writer ends its pipe loop when the port fails first.
            if(!this.clientThread.isInterrupted()) {
                this.clientThread.interrupt();
            }

            if(logEnabled) LogUtil.log(3, logEnabled, TAG, "Stop receiver thread.");
        }
    }

    private static final int BUFFER_SIZE = 4096;

    private static final String TAG = "SerialRemoteClient";
}
