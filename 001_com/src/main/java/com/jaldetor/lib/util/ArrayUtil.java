/*
 * Converts between byte, int and char arrays, hex strings and numbers for logging and parsing.
 * Overloads that take only an array or a length pass on to the (offset, count) form. That form
 * formats each element with String.format in Locale.US; if a step throws, for example an index
 * past the array end, it logs through LogUtil and returns "" instead of a partial string. The
 * parse helpers return -1, 0, null or a caller default on failure instead of throwing, so callers
 * must tell that value apart from real data. The read*At methods assemble little-endian values
 * that end at a given index.
 */
package com.jaldetor.lib.util;

import java.nio.ByteOrder;
import java.util.Locale;

public class ArrayUtil {
    private static final String TAG = ArrayUtil.class.getSimpleName();
    private static final boolean LOG_ENABLED = true;

    /**
     * Null gives "" instead of throwing; otherwise the whole array is dumped, e.g. {0x0A, (byte)
     * 0xFF} gives "0A FF".
     */
    public static String dumpBytes(byte[] data) {
        if (data == null) {
            return "";
        }

        return dumpBytes(data, 0, data.length);
    }

    public static String dumpBytes(byte[] data, int len) {
        if (data == null) {
            return "";
        }

        return dumpBytes(data, 0, len);
    }

    public static String dumpBytes(byte[] data, int offset, int count) {
        if (data == null) {
            return "";
        }

        StringBuilder sb = new StringBuilder();
        try {
            for (int i = offset; i < offset + count; i++) {
                // Only the first element has no leading space, so the elements come out
                // space-separated with no trailing space. %X prints a Byte unsigned, so -1 becomes
                // FF.
                sb.append(String.format(Locale.US, (i == offset) ? "%02X" : " %02X", data[i]));
            }
        } catch (Exception e) {
            // Any exception, such as offset + count running past the array end, discards the
            // partial text and yields "".
            LogUtil.log(0, LOG_ENABLED, TAG, "dump(" + offset + ", " + count + ") - failed to dump byte array");
            return "";
        }

        return sb.toString();
    }

    public static String dumpInts(int[] data) {
        if (data == null) {
            return "";
        }

        return dumpInts(data, 0, data.length);
    }

    public static String dumpInts(int[] data, int len) {
        if (data == null) {
            return "";
        }

        return dumpInts(data, 0, len);
    }

    public static String dumpInts(int[] data, int offset, int count) {
        if (data == null) {
            return "";
        }

        StringBuilder sb = new StringBuilder();

        try {
            for (int i = offset; i < offset + count; i++) {
                // Decimal values are joined by ", ", e.g. {1, -2, 3} gives "1, -2, 3"; a count of
                // 0 or less gives "".
                sb.append(String.format(Locale.US, (i == offset) ? "%d" : ", %d", data[i]));
            }
        } catch (Exception e) {
            LogUtil.log(0, LOG_ENABLED, TAG, "dump(" + offset + ", " + count + ") - failed to dump byte array");
            return "";
        }

        return sb.toString();
    }

    public static String toHexString(byte[] data) {
        if (data == null) {
            return "";
        }

        return toHexString(data, 0, data.length);
    }

    public static String toHexString(byte[] data, int len) {
        if (data == null) {
            return "";
        }

        return toHexString(data, 0, len);
    }

    /**
     * Same walk as dumpBytes without separators, e.g. {0x0A, (byte) 0xFF} gives "0AFF".
     */
    public static String toHexString(byte[] data, int offset, int count) {
        if (data == null) {
            return "";
        }

        StringBuilder sb = new StringBuilder();
        try {
            for (int i = offset; i < offset + count; i++) {
                sb.append(String.format(Locale.US, "%02X", data[i]));
            }
        } catch (Exception e) {
            // The log text calls dumpBytes on the same range; dumpBytes catches its own failure
            // and gives "" there.
            LogUtil.log(0, LOG_ENABLED, TAG, "toHexString([" + dumpBytes(data, offset, count) + "], " + offset + ", " + count + ") - failed to convert byte array");
            return "";
        }

        return sb.toString();
    }

