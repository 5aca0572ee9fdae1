/*
 * Probes a TCP endpoint once to see whether it answers an eight-byte all-zero handshake. run()
 * connects, writes eight zero bytes, then reads until eight bytes have arrived, the stream ends,
 * or a stop is requested. If the first four reply bytes are zero it builds a RemoteDevice.Detail
 * with fixed name, model and module strings and the host as address, posts it to the Handler as
 * message 64, and marks the device detected. Any other reply, a closed stream or an I/O error ends
 * the thread without a message, and both streams are closed at the end.
 */
package com.jaldetor.lib.remote.thread;

import android.os.Handler;

import com.jaldetor.lib.remote.handler.PacketHandler;
import com.jaldetor.lib.remote.type.RemoteDevice;
import com.jaldetor.lib.remote.type.RemotePacket;
import com.jaldetor.lib.util.ArrayUtil;
import com.jaldetor.lib.util.LogUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Use this class for e2s by socket
 */
public class E2sRemoteDeviceResolver extends Thread implements PacketHandler.PacketListener {

    private static final boolean logEnabled = true;

    private final Handler handler;
    private String host;
    private final int port;

    /**
     * Set only when the reply is recognised; it is also one of the loop's exit conditions.
     */
    private boolean detected = false;
    private boolean stopRequested = false;

    private InputStream input;
    private OutputStream output;

    /**
     * The same object is handed to the Handler as the message payload.
     */
    private RemoteDevice.Detail detail;

    public E2sRemoteDeviceResolver(String address, int port, Handler handler) {
        this.handler = handler;
        this.host = address;
        this.port = port;
    }

    public void requestStop() {
        this.stopRequested = true;
    }

    private boolean shouldStop() {
        return (this.stopRequested || Thread.currentThread().isInterrupted());
    }

    @Override
    public void onPacket(RemotePacket packet) {

    }

    @Override
    public void run() {
        if(logEnabled) LogUtil.log(3, logEnabled, TAG, "Start");

        Socket socket;
        try {
            socket = new Socket(this.host, this.port);
        }
        catch(IOException e) {
            socket = null;
        }

        if(socket == null) {
            LogUtil.log(0, logEnabled, TAG, "Socket is null!");
            return;
        }
        if(handler == null) {
            LogUtil.log(0, logEnabled, TAG, "Handler is null!");
            return;
        }

        try {
            if(logEnabled) LogUtil.log(3, logEnabled, TAG,
                    "Connecting to server[" + host + ", " + port + "]...");
            this.input = socket.getInputStream();
            this.output = socket.getOutputStream();
            {
                // One array serves for both the request and the reply, which overwrites it in
                // place.
                final byte[] buffer = new byte[8];
                buffer[0] = 0x00;
                buffer[1] = 0x00;
                buffer[2] = 0x00;
                buffer[3] = 0x00;
                buffer[4] = 0x00;
                buffer[5] = 0x00;
                buffer[6] = 0x00;
                buffer[7] = 0x00;

                this.output.write(buffer);

                // Each read asks only for the 8 - totalBytesRead bytes still missing, at offset
                // totalBytesRead; a 3-byte then a 5-byte read fill indexes 0-2 and then 3-7.
                int totalBytesRead = 0;
                while(true) {
                    // A full eight-byte reply ends the loop whether or not it passed the zero
                    // check, so a non-matching reply ends the probe.
                    if ((this.detected == true) || shouldStop() || totalBytesRead >= 8) {
                        break;
                    }

                    // No socket timeout is set, so this blocks until data or end of stream, and a
                    // stop request is only seen after it returns.
                    int readBytes = this.input.read(buffer, totalBytesRead, (8 - totalBytesRead));
                    if (readBytes == -1) {
                        if (logEnabled)
                            LogUtil.log(3, logEnabled, TAG, "Socket closed!");
                        break;
                    } else if (readBytes > 0) {
                        if (logEnabled) {
                            LogUtil.log(3, logEnabled, TAG,
                                    "read " + readBytes + " bytes from " + host + "(port:" + port + ")");
                        }
                        totalBytesRead += readBytes;

                        // The check runs once, when the eighth byte arrives; if any of the first
                        // four bytes is nonzero, detected stays false and no message is sent.
                        if (totalBytesRead >= 8) {
                            // resolve a21 ...
                            if(buffer[0] == 0x00 &&
                                    buffer[1] == 0x00 &&
                                    buffer[2] == 0x00 &&
                                    buffer[3] == 0x00) {
                                // The value is only logged; it is not stored in the Detail.
                                int macVersion = ArrayUtil.readInt32At(buffer, 7);
                                if(logEnabled) {
                                    LogUtil.log(3, logEnabled, TAG,
                                            "macVersion: " + String.format("0x%08X", macVersion));
                                }

                                this.detail = new RemoteDevice.Detail();
                                this.detail.mAddress = this.host;
                                this.detail.mDeviceName = "a21x";
                                this.detail.mModel = "a21x";
                                this.detail.mRfidModule = "A211";
                                this.detail.mBarcodeStatus = 1;
                                this.detail.mRfidStatus = 1;
                                // Posts to the Handler's thread with what 64 and the Detail as
                                // obj.
                                this.handler.obtainMessage(64, this.detail).sendToTarget();
                                this.detected = true;
                            }
                        }
                    }
                }
            }
        }
        catch(IOException e) {
            if(logEnabled) LogUtil.log(0, logEnabled, TAG, "Socket error!");
        }

        // Closing these socket streams also closes the socket.
        try {
            this.input.close();
            this.output.close();
        }
        catch (IOException e) {
            e.printStackTrace();
        }

        if(logEnabled) LogUtil.log(3, logEnabled, TAG, "Stop");
    }

    private static final String TAG = "E2SRemoteDeviceResolver";
}
