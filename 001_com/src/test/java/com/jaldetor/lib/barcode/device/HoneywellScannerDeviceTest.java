/*
 * Connects ScannerIT5x80Device and N3600ScannerDevice to a HoneywellEngineStandIn served on an
 * EngineLine port. It checks each result from both sides: what the device returns and which menu
 * settings the engine recorded. Each test runs connect, a triggered decode, version and parameter
 * calls, then disconnect, inside a try that closes the line. Decodes reach an EngineLine.Events
 * listener, and next() reads them back as "TYPE data".
 */
package com.jaldetor.lib.barcode.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jaldetor.lib.barcode.EngineLine;
import com.jaldetor.lib.barcode.type.RangeIntValue;
import com.jaldetor.lib.barcode.vendor.honeywell.param.HoneywellParamName;
import com.jaldetor.lib.barcode.vendor.honeywell.param.HoneywellParamValue;
import com.jaldetor.lib.barcode.vendor.honeywell.param.HoneywellParamValueList;
import com.jaldetor.lib.barcode.vendor.honeywell.type.ResultCode;
import com.jaldetor.lib.io.serial.NativeTestRunner;
import com.jaldetor.stubs.barcode.HoneywellEngineStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowBuild;

/** The Honeywell engines (IT5x80, N3600) as an app drives the device classes. */
@RunWith(NativeTestRunner.class)
public class HoneywellScannerDeviceTest {

    @Before
    public void setUp() {
        // Set before the device classes first reach SerialPort; see NativeTestRunner.
        ShadowBuild.setModel("a811");
    }

    @Test
    public void it5x80OnAPortScansAndKeepsItsMenu() throws Exception {
        try (EngineLine line = new EngineLine()) {
            HoneywellEngineStandIn engine = line.start((in, out) -> new HoneywellEngineStandIn(in, out, "IT5180", "4.20:2026.11:B7"));
            EngineLine.Events events = new EngineLine.Events();
            // 9600 baud; the events object is the listener the device reports decodes to.
            ScannerIT5x80Device device = new ScannerIT5x80Device(line.port(), 9600, events);

            assertTrue(device.connect());
            // the prefix and suffix the driver sets frame every decode
            assertEquals("995C80", engine.setting("PREBK2"));

            // the trigger, and the barcode the engine reads
            assertTrue(device.startDecode(false));
            // The trigger reaches the engine after startDecode returns, so the test waits for it
            // before reading.
            SsiScannerDeviceTest.awaitTrue(engine::isTriggered);
            // 'j' is the code the engine sends with this read; the device reports it as CODE128.
            assertTrue(engine.read('j', "12345"));
            assertEquals("CODE128 12345", events.next());

            // the version
            assertEquals("2026.11 : B7", device.getVersion());
            assertTrue(device.setCharacterSet("UTF-8"));
            assertEquals("UTF-8", device.getCharacterSet());

            // read, range, and a value the engine refuses as out of range
            assertEquals(Boolean.TRUE, device.getParam(HoneywellParamName.CODE128));
            RangeIntValue range = device.getParamRange(HoneywellParamName.Code128LengthMax);
            // This maximum of 80 is why the value 200 below is refused.
            assertEquals(80, range.getMax());
            HoneywellParamValueList tooLong = new HoneywellParamValueList(
                    new HoneywellParamValue(HoneywellParamName.Code128LengthMax, 200));
            // setParams records a result on each list element instead of failing the call, so the
            // outcome is read from tooLong.get(0).
            device.setParams(tooLong);
            assertEquals(ResultCode.InvalidValue, tooLong.get(0).getResult());
            // The refused value never reached the engine's menu.
            assertEquals(null, engine.setting("128MAX"));
            assertTrue(device.setParam(HoneywellParamName.Code128LengthMax, 40));
            assertEquals("40", engine.setting("128MAX"));

            // every symbology off in one menu command
            assertTrue(device.setAllParams(false));
            assertEquals("0", engine.setting("128ENA"));
            assertEquals("0", engine.setting("QRCENA"));

            device.disconnect();
            assertFalse(device.isConnected());
        }
    }

    @Test
    public void n3600OnAPortReportsGs1DataBarLimitedAsRssAndResetsToDefaults() throws Exception {
        try (EngineLine line = new EngineLine()) {
            HoneywellEngineStandIn engine = line.start((in, out) -> new HoneywellEngineStandIn(in, out, "N3600", "2.05"));
            EngineLine.Events events = new EngineLine.Events();
            N3600ScannerDevice device = new N3600ScannerDevice(line.port(), 9600, events);

            assertTrue(device.connect());
            assertTrue(device.startDecode(false));
            SsiScannerDeviceTest.awaitTrue(engine::isTriggered);
            // '{' is the code sent with a GS1 DataBar Limited read, which this device reports
            // under the type RSS.
            assertTrue(engine.read('{', "0100012345678905"));
            assertEquals("RSS 0100012345678905", events.next());
            assertEquals("2.05", device.getVersion());

            // N3600 lacks Telepen: the menu command leaves it out
            assertTrue(device.setParamValues(new HoneywellParamValueList(new HoneywellParamValue[] {
                    new HoneywellParamValue(HoneywellParamName.TELEPEN, true),
                    new HoneywellParamValue(HoneywellParamName.CODE128, false) })));
            assertEquals("0", engine.setting("128ENA"));
            assertEquals(null, engine.setting("TELENA"));

            // Defaults clear the Code 128 setting, yet PREBK2 holds the driver's value again
            // afterwards.
            assertTrue(device.setDefaultParams());
            assertEquals(null, engine.setting("128ENA"));
            assertEquals("995C80", engine.setting("PREBK2"));

            device.disconnect();
        }
    }
}
