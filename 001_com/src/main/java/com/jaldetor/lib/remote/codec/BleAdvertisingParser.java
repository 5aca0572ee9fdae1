/*
 * Walks BLE advertising data as a chain of records, each a length byte counting the type byte plus
 * data, then the type and the data. UUIDs from 16-bit and 128-bit service lists are gathered in
 * order and the complete local name is kept, a later one replacing an earlier one; both go into a
 * BleAdvertisedData. Null input gives an empty list and no name.
 */
package com.jaldetor.lib.remote.codec;

import com.jaldetor.lib.remote.type.BleAdvertisedData;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BleAdvertisingParser {

    private static final boolean DEBUG = true;
    private static final String TAG = "BleUtil";

    public static BleAdvertisedData parse(byte[] advertisingData) {
        List<UUID> uuids = new ArrayList<>();
        String name = null;

        if (advertisingData == null) {
            return new BleAdvertisedData(uuids, null);
        }

        ByteBuffer buffer = ByteBuffer.wrap(advertisingData).order(ByteOrder.LITTLE_ENDIAN);
        while (buffer.remaining() > 2) {
            int length = buffer.get() & 0xFF;
            // A zero length or one running past the buffer ends parsing, keeping what was read so
            // far.
            if (length == 0 || length > buffer.remaining()) {
                break;
            }

            byte type = buffer.get();
            // Start of the next record, since length already counts the type byte just read.
            int end = buffer.position() + length - 1;
            switch (type) {
                // Partial list of 16-bit UUIDs
                case 0x02:
                // Complete list of 16-bit UUIDs
                case 0x03: {
                    while (length > 2) {
                        // Short UUIDs expand into the Bluetooth Base UUID: bytes 0D 18 read as
                        // 0x180D give 0000180d-0000-1000-8000-00805f9b34fb.
                        uuids.add(UUID.fromString(String.format(
                                "%08x-0000-1000-8000-00805f9b34fb", buffer.getShort())));
                        length -= 2;
                    }
                    break;
                }

                // Partial list of 128-bit UUIDs
                case 0x06:
                // Complete list of 128-bit UUIDs
                case 0x07: {
                    while (length > 16) {
                        // The low half comes first in the little-endian stream.
                        long lsb = buffer.getLong();
                        long msb = buffer.getLong();
                        uuids.add(new UUID(msb, lsb));
                        length -= 16;
                    }
                    break;
                }

                // Complete local device name
                case 0x09: {
                    byte sb[] = new byte[length - 1];
                    buffer.get(sb);
                    name = new String(sb, StandardCharsets.UTF_8);
                    break;
                }

                default: {
                    // skip unknown & unneeded data
                    buffer.position(buffer.position() + length - 1);
                    break;
                }
            }
            // Realigns to the next record even when a list left odd trailing bytes unread.
            buffer.position(end);
        }

        return new BleAdvertisedData(uuids, name);
    }
}
