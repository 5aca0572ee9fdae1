package com.jaldetor.stubs.barcode;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Base of the scan engine stand-ins (devices at the far end of a serial line): a thread reads what
 * the host writes and hands it to the engine; the engine answers on the output stream. Plain
 * streams, so an engine can sit on either end of a pseudo-terminal or on in-memory pipes.
 */
public abstract class SerialEngine implements AutoCloseable {
    /** Engines answer after this pause, as a real engine takes a moment to answer. */
    protected static final long ANSWER_DELAY_MS = 30;

    private final InputStream in;
    private final OutputStream out;
    private final Thread reader;
    private volatile boolean running = true;

    protected SerialEngine(InputStream in, OutputStream out) {
        this.in = in;
        this.out = out;
        reader = new Thread(this::readLoop, getClass().getSimpleName());
        reader.setDaemon(true);
    }

    /** Starts listening to the host. */
    public void start() {
        reader.start();
    }

    /** Bytes from the host, in the order they came. */
    protected abstract void received(byte[] data, int length);

    protected synchronized void send(byte[] data) {
        try {
            out.write(data);
            out.flush();
        } catch (IOException e) {
            running = false;
        }
    }

    protected static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void readLoop() {
        byte[] buffer = new byte[4096];
        while (running) {
            try {
                if (in.available() == 0) {
                    pause(5);
                    continue;
                }
                int n = in.read(buffer);
                if (n < 0) {
                    break;
                }
                if (n > 0) {
                    received(buffer, n);
                }
            } catch (IOException e) {
                break;
            }
        }
    }

    @Override
    public void close() {
        running = false;
        try {
            reader.join(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