    // lower-case hex, two digits per byte
    public static String bytesToHex(byte[] bytes) {
        // Null or empty input gives "", unlike bytesToHexUpper, which returns null for null.
        StringBuilder sb = new StringBuilder();
        sb.setLength(0);
        if (bytes != null && bytes.length > 0) {
            for (byte b : bytes) {
                // Integer.toString with radix 16 drops leading zeros, so values below 16 get a '0'
                // first. b & 0xff lifts negative bytes to 128..255, e.g. (byte) 0x05 gives "05"
                // and -1 gives "ff".
                if ((b & 0xff) < 16) {
                    sb.append('0');
                }
                sb.append(Integer.toString(b & 0xff, 16));
            }
        }

        return sb.toString();
    }

    /**
     * Packs four hex digit chars into each int, most significant digit first. hex must already be
     * zeroed, because digits are ORed in, and it must hold at least ceil(input.length / 4)
     * elements.
     */
    public static void packHexNibbles(int[] hex, char[] input) {
        for (int i = 0, k = 0, m = 0; i < input.length; i++) {
            // The low four bits of '0'..'9' are the digit itself. 'A'..'F' and 'a'..'f' have low
            // bits 1..6, and adding 9 maps them to 10..15, e.g. 'F' (0x46) gives 6 + 9 = 15. Other
            // characters are not rejected.
            m = input[i] & 0xF;
            if (input[i] > '9') {
                m += 9;
            }
            hex[k] |= m;
            // After the fourth digit of a group the index moves on; otherwise the value shifts one
            // nibble to make room. Trace "1A2F": 0x1, 0x10, 0x1A, 0x1A0, 0x1A2, 0x1A20, 0x1A2F,
            // then k becomes 1. If the length is not a multiple of 4, the last element keeps a
            // trailing zero nibble, e.g. "1A" gives 0x1A0.
            if ((i % 4) == 3) {
                k++;
            } else {
                hex[k] <<= 4;
            }
        }
    }

    /**
     * Like packHexNibbles, but with eight digits per int, and a short final group is left-aligned
     * in its element.
     */
    public static void packHexNibblesPadded(int[] hex, char[] input) {
        for (int i = 0, k = 0, m = 0; i < input.length; i++) {
            m = input[i] & 0xF;
            if (input[i] > '9') {
                m += 9;
            }
            hex[k] |= m;
            if ((i % 8) == 7) {
                k++;
            } else {
                if (i < input.length - 1) {
                    hex[k] <<= 4;
                } else {
                    // On the last char of a partial group the shift lifts the digits to the top of
                    // the int. "1A2" reaches 0x1A2 at i = 2, then shifts by 4 * (7 - 2) = 20 bits
                    // to 0x1A200000. A full group of eight digits can set the sign bit, e.g.
                    // "FFFFFFFF" gives -1.
                    hex[k] <<= (4 * (7 - (i % 8)));
                }
            }
        }
    }

    public static String toCharString(byte[] data) {
        if (data == null) {
            return "";
        }

        return toCharString(data, 0, data.length);
    }

    public static String toCharString(byte[] data, int len) {
        if (data == null) {
            return "";
        }

        return toCharString(data, 0, len);
    }

    /**
     * Emits one char per byte through %c, read unsigned, so a byte of 0x80 or above gives
     * U+0080..U+00FF.
     */
    public static String toCharString(byte[] data, int offset, int len) {
        if (data == null) {
            return "";
        }

        StringBuilder sb = new StringBuilder();
        try {
            for (int i = offset; i < offset + len; i++) {
                sb.append(String.format(Locale.US, "%c", data[i] & 0xFF));
            }
        } catch (Exception e) {
            LogUtil.log(0, LOG_ENABLED, TAG, "toCharString([" + dumpBytes(data, offset, len) + "], " + offset + ", " + len + ") - failed to convert byte array");
            return "";
        }

        return sb.toString();
    }

