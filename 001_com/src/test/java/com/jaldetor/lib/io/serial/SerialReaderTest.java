package com.jaldetor.lib.io.serial;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.jaldetor.lib.event.DeviceEvent;
import com.jaldetor.lib.event.ReaderEventListener;
import com.jaldetor.lib.rfid.Reader;
import com.jaldetor.lib.util.ConfigUtil;
import com.jaldetor.stubs.rfid.RfidModuleStandIn;
import com.jaldetor.stubs.rfid.StandInTag;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

/**
 * The RFID reader on the handheld's UART, through SerialPort and HWControl over the
 * native stand-ins, with the module stand-in at the far end of a pseudo-terminal.
 */
@RunWith(NativeTestRunner.class)
public class SerialReaderTest {
    private static final String EPC = "300833B2DDD9014000000001";

    private PtyPair pty;
    private Reader reader;
    /**
     * Listener calls may arrive on other threads while the test thread streams over the list, and
     * a copy-on-write list lets both happen without concurrent-modification errors.
     */
    private final List<String> tagEvents = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        ShadowBuild.setModel("a811");
        // The serial overload takes only a UART name /dev/ttyS<n>, so the pty's end gets a free one.
        File uart = null;
        // The start depends on the process id: pid 12345 gives 12345 % 900 = 645, so the search
        // begins at /dev/ttyS685. Processes running at the same time mostly start at different
        // names, and the loop steps up until a name is free.
        for (long n = 40 + ProcessHandle.current().pid() % 900; uart == null; n++) {
            File f = new File("/dev/ttyS" + n);
            // exists() follows symbolic links, so a dangling link reports false yet still holds
            // the name; the isSymbolicLink check rules that case out too.
            if (!f.exists() && !java.nio.file.Files.isSymbolicLink(f.toPath())) {
                uart = f;
            }
        }
        // The pty's device end takes the chosen ttyS name, so devicePath() is a name the serial
        // overload of getReader accepts.
        pty = new PtyPair(uart);
        RfidModuleStandIn module = new RfidModuleStandIn(Collections.singletonList(
                new StandInTag(EPC, "E2801105200074E1", "00000000", "00000000", "00000000", -550)),
                0x01010000, Collections.emptyMap());
        FileInputStream in = new FileInputStream(pty.peerPath());
        FileOutputStream out = new FileOutputStream(pty.peerPath());
        // serve loops on the peer streams until they fail; closing the pty in tearDown makes them
        // fail, which ends the thread.
        Thread t = new Thread(() -> {
            try {
                module.serve(in, out);
            } catch (IOException e) {
                // the line was closed
            }
        }, "module-on-pty");
        // As a daemon, the serving thread does not keep the JVM alive if it is still blocked in a
        // read.
        t.setDaemon(true);
        t.start();
    }

    @After
    public void tearDown() throws Exception {
        // reader stays null when a test fails before getReader returns, hence the check.
        if (reader != null) {
            reader.destroy();
        }
        // Resetting the saved port keeps the value set by the configured-port and baudrate tests
        // from carrying into the next test.
        ConfigUtil.setRfidSerialPort("None");
        pty.close();
    }

    @Test
    public void readerOnGivenSerialPortInventories() {
        reader = Reader.getReader(RuntimeEnvironment.getApplication(), pty.devicePath(), 115200);
        assertNotNull(reader);
        startAndInventory();
    }

    @Test
    public void builtInReaderOnConfiguredPortInventories() {
        // The no-argument getReader looks for the built-in module at the port saved here, so the
        // port must be saved before the call.
        ConfigUtil.setRfidSerialPort(pty.devicePath());
        reader = Reader.getReader(RuntimeEnvironment.getApplication());
        assertNotNull(reader);
        startAndInventory();
    }

    @Test
    public void baudrateOutsideTheSupportedListIsRefused() {
        // Refused, the reader falls back to finding the built-in module; none is at the
        // configured port here.
        ConfigUtil.setRfidSerialPort(new File(pty.peerPath()).getParent() + "/none");
        // 12345 is not in the supported list; getReader still returns a Reader, but start() fails
        // because nothing answers at the fallback port.
        reader = Reader.getReader(RuntimeEnvironment.getApplication(), pty.devicePath(), 12345);
        assertNotNull(reader);
        assertFalse(reader.start());
    }

    private void startAndInventory() {
        reader.setEventListener(new ReaderEventListener() {
            @Override
            public void onReaderEvent(int event, int result, String data) {
                // Only event 1 with a payload counts as a tag event; other events and null data
                // are dropped.
                if (event == 1 && data != null) {
                    tagEvents.add(data);
                }
            }

            @Override
            public void onReaderRemoteKeyEvent(int source, int key) {
            }

            @Override
            public void onReaderRemoteSettingChanged(int settingType, Object settings) {
            }

            @Override
            public void onReaderDeviceStateChanged(DeviceEvent state) {
            }
        });
        assertTrue(reader.start());
        reader.startInventory();
        // Up to 300 rounds, each advancing the looper clock by 10 ms and sleeping 10 ms of real
        // time, so a miss takes roughly 3 seconds or more; the loop ends early once an event
        // contains the EPC.
        for (int i = 0; i < 300 && tagEvents.stream().noneMatch(d -> d.contains(EPC)); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                break;
            }
        }
        reader.stopOperation();
        // The message lists every event received, so a failure shows what did arrive.
        assertTrue("tag events: " + tagEvents, tagEvents.stream().anyMatch(d -> d.contains(EPC)));
    }
}
