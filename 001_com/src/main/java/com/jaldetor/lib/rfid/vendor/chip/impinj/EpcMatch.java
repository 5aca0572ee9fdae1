/*
 * Holds one EPC match or mismatch filter: whether it is on, whether it matches or excludes, a bit
 * length, a bit offset and the pattern bytes. Each constructor that takes a type packs these
 * settings into a 32-bit configuration word, and the constructors that take data also size the
 * pattern buffer from the bit length. setEpcData replaces the buffer using the same sizing, and
 * setEnabled keeps the flag and bit 0 of the word in step. toBytes and parseFrom carry the
 * settings through a 6-byte header followed by the pattern, and parseFrom rebuilds the filter
 * through the byte-array constructor, so a parsed length is clamped and the word is recomputed.
 */
package com.jaldetor.lib.rfid.vendor.chip.impinj;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jaldetor.lib.util.ArrayUtil;
import com.jaldetor.lib.util.LogUtil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.Arrays;

/**
 * Match or mismatch filter over a bit range of the EPC. It keeps its settings in two forms: a
 * packed 32-bit configuration built in the constructor (setEnabled changes its bit 0), and the
 * byte layout of toBytes()/parseFrom(). Once set, epcData is always sized to the match length
 * rounded up to whole 4-byte words.
 */
public class EpcMatch {
    private static final String TAG = "EpcMatch";
    /**
     * Passed to LogUtil with each parseFrom debug message.
     */
    private static final boolean LOGGABLE = true;

    private boolean enabled;
    private final Type type;
    private final int length; // Size as a number of bits for both match and mismatch
    private final int offset; // Offset for both match and mismatch
    private int configuration; // Used to gather up all values into a single integer 'configuration' (32 bits is enough)
    /**
     * Pattern bytes. It stays null after the two constructors that take no data until setEpcData
     * is called; toBytes then writes no pattern and getEpcDataIntArray returns zeros.
     */
    private byte[] epcData;

    /**
     * 496 bits is 62 bytes and fits the 9-bit length field of configuration, which holds at most
     * 511; the constructors that take data clamp the stored length to it.
     */
    private final int MAX_LENGTH = 496;

    public enum Type {
        MATCH,
        NOT_MATCH
    }

    /**
     * Disabled MATCH with length 0 and configuration 0; epcData stays null, so toBytes gives only
     * the 6-byte header.
     */
    public EpcMatch() {
        this.enabled = false;
        this.type = Type.MATCH;
        this.length = 0;
        this.offset = 0;
        this.configuration = 0;
    }

    /**
     * Unlike the constructors that take data, this one stores the length without clamping to
     * MAX_LENGTH and leaves epcData null.
     */
    public EpcMatch(boolean enabled, @NonNull Type type, int length, int offset) {
        this.enabled = enabled;
        this.type = type;
        this.length = length;
        this.offset = offset;

        // Bit 0 is the enabled flag, bit 1 is NOT_MATCH, bits 2-10 hold the length and bits 11-19
        // the offset, each masked to 9 bits. For example, enabled, NOT_MATCH, length 96 and offset
        // 32 give 1 | 2 | 0x180 | 0x10000 = 0x10183. Values above 511 lose their high bits, so a
        // length of 512 packs as 0.
        this.configuration = enabled ? 0x0000_0001 : 0x0000_0000;
        this.configuration |= (this.type == Type.NOT_MATCH) ? 0x0000_0002 : 0x0000_0000;
        this.configuration |= (length & 0x0000_0001FF) << 2;
        this.configuration |= (offset & 0x0000_0001FF) << 11;
    }

    public EpcMatch(boolean enabled, @NonNull Type type, int length, int offset,
                    @NonNull byte[] data) {
        this.enabled = enabled;
        this.type = type;
        this.length = Math.min(length, MAX_LENGTH);
        this.offset = offset;

        // The configuration packs the length as given, before clamping
        this.configuration = enabled ? 0x0000_0001 : 0x0000_0000;
        this.configuration |= (this.type == Type.NOT_MATCH) ? 0x0000_0002 : 0x0000_0000;
        this.configuration |= (length & 0x0000_0001FF) << 2;
        this.configuration |= (offset & 0x0000_0001FF) << 11;

        // Rounds bits up to bytes, then bytes up to whole 4-byte words: length 96 gives 12 bytes,
        // 100 gives 13 bytes padded to 16, 496 gives 64, and 0 gives an empty array.
        this.epcData = new byte[((this.length + 7) / 8 + 3) / 4 * 4];
        // Shorter data leaves zero padding at the end, and longer data is cut off at the buffer
        // size. A null array, which parseFrom passes for header-only input, leaves the buffer all
        // zero.
        if (data != null && this.epcData.length > 0) {
            System.arraycopy(data, 0, this.epcData, 0, Math.min(data.length, this.epcData.length));
        }
    }

