/*
 * Byte-array helpers: hex and ASCII renderings of a range for logging, and 16-bit and 32-bit
 * integer reads and writes in a chosen byte order, with Little shortcuts. The formatters return
 * "[NULL]" for a null array. The readers and writers throw NullPointerException for a null array
 * and IndexOutOfBoundsException when fewer than 2 or 4 bytes lie from off to the end. Any other
 * exception inside them is logged with the values involved and rethrown.
 */
package com.jaldetor.lib.codec;

import com.jaldetor.lib.util.LogUtil;

import java.nio.ByteOrder;
import java.util.Locale;

public class ByteUtil {

    private static final boolean DEBUG = false;
    private static final String TAG = "ByteUtil";

    /**
     * Each byte becomes two uppercase hex digits, joined by single spaces, across the whole array.
     * For example, {0x01, 0xAB} gives "01 AB".
     */
    public static String toSpacedHex(byte[] data) {
        if (data == null) return "[NULL]";
        return toSpacedHex(data, 0, data.length);
    }

    public static String toSpacedHex(byte[] data, int len) {
        if (data == null) return "[NULL]";
        return toSpacedHex(data, 0, len);
    }

    /**
     * Covers indices fromIndex to fromIndex+len-1. A range past the array end throws
     * ArrayIndexOutOfBoundsException, and len 0 gives an empty string.
     */
    public static String toSpacedHex(byte[] data, int fromIndex, int len) {
        if (data == null) return "[NULL]";

        String s = "";
        for (int i = fromIndex; i < (fromIndex + len); i++) {
            if (i == fromIndex) {
                s += String.format(Locale.US, "%02X", data[i]);
            } else {
                s += String.format(Locale.US, " %02X", data[i]);
            }
        }
        return s;
    }

    public static String toHexString(byte[] data) {
        if (data == null) return "[NULL]";
        return toHexString(data, 0, data.length);
    }

    public static String toHexString(byte[] data, int len) {
        if (data == null) return "[NULL]";
        return toHexString(data, 0, len);
    }

    /**
     * Same as toSpacedHex without separators, so {0x01, 0xAB} gives "01AB".
     */
    public static String toHexString(byte[] data, int fromIndex, int len) {
        if (data == null) return "[NULL]";

        String s = "";
        for (int i = fromIndex; i < (fromIndex + len); i++) {
            s += String.format(Locale.US, "%02X", data[i]);
        }

        return s;
    }

    public static String toAsciiString(byte[] data) {
        if (data == null) return "[NULL]";
        return toAsciiString(data, 0, data.length);
    }

    public static String toAsciiString(byte[] data, int len) {
        if (data == null) return "[NULL]";
        return toAsciiString(data, 0, len);
    }

    /**
     * Each byte is masked to 0..255 and printed as that code point. So 0x41 gives "A", and 0xE9
     * gives "é" rather than a negative value.
     */
    public static String toAsciiString(byte[] data, int fromIndex, int len) {
        if (data == null) return "[NULL]";

        String s = "";
        for (int i = fromIndex; i < (fromIndex + len); i++) {
            s += String.format(Locale.US, "%c", data[i] & 0xFF);
        }
        return s;
    }

    public static short readShortLittle(byte[] data, int off) {
        return readShort(data, off, ByteOrder.LITTLE_ENDIAN);
    }

    public static short readShort(byte[] data, int off, ByteOrder endian) {
        if (data == null) {
            throw new NullPointerException();
        }

        short val = 0;

        // Checks only that off+2 fits. A negative off passes this test and then fails on the array
        // access, which the catch logs and rethrows.
        if (data.length >= (off + 2)) {
            try {
                if (endian.equals(ByteOrder.BIG_ENDIAN)) {
                    // The shift binds before the mask, and the mask drops the sign extension a
                    // negative byte brings in. Big-endian {0x12, 0x34} gives 0x1234; little-endian
                    // gives 0x3412.
                    val |= (short) data[off + 0] << 8 & 0xFF00;
                    val |= (short) data[off + 1] << 0 & 0x00FF;
                } else if (endian.equals(ByteOrder.LITTLE_ENDIAN)) {
                    val |= (short) data[off + 0] << 0 & 0x00FF;
                    val |= (short) data[off + 1] << 8 & 0xFF00;
                }
            } catch (Exception e) {
                LogUtil.log(0, DEBUG, TAG, "toShort([" + toSpacedHex(data, off, 2) + "], " + off + ", " + endian);
                throw e;
            }
        } else {
            throw new IndexOutOfBoundsException();
        }

        return val;
    }

