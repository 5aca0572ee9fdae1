/*
 * Connects ScannerMDI3x00Device to an OpticonMdiEngine on an EngineLine port and runs one decode,
 * then version, character set and setting calls. Each result is checked against what the engine
 * holds. Decodes reach an EngineLine.Events listener, and next() reads them back as "TYPE data".
 */
package com.jaldetor.lib.barcode.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jaldetor.lib.barcode.EngineLine;
import com.jaldetor.lib.barcode.vendor.opticon.param.OpticonParamName;
import com.jaldetor.lib.barcode.vendor.opticon.param.OpticonParamValue;
import com.jaldetor.lib.barcode.vendor.opticon.param.OpticonParamValueList;
import com.jaldetor.lib.io.serial.NativeTestRunner;
import com.jaldetor.stubs.barcode.OpticonMdiEngine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowBuild;

/** The Opticon MDI engine as an app drives ScannerMDI3x00Device. */
@RunWith(NativeTestRunner.class)
public class MdiScannerDeviceTest {
    /**
     * Symbology code the engine sends with a Code 128 read; the device reports it as CODE128.
     */
    private static final int OPTICON_CODE128 = 0x54;

    @Before
    public void setUp() {
        ShadowBuild.setModel("a811");
    }

    @Test
    public void mdiOnAPortScansAndKeepsItsSettings() throws Exception {
        try (EngineLine line = new EngineLine()) {
            OpticonMdiEngine engine = line.start((in, out) -> new OpticonMdiEngine(in, out, "MDI 2.31"));
            EngineLine.Events events = new EngineLine.Events();
            ScannerMDI3x00Device device = new ScannerMDI3x00Device(line.port(), 9600, events);

            assertTrue(device.connect());

            assertTrue(device.startDecode(false));
            // startDecode returns before the engine starts reading, so the test polls for it.
            SsiScannerDeviceTest.awaitTrue(engine::isReading);
            assertTrue(device.isDecoding());
            assertTrue(engine.read(OPTICON_CODE128, "12345"));
            assertEquals("CODE128 12345", events.next());
            // The decode has ended once the barcode is reported.
            assertFalse(device.isDecoding());

            assertEquals("MDI 2.31", device.getVersion());
            // GB18030 is what the device reports before setCharacterSet is called.
            assertEquals("GB18030", device.getCharacterSet());
            assertTrue(device.setCharacterSet("UTF-8"));

            assertTrue(device.setParams(new OpticonParamValueList(new OpticonParamValue(OpticonParamName.CODE39_SINGLE))));
            // CODE39_SINGLE reaches the engine as the command "A2", which the engine now holds in
            // force.
            assertTrue(engine.inForce("A2"));
            OpticonParamValueList inForce = device.getParams(
                    new OpticonParamName[] { OpticonParamName.CODE39_SINGLE, OpticonParamName.CODE128_MULTIPLE });
            // getParams returns only those requested names that are in force; CODE128_MULTIPLE is
            // absent, so the count is 1.
            assertEquals(1, inForce.getCount());
            assertEquals(OpticonParamName.CODE39_SINGLE, inForce.get(0).getName());

            device.disconnect();
            assertFalse(device.isConnected());
        }
    }
}
