/*
 * Bridges a PipedInputStream to a TCP socket. run() connects to host and port, starts an inner
 * receiver thread that passes bytes arriving from the socket to a PacketHandler bound to the same
 * Handler, then copies each chunk read from the pipe to the socket until the pipe ends, an I/O
 * error occurs, or a stop is requested. The two threads end each other: the receiver interrupts
 * this thread when its socket loop ends, and this thread closes the streams, then interrupts and
 * joins the receiver. The Handler gets empty message 100 once the receiver is running and 101
 * after the streams are closed; the early returns on a failed connect or null Handler post
 * neither.
 */
package com.jaldetor.lib.remote.thread;

import android.os.Handler;

import com.jaldetor.lib.remote.handler.PacketHandler;
import com.jaldetor.lib.util.LogUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.net.Socket;

/**
 * Use this class for e2s by socket
 */
public class E2sRemoteClient extends Thread {

    private static final boolean logEnabled = true;

    private final Handler handler;
    private final String host;
    private final int port;
    private final PipedInputStream pipeIn;
    private final int mode;

    private Thread receiver;
    private OutputStream socketOut;

    /**
     * Polled at the top of each loop turn in both threads, so a read already blocked on the pipe
     * or socket keeps waiting until it returns.
     */
    private boolean stopRequested = false;

    public E2sRemoteClient(String address, int port, PipedInputStream pipeIn, Handler handler, int mode) {
        this.handler = handler;
        this.host = address;
        this.port = port;
        this.pipeIn = pipeIn;
        this.mode = mode;
    }

    /**
     * Only sets the flag; each loop sees it at its next check.
     */
    public void requestStop() {
        this.stopRequested = true;
    }

    /**
     * Uses the calling thread's interrupt status, so when the receiver calls it, it checks the
     * receiver's own interrupt flag while sharing this object's stop flag.
     */
    private boolean shouldStop() {
        return (this.stopRequested || Thread.currentThread().isInterrupted());
    }

    @Override
    public void run() {
        if(logEnabled) LogUtil.log(3, logEnabled, TAG, "Start");

        // A failed connect becomes null so the single null check below covers it, and nothing is
        // posted to the Handler.
        Socket socket;
        try {
            socket = new Socket(host, port);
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
            InputStream socketIn = socket.getInputStream();
            // Kept in a field because it is closed after the try block, outside this variable's
            // scope.
            this.socketOut = socket.getOutputStream();

            // Passing this thread lets the receiver interrupt the writer when the server closes
            // the socket or a read fails.
            this.receiver = new E2sReceiverThread(this, socketIn, handler);
            this.receiver.start();

            // 4096 * 4 = 16384 bytes per read.
            final byte[] buffer = new byte[BUFFER_SIZE * 4];
            // connected
            handler.sendEmptyMessage(100);

            while(true) {
                if (shouldStop()) {
                    break;
                }

                // Blocks until the pipe has data; a zero count is skipped and the loop re-checks
                // the stop condition.
                int bytesInput = pipeIn.read(buffer);
                if (bytesInput == -1) {
                    if (logEnabled) LogUtil.log(3, logEnabled, TAG, "Stream pipe closed!");
                    break;
                } else if (bytesInput > 0) {
                    // Chunks are forwarded unchanged, with no framing added here.
                    socketOut.write(buffer, 0, bytesInput);
                    if(logEnabled) LogUtil.log(3, logEnabled, TAG,
                            "Written " + bytesInput + " bytes to " + host);
                }
            }
        }
        catch(IOException e) {
            if(logEnabled) LogUtil.log(0, logEnabled, TAG, "Socket I/O error!");
        }

        // Closing socketOut also closes the socket, which is what ends the receiver's blocked
        // socket read; interrupting a thread alone does not unblock a socket read.
        try {
            pipeIn.close();
            socketOut.close();
        }
        catch(IOException e) {
            if(logEnabled) LogUtil.log(0, logEnabled, TAG, "Failed to close streams!");
            e.printStackTrace();
        }

        // disconnected
        handler.sendEmptyMessage(101);
        // Joining makes run return only after the receiver has stopped its heartbeat and
        // buffering.
        if(this.receiver.isAlive()) {
            if (!this.receiver.isInterrupted()) {
                this.receiver.interrupt();
            }
            try {
                this.receiver.join();
            }
            catch(InterruptedException e) {
                e.printStackTrace();
            }
        }

        if(logEnabled) LogUtil.log(3, logEnabled, TAG, "Stop");
    }

    /**
     * Reads the socket and hands each chunk to the PacketHandler, sharing the outer object's stop
     * flag through shouldStop.
     */
    private class E2sReceiverThread extends Thread {

        private final Thread clientThread;
        private final InputStream input;
        private final PacketHandler packetParser;

        E2sReceiverThread(Thread clientThread, InputStream input, Handler handler) {
            this.clientThread = clientThread;
            this.input = input;
            this.packetParser = new PacketHandler(handler);
        }

        @Override
        public void run() {
            if(logEnabled) LogUtil.log(3, logEnabled, TAG, "Start receiver thread.");

            if(this.input == null) {
                LogUtil.log(0, logEnabled, TAG, "Input Stream is null!");
                return;
            }
            if(handler == null) {
                LogUtil.log(0, logEnabled, TAG, "Handler is null!");
                return;
            }

            // mode goes straight to the heartbeat interval before the first read.
            this.packetParser.setHeartbeatInterval(mode);

            try {
                final byte[] buffer = new byte[BUFFER_SIZE * 4];

                while (true) {
                    if (shouldStop()) {
                        break;
                    }

                    // Chunks follow whatever the socket delivers, not packet boundaries; the
                    // buffer is reused and only the first bytesRead bytes are passed on.
                    int bytesRead = this.input.read(buffer);

                    if (bytesRead == -1) {
                        if (logEnabled) LogUtil.log(3, logEnabled, TAG, "Socket closed!");
                        break;
                    } else if (bytesRead > 0) {
                        this.packetParser.handlePacket(buffer, bytesRead);
                    }
                }

                this.input.close();
            }
            catch(IOException e) {
                if(logEnabled) LogUtil.log(0, logEnabled, TAG, "Socket I/O error!");
            }

            // Runs after the loop on every exit, including an I/O error, but not after the early
            // returns above.
            this.packetParser.stopHeartbeat();
            this.packetParser.stopBuffering();

            // Interrupting the writer ends its copy loop when this side stops first.
            if(!this.clientThread.isInterrupted()) {
                this.clientThread.interrupt();
            }

            if(logEnabled) LogUtil.log(3, logEnabled, TAG, "Stop receiver thread.");
        }
    }

    private static final int BUFFER_SIZE = 4096;

    private static final String TAG = "E2sRemoteClient";
}
