/*
 * open() must run before any request, because it takes the channel's streams and starts the
 * receiver, and write() refuses to send until then. A caller thread sends one request at a time
 * through transact(). It records the awaited reply under replyLock and sleeps there until the
 * receiver thread fills replyOpcode and replyData, the deadline passes, or close() clears awaited.
 * Posted commands only bump a counter, which the receiver pays off with the next ACK or NAK.
 * Writes from both threads share this object's monitor, so frames never interleave.
 */
package com.jaldetor.lib.barcode.opticon;

import com.jaldetor.lib.barcode.vendor.motorola.SSINakReason;
import com.jaldetor.lib.barcode.vendor.motorola.SSIOpcode;
import com.jaldetor.lib.barcode.vendor.motorola.SSISource;
import com.jaldetor.lib.barcode.vendor.motorola.type.SSIBarcodeType;
import com.jaldetor.lib.barcode.vendor.motorola.type.SSIEventType;
import com.jaldetor.lib.event.ScanSSIEventListener;
import com.jaldetor.lib.io.IoChannel;
import com.jaldetor.lib.util.ArrayUtil;
import com.jaldetor.lib.util.LogUtil;
import com.jaldetor.lib.remote.codec.SysUtil2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

/**
 * SSI framing over an IoChannel. A frame is length, opcode, source, status, data and a 2-byte
 * checksum; the length counts every byte but the checksum, and the checksum is the two's
 * complement of the 16-bit sum of those bytes, high byte first. A receiver thread reads the
 * decoder's frames: ACK/NAK and replies go to the one waiting request, decode data and events go
 * to the listener. Every decoder frame other than ACK/NAK is acknowledged.
 */
public class SsiProtocol {
    private static final String TAG = "SsiProtocol";
    private static final boolean DEBUG = true;

    /**
     * In milliseconds; transact turns it into a nanosecond deadline.
     */
    private static final int DEFAULT_TIMEOUT = 1000;
    /**
     * Length, opcode, source and status bytes before the data.
     */
    private static final int HEADER_LENGTH = 4;
    /**
     * A frame is at most 257 bytes, since the length byte tops out at 255, so several whole frames
     * fit.
     */
    private static final int BUFFER_SIZE = 1024;

    private final IoChannel channel;
    private final ScanSSIEventListener listener;

    private InputStream inputStream;
    private OutputStream outputStream;
    private ReceiverThread receiver;

    private int timeout = DEFAULT_TIMEOUT;
    private boolean decoding = false;
    private String charsetName = Charset.defaultCharset().name();

    // the reply awaited by requestOpcode/sendOpcode: its opcode, and what arrived
    private final Object replyLock = new Object();
    /**
     * Null when no transact is waiting; the receiver then treats replies as unexpected.
     */
    private SSIOpcode awaited = null;
    private SSIOpcode replyOpcode = null;
    private byte[] replyData = null;
    // posted commands whose ACK or NAK has not come yet; each such answer is theirs
    private int unanswered = 0;

    public SsiProtocol(IoChannel channel, ScanSSIEventListener listener) {
        this.channel = channel;
        this.listener = listener;
    }

    /**
     * Must come before any send: write() throws until outputStream is set here.
     */
    public void open() {
        inputStream = channel.getInputStream();
        outputStream = channel.getOutputStream();
        decoding = false;
        unanswered = 0;
        receiver = new ReceiverThread();
        receiver.start();
    }

    public void close() {
        if (receiver != null) {
            receiver.shutdown();
            receiver = null;
        }
        // Clearing awaited and notifying ends a waiting transact at once; it then logs a timeout
        // and returns null.
        synchronized (replyLock) {
            awaited = null;
            replyLock.notifyAll();
        }
    }

    public synchronized int getTimeout() {
        return timeout;
    }

    public synchronized void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public synchronized boolean isDecoding() {
        return decoding;
    }