    public EpcMatch(boolean enabled, @NonNull Type type, int length, int offset,
                    @NonNull int[] data) {
        this.enabled = enabled;
        this.type = type;
        this.length = Math.min(length, MAX_LENGTH);
        this.offset = offset;

        // The configuration packs the length as given, before clamping
        this.configuration = enabled ? 0x0000_0001 : 0x0000_0000;
        this.configuration |= (this.type == Type.NOT_MATCH) ? 0x0000_0002 : 0x0000_0000;
        this.configuration |= (length & 0x0000_0001FF) << 2;
        this.configuration |= (offset & 0x0000_0001FF) << 11;

        ByteBuffer buffer = ByteBuffer.allocate(((this.length + 7) / 8 + 3) / 4 * 4).order(ByteOrder.LITTLE_ENDIAN);
        // Written in little-endian order, as getEpcDataIntArray() reads it. More ints than the buffer holds throws
        // BufferOverflowException; fewer leaves trailing zero bytes.
        buffer.asIntBuffer().put(data);
        this.epcData = buffer.array();
    }

    public EpcMatch(boolean enabled, @NonNull Type type, int length, int offset,
                    @NonNull String data) {
        this.enabled = enabled;
        this.type = type;
        this.length = Math.min(length, MAX_LENGTH);
        this.offset = offset;

        // The configuration packs the length as given, before clamping
        this.configuration = enabled ? 0x0000_0001 : 0x0000_0000;
        this.configuration |= (this.type == Type.NOT_MATCH) ? 0x0000_0002 : 0x0000_0000;
        this.configuration |= (length & 0x0000_0001FF) << 2;
        this.configuration |= (offset & 0x0000_0001FF) << 11;

        this.epcData = new byte[((this.length + 7) / 8 + 3) / 4 * 4];
        // A null result from hexToBytes leaves the buffer all zero.
        byte[] bytes = ArrayUtil.hexToBytes(data);
        if (bytes != null)
            System.arraycopy(bytes, 0, this.epcData, 0, Math.min(bytes.length, this.epcData.length));
    }

    public int getLength() {
        return this.length;
    }

    public int getOffset() {
        return this.offset;
    }

    public int getConfiguration() {
        return this.configuration;
    }

    /**
     * Returns the internal array itself, not a copy, so writes to it change this filter; it is
     * null when no data was set.
     */
    public byte[] getEpcDataByteArray() {
        return this.epcData;
    }

    public @NonNull
    int[] getEpcDataIntArray() {
        // With no data set, the words the bit length needs are all zero.
        if (this.epcData == null)
            return new int[((this.length + 7) / 8 + 3) / 4];
        // Reads the buffer as little-endian 4-byte words, matching the int constructor and
        // setEpcData(int[]): bytes 01 00 00 00 become 1. Every path that sets epcData sizes it in
        // whole words, so no byte is left over.
        ByteBuffer byteBuffer = ByteBuffer.wrap(this.epcData).order(ByteOrder.LITTLE_ENDIAN);
        IntBuffer intBuffer = byteBuffer.asIntBuffer();
        int[] array = new int[intBuffer.remaining()];
        intBuffer.get(array);
        return array;
    }

    public String getEpcDataString() {
        return ArrayUtil.toHexString(this.epcData);
    }

    public void setEpcData(@NonNull byte[] data) {
        // Allocates a fresh buffer sized from the stored length, so arrays returned earlier by
        // getEpcDataByteArray are no longer tied to this filter. After the four-argument
        // constructor that length is unclamped.
        this.epcData = new byte[((this.length + 7) / 8 + 3) / 4 * 4];
        if (data != null && this.epcData.length > 0) {
            System.arraycopy(data, 0, this.epcData, 0, Math.min(data.length, this.epcData.length));
        }
    }

    public void setEpcData(@NonNull int[] values) {
        ByteBuffer byteBuffer
                = ByteBuffer.allocate(((this.length + 7) / 8 + 3) / 4 * 4).order(ByteOrder.LITTLE_ENDIAN);
        // The IntBuffer view takes the little-endian order set just above. More values than the
        // buffer holds throw BufferOverflowException, and fewer leave trailing zero bytes.
        byteBuffer.asIntBuffer().put(values);
        this.epcData = byteBuffer.array();
    }

