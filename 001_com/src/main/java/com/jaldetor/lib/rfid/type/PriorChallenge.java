/*
 * Holds a hex-string challenge message, its length in bits and an immediate flag, and converts
 * them to and from a byte frame. The frame is a flag byte whose bit 5 (0x20) carries immediate,
 * then a 2-byte little-endian length, then the message bytes from ArrayUtil.hexToBytes. setMessage
 * sets the length to 4 bits per character and overwrites any length set earlier, so setLength must
 * come after it. parseFrom reverses toBytes and rebuilds the hex text through
 * ArrayUtil.toHexString.
 */
package com.jaldetor.lib.rfid.type;

import android.support.annotation.NonNull;

import com.jaldetor.lib.remote.codec.ByteUtils;
import com.jaldetor.lib.util.ArrayUtil;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class PriorChallenge {
    private static final String TAG = "PriorChallenge";
    private static final boolean DEBUG = true;

    private String message = null;
    private int length = 0;
    /**
     * Defaults to true, so a new instance encodes its flag byte as 0x20 unless the flag is
     * cleared.
     */
    private boolean immediate = true;

    public PriorChallenge() {
    }

    public PriorChallenge(String message, int length, boolean immediate) {
        this.message = message;
        this.length = length;
        this.immediate = immediate;
    }

    public String getMessage() { return this.message; }
    public void setMessage(String message) {
        this.message = message;
        this.length = (message != null) ? message.length() * 4 : 0;
    }

    public int getLength() { return this.length; }
    public boolean setLength(int length) {
        // With a 6-character message the accepted range is 0 to 24.
        int max = (this.message != null) ? this.message.length() * 4 : 0;
        if (length < 0 || max < length) {
            return false;
        }

        this.length = length;
        return true;
    }

    public boolean getImmediate() { return this.immediate; }
    public void setImmediate(boolean immediate) {
        this.immediate = immediate;
    }

    public byte[] toBytes() {
        // A null or empty message yields null rather than a frame with a zero length.
        if (this.message == null || this.message.length() == 0) {
            return null;
        }

        byte value;
        byte[] msgBytes;

        ByteArrayOutputStream os = new ByteArrayOutputStream();
        try {
            // bit 5 indicates Immediate
            value = (byte)(this.immediate ? 0x20 : 0);
            os.write(value);

            // Only the low 16 bits of the length are written, low byte first, so a length of 32
            // becomes the bytes 0x20 0x00.
            byte[] payload = ByteBuffer.allocate(2)
                    .order(ByteOrder.LITTLE_ENDIAN)
                    .putShort((short)this.length)
                    .array();
            os.write(payload);

            msgBytes = ArrayUtil.hexToBytes(this.message);
            os.write(msgBytes);
        } catch (Exception e) {
        }

        return os.toByteArray();
    }

    public static PriorChallenge parseFrom(byte[] byteArray) {
        return parseFrom(byteArray, 0);
    }

    public static PriorChallenge parseFrom(byte[] byteArray, int offset) {
        if (byteArray == null || byteArray.length < offset + 3) {
            return null;
        }

        String message = null;
        try {
            short length = ByteUtils.readShortLittleEndian(byteArray, offset + 1);
            // A length above 8 bits per payload byte is rejected, so 2 bytes after the header
            // allow at most 16.
            if (length > (byteArray.length - offset - 3) * 8) {
                return null;
            }

            // Only bit 5 of the flag byte is read; the other bits are ignored.
            boolean immediate = (byteArray[offset] & 0x20) != 0;

            if (length != 0) {
                byte[] bytes = Arrays.copyOfRange(byteArray, offset + 3, byteArray.length);
                message = ArrayUtil.toHexString(bytes);
            }

            return new PriorChallenge(message, length, immediate);

        } catch (Exception e) {
            if (DEBUG) e.printStackTrace();
        }

        return null;
    }

    @NonNull
    @Override
    public String toString() {
        return "message=" + this.message +
                " length=" + this.length +
                " immediate=" + this.immediate;
    }
}
