/*
 * Holds one EPC match filter (enable flag, match or not-match type, bit length, bit offset and an
 * optional mask) and keeps a packed configuration word built from them. Each constructor that
 * takes arguments packs the word the same way: bit 0 is enabled, bit 1 is not-match, bits 2–10
 * hold the low 9 bits of the length argument and bits 11–19 the low 9 bits of offset. Mask
 * constructors and setEpcData size the mask from the stored length, rounded up to whole 4-byte
 * words. toBytes and parseFrom share one layout, a 6-byte header followed by the mask bytes, so
 * either can rebuild what the other wrote.
 */
package com.jaldetor.lib.rfid.vendor.chip.impinj;

import com.jaldetor.lib.util.ByteUtil;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.Arrays;

public class EpcMatch {

    private static final String TAG = "EpcMatch";
    private static final boolean DEBUG = false;

    public enum Type {
        MATCH,
        NOT_MATCH
    }

    /**
     * Caps the stored bit length in the mask constructors; at 496 bits the mask size is (496+7)/8
     * = 62 bytes, rounded up to 64.
     */
    private final int MAX_LENGTH = 0x1F0;
    private final int MAX_MASK_LENGTH = 0x3E;
    private final int MAX_DATA_LENGTH = 0x40;

    private boolean enabled;
    private Type type;
    private int length;
    private int offset;

    /**
     * Stays null after the default and 4-argument constructors until setEpcData is called.
     */
    private byte[] epcData;

    /**
     * Returned by getConfiguration; only the constructors and setEnabled change it, so replacing
     * the mask with setEpcData leaves it as it was.
     */
    private int configuration;

    public EpcMatch() {
        enabled = false;
        type = Type.MATCH;
        length = 0;
        offset = 0;
        configuration = 0;
    }

    public EpcMatch(boolean enabled, Type matchType, int length, int offset) {
        this.enabled = enabled;
        this.type = matchType;
        this.length = length;
        this.offset = offset;

        // Example: enabled, NOT_MATCH, length 96, offset 32 packs to 0x01 | 0x02 | 0x180 (96<<2) |
        // 0x10000 (32<<11) = 0x10183; lengths or offsets above 511 lose their high bits here.
        configuration = enabled ? 0x01 : 0x00;
        configuration |= type == Type.NOT_MATCH ? 0x02 : 0x00;
        configuration |= (length & 0x01FF) << 2;
        configuration |= (offset & 0x01FF) << 11;
    }

    public EpcMatch(boolean enabled, Type matchType, int length, int offset, byte[] mask) {
        this.enabled = enabled;
        this.type = matchType;

        this.length = length > MAX_LENGTH ? MAX_LENGTH : length;
        this.offset = offset;

        configuration = enabled ? 0x01 : 0x00;
        configuration |= type == Type.NOT_MATCH ? 0x02 : 0x00;
        configuration |= (length & 0x01FF) << 2;
        configuration |= (offset & 0x01FF) << 11;

        // data size in bytes, rounded up to a multiple of 4
        int dataSize = ((this.length + Byte.SIZE - 1) / Byte.SIZE + 3) / 4 * 4;

        // For a 96-bit length the size is 12 bytes; for 100 bits it is 13, rounded up to 16. The
        // mask must hold at least that many bytes or the loop throws
        // ArrayIndexOutOfBoundsException, and bytes past that size are ignored. With length 0 the
        // size is 0 and the mask is never read, so a null mask is accepted then.
        epcData = new byte[dataSize];
        for (int i = 0; i < epcData.length; i++)
            epcData[i] = mask[i];
    }

    public EpcMatch(boolean enabled, Type matchType, int length, int offset, int[] mask) {
        this.enabled = enabled;
        this.type = matchType;

        this.length = length > MAX_LENGTH ? MAX_LENGTH : length;
        this.offset = offset;

        configuration = enabled ? 0x01 : 0x00;
        configuration |= type == Type.NOT_MATCH ? 0x02 : 0x00;
        configuration |= (length & 0x01FF) << 2;
        configuration |= (offset & 0x01FF) << 11;

        int dataSize = ((this.length + Byte.SIZE - 1) / Byte.SIZE + 3) / 4 * 4;

        // Little-endian, so each int's low byte comes first, as setEpcData(int[]) stores it.
        // More ints than dataSize / 4 throws BufferOverflowException.
        ByteBuffer byteBuffer = ByteBuffer.allocate(dataSize).order(ByteOrder.LITTLE_ENDIAN);
        IntBuffer intBuffer = byteBuffer.asIntBuffer();
        intBuffer.put(mask);

        // The buffer's backing array becomes the mask, so any bytes after the given ints stay
        // zero.
        epcData = byteBuffer.array();
    }

    public EpcMatch(boolean enabled, Type matchType, int length, int offset, String mask) {
        this.enabled = enabled;
        this.type = matchType;

        this.length = length > MAX_LENGTH ? MAX_LENGTH : length;
        this.offset = offset;

        configuration = enabled ? 0x01 : 0x00;
        configuration |= type == Type.NOT_MATCH ? 0x02 : 0x00;
        configuration |= (length & 0x01FF) << 2;
        configuration |= (offset & 0x01FF) << 11;

        int dataSize = ((this.length  + Byte.SIZE - 1) / Byte.SIZE + 3) / 4 * 4;

        epcData = new byte[dataSize];
        byte[] bytes = ByteUtil.stringToBytes(mask);
        // A decoded string shorter than the mask leaves trailing zero bytes; a longer one makes
        // arraycopy throw IndexOutOfBoundsException.
        System.arraycopy(bytes, 0, epcData, 0, bytes.length);
    }

