/*
 * Sends a firmware image to a device through a Ro900MiProtocol connection, which is set once in
 * the constructor and used by every public method. beginUpgrade and endUpgrade each send one fixed
 * 8-byte command. upgradeFirmware reads the whole file into memory, splits it into payloads of up
 * to 44 bytes and sends each one as a packet that carries a target address, a size word and a CRC
 * from the bit-serial crc32 routine. Each public method first checks that a protocol exists and
 * returns false on any nonzero send result. The class keeps no progress between calls, so the
 * caller decides the order of the three methods.
 */
package com.jaldetor.lib.rfid.config;

import com.jaldetor.lib.rfid.protocol.Ro900MiProtocol;
import com.jaldetor.lib.util.LogUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

public class FirmwareUpgrader {
    private final static String TAG = "FWUpgrader";
    private final static boolean DEBUG = false;

    /**
     * Firmware bytes carried per packet; with the 20-byte header, a full packet is 64 bytes.
     */
    private final static int PAYLOAD_SIZE = 44;
    /**
     * Bytes 0–11 are the command and address, 12–15 the CRC and 16–19 the size word, so the
     * payload starts at byte 20.
     */
    private final static int HEADER_SIZE = 20;
    private final static int BUFFER_SIZE = PAYLOAD_SIZE + HEADER_SIZE;
    /**
     * Address of the first payload; it grows by PAYLOAD_SIZE per packet and is written
     * little-endian into bytes 8–11.
     */
    private final static long INITIAL_ADDRESS = 0x104000L;

