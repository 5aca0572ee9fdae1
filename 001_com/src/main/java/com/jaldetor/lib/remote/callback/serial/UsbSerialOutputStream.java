/*
 * Forwards stream writes to UsbSerialPort.write, which splits them into packets, with a one-second
 * timeout on each bulk transfer.
 */
package com.jaldetor.lib.remote.callback.serial;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Writes to a UsbSerialPort as a stream.
 */
public class UsbSerialOutputStream extends OutputStream {
    private static final int WRITE_TIMEOUT_MS = 1000;

    private final UsbSerialPort port;

    public UsbSerialOutputStream(UsbSerialPort port) {
        this.port = port;
    }

    @Override
    public void write(int b) throws IOException {
        // Only the low 8 bits of b are sent.
        port.write(new byte[] { (byte) b }, WRITE_TIMEOUT_MS);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        // The slice is copied because port.write always sends a whole array from its start.
        port.write(Arrays.copyOfRange(b, off, off + len), WRITE_TIMEOUT_MS);
    }
}
