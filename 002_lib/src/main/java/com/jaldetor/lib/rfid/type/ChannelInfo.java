/*
 * Converts channel table entries to and from fixed six-byte records. Byte 0 holds the entry
 * number, byte 1 the enabled flag, and bytes 2 to 5 the frequency. The single-record parseFrom and
 * toBytes do the work, while the array forms join records end to end or scan a buffer for them.
 */
package com.jaldetor.lib.rfid.type;

import com.jaldetor.lib.codec.ByteUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ChannelInfo {
    public int mEntryNumber;
    public boolean mEnabled;
    public String mFrequency;

    /**
     * Joins each entry's six bytes in array order, so n entries give 6n bytes. A null array gives
     * null, and an empty array gives an empty result.
     */
    public static byte[] toBytes(ChannelInfo[] info) {
        if (info == null)
            return null;

        ByteArrayOutputStream out =  new ByteArrayOutputStream();

        try {
            for (ChannelInfo ch : info) {
                out.write(ch.toBytes());
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return out.toByteArray();
    }

    public static ChannelInfo parseFrom(byte[] data) {
        return parseFrom(data, 0);
    }

    /**
     * Returns null unless six bytes remain from offset, or if ByteUtil throws. The frequency is
     * stored as its decimal string, so toBytes can turn it back into a number.
     */
    public static ChannelInfo parseFrom(byte[] data, int offset) {
        if (data == null || data.length < (offset + 6)) {
            return null;
        }

        ChannelInfo channelInfo = new ChannelInfo();
        channelInfo.mEntryNumber = data[offset];
        channelInfo.mEnabled = (data[offset + 1] != 0);

        offset += 2;
        try {
            channelInfo.mFrequency = String.valueOf(ByteUtil.readIntLittle(data, offset));
        } catch (Exception e) {
            return null;
        }

        return channelInfo;
    }

    /**
     * Steps through the buffer six bytes at a time; when no full record fits, it moves on one
     * byte, so trailing bytes are dropped. For 14 bytes, entries start at 0 and 6, offsets 12 and
     * 13 fail, and the loop ends at 14. Null or empty input gives null, not an empty array.
     */
    public static ChannelInfo[] parseArraysFrom(byte[] data) {
        if (data == null || data.length == 0) {
            return null;
        }

        List<ChannelInfo> list = new ArrayList<>();

        int offset = 0;
        while (offset < data.length) {
            ChannelInfo entry = parseFrom(data, offset);
            if (entry != null) {
                list.add(entry);
                offset += 6;
            } else {
                offset++;
            }
        }

        return list.toArray(new ChannelInfo[list.size()]);
    }

    public byte[] toBytes() {
        byte[] fHopTableEntry = new byte[6];

        // Only the low eight bits of the entry number are kept.
        fHopTableEntry[0] = (byte)(mEntryNumber & 0xFF);
        fHopTableEntry[1] = (byte)((mEnabled) ? 1 : 0);

        try {
            // mFrequency should hold a decimal integer string. Anything else, including null,
            // leaves the frequency 0; writing a channel table uses only the entry number and flag.
            ByteUtil.writeIntLittle(Integer.valueOf(mFrequency), fHopTableEntry, 2);
        } catch (Exception e) {
        }

        return fHopTableEntry;
    }
}