    public static int readIntLittle(byte[] data, int off) {
        return readInt(data, off, ByteOrder.LITTLE_ENDIAN);
    }

    public static int readInt(byte[] data, int off, ByteOrder endian) {
        if (data == null) {
            throw new NullPointerException();
        }

        int val = 0;

        // Same bounds rule as readShort, with four bytes.
        if (data.length >= (off + 4)) {
            try {
                if (endian.equals(ByteOrder.BIG_ENDIAN)) {
                    // Each mask keeps one byte in its own lane. Big-endian {0x80, 0, 0, 0x01}
                    // gives 0x80000001, and the 0x80 byte adds no sign bits elsewhere.
                    val |= data[off + 0] << 24 & 0xFF000000;
                    val |= data[off + 1] << 16 & 0x00FF0000;
                    val |= data[off + 2] <<  8 & 0x0000FF00;
                    val |= data[off + 3] <<  0 & 0x000000FF;
                } else if (endian.equals(ByteOrder.LITTLE_ENDIAN)) {
                    val |= data[off + 0] <<  0 & 0x000000FF;
                    val |= data[off + 1] <<  8 & 0x0000FF00;
                    val |= data[off + 2] << 16 & 0x00FF0000;
                    val |= data[off + 3] << 24 & 0xFF000000;
                }
            } catch (Exception e) {
                LogUtil.log(0, DEBUG, TAG, "toInteger([" + toSpacedHex(data, off, 4) + "], " + off + ", " + endian);
                throw e;
            }
        } else {
            throw new IndexOutOfBoundsException();
        }

        return val;
    }

    public static void writeShortLittle(short data, byte[] buffer, int off) {
        writeShort(data, buffer, off, ByteOrder.LITTLE_ENDIAN);
    }

    public static void writeShort(short data, byte[] buffer, int off, ByteOrder endian) {
        if (buffer == null) {
            throw new NullPointerException();
        }

        if (buffer.length >= (off + 2)) {
            try {
                if (endian.equals(ByteOrder.BIG_ENDIAN)) {
                    // Mask then shift picks out one byte. Little-endian 0x1234 writes 34 then 12.
                    buffer[off + 0] = (byte) ((data & 0xFF00) >> 8);
                    buffer[off + 1] = (byte) ((data & 0x00FF) >> 0);
                } else if (endian.equals(ByteOrder.LITTLE_ENDIAN)) {
                    buffer[off + 0] = (byte) ((data & 0x00FF) >> 0);
                    buffer[off + 1] = (byte) ((data & 0xFF00) >> 8);
                }
            } catch (Exception e) {
                LogUtil.log(0, DEBUG, TAG, "fromShort(" + data + ", " + off +")");
                throw e;
            }
        } else {
            throw new IndexOutOfBoundsException();
        }
    }

    public static void writeIntLittle(int data, byte[] buffer, int off) {
        writeInt(data, buffer, off, ByteOrder.LITTLE_ENDIAN);
    }

    public static void writeInt(int data, byte[] buffer, int off, ByteOrder endian) {
        if (buffer == null) {
            throw new NullPointerException();
        }

        if (buffer.length >= (off + 4)) {
            try {
                if (endian.equals(ByteOrder.BIG_ENDIAN)) {
                    // The arithmetic shift of a negative value fills in sign bits, but the byte
                    // cast keeps only the low eight.
                    buffer[off + 0] = (byte) ((data & 0xFF000000) >> 24);
                    buffer[off + 1] = (byte) ((data & 0x00FF0000) >> 16);
                    buffer[off + 2] = (byte) ((data & 0x0000FF00) >>  8);
                    buffer[off + 3] = (byte) ((data & 0x000000FF) >>  0);
                } else if (endian.equals(ByteOrder.LITTLE_ENDIAN)) {
                    // Least significant byte goes first, so writeIntLittle(0x12345678) stores 78
                    // 56 34 12 from off.
                    buffer[off + 0] = (byte) ((data & 0x000000FF) >>  0);
                    buffer[off + 1] = (byte) ((data & 0x0000FF00) >>  8);
                    buffer[off + 2] = (byte) ((data & 0x00FF0000) >> 16);
                    buffer[off + 3] = (byte) ((data & 0xFF000000) >> 24);
                }
            } catch (Exception e) {
                LogUtil.log(0, DEBUG, TAG, "fromInteger(" + data + ", " + off +")");
                throw e;
            }
        } else {
            throw new IndexOutOfBoundsException();
        }
    }
}