    /**
     * Reverses toBytes: bytes 0 and 1 are read as flags where any nonzero value counts, bytes 2–3
     * and 4–5 as little-endian 16-bit length and offset, and everything after byte 5 as the mask.
     * Null or fewer than 6 bytes give null.
     */
    public static EpcMatch parseFrom(byte[] bytes) {
        if (bytes == null || bytes.length < 6) {
            return null;
        }

        boolean enabled = bytes[0] != 0;
        Type type = bytes[1] != 0 ? Type.NOT_MATCH : Type.MATCH;
        int length = (bytes[2] & 0xFF) | ((bytes[3] & 0xFF) << 8);
        int offset = (bytes[4] & 0xFF) | ((bytes[5] & 0xFF) << 8);

        byte[] epcData = null;
        if (bytes.length > 6) {
            epcData = Arrays.copyOfRange(bytes, 6, bytes.length);
        }

        // With no mask bytes and a nonzero length the mask stays null. With length 0 the mask
        // constructor is used, and its size works out to 0, so the null mask is never touched.
        if (epcData == null && length != 0) {
            return new EpcMatch(enabled, type, length, offset);
        }
        return new EpcMatch(enabled, type, length, offset, epcData);
    }

    public int getLength() {
        return length;
    }

    public int getOffset() {
        return offset;
    }

    public int getConfiguration() {
        return configuration;
    }

    public byte[] getEpcDataByteArray() {
        return epcData;
    }

    public int[] getEpcDataIntArray() {
        // Reads the mask as little-endian ints, one per 4 bytes; dataSize is a multiple of 4, so
        // no bytes are left over. With no mask set, the words the bit length needs are all zero.
        if (epcData == null)
            return new int[((length + 7) / 8 + 3) / 4];
        ByteBuffer byteBuffer = ByteBuffer.wrap(epcData).order(ByteOrder.LITTLE_ENDIAN);
        IntBuffer intBuffer = byteBuffer.asIntBuffer();
        int[] intArray = new int[intBuffer.remaining()];
        intBuffer.get(intArray);
        return intArray;
    }

    public String getEpcDataString() {
        return ByteUtil.bytesToString(epcData);
    }

    /**
     * Same sizing and copy rule as the byte-array constructor, using the current length.
     */
    public void setEpcData(byte[] data) {
        int dataSize = ((length + Byte.SIZE - 1) / Byte.SIZE + 3) / 4 * 4;

        epcData = new byte[dataSize];
        for (int i = 0; i < epcData.length; i++)
            epcData[i] = data[i];
    }

    /**
     * Packs the ints low byte first into a fresh zeroed buffer sized from length; more ints than
     * size / 4 throws BufferOverflowException.
     */
    public void setEpcData(int[] mask) {

        int dataSize = ((length + Byte.SIZE - 1) / Byte.SIZE + 3) / 4 * 4;

        ByteBuffer byteBuffer = ByteBuffer.allocate(dataSize).order(ByteOrder.LITTLE_ENDIAN);
        IntBuffer intBuffer = byteBuffer.asIntBuffer();
        intBuffer.put(mask);

        epcData = byteBuffer.array();
    }

    public void setEpcData(String mask) {

        int dataSize = ((length  + Byte.SIZE - 1) / Byte.SIZE + 3) / 4 * 4;

        epcData = new byte[dataSize];
        byte[] bytes = ByteUtil.stringToBytes(mask);
        System.arraycopy(bytes, 0, epcData, 0, bytes.length);

    }

    /**
     * Changes the flag and bit 0 of configuration with it.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        configuration = enabled ? (configuration | 0x01) : (configuration & ~0x01);
    }

    public boolean getEnabled() {
        return enabled;
    }

    /**
     * Display form that includes the mask but leaves out enabled, unlike toString.
     */
    public String toInfoString() {
        StringBuilder builder = new StringBuilder();
        builder.append(type == Type.MATCH ? "Match" : "Not Match")
                .append(", ")
                .append(String.valueOf(length))
                .append(", ")
                .append(String.valueOf(offset))
                .append(", ")
                .append(ByteUtil.bytesToString(epcData));
        return builder.toString();
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("enabled=").append(enabled).append(", ")
                .append("type=").append(type).append(", ")
                .append("length=").append(length).append(", ")
                .append("offset=").append(offset);
        return builder.toString();
    }

    /**
     * Example: enabled, NOT_MATCH, length 96, offset 32 gives 01 01 60 00 20 00 followed by the 12
     * mask bytes; with no mask only the 6 header bytes are written.
     */
    public byte[] toBytes() {
        byte[] bytes = new byte[6 + (epcData != null ? epcData.length : 0)];
        bytes[0] = (byte) (enabled ? 1: 0);
        // Depends on enum order (MATCH 0, NOT_MATCH 1) to agree with parseFrom, which maps 0 to
        // MATCH and any other value to NOT_MATCH.
        bytes[1] = (byte) type.ordinal();
        bytes[2] = (byte) (length & 0xFF);
        bytes[3] = (byte) ((length >> 8) & 0xFF);
        bytes[4] = (byte) (offset & 0xFF);
        bytes[5] = (byte) ((offset >> 8) & 0xFF);
        if (epcData != null) {
            System.arraycopy(epcData, 0, bytes, 6, epcData.length);
        }
        return bytes;
    }
}
