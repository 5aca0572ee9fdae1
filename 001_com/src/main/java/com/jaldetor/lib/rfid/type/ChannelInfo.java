/*
 * Encodes and decodes RFID channel entries as fixed 6-byte records. Byte 0 holds the entry number,
 * byte 1 an enabled flag, and bytes 2 to 5 the frequency, written and read through the ByteUtils
 * little-endian helpers. The static array methods join or split such records, so a channel list
 * travels as one flat byte array, while each object carries its frequency as a decimal string.
 */
package com.jaldetor.lib.rfid.type;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import com.jaldetor.lib.remote.codec.ByteUtils;

public class ChannelInfo {
    public int mEntryNumber;
    public boolean mEnabled;
    public String mFrequency;

    public byte[] toBytes() {
        byte[] byteArray = new byte[6];
        // Only the low 8 bits of the entry number are kept, so 300 is written as 44.
        byteArray[0] = (byte) mEntryNumber;
        byteArray[1] = (byte) (mEnabled ? 1 : 0);

        try {
            // mFrequency should be a decimal integer string. A null or non-numeric value leaves
            // the frequency 0; writing a channel table uses only the entry number and the flag.
            int frequency = Integer.parseInt(mFrequency);
            ByteUtils.writeIntLittleEndian(frequency, byteArray, 2);
        } catch (Exception e) {
        }

        return byteArray;
    }

    public static byte[] toBytes(ChannelInfo[] channelList) {
        if (channelList == null) {
            return null;
        }

        ByteArrayOutputStream os = new ByteArrayOutputStream();
        try {
            for (ChannelInfo channelInfo : channelList) {
                os.write(channelInfo.toBytes());
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return os.toByteArray();
    }

    public static ChannelInfo parseFrom(byte[] byteArray) {
        return parseFrom(byteArray, 0);
    }

    public static ChannelInfo parseFrom(byte[] byteArray, int offset) {
        if (byteArray == null || byteArray.length < offset + 6) {
            return null;
        }

        ChannelInfo newInstance = new ChannelInfo();
        // The byte is read without masking, so a stored 0xC8 comes back as -56.
        newInstance.mEntryNumber = byteArray[offset];
        newInstance.mEnabled = byteArray[offset + 1] != 0;

        try {
            int frequency = ByteUtils.readIntLittleEndian(byteArray, offset + 2);
            newInstance.mFrequency = String.valueOf(frequency);
        } catch (Exception e) {
            return null;
        }

        return newInstance;
    }

    public static ChannelInfo[] parseArraysFrom(byte[] byteArray) {
        // A null or empty input gives null, while an input of 1 to 5 bytes gives an empty array.
        if (byteArray == null || byteArray.length == 0) {
            return null;
        }

        List<ChannelInfo> channelList = new ArrayList<>();
        int remain = byteArray.length;
        int offset = 0;
        // Trailing bytes that cannot fill a record are ignored, so 14 bytes give two records. If a
        // record fails to parse, the window moves one byte instead of six and the loop tries
        // again.
        while (remain >= 6) {
            ChannelInfo channelInfo = parseFrom(byteArray, offset);
            if (channelInfo != null) {
                channelList.add(channelInfo);
                remain -= 6;
                offset += 6;
            } else {
                remain--;
                offset++;
            }
        }

        return channelList.toArray(new ChannelInfo[0]);
    }
}