    public static byte[] hexToBytes(String hex) {
        try {
            // size rounds an odd length up, e.g. "ABC" needs 2 bytes, and padLeft is asked for a
            // width of size * 2 with '0' as the fill.
            int size = (int) Math.ceil(hex.length() / 2.0);
            hex = LogTextFormatter.padLeft(hex, size * 2, '0');
            byte[] bytes = new byte[size];

            for (int i = 0; i < bytes.length; i++) {
                // Each byte comes from a two-character slice parsed in base 16; the cast wraps
                // values 128..255 to negative bytes.
                bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
            }

            return bytes;

        } catch (Exception e) {
            // A null string (failing at hex.length()) or a non-hex pair ends up here, and the
            // result is null instead of a partial array.
            LogUtil.log(0, LOG_ENABLED, TAG, "toBytes([" + ((hex == null) ? "" : hex) + "]) - failed to convert hex string");
            return null;
        }
    }

    public static int hexToInt(String hex) {
        return hexToInt(hex, 0, ByteOrder.LITTLE_ENDIAN);
    }

    public static int hexToInt(String hex, ByteOrder order) {
        return hexToInt(hex, 0, order);
    }

    public static int hexToInt(String hex, int offset) {
        return hexToInt(hex, offset, ByteOrder.LITTLE_ENDIAN);
    }

    /**
     * BitConvert.readInt gets the array from hexToBytes, which is null if the string failed to
     * parse. Any exception is logged and turned into 0, so 0 can mean a parsed zero or a failure.
     * The shorter overloads default to offset 0 and little-endian.
     */
    public static int hexToInt(String hex, int offset, ByteOrder order) {
        try {
            return BitConvert.readInt(hexToBytes(hex), offset, order);

        } catch (Exception e) {
            LogUtil.log(0, LOG_ENABLED, TAG, "toInteger([" + ((hex == null) ? "" : hex) + "], " + offset + ", " + order + ") - failed to convert hex string");
            return 0;
        }
    }

    public static short hexToShort(String hex) {
        return hexToShort(hex, 0, ByteOrder.LITTLE_ENDIAN);
    }

    public static short hexToShort(String hex, ByteOrder order) {
        return hexToShort(hex, 0, order);
    }

    public static short hexToShort(String hex, int offset) {
        return hexToShort(hex, offset, ByteOrder.LITTLE_ENDIAN);
    }

    /**
     * Same as hexToInt but through BitConvert.readShort; failure also gives 0.
     */
    public static short hexToShort(String hex, int offset, ByteOrder order) {
        try {
            return BitConvert.readShort(hexToBytes(hex), offset, order);

        } catch (Exception e) {
            LogUtil.log(0, LOG_ENABLED, TAG, "toShort([" + ((hex == null) ? "" : hex) + "], " + offset + ", " + order + ")");
            return 0;
        }
    }

    /**
     * Only 0..255 is accepted; anything else is logged and gives 0. The hex string is split into
     * digits and recombined, which yields the low eight bits of v, e.g. 200 becomes "c8", (12 <<
     * 4) + 8 = 200, stored as the byte -56.
     */
    public static byte intToByte(int v) {
        if (v < 0 || v > 255) {
            LogUtil.log(0, LOG_ENABLED, TAG, "Out of range error (v range : 0 ~ 255");
            return (byte) 0;
        }
        String temp = Integer.toHexString(v);
        if(temp.length() == 1) {
            return (byte) (Character.digit(temp.charAt(0), 16));
        }
        return (byte)((Character.digit(temp.charAt(0), 16) << 4) + Character.digit(temp.charAt(1), 16));
    }

    /**
     * Null gives null and "" gives an empty array. An odd length gets a leading '0', e.g. "ABC"
     * becomes "0ABC" and yields {0x0A, (byte) 0xBC}.
     */
    public static byte[] hexToBytesPadded(String s) {
        byte[] b = null;

        if(s != null) {
            int len = s.length() / 2;

            if(s.length() % 2 > 0) {
                len++;
                s = "0" + s;
            }

            b = new byte[len];
            for (int i = 0; i < b.length; i++) {
                // parseIntRadix returns -1 for a non-hex pair, and the cast turns that into 0xFF
                // with no error reported.
                b[i] = (byte) parseIntRadix(s.substring(2 * i, 2 * i + 2), 16);
            }
        }

        return b;
    }

