/*
 * Builds and reads event payloads that follow RemoteData's first-byte layout, with bit 0 of that
 * byte selecting a state event or a richer event. A state event carries one state byte; the richer
 * kind carries an id, a 4-byte result and optional text. buildEvent and buildEventWithData produce
 * outgoing arrays. The constructor wraps a received RemoteData, sharing its array, and the getters
 * decode fields from it.
 */
package com.jaldetor.lib.remote.type;

import com.jaldetor.lib.codec.ByteUtil;
import com.jaldetor.lib.util.LogUtil;

import java.util.Arrays;

public class RemoteEvent extends RemoteData {
    private static final String TAG = RemoteEvent.class.getSimpleName();
    private static final boolean DEBUG = false;

    public static final int INVALID = -1;
    public static final int TYPE_STATE = 0;
    public static final int TYPE_EVENT = 1;

    public RemoteEvent(RemoteData remoteData) {
        // The array is shared, not copied, and a null argument throws NullPointerException.
        this.data = remoteData.data;
    }

    public static byte[] buildEvent(int module, int state) {
        if (!ModuleTypes.isValidModule(module)) {
            LogUtil.log(0, DEBUG, TAG, "Invalid module id(" + module + ")");
            return null;
        }

        // The third byte is left zero and type bit 0 marks a state event. Module 1 with state 5
        // gives 0x90 0x05 0x00; state is truncated to its low byte.
        byte[] event = new byte[3];
        event[0] = (byte)((FLAG_ON << 7 & 0x80) |
                (module << 4 & 0x70));
        event[1] = (byte)state;

        return event;
    }

    public static byte[] buildEventWithData(int module, int id, int result, String text) {
        if (!ModuleTypes.isValidModule(module)) {
            LogUtil.log(0, DEBUG, TAG, "Invalid module id(" + module + ")");
            return null;
        }

        byte[] event = null;
        if (text != null && text.length() > 0) {
            byte[] textBytes = text.getBytes();
            // Layout: the first byte, the id, a 4-byte little-endian result at offset 2, then the
            // text bytes from offset 6, encoded with the platform default charset.
            event = new byte[6  + textBytes.length];
            System.arraycopy(textBytes, 0, event, 6, textBytes.length);
        } else {
            event = new byte[6];
        }

        // Module 2 with id 3 gives 0xA1 0x03, where the low bit 1 marks TYPE_EVENT.
        event[0] = (byte)((FLAG_ON << 7 & 0x80) |
                (module << 4 & 0x70) |
                TYPE_EVENT);
        event[1] = (byte)id;
        try {
            ByteUtil.writeIntLittle(result, event, 2);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return event;
    }

    public int getState() {
        if (data == null || data.length < 2)
            return INVALID;

        // The byte is returned signed, so a state of 0xC8 reads as -56. getId reads the same byte.
        return data[1];
    }

    public int getId() {
        if (data == null || data.length < 2)
            return INVALID;

        return data[1];
    }

    public int getType() {
        if (data == null || data.length == 0)
            return INVALID;

        // Bit 0 of the first byte, so the result is 0 (state) or 1 (event) whenever data is
        // present.
        return data[0] & 0x01;
    }

    public int getResult() {
        if (data == null || data.length < 6)
            return INVALID;

        int result;
        try {
            result = ByteUtil.readIntLittle(data, 2);
        } catch (Exception e) {
            // A read failure is reported as 1, not INVALID.
            result = 1;
        }

        return result;
    }

    public String getText() {
        if (data == null || data.length <= 6)
            return null;

        // Decoded with the platform default charset, mirroring the encoding used in
        // buildEventWithData.
        return new String(Arrays.copyOfRange(data, 6, data.length));
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        int type = getType();

        sb.append("[Remote Event] ")
            .append("module=").append(getModule())
            .append(", type=").append(type);

        if (type == TYPE_STATE) {
            sb.append(", state=").append(getState());
        } else if (type == TYPE_EVENT) {
            sb.append(", id=").append(getId())
                .append(", result=").append(getResult())
                .append(", data=").append(getText());
        } else {
            sb.append(", invalid event type.");
        }

        return sb.toString();
    }
}
