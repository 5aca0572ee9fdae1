package com.jaldetor.lib.remote.callback.serial;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import com.jaldetor.stubs.remote.RemoteHandheld;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

/**
 * The host's part of a USB link under Robolectric, whose connection shadow cannot receive on a
 * bulk IN endpoint: bulk OUT transfers go to the device stand-in, bulk IN transfers read what it
 * answers, control transfers (line settings) are recorded. Each direction is a {@link Line}, not a
 * pipe: a pipe breaks once the thread that last wrote or read it ends, and the library writes
 * and reads from threads that come and go.
 */
@Implements(UsbDeviceConnection.class)
public class UsbHostConnection extends ShadowUsbDeviceConnection {
    private static Line toDevice;
    private static Line fromDevice;
    /**
     * Volatile because a library thread writes it and the test thread reads it; it stays null
     * until a request 0x20 arrives.
     */
    static volatile byte[] lineCoding;

    /** A device stand-in that speaks over plain byte streams. */
    public interface Device {
        void serve(InputStream in, OutputStream out) throws IOException;
    }

    /** One direction of the link: chunks that any thread may write and any thread may read. */
    private static final class Line {
        private final LinkedBlockingQueue<byte[]> chunks = new LinkedBlockingQueue<>();
        /**
         * The chunk being read and the next byte in it; the empty starting chunk makes the first
         * read take a chunk from the queue.
         */
        private byte[] chunk = new byte[0];
        private int position;

        /**
         * Copies the caller's range, so later changes to b do not alter queued data; no lock is
         * needed because the queue is thread-safe.
         */
        void write(byte[] b, int off, int len) {
            chunks.add(Arrays.copyOfRange(b, off, off + len));
        }

        /** Up to len bytes that came within the timeout, or -1 when none did. */
        synchronized int read(byte[] b, int off, int len, long timeoutMs) throws InterruptedException {
            if (position == chunk.length) {
                byte[] next = chunks.poll(timeoutMs, TimeUnit.MILLISECONDS);
                if (next == null) {
                    return -1;
                }
                chunk = next;
                position = 0;
            }
            int n = Math.min(len, chunk.length - position);
            System.arraycopy(chunk, position, b, off, n);
            position += n;
            return n;
        }

        final InputStream in = new InputStream() {
            @Override
            public int read() throws IOException {
                byte[] one = new byte[1];
                // Reads one byte through the array read; the mask turns a signed byte such as -1
                // into 255, so it is not taken for end of stream.
                return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                try {
                    return len == 0 ? 0 : Line.this.read(b, off, len, Long.MAX_VALUE);
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
            }
        };

        final OutputStream out = new OutputStream() {
            @Override
            public void write(int b) {
                // Inside the anonymous class this call resolves to the array write below, which
                // forwards to Line.write.
                write(new byte[] { (byte) b }, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) {
                Line.this.write(b, off, len);
            }
        };
    }

    /** Attaches the handheld stand-in at the far end of the USB link. */
    public static void attach(RemoteHandheld handheld) throws IOException {
        attach(handheld::serve);
    }

    /** Attaches a device stand-in at the far end of the USB link. */
    public static void attach(Device device) throws IOException {
        Line deviceIn = new Line();
        Line deviceOut = new Line();
        toDevice = deviceIn;
        fromDevice = deviceOut;
        Thread link = new Thread(() -> {
            try {
                device.serve(deviceIn.in, deviceOut.out);
            } catch (IOException ignored) {
            }
        }, "usb-host");
        link.setDaemon(true);
        link.start();
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        try {
            if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                // An OUT transfer always reports all length bytes as sent, taken from the start of
                // buffer.
                toDevice.write(buffer, 0, length);
                return length;
            }
            // An IN transfer waits up to the given timeout in milliseconds and returns the bytes
            // read, or -1 when none came; a 64-byte request against a queued 10-byte answer
            // returns 10.
            return fromDevice.read(buffer, 0, length, timeout);
        } catch (InterruptedException e) {
            return -1;
        }
    }

    @Implementation
    protected boolean releaseInterface(UsbInterface usbInterface) {
        // Releasing always succeeds, so the library's close path sees no error.
        return true;
    }

    @Implementation
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
        // Request 0x20 is the CDC SET_LINE_CODING request; its buffer is cloned so that a caller
        // reusing the array cannot change the record.
        if (request == 0x20) {
            lineCoding = buffer.clone();
        }
        // Every control transfer, recorded or not, reports its whole length as transferred.
        return length;
    }
}
