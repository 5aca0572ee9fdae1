/*
 * Walks raw BLE advertising data as a run of AD structures: a length byte, a type byte, then
 * length-1 payload bytes. It collects service UUIDs from the 16-bit and 128-bit UUID lists and
 * takes the complete local name, skipping every other type. Parsing stops at a zero length, at a
 * length running past the data, or when fewer than three bytes remain. Null input gives an empty
 * list and a null name.
 */
package com.jaldetor.lib.codec;

import com.jaldetor.lib.remote.type.BleAdvertisedData;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class AdvertisementParser {

    private static final boolean DEBUG = false;
    private static final String TAG = "BleUtil";

    public static BleAdvertisedData parseAdvertisement(byte[] advertisedData) {
        List uuids = new ArrayList<>();
        String name = null;
        if (advertisedData == null) {
            return new BleAdvertisedData(uuids, name);
        }

        // AD fields are little-endian. getShort therefore yields the 16-bit UUID value, and the
        // first 8 bytes of a 128-bit UUID are its least significant half.
        ByteBuffer buffer = ByteBuffer.wrap(advertisedData).order(ByteOrder.LITTLE_ENDIAN);
        while (buffer.remaining() > 2) {
            byte length = buffer.get();
            if (length == 0) break;
            // length counts the type byte too, and so does remaining() here, so the two compare
            // directly.
            if (length < 0 || length > buffer.remaining()) break;

            byte type = buffer.get();
            String nameString;

            switch (type) {
                case 0x02:
                case 0x03:
                while (length >= 2 && buffer.remaining() >= 2) {
                    // Expands onto the Bluetooth base UUID. For example, bytes 0F 18 read as
                    // 0x180F give 0000180f-0000-1000-8000-00805f9b34fb. A length of 5 yields two
                    // UUIDs and stops at 1, which is the type byte already consumed.
                    uuids.add(UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", buffer.getShort())));
                    length -= 2;
                }
                break;
                case 0x06:
                case 0x07:
                while (length >= 16 && buffer.remaining() >= 16) {
                    long lsb = buffer.getLong();
                    long msb = buffer.getLong();
                    // A length of 17 reads one UUID and stops at 1, leaving the buffer at the next
                    // structure.
                    uuids.add(new UUID(msb, lsb));
                    length -= 16;
                }
                break;
                case 0x09:
                    // The payload is length-1 bytes decoded as UTF-8; a decoding failure keeps any
                    // earlier name.
                    byte[] nameBytes = new byte[length - 1];
                    buffer.get(nameBytes);
                    try {
                        nameString = new String(nameBytes, "utf-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                        nameString = name;
                    }
                    name = nameString;
                    break;
                default:
                    // Skips the payload; the type byte is already read, hence the -1.
                    buffer.position(buffer.position() + length - 1);
                    break;
            }
        }

        return new BleAdvertisedData(uuids, name);
    }
}
