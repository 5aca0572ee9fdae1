/*
 * Wraps a java.net DatagramSocket for exchanging UDP datagrams with WIZnet modules. open() must
 * run first: it resolves the target address and creates the socket, and every send or receive
 * fails with false or null without it. Sends go either to the address fixed in open() or to one
 * named per call, on remotePort in both cases. Receives poll with a short timeout, and open() may
 * be called again to create a new socket.
 */
package com.jaldetor.lib.remote.vendor.wiznet;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.jaldetor.lib.util.ArrayUtil;
import com.jaldetor.lib.util.LogUtil;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class WizUdpSocket {

    private static final String TAG = "WizUdpSocket";
    private static final boolean logEnabled = true;

    // LogUtil level used for error messages
    private static final int LOG_LEVEL_ERROR = 0;

    private DatagramSocket socket;

    /**
     * A negative localPort, as set by the two constructors without one, lets the system choose an
     * ephemeral port in open().
     */
    private final int localPort;
    private final int remotePort;
    /**
     * Resolved in open() and used only by sendTo(byte[], int). It is null until open() resolves
     * it.
     */
    private InetAddress remoteInetAddress;
    private final String remoteHost;

    public WizUdpSocket(int localPort, int remotePort, @Nullable String remoteHost) {
        this.localPort = localPort;
        this.remotePort = remotePort;
        this.remoteHost = remoteHost;
    }

    public WizUdpSocket(int localPort, int remotePort) {
        this(localPort, remotePort, null);
    }

    public WizUdpSocket(int remotePort, @Nullable String remoteHost) {
        this(-1, remotePort, remoteHost);
    }

    public WizUdpSocket(int remotePort) {
        this(-1, remotePort, null);
    }

    public boolean open() {
        LogUtil.log(Log.DEBUG, logEnabled, TAG, "open()");
        try {
            remoteInetAddress = InetAddress.getByName(remoteHost != null ? remoteHost : "255.255.255.255");
            socket = localPort >= 0 ? new DatagramSocket(localPort) : new DatagramSocket();
            socket.setReuseAddress(true);
            socket.setBroadcast(true);
            socket.setReceiveBufferSize(1024 * 512);
            // A 100 ms read timeout keeps receiveFrom from blocking. A caller polling in a loop
            // gets null about every 100 ms while nothing arrives.
            socket.setSoTimeout(100);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.log(LOG_LEVEL_ERROR, logEnabled, TAG, "Failed to open an UDP socket!");
            return false;
        }
    }

    public boolean sendTo(@NonNull String remoteAddress, @NonNull byte[] buf, int length) {
        LogUtil.log(Log.DEBUG, logEnabled, TAG, "sendTo() remoteAddress=" + remoteAddress + " buf=" + ArrayUtil.toHexString(buf) + " length=" + length);
        if (remoteAddress == null) {
            LogUtil.log(LOG_LEVEL_ERROR, logEnabled, TAG, "Remote address is null!");
            return false;
        }
        if (socket == null) {
            LogUtil.log(LOG_LEVEL_ERROR, logEnabled, TAG, "A socket is not opened yet!");
            return false;
        }
        try {
            // The host is resolved on each call, so passing a name rather than a literal address
            // may cost a lookup per send. The port is still the constructor's remotePort.
            DatagramPacket packet = new DatagramPacket(buf, length, InetAddress.getByName(remoteAddress), remotePort);
            socket.send(packet);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.log(LOG_LEVEL_ERROR, logEnabled, TAG, "Failed to send a datagram packet!");
            return false;
        }
    }

    public boolean sendTo(@NonNull byte[] buf, int length) {
        LogUtil.log(Log.DEBUG, logEnabled, TAG, "sendTo() buf=" + ArrayUtil.toHexString(buf) + " length=" + length);
        if (socket == null) {
            LogUtil.log(LOG_LEVEL_ERROR, logEnabled, TAG, "A socket is not opened yet!");
            return false;
        }
        try {
            // open() resolves remoteInetAddress before creating the socket, so a non-null socket
            // means this address was resolved.
            DatagramPacket packet = new DatagramPacket(buf, length, remoteInetAddress, remotePort);
            socket.send(packet);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.log(LOG_LEVEL_ERROR, logEnabled, TAG, "Failed to send a datagram packet!");
            return false;
        }
    }

    @Nullable
    public DatagramPacket receiveFrom() {
        if (socket == null) {
            LogUtil.log(LOG_LEVEL_ERROR, logEnabled, TAG, "A socket is not opened yet!");
            return null;
        }
        try {
            // A new 2048-byte buffer per call means each returned packet owns its data.
            // DatagramSocket cuts a longer datagram to 2048 bytes.
            byte[] buf = new byte[2048];
            DatagramPacket packet = new DatagramPacket(buf, buf.length);
            socket.receive(packet);
            // A zero-length datagram is reported as null, the same as a timeout, so callers cannot
            // tell the two apart.
            if (packet.getLength() > 0) {
                LogUtil.log(Log.DEBUG, logEnabled, TAG, "receiveFrom() from [" + packet.getAddress().getHostAddress() + ", " + packet.getPort() + "] " +
                        packet.getLength() + " bytes.");
                return packet;
            }
        } catch (Exception e) {
            // Receive timeout or socket error: nothing received
        }
        return null;
    }

    public void close() {
        LogUtil.log(Log.DEBUG, logEnabled, TAG, "close()");
        try {
            // The field is not cleared after closing. Later sends therefore reach send() on a
            // closed socket, which throws and returns false, until open() is called again.
            if (socket != null) {
                socket.close();
                LogUtil.log(Log.DEBUG, logEnabled, TAG, "Close the opened socket.");
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.log(LOG_LEVEL_ERROR, logEnabled, TAG, "Failed to close the UDP socket!");
        }
    }
}
