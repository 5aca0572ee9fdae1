/*
 * Drives SerialPort end to end on a pseudo-terminal. With RFID power on, a port built on the pty's
 * device end must report itself available but not connected. After connect it must carry four
 * ASCII bytes out to the peer end and four back in, and it must report not connected again once
 * disconnected. readWithin reads from each end, so a missing reply fails an assertion instead of
 * blocking the test.
 */
package com.jaldetor.lib.io.serial;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jaldetor.lib.control.HWControl;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowBuild;

/** The serial line of the handheld's modules: SerialPort over libserial_port, here on a pty. */
@RunWith(NativeTestRunner.class)
public class SerialPortTest {

    @Before
    public void setUp() {
        // Sets the Robolectric Build.MODEL before any library code in this test can read it.
        ShadowBuild.setModel("a811");
    }

    @Test
    public void poweredModuleTalksOverTheSerialPort() throws Exception {
        // Resources close in reverse order, so both peer streams are closed before the pty pair
        // itself.
        try (PtyPair pty = new PtyPair();
             FileInputStream peerIn = new FileInputStream(pty.peerPath());
             FileOutputStream peerOut = new FileOutputStream(pty.peerPath())) {
            HWControl.enableRfidPower(true);
            SerialPort port = new SerialPort(pty.devicePath(), 115200);
            assertTrue(port.isAvailable());
            assertFalse(port.isConnected());

            assertTrue(port.connect());
            port.getOutputStream().write("PING".getBytes(StandardCharsets.US_ASCII));
            assertArrayEquals("PING".getBytes(StandardCharsets.US_ASCII), readWithin(peerIn, 4));
            peerOut.write("PONG".getBytes(StandardCharsets.US_ASCII));
            assertArrayEquals("PONG".getBytes(StandardCharsets.US_ASCII), readWithin(port.getInputStream(), 4));

            port.disconnect();
            assertFalse(port.isConnected());
            HWControl.enableRfidPower(false);
        }
    }

    /**
     * Polls available() every 10 ms and reads only bytes that are already there, so it never
     * blocks on a silent stream; it gives up after 15 seconds.
     */
    private static byte[] readWithin(InputStream in, int count) throws IOException, InterruptedException {
        byte[] buf = new byte[count];
        int got = 0;
        long deadline = System.currentTimeMillis() + 15000;
        while (got < count && System.currentTimeMillis() < deadline) {
            if (in.available() > 0) {
                got += in.read(buf, got, count - got);
            } else {
                Thread.sleep(10);
            }
        }
        // A short read leaves the tail of buf at zero; for example, two bytes received of four
        // gives 'P', 'I', 0, 0, which then fails the array comparison.
        return buf;
    }
}