    public synchronized void setDecoding(boolean decoding) {
        this.decoding = decoding;
    }

    /**
     * The charset the decoded text is read in.
     */
    public String getScannerInfo() {
        return charsetName;
    }

    /**
     * Sets the charset the decoded text is read in; false for a charset this platform lacks.
     */
    public boolean sendCommand(String charsetName) {
        if (charsetName == null || !Charset.isSupported(charsetName)) {
            LogUtil.log(0, DEBUG, TAG, charsetName + " is not supported!");
            return false;
        }
        this.charsetName = charsetName;
        return true;
    }

    /**
     * Sends the opcode and waits for its reply; the reply's data goes to out.
     */
    public boolean requestOpcode(SSIOpcode opcode, ByteArrayOutputStream out) {
        return requestOpcodeWithData(opcode, new byte[0], out);
    }

    public boolean requestOpcodeWithData(SSIOpcode opcode, byte[] data, ByteArrayOutputStream out) {
        // Only REQUEST_REVISION expects REPLY_REVISION; every other request expects PARAM_SEND, so
        // a request answered with another opcode times out.
        SSIOpcode reply = (opcode == SSIOpcode.REQUEST_REVISION) ? SSIOpcode.REPLY_REVISION : SSIOpcode.PARAM_SEND;
        byte[] received = transact(opcode, data, reply);
        if (received == null) {
            return false;
        }
        // Cleared first so out holds this reply alone, even when the caller reuses the stream.
        out.reset();
        out.write(received, 0, received.length);
        return true;
    }

    /**
     * Sends the opcode and waits for the decoder's ACK.
     */
    public boolean sendOpcode(SSIOpcode opcode) {
        return sendOpcodeWithData(opcode, new byte[0]);
    }

    public boolean sendOpcodeWithData(SSIOpcode opcode, byte[] data) {
        // The receiver always stores a data array, empty for an ACK with no data, so non-null here
        // means the ACK arrived.
        return transact(opcode, data, SSIOpcode.ACK) != null;
    }

    /**
     * Sends the opcode without waiting for an answer; the decoder's ACK or NAK to it is dropped.
     */
    public void postOpcode(SSIOpcode opcode) throws IOException {
        // Counted before the write so an answer arriving at once is already owed to this post.
        synchronized (replyLock) {
            unanswered++;
        }
        write(frame(opcode, new byte[0], (byte) 0));
    }

    public boolean sendRaw(byte[] data) {
        try {
            write(data);
        } catch (IOException e) {
            LogUtil.log(0, DEBUG, TAG, "failed to send raw data");
            return false;
        }
        // the decoder needs a moment after the wake-up byte before it takes a command
        SysUtil2.sleep(20);
        return true;
    }

    private byte[] transact(SSIOpcode opcode, byte[] data, SSIOpcode reply) {
        // Set before the frame goes out, so a reply the receiver handles before wait() starts is
        // still recorded. A stale reply from an earlier request is discarded.
        synchronized (replyLock) {
            awaited = reply;
            replyOpcode = null;
            replyData = null;
        }

        try {
            write(frame(opcode, data, (byte) 0));
        } catch (IOException e) {
            LogUtil.log(0, DEBUG, TAG, "failed to send " + opcode);
            return null;
        }

        // With the default 1000 the deadline lies 1,000,000,000 ns ahead; nanoTime is used since
        // it does not jump with the wall clock.
        long deadline = System.nanoTime() + getTimeout() * 1000000L;
        synchronized (replyLock) {
            // Ends on a reply, on close() clearing awaited, at the deadline or on interrupt; a
            // spurious wake-up just recomputes the time left.
            while (replyOpcode == null && awaited != null) {
                long left = (deadline - System.nanoTime()) / 1000000L;
                // Less than one millisecond left rounds to 0, and wait(0) would block with no
                // limit, so the loop stops here.
                if (left <= 0) {
                    break;
                }
                try {
                    replyLock.wait(left);
                } catch (InterruptedException e) {
                    break;
                }
            }
            SSIOpcode got = replyOpcode;
            // Cleared under the lock so a reply arriving after this point falls to the unexpected
            // branch.
            awaited = null;

            if (got == null) {
                LogUtil.log(0, DEBUG, TAG, "no reply to " + opcode + " - Timeout");
                return null;
            }
            if (got == SSIOpcode.NAK) {
                // For a NAK, replyData holds the decoder's reason bytes, logged as hex.
                LogUtil.log(0, DEBUG, TAG, opcode + " - NAK " + ArrayUtil.toHexString(replyData));
                return null;
            }
            return replyData;
        }
    }

