/*
 * Drives the SSI device classes directly. ScannerSE955Device and ScannerSE4710Device run on a
 * serial port backed by an EngineLine engine, and ScannerSE4710Device also runs on the camera
 * interface, where BarCodeReader is handed symbols and timeouts. Each test connects, then
 * exercises decodes, parameters, version, character set and engine controls. Results are checked
 * against the engine's recorded state or the EngineLine.Events listener. Serial tests close their
 * line through try-with-resources; the camera test disconnects and destroys the device in finally,
 * so a failed assertion still releases it.
 */
package com.jaldetor.lib.barcode.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import com.jaldetor.lib.barcode.EngineLine;
import com.jaldetor.lib.barcode.type.ConfigurationCode;
import com.jaldetor.lib.barcode.vendor.motorola.param.SSIParamName;
import com.jaldetor.lib.barcode.vendor.motorola.param.SSIParamValue;
import com.jaldetor.lib.barcode.vendor.motorola.param.SSIParamValueList;
import com.jaldetor.lib.barcode.vendor.motorola.type.SSITriggerMode;
import com.jaldetor.lib.barcode.vendor.motorola.type.SecurityLevel;
import com.jaldetor.lib.barcode.vendor.motorola.type.UpcEanSecurityLevel;
import com.jaldetor.lib.io.serial.NativeTestRunner;
import com.jaldetor.stubs.barcode.SsiDecoderEngine;
import com.zebra.adc.decoder.BarCodeReader;

import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowBuild;

/** The SSI engines (SE955, SE4710 serial and camera interface) as an app drives the device classes. */
@RunWith(NativeTestRunner.class)
public class SsiScannerDeviceTest {
    /**
     * Symbology codes reported with a decode, expected to arrive as CODE128 and PDF417.
     */
    private static final int SSI_CODE128 = 0x03;
    private static final int SSI_MACRO_PDF417 = 0x28;
    /**
     * Parameter numbers used to read back what the engine holds, and the command code passed to
     * engine.refuse.
     */
    private static final int PARAM_TRIGGER_MODE = 0x8A;
    private static final int PARAM_CODE128 = 0x08;
    private static final int SCAN_ENABLE = 0xE9;

    @Before
    public void setUp() {
        // Every test runs with the device model a811 reported by Build.
        ShadowBuild.setModel("a811");
    }

    @Test
    public void se955OnAPortConnectsSetsItsTriggerModeAndTakesOnlyItsOwnAnswers() throws Exception {
        try (EngineLine line = new EngineLine()) {
            SsiDecoderEngine engine = line.start(SsiDecoderEngine::se955);
            EngineLine.Events events = new EngineLine.Events();
            // The device talks to the engine on the line's port at 9600 baud.
            ScannerSE955Device device = new ScannerSE955Device(line.port(), 9600, events);

            assertTrue(device.connect());
            // connect writes the Host trigger mode; masking with 0xFF turns the code into the
            // unsigned value engine.param returns.
            assertEquals(Integer.valueOf(SSITriggerMode.Host.getCode() & 0xFF), engine.param(PARAM_TRIGGER_MODE));

            // The ACK to a started decode, late, is not the answer to the command that follows.
            engine.holdDecodeAck();
            engine.refuse(SCAN_ENABLE);
            assertTrue(device.startDecode(false));
            assertFalse(device.enableScan(true));
            // With refuse(-1) set, the same enableScan call succeeds.
            engine.refuse(-1);
            assertTrue(device.enableScan(true));

            device.disconnect();
            assertFalse(device.isConnected());
        }
    }

