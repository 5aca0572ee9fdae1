package com.jaldetor.stubs.rfid;

import java.io.ByteArrayOutputStream;
import java.util.TreeMap;

/**
 * Part of the RFID module stand-in (RfidModuleStandIn): the module's firmware update. The host
 * enters it with the MAC command 0xF000 = 1, then sends non-volatile memory packets
 * ({@code 0D F0}, command 16-bit, length in 32-bit words, two zero bytes): command 1 writes a range
 * (address, CRC-32 of the packet, flags and data), command 2 ends the update. Each is answered
 * with a status packet ({@code 0D F0 00 00 02 00 00 00}, the command answered, the status).
 * Status values: 14 update mode entered, 0 range written, 1 CRC wrong or not in update mode,
 * 10 update complete, 3 nothing was written.
 */
final class FirmwareUpdate {

    private boolean updating;
    private boolean failed;
    /** The image received, by address. */
    final TreeMap<Long, byte[]> image = new TreeMap<>();

    void begin(ByteArrayOutputStream out) {
        updating = true;
        failed = false;
        image.clear();
        RfidModuleStandIn.packet(out, 0, 0x300B, RfidModuleStandIn.le(0, 0));
    }

    /** After the command's end packet: the update mode is entered. */
    void ready(ByteArrayOutputStream out) {
        status(out, 1, 14);
    }

    void packet(byte[] p, ByteArrayOutputStream out) {
        int command = (p[2] & 0xff) | (p[3] & 0xff) << 8;
        if (command == 1) {
            int dataLength = p.length - 20;
            long crc = crc32(0, p, 0, 12);
            crc = crc32(crc, p, 16, p.length - 16);
            crc = crc32(crc, new byte[4], 0, 4);
            long sent = (p[12] & 0xffL) | (p[13] & 0xffL) << 8 | (p[14] & 0xffL) << 16 | (p[15] & 0xffL) << 24;
            boolean ok = updating && (crc & 0xffffffffL) == sent;
            if (ok) {
                long address = (p[8] & 0xffL) | (p[9] & 0xffL) << 8 | (p[10] & 0xffL) << 16 | (p[11] & 0xffL) << 24;
                byte[] data = new byte[dataLength];
                System.arraycopy(p, 20, data, 0, dataLength);
                image.put(address, data);
            } else {
                failed = true;
            }
            status(out, 1, ok ? 0 : 1);
        } else if (command == 2) {
            status(out, 2, !updating ? 1 : failed ? 1 : image.isEmpty() ? 3 : 10);
            updating = false;
        }
    }

    private static void status(ByteArrayOutputStream out, int command, int status) {
        out.writeBytes(new byte[]{0x0D, (byte) 0xF0, 0, 0, 2, 0, 0, 0});
        out.writeBytes(RfidModuleStandIn.le(command, status));
    }

    /** CRC-32, polynomial 04C11DB7, bits shifted in from the bottom of the register, MSB first. */
    private static long crc32(long crc, byte[] b, int off, int len) {
        for (int i = off; i < off + len; i++) {
            for (int bit = 7; bit >= 0; bit--) {
                boolean top = (crc & 0x80000000L) != 0;
                crc = ((crc << 1) | ((b[i] >> bit) & 1)) & 0xffffffffL;
                if (top) {
                    crc ^= 0x04C11DB7L;
                }
            }
        }
        return crc;
    }
}
