/*
 * Static helpers that turn byte arrays into text for logging and that read and write 16- and
 * 32-bit integers at a given offset in big- or little-endian order. Every text formatter returns
 * the literal [NULL] for a null array, and each shorter overload fills in offset 0 and the full or
 * given length before calling the three-argument form. The integer readers and writers check the
 * array bounds first, then pass any exception raised while touching the bytes through LogUtil when
 * DEBUG is set before rethrowing it.
 */
package com.jaldetor.lib.remote.codec;

import com.jaldetor.lib.util.LogUtil;

import java.nio.ByteOrder;
import java.util.Locale;

public class ByteUtils {

    private static final boolean DEBUG = true;
    private static final String TAG = "ByteUtil";

    public static String toHexString(byte[] bytes) {
        if (bytes == null) {
            return "[NULL]";
        }
        return toHexString(bytes, 0, bytes.length);
    }

    public static String toHexString(byte[] bytes, int length) {
        if (bytes == null) {
            return "[NULL]";
        }
        return toHexString(bytes, 0, length);
    }

    public static String toHexString(byte[] bytes, int offset, int length) {
        if (bytes == null) {
            return "[NULL]";
        }

        StringBuilder sb = new StringBuilder();
        // Covers bytes offset through offset+length-1 with no bounds check, so a bad range fails
        // on array access, and a length of zero or less yields an empty string.
        for (int i = offset; i < offset + length; i++) {
            // A space goes before every byte but the first, and %02X prints a negative byte
            // unsigned, so {0x0A, (byte) 0xFF} gives "0A FF".
            sb.append(String.format(Locale.US, (i == offset) ? "%02X" : " %02X", bytes[i]));
        }
        return sb.toString();
    }

    public static String toHexStringCompact(byte[] bytes) {
        if (bytes == null) {
            return "[NULL]";
        }
        return toHexStringCompact(bytes, 0, bytes.length);
    }

    public static String toHexStringCompact(byte[] bytes, int length) {
        if (bytes == null) {
            return "[NULL]";
        }
        return toHexStringCompact(bytes, 0, length);
    }

    public static String toHexStringCompact(byte[] bytes, int offset, int length) {
        if (bytes == null) {
            return "[NULL]";
        }

        StringBuilder sb = new StringBuilder();

        for (int i = offset; i < offset + length; i++) {
            // Same digits without separators: {0x0A, (byte) 0xFF} gives "0AFF".
            sb.append(String.format(Locale.US, "%02X", bytes[i]));
        }

        return sb.toString();
    }

    public static String toAsciiString(byte[] bytes) {
        if (bytes == null) {
            return "[NULL]";
        }
        return toAsciiString(bytes, 0, bytes.length);
    }

    public static String toAsciiString(byte[] bytes, int length) {
        if (bytes == null) {
            return "[NULL]";
        }
        return toAsciiString(bytes, 0, length);
    }

    /**
     * Each byte becomes one char, read unsigned, so a byte of 0x80 or above gives U+0080..U+00FF.
     */
    public static String toAsciiString(byte[] bytes, int offset, int length) {
        if (bytes == null) {
            return "[NULL]";
        }

        StringBuilder sb = new StringBuilder();

        for (int i = offset; i < offset + length; i++) {
            // Masking keeps the code point in 0..255; a raw negative byte would be an invalid code
            // point for %c and throw.
            sb.append(String.format(Locale.US, "%c", bytes[i] & 0xFF));
        }

        return sb.toString();
    }

    public static short readShortLittleEndian(byte[] data, int offset) {
        return readShort(data, offset, ByteOrder.LITTLE_ENDIAN);
    }

    public static short readShort(byte[] data, int offset, ByteOrder byteOrder) {
        if (data == null) {
            throw new NullPointerException();
        }
        // Checked before any read: a 4-byte array with offset 3 needs index 4 and throws here.
        if (data.length < offset + 2) {
            throw new IndexOutOfBoundsException();
        }

        short result = 0;

        try {
            if (byteOrder.equals(ByteOrder.BIG_ENDIAN)) {
                // The mask drops the sign extension of the widened byte, so big-endian bytes 12 34
                // give 0x1234, and 80 00 gives (short) 0x8000, which is -32768.
                result |= (short) (((short) data[offset] << 8) & 0xFF00);
                result |= (short) ((short) data[offset+1] & 0xFF);
            } else if (byteOrder.equals(ByteOrder.LITTLE_ENDIAN)) {
                // Low byte first: little-endian bytes 34 12 give 0x1234.
                result |= (short) ((short) data[offset] & 0xFF);
                result |= (short) (((short) data[offset+1] << 8) & 0xFF00);
            }
        } catch (Exception e) {
            if (DEBUG) {
                LogUtil.log(0, DEBUG, TAG, "toShort([" + toHexString(data, offset, 2) + "], " + offset + ", " + byteOrder);
            }
            // Rethrows the same exception object, so callers see the original type and stack.
            throw e;
        }

        return result;
    }

