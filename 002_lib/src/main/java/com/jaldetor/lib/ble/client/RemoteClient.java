/*
 * Bridges a pipe and a TCP connection. run opens a socket to a host name or an address and starts
 * a ReceiverThread that passes each chunk read from the socket to a PacketHandler. Meanwhile run
 * copies bytes written into the pipe out to the socket. Each loop stops on end of stream, an I/O
 * error, requestStop, or an interrupt of its own thread. On the way out, run closes the pipe and
 * the output stream, sends message 101 to the handler, then interrupts and joins the receiver.
 */
package com.jaldetor.lib.ble.client;

import android.os.Handler;

import com.jaldetor.lib.handler.PacketHandler;
import com.jaldetor.lib.util.LogUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.net.InetAddress;
import java.net.Socket;

public class RemoteClient extends Thread {
    private static final String TAG = "WifiRemoteClient";
    private static final boolean DEBUG = false;

    private Handler handler;
    private String hostName;
    private InetAddress address;
    private int port;
    private PipedInputStream pipe;
    private OutputStream outputStream;
    /**
     * Set in run once the socket streams are open; run interrupts and joins it during shutdown.
     */
    private Thread receiverThread;
    private int sessionId;

    /**
     * Connects by host name; run prefers hostName whenever it is non-null, so address stays unset
     * here.
     */
    public RemoteClient(String hostName, int port, PipedInputStream pipe, Handler handler, int sessionId) {
        this.handler = handler;
        this.hostName = hostName;
        this.port = port;
        this.pipe = pipe;
        this.sessionId = sessionId;
    }

    /**
     * Connects by address; hostName stays null, which makes run open the socket with address
     * instead.
     */
    public RemoteClient(InetAddress address, int port, PipedInputStream pipe, Handler handler, int sessionId) {
        this.handler = handler;
        this.address = address;
        this.port = port;
        this.pipe = pipe;
        this.sessionId = sessionId;
    }

    /**
     * Read by both the sender loop in run and the ReceiverThread loop, so one requestStop ends
     * both, each at its next check between reads.
     */
    private boolean stopRequested = false;

    /**
     * Checks the interrupt status of whichever thread calls it, so interrupting the receiver stops
     * only the receiver loop.
     */
    private boolean isStopRequested() {
        return stopRequested || Thread.currentThread().isInterrupted();
    }

    public void requestStop() {
        stopRequested = true;
    }

    @Override
    public void run() {

        LogUtil.log(3, DEBUG, TAG, "Start");

        Socket socket = null;

        // A failed connect becomes a null socket, so the next check returns before anything is
        // started or any message is sent.
        try {
            if (hostName != null) {
                socket = new Socket(hostName, port);
            }
            else {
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
            LogUtil.log(3, DEBUG, TAG, "Connecting to server[" + ((hostName != null)? hostName : address) + ", " + port + "]...");

            InputStream inputStream = socket.getInputStream();
            outputStream = socket.getOutputStream();

            ReceiverThread receiverThread = new ReceiverThread(inputStream, handler);

            this.receiverThread = receiverThread;
            receiverThread.start();

            byte[] readBuf = new byte[16 * 1024];
            int read;

            // Message 100 goes out only after the socket streams are open and the receiver has
            // been started.
            handler.sendEmptyMessage(100);

            // Forwards the data written into the pipe to the socket.
            while (!isStopRequested()) {
                // Blocks until a writer puts bytes into the pipe; -1 means the writing side was
                // closed, which ends forwarding.
                read = pipe.read(readBuf);
                if (read == -1) {
                    LogUtil.log(3, DEBUG, TAG, "Stream pipe closed!");
                    break;
                }
                if (read > 0) {

                    outputStream.write(readBuf, 0, read);

                    LogUtil.log(3, DEBUG, TAG, "Written " + read + " bytes to " + hostName);
                }
            }

        } catch (IOException e) {
            LogUtil.log(0, DEBUG, TAG, "Socket I/O error!");
        }

        // Reached after the loop ends for any reason, including an I/O error, so both streams are
        // closed on every path past the handler check.
        try {
            pipe.close();
            outputStream.close();
        } catch (IOException e) {
            LogUtil.log(0, DEBUG, TAG, "Failed to close streams!");
            e.printStackTrace();
        }

        // Sent after the streams are closed, whether the loop ended normally or by error.
        handler.sendEmptyMessage(101);

        // The receiver may still be inside a socket read; joining makes run return only after the
        // receiver has finished.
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
     * Runs beside run, reading socket input and handing it to a PacketHandler built on the same
     * handler.
     */
    private class ReceiverThread extends Thread {

        private InputStream input;
        private PacketHandler messageDispatcher;

        ReceiverThread(InputStream input, Handler handler) {
            this.input = input;
            this.messageDispatcher = new PacketHandler(handler);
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

            // The session id is given to the dispatcher as its heartbeat timeout before any data
            // is read.
            messageDispatcher.setHeartbeatTimeout(sessionId);

            try {
                byte[] readBuf = new byte[16 * 1024];
                int read;

                while (!isStopRequested()) {
                    read = input.read(readBuf);
                    if (read == -1) {
                        LogUtil.log(3, DEBUG, TAG, "Socket closed!");
                        break;
                    }
                    if (read > 0) {
                        // Only the first read bytes of the reused buffer are valid, so the count
                        // is passed along with it.
                        messageDispatcher.handlePacket(readBuf, read);
                    }
                }

                input.close();
            }
            catch (IOException e) {
                LogUtil.log(0, DEBUG, TAG, "Socket I/O error!");
            }

            // Runs on every exit from the read loop, including after an I/O error.
            messageDispatcher.stopBufferTimer();

            LogUtil.log(3, DEBUG, TAG, "Stop receiver thread.");
        }
    }
}
