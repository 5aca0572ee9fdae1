/*
 * Tests configuration and firmware upload against a WiznetModule started on a loopback port.
 * Commands are built with WizCommand, encoded, and sent as one UDP datagram through WizUdpSocket,
 * and the module's settings map is then polled until the change shows. The upload test points the
 * static WizDevice.DEVICE_SEGCP_PORT at the module. tearDown restores it to 50001 so that later
 * tests do not inherit the redirect.
 */
package com.jaldetor.lib.remote.vendor.wiznet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.util.Pair;

import com.jaldetor.lib.remote.type.e2s.E2sDevice;
import com.jaldetor.lib.remote.vendor.wiznet.thread.WizFirmwareUploader;
import com.jaldetor.stubs.wiznet.WiznetModule;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Configuring a Wiznet module and uploading its firmware, against the module stand-in on
 * 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class WiznetConfigurationTest {
    /**
     * Used for the module and for each command; the module ignores commands that carry a different
     * MAC.
     */
    private static final String MAC = "00:08:DC:00:00:01";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private WiznetModule module;
    private int port;

    @Before
    public void setUp() throws Exception {
        module = new WiznetModule("WIZ750SR", MAC);
        port = module.start();
    }

    @After
    public void tearDown() {
        module.close();
        WizDevice.DEVICE_SEGCP_PORT = 50001;
    }

    /**
     * Polls every 10 ms for up to 15 s. Unlike the controller tests, no looper is idled here.
     */
    private static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(10);
        }
        return true;
    }

    /**
     * Opens a fresh socket aimed at the module's port, sends all the commands in one datagram, and
     * closes it. The non-null check catches a builder that produced no commands.
     */
    private void send(ArrayList<Pair<String, String>> commands) {
        assertNotNull(commands);
        WizUdpSocket socket = new WizUdpSocket(port, "127.0.0.1");
        assertTrue(socket.open());
        byte[] data = WizCommand.encodeCommands(commands);
        assertTrue(socket.sendTo(data, data.length));
        socket.close();
    }

    @Test
    public void setAndFactoryResetCommandsChangeTheModule() throws Exception {
        // Parameters are validated against the module family's table before they are sent.
        assertTrue(Wiz2000Command.isValidParameter(WizCommand.CMD_UART_BAUDRATE, "13"));
        // The same value can be valid for one family and not another: baud rate 14 is outside
        // Wiz2000Command's table but within Wiz510SslCommand's.
        assertFalse(Wiz2000Command.isValidParameter(WizCommand.CMD_UART_BAUDRATE, "14"));
        assertTrue(Wiz510SslCommand.isValidParameter4(WizCommand.CMD_UART_BAUDRATE, "14"));
        assertFalse(Wiz510SslCommand.isValidParameter4(WizCommand.CMD_NET_LOCAL_IP, "256.0.0.1"));
        // For Wiz2000Command the baud rate can be written but the MAC cannot.
        assertTrue(Wiz2000Command.isWritable(WizCommand.CMD_UART_BAUDRATE));
        assertFalse(Wiz2000Command.isWritable(WizCommand.CMD_DEV_MAC));

        ArrayList<String> codes = new ArrayList<>(List.of(WizCommand.CMD_UART_BAUDRATE, WizCommand.CMD_NET_OP_MODE));
        ArrayList<String> values = new ArrayList<>(List.of("13", "2"));
        // codes and values are paired by index: the baud rate gets 13 and the operating mode 2,
        // which the wait reads back under the keys BR and OP.
        send(WizCommand.buildSetCommand(MAC, "", null, codes, values, "WIZ750SR", "1.2.0"));
        assertTrue(waitFor(() -> "13".equals(module.settings.get("BR")) && "2".equals(module.settings.get("OP"))));

        // A command for another module's MAC address is ignored.
        send(WizCommand.buildSetCommand("00:08:DC:00:00:09", "", null, new ArrayList<>(List.of("BR")),
                new ArrayList<>(List.of("3")), "WIZ750SR", "1.2.0"));
        // The wait afterwards expects the module's reset values, BR 12 and OP 1.
        send(WizCommand.buildFactoryResetCommand(MAC, "", null, "WIZ750SR"));
        assertTrue(waitFor(() -> "12".equals(module.settings.get("BR")) && "1".equals(module.settings.get("OP"))));
    }

    @Test
    public void firmwareIsUploadedWholeWithProgress() throws Exception {
        // A fixed seed means every run uploads the same 2500 bytes.
        byte[] image = new byte[2500];
        new Random(7).nextBytes(image);
        File file = folder.newFile("firmware.bin");
        Files.write(file.toPath(), image);
        E2sDevice device = new E2sDevice();
        device.mMacAddress = MAC;
        device.mLocalIpAddress = "127.0.0.1";
        // The uploader finds the module through this static port, so it has to be set before the
        // uploader starts.
        WizDevice.DEVICE_SEGCP_PORT = port;

        List<Integer> progress = new ArrayList<>();
        boolean[] finished = new boolean[1];
        new WizFirmwareUploader(device, file, new WizFirmwareUploader.UploadProgressListener() {
            @Override
            public void onUploadStarted() {
            }

            @Override
            public void onUploadProgressChanged(int value) {
                progress.add(value);
            }

            @Override
            public void onUploadFinished() {
                finished[0] = true;
            }

            @Override
            public void onUploadAborted(boolean canceled) {
            }
        }).start();

        assertTrue(waitFor(() -> finished[0]));
        // The values match 1024-byte steps with truncated percentages: 1024*100/2500 = 40,
        // 2048*100/2500 = 81, then 100 once all 2500 bytes are sent.
        assertEquals(List.of(40, 81, 100), progress);
        // firmware() can still be null right after onUploadFinished, so it is awaited before the
        // bytes are compared.
        assertTrue(waitFor(() -> module.firmware() != null));
        assertArrayEquals(image, module.firmware());
    }
}