    public void setEpcData(@NonNull String data) {
        // Uses the same sizing and truncation as the byte setter; a null result from hexToBytes
        // leaves the buffer all zero.
        this.epcData = new byte[((this.length + 7) / 8 + 3) / 4 * 4];
        byte[] bytes = ArrayUtil.hexToBytes(data);
        if (bytes != null)
            System.arraycopy(bytes, 0, this.epcData, 0, Math.min(bytes.length, this.epcData.length));
    }

    /**
     * Changes the flag and bit 0 of getConfiguration() with it.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        // Only bit 0 changes, so the type, length and offset bits stay as packed: 0x10183 becomes
        // 0x10182 when disabled.
        this.configuration = enabled ? (this.configuration | 0x0000_0001) : (this.configuration & ~0x0000_0001);
    }

    public boolean getEnabled() {
        return this.enabled;
    }

    public String toInfoString() {
        // Builds the type, length, offset and pattern hex joined by commas, for example "Not
        // Match, 96, 32, " followed by the hex of epcData. It leaves out the enabled flag.
        StringBuilder sb = new StringBuilder();
        sb.append(this.type == Type.MATCH ? "Match" : "Not Match");
        sb.append(", ");
        sb.append(this.length);
        sb.append(", ");
        sb.append(this.offset);
        sb.append(", ");
        sb.append(ArrayUtil.toHexString(this.epcData));
        return sb.toString();
    }

    @Override
    @NonNull
    public String toString() {
        // Shows the flag and settings but neither the pattern nor the packed configuration.
        StringBuilder sb = new StringBuilder();
        sb.append("enabled=").append(this.enabled);
        sb.append(", type=").append(this.type);
        sb.append(", length=").append(this.length);
        sb.append(", offset=").append(this.offset);
        return sb.toString();
    }

    @NonNull
    public byte[] toBytes() {
        // Header layout: byte 0 is the enabled flag (1 or 0), byte 1 the Type ordinal (0 MATCH, 1
        // NOT_MATCH), bytes 2-3 the length and bytes 4-5 the offset, each low byte first. The
        // pattern follows if set.
        int size = 6;
        if (this.epcData != null) {
            size += this.epcData.length;
        }

        byte[] bytes = new byte[size];
        bytes[0] = (byte) (enabled ? 1 : 0);
        bytes[1] = (byte) type.ordinal();
        // Only the low 16 bits are written: length 96 and offset 32 give 60 00 20 00, and length
        // 496 gives F0 01. An offset above 65535 loses its high bits.
        bytes[2] = (byte) (length & (0xFF));
        bytes[3] = (byte) ((length >> 8) & (0xFF));
        bytes[4] = (byte) (offset & (0xFF));
        bytes[5] = (byte) ((offset >> 8) & (0xFF));

        if (this.epcData != null) {
            System.arraycopy(this.epcData, 0, bytes, 6, this.epcData.length);
        }

        return bytes;
    }

    @Nullable
    public static EpcMatch parseFrom(@Nullable byte[] data) {
        EpcMatch epcMatch = null;

        // Input that is null or shorter than the 6-byte header yields null rather than a filter.
        if (data != null && data.length >= 6) {
            LogUtil.log(Log.DEBUG, LOGGABLE, TAG, "parseFrom() data=" + ArrayUtil.toHexString(data));

            boolean enabled = (data[0] != 0x00);
            // Any nonzero type byte reads as NOT_MATCH, not only 1.
            Type type = (data[1] == 0x00) ? Type.MATCH : Type.NOT_MATCH;
            // The cast sign-extends each byte, and the masks drop the extension: F0 01 reads as
            // 0x01F0 = 496 rather than a negative value.
            int length = ((((short) data[3]) << 8) & 0x0000FF00) | (((short) data[2]) & 0x000000FF);
            int offset = ((((short) data[5]) << 8) & 0x0000FF00) | (((short) data[4]) & 0x000000FF);

            byte[] epcData = null;
            // Input of exactly 6 bytes leaves epcData null, which the byte-array constructor turns
            // into an all-zero pattern sized from the length.
            if (data.length > 6) {
                epcData = Arrays.copyOfRange(data, 6, data.length);
            }

            LogUtil.log(Log.DEBUG, LOGGABLE, TAG, "parseFrom() enabled=" + enabled + " type=" + type
                    + " length=" + length + " offset=" + offset);

            // This constructor clamps the length to 496, rebuilds configuration from the parsed
            // fields, and pads or truncates the pattern to the word-rounded size. The result can
            // therefore differ from the input bytes.
            epcMatch = new EpcMatch(enabled, type, length, offset, epcData);
        }

        return epcMatch;
    }
}
