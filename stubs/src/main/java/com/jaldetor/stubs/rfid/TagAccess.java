package com.jaldetor.stubs.rfid;

import java.io.ByteArrayOutputStream;
import java.util.List;

/**
 * Part of the RFID module stand-in (RfidModuleStandIn): carries out the Gen2 tag access
 * commands written to 0xF000 on the tags taking part, with the parameters the host left in the
 * access registers (0x0A02 bank, 0x0A03 word pointer, 0x0A04 word count, 0x0A05 lock payload,
 * 0x0A06 access password, 0x0A07 kill password, 0x0A09.. data, 0x0A1A lock select), and answers
 * one tag access packet per tag. MAC access error codes: 3 no tag reply, 4 wrong password,
 * 5 zero kill password; tag (backscatter) error codes: 3 memory overrun, 4 memory locked.
 */
final class TagAccess {

    private static final int READ = 0xC2, WRITE = 0xC3, KILL = 0xC4, LOCK = 0xC5, BLOCK_WRITE = 0xC7,
            BLOCK_ERASE = 0xC8, BLOCK_PERMALOCK = 0xC9;

    private TagAccess() {
    }

    /** Returns false when cmd is no tag access command (the module then only begins and ends it). */
    static boolean run(RfidModuleStandIn m, int cmd, List<StandInTag> tags, ByteArrayOutputStream out) {
        int code;
        switch (cmd) {
            case 16: code = READ; break;
            case 17: code = WRITE; break;
            case 18: code = LOCK; break;
            case 19: code = KILL; break;
            case 30: code = BLOCK_ERASE; break;
            case 31: code = BLOCK_WRITE; break;
            case 46: case 57: case 58: code = BLOCK_PERMALOCK; break;
            default: return false;
        }
        for (StandInTag t : tags) {
            access(m, cmd, code, t, out);
        }
        return true;
    }

    private static void access(RfidModuleStandIn m, int cmd, int code, StandInTag t, ByteArrayOutputStream out) {
        int bank = m.reg(0x0A02), offset = m.reg(0x0A03), count = m.reg(0x0A04);
        int password = m.reg(0x0A06);
        if (password != 0 && password != t.accessPassword()) {
            reply(m, out, code, 0, 4, 0, new byte[0]);
            return;
        }
        boolean secured = t.accessPassword() == 0 || password != 0;
        int error;
        byte[] data = new byte[0];
        int written = 0;
        switch (code) {
            case READ:
                if (count == 0 && bank >= 0 && bank <= 3) {
                    count = Math.max(0, t.banks[bank].length / 2 - offset);
                }
                error = t.check(bank, offset, count, false, secured);
                if (error == 0) {
                    data = t.read(bank, offset, count);
                }
                break;
            case WRITE:
            case BLOCK_WRITE:
            case BLOCK_ERASE: {
                int[] words = new int[count];
                for (int i = 0; i < count; i++) {
                    if (code == WRITE) {
                        words[i] = m.reg(0x0A09 + i) & 0xffff;
                    } else if (code == BLOCK_WRITE) {
                        int r = m.reg(0x0A09 + i / 2);
                        words[i] = (i % 2 == 0 ? r >>> 16 : r) & 0xffff;
                    }
                }
                error = t.check(bank, offset, count, true, secured);
                if (error == 0) {
                    t.write(bank, offset, words);
                    written = count;
                }
                break;
            }
            case LOCK:
                if (!secured) {
                    reply(m, out, code, 0, 3, 0, data);
                    return;
                }
                error = t.lock(m.reg(0x0A05));
                break;
            case KILL: {
                int kill = m.reg(0x0A07);
                if (t.killPassword() == 0 || kill != t.killPassword()) {
                    reply(m, out, code, 0, t.killPassword() == 0 ? 5 : 4, 0, data);
                    return;
                }
                m.remove(t);
                error = 0;
                break;
            }
            default: {
                // Block permalock on the user bank: offset and count in units of 16 blocks (words).
                boolean set = cmd == 58 || (cmd == 46 && m.reg(0x0A1A) == 0x31);
                if (bank != 3 || (offset + count) * 16 > t.permalocked.length) {
                    error = 3;
                } else if (set && !secured) {
                    reply(m, out, code, 0, 3, 0, data);
                    return;
                } else {
                    error = 0;
                    data = new byte[count * 2];
                    for (int j = 0; j < count; j++) {
                        int r = m.reg(0x0A09 + j / 2);
                        int maskWord = (j % 2 == 0 ? r >>> 16 : r) & 0xffff;
                        for (int b = 0; b < 16; b++) {
                            int block = (offset + j) * 16 + b;
                            if (set && (maskWord & (0x8000 >> b)) != 0) {
                                t.permalocked[block] = true;
                            }
                            if (t.permalocked[block]) {
                                data[2 * j + b / 8] |= (byte) (0x80 >> (b % 8));
                            }
                        }
                    }
                    if (set) {
                        data = new byte[0];
                    }
                }
                break;
            }
        }
        reply(m, out, code, error, 0, written, error == 0 ? data : new byte[0]);
    }

    /** A tag access packet: flags bit 1 tag error, bit 0 MAC access error. */
    private static void reply(RfidModuleStandIn m, ByteArrayOutputStream out, int code, int tagError, int macError,
                              int written, byte[] data) {
        byte[] body = new byte[12 + data.length];
        System.arraycopy(RfidModuleStandIn.le(m.millis()), 0, body, 0, 4);
        body[4] = (byte) code;
        body[5] = (byte) tagError;
        body[6] = (byte) macError;
        body[7] = (byte) (macError >> 8);
        body[8] = (byte) written;
        body[9] = (byte) (written >> 8);
        System.arraycopy(data, 0, body, 12, data.length);
        RfidModuleStandIn.packet(out, (tagError != 0 ? 2 : 0) | (macError != 0 ? 1 : 0), 6, body);
    }
}
