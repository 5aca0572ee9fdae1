/*
 * Runs the carrier wave through the fixture's reader. Stopping before starting returns -1. While
 * the wave is on, the operation counts as running and a read is refused with -4. After the stop
 * the same read returns 0, and its event arrives through await.
 */
package com.jaldetor.lib.rfid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The carrier wave through Reader, against the module stand-in: a carrier wave started is stopped again. */
public class ReaderCarrierWaveTest extends StandInReaderFixture {

    @Test
    public void carrierWaveStopsOnlyWhenOn() {
        assertTrue(reader.start());
        assertEquals(-1, reader.stopCarrierWave());
        assertEquals(0, reader.startCarrierWave());
        assertTrue(reader.isOperationRunning());
        assertEquals(-4, reader.read(3, 0, 2));
        assertEquals(0, reader.stopCarrierWave());
        assertFalse(reader.isOperationRunning());
        assertEquals(0, reader.read(3, 0, 2));
        assertEquals("3:0:CAFE0001", await("3:"));
    }
}
