/*
 * Checks Crc16Util against the nine ASCII digits 1 to 9, whose expected CRC is 0x29B1, and checks
 * that the same CRC comes out when it is computed in two parts.
 */
package com.jaldetor.lib.remote.codec;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import org.junit.Test;

public class Crc16UtilTest {

    @Test
    public void crcOfCheckStringAndAcrossSplitBuffers() {
        byte[] data = "123456789".getBytes(StandardCharsets.US_ASCII);
        assertEquals((short) 0x29B1, Crc16Util.computeCrc(data));
        short head = Crc16Util.computeCrc(data, 0, 4);
        // updateCrc continues from the CRC of bytes 0 to 3 over the 5 bytes from offset 4 and must
        // match the one-pass value, so data split across buffers gives the same check.
        assertEquals((short) 0x29B1, Crc16Util.updateCrc(head, data, 4, 5));
    }
}
