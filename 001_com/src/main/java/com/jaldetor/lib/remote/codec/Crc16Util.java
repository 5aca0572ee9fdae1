package com.jaldetor.lib.remote.codec;

/**
 * CRC16 Calculation
 *
 * <p>
 * Calculate the 16 bit CRC value.
 * <br>
 * Generator polynomial is 0x1021
 *
 *
 */
public class Crc16Util {

    private static final boolean DEBUG = true;
    private static final String TAG = "Crc16";

    public static short INITIAL_VALUE = (short) 0xFFFF;

    /**
     * Compute the 16 bit CRC value
     *
     * @param crc the initial value
     * @param value the next value byte
     * @return the 16 bit CRC value
     */
    public static short updateCrc(short crc, byte value) {
        // crc is sign-extended to int before the shift, so the mask keeps only the old high byte
        // XORed with the data byte.
        short temp = (short) ((crc >>> 8 ^ value) & 0x00FF);
        temp = (short)(temp ^ (temp >>> 4));
        // The shifts by 12, 5 and 0 are the terms of polynomial 0x1021, applying a whole byte
        // without a table.
        crc = (short)((crc << 8) ^ (temp << 12) ^ (temp << 5) ^ temp);
        return crc;
    }

    /**
     * With initial value 0xFFFF, the ASCII bytes "123456789" give 0x29B1.
     */
    public static short computeCrc(byte[] value, int start, int length) {
        return updateCrc(INITIAL_VALUE, value, start, length);
    }

    /**
     * Compute the 16 bit CRC value
     *
     * @param crc the initial value
     * @param value the original byte value
     * @param offset the start offset in the value to compute
     * @param length the length to compute CRC
     * @return the 16 bit CRC value
     */
    public static short updateCrc(short crc, byte []value, int offset, int length) {
        // A zero length returns crc unchanged; passing a previous result continues the CRC across
        // split buffers.
        int i = offset;
        int len = length;
        while (len-- > 0) {
            crc = updateCrc(crc, value[i++]);
        }
        return crc;
    }

    /**
     * Compute the 16 bit CRC value
     * <p>
     * Initial value is 0xFFFF
     *
     * @param value the original byte value
     * @return the 16 bit CRC value
     */
    public static short computeCrc(byte []value) {
        return updateCrc(INITIAL_VALUE, value, 0, value.length);
    }
}
