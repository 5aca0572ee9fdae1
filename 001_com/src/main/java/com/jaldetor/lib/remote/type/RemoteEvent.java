/*
 * Gives typed read access to an event-flagged byte array and builds such arrays for each event
 * type. Each reader first checks that the array is long enough for its field, and returns -1, null
 * or DeviceEvent.UNKNOWN instead of indexing out of range. Each make* builder assembles the first
 * byte from the event flag, module id and type. It checks the module id through Module.isValid and
 * returns null if that check fails. toString uses getEventType to choose which readers to print.
 */
package com.jaldetor.lib.remote.type;

import android.support.annotation.NonNull;

import com.jaldetor.lib.event.DeviceEvent;
import com.jaldetor.lib.remote.codec.ByteUtils;
import com.jaldetor.lib.util.ArrayUtil;
import com.jaldetor.lib.util.LogUtil;

import java.util.Arrays;

/**
 * remote communication event
 *
 * <h3>Event</h3>
 *     <ul>
 *         <li>Flag(1b) - 1:event</li>
 *         <li>Module ID(3b)</li>
 *         <li>Event type(2b)</li>
 *         <li><b>STATE</b>: State(1B)</li>
 *         <li><b>RESULT</b>: Event ID(1B), Result value(4B), Result data</li>
 *         <li><b>KEY</b>: Action(1B), Key code(1B)</li>
 *         <li><b>SETTING</b>: Setting type(1B), Setting value(nB)</li>
 *     </ul>
 */
public class RemoteEvent extends RemoteData {
    private static final String TAG2 = "RemoteEvent";
    private static final boolean LOG_ENABLED2 = true;

    public static final int TYPE_INVALID = -1;
    public static final int TYPE_STATE = 0;
    public static final int TYPE_RESULT = 1;
    public static final int TYPE_KEY = 2;
    public static final int TYPE_SETTING = 3;

    /**
     * Shares the wrapped array rather than copying it. No flag check is made, so any RemoteData
     * can be viewed as an event.
     */
    public RemoteEvent(@NonNull RemoteData remoteData) {
        data = remoteData.data;
    }

    public int getEventType() {
        if ((data == null) || (data.length == 0)) {
            return TYPE_INVALID;
        }

        // Only bits 0-1 are read, so any non-empty array yields one of the four types, and
        // TYPE_INVALID comes only from a null or empty array.
        return data[0] & 0x03;
    }

    public DeviceEvent getDeviceEvent() {
        if ((data != null) && (data.length >= 2)) {
            // Byte 1 is the state byte of a TYPE_STATE event.
            return DeviceEvent.from(data[1]);
        }
        return DeviceEvent.UNKNOWN;
    }

    public int getEventId() {
        if ((data != null) && (data.length >= 2)) {
            // Returned as a signed byte, so ids of 0x80 and above come back negative, unlike the
            // masked key and setting readers.
            return data[1];
        }

        return -1;
    }