    private void write(byte[] data) throws IOException {
        // Read once into a local so the check and the write use the same stream.
        OutputStream out = outputStream;
        if (out == null) {
            throw new IOException("not open");
        }
        // Shared with the receiver's ACK and NAK frames; without it two frames could mix on the
        // wire.
        synchronized (this) {
            out.write(data);
            out.flush();
        }
    }

    private static byte[] frame(SSIOpcode opcode, byte[] data, byte status) {
        // Empty data gives 6 bytes: four header bytes and two checksum bytes.
        byte[] frame = new byte[HEADER_LENGTH + data.length + 2];
        // The length must fit one byte, so data can be at most 251 bytes for the count to stay
        // exact.
        frame[0] = (byte) (HEADER_LENGTH + data.length);
        frame[1] = opcode.getCode();
        frame[2] = SSISource.Host.getCode();
        frame[3] = status;
        System.arraycopy(data, 0, frame, HEADER_LENGTH, data.length);
        int checksum = checksum(frame, frame.length - 2);
        // For bytes summing to 0x0105, -0x0105 & 0xFFFF is 0xFEFB, sent as FE then FB.
        frame[frame.length - 2] = (byte) (checksum >> 8);
        frame[frame.length - 1] = (byte) checksum;
        return frame;
    }

    private static int checksum(byte[] buffer, int length) {
        int sum = 0;
        for (int i = 0; i < length; i++) {
            sum += buffer[i] & 0xFF;
        }
        // Adding the checksum to the byte sum gives 0 modulo 65536; the receiver recomputes it and
        // compares.
        return (-sum) & 0xFFFF;
    }

    private void handleFrame(byte[] frame) {
        SSIOpcode opcode = SSIOpcode.fromCode(frame[1]);
        // Frame length minus the 4 header bytes and the 2 checksum bytes.
        byte[] data = new byte[frame.length - HEADER_LENGTH - 2];
        System.arraycopy(frame, HEADER_LENGTH, data, 0, data.length);

        // The ACK goes out before the listener runs, so a slow listener does not delay it; ACK and
        // NAK are never themselves acknowledged.
        if (opcode != SSIOpcode.ACK && opcode != SSIOpcode.NAK) {
            try {
                write(frame(SSIOpcode.ACK, new byte[0], (byte) 0));
            } catch (IOException e) {
                LogUtil.log(0, DEBUG, TAG, "failed to acknowledge " + opcode);
            }
        }

        switch (opcode) {
            case DECODE_DATA: {
                // type, code ID character, text
                SSIBarcodeType type = SSIBarcodeType.valueOf(data.length > 0 ? data[0] : 0);
                char codeId = data.length > 1 ? (char) data[1] : 0;
                String text = "";
                if (data.length > 2) {
                    text = new String(data, 2, data.length - 2, Charset.forName(charsetName));
                }
                // Cleared before the callback, so the listener already sees isDecoding false.
                setDecoding(false);
                if (type != null) {
                    listener.onScannerEvent(type, codeId, text);
                }
                break;
            }

            case EVENT:
                listener.onScannerEvent(SSIEventType.valueOf(data.length > 0 ? data[0] : 0));
                break;

            default:
                synchronized (replyLock) {
                    // Posted commands claim ACK and NAK first: while any is owed, a waiting
                    // transact does not see them.
                    if (unanswered > 0 && (opcode == SSIOpcode.ACK || opcode == SSIOpcode.NAK)) {
                        unanswered--;
                    } else if (awaited != null && (opcode == awaited || opcode == SSIOpcode.NAK)) {
                        replyOpcode = opcode;
                        replyData = data;
                        replyLock.notifyAll();
                    } else {
                        LogUtil.log(1, DEBUG, TAG, "unexpected " + opcode + " " + ArrayUtil.toHexString(frame));
                    }
                }
                break;
        }
    }