    /**
     * Read only by fastCrc32, which indexes it with one byte value per step.
     */
    private long[] CRC32_TABLE = {
            0x00000000, 0x04C11DB7, 0x09823B6E, 0x0D4326D9, 0x130476DC, 0x17C56B6B, 0x1A864DB2, 0x1E475005,
            0x2608EDB8, 0x22C9F00F, 0x2F8AD6D6, 0x2B4BCB61, 0x350C9B64, 0x31CD86D3, 0x3C8EA00A, 0x384FBDBD,
            0x4C11DB70, 0x48D0C6C7, 0x4593E01E, 0x4152FDA9, 0x5F15ADAC, 0x5BD4B01B, 0x569796C2, 0x52568B75,
            0x6A1936C8, 0x6ED82B7F, 0x639B0DA6, 0x675A1011, 0x791D4014, 0x7DDC5DA3, 0x709F7B7A, 0x745E66CD,
            0x9823B6E0, 0x9CE2AB57, 0x91A18D8E, 0x95609039, 0x8B27C03C, 0x8FE6DD8B, 0x82A5FB52, 0x8664E6E5,
            0xBE2B5B58, 0xBAEA46EF, 0xB7A96036, 0xB3687D81, 0xAD2F2D84, 0xA9EE3033, 0xA4AD16EA, 0xA06C0B5D,
            0xD4326D90, 0xD0F37027, 0xDDB056FE, 0xD9714B49, 0xC7361B4C, 0xC3F706FB, 0xCEB42022, 0xCA753D95,
            0xF23A8028, 0xF6FB9D9F, 0xFBB8BB46, 0xFF79A6F1, 0xE13EF6F4, 0xE5FFEB43, 0xE8BCCD9A, 0xEC7DD02D,
            0x34867077, 0x30476DC0, 0x3D044B19, 0x39C556AE, 0x278206AB, 0x23431B1C, 0x2E003DC5, 0x2AC12072,
            0x128E9DCF, 0x164F8078, 0x1B0CA6A1, 0x1FCDBB16, 0x018AEB13, 0x054BF6A4, 0x0808D07D, 0x0CC9CDCA,
            0x7897AB07, 0x7C56B6B0, 0x71159069, 0x75D48DDE, 0x6B93DDDB, 0x6F52C06C, 0x6211E6B5, 0x66D0FB02,
            0x5E9F46BF, 0x5A5E5B08, 0x571D7DD1, 0x53DC6066, 0x4D9B3063, 0x495A2DD4, 0x44190B0D, 0x40D816BA,
            0xACA5C697, 0xA864DB20, 0xA527FDF9, 0xA1E6E04E, 0xBFA1B04B, 0xBB60ADFC, 0xB6238B25, 0xB2E29692,
            0x8AAD2B2F, 0x8E6C3698, 0x832F1041, 0x87EE0DF6, 0x99A95DF3, 0x9D684044, 0x902B669D, 0x94EA7B2A,
            0xE0B41DE7, 0xE4750050, 0xE9362689, 0xEDF73B3E, 0xF3B06B3B, 0xF771768C, 0xFA325055, 0xFEF34DE2,
            0xC6BCF05F, 0xC27DEDE8, 0xCF3ECB31, 0xCBFFD686, 0xD5B88683, 0xD1799B34, 0xDC3ABDED, 0xD8FBA05A,
            0x690CE0EE, 0x6DCDFD59, 0x608EDB80, 0x644FC637, 0x7A089632, 0x7EC98B85, 0x738AAD5C, 0x774BB0EB,
            0x4F040D56, 0x4BC510E1, 0x46863638, 0x42472B8F, 0x5C007B8A, 0x58C1663D, 0x558240E4, 0x51435D53,
            0x251D3B9E, 0x21DC2629, 0x2C9F00F0, 0x285E1D47, 0x36194D42, 0x32D850F5, 0x3F9B762C, 0x3B5A6B9B,
            0x0315D626, 0x07D4CB91, 0x0A97ED48, 0x0E56F0FF, 0x1011A0FA, 0x14D0BD4D, 0x19939B94, 0x1D528623,
            0xF12F560E, 0xF5EE4BB9, 0xF8AD6D60, 0xFC6C70D7, 0xE22B20D2, 0xE6EA3D65, 0xEBA91BBC, 0xEF68060B,
            0xD727BBB6, 0xD3E6A601, 0xDEA580D8, 0xDA649D6F, 0xC423CD6A, 0xC0E2D0DD, 0xCDA1F604, 0xC960EBB3,
            0xBD3E8D7E, 0xB9FF90C9, 0xB4BCB610, 0xB07DABA7, 0xAE3AFBA2, 0xAAFBE615, 0xA7B8C0CC, 0xA379DD7B,
            0x9B3660C6, 0x9FF77D71, 0x92B45BA8, 0x9675461F, 0x8832161A, 0x8CF30BAD, 0x81B02D74, 0x857130C3,
            0x5D8A9099, 0x594B8D2E, 0x5408ABF7, 0x50C9B640, 0x4E8EE645, 0x4A4FFBF2, 0x470CDD2B, 0x43CDC09C,
            0x7B827D21, 0x7F436096, 0x7200464F, 0x76C15BF8, 0x68860BFD, 0x6C47164A, 0x61043093, 0x65C52D24,
            0x119B4BE9, 0x155A565E, 0x18197087, 0x1CD86D30, 0x029F3D35, 0x065E2082, 0x0B1D065B, 0x0FDC1BEC,
            0x3793A651, 0x3352BBE6, 0x3E119D3F, 0x3AD08088, 0x2497D08D, 0x2056CD3A, 0x2D15EBE3, 0x29D4F654,
            0xC5A92679, 0xC1683BCE, 0xCC2B1D17, 0xC8EA00A0, 0xD6AD50A5, 0xD26C4D12, 0xDF2F6BCB, 0xDBEE767C,
            0xE3A1CBC1, 0xE760D676, 0xEA23F0AF, 0xEEE2ED18, 0xF0A5BD1D, 0xF464A0AA, 0xF9278673, 0xFDE69BC4,
            0x89B8FD09, 0x8D79E0BE, 0x803AC667, 0x84FBDBD0, 0x9ABC8BD5, 0x9E7D9662, 0x933EB0BB, 0x97FFAD0C,
            0xAFB010B1, 0xAB710D06, 0xA6322BDF, 0xA2F33668, 0xBCB4666D, 0xB8757BDA, 0xB5365D03, 0xB1F740B4
    };

    /**
     * Four zero bytes fed through crc32 after each packet's data, so the last message bits are
     * shifted fully through the 32-bit register before the result is taken.
     */
    byte[] ZERO_WORD = { 0x00, 0x00, 0x00, 0x00 };

    private Ro900MiProtocol protocol;

    public FirmwareUpgrader(Ro900MiProtocol protocol) {
        LogUtil.log(3, DEBUG, TAG, "FWUpgradeUtils");

        // A null protocol leaves the field null instead of throwing, so each public method later
        // returns false through isProtocolAvailable.
        if (protocol == null) {
            LogUtil.log(0, DEBUG, TAG, "No protocol available!");
            return;
        }

        this.protocol = protocol;
    }

