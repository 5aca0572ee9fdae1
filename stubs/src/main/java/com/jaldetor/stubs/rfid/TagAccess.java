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
            case 0x2F:
                for (StandInTag t : tags) {
                    fujitsu(m, t, out);
                }
                return true;
            default:
                if (cmd < 0x30 || cmd > 0x47 || !CRYPTO.containsKey(cmd)) {
                    return false;
                }
                for (StandInTag t : tags) {
                    crypto(m, cmd, t, out);
                }
                return true;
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

    /** Gen2v2 commands by their 0xF000 value: the opcode the tag answers to. */
    private static final java.util.Map<Integer, Integer> CRYPTO = java.util.Map.ofEntries(
            java.util.Map.entry(0x30, 0xD5), java.util.Map.entry(0x31, 0xD5), java.util.Map.entry(0x3B, 0xD5),
            java.util.Map.entry(0x3C, 0xD7), java.util.Map.entry(0x3D, 0xD6), java.util.Map.entry(0x3E, 0xE202),
            java.util.Map.entry(0x3F, 0xE203), java.util.Map.entry(0x40, 0xE203), java.util.Map.entry(0x41, 0xE200),
            java.util.Map.entry(0x42, 0xD3), java.util.Map.entry(0x43, 0xE201), java.util.Map.entry(0x44, 0xE204),
            java.util.Map.entry(0x45, 0xE204), java.util.Map.entry(0x46, 0xE205), java.util.Map.entry(0x47, 0xD2));

    /**
     * Gen2v2 crypto on a tag: a response is AES-128 (ECB) of the message under the tag's key 0,
     * kept as the tag's response buffer; KeyUpdate stores a key; the privilege and file commands
     * answer the parameter word they set (0xE50..0xE53) once the access password (0xA06) is right.
     * A tag without key 0 answers tag error 5 (crypto suite error).
     */
    private static void crypto(RfidModuleStandIn m, int cmd, StandInTag t, ByteArrayOutputStream out) {
        int op = CRYPTO.get(cmd);
        int password = m.reg(0x0A06);
        boolean guarded = cmd >= 0x3F && cmd <= 0x46 && cmd != 0x42 && cmd != 0x43;
        if (guarded && password != 0 && password != t.accessPassword()) {
            reply(m, out, op, 0, 4, 0, new byte[0]);
            return;
        }
        byte[] data;
        switch (cmd) {
            case 0x30: case 0x31: case 0x3B: case 0x3C: case 0x3D: {
                boolean auth = cmd == 0x30 || cmd == 0x31 || cmd == 0x3B;
                byte[] message = words(m, auth ? 0x0E0F : 0x0E19, m.reg(auth ? 0x0E0D : 0x0E17));
                if (cmd == 0x31) {
                    // TAM2 adds the memory profile the host chose (bank, word pointer, words).
                    int bank = m.reg(0x0A02), ptr = m.reg(0x0A03), count = m.reg(0x0A04);
                    if (t.check(bank, ptr, count, false, true) == 0) {
                        byte[] mem = t.read(bank, ptr, count);
                        message = java.util.Arrays.copyOf(message, message.length + mem.length);
                        System.arraycopy(mem, 0, message, message.length - mem.length, mem.length);
                    }
                }
                data = aes(t.keys.get(0), message);
                if (data == null) {
                    reply(m, out, op, 5, 0, 0, new byte[0]);
                    return;
                }
                t.responseBuffer = data;
                break;
            }
            case 0x3E: {
                byte[] key = words(m, 0x0E19, m.reg(0x0E17));
                t.keys.put(m.reg(0x0E54), key);
                data = new byte[]{0, (byte) m.reg(0x0E54)};
                break;
            }
            case 0x3F: case 0x40:
                if (cmd == 0x40) {
                    t.privilege = m.reg(0x0E50) & 0xffff;
                }
                data = new byte[]{(byte) (t.privilege >> 8), (byte) t.privilege};
                break;
            case 0x47: {
                int offset = m.reg(0x0E22), bits = m.reg(0x0E21);
                data = new byte[(bits + 7) / 8];
                for (int i = 0; i < bits; i++) {
                    int b = offset + i;
                    if (b / 8 < t.responseBuffer.length && ((t.responseBuffer[b / 8] >> (7 - b % 8)) & 1) != 0) {
                        data[i / 8] |= (byte) (0x80 >> (i % 8));
                    }
                }
                break;
            }
            default: {
                int word = m.reg(cmd == 0x41 ? 0x0E51 : cmd == 0x46 ? 0x0E53 : 0x0E52);
                data = new byte[]{(byte) (word >> 8), (byte) word};
                break;
            }
        }
        reply(m, out, op, 0, 0, 0, data);
    }

    /**
     * The FRAM tag vendor commands (0xF000 = 0x2F, subcommand in 0x0A1A): 0xE001 change word
     * lock, 0xE002 change block lock (mask and action in 0x0A09), 0xE004 change area or block group
     * password, 0xE007/0xE008/0xE009 area read/write locks are kept by the tag as the values set
     * (0x0A03 address, 0x0A09 value); 0xE003 reads a block's lock word back (answered as a read, 0xC2); 0xE005 burst
     * write and 0xE006 burst erase change its user memory (0x0A03 word, 0x0A04 words, data two
     * words a register from 0x0A09). A tag without user memory there answers tag error 3.
     */
    private static void fujitsu(RfidModuleStandIn m, StandInTag t, ByteArrayOutputStream out) {
        int sub = m.reg(0x0A1A), address = m.reg(0x0A03), count = m.reg(0x0A04);
        byte[] data = new byte[0];
        int error = 0;
        switch (sub) {
            case 0xE003: {
                int word = t.vendorState.getOrDefault(0xE002 << 16 | address, 0);
                data = new byte[]{(byte) (word >> 8), (byte) word};
                reply(m, out, READ, 0, 0, 0, data);
                return;
            }
            case 0xE005:
            case 0xE006: {
                int[] words = new int[count];
                for (int i = 0; sub == 0xE005 && i < count; i++) {
                    int r = m.reg(0x0A09 + i / 2);
                    words[i] = (i % 2 == 0 ? r >>> 16 : r) & 0xffff;
                }
                error = t.check(3, address, count, true, true);
                if (error == 0) {
                    t.write(3, address, words);
                }
                break;
            }
            case 0xE002: {
                // Block lock: mask in the high half of 0x0A09, action in its low half.
                int key = 0xE002 << 16 | address, payload = m.reg(0x0A09);
                int mask = payload >>> 16, action = payload & 0xffff;
                t.vendorState.put(key, (t.vendorState.getOrDefault(key, 0) & ~mask) | (action & mask));
                break;
            }
            default:
                t.vendorState.put(sub << 16 | address, m.reg(0x0A09));
                break;
        }
        reply(m, out, 0xE0, error, 0, 0, data);
    }

    /** The message a host left in 32-bit registers from first on, high byte first, bits long. */
    private static byte[] words(RfidModuleStandIn m, int first, int bits) {
        byte[] b = new byte[(bits + 7) / 8];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) (m.reg(first + i / 4) >> (24 - 8 * (i % 4)));
        }
        return b;
    }

    private static byte[] aes(byte[] key, byte[] message) {
        if (key == null || key.length != 16) {
            return null;
        }
        try {
            javax.crypto.Cipher c = javax.crypto.Cipher.getInstance("AES/ECB/NoPadding");
            c.init(javax.crypto.Cipher.ENCRYPT_MODE, new javax.crypto.spec.SecretKeySpec(key, "AES"));
            return c.doFinal(java.util.Arrays.copyOf(message, Math.max(16, (message.length + 15) / 16 * 16)));
        } catch (java.security.GeneralSecurityException e) {
            return null;
        }
    }

    /** A tag access packet: flags bit 1 tag error, bit 0 MAC access error. */
    static void reply(RfidModuleStandIn m, ByteArrayOutputStream out, int code, int tagError, int macError,
                              int written, byte[] data) {
        byte[] body = new byte[12 + data.length];
        System.arraycopy(RfidModuleStandIn.le(m.millis()), 0, body, 0, 4);
        // A one-byte opcode stands in byte 12; a two-byte one leaves it 0 and stands in bytes 18-19.
        body[4] = (byte) (code > 0xff ? 0 : code);
        body[10] = (byte) (code > 0xff ? code : 0);
        body[11] = (byte) (code > 0xff ? code >> 8 : 0);
        body[5] = (byte) tagError;
        body[6] = (byte) macError;
        body[7] = (byte) (macError >> 8);
        body[8] = (byte) written;
        body[9] = (byte) (written >> 8);
        System.arraycopy(data, 0, body, 12, data.length);
        RfidModuleStandIn.packet(out, (tagError != 0 ? 2 : 0) | (macError != 0 ? 1 : 0), 6, body);
    }
}
