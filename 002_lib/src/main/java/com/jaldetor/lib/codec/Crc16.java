/*
 * Computes a 16-bit CRC one byte at a time, using the byte-wise shift form of polynomial 0x1021.
 * It is seeded with initialValue (0xFFFF) unless a seed is passed.
 */
package com.jaldetor.lib.codec;

public class Crc16 {

    private static final boolean DEBUG = false;
    private static final String TAG = "Crc16";

    /**
     * The overloads without a seed read this at call time, so assigning it changes their results.
     */
    public static short initialValue = (short) 0xFFFF;

    public static short updateCrc(short current, byte nextByte) {
        // current is sign-extended before >>>, so the & 0xFF keeps just the byte shifted out of
        // the register.
        short low = (short) ((nextByte ^ (current >>> 8)) & 0xFF);
        short next = (short) (low ^ (low >>> 4));
        return (short) ((current << 8) ^ (next << 12) ^ (next << 5) ^ next);
    }

    public static short computeCrc(byte[] data, int off, int length) {
        return computeCrc(initialValue, data, off, length);
    }

    /**
     * Passing an earlier result as the seed continues the CRC across split buffers. A length of 0
     * returns the seed unchanged.
     */
    public static short computeCrc(short initialValue, byte[] data, int off, int length) {
        short crc = initialValue;
        while (length-- > 0) {
            crc = updateCrc(crc, data[off++]);
        }
        return crc;
    }

    public static short computeCrc(byte[] data) {
        return computeCrc(initialValue, data, 0, data.length);
    }
}