    private class ReceiverThread extends Thread {
        /**
         * Written by shutdown() on another thread and read by run().
         */
        private volatile boolean running = true;

        public void shutdown() {
            running = false;
            // A receiver that shuts itself down, for example through a listener callback, would
            // otherwise join itself; other callers wait at most one second.
            if (Thread.currentThread() != this) {
                try {
                    join(1000);
                } catch (InterruptedException e) {
                    LogUtil.log(0, DEBUG, TAG, "failed to join receive thread");
                }
            }
        }

        @Override
        public void run() {
            byte[] buffer = new byte[BUFFER_SIZE];
            int size = 0;

            while (running) {
                try {
                    // polled, so that shutdown() is noticed without closing the stream
                    if (inputStream.available() == 0) {
                        // Polls every 10 ms while nothing is pending.
                        SysUtil2.sleep(10);
                        continue;
                    }
                    // Reads into the free space behind bytes left over from a partial frame.
                    int read = inputStream.read(buffer, size, BUFFER_SIZE - size);
                    if (read <= 0) {
                        continue;
                    }
                    size += read;
                    // parse hands back how many unparsed bytes remain at the front.
                    size = parse(buffer, size);
                } catch (IOException e) {
                    LogUtil.log(0, DEBUG, TAG, "failed to receive data");
                    // Any read error ends the thread; open() must be called again to receive.
                    running = false;
                }
            }
        }

        /**
         * Takes every whole frame from the front of the buffer and returns the bytes left.
         */
        private int parse(byte[] buffer, int size) {
            while (size > 0) {
                int length = buffer[0] & 0xFF;
                // Too short to hold a header, so this byte cannot start a frame; dropping one byte
                // at a time resynchronizes.
                if (length < HEADER_LENGTH) {
                    // not a frame start: drop the byte
                    System.arraycopy(buffer, 1, buffer, 0, --size);
                    continue;
                }
                // A claimed length L needs L + 2 bytes, for example 6 for an empty frame;
                // otherwise the loop waits for more.
                if (size < length + 2) {
                    break;
                }

                int checksum = ((buffer[length] & 0xFF) << 8) | (buffer[length + 1] & 0xFF);
                // On a bad checksum the decoder is asked to resend, and the claimed frame is
                // dropped either way.
                if (checksum(buffer, length) == checksum) {
                    byte[] frame = new byte[length + 2];
                    System.arraycopy(buffer, 0, frame, 0, frame.length);
                    handleFrame(frame);
                } else {
                    LogUtil.log(0, DEBUG, TAG, "invalid checksum " + ArrayUtil.toHexString(buffer, 0, length + 2));
                    try {
                        write(frame(SSIOpcode.NAK, new byte[] { SSINakReason.RESEND.getCode() }, (byte) 0));
                    } catch (IOException e) {
                        LogUtil.log(0, DEBUG, TAG, "failed to send NAK");
                    }
                }
                // Shifts the rest to the front so the next frame starts at index 0.
                size -= length + 2;
                System.arraycopy(buffer, length + 2, buffer, 0, size);
            }
            if (size >= BUFFER_SIZE) {
                size = 0;
            }
            return size;
        }
    }
}
