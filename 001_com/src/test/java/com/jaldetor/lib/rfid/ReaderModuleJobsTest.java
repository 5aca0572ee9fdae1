/*
 * Drives a Reader against RfidModuleStandIn through three longer jobs: a firmware upgrade from a
 * file, measurement and certification-mode register work, and the Fujitsu vendor tag commands.
 * Each call returns 0 when it is accepted. Its outcome arrives later as an event string
 * "event:result[:data]", which await takes from the fixture's events list. The measurement test
 * replaces the fixture's reader with a new one, and tearDown then destroys that new reader.
 */
package com.jaldetor.lib.rfid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import com.jaldetor.lib.rfid.type.ChannelInfo;

import java.io.File;
import java.nio.file.Files;


import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Firmware update, FRAM tag vendor commands, certification mode and module measurements through Reader, against the module stand-in. */
public class ReaderModuleJobsTest extends StandInReaderFixture {

    @Test
    public void firmwareUpdateReportsStartProgressAndEnd() throws Exception {
        assertTrue(reader.start());
        // The image goes to a real temporary file because updateRFIDFirmware takes a path;
        // deleteOnExit removes the file when the JVM ends.
        File image = File.createTempFile("rfid-fw", ".bin");
        image.deleteOnExit();
        // The image is 220 bytes of a varying pattern: each byte is i * 7 cut to eight bits, so
        // index 40 gives 280, stored as 24.
        byte[] data = new byte[44 * 5];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (i * 7);
        }
        Files.write(image.toPath(), data);
        // Acceptance returns 0 at once. The upgrade then reports events 14, 15 and 16, which the
        // test name calls start, progress and end.
        assertEquals(0, reader.updateRFIDFirmware(image.getPath()));
        await("14:0");
        await("15:100");
        // The end event gets 20 s rather than the default 15 s, since it comes after the whole
        // transfer.
        await("16:0", 20000);

        // An empty image: the upgrade refuses it and the end event says so.
        Files.write(image.toPath(), new byte[0]);
        // The call itself still returns 0; the refusal shows only as result -1 on event 16.
        assertEquals(0, reader.updateRFIDFirmware(image.getPath()));
        await("14:0");
        await("16:-1", 20000);
    }


    @Test
    public void measurementsAndCertificationMode() {
        // The module's measured values, as its registers hold them after a measurement.
        module.putRegister(0x0B50, 101);
        module.putRegister(0x0B00, 201);
        module.putRegister(0x0B53, 301);
        module.putRegister(0x0B56, 404);
        // A new Reader is made on the same port, with getReader's extra argument 1, and started
        // only after the registers hold their values. listen attaches it to the same events list.
        reader.destroy();
        reader = listen(Reader.getReader(RuntimeEnvironment.getApplication(), "127.0.0.1", port, false, 1));
        assertTrue(reader.start());

        // Each array has one entry here, and the values are the ones seeded above: 101 from 0x0B50
        // and 201 from 0x0B00.
        assertArrayEquals(new int[] {1}, reader.getAntennaInstalledStates());
        assertArrayEquals(new int[] {101}, reader.getForwardRfPowerAdcValues());
        assertArrayEquals(new int[] {201}, reader.getForwardRfPowerMeasurementValues());
        assertEquals(301, reader.getAmbientTemperatureAdcValue());
        assertEquals(404, reader.getPaCurrentMeasurementValue());
        assertEquals(0, reader.setRfPowerMeasurementFrequency(920000));
        assertEquals(920000, reader.getRfPowerMeasurementFrequency());
        assertEquals(0, reader.setRfPowerMeasurementOutputPower(25));
        assertEquals(25, reader.getRfPowerMeasurementOutputPower());
        // A measurement sets the power register (0x0114, 0.1 dBm) to the output power set for it.
        assertArrayEquals(new int[] {101}, reader.getForwardRfPowerAdcValues());
        // The output power of 25, in the 0.1 dBm units of 0x0114, reads back as 25 × 10 = 250.
        assertEquals(250L, reader.readRegister(0, 0x0114));

        // Certification mode: on a band-0 module the first channel entry written stays on only
        // in certification mode.
        assertEquals(0, reader.setRegion(0));
        await("12:0");
        await("13:0", 30000);
        // with the region's channel table written, a tag's report names its channel in MHz
        assertEquals(0, reader.setInventoryChannelReportState(1));
        assertEquals(0, reader.startInventory());
        // The regex accepts any channel from 900.000 to 999.999 MHz, with exactly three decimals,
        // anywhere in the event data.
        String tag = await("1:0:3000" + EPC1);
        assertTrue(tag, tag.matches(".*;channel:9\\d\\d\\.\\d{3} MHz.*"));
        assertEquals(0, reader.stopOperation());
        ChannelInfo entry = new ChannelInfo();
        entry.mEntryNumber = 1;
        entry.mEnabled = true;
        // On the first pass certification is off, so after entry 1 is written and 0x0C01 is set,
        // 0x0C02 must read 0. On the second pass it is on, so 0x0C02 must read 1. Each pass
        // rewrites the entry after switching the mode.
        for (boolean on : new boolean[] {false, true}) {
            assertEquals(0, reader.enableCertificationMode(on));
            assertEquals(0, reader.setChannelInfo(new ChannelInfo[] {entry}));
            assertTrue(reader.writeRegister(0, 0x0C01, 1) > 0);
            assertEquals(on ? 1L : 0L, reader.readRegister(0, 0x0C02));
        }
    }

    @Test
    public void fujitsuCommandsInVendorCommandMode() {
        assertTrue(reader.start());
        selectEpc1();
        assertEquals(0, reader.setSelectionMaskState(1));

        // Burst write sets words 0..3 of bank 3 to 1111 2222 3333 4444. Burst erase from word 2
        // for 2 words clears 3333 and 4444, so reading 4 words gives 1111222200000000.
        assertEquals(0, reader.Fujitsu_burstWrite(3, 0, "1111222233334444"));
        await("104:0");
        assertEquals(0, reader.Fujitsu_burstErase(3, 2, 2));
        await("105:0");
        assertEquals(0, reader.read(3, 0, 4));
        assertEquals("3:0:1111222200000000", await("3:"));

        assertEquals(0, reader.Fujitsu_changeBlockLock(2, "00F0", "0030", "00000000"));
        await("101:0");
        // The block-lock read reports 0030, the third argument given to changeBlockLock, not the
        // second (00F0).
        assertEquals(0, reader.Fujitsu_readBlockLock(2));
        assertEquals("102:0:0030", await("102:"));
    }
}
