/*
 * Uploads a firmware file to one E2sDevice in two phases. Over UDP to the device's local IP, it
 * sends an app boot mode command and a firmware update command that carries the file length. It
 * then waits for a reply line of the form ip:port from that same address. Next it connects over
 * TCP to that endpoint, sends the file in chunks of up to 1024 bytes, and waits for a two-byte
 * acknowledgement of each chunk's length before sending the next one. The listener hears
 * onUploadStarted once the endpoint is known, then progress after each acknowledged chunk, then
 * onUploadFinished or onUploadAborted.
 */
package com.jaldetor.lib.remote.vendor.wiznet.thread;

import android.support.annotation.NonNull;
import android.util.Pair;

import com.jaldetor.lib.remote.codec.ByteUtils;
import com.jaldetor.lib.remote.type.e2s.E2sDevice;
import com.jaldetor.lib.remote.vendor.wiznet.WizCommand;
import com.jaldetor.lib.remote.vendor.wiznet.WizDevice;
import com.jaldetor.lib.remote.vendor.wiznet.WizUdpSocket;
import com.jaldetor.lib.util.ArrayUtil;
import com.jaldetor.lib.util.LogUtil;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;

public class WizFirmwareUploader extends Thread {
    private static final boolean LOG_ENABLED = true;
    private static final String TAG = "WizFirmwareUploadHandler";

    private final int BUFFER_SIZE = 1024;

    /**
     * Supplies both the MAC used in the commands and the local IP used for the UDP socket and for
     * filtering replies.
     */
    private final E2sDevice device;
    private final File firmwareFile;

    private WizUdpSocket udpSocket;
    private Socket tcpSocket;

    /**
     * The transfer endpoint parsed from the UDP reply. These stay null and -1 until a reply is
     * accepted.
     */
    private String replyIp = null;
    private int replyPort = -1;

    /**
     * Checked by the UDP wait loop, by the chunk loop and its acknowledgement wait, and once more
     * after the transfer. Set by cancel(), which may be called from another thread.
     */
    private boolean canceled = false;

    private final UploadProgressListener listener;

    /**
     * Callbacks run on the uploader thread. The flag of onUploadAborted separates a cancel (true)
     * from a failure (false). Any failure or cancel during the UDP phase, before onUploadStarted,
     * returns with no callback at all.
     */
    public interface UploadProgressListener {
        public void onUploadStarted();
        public void onUploadProgressChanged(int value);
        public void onUploadFinished();
        public void onUploadAborted(boolean canceled);
    }

    public WizFirmwareUploader(E2sDevice device, File file, @NonNull UploadProgressListener listener) {
        this.device = device;
        firmwareFile = file;

        this.listener = listener;
    }

    public void cancel() {
        canceled = true;
    }

    /**
     * Builds the boot mode command for the device's MAC and sends its encoding. Returns false if
     * building or encoding gives null or sendTo() fails. udpSocket must already be open.
     */
    private boolean sendBootModeCommand() {
        boolean result = false;

        ArrayList<Pair<String, String>> commands = WizCommand.buildAppBootModeCommand(device.mMacAddress, "", null, null);
        if (commands != null) {
            byte[] data = WizCommand.encodeCommands(commands);
            if (data != null) {
                result = udpSocket.sendTo(data, data.length);
            }
        }

        return result;
    }

    /**
     * Works like the boot mode send, but the command also carries firmwareFile.length() as the
     * size the device should expect.
     */
    private boolean sendFirmwareUpdateCommand() {
        boolean result = false;

        ArrayList<Pair<String, String>> commands = WizCommand.buildFirmwareUpdateCommand(device.mMacAddress, "", null, null, firmwareFile.length());
        if (commands != null) {
            byte[] data = WizCommand.encodeCommands(commands);
            if (data != null) {
                result = udpSocket.sendTo(data, data.length);
            }
        }

        return result;
    }

