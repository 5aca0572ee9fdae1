/*
 * Starts a socat process that links two raw pseudo-terminals, one at a chosen or temporary device
 * path and one at a peer path, and waits until both links exist. close stops socat and removes the
 * links and the temporary directory, so an instance belongs in try-with-resources.
 */
package com.jaldetor.lib.io.serial;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * A pseudo-terminal pair made by socat: what is written to one end's tty is read at the other.
 * The code under test opens {@link #devicePath()}; a device stand-in sits at {@link #peerPath()}.
 */
public class PtyPair implements AutoCloseable {
    private final File dir;
    private final File device;
    private final Process socat;

    public PtyPair() throws IOException, InterruptedException {
        // With null, the device link is created inside the temporary directory.
        this(null);
    }

    /** The code's end at the given path (e.g. a UART name the code insists on), if not null. */
    public PtyPair(File devicePath) throws IOException, InterruptedException {
        dir = Files.createTempDirectory("pty").toFile();
        // A given path is used as it stands, and close deletes it too.
        device = (devicePath != null) ? devicePath : new File(dir, "device");
        socat = new ProcessBuilder("socat",
                "pty,raw,echo=0,link=" + devicePath(),
                "pty,raw,echo=0,link=" + peerPath())
                .redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .start();
        long deadline = System.currentTimeMillis() + 15000;
        // socat creates the links only once its ptys exist; polling until both are present keeps
        // callers from opening a missing path.
        while (!(new File(devicePath()).exists() && new File(peerPath()).exists())) {
            // Gives up if socat has exited, for example when it is not installed, or after 15
            // seconds, cleaning up before it throws.
            if (!socat.isAlive() || System.currentTimeMillis() > deadline) {
                close();
                throw new IOException("socat made no pty pair");
            }
            Thread.sleep(20);
        }
    }

    public String devicePath() {
        return device.getPath();
    }

    public String peerPath() {
        // Derived on each call; always "peer" in the temporary directory.
        return new File(dir, "peer").getPath();
    }

    @Override
    public void close() throws InterruptedException {
        socat.destroy();
        // Waits for socat to exit before its links are removed.
        socat.waitFor();
        new File(devicePath()).delete();
        new File(peerPath()).delete();
        // A directory is deleted only once it is empty, so this comes after the links are removed.
        dir.delete();
    }
}
