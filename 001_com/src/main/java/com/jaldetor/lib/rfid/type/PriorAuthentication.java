/*
 * Holds a hex-string message and its length in bits, and converts them to and from a byte frame.
 * The frame is a flag byte, then a 2-byte little-endian length, then the message bytes from
 * ArrayUtil.hexToBytes. setMessage sets the length to 4 bits per character, and setLength can only
 * lower it, so the message must be set first. parseFrom reverses toBytes and turns the payload
 * back into hex text through ArrayUtil.toHexString.
 */
package com.jaldetor.lib.rfid.type;

import android.support.annotation.NonNull;

import com.jaldetor.lib.remote.codec.ByteUtils;
import com.jaldetor.lib.util.ArrayUtil;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class PriorAuthentication {
    private static final String TAG = "PriorAuthentication";
    private static final boolean DEBUG = true;

    private String message = null;
    private int length = 0;

    public PriorAuthentication() {
    }

    public PriorAuthentication(String message, int length) {
        this.message = message;
        this.length = length;
    }

    public String getMessage() { return this.message; }
    public void setMessage(String message) {
        this.message = message;
        this.length = (message != null) ? message.length() * 4 : 0;
    }

    public int getLength() { return this.length; }
    public boolean setLength(int length) {
        // The limit is 4 bits per hex character. With an 8-character message, 0 to 32 is accepted;
        // 33 returns false and leaves the length unchanged.
        int max = (this.message != null) ? this.message.length() * 4 : 0;
        if (length < 0 || max < length) {
            return false;
        }

        this.length = length;
        return true;
    }

    public byte[] toBytes() {
        if (this.message == null || this.message.length() == 0) {
            return null;
        }

        byte length;
        byte[] msgBytes;

        ByteArrayOutputStream os = new ByteArrayOutputStream();
        try {
            // The flag byte here is always 0, while the challenge frame uses bit 5 of the same
            // byte.
            length = 0;
            os.write(length);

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

    public static PriorAuthentication parseFrom(byte[] byteArray) {
        return parseFrom(byteArray, 0);
    }

    public static PriorAuthentication parseFrom(byte[] byteArray, int offset) {
        if (byteArray == null || byteArray.length < offset + 3) {
            return null;
        }

        String message = null;
        try {
            short length = ByteUtils.readShortLittleEndian(byteArray, offset + 1);
            // The declared length may not exceed the payload in bits, so with 4 bytes after the
            // header at most 32 is accepted.
            if (length > (byteArray.length - offset - 3) * 8) {
                return null;
            }

            if (length != 0) {
                // All the rest of the array becomes the message, whatever the length says, and a
                // zero length leaves the message null.
                byte[] bytes = Arrays.copyOfRange(byteArray, offset + 3, byteArray.length);
                message = ArrayUtil.toHexString(bytes);
            }

            return new PriorAuthentication(message, length);

        } catch (Exception e) {
            if (DEBUG) e.printStackTrace();
        }

        return null;
    }

    @NonNull
    @Override
    public String toString() {
        return "message=" + this.message +
                " length=" + this.length;
    }
}
