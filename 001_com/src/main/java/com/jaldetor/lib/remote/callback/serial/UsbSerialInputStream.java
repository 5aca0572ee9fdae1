/*
 * Adapts UsbSerialPort.read to InputStream by pulling bulk transfers into a 16384-byte buffer and
 * handing the bytes out across later reads. It refills only once the buffer is drained, so one
 * transfer can serve many small reads.
 */
package com.jaldetor.lib.remote.callback.serial;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a UsbSerialPort as a stream; a block read returns what arrives within its timeout (0 when
 * nothing did), a single-byte read waits for a byte, and both return -1 once the port is closed.
 */
public class UsbSerialInputStream extends InputStream {
    // Short: a reading loop that times a quiet line itself (the RFID protocol's startup flush, 500 ms
    // on non-user builds, 100 ms before its first command) must see the line's end close to it.
    private static final int READ_TIMEOUT_MS = 20;

    private final UsbSerialPort port;
    private final byte[] buffer = new byte[16384];
    private int position = 0;
    private int count = 0;
    private boolean closed = false;

    public UsbSerialInputStream(UsbSerialPort port) {
        this.port = port;
    }

    @Override
    public int read() throws IOException {
        byte[] one = new byte[1];
        int n;
        do {
            n = read(one, 0, 1);
        } while (n == 0);
        // The mask yields 0 to 255, so a 0xFF byte is not mistaken for end of stream.
        return n == -1 ? -1 : (one[0] & 0xff);
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (len == 0) {
            return 0;
        }
        if (position >= count) {
            // close() only sets this flag, so bytes already buffered are still returned and -1
            // comes only after they are used up.
            if (closed) {
                return -1;
            }
            // The whole buffer is offered whatever len is, so one transfer takes as much as the
            // device delivers.
            int n = port.read(buffer, READ_TIMEOUT_MS);
            if (n <= 0) {
                // -1: the port is closed; 0: nothing came within the read timeout, so a reading
                // loop can check whether it should stop.
                return n;
            }
            position = 0;
            count = n;
        }
        int n = Math.min(len, count - position);
        System.arraycopy(buffer, position, b, off, n);
        position += n;
        return n;
    }

    @Override
    public int available() {
        // Counts only buffered bytes and never asks the port, so 0 says nothing about whether data
        // is waiting on the line.
        return count - position;
    }

    @Override
    public void close() {
        closed = true;
    }
}