    /**
     * Gives -1 for null or unparsable text, the same value as the input "-1". The other parse
     * helpers below work the same way, except parseIntOrDefault, which returns the caller's def.
     */
    public static int parseDecimalInt(String value) {
        int i = -1;

        if (value != null) {
            try {
                i = Integer.parseInt(value);
            } catch (NumberFormatException e) {
                LogUtil.log(0, LOG_ENABLED, TAG, e.toString());
            }
        }

        return i;
    }

    public static int parseIntRadix(String value, int radix) {
        int i = -1;

        if (value != null) {
            try {
                i = Integer.parseInt(value, radix);
            } catch (NumberFormatException e) {
                LogUtil.log(0, LOG_ENABLED, TAG, e.toString());
            }
        }

        return i;
    }

    public static long parseDecimalLong(String value) {
        long l = -1;

        if (value != null) {
            try {
                l = Long.parseLong(value);
            } catch (NumberFormatException e) {
                LogUtil.log(0, LOG_ENABLED, TAG, e.toString());
            }
        }

        return l;
    }

    public static long parseLongRadix(String value, int radix) {
        long l = -1;

        if (value != null) {
            try {
                l = Long.parseLong(value, radix);
            } catch (NumberFormatException e) {
                LogUtil.log(0, LOG_ENABLED, TAG, e.toString());
            }
        }

        return l;
    }

    public static int parseIntOrDefault(String buf, int def) {
        int i = def;

        if (buf != null) {
            try {
                i = Integer.parseInt(buf, 10);
            } catch (NumberFormatException e) {
                LogUtil.log(0, LOG_ENABLED, TAG, e.toString());
            }
        }

        return i;
    }

    /**
     * Little-endian read of the four bytes ending at index, so index points at the most
     * significant byte: {0x01, 0x02, 0x03, 0x04} with index 3 gives 0x04030201. index must be at
     * least 3. A null buf or index >= buf.length gives -1, which is also a possible value.
     */
    public static int readInt32At(byte[] buf, int index) {
        int i = -1;

        if (buf != null && buf.length > index) {
            try {
                i = 0 | ((buf[index] & 0xff) << 24)
                        | ((buf[index - 1] & 0xff) << 16)
                        | ((buf[index - 2] & 0xff) << 8)
                        | ((buf[index - 3] &0xff));
            } catch (NumberFormatException e) {
                LogUtil.log(0, LOG_ENABLED, TAG, e.toString());
            }
        }

        return i;
    }

    /**
     * buf[index - 1] is the low byte and buf[index] the high byte, so real results are 0..65535
     * and -1 only marks a null buf or an index past the end; {0x34, 0x12} with index 1 gives
     * 0x1234.
     */
    public static int readUInt16At(byte[] buf, int index) {
        int i = -1;

        if (buf != null && buf.length > index) {
            try {
                i = 0 | ((buf[index] & 0xff) << 8)
                        | ((buf[index - 1] &0xff));
            } catch (NumberFormatException e) {
                LogUtil.log(0, LOG_ENABLED, TAG, e.toString());
            }
        }

        return i;
    }

    /**
     * Same byte order as readUInt16At, but the short cast keeps the sign: {0xFF, 0x7F} gives
     * 32767, while {0xFF, 0xFF} gives -1, the same as the failure value.
     */
    public static short readInt16At(byte[] buf, int index) {
        short s = -1;

        if (buf != null && buf.length > index) {
            try {
                s = (short) (0 | ((buf[index] & 0xff) << 8)
                        | ((buf[index - 1] &0xff)));


            } catch (NumberFormatException e) {
                LogUtil.log(0, LOG_ENABLED, TAG, e.toString());
            }
        }

        return s;
    }

    /**
     * Expects an even length, and each pair becomes one byte, e.g. "0AFF" gives {0x0A, (byte)
     * 0xFF}.
     */
    public static byte[] hexToBytesSimple(String s) {
        if (s == null) {
            return null;
        }

        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }

    /**
     * Upper-case counterpart of bytesToHex; returns null for null and "" for an empty array.
     */
    public static String bytesToHexUpper(byte[] bytes) {
        if (bytes == null) {
            return null;
        }

        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02X", b & 0xff));
        }

        return sb.toString();
    }
}