    /**
     * Table-driven CRC: each input byte is XORed with the top byte of the running value to pick a
     * table entry, and that entry is XORed with the value shifted left by one byte. Masking with
     * 0xffffffff after every step keeps the long within 32 bits, and size is read as an unsigned
     * 32-bit count.
     */
    private long fastCrc32(long crc, byte[] buf, int offset, long size) {
        long result = (crc & 0xffffffffL);

        /* Process one byte at a time */
        for (long count = (size & 0xffffffffL); count > 0; count--) {
            result = ((CRC32_TABLE[(int) (((result >> 24) ^ (buf[offset++] & 0xffL)) & 0xffffffffL)] & 0xffffffffL)
                    ^ ((result << 8) & 0xffffffffL)) & 0xffffffffL;
        }

        LogUtil.log(3, DEBUG, TAG, "calculateFastCrc32(): crc=" + String.format("0x%016x", result));

        return result;
    }

    private boolean isProtocolAvailable() {
        LogUtil.log(3, DEBUG, TAG, "checkSerial");

        if (protocol == null) {
            return false;
        }

        return true;
    }

    /**
     * Bit-serial CRC over size bytes from offset, seeded by crc so that calls can be chained. Each
     * data bit, most significant first, is shifted into the low end of the register, and
     * 0x04c11db7 is XORed in whenever bit 31 was set before the shift. Bits above 31 build up in
     * the long but never feed back into the low 32 bits, which are all that callers write out.
     */
    long crc32(long crc, byte[] buf, int offset, long size) {
        for (long count = size; count > 0; count--) {
            byte data = buf[offset++];

            for (int i = 0; i < 8; i++) {
                long result = crc << 1;

                // Bit 7 of data is the next message bit; the shift below brings the following bit
                // into bit 7 for the next of the 8 passes.
                if ((data & 0x80) != 0) {
                    result = (result | 1);
                }

                if ((crc & 0x80000000L) != 0) {
                    result = (result ^ 0x04c11db7L);
                }

                data = (byte) (data << 1);

                crc = result;
            }
        }

        return crc;
    }

    public boolean beginUpgrade() {
        LogUtil.log(3, DEBUG, TAG, "upgradeFWBegin");

        if (!isProtocolAvailable()) {
            return false;
        }

        // 업그레이드 시작 명령
        byte[] command = new byte[8];

        command[0] = 0x01;
        command[1] = 0x00;
        command[2] = 0x00;
        command[3] = (byte)0xf0;

        command[4] = 0x01;
        command[5] = 0x00;
        command[6] = 0x00;
        command[7] = 0x00;

        int retVal = -1;

        if (command.length > 0) {
            // Sent with sendRaw, unlike the other two methods; only a return of 0 counts as
            // success.
            retVal = protocol.sendRaw(command);
        }

        if (retVal != 0) {
            return false;
        }

        return true;
    }

    public boolean endUpgrade() {
        LogUtil.log(3, DEBUG, TAG, "upgradeFWEnd");

        if (!isProtocolAvailable()) {
            return false;
        }

        // 업그레이드 종료 명령
        byte[] command = new byte[8];

        // The first two bytes match the data packet header, with 2 in byte 2 where data packets
        // carry 1.
        command[0] = 0x0d;
        command[1] = (byte)0xf0;
        command[2] = 0x02;
        command[3] = 0x00;

        command[4] = 0x00;
        command[5] = 0x00;
        command[6] = 0x00;
        command[7] = 0x00;

        int retVal = -1;

        if (command.length > 0) {
            // Sent with sendAsync; only a return of 0 counts as success.
            retVal = protocol.sendAsync(command);
        }

        if (retVal != 0) {
            return false;
        }

        return true;
    }