    public static int readIntLittleEndian(byte[] data, int offset) {
        return readInt(data, offset, ByteOrder.LITTLE_ENDIAN);
    }

    public static int readInt(byte[] data, int offset, ByteOrder byteOrder) {
        if (data == null) {
            throw new NullPointerException();
        }
        if (data.length < offset + 4) {
            throw new IndexOutOfBoundsException();
        }

        int result = 0;

        try {
            if (byteOrder.equals(ByteOrder.BIG_ENDIAN)) {
                // Each byte is masked after shifting so its sign bits do not spill into higher
                // bytes; big-endian 12 34 56 78 gives 0x12345678.
                result |= ((data[offset] << 24) & 0xFF000000);
                result |= ((data[offset+1] << 16) & 0xFF0000);
                result |= ((data[offset+2] << 8) & 0xFF00);
                result |= (data[offset+3] & 0xFF);
            } else if (byteOrder.equals(ByteOrder.LITTLE_ENDIAN)) {
                // Without the mask a byte 0x80 would widen to 0xFFFFFF80 and set every upper bit.
                result |= (data[offset] & 0xFF);
                result |= ((data[offset+1] << 8) & 0xFF00);
                result |= ((data[offset+2] << 16) & 0xFF0000);
                result |= ((data[offset+3] << 24) & 0xFF000000);
            }
        } catch (Exception e) {
            if (DEBUG) {
                LogUtil.log(0, DEBUG, TAG, "toInteger([" + toHexString(data, offset, 4) + "], " + offset + ", " + byteOrder);
            }
            throw e;
        }

        return result;
    }

    public static void writeShortLittleEndian(short value, byte[] data, int offset) {
        writeShort(value, data, offset, ByteOrder.LITTLE_ENDIAN);
    }

    public static void writeShort(short value, byte[] data, int offset, ByteOrder byteOrder) {
        if (data == null) {
            throw new NullPointerException();
        }
        if (data.length < offset + 2) {
            throw new IndexOutOfBoundsException();
        }

        try {
            if (byteOrder.equals(ByteOrder.BIG_ENDIAN)) {
                // value widens to int; after masking with 0xFF00 it is non-negative, so the shift
                // leaves the high byte in the low 8 bits, and 0x1234 is stored as 12 34.
                data[offset] = (byte) ((value & 0xFF00) >> 8);
                data[offset+1] = (byte) (value & 0xFF);
            } else if (byteOrder.equals(ByteOrder.LITTLE_ENDIAN)) {
                // Little-endian stores 0x1234 as 34 12.
                data[offset] = (byte) (value & 0xFF);
                data[offset+1] = (byte) ((value & 0xFF00) >> 8);
            }
        } catch (Exception e) {
            if (DEBUG) {
                LogUtil.log(0, DEBUG, TAG, "fromShort(" + value + ", " + offset + ")");
            }
            throw e;
        }
    }

    public static void writeIntLittleEndian(int value, byte[] data, int offset) {
        writeInt(value, data, offset, ByteOrder.LITTLE_ENDIAN);
    }

    public static void writeInt(int value, byte[] data, int offset, ByteOrder byteOrder) {
        if (data == null) {
            throw new NullPointerException();
        }
        if (data.length < offset + 4) {
            throw new IndexOutOfBoundsException();
        }

        try {
            if (byteOrder.equals(ByteOrder.BIG_ENDIAN)) {
                // The arithmetic shift may copy the sign into upper bits, but the byte cast keeps
                // only the low 8, so 0x80000000 still writes 80.
                data[offset] = (byte) ((value & 0xFF000000) >> 24);
                data[offset+1] = (byte) ((value & 0xFF0000) >> 16);
                data[offset+2] = (byte) ((value & 0xFF00) >> 8);
                data[offset+3] = (byte) (value & 0xFF);
            } else if (byteOrder.equals(ByteOrder.LITTLE_ENDIAN)) {
                // Little-endian writes 0x12345678 as 78 56 34 12.
                data[offset] = (byte) (value & 0xFF);
                data[offset+1] = (byte) ((value & 0xFF00) >> 8);
                data[offset+2] = (byte) ((value & 0xFF0000) >> 16);
                data[offset+3] = (byte) ((value & 0xFF000000) >> 24);
            }
        } catch (Exception e) {
            if (DEBUG) {
                LogUtil.log(0, DEBUG, TAG, "fromInteger(" + value + ", " + offset + ")");
            }
            throw e;
        }
    }
}
