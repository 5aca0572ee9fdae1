package com.jaldetor.lib.rfid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;


import org.junit.Test;

/** RFID jobs R11 (firmware update), R16 and R17 through Reader, against the module stand-in. */
public class ReaderModuleJobsTest extends StandInReaderFixture {

    @Test
    public void firmwareUpdateReportsStartProgressAndEnd() throws Exception {
        assertTrue(reader.start());
        File image = File.createTempFile("rfid-fw", ".bin");
        image.deleteOnExit();
        byte[] data = new byte[44 * 5];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (i * 7);
        }
        Files.write(image.toPath(), data);
        assertEquals(0, reader.updateRFIDFirmware(image.getPath()));
        await("14:0");
        await("15:100");
        await("16:0", 8000);

        // An empty image: the upgrade refuses it and the end event says so.
        Files.write(image.toPath(), new byte[0]);
        assertEquals(0, reader.updateRFIDFirmware(image.getPath()));
        await("14:0");
        await("16:-1", 8000);
    }

}