    public int getResultValue() {
        // The int spans bytes 2-5, so six bytes are required.
        if ((data == null) || (data.length < 6)) {
            return -1;
        }

        try {
            return ByteUtils.readIntLittleEndian(data, 2);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Reached only when the read throws. It yields 1, unlike the -1 returned for a short
        // array.
        return 1;
    }

    public String getDataAsString() {
        if ((data != null) && (data.length > 6)) {
            // The text runs from offset 6 to the end and is decoded with the platform default
            // charset.
            return new String(Arrays.copyOfRange(data, 6, data.length));
        }

        return null;
    }

    /**
     * Option 0 returns the raw text from offset 6. Option 1 or more treats byte 6 as a prefix
     * length and renders that many following bytes with ArrayUtil.toHexString. It then
     * rewrites each non-empty ';'-separated attribute after the prefix. For example, prefix 2, two
     * bytes, then ";r-45;a1" gives the display form followed by ";rssi:-45;antenna:1".
     */
    public String getFormattedData(final int option) {
        if ((data != null) && (data.length > 6)) {
            String data = new String(Arrays.copyOfRange(this.data, 6, this.data.length));
            if (option >= 1) {
                StringBuilder builder = new StringBuilder();
                final byte[] dataArr = Arrays.copyOfRange(this.data, 6, this.data.length);
                // Byte 6 of the event, masked to 0-255, gives how many prefix bytes follow it.
                final int prefixLength = dataArr[0] & 0xff;
                // Math.min clamps the copy, so a prefix length past the end takes just the
                // remaining bytes instead of throwing.
                builder.append(ArrayUtil.toHexString(Arrays.copyOfRange(dataArr, 1, Math.min(prefixLength + 1, dataArr.length))));
                // Attributes exist only if bytes remain after the length byte and the prefix. With
                // 10 payload bytes and prefix 2, payload bytes 3 to 9 are split.
                if (this.data.length - 6 > prefixLength + 1) {
                    // The end index this.data.length - 6 equals dataArr.length.
                    String[] components = new String(Arrays.copyOfRange(dataArr, prefixLength + 1, this.data.length - 6)).split(";");
                    for (String attr : components) {
                        if (! attr.equals("")) {
                            // Only the first letter found, checked in r, f, p, c, a order, is
                            // rewritten, but every occurrence of that letter is replaced: "c915"
                            // becomes "channel:915 MHz".
                            if (attr.contains("r")) {
                                attr = attr.replace("r", "rssi:");
                            } else if (attr.contains("f")) {
                                attr = attr.replace("f", "fastID:");
                            } else if (attr.contains("p")) {
                                attr = attr.replace("p", "phase:");
                            } else if (attr.contains("c")) {
                                attr = attr.replace("c", "channel:");
                                attr += " MHz";
                            } else if (attr.contains("a")) {
                                attr = attr.replace("a", "antenna:");
                            }
                            // Attributes matching none of the letters are appended as they are.
                            builder.append(";").append(attr);
                        }
                    }
                }
                return builder.toString();
            }
            // Any option below 1, negative included, returns the raw text.
            return data;
        }
        return null;
    }

    public int getKeyAction() {
        // Both key readers need three bytes, so a two-byte key event reports -1 for both action
        // and code.
        if ((data != null) && (data.length >= 3)) {
            return (int) (data[1] & 0xff);
        }
        return -1;
    }

    public int getKeyCode() {
        if ((data != null) && (data.length >= 3)) {
            return (int) (data[2] & 0xff);
        }
        return -1;
    }

    public int getSettingType() {
        if ((data != null) && (data.length >= 2)) {
            return (int) (data[1] & 0xff);
        }
        return -1;
    }

    public byte[] getSettingValue() {
        // A setting event with no value bytes gives null, not an empty array.
        if ((data != null) && (data.length > 2)) {
            return Arrays.copyOfRange(data, 2, data.length);
        }
        return null;
    }

    public static byte[] makeStateEvent(final int moduleId, final int state) {
        if (! Module.isValid(moduleId)) {
            LogUtil.log(0, true, TAG2, "Invalid module id(" + moduleId + ")");
            return null;
        }

        final byte[] data = new byte[2];

        // 0x80 sets the event flag, the masked module id fills bits 4-6 and the type fills bits
        // 0-1. Module 3 gives 0x80 | 0x30 | 0 = 0xB0, and the other builders form their first byte
        // the same way.
        data[0] = (byte) (0x80 | ((moduleId << 4) & 0x70) | TYPE_STATE);
        // Only the low 8 bits of state are kept.
        data[1] = (byte) state;

        return data;
    }

    public static byte[] makeResultEvent(final int moduleId, final int event, final int value, final int resultData) {
        if (! Module.isValid(moduleId)) {
            LogUtil.log(0, true, TAG2, "Invalid module id(" + moduleId + ")");
            return null;
        }

        final int pos = 2;
        // The header byte and event id come first, then value at offset 2 and resultData at offset
        // 6, each a 4-byte little-endian int, for 10 bytes in all.
        final byte[] data = new byte[pos + 4 + 4];

        data[0] = (byte) (0x80 | ((moduleId << 4) & 0x70) | TYPE_RESULT);
        data[1] = (byte) event;
        try {
            // A failed write is only printed, and the array is returned regardless.
            ByteUtils.writeIntLittleEndian(value, data, pos);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            ByteUtils.writeIntLittleEndian(resultData, data, pos + 4);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return data;
    }

    public static byte[] makeKeyEvent(final int moduleId, final int action, final int keyCode) {
        if (! Module.isValid(moduleId)) {
            LogUtil.log(0, true, TAG2, "Invalid module id(" + moduleId + ")");
            return null;
        }

        final byte[] data = new byte[3];

        data[0] = (byte) (0x80 | ((moduleId << 4) & 0x70) | TYPE_KEY);
        data[1] = (byte) action;
        data[2] = (byte) keyCode;

        return data;
    }

    public static byte[] makeSettingEvent(final int moduleId, final int settingType, final byte[] settingValue) {
        if (!Module.isValid(moduleId)) {
            LogUtil.log(0, true, TAG2, "Invalid module id(" + moduleId + ")");
            return null;
        }

        final int pos = 2;
        final byte[] data;

        // A null or empty value gives a bare two-byte event.
        if ((settingValue != null) && (settingValue.length > 0)) {
            data = new byte[pos + settingValue.length];
            System.arraycopy(settingValue, 0, data, pos, settingValue.length);
        } else {
            data = new byte[pos];
        }

        data[0] = (byte) (0x80 | ((moduleId << 4) & 0x70) | TYPE_SETTING);
        data[1] = (byte) settingType;

        return data;
    }

    @NonNull
    @Override
    public String toString() {
        // The fields printed depend only on the low type bits, so even a data-flagged array prints
        // under whichever type those bits give.
        int type = getEventType();

        StringBuilder builder = new StringBuilder();
        builder.append("[Remote Event] ")
                .append("module=").append(getModuleId())
                .append(", type=").append(type);
        if (type == TYPE_STATE) {
            builder.append(", state=").append(getDeviceEvent());
        } else if (type == TYPE_RESULT) {
            builder.append(", id=").append(getEventId())
                    .append(", result=").append(getResultValue())
                    .append(", data=").append(getFormattedData(0));
        } else if (type == TYPE_KEY) {
            builder.append(", id=").append(getEventId())
                    .append(", keyAction=").append(getKeyAction())
                    .append(", keyCode=").append(getKeyCode());
        } else if (type == TYPE_SETTING) {
            builder.append(", setting type=").append(getSettingType())
                    .append(", value=").append(ArrayUtil.toHexString(getSettingValue()));
        } else {
            builder.append(", invalid event type.");
        }
        return builder.toString();
    }
}
