/*
 * Connects to a device over RFCOMM, retrying until it connects or is stopped, then makes a
 * two-step query. run writes command 0 and feeds socket input to a PacketHandler with this object
 * as listener. onPacket answers the command 0 result by parsing a Detail and writing command 1. On
 * the command 1 result it adds the address and status bytes, posts the detail as message 34 and
 * sets infoReceived, which ends run's read loop. The streams and the socket are closed afterwards.
 */
package com.jaldetor.lib.remote.thread;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;

import com.jaldetor.lib.remote.handler.PacketHandler;
import com.jaldetor.lib.remote.type.RemoteDevice;
import com.jaldetor.lib.remote.type.RemotePacket;
import com.jaldetor.lib.remote.type.ServiceUuids;
import com.jaldetor.lib.util.LogUtil;
import com.jaldetor.lib.remote.codec.SysUtil2;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class BtSppRemoteDeviceResolver extends Thread implements PacketHandler.PacketListener {

    private static final String TAG = "BtSppRemoteDeviceResolver";
    private static final boolean DEBUG = true;

    private final BluetoothDevice device;
    private final Handler handler;
    private final PacketHandler parser;

    /**
     * Created by the command 0 result; the command 1 handling writes into it, so command 0 must be
     * answered first.
     */
    private RemoteDevice.Detail detail;

    private InputStream input;
    private OutputStream output;
    private BluetoothSocket socket;
    /**
     * Ends run's read loop once the status has been posted.
     */
    private boolean infoReceived = false;
    private boolean stopped = false;

    public BtSppRemoteDeviceResolver(BluetoothDevice device, Handler handler) {
        this.handler = handler;
        this.device = device;

        parser = new PacketHandler(handler);
    }

    public void cancel() {
        // Checked between connection attempts and between reads; it does not wake a read that is
        // already blocked.
        stopped = true;
    }

    private boolean shouldStop() {
        return (stopped || Thread.currentThread().isInterrupted());
    }

    @Override
    public void onPacket(RemotePacket packet) {
        RemotePacket p;

        if (packet.isResult()) {
            int cmd = packet.getPreviousCmd();

            if (cmd == 0) {
                LogUtil.log(3, DEBUG, TAG, "Received device information.");

                // Replaces any earlier detail with the one parsed from the reply.
                detail = RemoteDevice.parseFrom(packet.getData());

                // Command 1: request communication status
                p = RemotePacket.makeCommandPacket(1, null);
                if (p != null) {
                    try {
                        // output is set in run before command 0 is written, so it is available
                        // once replies arrive.
                        output.write(p.toBytes());

                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

            } else if (cmd == 1) {
                LogUtil.log(3, DEBUG, TAG, "Received device status.");

                detail.mAddress = device.getAddress();

                byte[] data = packet.getData();
                detail.mBarcodeStatus = data[0];
                detail.mRfidStatus = data[1];
                // data must hold at least two bytes; a missing third byte leaves mForceConnect 0,
                // as with {1, 0}.
                detail.mForceConnect = data.length >= 3 ? data[2] : 0x00;

                handler.obtainMessage(34, detail)
                        .sendToTarget();

                infoReceived = true;
            }

        }
    }

    @Override
    public void run() {
        LogUtil.log(3, DEBUG, TAG, "Start");

        // Retries without limit; a socket whose connect() threw is closed and replaced. The 100 ms
        // pause applies only when connect() returned without a connection.
        while (true) {
            if (shouldStop()) break;

            // Get a BluetoothSocket to connect with the given BluetoothDevice
            try {
                // The socket is kept for the next pass when connect returned without throwing but
                // left it unconnected.
                if (socket == null) {
                    socket = device.createRfcommSocketToServiceRecord(ServiceUuids.RFCOMM_SERVICE_UUID);
                }

                socket.connect();

                if (socket.isConnected()) {
                    break;
                }
                SysUtil2.sleep(100);

            } catch (IOException e) {
                LogUtil.log(1, DEBUG, TAG, "Socket error. retry...");
                if (socket != null) {
                    try {
                        socket.close();
                    } catch (IOException ignored) {
                    }
                    socket = null;
                }
            }
        }

        // Reached only when a stop ended the retry loop before a connection was made.
        if (socket == null || !socket.isConnected()) {
            try {
                if (socket != null) socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return;
        }

        if (handler == null) {
            LogUtil.log(0, DEBUG, TAG, "Handler is null!");
            return;
        }

        try {
            LogUtil.log(3, DEBUG, TAG,
                    "Connecting to server[" + device.getName() + ", " +
                            device.getAddress() + "]...");

            input = socket.getInputStream();
            output = socket.getOutputStream();

            byte[] buffer = new byte[1024 * 16];
            int count;

            // Command 0: request device information
            RemotePacket packet = RemotePacket.makeCommandPacket(0, null);
            if (packet != null) {
                output.write(packet.toBytes());

                // Ends on infoReceived, on a stop, or when the socket reaches end of stream.
                while (!infoReceived) {
                    if (shouldStop()) break;

                    count = input.read(buffer);

                    if (count == -1) {
                        LogUtil.log(1, DEBUG, TAG, "Socket closed!");
                        break;

                    } else if (count > 0) {
                        LogUtil.log(3, DEBUG, TAG,
                                "read " + count + " bytes from [" + device.getName() +
                                        ", " + device.getAddress() + "]");

                        // Only the first count bytes of the reused buffer are valid; this resolver
                        // is passed as the listener.
                        parser.handlePacketCallback(buffer, count, this);
                    }
                }
            }

        } catch (IOException e) {
            LogUtil.log(0, DEBUG, TAG, "Socket error!");
        }

        try {
            // The streams and socket are closed after the query, whether it succeeded or not.
            input.close();
            output.close();
            socket.close();

        } catch (IOException e) {
            e.printStackTrace();
        }

        LogUtil.log(3, DEBUG, TAG, "Stop");
    }

}
