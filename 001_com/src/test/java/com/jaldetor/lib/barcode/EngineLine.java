/*
 * Test helper built on a pseudo-terminal pair. The code under test opens the device path from
 * port(), while a SerialEngine made by start() talks through streams on the peer side. Create it,
 * call start once with a factory, run the test, then close it. close stops the engine before
 * closing the streams and the pty. Events gathers scanner events into a queue that the test thread
 * reads with poll or next.
 */
package com.jaldetor.lib.barcode;

import com.jaldetor.lib.barcode.type.BarcodeType;
import com.jaldetor.lib.event.DeviceEvent;
import com.jaldetor.lib.event.ScannerEventListener;
import com.jaldetor.lib.io.serial.PtyPair;
import com.jaldetor.stubs.barcode.SerialEngine;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BiFunction;

/**
 * A scan engine stand-in at the far end of a pseudo-terminal; the code under test opens port().
 * Also records what a ScannerEventListener hears, as "TYPE data".
 */
public final class EngineLine implements AutoCloseable {
    private final PtyPair pty;
    private final FileInputStream in;
    private final FileOutputStream out;
    private SerialEngine engine;

    public EngineLine() throws Exception {
        // The pty is created first because both streams open its peer path, one for reading and
        // one for writing.
        pty = new PtyPair();
        in = new FileInputStream(pty.peerPath());
        out = new FileOutputStream(pty.peerPath());
    }

    public <T extends SerialEngine> T start(BiFunction<FileInputStream, FileOutputStream, T> make) {
        T made = make.apply(in, out);
        // The engine is started before it is stored, so close reaches it only if start returned.
        made.start();
        engine = made;
        return made;
    }

    public String port() {
        return pty.devicePath();
    }

    @Override
    public void close() throws Exception {
        if (engine != null) {
            engine.close();
        }
        in.close();
        out.close();
        pty.close();
    }

    public static final class Events implements ScannerEventListener {
        private final BlockingQueue<String> heard = new LinkedBlockingQueue<>();

        @Override
        public void onScannerDeviceStateChanged(DeviceEvent event) {
        }

        @Override
        public void onScannerEvent(BarcodeType type, String data) {
            // The queue is unbounded, so adding never blocks the thread that delivers events.
            heard.add(type.name() + " " + data);
        }

        @Override
        public void onScannerRemoteKeyEvent(int state, int key) {
        }

        @Override
        public void onScannerRemoteSettingChanged(int param, Object value) {
        }

        /** The next event heard so far, or null. */
        public String poll() {
            return heard.poll();
        }

        /** The next event heard within 3 s, or null. */
        public String next() throws InterruptedException {
            return heard.poll(3, TimeUnit.SECONDS);
        }
    }
}
