/*
 * Drives Scanner the way an app does. Each test sets the board option property, and for serial
 * modules the configured module and port. It then obtains the scanner through Scanner.getScanner
 * and checks module type, connection, run state and decode events. Serial modules talk to an
 * engine answering on an EngineLine port, while camera-interface decodes are fed in through
 * BarCodeReader.present. Decode events reach the shared listener only once the main looper is
 * idled, which nextEvent does. tearDown releases any scanner still held and resets the configured
 * module and port, so each test starts from none.
 */
package com.jaldetor.lib.barcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.os.Looper;

import com.jaldetor.lib.barcode.type.BarcodeType;
import com.jaldetor.lib.barcode.type.ScannerModuleType;
import com.jaldetor.lib.event.DeviceEvent;
import com.jaldetor.lib.event.ScannerEventListener;
import com.jaldetor.lib.io.serial.NativeTestRunner;
import com.jaldetor.lib.provider.LocalStateDBHelper;
import com.jaldetor.lib.util.ConfigUtil;
import com.jaldetor.stubs.barcode.HoneywellEngineStandIn;
import com.jaldetor.stubs.barcode.OpticonMdiEngine;
import com.jaldetor.stubs.barcode.SerialEngine;
import com.jaldetor.stubs.barcode.SsiDecoderEngine;
import com.zebra.adc.decoder.BarCodeReader;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.function.BiFunction;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSystemProperties;

/** barcode.Scanner as an app calls it, with the built-in module found through the device's options. */
@RunWith(NativeTestRunner.class)
public class ScannerTest {
    /**
     * System property holding the board option letter; each test overrides it before calling
     * Scanner.getScanner.
     */
    private static final String PROP_BARCODE = "ro.option.hw.barcode";
    /**
     * Symbology codes an engine reports with a decode; the assertions expect 0x03 to arrive as
     * CODE128 and 0x28 as PDF417.
     */
    private static final int SSI_CODE128 = 0x03;
    private static final int SSI_MACRO_PDF417 = 0x28;

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Listener shared by the tests, which polls back each event as "TYPE data" text, e.g. "CODE128
     * 12345".
     */
    private final EngineLine.Events events = new EngineLine.Events();
    /**
     * Kept in a field so tearDown can release whatever a test left open; tests that release it
     * themselves set it to null first.
     */
    private Scanner scanner;

    @Before
    public void setUp() {
        ShadowBuild.setModel("a811");
    }

    @After
    public void tearDown() {
        // Only a scanner still held is released, and the listener comes off before destroy.
        if (scanner != null) {
            scanner.removeEventListener(events);
            scanner.destroy();
        }
        // Reset so a later test that only sets the board option is not steered by a module or port
        // left from this one.
        ConfigUtil.setScannerModule(ScannerModuleType.NONE);
        ConfigUtil.setScannerSerialPort("None");
    }

    @Test
    public void getScannerOpensTheModuleTheDeviceNames() throws Exception {
        // the camera-interface SE4710 named by the board option
        ShadowSystemProperties.override(PROP_BARCODE, "B");
        // Option "B" needs no port: getScanner opens the camera-interface module directly.
        scanner = Scanner.getScanner(context);
        assertEquals(ScannerModuleType.BC2D4710S, scanner.getScannerType());
        assertTrue(scanner.isConnected());
        // Released so each serial case below opens its own module through a fresh getScanner call.
        scanner.destroy();

        // the serial modules: by board option (SE955) or by the configured module
        opensOnTheScannerPort("A", ScannerModuleType.BC1D955M, SsiDecoderEngine::se955);
        // With an empty option the choice falls to the module type configured inside the helper.
        opensOnTheScannerPort("", ScannerModuleType.BC2D4710M, SsiDecoderEngine::se4710);
        opensOnTheScannerPort("", ScannerModuleType.BC2DMDI3x00, (in, out) -> new OpticonMdiEngine(in, out, "MDI 2.31"));
        opensOnTheScannerPort("", ScannerModuleType.BC2D5X80I, (in, out) -> new HoneywellEngineStandIn(in, out, "IT5180", "4.20:2026.11:B7"));
    }

    /**
     * Starts the engine on a new line and points the board option, module type and serial port at
     * it. It then checks that getScanner returns a connected scanner of that type. The scanner is
     * destroyed and cleared inside the try, so it is released before the line closes and tearDown
     * finds nothing left.
     */
    private void opensOnTheScannerPort(String option, ScannerModuleType type,
            BiFunction<FileInputStream, FileOutputStream, SerialEngine> engine) throws Exception {
        try (EngineLine line = new EngineLine()) {
            // The engine must already be answering, since getScanner connects during the call.
            line.start(engine);
            ShadowSystemProperties.override(PROP_BARCODE, option);
            ConfigUtil.setScannerModule(type);
            ConfigUtil.setScannerSerialPort(line.port());

            scanner = Scanner.getScanner(context);
            // The type name as message shows which of the four cases failed.
            assertNotNull(type.toString(), scanner);
            assertEquals(type, scanner.getScannerType());
            assertTrue(type.toString(), scanner.isConnected());
            scanner.destroy();
            scanner = null;
        }
    }

    @Test
    public void unknownOrUnbuildableModuleTypes() {
        // an option letter no module answers to gives no scanner
        ShadowSystemProperties.override(PROP_BARCODE, "Z");
        // An option no module answers to returns null rather than a scanner.
        assertNull(Scanner.getScanner(context));

        // a type Scanner cannot build falls back to probing the known modules in turn
        ShadowSystemProperties.override(PROP_BARCODE, "");
        ConfigUtil.setScannerModule(ScannerModuleType.BC2DN3600);
        scanner = Scanner.getScanner(context);
        // No engine listens on any port here, so the probe settles on the camera-interface module.
        assertEquals(ScannerModuleType.BC2D4710S, scanner.getScannerType());
    }