    public boolean upgradeFirmware(String filename) {
        LogUtil.log(3, DEBUG, TAG, "upgradeFW");

        if (!isProtocolAvailable()) {
            return false;
        }

        byte[] data;
		int fileLength;

        try {
            File file = new File(filename);

            // A missing file fails before anything is sent, and open or read errors return false
            // through the catch below.
            if (!file.exists()) {
                return false;
            }

            fileLength = (int) file.length();
            data = new byte[fileLength];

            InputStream is = new FileInputStream(file);
            is.read(data);
            is.close();
        } catch (Exception ex) {
            LogUtil.log(0, DEBUG, TAG, "Exception = " + ex.toString());
            return false;
        }

        // An empty file sends no packets and reports failure.
        if (fileLength <= 0) {
            return false;
        }


        // Only the first 12 header bytes are built here; the CRC and the size word in bytes 12–19
        // are filled per packet.
        byte[] tmpBuf = new byte[HEADER_SIZE-8];

        // Header
        tmpBuf[0] = 0x0d;
        tmpBuf[1] = (byte)0xf0;
        tmpBuf[2] = 0x01;
        tmpBuf[3] = 0x00;
        // Length for a full packet: (44 + 12) / 4 = 14, the same value the loop writes into byte 4
        // again.
        tmpBuf[4] = 14;
        tmpBuf[5] = 0x00;
        tmpBuf[6] = 0x00;
        tmpBuf[7] = 0x00;
        // Bytes 8–11 spell 0x104000 little-endian, matching INITIAL_ADDRESS; the loop rewrites
        // them for each packet.
        tmpBuf[8] = (byte)0x00;
        tmpBuf[9] = 0x40;
        tmpBuf[10] = 0x10;
        tmpBuf[11] = (byte)0x00;

        int retVal = -1;

        int nLength = tmpBuf.length;
        byte[] buf = new byte[BUFFER_SIZE];

        System.arraycopy(tmpBuf, 0, buf, 0, nLength);

        long address = INITIAL_ADDRESS;

        // Packet count rounded up, used only for progress: a 100-byte file gives 2 full packets
        // plus one of 12 bytes, so 3.
        int dumLoop = fileLength / PAYLOAD_SIZE;
        if ((fileLength % PAYLOAD_SIZE) > 0) {
            dumLoop++;
        }

        LogUtil.log(3, DEBUG, TAG, "fileLength=" + fileLength + ", totalLoopCount=" + dumLoop);

        // fileLength counts down the bytes left to send and i counts packets sent, so i *
        // PAYLOAD_SIZE is the offset of the next payload.
        for (int i = 0; fileLength > 0;) {
            int dataSize = fileLength;
            // Only a tail shorter than 44 bytes takes this branch; a file that is an exact
            // multiple of 44 ends on a full packet through the else branch.
            if (fileLength < PAYLOAD_SIZE) {
                fileLength -= dataSize;

                // 마지막 패킷은 남은 데이터 크기에 맞는 버퍼를 사용한다
                byte[] lastBuf = new byte[nLength+dataSize+8];

                // The shorter buffer is 20 + dataSize bytes, and only the 12 prebuilt header bytes
                // are copied, so bytes 12–19 start at zero.
                System.arraycopy(tmpBuf, 0, lastBuf, 0, nLength);

                buf = lastBuf;
            } else {
                dataSize = PAYLOAD_SIZE;
                fileLength -= PAYLOAD_SIZE;
            }

            LogUtil.log(3, DEBUG, TAG, "remainDataSize=" + fileLength + ", payloadSize=" + dataSize);

            // Length of the 12 header bytes plus the payload in 4-byte units, rounded down: 44
            // gives 14 and a 10-byte tail gives 5.
            buf[4] = (byte) (((dataSize + 12) / 4) & 0xff);

            // Address
            buf[8] = (byte) (address & 0x0ffL);
            buf[9] = (byte) ((address >> 8) & 0x0ffL);
            buf[10] = (byte) ((address >> 16) & 0x0ffL);
            buf[11] = (byte) ((address >> 24) & 0x0ffL);

            // Byte 16 holds twice the payload length modulo 4: 0 for a full packet and 4 for a
            // 10-byte tail; bytes 17–19 stay zero.
            buf[16] = (byte) ((dataSize % 4) << 1);

            System.arraycopy(data, i*PAYLOAD_SIZE, buf, 16 + 4, dataSize);

            // The CRC runs over bytes 0–11, then from byte 16 through the end of the payload (size
            // word plus data), then over four zero bytes. Bytes 12–15 are skipped because they
            // receive the result.
            long crc = crc32(
                    crc32(
                            crc32(0, buf, 0, 12),
                            buf,
                            16,
                            dataSize + 4),
                    ZERO_WORD,
                    0,
                    4);

            // Only the low 32 bits of the CRC are stored, least significant byte first.
            buf[12] = (byte) (crc & 0x0ffL);
            buf[13] = (byte) ((crc >> 8) & 0x0ffL);
            buf[14] = (byte) ((crc >> 16) & 0x0ffL);
            buf[15] = (byte) ((crc >> 24) & 0x0ffL);

            // Any nonzero send result stops the transfer at once, without sending an end command.
            retVal = protocol.sendWithDelay(buf);
            if (retVal != 0) {
                return false;
            }

            address = (address + PAYLOAD_SIZE) & ~0L;
            // Progress percentage after this packet, rounded down: with 3 packets the values are
            // 33, 66 and 100.
            int ratio = ++i * 100 / dumLoop;

            // Progress is posted every 12 packets and again at 100 percent, so the 3-packet
            // example posts only 100.
            if ((i % 12 == 0) ||
                    ratio == 100) {
                protocol.postMessage(15, ratio, (Object) null);
            }
        }

        return true;
    }
}
