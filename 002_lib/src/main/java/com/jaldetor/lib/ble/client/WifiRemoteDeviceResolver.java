/*
 * Runs on its own thread to learn a device's details over a TCP socket. It connects to the given
 * host or address and port, sends command 0, and feeds everything it reads to a PacketHandler with
 * itself as the callback. A response to command 0 is parsed into deviceDetail and answered with
 * command 1. The response to command 1 adds the status bytes, posts message 44 carrying
 * deviceDetail to the handler and sets statusReceived, which ends the read loop. onPacket writes
 * through output, which run() assigns before sending the first command.
 */
package com.jaldetor.lib.ble.client;

import android.os.Handler;

import com.jaldetor.lib.handler.PacketHandler;
import com.jaldetor.lib.handler.PacketCallback;
import com.jaldetor.lib.remote.type.Packet;
import com.jaldetor.lib.remote.type.RemoteDevice;
import com.jaldetor.lib.util.LogUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

public class WifiRemoteDeviceResolver extends Thread implements PacketCallback {

    private static final boolean DEBUG = false;
    private static final String TAG = "WifiRemoteDeviceResolver";

    /**
     * Each constructor supplies only one of address and host. When address is given, run() fills
     * host with its textual form, so both end up set.
     */
    private InetAddress address;
    private String host;
    private int port;

    private Handler handler;

    /**
     * Set by onPacket once the status response is handled; the read loop in run() stops on it.
     */
    private boolean statusReceived = false;
    /**
     * Checked only before each read, so a stop takes effect after the current blocking read
     * returns.
     */
    private boolean stopRequested = false;

    private InputStream input;
    private OutputStream output;
    private PacketHandler parser;

    private RemoteDevice.Detail deviceDetail;

    public WifiRemoteDeviceResolver(InetAddress address, int port, Handler handler) {
        this.handler = handler;
        this.address = address;
        this.port = port;

        parser = new PacketHandler(handler);
    }

    public WifiRemoteDeviceResolver(String host, int port, Handler handler) {
        this.handler = handler;
        this.host = host;
        this.port = port;

        parser = new PacketHandler(handler);
    }

    /**
     * Also true when the thread has been interrupted. It is called from run(), so currentThread()
     * is this resolver.
     */
    private boolean isStopRequested() {
        return (stopRequested || currentThread().isInterrupted());
    }

    public void requestStop() {
        stopRequested = true;
    }

    @Override
    public void onPacket(Packet packet) {
        if (packet.isResponse()) {
            // The command this response answers decides the step: 0 carries device information and
            // 1 carries status.
            int cmdId = packet.getPreviousCmd();

            if (cmdId == 0) {
                LogUtil.log(3, DEBUG, TAG, "Received device information.");

                deviceDetail = RemoteDevice.parseFrom(packet.getData());

                // Ask for status next. A failed write is only printed, and the loop keeps reading.
                Packet notiPacket = Packet.ofCommand(1, null);
                try {
                    output.write(notiPacket.toBytes());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else if (cmdId == 1) {
                LogUtil.log(3, DEBUG, TAG, "Received device status.");
                // When the resolver was built from an InetAddress, host holds the textual address
                // set at the start of run().
                deviceDetail.mAddress = host;
                // Byte 0 of the status data is the barcode status and byte 1 the RFID status.
                deviceDetail.mBarcodeStatus = packet.getData()[0];
                deviceDetail.mRfidStatus = packet.getData()[1];
                // Hand the resolved device detail over to the handler
                handler.obtainMessage(44, deviceDetail).sendToTarget();
                statusReceived = true;
            }
        }
    }

    @Override
    public void run() {
        LogUtil.log(3, DEBUG, TAG, "Start");

        Socket socket = null;

        // Converting the address up front means the host branch below is taken in both cases, and
        // the logs and mAddress get a string.
        if (address != null) {
            host = address.getHostAddress();
        }

        try {
            if (host != null) {
                socket = new Socket(host, port);
            } else {
                socket = new Socket(address, port);
            }
        } catch (IOException e) {
            socket = null;
        }

        if (socket == null) {
            LogUtil.log(0, DEBUG, TAG, "Socket is null!");
            return;
        }

        if (handler == null) {
            LogUtil.log(0, DEBUG, TAG, "Handler is null!");
            return;
        }

        try {
            LogUtil.log(3, DEBUG, TAG, "Connecting to server[" + ((host != null) ? host : address) + ", " + port + "]...");

            input = socket.getInputStream();
            output = socket.getOutputStream();

            // One buffer is reused for every read. Only the first lenIn bytes are valid, and they
            // are passed along with that count.
            byte[] lenInBuf = new byte[16384];

            Packet packet = Packet.ofCommand(0, null);

            // Command 0 starts the exchange; every later step is driven from onPacket.
            output.write(packet.toBytes());

            int lenIn = 0;
            while (!statusReceived) {
                if (isStopRequested()) {
                    break;
                }

                lenIn = input.read(lenInBuf);
                // -1 means the peer closed the stream, so the resolver stops without a status.
                if (lenIn == -1) {
                    LogUtil.log(3, DEBUG, TAG, "Socket closed!");
                    break;
                } else if (lenIn > 0) {
                    LogUtil.log(3, DEBUG, TAG, "read " + lenIn + " bytes from " + host + "(port:" + port + ")");
                    parser.handlePacketWithCallback(lenInBuf, lenIn, this);
                }
            }
        } catch (IOException e) {
            LogUtil.log(0, DEBUG, TAG, "Socket error!");
        }

        try {
            input.close();
            output.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        LogUtil.log(3, DEBUG, TAG, "Stop");
    }
}