    @Test
    public void startAndStopRecordTheRunState() {
        ShadowSystemProperties.override(PROP_BARCODE, "B");
        scanner = Scanner.getScanner(context, true);

        assertTrue(scanner.stop());
        assertFalse(scanner.isConnected());
        // runState reads the local state database. Stopping this scanner, opened with true, writes
        // 0 to the HID run-state column.
        assertEquals(0, runState(LocalStateDBHelper.COLUMN_BARCODE_HID_RUN_STATE));

        assertTrue(scanner.start());
        assertTrue(scanner.isConnected());
        assertEquals(1, runState(LocalStateDBHelper.COLUMN_BARCODE_HID_RUN_STATE));
        // Start sets the HID column to 1 and leaves the plain run-state column at 0.
        assertEquals(0, runState(LocalStateDBHelper.COLUMN_BARCODE_RUN_STATE));

        // destroy releases the module and the single instance, so the next call opens it anew
        scanner.destroy();
        assertFalse(scanner.isConnected());
        Scanner again = Scanner.getScanner(context);
        assertNotNull(again);
        // Compared by reference: after destroy, getScanner builds a new instance rather than
        // returning the old one.
        assertTrue(again != scanner);
        scanner = again;
    }

    @Test
    public void decodesReachTheListenerOnTheCreatingThread() throws Exception {
        try (EngineLine line = new EngineLine()) {
            SsiDecoderEngine engine = line.start(SsiDecoderEngine::se955);
            ShadowSystemProperties.override(PROP_BARCODE, "A");
            ConfigUtil.setScannerSerialPort(line.port());
            scanner = Scanner.getScanner(context);
            scanner.setEventListener(events);

            // a barcode, then a decode without one
            assertTrue(scanner.startDecode(false));
            assertTrue(scanner.isDecoding());
            // startDecode returns before the engine has seen the decode command; without waiting,
            // engine.read could be refused and return false.
            awaitTrue(engine::isDecoding);
            assertTrue(engine.read(SSI_CODE128, "12345"));
            assertEquals("CODE128 12345", nextEvent());
            // a Macro PDF417 symbol is a PDF417 one
            assertTrue(scanner.startDecode(false));
            awaitTrue(engine::isDecoding);
            assertTrue(engine.read(SSI_MACRO_PDF417, "67890"));
            assertEquals("PDF417 67890", nextEvent());
            assertTrue(scanner.startDecode(false));
            awaitTrue(engine::isDecoding);
            assertTrue(engine.noRead());
            // A no-read carries the NO_READ type and empty data, hence the trailing space.
            assertEquals("NO_READ ", nextEvent());
            scanner.stopDecode();
            assertFalse(scanner.isDecoding());

            // version, character set and parameters through Scanner
            assertEquals("NBR-B1153", scanner.getVersion());
            assertTrue(scanner.setCharacterSet("UTF-8"));
            assertEquals("UTF-8", scanner.getCharacterSet());
            assertTrue(scanner.setDefaultParams());
            assertTrue(scanner.setAllParams(true));
        }
    }

    @Test
    public void cameraInterfaceDecodeReachesTheListener() throws Exception {
        ShadowSystemProperties.override(PROP_BARCODE, "B");
        scanner = Scanner.getScanner(context);
        // a listener that unregisters itself on its first scan leaves the next one still called
        scanner.setEventListener(new ScannerEventListener() {
            @Override
            public void onScannerEvent(BarcodeType type, String data) {
                scanner.removeEventListener(this);
            }

            @Override
            public void onScannerDeviceStateChanged(DeviceEvent event) {
            }

            @Override
            public void onScannerRemoteKeyEvent(int state, int key) {
            }

            @Override
            public void onScannerRemoteSettingChanged(int param, Object value) {
            }
        });
        scanner.setEventListener(events);

        assertTrue(scanner.startDecode(false));
        // The decoder is handed "D67890", and the event carries "67890" without the leading D.
        assertTrue(BarCodeReader.present(SSI_CODE128, "D67890".getBytes(StandardCharsets.US_ASCII)));
        assertEquals("CODE128 67890", nextEvent());
        // After one decode with startDecode(false), the scanner no longer reports decoding.
        assertFalse(scanner.isDecoding());
    }

    /** Events are posted to the creating thread's looper: the host idles it. */
    private String nextEvent() throws InterruptedException {
        // Idles the main looper and polls every 10 ms for up to 15 s. On timeout it returns null,
        // so the caller's assertEquals fails instead of hanging.
        long deadline = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            String heard = events.poll();
            if (heard != null) {
                return heard;
            }
            Thread.sleep(10);
        }
        return null;
    }

    private int runState(String column) {
        // Reads row _id 1; the assertion below fails the test if that row does not exist.
        try (Cursor cursor = new LocalStateDBHelper(context).getReadableDatabase()
                .rawQuery("SELECT " + column + " FROM " + LocalStateDBHelper.TABLE_NAME + " WHERE _id = 1", null)) {
            assertTrue(cursor.moveToFirst());
            return cursor.getInt(0);
        }
    }

    private static void awaitTrue(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Polls every 10 ms for up to 15 s, then asserts once more so a timeout fails the test.
        long deadline = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }
}