    @Test
    public void se4710SerialVersionParamsAndEngineControl() throws Exception {
        try (EngineLine line = new EngineLine()) {
            SsiDecoderEngine engine = line.start(SsiDecoderEngine::se4710);
            // Serial form of the SE4710: port and 9600 baud, unlike the context form in the
            // camera-interface test.
            ScannerSE4710Device device = new ScannerSE4710Device(line.port(), 9600, new EngineLine.Events());
            assertTrue(device.connect());

            // version from the revision, character set for the decoded text
            assertEquals("PAAF-B288", device.getVersion());
            assertTrue(device.setCharacterSet("UTF-16"));
            assertEquals("UTF-16", device.getCharacterSet());
            // An unknown charset name makes setCharacterSet return false.
            assertFalse(device.setCharacterSet("NO-SUCH-CHARSET"));

            // parameters written and read back over SSI
            assertTrue(device.setParams(new SSIParamValueList(new SSIParamValue(SSIParamName.CODE128, false))));
            // CODE128 written as false is held by the engine as 0.
            assertEquals(Integer.valueOf(0), engine.param(PARAM_CODE128));
            SSIParamValueList read = device.getParams(new SSIParamName[] { SSIParamName.CODE128, SSIParamName.TriggerMode });
            assertEquals(Boolean.FALSE, read.getValueAt(SSIParamName.CODE128));
            // The trigger mode reads back as Host, the value connect wrote.
            assertEquals(SSITriggerMode.Host, read.getValueAt(SSIParamName.TriggerMode));
            // a parameter list read from the engine can be written back as it is
            assertTrue(device.setParams(new SSIParamValueList(new SSIParamValue(SSIParamName.IlluminationPowerLevel, 5))));
            read = device.getParams(new SSIParamName[] { SSIParamName.IlluminationPowerLevel });
            // A list in the form getParams returns is accepted by setParams unchanged.
            assertTrue(device.setParams(read));

            // defaults, then the driver's own settings again
            assertTrue(device.setDefaultParams());
            // After defaults the engine holds no CODE128 value, yet the trigger mode is written
            // again.
            assertEquals(null, engine.param(PARAM_CODE128));
            assertNotNull(engine.param(PARAM_TRIGGER_MODE));

            // aim, LED, scan enable, suspend and resume
            assertTrue(device.controlAim(true));
            assertTrue(engine.isAimOn());
            assertTrue(device.controlLed(true));
            assertTrue(engine.isLedOn());
            assertTrue(device.enableScan(false));
            assertFalse(engine.isScanEnabled());
            assertTrue(device.suspend());
            // suspend puts the engine to sleep; the controlAim(false) that succeeds after resume
            // shows the engine answers again.
            assertTrue(engine.isAsleep());
            assertTrue(device.resume());
            assertTrue(device.controlAim(false));
            assertFalse(engine.isAimOn());

            device.disconnect();
        }
    }

    @Test
    public void se4710CameraInterfaceDecodesWhatTheDecoderIsHanded() throws Exception {
        EngineLine.Events events = new EngineLine.Events();
        // The context form of the constructor opens the camera interface rather than a port.
        ScannerSE4710Device device = new ScannerSE4710Device(RuntimeEnvironment.getApplication(), 1, events);
        assertTrue(device.connect());
        try {
            // the camera interface: the decoder's version, trimmed
            BarCodeReader.setVersion("CSIF 4.1.2 ");
            // The trailing space of the decoder's version is trimmed off.
            assertEquals("CSIF 4.1.2", device.getVersion());

            assertTrue(device.startDecode(false));
            // A decoder timeout is reported as NO_READ with empty data.
            assertTrue(BarCodeReader.timeOut());
            assertEquals("NO_READ ", events.next());

            // parameters through the decoder API: each value goes to its own parameter
            assertTrue(device.setParams(new SSIParamValueList(new SSIParamValue[] {
                    new SSIParamValue(SSIParamName.UPC_EAN_SecurityLevel, UpcEanSecurityLevel.Level3),
                    new SSIParamValue(SSIParamName.CODE128, false) })));
            // SecurityLevel reads back as level 3, the level written under UPC_EAN_SecurityLevel,
            // and CODE128 reads false.
            SSIParamValueList read = device.getParams(new SSIParamName[] { SSIParamName.SecurityLevel, SSIParamName.CODE128 });
            assertEquals(SecurityLevel.valueOf((byte) 3), read.getValueAt(SSIParamName.SecurityLevel));
            assertEquals(Boolean.FALSE, read.getValueAt(SSIParamName.CODE128));

            // scanning the presentation-mode barcode switches to hands-free decoding
            device.setConfigurationBarcode(ConfigurationCode.TRIGGER_MODE_PRESENTATION, "HANDSFREE");
            // Registers "HANDSFREE" as the presentation-mode configuration barcode and reads it
            // back.
            assertEquals("HANDSFREE", device.getConfigurationBarcode(ConfigurationCode.TRIGGER_MODE_PRESENTATION));
            assertTrue(device.startDecode(false));
            assertTrue(BarCodeReader.present(SSI_CODE128, "DHANDSFREE".getBytes(StandardCharsets.US_ASCII)));
            // A symbol matching that data is reported as CONFIGURATION_CODE instead of CODE128.
            assertEquals("CONFIGURATION_CODE HANDSFREE", events.next());
            // The next symbol arrives without another startDecode, and isDecoding stays true:
            // decoding is hands-free.
            assertTrue(BarCodeReader.present(SSI_CODE128, "D777".getBytes(StandardCharsets.US_ASCII)));
            assertEquals("CODE128 777", events.next());
            assertTrue(device.isDecoding());
            // suspend and resume keep the open reader and its decode callback
            assertTrue(device.suspend());
            assertTrue(device.resume());
            // a Macro PDF417 symbol is a PDF417 one
            assertTrue(BarCodeReader.present(SSI_MACRO_PDF417, "D888".getBytes(StandardCharsets.US_ASCII)));
            assertEquals("PDF417 888", events.next());

            // the camera interface: no aim control, and no fault
            assertFalse(device.controlAim(true));
        } finally {
            device.disconnect();
            device.destroy();
        }
    }

    /**
     * Polls every 10 ms for up to 15 s, then asserts once more so a timeout fails the test.
     */
    static void awaitTrue(java.util.function.BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }
}