    /**
     * Closes the socket and sets it to null, so a second call does nothing.
     */
    private void closeUdpSocket() {
        if (udpSocket != null) {
            udpSocket.close();
            udpSocket = null;
        }
    }

    /**
     * Errors from close are ignored and the field is set to null either way, so any exit path can
     * call this.
     */
    private void closeTcpSocket() {
        if (tcpSocket != null) {
            try {
                tcpSocket.close();
            } catch (Exception exception) {
            }

            tcpSocket = null;
        }
    }

    @Override
    public void run() {
        LogUtil.log(3, LOG_ENABLED, TAG, "run() start the firmware update thread...");

        // Targets the device's own local IP, unlike the scanner, which uses the fixed
        // DEVICE_SEGCP_HOST.
        udpSocket = new WizUdpSocket(WizDevice.DEVICE_SEGCP_PORT, device.mLocalIpAddress);
        if (!udpSocket.open()) {
            LogUtil.log(0, LOG_ENABLED, TAG, "Failed to open an UDP socket!");
            return;
        }

        if (!sendBootModeCommand()) {
            LogUtil.log(0, LOG_ENABLED, TAG, "Failed to send app boot mode command!");
            closeUdpSocket();
            return;
        }

        if (!sendFirmwareUpdateCommand()) {
            LogUtil.log(0, LOG_ENABLED, TAG, "Failed to send firmware update begin command!");
            closeUdpSocket();
            return;
        }

        try {
            // Datagrams are fed through a pipe so the reply can be read line by line.
            PipedOutputStream pipedOutputStream = new PipedOutputStream();
            PipedInputStream pipedInputStream = new PipedInputStream(pipedOutputStream);
            BufferedReader reader = new BufferedReader(new InputStreamReader(pipedInputStream));

            // Resolved once so that the sender of each datagram can be compared with it.
            InetAddress deviceAddress = InetAddress.getByName(device.mLocalIpAddress);

            while (!canceled) {
                DatagramPacket datagramPacket = udpSocket.receiveFrom();
                if (datagramPacket == null) {
                    continue;
                }

                // Only replies from the device being updated are taken into account.
                if (!deviceAddress.equals(datagramPacket.getAddress())) {
                    LogUtil.log(1, LOG_ENABLED, TAG, "Ignoring reply from " + datagramPacket.getAddress());
                    continue;
                }

                LogUtil.log(3, LOG_ENABLED,
                        TAG, "reply bytes: " + ArrayUtil.toHexString(datagramPacket.getData(), datagramPacket.getLength()));

                LogUtil.log(3, LOG_ENABLED,
                        TAG, "replies: " + new String(Arrays.copyOf(datagramPacket.getData(), datagramPacket.getLength())));

                pipedOutputStream.write(datagramPacket.getData(), 0, datagramPacket.getLength());
                // Ends the datagram's line so readLine returns without waiting for more data.
                pipedOutputStream.write('\n');

                // After the writes above, the pipe always holds at least the newline. So the first
                // accepted datagram ends the wait, and only its first line is used.
                if (reader.ready()) {
                    // The reply has the form "ip:port".
                    String onLine = reader.readLine();

                    // A reply "a:5000" gives replyIp "a" and replyPort 5000. A line with no colon
                    // or with a non-numeric port throws here, and the catch below ends the thread.
                    String[] onLineElements = onLine.split(":");
                    replyIp = onLineElements[0];
                    replyPort = Integer.parseInt(onLineElements[1]);

                    closeUdpSocket();
                    break;
                }
            }

            // The loop also exits on cancel(). In that case the thread returns without any
            // listener callback.
            if (canceled) {
                closeUdpSocket();
                LogUtil.log(3, LOG_ENABLED, TAG, "Canceled!");
                return;
            }
        } catch (Exception exception) {
            exception.printStackTrace();
            closeUdpSocket();
            return;
        }

        LogUtil.log(3, LOG_ENABLED, TAG, "Replied ip=" + replyIp + " port=" + replyPort);

        if (listener != null) {
            listener.onUploadStarted();
        }

        try {
            // Blocks until connected. A connect failure goes to the catch below and reports
            // onUploadAborted(false).
            tcpSocket = new Socket(replyIp, replyPort);

            byte[] buffer = new byte[1024];
            byte[] ack = new byte[2];

            // Progress is measured against this length. For a 5000-byte file read in full
            // 1024-byte chunks, the reports are 20, 40, 61, 81 and 100, from 100*1024/5000 = 20
            // and so on. An empty file skips the loop, never divides, and is reported as finished.
            long dataSize = firmwareFile.length();
            long remainingDataSize = dataSize;

            InputStream inputStream = tcpSocket.getInputStream();
            OutputStream outputStream = tcpSocket.getOutputStream();

            FileInputStream fileInputStream = new FileInputStream(firmwareFile);

            while (remainingDataSize > 0 && !canceled) {
                int read = fileInputStream.read(buffer);
                if (read <= 0) {
                    continue;
                }

                LogUtil.log(3, LOG_ENABLED, TAG, "Sending " + read + " bytes.");

                outputStream.write(buffer, 0, read);
                remainingDataSize -= read;

                int numberOfBytesAcked = 0;

                // The device acknowledges each chunk with its size in two bytes.
                while (numberOfBytesAcked < ack.length && !canceled) {
                    // A read may return fewer bytes than asked for, so the offset lets the two
                    // acknowledgement bytes build up across several reads.
                    int bytesAcked = inputStream.read(ack, numberOfBytesAcked, ack.length - numberOfBytesAcked);
                    if (bytesAcked < 0) {
                        fileInputStream.close();
                        throw new EOFException("Connection closed before acknowledgement");
                    }
                    if (bytesAcked <= 0) {
                        continue;
                    }

                    numberOfBytesAcked += bytesAcked;
                    if (numberOfBytesAcked < ack.length) {
                        continue;
                    }

                    // The acknowledged size must equal this chunk's length; any other value aborts
                    // the upload as a failure, not a cancel.
                    int sentDataSize = ByteUtils.readShortLittleEndian(ack, 0);
                    if (sentDataSize != read) {
                        LogUtil.log(0, LOG_ENABLED, TAG, "Failed to send firmware data! Ack size mismatch!");

                        fileInputStream.close();

                        closeTcpSocket();

                        if (listener != null) {
                            listener.onUploadAborted(false);
                        }
                        return;
                    }

                    if (listener != null) {
                        listener.onUploadProgressChanged(
                                (int) (100 * (dataSize - remainingDataSize) / dataSize));
                    }
                    break;
                }

                // Also reached when cancel() ended the acknowledgement wait before both bytes
                // arrived.
                if (canceled) {
                    fileInputStream.close();

                    closeTcpSocket();

                    if (listener != null) {
                        listener.onUploadAborted(true);
                    }

                    LogUtil.log(3, LOG_ENABLED, TAG, "Canceled!");
                    return;
                }

                LogUtil.log(3, LOG_ENABLED, TAG, "Sending " + read + " bytes OK.");
            }

            fileInputStream.close();

            closeTcpSocket();

            // Catches a cancel() that arrived after the last per-chunk check but before the loop
            // condition was read again.
            if (canceled) {
                if (listener != null) {
                    listener.onUploadAborted(true);
                }

                LogUtil.log(3, LOG_ENABLED, TAG, "Canceled!");
                return;
            }
        } catch (Exception exception) {
            // Any I/O error, including the EOFException thrown when the connection closes early,
            // is reported as a failure rather than a cancel.
            LogUtil.log(0, LOG_ENABLED, TAG, "Failed to send firmware data!");

            closeTcpSocket();

            if (listener != null) {
                listener.onUploadAborted(false);
            }
            return;
        }

        // Reached only when every chunk was acknowledged with a matching size, or when the file
        // was empty.
        if (listener != null) {
            listener.onUploadFinished();
        }

        LogUtil.log(3, LOG_ENABLED, TAG, "run() stop the firmware update thread...");
    }
}
