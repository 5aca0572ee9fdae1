/*
 * Packs and unpacks 16- and 32-bit integers at a given offset in a byte array, in little-endian
 * order unless a ByteOrder is passed. Each overload without a ByteOrder delegates to its ByteOrder
 * variant. That variant checks for a null array and for room for the value, then moves bytes with
 * shifts and masks. On any exception it logs the call through LogUtil at error level and rethrows
 * it.
 */
package com.jaldetor.lib.util;

import java.nio.ByteOrder;

public final class BitConvert {

    private static final String logTag = BitConvert.class.getSimpleName();
    private static final boolean enabled = true;

    public static short readShort(byte[] src, int srcPos) {
        return readShort(src, srcPos, ByteOrder.LITTLE_ENDIAN);
    }

    public static short readShort(byte[] src, int srcPos, ByteOrder byteOrder) {
        short ret = 0;
        if (src == null) {
            throw new NullPointerException();
        }
        // The value needs two bytes starting at srcPos, so an array of length 5 accepts srcPos up
        // to 3.
        if (src.length < srcPos + 2) {
            throw new IndexOutOfBoundsException();
        }

        try {
            // A null byteOrder throws here, inside the try, so it is logged and rethrown like any
            // other failure.
            if (byteOrder.equals(ByteOrder.BIG_ENDIAN)) {
                // Each byte is promoted to int and then masked, so a negative byte such as 0xFF
                // does not sign-extend into the other byte; the compound assignment narrows the
                // result back to short.
                ret |= (short) (src[srcPos] << 8) & 0xff00;
                ret |= (short) (src[srcPos + 1]) & 0xff;
            }
            else if (byteOrder.equals(ByteOrder.LITTLE_ENDIAN)) {
                // Example: bytes 0x34, 0x12 give 0x0034 | 0x1200 = 0x1234, while bytes 0xFF, 0xFF
                // give 0xFFFF, which narrows to -1.
                ret |= (short) (src[srcPos]) & 0xff;
                ret |= (short) (src[srcPos + 1] << 8)& 0xff00;
            }
        } catch (Exception e) {
            LogUtil.log(LogUtil.LV_E, enabled, logTag,
                    "toShort([" + ArrayUtil.dumpBytes(src, srcPos, 2) + "], " + srcPos + ", " + byteOrder);
            throw e;
        }
        return ret;
    }

    public static int readInt(byte[] src, int srcPos) {
        return readInt(src, srcPos, ByteOrder.LITTLE_ENDIAN);
    }

    public static int readInt(byte[] src, int srcPos, ByteOrder byteOrder) {
        int ret = 0;
        if (src == null) {
            throw new NullPointerException();
        }
        if (src.length < srcPos + 4) {
            throw new IndexOutOfBoundsException();
        }

        try {
            if (byteOrder.equals(ByteOrder.BIG_ENDIAN)) {
                // Example: bytes 0x12, 0x34, 0x56, 0x78 build 0x12345678 here, and 0x78563412 in
                // the little-endian branch.
                ret |= (src[srcPos] << 24) & 0xff000000;
                ret |= (src[srcPos + 1] << 16) & 0xff0000;
                ret |= (src[srcPos + 2] << 8) & 0xff00;
                ret |= (src[srcPos + 3]) & 0xff;
            }
            else if (byteOrder.equals(ByteOrder.LITTLE_ENDIAN)) {
                // The 0xff mask clears the sign extension a negative byte gets on promotion: 0x80
                // becomes 0xFFFFFF80 before masking and 0x80 after.
                ret |= (src[srcPos]) & 0xff;
                ret |= (src[srcPos + 1] << 8) & 0xff00;
                ret |= (src[srcPos + 2] << 16) & 0xff0000;
                ret |= (src[srcPos + 3] << 24) & 0xff000000;
            }
        } catch (Exception e) {
            LogUtil.log(LogUtil.LV_E, enabled, logTag,
                    "toInteger([" + ArrayUtil.dumpBytes(src, srcPos, 4) + "], " + srcPos + ", " + byteOrder);
            throw e;
        }
        return ret;
    }

    public static void writeShort(short src, byte[] dst, int dstPos) {
        writeShort(src, dst, dstPos, ByteOrder.LITTLE_ENDIAN);
    }

    public static void writeShort(short src, byte[] dst, int dstPos, ByteOrder byteOrder) {
        if (dst == null) {
            throw new NullPointerException();
        }
        if (dst.length < dstPos + 2) {
            throw new IndexOutOfBoundsException();
        }

        try {
            if (byteOrder.equals(ByteOrder.BIG_ENDIAN)) {
                // The short is promoted to int before masking, and the cast to byte keeps only the
                // low eight bits of the shifted value.
                dst[dstPos] = (byte) ((src & 0xff00) >> 8);
                dst[dstPos + 1] = (byte) (src & 0x00ff);
            }
            else if (byteOrder.equals(ByteOrder.LITTLE_ENDIAN)) {
                dst[dstPos] = (byte) (src & 0x00ff);
                dst[dstPos + 1] = (byte) ((src & 0xff00) >> 8);
            }
        } catch (Exception e) {
            LogUtil.log(LogUtil.LV_E, enabled, logTag,
                    "fromShort(" + src + ", " + dstPos + ")");
            throw e;
        }
    }

    public static void writeInt(int src, byte[] dst, int dstPos) {
        writeInt(src, dst, dstPos, ByteOrder.LITTLE_ENDIAN);
    }

    public static void writeInt(int src, byte[] dst, int dstPos, ByteOrder byteOrder) {
        if (dst == null) {
            throw new NullPointerException();
        }
        if (dst.length < dstPos + 4) {
            throw new IndexOutOfBoundsException();
        }

        try {
            if (byteOrder.equals(ByteOrder.BIG_ENDIAN)) {
                // The shift is arithmetic, so a negative int fills the upper bits with ones, but
                // the byte cast discards them.
                dst[dstPos] = (byte) ((src & 0xff000000) >> 24);
                dst[dstPos + 1] = (byte) ((src & 0x00ff0000) >> 16);
                dst[dstPos + 2] = (byte) ((src & 0x0000ff00) >> 8);
                dst[dstPos + 3] = (byte) (src & 0x000000ff);
            }
            else if (byteOrder.equals(ByteOrder.LITTLE_ENDIAN)) {
                // Example: 0x12345678 is written as 0x78, 0x56, 0x34, 0x12 from dstPos onward.
                dst[dstPos] = (byte) (src & 0x000000ff);
                dst[dstPos + 1] = (byte) ((src & 0x0000ff00) >> 8);
                dst[dstPos + 2] = (byte) ((src & 0x00ff0000) >> 16);
                dst[dstPos + 3] = (byte) ((src & 0xff000000) >> 24);
            }
        } catch (Exception e) {
            LogUtil.log(LogUtil.LV_E, enabled, logTag,
                    "fromInteger(" + src + ", " + dstPos + ")");
            throw e;
        }
    }

}
