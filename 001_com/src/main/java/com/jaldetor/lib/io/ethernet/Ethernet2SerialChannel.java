/*
 * TCP client channel to a network-to-serial bridge. connect() opens a socket on a worker thread,
 * waits for that thread to finish, and keeps the socket and its two streams in fields.
 * isConnected() requires all three fields to be set. disconnect() closes each field and sets it to
 * null, which brings the channel back to its unconnected state.
 */
package com.jaldetor.lib.io.ethernet;

import com.jaldetor.lib.io.IoChannel;
import com.jaldetor.lib.remote.vendor.wiznet.WizDevice;
import com.jaldetor.lib.util.LogUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class Ethernet2SerialChannel implements IoChannel {
    private static final boolean DEBUG = true;
    private static final String TAG = "Ethernet2Serial";

    private InputStream inputStream;
    private OutputStream outputStream;

    private final String host;
    private final int port;
    private final boolean keepAlive;

    private Socket socket;

    public Ethernet2SerialChannel(String host, int port, boolean keepAlive) {
        this.host = host;
        this.port = port;
        this.keepAlive = keepAlive;
    }

    /**
     * Uses WizDevice.DEVICE_DEFAULT_LOCAL_PORT as the port and sets keepAlive to false.
     */
    public Ethernet2SerialChannel(String host) {
        this(host, WizDevice.DEVICE_DEFAULT_LOCAL_PORT, false);
    }

    @Override
    public boolean connect() {
        LogUtil.log(2, DEBUG, TAG, "Connect Ethernet2Serial ('" + host + "', " + port + ")");
        // The blocking socket work runs on a separate thread. Joining that thread keeps connect()
        // synchronous for the caller.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // A null host produces no socket, so connect() returns false.
                    socket = (host != null) ? new Socket(host, port) : null;
                } catch (IOException e) {
                    LogUtil.log(0, DEBUG, TAG, "Failed to create a socket!");
                    socket = null;
                }

                if (socket == null) {
                    LogUtil.log(0, DEBUG, TAG, "Socket is null!");
                    return;
                }

                try {
                    inputStream = socket.getInputStream();
                    outputStream = socket.getOutputStream();
                } catch (IOException e) {
                    LogUtil.log(0, DEBUG, TAG, "Failed to get IO stream from the socket!");
                }

                // If either stream is missing, the socket is closed and set to null so that the
                // check at the end of connect() reports failure.
                if ((inputStream == null) || (outputStream) == null) {
                    try {
                        socket.close();
                        socket = null;
                    } catch (IOException e) {
                        LogUtil.log(0, DEBUG, TAG, "Failed to close the socket!");
                    }
                }
            }
        });

        try {
            thread.start();
            // An interruption while waiting is ignored, and the result is then read from the
            // fields as they stand.
            thread.join();
        } catch (Exception e) {
            // Nothing to handle
        }

        // This check matches isConnected(), so the return value and the later state agree.
        return (socket != null) && (inputStream != null) && (outputStream != null);
    }

    @Override
    public void disconnect() {
        LogUtil.log(2, DEBUG, TAG, "Disconnect Ethernet2Serial from ('" + host + "', " + port + ")");
        // Calling disconnect() when there is no socket only logs the call.
        if (socket == null) {
            LogUtil.log(1, DEBUG, TAG, "The socket is null!");
            return;
        }

        try {
            // Each field is set to null after it is closed, so isConnected() and isAvailable()
            // then report false.
            if (inputStream != null) {
                inputStream.close();
                inputStream = null;
            }
            if (outputStream != null) {
                outputStream.close();
                outputStream = null;
            }
            if (socket != null) {
                socket.close();
                socket = null;
            }
        } catch (IOException e) {
            LogUtil.log(0, DEBUG, TAG, "Failed to close the socket!");
        }
    }

    @Override
    public boolean isConnected() {
        return (socket != null) && (inputStream != null) && (outputStream != null);
    }

    @Override
    public boolean isAvailable() {
        // Unlike isConnected(), this is true while any one of the three resources is still held,
        // for example a socket whose streams were never obtained.
        return (socket != null) || (inputStream != null) || (outputStream != null);
    }

    @Override
    public int getType() {
        return 2;
    }

    @Override
    public InputStream getInputStream() {
        return inputStream;
    }

    @Override
    public OutputStream getOutputStream() {
        return outputStream;
    }
}
