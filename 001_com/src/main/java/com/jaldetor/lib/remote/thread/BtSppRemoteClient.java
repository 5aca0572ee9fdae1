/*
 * Bridges a PipedInputStream and a Bluetooth RFCOMM socket in both directions. run connects,
 * starts a ReceiverThread that feeds socket bytes into a PacketHandler, sends message 100, then
 * copies whatever the pipe yields to the socket output until the pipe ends, a stop is requested or
 * an I/O error occurs. It then closes the pipe and output, sends message 101, and interrupts and
 * joins the receiver. When the receiver's loop ends, it stops the parser and interrupts the owning
 * thread. An interrupt makes the owner's PipedInputStream.read throw InterruptedIOException, which
 * ends forwarding.
 */
package com.jaldetor.lib.remote.thread;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;

import com.jaldetor.lib.remote.handler.PacketHandler;
import com.jaldetor.lib.remote.type.ServiceUuids;
import com.jaldetor.lib.util.LogUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;

public class BtSppRemoteClient extends Thread {

    private static final String TAG = "BtSppRemoteClient";
    private static final boolean DEBUG = true;

    private final BluetoothDevice device;
    private final PipedInputStream pipe;
    private final Handler handler;
    /**
     * Passed as is to the parser's setHeartbeatInterval.
     */
    private final int channel;

    private BluetoothSocket socket;
    private OutputStream output;
    private Thread receiver;

    /**
     * Shared by both threads: each one's shouldStop combines this flag with the interrupted status
     * of the thread calling it.
     */
    private boolean stopped = false;

    public BtSppRemoteClient(BluetoothDevice device,
                              PipedInputStream pipe, Handler handler, int channel) {

        this.handler = handler;
        this.device = device;
        this.pipe = pipe;
        this.channel = channel;
    }

    public void cancel() {
        stopped = true;
    }

    private boolean shouldStop() {
        return (stopped || Thread.currentThread().isInterrupted());
    }

    @Override
    public void run() {
        LogUtil.log(3, DEBUG, TAG, "Start");

        // Get a BluetoothSocket to connect with the given BluetoothDevice
        try {
            socket = device.createRfcommSocketToServiceRecord(ServiceUuids.RFCOMM_SERVICE_UUID);
            // connect blocks until it connects or fails; a failure ends the thread without a
            // retry.
            socket.connect();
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

        InputStream input;

        try {
            LogUtil.log(3, DEBUG, TAG,
                    "Connecting to server[" + device.getName() + ", " +
                            device.getAddress() + "]...");

            input = socket.getInputStream();
            output = socket.getOutputStream();

            receiver = new ReceiverThread(this, input, handler);
            receiver.start();

            final byte[] buffer = new byte[1024 * 16];
            int count;

            // Sent only after the receiver is running, so incoming packets are already being read.
            handler.sendEmptyMessage(100);

            // Forward everything written into the pipe to the socket
            while (true) {
                if (shouldStop()) break;

                // Blocks until the writer side fills the pipe; -1 means that side was closed.
                count = pipe.read(buffer);

                if (count == -1) {
                    LogUtil.log(1, DEBUG, TAG, "Stream pipe closed!");
                    break;

                } else if (count > 0) {
                    output.write(buffer, 0, count);

                    LogUtil.log(3, DEBUG, TAG,
                            "Written " + count + " bytes to " + device);
                }
            }

        } catch (IOException e) {
            LogUtil.log(0, DEBUG, TAG, "Socket I/O error!");
        }

        try {
            pipe.close();
            output.close();

        } catch (IOException e) {
            LogUtil.log(0, DEBUG, TAG, "Failed to close streams!");
            e.printStackTrace();
        }

        handler.sendEmptyMessage(101);

        // Interrupting and then joining makes sure the receiver has stopped the heartbeat and
        // buffering before run returns.
        if (receiver.isAlive()) {
            if (!receiver.isInterrupted()) {
                receiver.interrupt();
            }

            try {
                receiver.join();

            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        LogUtil.log(3, DEBUG, TAG, "Stop");
    }

    /**
     * Reads the socket input and hands each chunk to its own PacketHandler, which holds the outer
     * handler. When reading ends, it closes the input and the socket, stops the parser and
     * interrupts the owner.
     */
    private class ReceiverThread extends Thread {

        private final InputStream input;
        private final Thread owner;
        private final PacketHandler parser;

        public ReceiverThread(Thread thread, InputStream stream, Handler handler) {
            this.owner = thread;
            this.input = stream;

            parser = new PacketHandler(handler);
        }

        @Override
        public void run() {
            LogUtil.log(3, DEBUG, TAG, "Start receiver thread.");

            if (input == null) {
                LogUtil.log(0, DEBUG, TAG, "Input Stream is null!");
                return;
            }

            if (handler == null) {
                LogUtil.log(0, DEBUG, TAG, "Handler is null!");
                return;
            }

            parser.setHeartbeatInterval(channel);

            try {
                final byte[] buffer = new byte[1024 * 16];
                int count;

                while (true) {
                    // Here shouldStop reads the receiver's own interrupted status, which the owner
                    // sets in its shutdown.
                    if (shouldStop()) break;

                    count = input.read(buffer);

                    if (count == -1) {
                        LogUtil.log(1, DEBUG, TAG, "Socket closed!");
                        break;

                    } else if (count > 0) {
                        parser.handlePacket(buffer, count);
                    }
                }

                // The input and the socket are closed only when the loop ends without an
                // IOException.
                input.close();
                socket.close();

            } catch (IOException e) {
                LogUtil.log(0, DEBUG, TAG, "Socket I/O error!");
            }

            parser.stopHeartbeat();
            parser.stopBuffering();

            // Wakes the owner from a blocked pipe read, so a closed socket also ends forwarding.
            if (!owner.isInterrupted()) {
                owner.interrupt();
            }

            LogUtil.log(3, DEBUG, TAG, "Stop receiver thread.");
        }
    }

}
