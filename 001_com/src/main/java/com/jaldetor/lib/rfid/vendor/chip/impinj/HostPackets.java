/*
 * Decodes the little-endian binary packets a reader chip sends to the host into typed Java
 * objects, and builds the few byte arrays the host sends for non-volatile memory and register
 * access. Most decoders start with Packet.parseHeader, which checks the 8-byte common header and
 * yields version, flags, type and a payload length counted in 32-bit words. Each subclass's static
 * parse then matches that type against one PacketType constant, checks the length against its own
 * layout, and reads its fields at fixed byte offsets from byte 8. RegisterAccess, ControlResponse
 * and NvMemHeader/NvMemStatus recognise their own marker bytes instead of the common header.
 * Parsers signal rejection by returning null, logging through LogUtil when the minimum size is met
 * but the header, type or length is wrong. The NV memory builders at the end write either into a
 * fresh array or into one shared 8-byte buffer, so a shared-buffer result has to be used before
 * the next such call.
 */
package com.jaldetor.lib.rfid.vendor.chip.impinj;

import com.jaldetor.lib.util.ArrayUtil;
import com.jaldetor.lib.util.LogUtil;

import java.util.Locale;

/**
 * Holds only static nested types, constants and static methods; the one piece of mutable state is
 * SHARED_BUFFER near the end, which the three NV memory command builders reuse.
 */
public class HostPackets {
    private static final String LOG_TAG = HostPackets.class.getSimpleName();
    /**
     * Handed to every LogUtil.log call in this class together with LOG_TAG, so all the rejection
     * messages below share this one setting.
     */
    private static final boolean LOG_ENABLED = true;

    /**
     * Numeric values of the 16-bit type field that Packet.parseHeader reads little-endian from
     * header bytes 2 and 3. Each Packet subclass parser accepts exactly one of these and logs the
     * received value when it differs, so a new packet kind needs both a constant here and a
     * matching check in its parser.
     */
    public static class PacketType {
        public static final int TYPE_COMMAND_BEGIN  = 0;
        public static final int TYPE_COMMAND_END = 1;
        public static final int TYPE_ANTENNA_CYCLE_BEGIN = 2;
        public static final int TYPE_ANTENNA_BEGIN = 3;
        public static final int TYPE_INVENTORY_ROUND_BEGIN = 4;
        public static final int TYPE_INVENTORY_18K6C = 5;
        public static final int TYPE_TAG_ACCESS_18K6C = 6;
        public static final int TYPE_ANTENNA_CYCLE_END = 7;
        public static final int TYPE_ANTENNA_END = 8;
        public static final int TYPE_INVENTORY_ROUND_END = 9;
        public static final int TYPE_INVENTORY_CYCLE_BEGIN = 10;
        public static final int TYPE_INVENTORY_CYCLE_END = 11;
        public static final int TYPE_CARRIER_INFO = 12;
        public static final int TYPE_COMMAND_ACTIVE = 14;
        public static final int TYPE_INVENTORY_18K6B = 15;
        public static final int TYPE_TAG_ACCESS_18K6B = 16;
        public static final int TYPE_TAG_ON_ACCESS_STATUS = 17;
        public static final int TYPE_RESERVED_18 = 18;
        public static final int TYPE_RESERVED_19 = 19;

        /**
         * Values from 0x1000 upward still fit the 16-bit type field; 0x1004, for example, arrives
         * as byte 0x04 at position 2 and 0x10 at position 3.
         */
        public static final int TYPE_INVENTORY_ROUND_BEGIN_DIAGS = 0x1004;
        public static final int TYPE_INVENTORY_ROUND_END_DIAGS = 0x1005;
        public static final int TYPE_INVENTORY_18K6C_DIAGS = 0x1006;
        public static final int TYPE_INVENTORY_CYCLE_END_DIAGS = 0x1008;
        public static final int TYPE_SJC_SCANRESULT = 0x1009;
        public static final int TYPE_TX_RANDOM_DATA_STATUS = 0x100A;
        public static final int TYPE_CSM_PROTSCHED_SM_STATUS = 0x100B;
        public static final int TYPE_CSM_PROTSCHED_LBT_STATUS = 0x100C;

        /**
         * TYPE_NVMEMUPDCFG (0x300B), for example, must appear in a header as bytes 0x0B, 0x30 for
         * NvMemUpdateConfig.parse to accept it.
         */
        public static final int TYPE_NONCRITICAL_FAULT = 0x2000;
        public static final int TYPE_TEST_PATTERN_ZZS = 0x3000;
        public static final int TYPE_TEST_PATTERN_FFS = 0x3001;
        public static final int TYPE_TEST_PATTERN_W1S = 0x3002;
        public static final int TYPE_TEST_PATTERN_W0S = 0x3003;
        public static final int TYPE_TEST_PATTERN_BND = 0x3004;
        public static final int TYPE_MBP_READ_REG = 0x3005;
        public static final int TYPE_GPIO_READ = 0x3006;
        public static final int TYPE_OEMCFG_READ = 0x3007;
        public static final int TYPE_ENG_RSSI = 0x3008;
        public static final int TYPE_ENG_INVSTATS = 0x3009;
        public static final int TYPE_ENG_BERTESTRESULT = 0x300A;
        public static final int TYPE_NVMEMUPDCFG = 0x300B;
        public static final int TYPE_LPROF_READ_REG = 0x300C;
        public static final int TYPE_ENG_XY = 0x300E;

        public static final int TYPE_DEBUG = 0x4000;
    }

    /**
     * Decoded form of an 8-byte register record that does not use the common header: a 16-bit
     * address in bytes 2-3 and a 32-bit value in bytes 4-7, both little-endian, with bytes 0 and 1
     * required to be zero. This is the same byte layout that buildNvMemAddressCommand writes.
     */
    public static class RegisterAccess {
        /**
         * Second reading of the same four bytes that hold regValue: a 4-bit type and 2-bit access
         * type packed into the first byte, a bank size byte, and a 16-bit selector offset. It is
         * produced only when bit 4 of packet byte 3 is set.
         */
        public static class RegInfo {
            public int regType;
            public int regAccessType;
            public int bankSize;
            public int selectorOffset;

            public String describe() {
                return "regType: " + regType + " regAccessType: " + regAccessType
                        + " bankSize: " + bankSize + " selectorOffset: " + selectorOffset;
            }

            /**
             * Reads the four bytes starting at offset and returns null when the array is null,
             * shorter than offset + 4, or bit 4 of byte 3 is clear. That flag is read from
             * absolute index 3, not relative to offset, so the array must start at the record's
             * first byte; RegisterAccess.parse passes offset 4, which puts the flag in the address
             * high byte.
             */
            public static RegInfo parse(byte[] packet, int offset) {
                if (packet != null && packet.length >= offset + 4 && ((packet[3] >> 4) & 0x01) != 0) {
                    RegInfo regInfo = new RegInfo();

                    // Low nibble only; bits 4 and 5 of this byte are not stored anywhere. Example:
                    // byte 0xC7 gives regType 7, and on the next line the signed shift followed by
                    // & 0x03 gives regAccessType 3.
                    regInfo.regType = packet[offset] & 0x0F;
                    regInfo.regAccessType = (packet[offset] >> 6) & 0x03;
                    // Taken as a signed byte without a 0xFF mask, so bank sizes from 0x80 upward
                    // come out negative (0x80 gives -128).
                    regInfo.bankSize = packet[offset + 1];
                    // Little-endian 16-bit value from the last two bytes of the four; bytes 0x34,
                    // 0x12 give 0x1234, that is 4660.
                    regInfo.selectorOffset = ((packet[offset + 3] & 0xFF) << 8) + (packet[offset + 2] & 0xFF);

                    return regInfo;
                }
                return null;
            }
        }

        public int regAddress;
        public int regValue;
        /**
         * Null unless RegInfo.parse found the flag bit; describe() then leaves out the bracketed
         * part.
         */
        public RegInfo regInfo;

        /**
         * The address prints as four hex digits and the value as eight; a negative regValue prints
         * as its 32-bit two's-complement pattern, because %X formats an int that way.
         */
        public String describe() {
            return "regAddress: " + String.format(Locale.US, "0x%04X", regAddress)
                    + " regValue: " + String.format(Locale.US, "0x%08X", regValue)
                    + ((regInfo != null) ? " regInfo: [" + regInfo.describe() + "]" : "");
        }

        /**
         * Fixed at 8 because parse accepts only arrays of exactly that length.
         */
        public int getSize() {  return 8; }

        /**
         * Returns null for null input, any length other than exactly 8, or nonzero bytes 0 and 1;
         * unlike the Packet subclass parsers it logs nothing on rejection.
         */
        public static RegisterAccess parse(byte[] packet) {
            RegisterAccess regAccess = null;

            if (packet != null && packet.length == 8 && packet[0] == 0x00 && packet[1] == 0x00) {
                regAccess = new RegisterAccess();

                // Example: bytes 2 and 3 equal to 0x05, 0x1A give regAddress 0x1A05. The 0x10 bit
                // of that high byte is also the bit RegInfo.parse tests.
                regAccess.regAddress = ((packet[3] & 0xFF) << 8) + (packet[2] & 0xFF);
                // Masking each byte with 0xFF before shifting stops sign extension; bytes 4..7 =
                // 0x78, 0x56, 0x34, 0x12 give 0x12345678. When byte 7 is 0x80 or more the result
                // is a negative Java int.
                regAccess.regValue
                        = ((packet[7] & 0xFF) << 24)
                        + ((packet[6] & 0xFF) << 16)
                        + ((packet[5] & 0xFF) << 8)
                        + (packet[4] & 0xFF);

                // Bytes 4..7 are decoded a second time as RegInfo, so regValue and regInfo
                // describe one word in two ways; regInfo stays null when bit 4 of byte 3 is clear.
                regAccess.regInfo = RegInfo.parse(packet, 4);
            }

            return regAccess;
        }
    }

    /**
     * Common 8-byte header and base class of the typed packets below. Subclasses receive these
     * four fields through the copy constructor. getSize() here is the header size, and subclasses
     * override it with the header plus their payload bytes.
     */
    public static class Packet {
        public int version;
        /**
         * Set from header byte 1 as a signed byte, so flag bytes of 0x80 and above are stored
         * negative (0xC0 becomes -64). Subclasses extract bits with shifts and masks, which still
         * give the right values: (-64 >> 6) & 0x03 is 3.
         */
        public int flags;
        public int type;
        /**
         * Payload length in 32-bit words, not counting the 8-byte header, so the whole packet
         * spans 8 + length * 4 bytes.
         */
        public int length;

        /**
         * Used by parseHeader with raw header values; no range or consistency checks are made.
         */
        public Packet(int version, int flags, int type, int length) {
            this.version = version;
            this.flags = flags;
            this.type = type;
            this.length = length;
        }

        /**
         * Copies all four header fields from src, or zeroes them when src is null. The no-argument
         * constructors of the tag access classes rely on the null case and fill in the fields
         * afterwards.
         */
        public Packet(Packet src) {
            if (src != null) {
                version = src.version;
                flags = src.flags;
                type = src.type;
                length = src.length;
            } else {
                version = 0;
                flags = 0;
                type = 0;
                length = 0;
            }
        }

        /**
         * Subclasses that override describe() put this text first and append their own fields.
         */
        public String describe() {
            return "version: " + version
                    + " flags: " + String.format(Locale.US, "0x%02X", flags)
                    + " type: " + type
                    + " length: " + length + " word(s)";
        }

        /**
         * Header size only; subclasses that carry a payload override this with 8 plus their
         * payload bytes.
         */
        public int getSize() {  return 8; }

        /**
         * Returns null unless the array has at least 8 bytes, byte 0 equals 1 and bytes 6 and 7
         * are zero. It does not check that the payload promised by the length field is present;
         * each subclass parser does that. Example: 01 00 05 00 09 00 00 00 yields version 1, flags
         * 0, type 5 (TYPE_INVENTORY_18K6C) and length 9 words, a 44-byte packet.
         */
        public static Packet parseHeader(byte[] packet) {
            Packet result = null;

            if (packet != null
                    && packet.length >= 8
                    && packet[0] == 0x01
                    && packet[6] == 0
                    && packet[7] == 0) {
                // version and flags are passed as raw signed bytes, while type and length are each
                // built little-endian from two masked bytes and so range from 0 to 65535.
                result = new Packet(packet[0], packet[1],
                        ((packet[3] & 0xFF) << 8) + (packet[2] & 0xFF),
                        ((packet[5] & 0xFF) << 8) + (packet[4] & 0xFF));
            }

            return result;
        }
    }

    /**
     * Eight-byte control reply recognised by fixed marker bytes instead of the common header. type
     * keeps the byte at offset + 1, and success records whether the byte at offset + 6 was 0xBF
     * rather than 0xBE.
     */
    public static class ControlResponse {
        public int type;
        public boolean success;

        public String describe() {
            return "type: " + type + " result: " + (success ? "success" : "fail");
        }

        public int getSize() { return 8; }

        /**
         * Same as parseAt with offset 0.
         */
        public static ControlResponse parse(byte[] packet) {
            return parseAt(packet, 0);
        }

        /**
         * Lets the caller check for a reply inside a larger buffer without copying. It returns
         * null without logging when the array is null, fewer than 8 bytes remain after offset, or
         * the anchors (0x40 at offset, 0xBF at offset + 2 and offset + 4) do not match. It returns
         * null with a log line when the anchors match but the type and filler bytes form no known
         * combination.
         */
        public static ControlResponse parseAt(byte[] packet, int offset) {
            // Literals above 0x7F need the (byte) cast because array elements are signed; without
            // it, packet[offset + 2] == 0xBF would compare against 191 and could never be true.
            if (packet != null
                    && packet.length - offset >= 8
                    && packet[offset] == 0x40 && packet[offset + 2] == (byte) 0xBF && packet[offset + 4] == (byte) 0xBF) {
                ControlResponse response = null;

                // Accepted combinations are type 0x02 or 0x07 with 0xFD at offsets 3, 5 and 7, or
                // type 0x03 with 0xFC there, and in each case 0xBF or 0xBE at offset 6. Example:
                // 40 02 BF FD BF FD BE FD parses as type 2 with success false.
                if (((packet[offset + 1] == 0x02 && packet[offset + 3] == (byte) 0xFD && packet[offset + 5] == (byte) 0xFD && packet[offset + 7] == (byte) 0xFD)
                        || (packet[offset + 1] == 0x03 && packet[offset + 3] == (byte) 0xFC && packet[offset + 5] == (byte) 0xFC && packet[offset + 7] == (byte) 0xFC)
                        || (packet[offset + 1] == 0x07 && packet[offset + 3] == (byte) 0xFD && packet[offset + 5] == (byte) 0xFD && packet[offset + 7] == (byte) 0xFD))
                        && (packet[offset + 6] == (byte) 0xBF || packet[offset + 6] == (byte) 0xBE)) {
                    response = new ControlResponse();
                    response.type = packet[offset + 1];
                    // The condition above has already narrowed offset + 6 to 0xBF or 0xBE, so
                    // false here means 0xBE.
                    response.success = (packet[offset + 6] == (byte) 0xBF);
                } else {
                    // The labels say packet[1], packet[3] and so on, but the values printed are
                    // read relative to offset.
                    LogUtil.log(4, LOG_ENABLED, LOG_TAG, "Unknown control response ."
                            + " packet[1]=" + String.format(Locale.US, "0x%02X", packet[offset + 1])
                            + " packet[3]=" + String.format(Locale.US, "0x%02X", packet[offset + 3])
                            + " packet[5]=" + String.format(Locale.US, "0x%02X", packet[offset + 5])
                            + " packet[7]=" + String.format(Locale.US, "0x%02X", packet[offset + 7]));
                }

                return response;
            }

            return null;
        }
    }

    /**
     * Eight-byte header of NV memory packets, marked by bytes 0x0D, 0xF0 where the common header
     * has 0x01. command and length are 16-bit little-endian values from bytes 2-3 and 4-5, with
     * length counted in 32-bit words after the header. buildHostPacket writes headers in this same
     * layout.
     */
    public static class NvMemHeader {
        public int command;
        public int length;

        public NvMemHeader(int command, int length) {
            this.command = command;
            this.length = length;
        }

        /**
         * Needs a non-null src; there is no null branch as in Packet's copy constructor, so
         * passing null throws NullPointerException.
         */
        public NvMemHeader(NvMemHeader src) {
            command = src.command;
            length = src.length;
        }

        public String describe() {
            return " command: " + command
                    + " length: " + length + " word(s)";
        }

        public int getSize() { return 8; }

        /**
         * Returns null for null input, fewer than 8 bytes, wrong marker bytes or nonzero bytes 6
         * and 7; the payload length is not checked here. Example: 0D F0 02 00 02 00 00 00 gives
         * command 2 and length 2, which is exactly the array buildHostPacket returns for
         * NV_CMD_READ.
         */
        public static NvMemHeader parse(byte[] packet) {
            NvMemHeader header = null;

            // (byte) 0xF0 is needed for the signed comparison, while 0x0D is below 0x80 and
            // compares as is.
            if (packet != null
                    && packet.length >= 8
                    && packet[0] == 0x0D
                    && packet[1] == (byte) 0xF0
                    && packet[6] == 0
                    && packet[7] == 0) {
                header = new NvMemHeader(((packet[3] & 0xFF) << 8) + (packet[2] & 0xFF),
                        ((packet[5] & 0xFF) << 8) + (packet[4] & 0xFF));
            }

            return header;
        }
    }

    /**
     * NV memory reply whose header command is 0, followed by a 32-bit responseCommand in bytes
     * 8-11 and a 32-bit status in bytes 12-15.
     */
    public static class NvMemStatus extends NvMemHeader {
        public int responseCommand;
        public int status;

        public NvMemStatus(NvMemHeader src, int responseCommand, int status) {
            super(src);
            this.responseCommand = responseCommand;
            this.status = status;
        }

        @Override
        public String describe() {
            return super.describe()
                    + " responseCommand: " + responseCommand
                    + " status: " + status;
        }

        @Override
        public int getSize() { return 8; }

        /**
         * Leaves header validation to NvMemHeader.parse, then requires command 0 and at least 8 +
         * length * 4 bytes; when these fail it logs the first failing cause in that order. Null
         * input or arrays shorter than 8 bytes return null with no log line.
         */
        public static NvMemStatus parseNvStatus(byte[] packet) {
            NvMemStatus status = null;

            if (packet != null && packet.length >= 8) {
                NvMemHeader header = NvMemHeader.parse(packet);
                // header.getSize() is the base 8 here, so the test is packet.length >= 8 + length
                // * 4; with length 2 that means 16 bytes, enough for both fields read below.
                if (header != null && header.command == 0
                        && packet.length >= header.getSize() + header.length * 4) {
                    status = new NvMemStatus(header,
                            ((packet[11] & 0xFF) << 24) + ((packet[10] & 0xFF) << 16) + ((packet[9] & 0xFF) << 8) + (packet[8] & 0xFF),
                            ((packet[15] & 0xFF) << 24) + ((packet[14] & 0xFF) << 16) + ((packet[13] & 0xFF) << 8) + (packet[12] & 0xFF));
                } else {
                    if (header == null) {
                        LogUtil.log(4, LOG_ENABLED, LOG_TAG, "Invalid host packet NV memory common header!");
                    } else if (header.command != 0) {
                        LogUtil.log(4, LOG_ENABLED, LOG_TAG, "The command of NV memory packet is not NVMEMUPD_CMD_STATUS! . " + header.command);
                    } else {
                        // The second number is the count of whole payload words actually present:
                        // a 14-byte array reports (14 - 8) >> 2 = 1.
                        LogUtil.log(4, LOG_ENABLED, LOG_TAG, "Invalid NV memory status packet length(should be " + header.length + ")! . " + ((packet.length - 8) >> 2));
                    }
                }
            }

            return status;
        }
    }

    /**
     * Type 0 packet with a 2-word payload: command in bytes 8-11 and msCtr in bytes 12-15, both
     * little-endian 32-bit values. Bit 0 of the header flags is exposed separately as bit0Set.
     */
    public static class CommandBegin extends Packet {
        public boolean bit0Set;
        public int command;
        public int msCtr;

        public CommandBegin(Packet src, int command, int msCtr) {
            super(src);
            // Reads src.flags rather than the copied field, so src must not be null here even
            // though the Packet copy constructor accepts null.
            bit0Set = ((src.flags & 0x01) != 0);
            this.command = command;
            this.msCtr = msCtr;
        }

        @Override
        public String describe() {
            return super.describe()
                    + " command: " + String.format(Locale.US, "0x%08X", command)
                    + " msCtr: " + msCtr + " ms";
        }

        /**
         * 8 header bytes plus the 2 payload words that parse requires.
         */
        @Override
        public int getSize() { return 16; }

        /**
         * Needs at least 16 bytes before looking at the header, then type TYPE_COMMAND_BEGIN and a
         * length of exactly 2 words. Example: bytes 8..15 = 01 00 00 F0 E8 03 00 00 give command
         * 0xF0000001 and msCtr 1000.
         */
        public static CommandBegin parse(byte[] packet) {
            CommandBegin commandBegin = null;

            if (packet != null && packet.length >= 16) {
                Packet commonPacket = parseHeader(packet);
                if (commonPacket != null && commonPacket.type == PacketType.TYPE_COMMAND_BEGIN
                        && commonPacket.length == 2) {
                    commandBegin = new CommandBegin(commonPacket,
                            ((packet[11] & 0xFF) << 24) + ((packet[10] & 0xFF) << 16) + ((packet[9] & 0xFF) << 8) + (packet[8] & 0xFF),
                            ((packet[15] & 0xFF) << 24) + ((packet[14] & 0xFF) << 16) + ((packet[13] & 0xFF) << 8) + (packet[12] & 0xFF));
                } else {
                    // Failures are reported in a fixed order: unparseable header, then wrong type,
                    // then wrong length, so each log line names only the first check that failed.
                    // Every Packet subclass parser below keeps this same order.
                    if (commonPacket == null) {
                        LogUtil.log(4, LOG_ENABLED, LOG_TAG, "Invalid host packet common header!");
                    } else if (commonPacket.type != PacketType.TYPE_COMMAND_BEGIN) {
                        LogUtil.log(4, LOG_ENABLED, LOG_TAG, "The packet type is not RFID_PACKET_TYPE_COMMAND_BEGIN! . " + commonPacket.type);
                    } else {
                        LogUtil.log(4, LOG_ENABLED, LOG_TAG, "Invalid command begin packet length(should be 2)! . " + commonPacket.length);
                    }
                }
            }

            return commandBegin;
        }
    }

    /**
     * Type 1 packet of the same 16-byte size as CommandBegin, with msCtr in bytes 8-11 and a
     * 32-bit status in bytes 12-15. The field order is the reverse of CommandBegin, where msCtr
     * comes second.
     */
    public static class CommandEnd extends Packet {
        public int msCtr;
        public int status;

        public CommandEnd(Packet src, int msCtr, int status) {
            super(src);
            this.msCtr = msCtr;
            this.status = status;
        }

        @Override
        public String describe() {
            return super.describe()
                    + " msCtr: " + msCtr + " ms"
                    + " status: " + String.format(Locale.US, "0x%08X", status);
        }

        @Override
        public int getSize() { return 16; }

        /**
         * Same checks as CommandBegin.parse against TYPE_COMMAND_END; a type 0 packet handed here
         * is logged as a wrong type and yields null.
         */
        public static CommandEnd parse(byte[] packet) {
            CommandEnd commandEnd = null;

            if (packet != null && packet.length >= 16) {
                Packet commonPacket = parseHeader(packet);
                if (commonPacket != null && commonPacket.type == PacketType.TYPE_COMMAND_END
                        && commonPacket.length == 2) {
                    // Bytes 8-11 become msCtr and bytes 12-15 the status, which describe() prints
                    // as eight hex digits.
                    commandEnd = new CommandEnd(commonPacket,
                            ((packet[11] & 0xFF) << 24) + ((packet[10] & 0xFF) << 16) + ((packet[9] & 0xFF) << 8) + (packet[8] & 0xFF),
                            ((packet[15] & 0xFF) << 24) + ((packet[14] & 0xFF) << 16) + ((packet[13] & 0xFF) << 8) + (packet[12] & 0xFF));
                } else {
                    if (commonPacket == null) {
                        LogUtil.log(4, LOG_ENABLED, LOG_TAG, "Invalid host packet common header!");
                    } else if (commonPacket.type != PacketType.TYPE_COMMAND_END) {
                        LogUtil.log(4, LOG_ENABLED, LOG_TAG, "The packet type is not RFID_PACKET_TYPE_COMMAND_END! . " + commonPacket.type);
                    } else {
                        LogUtil.log(4, LOG_ENABLED, LOG_TAG, "Invalid command end packet length(should be 2)! . " + commonPacket.length);
                    }
                }
            }

            return commandEnd;
        }
    }

    /**
     * Type 14 packet carrying only msCtr in bytes 8-11, so the whole packet is 8 header bytes plus
     * one word.
     */
    public static class CommandActive extends Packet {
        public int msCtr;

        public CommandActive(Packet src, int msCtr) {
            super(src);
            this.msCtr = msCtr;
        }

        @Override
        public String describe() {
            return super.describe()
                    + " msCtr: " + msCtr + " ms";
        }

        /**
         * 8 + 1 * 4 bytes.
         */
        @Override
        public int getSize() { return 12; }

        /**
         * Requires at least 12 bytes and a length field of exactly 1. A longer array is still
         * accepted, and bytes after index 11 are ignored, as in the other fixed-length parsers.
         */
        public static CommandActive parse(byte[] packet) {
            CommandActive commandActive = null;

            if (packet != null && packet.length >= 12) {
                Packet commonPacket = parseHeader(packet);
                if (commonPacket != null && commonPacket.type == PacketType.TYPE_COMMAND_ACTIVE
                        && commonPacket.length == 1) {
                    commandActive = new CommandActive(commonPacket,
                            ((packet[11] & 0xFF) << 24) + ((packet[10] & 0xFF) << 16) + ((packet[9] & 0xFF) << 8) + (packet[8] & 0xFF));
                } else {
                    if (commonPacket == null) {
                        LogUtil.log(4, LOG_ENABLED, LOG_TAG, "Invalid host packet common header!");
                    } else if (commonPacket.type != PacketType.TYPE_COMMAND_ACTIVE) {
                        LogUtil.log(4, LOG_ENABLED, LOG_TAG, "The packet type is not RFID_PACKET_TYPE_COMMAND_ACTIVE! . " + commonPacket.type);
                    } else {
                        LogUtil.log(4, LOG_ENABLED, LOG_TAG, "Invalid command active packet length(should be 1)! . " + commonPacket.length);
                    }
                }
            }

            return commandActive;
        }
    }

    /**
     * Header-only packet of type 2: the length field must be 0, no payload is read, and getSize()
     * stays at Packet's 8.
     */
    public static class AntennaCycleBegin extends Packet {
        public AntennaCycleBegin(Packet src) {
            super(src);
        }

        /**
         * Needs only 8 bytes; a header announcing any payload is rejected with a log line even
         * when the payload bytes are present.
         */
        public static AntennaCycleBegin parse(byte[] packet) {
            AntennaCycleBegin cycleBegin = null;

            if (packet != null && packet.length >= 8) {
                Packet commonPacket = parseHeader(packet);
                if (commonPacket != null && commonPacket.type == PacketType.TYPE_ANTENNA_CYCLE_BEGIN
                        && commonPacket.length == 0) {
                    cycleBegin = new AntennaCycleBegin(commonPacket);
                } else {
                    if (commonPacket == null) {
                        LogUtil.log(4, LOG_ENABLED, LOG_TAG, "Invalid host packet common header!");
                    } else if (commonPacket.type != PacketType.TYPE_ANTENNA_CYCLE_BEGIN) {
                        LogUtil.log(4, LOG_ENABLED, LOG_TAG, "The packet type is not RFID_PACKET_TYPE_ANTENNA_CYCLE_BEGIN! . " + commonPacket.type);
                    } else {
                        LogUtil.log(4, LOG_ENABLED, LOG_TAG, "Invalid antenna cycle begin packet length(should be 0)! . " + commonPacket.length);
                    }
                }
            }

            return cycleBegin;
        }
    }

    /**
     * Type 3 packet whose single payload word, bytes 8-11, holds the logical antenna value that
     * describe() prints as eight hex digits.
     */
    public static class AntennaBegin extends Packet {
        public int logicalAntenna;

        public AntennaBegin(Packet src, int logicalAntenna) {
            super(src);
            this.logicalAntenna = logicalAntenna;
        }

        @Override
        public String describe() {
            return super.describe()
                    + " logicalAntenna: " + String.format(Locale.US, "0x%08X", logicalAntenna);
        }

        /**
         * 8 header bytes plus one payload word.
         */
        @Override
        public int getSize() { return 12; }

        /**
         * Calls Packet.parseHeader by its class name; this is the same static method the other
         * parsers reach without qualification through inheritance.
         */
        public static AntennaBegin parse(byte[] packet) {
            AntennaBegin antennaBegin = null;

            if (packet != null && packet.length >= 12) {
                Packet commonPacket = Packet.parseHeader(packet);
                if (commonPacket != null && commonPacket.type == PacketType.TYPE_ANTENNA_BEGIN
                        && commonPacket.length == 1) {
                    antennaBegin = new AntennaBegin(commonPacket,
                            ((packet[11] & 0xFF) << 24) + ((packet[10] & 0xFF) << 16) + ((packet[9] & 0xFF) << 8) + (packet[8] & 0xFF));
                } else {
                    if (commonPacket == null) {
                        LogUtil.log(4, LOG_ENABLED, LOG_TAG, "Invalid host packet common header!");
                    } else if (commonPacket.type != PacketType.TYPE_ANTENNA_BEGIN) {
                        LogUtil.log(4, LOG_ENABLED, LOG_TAG, "The packet type is not RFID_PACKET_TYPE_ANTENNA_BEGIN! . " + commonPacket.type);
                    } else {
                        LogUtil.log(4, LOG_ENABLED, LOG_TAG, "Invalid antenna begin packet length(should be 1)! . " + commonPacket.length);
                    }
                }
            }

            return antennaBegin;
        }
    }

    /**
     * Header-only packet of type 4 whose length field must be 0.
     */
    public static class InventoryRoundBegin extends Packet {
        public InventoryRoundBegin(Packet src) {
            super(src);
        }

        /**
         * Same shape as AntennaCycleBegin.parse: 8 bytes minimum, matching type, and a length of
         * exactly 0.
         */
        public static InventoryRoundBegin parse(byte[] packet) {
            InventoryRoundBegin roundBegin = null;

            if (packet != null && packet.length >= 8) {
                Packet commonPacket = parseHeader(packet);
                if (commonPacket != null && commonPacket.type == PacketType.TYPE_INVENTORY_ROUND_BEGIN
                        && commonPacket.length == 0) {
                    roundBegin = new InventoryRoundBegin(commonPacket);
                } else {
                    if (commonPacket == null) {
                        LogUtil.log(4, LOG_ENABLED, LOG_TAG, "Invalid host packet common header!");
                    } else if (commonPacket.type != PacketType.TYPE_INVENTORY_ROUND_BEGIN) {
                        LogUtil.log(4, LOG_ENABLED, LOG_TAG, "The packet type is not RFID_PACKET_TYPE_18K6C_INVENTORY_ROUND_BEGIN! . " + commonPacket.type);
                    } else {
                        LogUtil.log(4, LOG_ENABLED, LOG_TAG, "Invalid 18K6C inventory round begin packet length(should be 0)! . " + commonPacket.length);
                    }
                }
            }

            return roundBegin;
        }
    }

    /**
     * Variable-length tag inventory record of type 5. Header flag bits say which optional parts
     * exist, bytes 12-19 carry signal readings, channel and antenna, and from byte 20 come the PC
     * word, the EPC bytes, a 2-byte CRC and, when the fast-ID field is 1, 12 TID bytes. The tag
     * identity parts are kept as hex strings made by ArrayUtil.toHexString.
     */
    public static class Inventory18K6C extends Packet {
        /**
         * True when flag bit 0 is clear, so a set bit marks a CRC failure.
         */
        public boolean crcValid;
        /**
         * Flag bit 1 as 0 or 1; it is recorded, but anaCtrl is read the same way whatever its
         * value.
         */
        public int anaCtrlFormat;
        public boolean fastIdDataExist;
        public boolean phaseDataExist;
        public boolean extendedAntennaInfoExist;
        /**
         * Decibel value derived from the exponent-and-mantissa byte at index 12; parse shows the
         * formula with a worked value.
         */
        public double nbRssiInDb;
        public double wbRssiOtherInDb;
        public int anaCtrl;
        /**
         * Signed 16-bit reading in tenths of a dBm, divided by 10.
         */
        public float rssiInDbm;
        public float phaseInDegree;
        public int channelIndex;
        /**
         * Two bits from byte 19, widened with two bits from byte 15 when extendedAntennaInfoExist
         * is set, giving 0 to 15.
         */
        public int antennaPhysical;
        /**
         * Byte count of the PC word plus EPC, excluding the CRC and any TID bytes.
         */
        public int pcEpcLengthInBytes;
        /**
         * pc, epcData, crc16 and tidData are hex strings covering 2, pcEpcLengthInBytes - 2, 2
         * and, when present, 12 bytes respectively.
         */
        public String pc;
        public String epcData;
        public String crc16;
        /**
         * Null unless the fast-ID field is 1 and the TID byte range lies within the array.
         */
        public String tidData;

        /**
         * Used by parse, which copies the header here and then assigns the other fields one at a
         * time.
         */
        public Inventory18K6C(Packet src) {
            super(src);
        }

        /**
         * Sets every field straight from its arguments without checking them against the header;
         * parse does not call this constructor.
         */
        public Inventory18K6C(Packet src, boolean crcValid, int anaCtrlFormat, boolean fastIdDataExist, boolean phaseDataExist,
                              boolean extendedAntennaInfoExist, double nbRssiInDb, double wbRssiOtherInDb, int anaCtrl, float rssiInDbm,
                              float phaseInDegree, int channelIndex, int antennaPhysical, int pcEpcLengthInBytes, String pc,
                              String epcData, String crc16, String tidData) {
            super(src);
            this.crcValid = crcValid;
            this.anaCtrlFormat = anaCtrlFormat;
            this.fastIdDataExist = fastIdDataExist;
            this.phaseDataExist = phaseDataExist;
            this.extendedAntennaInfoExist = extendedAntennaInfoExist;
            this.nbRssiInDb = nbRssiInDb;
            this.wbRssiOtherInDb = wbRssiOtherInDb;
            this.anaCtrl = anaCtrl;
            this.rssiInDbm = rssiInDbm;
            this.phaseInDegree = phaseInDegree;
            this.channelIndex = channelIndex;
            this.antennaPhysical = antennaPhysical;
            this.pcEpcLengthInBytes = pcEpcLengthInBytes;
            this.pc = pc;
            this.epcData = epcData;
            this.crc16 = crc16;
            this.tidData = tidData;
        }

        @Override
        public String describe() {
            return super.describe()
                    + " crcValid: " + crcValid
                    + " anaCtrlFormat: " + anaCtrlFormat
                    + " fastIdDataExist: " + fastIdDataExist
                    + " phaseDataExist: " + phaseDataExist
                    + " extendedAntennaInfoExist: " + extendedAntennaInfoExist
                    + " nbRssiInDb: " + nbRssiInDb + " dB"
                    + " wbRssiOtherInDb: " + wbRssiOtherInDb + " dB"
                    + " anaCtrl: " + String.format(Locale.US, "0x%04X", anaCtrl)
                    + " rssiInDbm: " + rssiInDbm + " dBm"
                    + " phaseInDegree: " + phaseInDegree + " \u00B0"
                    + " channelIndex: " + channelIndex
                    + " antennaPhysical: " + antennaPhysical
                    + " pcEpcLengthInBytes: " + pcEpcLengthInBytes + " byte(s)"
                    + " pc: " + pc
                    + " epcData: " + epcData
                    + " crc16: " + crc16
                    + " tidData: " + tidData;
        }

        /**
         * Computed from the header's length field: 8 + length * 4, so a length of 9 words gives 44
         * bytes.
         */
        @Override
        public int getSize() { return (length + 2) * 4; }

        /**
         * Checks the header and the full payload size, decodes the flag bits, reads the readings
         * at fixed offsets, then splits the remaining bytes into PC, EPC, CRC and TID from the
         * word count. Apart from the header failures it also returns null, with a log line, when
         * the computed PC/EPC length is below 2 or PC/EPC plus CRC would run past the array.
         */
        public static Inventory18K6C parse(byte[] packet) {
            Inventory18K6C inventory18K6C = null;

            // HEADER_LENGTH + 8 is 20 bytes, the offset where PC/EPC data begins; a shorter array
            // cannot hold the fixed fields at bytes 12-19.
            if (packet != null && packet.length >= HostPackets.HEADER_LENGTH + 8) {
                Packet commonPacket = Packet.parseHeader(packet);
                // commonPacket is a plain Packet, so getSize() returns 8 and the test is
                // packet.length >= 8 + length * 4, not this subclass's own getSize().
                if (commonPacket != null && commonPacket.type == PacketType.TYPE_INVENTORY_18K6C
                        && packet.length >= commonPacket.getSize() + commonPacket.length * 4) {
                    inventory18K6C = new Inventory18K6C(commonPacket);

                    inventory18K6C.crcValid = (commonPacket.flags & 0x01) == 0;
                    inventory18K6C.anaCtrlFormat = (commonPacket.flags >> 1) & 0x01;
                    // Bits 2 and 3 form a 2-bit field and only the value 1 counts: flags 0x04 sets
                    // fastIdDataExist, while 0x0C (field value 3) does not.
                    inventory18K6C.fastIdDataExist = ((commonPacket.flags >> 2) & 0x03) == 1;
                    // phaseDataExist is recorded, yet the phase byte below is decoded whatever its
                    // value.
                    inventory18K6C.phaseDataExist = ((commonPacket.flags >> 4) & 0x01) == 1;
                    inventory18K6C.extendedAntennaInfoExist = ((commonPacket.flags >> 5) & 0x01) == 1;
                    // Bits 6 and 7 give a count of 0 to 3 pad bytes, subtracted from the payload
                    // before it is split; flags 0x80 gives 2.
                    int additionalDataBytes = (commonPacket.flags >> 6) & 0x03;

                    // Byte 12 packs a 5-bit exponent in bits 3-7 and a 3-bit mantissa in bits 0-2;
                    // the magnitude is 2^e * (1 + m / 8), turned into dB with 20 * log10. Example
                    // 0x48: e = 9, m = 0, magnitude 512, about 54.19 dB. A zero byte gives
                    // magnitude 1 and so 0 dB.
                    inventory18K6C.nbRssiInDb = (20 * Math.log10(Math.pow(2, (packet[12] >> 3) & 0x1F) * (1 + (packet[12] & 0x07) / Math.pow(2, 3))));
                    // Same scheme with a 4-bit exponent in bits 4-7 and a 4-bit mantissa over 16.
                    // Example 0x48: e = 4, m = 8, magnitude 16 * 1.5 = 24, about 27.60 dB.
                    inventory18K6C.wbRssiOtherInDb = (20 * Math.log10(Math.pow(2, (packet[13] >> 4) & 0x0F) * (1 + (packet[13] & 0x0F) / Math.pow(2, 4))));

                    // Little-endian 16-bit value from bytes 14-15; the top two bits of byte 15 are
                    // read again below as the extended antenna bits.
                    inventory18K6C.anaCtrl
                            = ((packet[15] & 0xFF) << 8)
                            + (packet[14] & 0xFF);

                    // The (short) cast brings back the sign of the 16-bit value before the
                    // division. Example: bytes 0x1A, 0xFD form 0xFD1A = -742, giving -74.2 dBm;
                    // without the cast the sum would be 64794 and the result 6479.4.
                    inventory18K6C.rssiInDbm
                            = (short) (((packet[17] & 0xFF) << 8)
                            + (packet[16] & 0xFF)) / 10.0f;

                    // Low 7 bits of byte 18 scaled to 0-359 degrees in integer arithmetic, so the
                    // result is truncated before it becomes a float: 0x40 (64) gives 360 * 64 >> 7
                    // = 180, and 0x01 gives 2 rather than 2.8125.
                    inventory18K6C.phaseInDegree = (360 * (packet[18] & 0x7F)) >> 7;
                    // Byte 19 holds the channel index in bits 0-5 (0 to 63) and the antenna in
                    // bits 6-7. For 0x85 that is channel 5 and antenna 2; the & 0x03 after >> 6
                    // removes the sign extension of the negative byte.
                    inventory18K6C.channelIndex = (packet[19] & 0x3F);
                    inventory18K6C.antennaPhysical = (packet[19] >> 6) & 0x03;
                    // Extended antenna info adds bits 6-7 of byte 15, moved into bit positions 2-3
                    // by >> 4 and & 0x0C. Example: byte 15 = 0xC0 adds 12, so antenna 2 becomes
                    // 14.
                    if (inventory18K6C.extendedAntennaInfoExist) {
                        inventory18K6C.antennaPhysical += ((packet[15] >> 4) & 0x0C);
                    }

                    // Payload words after the first three (bytes 8-19) are turned into bytes, the
                    // pad count is removed and 4 more bytes are subtracted; the 12 TID bytes are
                    // then taken off when fast-ID is present. Example: length 9, no padding and no
                    // fast-ID gives (9 - 3) * 4 - 0 - 4 = 20 bytes of PC plus EPC.
                    inventory18K6C.pcEpcLengthInBytes = (commonPacket.length - 3) * 4 - additionalDataBytes - 4;
                    // With fast-ID the same length-9 packet leaves 20 - 12 = 8 PC/EPC bytes, and
                    // the 12 bytes taken off become the TID.
                    if (inventory18K6C.fastIdDataExist) {
                        inventory18K6C.pcEpcLengthInBytes -= 12;
                    }
                    // Rejects a PC/EPC length shorter than the 2-byte PC word, or one whose end
                    // plus the 2-byte CRC would pass the array end; the early return discards the
                    // partly filled object.
                    if (inventory18K6C.pcEpcLengthInBytes < 2
                            || 20 + inventory18K6C.pcEpcLengthInBytes + 2 > packet.length) {
                        LogUtil.log(4, LOG_ENABLED, LOG_TAG, "Invalid 18K6C inventory PC/EPC length! . " + inventory18K6C.pcEpcLengthInBytes);
                        return null;
                    }
                    // TID starts right after the CRC; with 8 PC/EPC bytes that is 20 + 8 + 2 = 30.
                    int tidOffset = 20 + inventory18K6C.pcEpcLengthInBytes + 2;
                    // Uses the same word count as pcEpcLengthInBytes minus the adjusted PC/EPC
                    // length, so it comes to 12 with fast-ID and 0 without. Example: length 9 with
                    // fast-ID gives 24 - 0 - 4 - 8 = 12.
                    int tidLength = (inventory18K6C.length - 3) * 4 - additionalDataBytes - 4 - inventory18K6C.pcEpcLengthInBytes;
                    // Checked for the TID alone; when it fails, tidData becomes null and the rest
                    // of the parse still succeeds.
                    boolean tidInRange = tidLength >= 0 && tidOffset + tidLength <= packet.length;

                    // The PC word is the first 2 bytes at offset 20.
                    inventory18K6C.pc = ArrayUtil.toHexString(packet, 20, 2);

                    // EPC follows the PC, so its byte count is pcEpcLengthInBytes - 2; the check
                    // that the length is at least 2 keeps this count from going negative.
                    inventory18K6C.epcData = ArrayUtil.toHexString(packet, 20 + 2, inventory18K6C.pcEpcLengthInBytes - 2);
                    // The 2 CRC bytes sit directly after PC and EPC, at 20 + pcEpcLengthInBytes.
                    inventory18K6C.crc16 = ArrayUtil.toHexString(packet, 20 + inventory18K6C.pcEpcLengthInBytes, 2);
                    inventory18K6C.tidData
                            = (inventory18K6C.fastIdDataExist && tidInRange)
                            ? ArrayUtil.toHexString(packet, tidOffset, tidLength)
                            : null;
                } else {
                    if (commonPacket == null) {
                        LogUtil.log(4, LOG_ENABLED, LOG_TAG, "Invalid host packet common header!");
                    } else if (commonPacket.type != PacketType.TYPE_INVENTORY_18K6C) {
                        LogUtil.log(4, LOG_ENABLED, LOG_TAG, "The packet type is not RFID_PACKET_TYPE_18K6C_INVENTORY! . " + commonPacket.type);
                    } else {
                        // Reports the announced word count next to the whole payload words
                        // actually present, (packet.length - 8) >> 2.
                        LogUtil.log(4, LOG_ENABLED, LOG_TAG, "Invalid 18K6C inventory packet length(should be " + commonPacket.length + ")! . " + ((packet.length - 8) >> 2));
                    }
                }
            }

            return inventory18K6C;
        }
    }

    /**
     * Header-only packet of type 9 whose length field must be 0.
     */
    public static class InventoryRoundEnd extends Packet {
        public InventoryRoundEnd(Packet src) {
            super(src);
        }

        /**
         * 8 bytes minimum, matching type and a length of exactly 0, as in
         * InventoryRoundBegin.parse.
         */
        public static InventoryRoundEnd parse(byte[] packet) {
            InventoryRoundEnd roundBegin = null;

            if (packet != null && packet.length >= 8) {
                Packet commonPacket = parseHeader(packet);
                if (commonPacket != null && commonPacket.type == PacketType.TYPE_INVENTORY_ROUND_END
                        && commonPacket.length == 0) {
                    roundBegin = new InventoryRoundEnd(commonPacket);
                } else {
                    if (commonPacket == null) {
                        LogUtil.log(4, LOG_ENABLED, LOG_TAG, "Invalid host packet common header!");
                    } else if (commonPacket.type != PacketType.TYPE_INVENTORY_ROUND_END) {
                        LogUtil.log(4, LOG_ENABLED, LOG_TAG, "The packet type is not RFID_PACKET_TYPE_18K6C_INVENTORY_ROUND_END! . " + commonPacket.type);
                    } else {
                        LogUtil.log(4, LOG_ENABLED, LOG_TAG, "Invalid 18K6C inventory round begin packet length(should be 0)! . " + commonPacket.length);
                    }
                }
            }

            return roundBegin;
        }
    }

    /**
     * Header-only packet of type 7 whose length field must be 0.
     */
    public static class AntennaCycleEnd extends Packet {
        public AntennaCycleEnd(Packet src) {
            super(src);
        }

        /**
         * Accepts an 8-byte header of type TYPE_ANTENNA_CYCLE_END with zero length; anything else
         * yields null.
         */
        public static AntennaCycleEnd parse(byte[] packet) {
            AntennaCycleEnd antennaEnd = null;

            if (packet != null && packet.length >= 8) {
                Packet commonPacket = parseHeader(packet);
                if (commonPacket != null && commonPacket.type == PacketType.TYPE_ANTENNA_CYCLE_END
                        && commonPacket.length == 0) {
                    antennaEnd = new AntennaCycleEnd(commonPacket);
                } else {
                    if (commonPacket == null) {
                        LogUtil.log(4, LOG_ENABLED, LOG_TAG, "Invalid host packet common header!");
                    } else if (commonPacket.type != PacketType.TYPE_ANTENNA_CYCLE_END) {
                        LogUtil.log(4, LOG_ENABLED, LOG_TAG, "The packet type is not RFID_PACKET_TYPE_ANTENNA_CYCLE_END! . " + commonPacket.type);
                    } else {
                        LogUtil.log(4, LOG_ENABLED, LOG_TAG, "Invalid antenna cycle end packet length(should be 0)! . " + commonPacket.length);
                    }
                }
            }

            return antennaEnd;
        }
    }

    /**
     * Header-only packet of type 8 whose length field must be 0.
     */
    public static class AntennaEnd extends Packet {
        public AntennaEnd(Packet src) {
            super(src);
        }

        /**
         * Accepts an 8-byte header of type TYPE_ANTENNA_END with zero length; no payload is read
         * even when the array is longer.
         */
        public static AntennaEnd parse(byte[] packet) {
            AntennaEnd antennaEnd = null;

            if (packet != null && packet.length >= 8) {
                Packet commonPacket = parseHeader(packet);
                if (commonPacket != null && commonPacket.type == PacketType.TYPE_ANTENNA_END
                        && commonPacket.length == 0) {
                    antennaEnd = new AntennaEnd(commonPacket);
                } else {
                    if (commonPacket == null) {
                        LogUtil.log(4, LOG_ENABLED, LOG_TAG, "Invalid host packet common header!");
                    } else if (commonPacket.type != PacketType.TYPE_ANTENNA_END) {
                        LogUtil.log(4, LOG_ENABLED, LOG_TAG, "The packet type is not RFID_PACKET_TYPE_ANTENNA_END! . " + commonPacket.type);
                    } else {
                        LogUtil.log(4, LOG_ENABLED, LOG_TAG, "Invalid antenna end packet length(should be 0)! . " + commonPacket.length);
                    }
                }
            }

            return antennaEnd;
        }
    }

    /**
     * Type 10 packet with one payload word, msCtr in bytes 8-11, for 12 bytes in all.
     */
    public static class InventoryCycleBegin extends Packet{
        public int msCtr;

        public InventoryCycleBegin(Packet src, int msCtr) {
            super(src);
            this.msCtr = msCtr;
        }

        @Override
        public String describe() {
            return super.describe()
                    + " msCtr: " + msCtr + " ms";
        }

        @Override
        public int getSize() { return 12; }

        /**
         * Needs 12 bytes and a length of exactly 1 word, then reads the little-endian msCtr.
         */
        public static InventoryCycleBegin parse(byte[] packet) {
            InventoryCycleBegin inventoryCycleBegin = null;

            if (packet != null && packet.length >= 12) {
                Packet commonPacket = parseHeader(packet);
                if (commonPacket != null && commonPacket.type == PacketType.TYPE_INVENTORY_CYCLE_BEGIN
                        && commonPacket.length == 1) {
                    inventoryCycleBegin = new InventoryCycleBegin(commonPacket,
                            ((packet[11] & 0xFF) << 24) + ((packet[10] & 0xFF) << 16) + ((packet[9] & 0xFF) << 8) + (packet[8] & 0xFF));
                } else {
                    if (commonPacket == null) {
                        LogUtil.log(4, LOG_ENABLED, LOG_TAG, "Invalid host packet common header!");
                    } else if (commonPacket.type != PacketType.TYPE_INVENTORY_CYCLE_BEGIN) {
                        LogUtil.log(4, LOG_ENABLED, LOG_TAG, "The packet type is not RFID_PACKET_TYPE_INVENTORY_CYCLE_BEGIN! . " + commonPacket.type);
                    } else {
                        LogUtil.log(4, LOG_ENABLED, LOG_TAG, "Invalid inventory cycle begin packet length(should be 1)! . " + commonPacket.length);
                    }
                }
            }

            return inventoryCycleBegin;
        }
    }

    /**
     * Type 11 packet with the same layout as InventoryCycleBegin: msCtr in bytes 8-11 and a length
     * of exactly 1.
     */
    public static class InventoryCycleEnd extends Packet{
        public int msCtr;

        public InventoryCycleEnd(Packet src, int msCtr) {
            super(src);
            this.msCtr = msCtr;
        }

        @Override
        public String describe() {
            return super.describe()
                    + " msCtr: " + msCtr + " ms";
        }

        @Override
        public int getSize() { return 12; }

        /**
         * Same checks as InventoryCycleBegin.parse against TYPE_INVENTORY_CYCLE_END.
         */
        public static InventoryCycleEnd parse(byte[] packet) {
            InventoryCycleEnd inventoryCycleEnd = null;

            if (packet != null && packet.length >= 12) {
                Packet commonPacket = parseHeader(packet);
                if (commonPacket != null && commonPacket.type == PacketType.TYPE_INVENTORY_CYCLE_END
                        && commonPacket.length == 1) {
                    inventoryCycleEnd = new InventoryCycleEnd(commonPacket,
                            ((packet[11] & 0xFF) << 24) + ((packet[10] & 0xFF) << 16) + ((packet[9] & 0xFF) << 8) + (packet[8] & 0xFF));
                } else {
                    if (commonPacket == null) {
                        LogUtil.log(4, LOG_ENABLED, LOG_TAG, "Invalid host packet common header!");
                    } else if (commonPacket.type != PacketType.TYPE_INVENTORY_CYCLE_END) {
                        LogUtil.log(4, LOG_ENABLED, LOG_TAG, "The packet type is not RFID_PACKET_TYPE_INVENTORY_CYCLE_END! . " + commonPacket.type);
                    } else {
                        LogUtil.log(4, LOG_ENABLED, LOG_TAG, "Invalid inventory cycle end packet length(should be 1)! . " + commonPacket.length);
                    }
                }
            }

            return inventoryCycleEnd;
        }
    }

    /**
     * Type 12 packet of 3 payload words (20 bytes): msCtr in bytes 8-11, pllDivMult in 12-15, a
     * 16-bit channel in 16-17 and cwEnabled from byte 18; byte 19 is not read.
     */
    public static class CarrierInfo extends Packet {
        public int msCtr;
        public int pllDivMult;
        public int channel;
        public boolean cwEnabled;

        public CarrierInfo(Packet src, int msCtr, int pllDivMult, int channel, boolean cwEnabled) {
            super(src);
            this.msCtr = msCtr;
            this.pllDivMult = pllDivMult;
            this.channel = channel;
            this.cwEnabled = cwEnabled;
        }

        @Override
        public String describe() {
            return super.describe()
                    + " msCtr: " + msCtr + " ms"
                    + " pllDivMult: " + String.format(Locale.US, "0x%08X", pllDivMult)
                    + " channel: " + channel
                    + " cwEnabled: " + cwEnabled;
        }

        /**
         * 8 + 3 * 4 bytes.
         */
        @Override
        public int getSize() { return 20; }

        public static CarrierInfo parse(byte[] packet) {
            CarrierInfo carrierInfo = null;

            if (packet != null && packet.length >= 20) {
                Packet commonPacket = parseHeader(packet);
                if (commonPacket != null && commonPacket.type == PacketType.TYPE_CARRIER_INFO
                        && commonPacket.length == 3) {
                    // Arguments follow the constructor order; cwEnabled is true for any nonzero
                    // byte 18, not just 1.
                    carrierInfo = new CarrierInfo(commonPacket,
                            ((packet[11] & 0xFF) << 24) + ((packet[10] & 0xFF) << 16) + ((packet[9] & 0xFF) << 8) + (packet[8] & 0xFF),
                            ((packet[15] & 0xFF) << 24) + ((packet[14] & 0xFF) << 16) + ((packet[13] & 0xFF) << 8) + (packet[12] & 0xFF),
                            ((packet[17] & 0xFF) << 8) + (packet[16] & 0xFF),
                            packet[18] != 0);
                } else {
                    if (commonPacket == null) {
                        LogUtil.log(4, LOG_ENABLED, LOG_TAG, "Invalid host packet common header!");
                    } else if (commonPacket.type != PacketType.TYPE_CARRIER_INFO) {
                        LogUtil.log(4, LOG_ENABLED, LOG_TAG, "The packet type is not RFID_PACKET_TYPE_CARRIER_INFO! . " + commonPacket.type);
                    } else {
                        LogUtil.log(4, LOG_ENABLED, LOG_TAG, "Invalid carrier info packet length(should be 3)! . " + commonPacket.length);
                    }
                }
            }

            return carrierInfo;
        }
    }

    /**
     * Type 0x300B packet of 2 payload words: a 32-bit maximum packet length in 32-bit words at
     * bytes 8-11 and a 16-bit NV packet version at 12-13; bytes 14-15 are not read.
     */
    public static class NvMemUpdateConfig extends Packet {
        public int maximumPacketLengthInDoubleWords;
        public int nvPacketVersion;

        public NvMemUpdateConfig(Packet src, int maximumPacketLengthInDoubleWords, int nvPacketVersion) {
            super(src);
            this.maximumPacketLengthInDoubleWords = maximumPacketLengthInDoubleWords;
            this.nvPacketVersion = nvPacketVersion;
        }

        @Override
        public String describe() {
            return super.describe()
                    + " maximumPacketLengthInDoubleWords: " + maximumPacketLengthInDoubleWords + " double word(s)"
                    + " nvPacketVersion: " + nvPacketVersion;
        }

        @Override
        public int getSize() { return 16; }

        /**
         * A single condition checks both the type and the 2-word length, after the 16-byte
         * minimum.
         */
        public static NvMemUpdateConfig parse(byte[] packet) {
            NvMemUpdateConfig memUpdateConfig = null;

            if (packet != null && packet.length >= 16) {
                Packet commonPacket = parseHeader(packet);
                if (commonPacket != null && commonPacket.type == PacketType.TYPE_NVMEMUPDCFG && commonPacket.length == 2) {
                    memUpdateConfig = new NvMemUpdateConfig(commonPacket,
                            ((packet[11] & 0xFF) << 24) + ((packet[10] & 0xFF) << 16) + ((packet[9] & 0xFF) << 8) + (packet[8] & 0xFF),
                            ((packet[13] & 0xFF) << 8) + (packet[12] & 0xFF));
                } else {
                    if (commonPacket == null) {
                        LogUtil.log(4, LOG_ENABLED, LOG_TAG, "Invalid host packet common header!");
                    } else if (commonPacket.type != PacketType.TYPE_NVMEMUPDCFG) {
                        LogUtil.log(4, LOG_ENABLED, LOG_TAG, "The packet type is not RFID_PACKET_TYPE_NVMEMUPDCFG! . " + commonPacket.type);
                    } else {
                        LogUtil.log(4, LOG_ENABLED, LOG_TAG, "Invalid NV memory update configuration packet length(should be 2)! . " + commonPacket.length);
                    }
                }
            }

            return memUpdateConfig;
        }
    }

    /**
     * Type 0x1004 packet of 2 payload words: msCtr in bytes 8-11 followed by one 32-bit word of
     * bit fields that parse splits across byte boundaries.
     */
    public static class InventoryRoundBeginDiags extends Packet {
        public int msCtr;
        public int currentQ;
        public int currentSlotCounter;
        public boolean inventoriedFlag;
        public int currentRetryCounter;

        public InventoryRoundBeginDiags(Packet src, int msCtr, int currentQ, int currentSlotCounter, boolean inventoriedFlag, int currentRetryCounter) {
            super(src);
            this.msCtr = msCtr;
            this.currentQ = currentQ;
            this.currentSlotCounter = currentSlotCounter;
            this.inventoriedFlag = inventoriedFlag;
            this.currentRetryCounter = currentRetryCounter;
        }

        @Override
        public String describe() {
            return super.describe()
                    + " msCtr: " + msCtr + " ms"
                    + " currentQ: " + currentQ
                    + " currentSlotCounter: " + currentSlotCounter
                    + " inventoriedFlag: " + inventoriedFlag
                    + " currentRetryCounter: " + currentRetryCounter;
        }

        @Override
        public int getSize() { return 16; }

        /**
         * Requires at least 16 bytes and exactly 2 payload words.
         */
        public static InventoryRoundBeginDiags parse(byte[] packet) {
            InventoryRoundBeginDiags roundBegin = null;

            if (packet != null && packet.length >= 16) {
                Packet commonPacket = parseHeader(packet);
                if (commonPacket != null && commonPacket.type == PacketType.TYPE_INVENTORY_ROUND_BEGIN_DIAGS
                        && commonPacket.length == 2) {
                    // Bytes 12-15 seen as one little-endian word hold Q in bits 0-3, the slot
                    // counter in bits 4-20 (17 bits), the inventoried flag in bit 21 and the retry
                    // counter in bits 22-29. Example 34 12 61 01: Q 4, slot (1 << 12) + (0x12 <<
                    // 4) + 3 = 4387, flag true, retry (1 << 2) + 1 = 5.
                    roundBegin = new InventoryRoundBeginDiags(commonPacket,
                            ((packet[11] & 0xFF) << 24) + ((packet[10] & 0xFF) << 16) + ((packet[9] & 0xFF) << 8) + (packet[8] & 0xFF),
                            packet[12] & 0xF,
                            ((packet[14] & 0x1F) << 12) + ((packet[13] & 0xFF) << 4) + ((packet[12] & 0xF0) >> 4),
                            (packet[14] & 0x20) != 0,
                            ((packet[15] & 0x3F) << 2) + ((packet[14] & 0xC0) >> 6));
                } else {
                    if (commonPacket == null) {
                        LogUtil.log(4, LOG_ENABLED, LOG_TAG, "Invalid host packet common header!");
                    } else if (commonPacket.type != PacketType.TYPE_INVENTORY_ROUND_BEGIN_DIAGS) {
                        LogUtil.log(4, LOG_ENABLED, LOG_TAG, "The packet type is not RFID_PACKET_TYPE_18K6C_INVENTORY_ROUND_BEGIN_DIAGS! . " + commonPacket.type);
                    } else {
                        LogUtil.log(4, LOG_ENABLED, LOG_TAG, "Invalid 18K6C inventory round begin diags packet length(should be 2)! . " + commonPacket.length);
                    }
                }
            }

            return roundBegin;
        }
    }

    /**
     * Type 0x1005 packet of 7 payload words (36 bytes): msCtr, then six 32-bit counters in the
     * order queries issued, RN16 received, RN16 timeouts, EPC timeouts, EPC received and EPC CRC
     * failures, at consecutive 4-byte offsets from byte 8.
     */
    public static class InventoryRoundEndDiags extends Packet {
        public int msCtr;
        public int numberOfQueriesIssued;
        public int numberOfReceivedRn16;
        public int numberOfTimeoutWhileReceivingRn16;
        public int numberOfTimeoutWhileReceivingEpc;
        public int numberOfReceivedEpc;
        public int numberOfEpcCrcFailure;

        public InventoryRoundEndDiags(Packet src, int msCtr, int numberOfQueriesIssued, int numberOfReceivedRn16,
                                      int numberOfTimeoutWhileReceivingRn16, int numberOfTimeoutWhileReceivingEpc,
                                      int numberOfReceivedEpc, int numberOfEpcCrcFailure) {
            super(src);
            this.msCtr = msCtr;
            this.numberOfQueriesIssued = numberOfQueriesIssued;
            this.numberOfReceivedRn16 = numberOfReceivedRn16;
            this.numberOfTimeoutWhileReceivingRn16 = numberOfTimeoutWhileReceivingRn16;
            this.numberOfTimeoutWhileReceivingEpc = numberOfTimeoutWhileReceivingEpc;
            this.numberOfReceivedEpc = numberOfReceivedEpc;
            this.numberOfEpcCrcFailure = numberOfEpcCrcFailure;
        }

        @Override
        public String describe() {
            return super.describe()
                    + " msCtr: " + msCtr + " ms"
                    + " numberOfQueriesIssued: " + numberOfQueriesIssued
                    + " numberOfReceivedRn16: " + numberOfReceivedRn16
                    + " numberOfTimeoutWhileReceivingRn16: " + numberOfTimeoutWhileReceivingRn16
                    + " numberOfTimeoutWhileReceivingEpc: " + numberOfTimeoutWhileReceivingEpc
                    + " numberOfReceivedEpc: " + numberOfReceivedEpc
                    + " numberOfEpcCrcFailure: " + numberOfEpcCrcFailure;
        }

        /**
         * 8 + 7 * 4 bytes.
         */
        @Override
        public int getSize() { return 36; }

        /**
         * Needs 36 bytes and a length of exactly 7 words; the seven words are each read with the
         * same little-endian mask-and-shift pattern.
         */
        public static InventoryRoundEndDiags parse(byte[] packet) {
            InventoryRoundEndDiags roundEndDiags = null;

            if (packet != null && packet.length >= 36) {
                Packet commonPacket = parseHeader(packet);
                if (commonPacket != null && commonPacket.type == PacketType.TYPE_INVENTORY_ROUND_END_DIAGS
                        && commonPacket.length == 7) {
                    // Counters are stored as Java ints, so a raw count of 0x80000000 or more shows
                    // up negative.
                    roundEndDiags = new InventoryRoundEndDiags(commonPacket,
                            ((packet[11] & 0xFF) << 24) + ((packet[10] & 0xFF) << 16) + ((packet[9] & 0xFF) << 8) + (packet[8] & 0xFF),
                            ((packet[15] & 0xFF) << 24) + ((packet[14] & 0xFF) << 16) + ((packet[13] & 0xFF) << 8) + (packet[12] & 0xFF),
                            ((packet[19] & 0xFF) << 24) + ((packet[18] & 0xFF) << 16) + ((packet[17] & 0xFF) << 8) + (packet[16] & 0xFF),
                            ((packet[23] & 0xFF) << 24) + ((packet[22] & 0xFF) << 16) + ((packet[21] & 0xFF) << 8) + (packet[20] & 0xFF),
                            ((packet[27] & 0xFF) << 24) + ((packet[26] & 0xFF) << 16) + ((packet[25] & 0xFF) << 8) + (packet[24] & 0xFF),
                            ((packet[31] & 0xFF) << 24) + ((packet[30] & 0xFF) << 16) + ((packet[29] & 0xFF) << 8) + (packet[28] & 0xFF),
                            ((packet[35] & 0xFF) << 24) + ((packet[34] & 0xFF) << 16) + ((packet[33] & 0xFF) << 8) + (packet[32] & 0xFF));
                } else {
                    if (commonPacket == null) {
                        LogUtil.log(4, LOG_ENABLED, LOG_TAG, "Invalid host packet common header!");
                    } else if (commonPacket.type != PacketType.TYPE_INVENTORY_ROUND_END_DIAGS) {
                        LogUtil.log(4, LOG_ENABLED, LOG_TAG, "The packet type is not RFID_PACKET_TYPE_18K6C_INVENTORY_ROUND_END_DIAGS! . " + commonPacket.type);
                    } else {
                        LogUtil.log(4, LOG_ENABLED, LOG_TAG, "Invalid 18K6C inventory round end diags packet length(should be 7)! . " + commonPacket.length);
                    }
                }
            }

            return roundEndDiags;
        }
    }

    /**
     * Type 0x100B packet of 3 payload words: msCtr in bytes 8-11 and three unsigned single bytes
     * at 12, 13 and 14 for the state, frequency index and antenna index; bytes 15-19 are not read.
     */
    public static class CsmProtschedSmStatus extends Packet {
        public int msCtr;
        public int protocolSchedulerState;
        public int currentFrequencyIndex;
        public int currentAntennaIndex;

        public CsmProtschedSmStatus(Packet src, int msCtr, int protocolSchedulerState, int currentFrequencyIndex, int currentAntennaIndex) {
            super(src);
            this.msCtr = msCtr;
            this.protocolSchedulerState = protocolSchedulerState;
            this.currentFrequencyIndex = currentFrequencyIndex;
            this.currentAntennaIndex = currentAntennaIndex;
        }

        @Override
        public String describe() {
            return super.describe()
                    + " msCtr: " + msCtr + " ms"
                    + " protocolSchedulerState: " + protocolSchedulerState
                    + " currentFrequencyIndex: " + currentFrequencyIndex
                    + " currentAntennaIndex: " + currentAntennaIndex;
        }

        @Override
        public int getSize() { return 20; }

        /**
         * Needs 20 bytes and exactly 3 payload words.
         */
        public static CsmProtschedSmStatus parse(byte[] packet) {
            CsmProtschedSmStatus protschedSmStatus = null;

            if (packet != null && packet.length >= 20) {
                Packet commonPacket = parseHeader(packet);
                if (commonPacket != null && commonPacket.type == PacketType.TYPE_CSM_PROTSCHED_SM_STATUS
                        && commonPacket.length == 3) {
                    protschedSmStatus = new CsmProtschedSmStatus(commonPacket,
                            ((packet[11] & 0xFF) << 24) + ((packet[10] & 0xFF) << 16) + ((packet[9] & 0xFF) << 8) + (packet[8] & 0xFF),
                            packet[12] & 0xFF,
                            packet[13] & 0xFF,
                            packet[14] & 0xFF);
                } else {
                    if (commonPacket == null) {
                        LogUtil.log(4, LOG_ENABLED, LOG_TAG, "Invalid host packet common header!");
                    } else if (commonPacket.type != PacketType.TYPE_CSM_PROTSCHED_SM_STATUS) {
                        LogUtil.log(4, LOG_ENABLED, LOG_TAG, "The packet type is not RFID_PACKET_TYPE_CSM_PROTSCHED_SM_STATUS! . " + commonPacket.type);
                    } else {
                        LogUtil.log(4, LOG_ENABLED, LOG_TAG, "Invalid protocol scheduler state machine status packet length(should be 3)! . " + commonPacket.length);
                    }
                }
            }

            return protschedSmStatus;
        }
    }

    /**
     * Type 0x100C packet of 4 payload words (24 bytes): msCtr, then single bytes at 12 (interferer
     * present when nonzero), 13 (rssi), 14 (frequency index) and 15 (antenna index), a 16-bit gain
     * setting at 16-17 and a channel offset byte at 18; bytes 19-23 are not read.
     */
    public static class CsmProtschedLbtStatus extends Packet {
        public int msCtr;
        public boolean interfererPresent;
        /**
         * Unsigned byte 0 to 255 as read, although describe() appends dBm.
         */
        public int rssi;
        public int frequencyIndex;
        public int antennaIndex;
        public int lbtGainSetting;
        public int lbtInterfererFoundChannelOffset;

        public CsmProtschedLbtStatus(Packet src, int msCtr, boolean interfererPresent, int rssi, int frequencyIndex, int antennaIndex, int lbtGainSetting, int lbtInterfererFoundChannelOffset) {
            super(src);
            this.msCtr = msCtr;
            this.interfererPresent = interfererPresent;
            this.rssi = rssi;
            this.frequencyIndex = frequencyIndex;
            this.antennaIndex = antennaIndex;
            this.lbtGainSetting = lbtGainSetting;
            this.lbtInterfererFoundChannelOffset = lbtInterfererFoundChannelOffset;
        }

        @Override
        public String describe() {
            return super.describe()
                    + " msCtr: " + msCtr + " ms"
                    + " interfererPresent: " + interfererPresent
                    + " rssi: " + rssi + " dBm"
                    + " frequencyIndex: " + frequencyIndex
                    + " antennaIndex: " + antennaIndex
                    + " lbtGainSetting: " + lbtGainSetting
                    + " lbtInterfererFoundChannelOffset: " + lbtInterfererFoundChannelOffset;
        }

        @Override
        public int getSize() { return 24; }

        /**
         * Needs 24 bytes and exactly 4 payload words.
         */
        public static CsmProtschedLbtStatus parse(byte[] packet) {
            CsmProtschedLbtStatus protschedLbtStatus = null;

            if (packet != null && packet.length >= 24) {
                Packet commonPacket = parseHeader(packet);
                if (commonPacket != null && commonPacket.type == PacketType.TYPE_CSM_PROTSCHED_LBT_STATUS
                        && commonPacket.length == 4) {
                    protschedLbtStatus = new CsmProtschedLbtStatus(commonPacket,
                            ((packet[11] & 0xFF) << 24) + ((packet[10] & 0xFF) << 16) + ((packet[9] & 0xFF) << 8) + (packet[8] & 0xFF),
                            (packet[12] & 0xFF) != 0,
                            packet[13] & 0xFF,
                            packet[14] & 0xFF,
                            packet[15] & 0xFF,
                            ((packet[17] & 0xFF) << 8) + (packet[16] & 0xFF),
                            packet[18] & 0xFF);
                } else {
                    if (commonPacket == null) {
                        LogUtil.log(4, LOG_ENABLED, LOG_TAG, "Invalid host packet common header!");
                    } else if (commonPacket.type != PacketType.TYPE_CSM_PROTSCHED_LBT_STATUS) {
                        LogUtil.log(4, LOG_ENABLED, LOG_TAG, "The packet type is not RFID_PACKET_TYPE_CSM_PROTSCHED_LBT_STATUS! . " + commonPacket.type);
                    } else {
                        LogUtil.log(4, LOG_ENABLED, LOG_TAG, "Invalid protocol scheduler LBT status packet length(should be 4)! . " + commonPacket.length);
                    }
                }
            }

            return protschedLbtStatus;
        }
    }

    /**
     * Type 15 packet with one payload word, msCtr at bytes 8-11; no tag data is decoded from it.
     */
    public static class Inventory18K6B extends Packet {
        public int msCtr;

        public Inventory18K6B(Packet src, int msCtr) {
            super(src);
            this.msCtr = msCtr;
        }

        @Override
        public String describe() {
            return super.describe()
                    + " msCtr: " + msCtr + " ms";
        }

        @Override
        public int getSize() { return 12; }

        /**
         * Needs 12 bytes and exactly 1 payload word.
         */
        public static Inventory18K6B parse(byte[] packet) {
            Inventory18K6B inventory18K6B = null;

            if (packet != null && packet.length >= 12) {
                Packet commonPacket = parseHeader(packet);
                if (commonPacket != null && commonPacket.type == PacketType.TYPE_INVENTORY_18K6B
                        && commonPacket.length == 1) {
                    inventory18K6B = new Inventory18K6B(commonPacket,
                            ((packet[11] & 0xFF) << 24) + ((packet[10] & 0xFF) << 16) + ((packet[9] & 0xFF) << 8) + (packet[8] & 0xFF));
                } else {
                    if (commonPacket == null) {
                        LogUtil.log(4, LOG_ENABLED, LOG_TAG, "Invalid host packet common header!");
                    } else if (commonPacket.type != PacketType.TYPE_INVENTORY_18K6B) {
                        LogUtil.log(4, LOG_ENABLED, LOG_TAG, "The packet type is not RFID_PACKET_TYPE_18K6B_INVENTORY! . " + commonPacket.type);
                    } else {
                        LogUtil.log(4, LOG_ENABLED, LOG_TAG, "Invalid 18K6B inventory packet length(should be 1)! . " + commonPacket.length);
                    }
                }
            }

            return inventory18K6B;
        }
    }

    /**
     * Type 16 access result. It has the same fields, flag bits and byte layout as TagAccess18K6C
     * and TagOnAccessStatus and differs only in the type value it accepts. Header flag bit 0 marks
     * a MAC error and bit 1 a backscatter error, and the access data length depends on the word
     * count and the pad field in flag bits 6-7.
     */
    public static class TagAccess18K6B extends Packet {
        public boolean macErrorOccurred;
        public boolean tagBackscatterErrorOccurred;
        public int command;
        public int msCtr;
        public int backscatterErrorCode;
        public int macAccessErrorCode;
        public int writeWordCount;
        public int accessDataLengthInBytes;
        public String accessData;

        /**
         * Builds an all-zero header through the null branch of Packet's copy constructor; parse
         * fills in the header fields by hand afterwards.
         */
        public TagAccess18K6B() {
            super(null);
        }

        public TagAccess18K6B(Packet src, boolean macErrorOccurred, boolean tagBackscatterErrorOccurred, int command, int msCtr,
                              int backscatterErrorCode, int macAccessErrorCode, int writeWordCount, int accessDataLengthInBytes,
                              String accessData) {
            super(src);
            this.macErrorOccurred = macErrorOccurred;
            this.tagBackscatterErrorOccurred = tagBackscatterErrorOccurred;
            this.command = command;
            this.msCtr = msCtr;
            this.backscatterErrorCode = backscatterErrorCode;
            this.macAccessErrorCode = macAccessErrorCode;
            this.writeWordCount = writeWordCount;
            this.accessDataLengthInBytes = accessDataLengthInBytes;
            this.accessData = accessData;
        }

        @Override
        public String describe() {
            return super.describe()
                    + " macErrorOccurred: " + macErrorOccurred
                    + " tagBackscatterErrorOccurred: " + tagBackscatterErrorOccurred
                    + " command: " + String.format(Locale.US, "0x%02X", command)
                    + " msCtr: " + msCtr + " ms"
                    + " backscatterErrorCode: " + String.format(Locale.US, "0x%02X", backscatterErrorCode)
                    + " macAccessErrorCode: " + String.format(Locale.US, "0x%04X", macAccessErrorCode)
                    + " writeWordCount: " + writeWordCount
                    + " accessDataLengthInBytes: " + accessDataLengthInBytes + " byte(s)"
                    + " accessData: " + accessData;
        }

        /**
         * 8 + length * 4, computed from the copied length field.
         */
        @Override
        public int getSize() { return (length + 2) * 4; }

        /**
         * Requires at least 20 bytes, since the fixed fields end at byte 17 and access data starts
         * at 20, and then the full 8 + length * 4 bytes promised by the header.
         */
        public static TagAccess18K6B parse(byte[] packet) {
            TagAccess18K6B tagAccess = null;

            if (packet != null && packet.length >= 20) {
                Packet commonPacket = parseHeader(packet);
                if (commonPacket != null && commonPacket.type == PacketType.TYPE_TAG_ACCESS_18K6B
                        && packet.length >= commonPacket.getSize() + commonPacket.length * 4) {
                    tagAccess = new TagAccess18K6B();

                    // The header fields are copied one by one because the object came from the
                    // no-argument constructor; the result matches what the copy constructor would
                    // give.
                    tagAccess.version = commonPacket.version;
                    tagAccess.flags = commonPacket.flags;
                    tagAccess.type = commonPacket.type;
                    tagAccess.length = commonPacket.length;
                    tagAccess.macErrorOccurred = (commonPacket.flags & 0x01) != 0;
                    tagAccess.tagBackscatterErrorOccurred = (commonPacket.flags & 0x02) != 0;
                    // Local only; its effect survives solely in accessDataLengthInBytes.
                    int additionalDataBytes = (commonPacket.flags >> 6) & 0x03;

                    tagAccess.msCtr = ((packet[11] & 0xFF) << 24) + ((packet[10] & 0xFF) << 16) + ((packet[9] & 0xFF) << 8) + (packet[8] & 0xFF);
                    tagAccess.command = packet[12] & 0xFF;
                    // Kept as a signed byte, so codes of 0x80 and above become negative ints,
                    // while command on the line before is masked to 0-255.
                    tagAccess.backscatterErrorCode = packet[13];
                    tagAccess.macAccessErrorCode = ((packet[15] & 0xFF) << 8) + (packet[14] & 0xFF);
                    tagAccess.writeWordCount = ((packet[17] & 0xFF) << 8) + (packet[16] & 0xFF);
                    // Payload bytes after the three fixed words minus the pad count. Example:
                    // length 5 with flags 0x80 gives (5 - 3) * 4 - 2 = 6 bytes, read from bytes
                    // 20-25 of a 28-byte packet.
                    tagAccess.accessDataLengthInBytes = (commonPacket.length - 3) * 4 - additionalDataBytes;
                    // The size check on the header keeps these bytes inside the array whenever
                    // length is at least 3, because 20 + (length - 3) * 4 - pad is at most 8 +
                    // length * 4.
                    tagAccess.accessData = ArrayUtil.toHexString(packet, 20, tagAccess.accessDataLengthInBytes);
                } else {
                    if (commonPacket == null) {
                        LogUtil.log(4, LOG_ENABLED, LOG_TAG, "Invalid host packet common header!");
                    } else if (commonPacket.type != PacketType.TYPE_TAG_ACCESS_18K6B) {
                        LogUtil.log(4, LOG_ENABLED, LOG_TAG, "The packet type is not RFID_PACKET_TYPE_18K6B_TAG_ACCESS! . " + commonPacket.type);
                    } else {
                        LogUtil.log(4, LOG_ENABLED, LOG_TAG, "Invalid 18K6B access packet length(should be " + commonPacket.length + ")! . " + ((packet.length - 8) >> 2));
                    }
                }
            }

            return tagAccess;
        }
    }

    /**
     * Type 6 access result decoded like TagAccess18K6B: msCtr at 8-11, command byte 12,
     * backscatter error byte 13, 16-bit MAC error code at 14-15, 16-bit write word count at 16-17
     * and access data from byte 20.
     */
    public static class TagAccess18K6C extends Packet {
        public boolean macErrorOccurred;
        public boolean tagBackscatterErrorOccurred;
        public int command;
        public int msCtr;
        public int backscatterErrorCode;
        public int macAccessErrorCode;
        public int writeWordCount;
        public int accessDataLengthInBytes;
        public String accessData;

        public TagAccess18K6C() {
            super(null);
        }

        public TagAccess18K6C(Packet src, boolean macErrorOccurred, boolean tagBackscatterErrorOccurred, int command, int msCtr,
                              int backscatterErrorCode, int macAccessErrorCode, int writeWordCount, int accessDataLengthInBytes,
                              String accessData) {
            super(src);
            this.macErrorOccurred = macErrorOccurred;
            this.tagBackscatterErrorOccurred = tagBackscatterErrorOccurred;
            this.command = command;
            this.msCtr = msCtr;
            this.backscatterErrorCode = backscatterErrorCode;
            this.macAccessErrorCode = macAccessErrorCode;
            this.writeWordCount = writeWordCount;
            this.accessDataLengthInBytes = accessDataLengthInBytes;
            this.accessData = accessData;
        }

        @Override
        public String describe() {
            return super.describe()
                    + " macErrorOccurred: " + macErrorOccurred
                    + " tagBackscatterErrorOccurred: " + tagBackscatterErrorOccurred
                    + " command: " + String.format(Locale.US, "0x%02X", command)
                    + " msCtr: " + msCtr + " ms"
                    + " backscatterErrorCode: " + String.format(Locale.US, "0x%02X", backscatterErrorCode)
                    + " macAccessErrorCode: " + String.format(Locale.US, "0x%04X", macAccessErrorCode)
                    + " writeWordCount: " + writeWordCount
                    + " accessDataLengthInBytes: " + accessDataLengthInBytes + " byte(s)"
                    + " accessData: " + accessData;
        }

        @Override
        public int getSize() { return (length + 2) * 4; }

        /**
         * Same steps as TagAccess18K6B.parse except for the TYPE_TAG_ACCESS_18K6C check, so
         * keeping the three access parsers alike means changing all of them together.
         */
        public static TagAccess18K6C parse(byte[] packet) {
            TagAccess18K6C tagAccess = null;

            if (packet != null && packet.length >= 20) {
                Packet commonPacket = parseHeader(packet);
                if (commonPacket != null && commonPacket.type == PacketType.TYPE_TAG_ACCESS_18K6C
                        && packet.length >= commonPacket.getSize() + commonPacket.length * 4) {
                    tagAccess = new TagAccess18K6C();

                    tagAccess.version = commonPacket.version;
                    tagAccess.flags = commonPacket.flags;
                    tagAccess.type = commonPacket.type;
                    tagAccess.length = commonPacket.length;
                    tagAccess.macErrorOccurred = (commonPacket.flags & 0x01) != 0;
                    tagAccess.tagBackscatterErrorOccurred = (commonPacket.flags & 0x02) != 0;
                    int additionalDataBytes = (commonPacket.flags >> 6) & 0x03;

                    tagAccess.msCtr = ((packet[11] & 0xFF) << 24) + ((packet[10] & 0xFF) << 16) + ((packet[9] & 0xFF) << 8) + (packet[8] & 0xFF);
                    tagAccess.command = packet[12] & 0xFF;
                    tagAccess.backscatterErrorCode = packet[13];
                    tagAccess.macAccessErrorCode = ((packet[15] & 0xFF) << 8) + (packet[14] & 0xFF);
                    tagAccess.writeWordCount = ((packet[17] & 0xFF) << 8) + (packet[16] & 0xFF);
                    // Same derivation as in TagAccess18K6B: words after the three fixed ones,
                    // times 4, minus the pad count from flag bits 6-7.
                    tagAccess.accessDataLengthInBytes = (commonPacket.length - 3) * 4 - additionalDataBytes;
                    tagAccess.accessData = ArrayUtil.toHexString(packet, 20, tagAccess.accessDataLengthInBytes);
                } else {
                    if (commonPacket == null) {
                        LogUtil.log(4, LOG_ENABLED, LOG_TAG, "Invalid host packet common header!");
                    } else if (commonPacket.type != PacketType.TYPE_TAG_ACCESS_18K6C) {
                        LogUtil.log(4, LOG_ENABLED, LOG_TAG, "The packet type is not RFID_PACKET_TYPE_18K6C_TAG_ACCESS! . " + commonPacket.type);
                    } else {
                        LogUtil.log(4, LOG_ENABLED, LOG_TAG, "Invalid 18K6C access packet length(should be " + commonPacket.length + ")! . " + ((packet.length - 8) >> 2));
                    }
                }
            }

            return tagAccess;
        }
    }

    /**
     * Type 17 packet with the same fields and byte layout as the two tag access classes.
     */
    public static class TagOnAccessStatus extends Packet {
        public boolean macErrorOccurred;
        public boolean tagBackscatterErrorOccurred;
        public int command;
        public int msCtr;
        public int backscatterErrorCode;
        public int macAccessErrorCode;
        public int writeWordCount;
        public int accessDataLengthInBytes;
        public String accessData;

        public TagOnAccessStatus() {
            super(null);
        }

        public TagOnAccessStatus(Packet src, boolean macErrorOccurred, boolean tagBackscatterErrorOccurred, int command, int msCtr,
                                 int backscatterErrorCode, int macAccessErrorCode, int writeWordCount, int accessDataLengthInBytes,
                                 String accessData) {
            super(src);
            this.macErrorOccurred = macErrorOccurred;
            this.tagBackscatterErrorOccurred = tagBackscatterErrorOccurred;
            this.command = command;
            this.msCtr = msCtr;
            this.backscatterErrorCode = backscatterErrorCode;
            this.macAccessErrorCode = macAccessErrorCode;
            this.writeWordCount = writeWordCount;
            this.accessDataLengthInBytes = accessDataLengthInBytes;
            this.accessData = accessData;
        }

        @Override
        public String describe() {
            return super.describe()
                    + " macErrorOccurred: " + macErrorOccurred
                    + " tagBackscatterErrorOccurred: " + tagBackscatterErrorOccurred
                    + " command: " + String.format(Locale.US, "0x%02X", command)
                    + " msCtr: " + msCtr + " ms"
                    + " backscatterErrorCode: " + String.format(Locale.US, "0x%02X", backscatterErrorCode)
                    + " macAccessErrorCode: " + String.format(Locale.US, "0x%04X", macAccessErrorCode)
                    + " writeWordCount: " + writeWordCount
                    + " accessDataLengthInBytes: " + accessDataLengthInBytes + " byte(s)"
                    + " accessData: " + accessData;
        }

        @Override
        public int getSize() { return (length + 2) * 4; }

        /**
         * Same decoding as the tag access parsers, accepting TYPE_TAG_ON_ACCESS_STATUS instead.
         */
        public static TagOnAccessStatus parse(byte[] packet) {
            TagOnAccessStatus accessStatus = null;

            if (packet != null && packet.length >= 20) {
                Packet commonPacket = parseHeader(packet);
                if (commonPacket != null && commonPacket.type == PacketType.TYPE_TAG_ON_ACCESS_STATUS
                        && packet.length >= commonPacket.getSize() + commonPacket.length * 4) {
                    accessStatus = new TagOnAccessStatus();

                    accessStatus.version = commonPacket.version;
                    accessStatus.flags = commonPacket.flags;
                    accessStatus.type = commonPacket.type;
                    accessStatus.length = commonPacket.length;
                    accessStatus.macErrorOccurred = (commonPacket.flags & 0x01) != 0;
                    accessStatus.tagBackscatterErrorOccurred = (commonPacket.flags & 0x02) != 0;
                    int additionalDataBytes = (commonPacket.flags >> 6) & 0x03;

                    accessStatus.msCtr = ((packet[11] & 0xFF) << 24) + ((packet[10] & 0xFF) << 16) + ((packet[9] & 0xFF) << 8) + (packet[8] & 0xFF);
                    accessStatus.command = packet[12] & 0xFF;
                    accessStatus.backscatterErrorCode = packet[13];
                    accessStatus.macAccessErrorCode = ((packet[15] & 0xFF) << 8) + (packet[14] & 0xFF);
                    accessStatus.writeWordCount = ((packet[17] & 0xFF) << 8) + (packet[16] & 0xFF);
                    // A header length of 3 with no padding gives 0 bytes of access data.
                    accessStatus.accessDataLengthInBytes = (commonPacket.length - 3) * 4 - additionalDataBytes;
                    accessStatus.accessData = ArrayUtil.toHexString(packet, 20, accessStatus.accessDataLengthInBytes);
                } else {
                    if (commonPacket == null) {
                        LogUtil.log(4, LOG_ENABLED, LOG_TAG, "Invalid host packet common header!");
                    } else if (commonPacket.type != PacketType.TYPE_TAG_ON_ACCESS_STATUS) {
                        LogUtil.log(4, LOG_ENABLED, LOG_TAG, "The packet type is not RFID_PACKET_TYPE_18K6C_TAG_ON_ACCESS_STATUS! . " + commonPacket.type);
                    } else {
                        LogUtil.log(4, LOG_ENABLED, LOG_TAG, "Invalid 18K6C tag on access status packet length(should be " + commonPacket.length + ")! . " + ((packet.length - 8) >> 2));
                    }
                }
            }

            return accessStatus;
        }
    }

    /**
     * Type 0x1006 packet with one payload word of protocol parameters, which the constructor
     * splits into Q, C and Tari fields.
     */
    public static class InventoryDiags18K6C extends Packet {
        public int protocolParameters;
        public int qValue;
        public int cValue;
        public int tariValue;

        /**
         * Derives the sub-fields from the raw word: bits 0-3 Q, bits 4-6 C, bits 8-14 Tari.
         * Example 0x1A34: Q 4, C 3, Tari 0x1A = 26. Bit 7 and bits 15-31 are not kept in any
         * sub-field.
         */
        public InventoryDiags18K6C(Packet src, int protocolParameters) {
            super(src);
            this.protocolParameters = protocolParameters;
            qValue = protocolParameters & 0xF;
            cValue = (protocolParameters & 0x70) >> 4;
            tariValue = (protocolParameters & 0x7F00) >> 8;
        }

        @Override
        public String describe() {
            return super.describe()
                    + " protocolParameters: " + protocolParameters
                    + " q: " + qValue
                    + " c: " + cValue
                    + " tari: " + tariValue;
        }

        @Override
        public int getSize() { return 12; }

        /**
         * Needs 12 bytes and exactly 1 payload word, which goes whole to the constructor for
         * splitting.
         */
        public static InventoryDiags18K6C parse(byte[] packet) {
            InventoryDiags18K6C inventoryDiags18K6C = null;

            if (packet != null && packet.length >= 12) {
                Packet commonPacket = parseHeader(packet);
                if (commonPacket != null && commonPacket.type == PacketType.TYPE_INVENTORY_18K6C_DIAGS
                        && commonPacket.length == 1) {
                    inventoryDiags18K6C = new InventoryDiags18K6C(commonPacket,
                            ((packet[11] & 0xFF) << 24) + ((packet[10] & 0xFF) << 16) + ((packet[9] & 0xFF) << 8) + (packet[8] & 0xFF));
                } else {
                    if (commonPacket == null) {
                        LogUtil.log(4, LOG_ENABLED, LOG_TAG, "Invalid host packet common header!");
                    } else if (commonPacket.type != PacketType.TYPE_INVENTORY_18K6C_DIAGS) {
                        LogUtil.log(4, LOG_ENABLED, LOG_TAG, "The packet type is not RFID_PACKET_TYPE_18K6C_INVENTORY_DIAGS! . " + commonPacket.type);
                    } else {
                        LogUtil.log(4, LOG_ENABLED, LOG_TAG, "Invalid 18K6C inventory diags packet length(should be 1)! . " + commonPacket.length);
                    }
                }
            }

            return inventoryDiags18K6C;
        }
    }

    /**
     * Type 0x1008 packet of 6 payload words (32 bytes) holding the same six counters as
     * InventoryRoundEndDiags in the same order, but without msCtr, so the first counter starts at
     * byte 8.
     */
    public static class InventoryCycleEndDiags extends Packet {
        public int numberOfQueriesIssued;
        public int numberOfReceivedRn16;
        public int numberOfTimeoutWhileReceivingRn16;
        public int numberOfTimeoutWhileReceivingEpc;
        public int numberOfReceivedEpc;
        public int numberOfEpcCrcFailure;

        public InventoryCycleEndDiags(Packet src, int numberOfQueriesIssued, int numberOfReceivedRn16, int numberOfTimeoutWhileReceivingRn16, int numberOfTimeoutWhileReceivingEpc, int numberOfReceivedEpc, int numberOfEpcCrcFailure) {
            super(src);
            this.numberOfQueriesIssued = numberOfQueriesIssued;
            this.numberOfReceivedRn16 = numberOfReceivedRn16;
            this.numberOfTimeoutWhileReceivingRn16 = numberOfTimeoutWhileReceivingRn16;
            this.numberOfTimeoutWhileReceivingEpc = numberOfTimeoutWhileReceivingEpc;
            this.numberOfReceivedEpc = numberOfReceivedEpc;
            this.numberOfEpcCrcFailure = numberOfEpcCrcFailure;
        }

        @Override
        public String describe() {
            return super.describe()
                    + " numberOfQueriesIssued: " + numberOfQueriesIssued
                    + " numberOfReceivedRn16: " + numberOfReceivedRn16
                    + " numberOfTimeoutWhileReceivingRn16: " + numberOfTimeoutWhileReceivingRn16
                    + " numberOfTimeoutWhileReceivingEpc: " + numberOfTimeoutWhileReceivingEpc
                    + " numberOfReceivedEpc: " + numberOfReceivedEpc
                    + " numberOfEpcCrcFailure: " + numberOfEpcCrcFailure;
        }

        @Override
        public int getSize() { return 32; }

        /**
         * Needs 32 bytes and exactly 6 payload words.
         */
        public static InventoryCycleEndDiags parse(byte[] packet) {
            InventoryCycleEndDiags cycleEndDiags = null;

            if (packet != null && packet.length >= 32) {
                Packet commonPacket = parseHeader(packet);
                if (commonPacket != null && commonPacket.type == PacketType.TYPE_INVENTORY_CYCLE_END_DIAGS
                        && commonPacket.length == 6) {
                    cycleEndDiags = new InventoryCycleEndDiags(commonPacket,
                            ((packet[11] & 0xFF) << 24) + ((packet[10] & 0xFF) << 16) + ((packet[9] & 0xFF) << 8) + (packet[8] & 0xFF),
                            ((packet[15] & 0xFF) << 24) + ((packet[14] & 0xFF) << 16) + ((packet[13] & 0xFF) << 8) + (packet[12] & 0xFF),
                            ((packet[19] & 0xFF) << 24) + ((packet[18] & 0xFF) << 16) + ((packet[17] & 0xFF) << 8) + (packet[16] & 0xFF),
                            ((packet[23] & 0xFF) << 24) + ((packet[22] & 0xFF) << 16) + ((packet[21] & 0xFF) << 8) + (packet[20] & 0xFF),
                            ((packet[27] & 0xFF) << 24) + ((packet[26] & 0xFF) << 16) + ((packet[25] & 0xFF) << 8) + (packet[24] & 0xFF),
                            ((packet[31] & 0xFF) << 24) + ((packet[30] & 0xFF) << 16) + ((packet[29] & 0xFF) << 8) + (packet[28] & 0xFF));
                } else {
                    if (commonPacket == null) {
                        LogUtil.log(4, LOG_ENABLED, LOG_TAG, "Invalid host packet common header!");
                    } else if (commonPacket.type != PacketType.TYPE_INVENTORY_CYCLE_END_DIAGS) {
                        LogUtil.log(4, LOG_ENABLED, LOG_TAG, "The packet type is not RFID_PACKET_TYPE_INVENTORY_CYCLE_END_DIAGS! . " + commonPacket.type);
                    } else {
                        LogUtil.log(4, LOG_ENABLED, LOG_TAG, "Invalid inventory cycle end diags packet length(should be 6)! . " + commonPacket.length);
                    }
                }
            }

            return cycleEndDiags;
        }
    }

    /**
     * Type 0x1009 packet of 5 payload words (28 bytes): msCtr at 8-11, the total scan time at
     * 12-15 (printed in microseconds), unsigned single bytes at 16-21 and two 16-bit values at
     * 22-23 and 24-25; bytes 26-27 are not read.
     */
    public static class SjcScanResult extends Packet {
        public int msCtr;
        public int totalTimeSjcScan;
        public int originIScalingValue;
        public int originQScalingValue;
        public int scanStepSize;
        public int scanSize;
        public int scaleIValue;
        public int scaleQValue;
        public int rssiBeforeSjcScan;
        public int rssiAfterSjcScan;
        public int externalLoAdcValue;

        public SjcScanResult(Packet src, int msCtr, int totalTimeSjcScan, int originIScalingValue, int originQScalingValue, int scanStepSize, int scanSize, int scaleIValue, int scaleQValue, int rssiBeforeSjcScan, int rssiAfterSjcScan, int externalLoAdcValue) {
            super(src);
            this.msCtr = msCtr;
            this.totalTimeSjcScan = totalTimeSjcScan;
            this.originIScalingValue = originIScalingValue;
            this.originQScalingValue = originQScalingValue;
            this.scanStepSize = scanStepSize;
            this.scanSize = scanSize;
            this.scaleIValue = scaleIValue;
            this.scaleQValue = scaleQValue;
            this.rssiBeforeSjcScan = rssiBeforeSjcScan;
            this.rssiAfterSjcScan = rssiAfterSjcScan;
            this.externalLoAdcValue = externalLoAdcValue;
        }

        @Override
        public String describe() {
            return super.describe()
                    + " msCtr: " + msCtr + " ms"
                    + " totalTimeSjcScan: " + totalTimeSjcScan + " us"
                    + " originIScalingValue: " + originIScalingValue
                    + " originQScalingValue: " + originQScalingValue
                    + " scanStepSize: " + scanStepSize
                    + " scanSize: " + scanSize
                    + " scaleIValue: " + scaleIValue
                    + " scaleQValue: " + scaleQValue
                    + " rssiBeforeSjcScan" + rssiBeforeSjcScan + " dBm"
                    + " rssiAfterSjcScan: " + rssiAfterSjcScan + " dBm"
                    + " externalLoAdcValue: " + externalLoAdcValue;
        }

        @Override
        public int getSize() { return 28; }

        /**
         * Needs 28 bytes and exactly 5 payload words.
         */
        public static SjcScanResult parse(byte[] packet) {
            SjcScanResult sjcScanResult = null;

            if (packet != null && packet.length >= 28) {
                Packet commonPacket = parseHeader(packet);
                if (commonPacket != null && commonPacket.type == PacketType.TYPE_SJC_SCANRESULT
                        && commonPacket.length == 5) {
                    sjcScanResult = new SjcScanResult(commonPacket,
                            ((packet[11] & 0xFF) << 24) + ((packet[10] & 0xFF) << 16) + ((packet[9] & 0xFF) << 8) + (packet[8] & 0xFF),
                            ((packet[15] & 0xFF) << 24) + ((packet[14] & 0xFF) << 16) + ((packet[13] & 0xFF) << 8) + (packet[12] & 0xFF),
                            packet[16] & 0xFF,
                            packet[17] & 0xFF,
                            packet[18] & 0xFF,
                            packet[19] & 0xFF,
                            packet[20] & 0xFF,
                            packet[21] & 0xFF,
                            ((packet[23] & 0xFF) << 8) + (packet[22] & 0xFF),
                            ((packet[25] & 0xFF) << 8) + (packet[24] & 0xFF),
                            packet[21] & 0xFF);
                } else {
                    if (commonPacket == null) {
                        LogUtil.log(4, LOG_ENABLED, LOG_TAG, "Invalid host packet common header!");
                    } else if (commonPacket.type != PacketType.TYPE_SJC_SCANRESULT) {
                        LogUtil.log(4, LOG_ENABLED, LOG_TAG, "The packet type is not RFID_PACKET_TYPE_SJC_SCANRESULT! . " + commonPacket.type);
                    } else {
                        LogUtil.log(4, LOG_ENABLED, LOG_TAG, "Invalid sjc scan result packet length(should be 5)! . " + commonPacket.length);
                    }
                }
            }

            return sjcScanResult;
        }
    }

    /**
     * Type 0x100A packet of 2 payload words: msCtr at bytes 8-11 and elapsed time in ms at 12-15.
     */
    public static class TxRandomDataStatus extends Packet {
        public int msCtr;
        public int elapsedTimeInMs;

        public TxRandomDataStatus(Packet src, int msCtr, int elapsedTimeInMs) {
            super(src);
            this.msCtr = msCtr;
            this.elapsedTimeInMs = elapsedTimeInMs;
        }

        @Override
        public String describe() {
            return super.describe()
                    + " msCtr: " + msCtr + " ms"
                    + " elapsedTimeInMs: " + elapsedTimeInMs;
        }

        @Override
        public int getSize() { return 16; }

        /**
         * Needs 16 bytes and exactly 2 payload words.
         */
        public static TxRandomDataStatus parse(byte[] packet) {
            TxRandomDataStatus txRandomDataStatus = null;

            if (packet != null && packet.length >= 16) {
                Packet commonPacket = parseHeader(packet);
                if (commonPacket != null && commonPacket.type == PacketType.TYPE_TX_RANDOM_DATA_STATUS
                        && commonPacket.length == 2) {
                    txRandomDataStatus = new TxRandomDataStatus(commonPacket,
                            ((packet[11] & 0xFF) << 24) + ((packet[10] & 0xFF) << 16) + ((packet[9] & 0xFF) << 8) + (packet[8] & 0xFF),
                            ((packet[15] & 0xFF) << 24) + ((packet[14] & 0xFF) << 16) + ((packet[13] & 0xFF) << 8) + (packet[12] & 0xFF));
                } else {
                    if (commonPacket == null) {
                        LogUtil.log(4, LOG_ENABLED, LOG_TAG, "Invalid host packet common header!");
                    } else if (commonPacket.type != PacketType.TYPE_TX_RANDOM_DATA_STATUS) {
                        LogUtil.log(4, LOG_ENABLED, LOG_TAG, "The packet type is not RFID_PACKET_TYPE_TX_RANDOM_DATA_STATUS! . " + commonPacket.type);
                    } else {
                        LogUtil.log(4, LOG_ENABLED, LOG_TAG, "Invalid tx random data status packet length(should be 2)! . " + commonPacket.length);
                    }
                }
            }

            return txRandomDataStatus;
        }
    }

    /**
     * Type 0x2000 packet whose whole payload is kept undecoded as one hex string.
     */
    public static class NoncriticalFault extends Packet {
        public String data;

        public NoncriticalFault(Packet src, String data) {
            super(src);
            this.data = data;
        }

        @Override
        public String describe() {
            return super.describe()
                    + " data: " + data;
        }

        /**
         * 8 + length * 4; for a zero-length fault this is just the header.
         */
        @Override
        public int getSize() { return (length + 2) * 4; }

        public static NoncriticalFault parse(byte[] packet) {
            NoncriticalFault noncriticalFault = null;

            if (packet != null && packet.length >= 8) {
                Packet commonPacket = parseHeader(packet);
                if (commonPacket != null && commonPacket.type == PacketType.TYPE_NONCRITICAL_FAULT
                        && packet.length >= commonPacket.getSize() + commonPacket.length * 4) {
                    // The payload is length * 4 bytes from offset 8, already confirmed present by
                    // the size check; length 0 leaves data null rather than an empty string.
                    noncriticalFault = new NoncriticalFault(commonPacket, (commonPacket.length > 0) ? ArrayUtil.toHexString(packet, 8, commonPacket.length * 4) : null);
                } else {
                    if (commonPacket == null) {
                        LogUtil.log(4, LOG_ENABLED, LOG_TAG, "Invalid host packet common header!");
                    } else if (commonPacket.type != PacketType.TYPE_NONCRITICAL_FAULT) {
                        LogUtil.log(4, LOG_ENABLED, LOG_TAG, "The packet type is not RFID_PACKET_TYPE_NONCRITICAL_FAULT! . " + commonPacket.type);
                    } else {
                        LogUtil.log(4, LOG_ENABLED, LOG_TAG, "Invalid non critical fault packet length(should be " + commonPacket.length + ")! . " + ((packet.length - 8) >> 2));
                    }
                }
            }

            return noncriticalFault;
        }
    }

    /**
     * Type 0x4000 packet: msCtr at 8-11, a 16-bit counter at 12-13, a 16-bit id at 14-15 and any
     * remaining payload as hex.
     */
    public static class DebugPacket extends Packet{
        public int msCtr;
        public int counter;
        public int id;
        public String debugData;

        public DebugPacket(Packet src, int msCtr, int counter, int id, String debugData) {
            super(src);
            this.msCtr = msCtr;
            this.counter = counter;
            this.id = id;
            this.debugData = debugData;
        }

        @Override
        public String describe() {
            return super.describe()
                    + " msCtr: " + msCtr + " ms"
                    + " counter: " + counter
                    + " id: " + String.format(Locale.US, "0x%04X", id)
                    + " debugData: " + debugData;
        }

        @Override
        public int getSize() { return (length + 2) * 4; }

        public static DebugPacket parse(byte[] packet) {
            DebugPacket debugPacket = null;

            if (packet != null && packet.length >= 8) {
                Packet commonPacket = parseHeader(packet);
                // Needs the full 8 + length * 4 bytes. debugData stays null unless length exceeds
                // 2; with length 5 it covers 5 * 4 - 8 = 12 bytes at 16-27 of a 28-byte packet.
                if (commonPacket != null && commonPacket.type == PacketType.TYPE_DEBUG
                        && packet.length >= commonPacket.getSize() + commonPacket.length * 4) {
                    // Payload starts after the msCtr, counter and id fields (8 bytes)
                    debugPacket = new DebugPacket(commonPacket,
                            ((packet[11] & 0xFF) << 24) + ((packet[10] & 0xFF) << 16) + ((packet[9] & 0xFF) << 8) + (packet[8] & 0xFF),
                            ((packet[13] & 0xFF) << 8) + (packet[12] & 0xFF),
                            ((packet[15] & 0xFF) << 8) + (packet[14] & 0xFF),
                            (commonPacket.length - 2) > 0 ? ArrayUtil.toHexString(packet, 16, commonPacket.length * 4 - 8) : null);
                } else {
                    if (commonPacket == null) {
                        LogUtil.log(4, LOG_ENABLED, LOG_TAG, "Invalid host packet common header!");
                    } else if (commonPacket.type != PacketType.TYPE_DEBUG) {
                        LogUtil.log(4, LOG_ENABLED, LOG_TAG, "The packet type is not RFID_PACKET_TYPE_DEBUG! . " + commonPacket.type);
                    } else {
                        LogUtil.log(4, LOG_ENABLED, LOG_TAG, "Invalid debug packet length(should be " + commonPacket.length + ")! . " + ((packet.length - 8) >> 2));
                    }
                }
            }

            return debugPacket;
        }
    }

    /**
     * Type 0x3006 packet with one payload word holding GPIO states as a bit field, printed as
     * eight hex digits.
     */
    public static class GpioRead extends Packet {
        public int gpioValues;

        public GpioRead(Packet src, int gpioValues) {
            super(src);
            this.gpioValues = gpioValues;
        }

        @Override
        public String describe() {
            return super.describe()
                    + " gpioValues: " + String.format(Locale.US, "0x%08X", gpioValues);
        }

        @Override
        public int getSize() { return 12; }

        /**
         * Needs 12 bytes and exactly 1 payload word.
         */
        public static GpioRead parse(byte[] packet) {
            GpioRead gpioRead = null;

            if (packet != null && packet.length >= 12) {
                Packet commonPacket = parseHeader(packet);
                if (commonPacket != null && commonPacket.type == PacketType.TYPE_GPIO_READ
                        && commonPacket.length == 1) {
                    gpioRead = new GpioRead(commonPacket,
                            ((packet[11] & 0xFF) << 24) + ((packet[10] & 0xFF) << 16) + ((packet[9] & 0xFF) << 8) + (packet[8] & 0xFF));
                } else {
                    if (commonPacket == null) {
                        LogUtil.log(4, LOG_ENABLED, LOG_TAG, "Invalid host packet common header!");
                    } else if (commonPacket.type != PacketType.TYPE_GPIO_READ) {
                        LogUtil.log(4, LOG_ENABLED, LOG_TAG, "The packet type is not RFID_PACKET_TYPE_GPIO_READ! . " + commonPacket.type);
                    } else {
                        LogUtil.log(4, LOG_ENABLED, LOG_TAG, "Invalid GPIO read packet length(should be 1)! . " + commonPacket.length);
                    }
                }
            }

            return gpioRead;
        }
    }

    /**
     * Type 0x300C packet of 2 payload words holding three 16-bit values: profileId at 8-9, address
     * at 10-11 and data at 12-13; bytes 14-15 are not read.
     */
    public static class LprofReadRegister extends Packet {
        public int profileId;
        public int address;
        public int data;

        public LprofReadRegister(Packet src, int profileId, int address, int data) {
            super(src);
            this.profileId = profileId;
            this.address = address;
            this.data = data;
        }

        @Override
        public String describe() {
            return super.describe()
                    + " profileId: " + profileId
                    + " address: " + String.format(Locale.US, "0x%04X", address)
                    + " data: " + String.format(Locale.US, "0x%04X", data);
        }

        @Override
        public int getSize() { return 16; }

        /**
         * Needs 16 bytes and exactly 2 payload words.
         */
        public static LprofReadRegister parse(byte[] packet) {
            LprofReadRegister lprofReadRegister = null;

            if (packet != null && packet.length >= 16) {
                Packet commonPacket = parseHeader(packet);
                if (commonPacket != null && commonPacket.type == PacketType.TYPE_LPROF_READ_REG
                        && commonPacket.length == 2) {
                    lprofReadRegister = new LprofReadRegister(commonPacket,
                            ((packet[9] & 0xFF) << 8) + (packet[8] & 0xFF),
                            ((packet[11] & 0xFF) << 8) + (packet[10] & 0xFF),
                            ((packet[13] & 0xFF) << 8) + (packet[12] & 0xFF));
                } else {
                    if (commonPacket == null) {
                        LogUtil.log(4, LOG_ENABLED, LOG_TAG, "Invalid host packet common header!");
                    } else if (commonPacket.type != PacketType.TYPE_LPROF_READ_REG) {
                        LogUtil.log(4, LOG_ENABLED, LOG_TAG, "The packet type is not RFID_PACKET_TYPE_LPROF_READ_REG! . " + commonPacket.type);
                    } else {
                        LogUtil.log(4, LOG_ENABLED, LOG_TAG, "Invalid MAC bypass read packet length(should be 2)! . " + commonPacket.length);
                    }
                }
            }

            return lprofReadRegister;
        }
    }

    /**
     * Type 0x3005 packet of one payload word split into a 16-bit address at bytes 8-9 and 16-bit
     * data at 10-11.
     */
    public static class MbpReadRegister extends Packet {
        public int address;
        public int data;

        public MbpReadRegister(Packet src, int address, int data) {
            super(src);
            this.address = address;
            this.data = data;
        }

        @Override
        public String describe() {
            return super.describe()
                    + " address: " + String.format(Locale.US, "0x%04X", address)
                    + " data: " + String.format(Locale.US, "0x%04X", data);
        }

        @Override
        public int getSize() { return 12; }

        /**
         * Needs 12 bytes and exactly 1 payload word; example bytes 8..11 = 10 00 FF 00 give
         * address 0x0010 and data 0x00FF.
         */
        public static MbpReadRegister parse(byte[] packet) {
            MbpReadRegister mbpReadRegister = null;

            if (packet != null && packet.length >= 12) {
                Packet commonPacket = parseHeader(packet);
                if (commonPacket != null && commonPacket.type == PacketType.TYPE_MBP_READ_REG
                        && commonPacket.length == 1) {
                    mbpReadRegister = new MbpReadRegister(commonPacket,
                            ((packet[9] & 0xFF) << 8) + (packet[8] & 0xFF),
                            ((packet[11] & 0xFF) << 8) + (packet[10] & 0xFF));
                } else {
                    if (commonPacket == null) {
                        LogUtil.log(4, LOG_ENABLED, LOG_TAG, "Invalid host packet common header!");
                    } else if (commonPacket.type != PacketType.TYPE_MBP_READ_REG) {
                        LogUtil.log(4, LOG_ENABLED, LOG_TAG, "The packet type is not RFID_PACKET_TYPE_MBP_READ_REG! . " + commonPacket.type);
                    } else {
                        LogUtil.log(4, LOG_ENABLED, LOG_TAG, "Invalid MAC bypass read packet length(should be 1)! . " + commonPacket.length);
                    }
                }
            }

            return mbpReadRegister;
        }
    }

    /**
     * Type 0x3007 packet of 2 payload words: a 32-bit address at bytes 8-11 and 32-bit data at
     * 12-15, 16 bytes in all.
     */
    public static class OemConfigRead extends Packet {
        public int address;
        public int data;

        public OemConfigRead(Packet src, int address, int data) {
            super(src);
            this.address = address;
            this.data = data;
        }

        @Override
        public String describe() {
            return super.describe()
                    + " address: " + String.format(Locale.US, "0x%08X", address)
                    + " data: " + String.format(Locale.US, "0x%08X", data);
        }

        @Override
        public int getSize() { return 16; }

        public static OemConfigRead parse(byte[] packet) {
            OemConfigRead oemConfigRead = null;

            if (packet != null && packet.length >= 12) {
                Packet commonPacket = parseHeader(packet);
                if (commonPacket != null && commonPacket.type == PacketType.TYPE_OEMCFG_READ
                        && commonPacket.length == 2) {
                    oemConfigRead = new OemConfigRead(commonPacket,
                            ((packet[11] & 0xFF) << 24) + ((packet[10] & 0xFF) << 16) + ((packet[9] & 0xFF) << 8) + (packet[8] & 0xFF),
                            ((packet[15] & 0xFF) << 24) + ((packet[14] & 0xFF) << 16) + ((packet[13] & 0xFF) << 8) + (packet[12] & 0xFF));
                } else {
                    if (commonPacket == null) {
                        LogUtil.log(4, LOG_ENABLED, LOG_TAG, "Invalid host packet common header!");
                    } else if (commonPacket.type != PacketType.TYPE_OEMCFG_READ) {
                        LogUtil.log(4, LOG_ENABLED, LOG_TAG, "The packet type is not RFID_PACKET_TYPE_OEMCFG_READ! . " + commonPacket.type);
                    } else {
                        LogUtil.log(4, LOG_ENABLED, LOG_TAG, "Invalid OEM config read packet length(should be 2)! . " + commonPacket.length);
                    }
                }
            }

            return oemConfigRead;
        }
    }

    /**
     * Type 0x3008 packet of 6 payload words (32 bytes): commandFlags at 8-11, msCtr at 12-15,
     * bytes 16-19 skipped, then six 16-bit readings from 20 to 31.
     */
    public static class RssiTest extends Packet {
        public int commandFlags;
        public int msCtr;
        public int lnaLowValue;
        public int lnaHighValue;
        public int ifLnaPeakQValue;
        public int ifLnaPeakIValue;
        public int narrowBandRssi;
        public int wideBandRssi;

        public RssiTest(Packet src, int commandFlags, int msCtr, int lnaLowValue, int lnaHighValue, int ifLnaPeakQValue, int ifLnaPeakIValue, int narrowBandRssi, int wideBandRssi) {
            super(src);
            this.commandFlags = commandFlags;
            this.msCtr = msCtr;
            this.lnaLowValue = lnaLowValue;
            this.lnaHighValue = lnaHighValue;
            this.ifLnaPeakQValue = ifLnaPeakQValue;
            this.ifLnaPeakIValue = ifLnaPeakIValue;
            this.narrowBandRssi = narrowBandRssi;
            this.wideBandRssi = wideBandRssi;
        }

        @Override
        public String describe() {
            return super.describe()
                    + " commandFlags: " + String.format(Locale.US, "0x%08X", commandFlags)
                    + " msCtr: " + msCtr + " ms"
                    + " lnaLowValue: " + lnaLowValue
                    + " lnaHighValue: " + lnaHighValue
                    + " ifLnaPeakQValue: " + ifLnaPeakQValue
                    + " ifLnaPeakIValue: " + ifLnaPeakIValue
                    + " narrowBandRssi: " + narrowBandRssi
                    + " wideBandRssi: " + wideBandRssi;
        }

        @Override
        public int getSize() { return 32; }

        /**
         * Needs 32 bytes and exactly 6 payload words.
         */
        public static RssiTest parse(byte[] packet) {
            RssiTest rssiTest = null;

            if (packet != null && packet.length >= 32) {
                Packet commonPacket = parseHeader(packet);
                if (commonPacket != null && commonPacket.type == PacketType.TYPE_ENG_RSSI
                        && commonPacket.length == 6) {
                    // Bytes 16-19 are passed over; the six 16-bit readings are taken in pairs
                    // 20-21 through 30-31, in constructor order.
                    rssiTest = new RssiTest(commonPacket,
                            ((packet[11] & 0xFF) << 24) + ((packet[10] & 0xFF) << 16) + ((packet[9] & 0xFF) << 8) + (packet[8] & 0xFF),
                            ((packet[15] & 0xFF) << 24) + ((packet[14] & 0xFF) << 16) + ((packet[13] & 0xFF) << 8) + (packet[12] & 0xFF),
                            ((packet[21] & 0xFF) << 8) + (packet[20] & 0xFF),
                            ((packet[23] & 0xFF) << 8) + (packet[22] & 0xFF),
                            ((packet[25] & 0xFF) << 8) + (packet[24] & 0xFF),
                            ((packet[27] & 0xFF) << 8) + (packet[26] & 0xFF),
                            ((packet[29] & 0xFF) << 8) + (packet[28] & 0xFF),
                            ((packet[31] & 0xFF) << 8) + (packet[30] & 0xFF));
                } else {
                    if (commonPacket == null) {
                        LogUtil.log(4, LOG_ENABLED, LOG_TAG, "Invalid host packet common header!");
                    } else if (commonPacket.type != PacketType.TYPE_ENG_RSSI) {
                        LogUtil.log(4, LOG_ENABLED, LOG_TAG, "The packet type is not RFID_PACKET_TYPE_ENG_RSSI! . " + commonPacket.type);
                    } else {
                        LogUtil.log(4, LOG_ENABLED, LOG_TAG, "Invalid test rssi packet length(should be 6)! . " + commonPacket.length);
                    }
                }
            }

            return rssiTest;
        }
    }

    /**
     * Type 0x3009 packet of 5 payload words (28 bytes): five 32-bit counters from byte 8, in an
     * order that differs from the diagnostics classes: queries, RN16 timeouts, EPC CRC failures,
     * EPC timeouts, then EPCs received.
     */
    public static class InventoryStats extends Packet {
        public int numberOfQueriesIssued;
        public int numberOfTimeoutWhileReceivingRn16;
        public int numberOfEpcCrcFailure;
        public int numberOfTimeoutWhileReceivingEpc;
        public int numberOfReceivedEpc;

        public InventoryStats(Packet src, int numberOfQueriesIssued, int numberOfTimeoutWhileReceivingRn16, int numberOfEpcCrcFailure, int numberOfTimeoutWhileReceivingEpc, int numberOfReceivedEpc) {
            super(src);
            this.numberOfQueriesIssued = numberOfQueriesIssued;
            this.numberOfTimeoutWhileReceivingRn16 = numberOfTimeoutWhileReceivingRn16;
            this.numberOfEpcCrcFailure = numberOfEpcCrcFailure;
            this.numberOfTimeoutWhileReceivingEpc = numberOfTimeoutWhileReceivingEpc;
            this.numberOfReceivedEpc = numberOfReceivedEpc;
        }

        @Override
        public String describe() {
            return super.describe()
                    + " numberOfQueriesIssued: " + numberOfQueriesIssued
                    + " numberOfTimeoutWhileReceivingRn16: " + numberOfTimeoutWhileReceivingRn16
                    + " numberOfEpcCrcFailure: " + numberOfEpcCrcFailure
                    + " numberOfTimeoutWhileReceivingEpc: " + numberOfTimeoutWhileReceivingEpc
                    + " numberOfReceivedEpc: " + numberOfReceivedEpc;
        }

        @Override
        public int getSize() { return 28; }

        /**
         * Needs 28 bytes and exactly 5 payload words.
         */
        public static InventoryStats parse(byte[] packet) {
            InventoryStats inventoryStats = null;

            if (packet != null && packet.length >= 28) {
                Packet commonPacket = parseHeader(packet);
                if (commonPacket != null && commonPacket.type == PacketType.TYPE_ENG_INVSTATS
                        && commonPacket.length == 5) {
                    inventoryStats = new InventoryStats(commonPacket,
                            ((packet[11] & 0xFF) << 24) + ((packet[10] & 0xFF) << 16) + ((packet[9] & 0xFF) << 8) + (packet[8] & 0xFF),
                            ((packet[15] & 0xFF) << 24) + ((packet[14] & 0xFF) << 16) + ((packet[13] & 0xFF) << 8) + (packet[12] & 0xFF),
                            ((packet[19] & 0xFF) << 24) + ((packet[18] & 0xFF) << 16) + ((packet[17] & 0xFF) << 8) + (packet[16] & 0xFF),
                            ((packet[23] & 0xFF) << 24) + ((packet[22] & 0xFF) << 16) + ((packet[21] & 0xFF) << 8) + (packet[20] & 0xFF),
                            ((packet[27] & 0xFF) << 24) + ((packet[26] & 0xFF) << 16) + ((packet[25] & 0xFF) << 8) + (packet[24] & 0xFF));
                } else {
                    if (commonPacket == null) {
                        LogUtil.log(4, LOG_ENABLED, LOG_TAG, "Invalid host packet common header!");
                    } else if (commonPacket.type != PacketType.TYPE_ENG_INVSTATS) {
                        LogUtil.log(4, LOG_ENABLED, LOG_TAG, "The packet type is not RFID_PACKET_TYPE_ENG_INVSTATS! . " + commonPacket.type);
                    } else {
                        LogUtil.log(4, LOG_ENABLED, LOG_TAG, "Invalid test inventory statistics packet length(should be 5)! . " + commonPacket.length);
                    }
                }
            }

            return inventoryStats;
        }
    }

    /**
     * Type 0x300A packet of 19 payload words (84 bytes): 16-bit requested and received bit counts
     * at 8-9 and 10-11, then a 64-byte receive buffer at 12-75 kept as hex; bytes 76-83 are not
     * read.
     */
    public static class BerTestResult extends Packet {
        public int numberOfReceiveBitRequested;
        public int numberOfReceiveBitReceived;
        public String rxBuffer;

        public BerTestResult(Packet src, int numberOfReceiveBitRequested, int numberOfReceiveBitReceived, String rxBuffer) {
            super(src);
            this.numberOfReceiveBitRequested = numberOfReceiveBitRequested;
            this.numberOfReceiveBitReceived = numberOfReceiveBitReceived;
            this.rxBuffer = rxBuffer;
        }

        @Override
        public String describe() {
            return super.describe()
                    + " numberOfReceiveBitRequested: " + numberOfReceiveBitRequested
                    + " numberOfReceiveBitReceived: " + numberOfReceiveBitReceived
                    + " rxBuffer: " + rxBuffer;
        }

        @Override
        public int getSize() { return 84; }

        /**
         * Needs 84 bytes and exactly 19 payload words; the 64-byte buffer length is fixed, not
         * taken from the header.
         */
        public static BerTestResult parse(byte[] packet) {
            BerTestResult berTestResult = null;

            if (packet != null && packet.length >= 84) {
                Packet commonPacket = parseHeader(packet);
                if (commonPacket != null && commonPacket.type == PacketType.TYPE_ENG_BERTESTRESULT
                        && commonPacket.length == 19) {
                    berTestResult = new BerTestResult(commonPacket,
                            ((packet[9] & 0xFF) << 8) + (packet[8] & 0xFF),
                            ((packet[11] & 0xFF) << 8) + (packet[10] & 0xFF),
                            ArrayUtil.toHexString(packet, 12, 64));
                } else {
                    if (commonPacket == null) {
                        LogUtil.log(4, LOG_ENABLED, LOG_TAG, "Invalid host packet common header!");
                    } else if (commonPacket.type != PacketType.TYPE_ENG_BERTESTRESULT) {
                        LogUtil.log(4, LOG_ENABLED, LOG_TAG, "The packet type is not RFID_PACKET_TYPE_ENG_BERTESTRESULT! . " + commonPacket.type);
                    } else {
                        LogUtil.log(4, LOG_ENABLED, LOG_TAG, "Invalid test BER-PER result pakcet length(should be 19)! . " + commonPacket.length);
                    }
                }
            }

            return berTestResult;
        }
    }

    /**
     * Type 0x300E packet of 8 payload words (40 bytes) from which four 32-bit values at 8-23 are
     * read: id, calculation time in microseconds, X and Y; bytes 24-39 are not read.
     */
    public static class TestXyPair extends Packet {
        public int id;
        public int calculationTimeInUs;
        public int xValue;
        public int yValue;

        public TestXyPair(Packet src, int id, int calculationTimeInUs, int xValue, int yValue) {
            super(src);
            this.id = id;
            this.calculationTimeInUs = calculationTimeInUs;
            this.xValue = xValue;
            this.yValue = yValue;
        }

        @Override
        public String describe() {
            return super.describe()
                    + " id: " + String.format(Locale.US, "0x%08X", id)
                    + " calculationTimeInUs: " + calculationTimeInUs + " us"
                    + " xValue: " + String.format(Locale.US, "0x%08X", xValue)
                    + " yValue: " + String.format(Locale.US, "0x%08X", yValue);
        }

        @Override
        public int getSize() { return 40; }

        /**
         * Needs 40 bytes and exactly 8 payload words.
         */
        public static TestXyPair parse(byte[] packet) {
            TestXyPair testXyPair = null;

            if (packet != null && packet.length >= 40) {
                Packet commonPacket = parseHeader(packet);
                if (commonPacket != null && commonPacket.type == PacketType.TYPE_ENG_XY
                        && commonPacket.length == 8) {
                    testXyPair = new TestXyPair(commonPacket,
                            ((packet[11] & 0xFF) << 24) + ((packet[10] & 0xFF) << 16) + ((packet[9] & 0xFF) << 8) + (packet[8] & 0xFF),
                            ((packet[15] & 0xFF) << 24) + ((packet[14] & 0xFF) << 16) + ((packet[13] & 0xFF) << 8) + (packet[12] & 0xFF),
                            ((packet[19] & 0xFF) << 24) + ((packet[18] & 0xFF) << 16) + ((packet[17] & 0xFF) << 8) + (packet[16] & 0xFF),
                            ((packet[23] & 0xFF) << 24) + ((packet[22] & 0xFF) << 16) + ((packet[21] & 0xFF) << 8) + (packet[20] & 0xFF));
                } else {
                    if (commonPacket == null) {
                        LogUtil.log(4, LOG_ENABLED, LOG_TAG, "Invalid host packet common header!");
                    } else if (commonPacket.type != PacketType.TYPE_ENG_XY) {
                        LogUtil.log(4, LOG_ENABLED, LOG_TAG, "The packet type is not RFID_PACKET_TYPE_ENG_XY! . " + commonPacket.type);
                    } else {
                        LogUtil.log(4, LOG_ENABLED, LOG_TAG, "Invalid test XY pair packet length(should be 8)! . " + commonPacket.length);
                    }
                }
            }

            return testXyPair;
        }
    }

    /**
     * Type 0x3001 test pattern packet that, like NoncriticalFault, keeps the whole payload as hex,
     * or null when the length field is 0.
     */
    public static class TestPatternsFfs extends Packet {
        public String data;

        public TestPatternsFfs(Packet src, String data) {
            super(src);
            this.data = data;
        }

        @Override
        public String describe() {
            return super.describe()
                    + " data: " + data;
        }

        @Override
        public int getSize() { return (length + 2) * 4; }

        /**
         * Needs only the 8-byte header up front, then the full 8 + length * 4 bytes once the type
         * matches.
         */
        public static TestPatternsFfs parse(byte[] packet) {
            TestPatternsFfs TestPatternsFfs = null;

            if (packet != null && packet.length >= 8) {
                Packet commonPacket = parseHeader(packet);
                if (commonPacket != null && commonPacket.type == PacketType.TYPE_TEST_PATTERN_FFS
                        && packet.length >= commonPacket.getSize() + commonPacket.length * 4) {
                    TestPatternsFfs = new TestPatternsFfs(commonPacket, (commonPacket.length > 0) ? ArrayUtil.toHexString(packet, 8, commonPacket.length * 4) : null);
                } else {
                    if (commonPacket == null) {
                        LogUtil.log(4, LOG_ENABLED, LOG_TAG, "Invalid host packet common header!");
                    } else if (commonPacket.type != PacketType.TYPE_TEST_PATTERN_FFS) {
                        LogUtil.log(4, LOG_ENABLED, LOG_TAG, "The packet type is not RFID_PACKET_TYPE_ENGTESTPAT_FFS! . " + commonPacket.type);
                    } else {
                        LogUtil.log(4, LOG_ENABLED, LOG_TAG, "Invalid test patterns ffs packet length(should be " + commonPacket.length + ")! . " + ((packet.length - 8) >> 2));
                    }
                }
            }

            return TestPatternsFfs;
        }
    }

    /**
     * Type 0x3002 test pattern packet, decoded the same way as TestPatternsFfs.
     */
    public static class TestPatternsW1s extends Packet {
        public String data;

        public TestPatternsW1s(Packet src, String data) {
            super(src);
            this.data = data;
        }

        @Override
        public String describe() {
            return super.describe()
                    + " data: " + data;
        }

        @Override
        public int getSize() { return (length + 2) * 4; }

        public static TestPatternsW1s parse(byte[] packet) {
            TestPatternsW1s TestPatternsW1s = null;

            if (packet != null && packet.length >= 8) {
                Packet commonPacket = parseHeader(packet);
                if (commonPacket != null && commonPacket.type == PacketType.TYPE_TEST_PATTERN_W1S
                        && packet.length >= commonPacket.getSize() + commonPacket.length * 4) {
                    TestPatternsW1s = new TestPatternsW1s(commonPacket, (commonPacket.length > 0) ? ArrayUtil.toHexString(packet, 8, commonPacket.length * 4) : null);
                } else {
                    if (commonPacket == null) {
                        LogUtil.log(4, LOG_ENABLED, LOG_TAG, "Invalid host packet common header!");
                    } else if (commonPacket.type != PacketType.TYPE_TEST_PATTERN_W1S) {
                        LogUtil.log(4, LOG_ENABLED, LOG_TAG, "The packet type is not RFID_PACKET_TYPE_ENGTESTPAT_W1S! . " + commonPacket.type);
                    } else {
                        LogUtil.log(4, LOG_ENABLED, LOG_TAG, "Invalid test patterns w1s packet length(should be " + commonPacket.length + ")! . " + ((packet.length - 8) >> 2));
                    }
                }
            }

            return TestPatternsW1s;
        }
    }

    /**
     * Type 0x3003 test pattern packet, decoded the same way as TestPatternsFfs.
     */
    public static class TestPatternsW0s extends Packet {
        public String data;

        public TestPatternsW0s(Packet src, String data) {
            super(src);
            this.data = data;
        }

        @Override
        public String describe() {
            return super.describe()
                    + " data: " + data;
        }

        @Override
        public int getSize() { return (length + 2) * 4; }

        public static TestPatternsW0s parse(byte[] packet) {
            TestPatternsW0s TestPatternsW0s = null;

            if (packet != null && packet.length >= 8) {
                Packet commonPacket = parseHeader(packet);
                if (commonPacket != null && commonPacket.type == PacketType.TYPE_TEST_PATTERN_W0S
                        && packet.length >= commonPacket.getSize() + commonPacket.length * 4) {
                    TestPatternsW0s = new TestPatternsW0s(commonPacket, (commonPacket.length > 0) ? ArrayUtil.toHexString(packet, 8, commonPacket.length * 4) : null);
                } else {
                    if (commonPacket == null) {
                        LogUtil.log(4, LOG_ENABLED, LOG_TAG, "Invalid host packet common header!");
                    } else if (commonPacket.type != PacketType.TYPE_TEST_PATTERN_W0S) {
                        LogUtil.log(4, LOG_ENABLED, LOG_TAG, "The packet type is not RFID_PACKET_TYPE_ENGTESTPAT_W0S! . " + commonPacket.type);
                    } else {
                        LogUtil.log(4, LOG_ENABLED, LOG_TAG, "Invalid test patterns w0s packet length(should be " + commonPacket.length + ")! . " + ((packet.length - 8) >> 2));
                    }
                }
            }

            return TestPatternsW0s;
        }
    }

    /**
     * Type 0x3004 test pattern packet, decoded the same way as TestPatternsFfs.
     */
    public static class TestPatternsBnd extends Packet {
        public String data;

        public TestPatternsBnd(Packet src, String data) {
            super(src);
            this.data = data;
        }

        @Override
        public String describe() {
            return super.describe()
                    + " data: " + data;
        }

        @Override
        public int getSize() { return (length + 2) * 4; }

        public static TestPatternsBnd parse(byte[] packet) {
            TestPatternsBnd testPatternsBnd = null;

            if (packet != null && packet.length >= 8) {
                Packet commonPacket = parseHeader(packet);
                if (commonPacket != null && commonPacket.type == PacketType.TYPE_TEST_PATTERN_BND
                        && packet.length >= commonPacket.getSize() + commonPacket.length * 4) {
                    testPatternsBnd = new TestPatternsBnd(commonPacket, (commonPacket.length > 0) ? ArrayUtil.toHexString(packet, 8, commonPacket.length * 4) : null);
                } else {
                    if (commonPacket == null) {
                        LogUtil.log(4, LOG_ENABLED, LOG_TAG, "Invalid host packet common header!");
                    } else if (commonPacket.type != PacketType.TYPE_TEST_PATTERN_BND) {
                        LogUtil.log(4, LOG_ENABLED, LOG_TAG, "The packet type is not RFID_PACKET_TYPE_ENGTESTPAT_BND! . " + commonPacket.type);
                    } else {
                        LogUtil.log(4, LOG_ENABLED, LOG_TAG, "Invalid test patterns bnd packet length(should be " + commonPacket.length + ")! . " + ((packet.length - 8) >> 2));
                    }
                }
            }

            return testPatternsBnd;
        }
    }

    /**
     * Type 0x3000 test pattern packet, decoded the same way as TestPatternsFfs.
     */
    public static class TestPatternsZeros extends Packet {
        public String data;

        public TestPatternsZeros(Packet src, String data) {
            super(src);
            this.data = data;
        }

        @Override
        public String describe() {
            return super.describe()
                    + " data: " + data;
        }

        @Override
        public int getSize() { return (length + 2) * 4; }

        public static TestPatternsZeros parse(byte[] packet) {
            TestPatternsZeros testPatternsZeros = null;

            if (packet != null && packet.length >= 8) {
                Packet commonPacket = parseHeader(packet);
                if (commonPacket != null && commonPacket.type == PacketType.TYPE_TEST_PATTERN_ZZS
                        && packet.length >= commonPacket.getSize() + commonPacket.length * 4) {
                    testPatternsZeros = new TestPatternsZeros(commonPacket, (commonPacket.length > 0) ? ArrayUtil.toHexString(packet, 8, commonPacket.length * 4) : null);
                } else {
                    if (commonPacket == null) {
                        LogUtil.log(4, LOG_ENABLED, LOG_TAG, "Invalid host packet common header!");
                    } else if (commonPacket.type != PacketType.TYPE_TEST_PATTERN_ZZS) {
                        LogUtil.log(4, LOG_ENABLED, LOG_TAG, "The packet type is not RFID_PACKET_TYPE_ENGTESTPAT_ZZS! . " + commonPacket.type);
                    } else {
                        LogUtil.log(4, LOG_ENABLED, LOG_TAG, "Invalid test patterns 00s packet length(should be " + commonPacket.length + ")! . " + ((packet.length - 8) >> 2));
                    }
                }
            }

            return testPatternsZeros;
        }
    }

    public static final int VAR_RFID_HEADER_VERSION_ID = 2;
    /**
     * Counted ahead of the data when sizing NV write packets, and the base of Inventory18K6C's
     * 20-byte minimum; it is not the 8-byte size of the common header.
     */
    public static final int HEADER_LENGTH = 12;
    /**
     * NV command codes. buildHostPacket writes the code into byte 2 of the NV header and builds
     * packets only for NV_CMD_WRITE and NV_CMD_READ, logging and returning null for the others.
     */
    public static final int NV_CMD_WRITE = 1;
    public static final int NV_CMD_READ = 2;
    public static final int NV_CMD_ERASE = 3;
    public static final int NV_CMD_LOCK = 4;
    public static final int NV_CMD_UNLOCK = 5;
    public static final int NV_CMD_RESTORE = 6;
    public static final int NV_CMD_DEFAULT = 7;
    private static final int ZERO_FLAG = 0x00;
    private static final int ONE_FLAG = 0x01;
    /**
     * Marker values for buildNvMemBankCommand, which writes the opposite marker into byte 0 from
     * the bank id placed in byte 1.
     */
    private static final int BANK_SHORT = 0x40;
    private static final int BANK_LONG = 0xC0;

    // Shared by the command builders below; each call overwrites and returns the same array.
    private static final byte[] SHARED_BUFFER = new byte[8];

    /**
     * Builds with value 0, no data and options false; for NV_CMD_WRITE this returns null because a
     * write needs data, while NV_CMD_READ gets the 8-byte read packet.
     */
    public static byte[] buildHostPacketType(int type) {
        return buildHostPacket(type, 0, null, false);
    }

    /**
     * Returns null for NV_CMD_WRITE, since there is no data, and the fixed 8-byte packet for
     * NV_CMD_READ, into which value is not written.
     */
    public static byte[] buildHostPacketWithValue(int type, int value) {
        return buildHostPacket(type, value, null, false);
    }

    /**
     * Builds with options false; for NV_CMD_WRITE with non-empty data this yields a complete write
     * packet, and for other types it matches the two overloads above.
     */
    public static byte[] buildHostPacketWithData(int type, int value, byte[] data) {
        return buildHostPacket(type, value, data, false);
    }

    /**
     * Assembles NV memory packets in the layout NvMemHeader.parse reads: marker 0x0D, 0xF0,
     * command in byte 2 and a length in 32-bit words in bytes 4-5. A write carries value at 8-11,
     * a pad and option byte at 12 and the data from byte 16, while a read is the 8-byte header
     * alone. Returns null for a write with null or empty data and for any other type.
     */
    public static byte[] buildHostPacket(int type, int value, byte[] data, boolean options) {
        byte[] packet = null;

        if (type == NV_CMD_WRITE) {
            if (data != null && data.length > 0) {
                int dataLengthInBytes = data.length;

                // Example with 5 data bytes: 12 + 5 = 17 unpadded bytes.
                int packetLengthInBytesNoPadding = HEADER_LENGTH + dataLengthInBytes;
                // Rounds up to a multiple of 4: (17 + 3) >> 2 = 5, times 4 = 20 bytes, so the
                // header announces 5 words.
                int packetLengthInBytes = ((packetLengthInBytesNoPadding + 3) >> 2) * 4;
                int packetLengthInWords = packetLengthInBytes >> 2;
                // Pad bytes needed to reach that multiple: (4 - 17 % 4) % 4 = 3; the outer % 4
                // turns an exact fit into 0 rather than 4.
                int delta = (4 - packetLengthInBytesNoPadding % 4) % 4;

                // Allocates the padded byte count plus NV_CMD_READ * 4, that is 8 more bytes: 28
                // in the example. The data copied to offset 16 ends before the array end, since
                // padded + 8 is at least 20 + n and so above 16 + n.
                packet = new byte[packetLengthInBytes + HostPackets.NV_CMD_READ * 4];

                // Header in the layout NvMemHeader.parse checks; for the example it reads 0D F0 01
                // 00 05 00 00 00.
                packet[0] = (byte) 0x0D;
                packet[1] = (byte) 0xF0;
                packet[2] = (byte) (type & 0xFF);
                packet[3] = (byte) 0x00;
                packet[4] = (byte) (packetLengthInWords & 0xFF);
                packet[5] = (byte) ((packetLengthInWords >> 8) & 0xFF);
                packet[6] = (byte) 0x00;
                packet[7] = (byte) 0x00;

                // value goes little-endian into bytes 8-11.
                packet[8] = (byte) (value & 0xFF);
                packet[9] = (byte) ((value >> 8) & 0xFF);
                packet[10] = (byte) ((value >> 16) & 0xFF);
                packet[11] = (byte) ((value >> 24) & 0xFF);

                // Byte 12 carries the pad count shifted left one bit with options in bit 0: 3 pad
                // bytes and options true give (3 << 1) | 1 = 7. Bytes 13-15 are zero.
                packet[12] = (byte) ((delta << 1) | (options ? 1 : 0));
                packet[13] = (byte) 0x00;
                packet[14] = (byte) 0x00;
                packet[15] = (byte) 0x00;

                // Bytes after the data, including the padding, keep Java's default value 0.
                System.arraycopy(data, 0, packet, 16, dataLengthInBytes);
            }
        } else if (type == HostPackets.NV_CMD_READ) {
            // A read request is the bare 8-byte header whose length field is the constant
            // NV_CMD_READ (2); value, data and options play no part in it.
            packet = new byte[8];

            packet[0] = (byte) 0x0D;
            packet[1] = (byte) 0xF0;
            packet[2] = (byte) (type & 0xFF);
            packet[3] = (byte) 0x00;
            packet[4] = (byte) (HostPackets.NV_CMD_READ & 0xFF);
            packet[5] = (byte) 0x00;
            packet[6] = (byte) 0x00;
            packet[7] = (byte) 0x00;
        } else {
            // Every type other than NV_CMD_WRITE and NV_CMD_READ reaches this branch, and the
            // method returns null.
            LogUtil.log(4, LOG_ENABLED, LOG_TAG, "Invalid host packet NV memory command!");
        }

        return packet;
    }

    /**
     * Writes the register-address request into the shared buffer: bytes 0-1 zero, the low 12 bits
     * of address in bytes 2-3, bit 0x10 of byte 3 set when shortBank is true, and bytes 4-7 zero.
     * Callers must send or copy the returned array before calling any of the three shared-buffer
     * builders again.
     */
    public static byte[] buildNvMemAddressCommand(int address, boolean shortBank) {
        SHARED_BUFFER[0] = (byte) ZERO_FLAG;
        SHARED_BUFFER[1] = (byte) ZERO_FLAG;
        SHARED_BUFFER[2] = (byte) (address & 0xFF);
        // Bits 12 and up of address are dropped by & 0x0F. Example: address 0x0ABC with shortBank
        // gives byte 2 = 0xBC and byte 3 = 0x0A | 0x10 = 0x1A; this byte-3 bit is the one
        // RegInfo.parse tests when decoding a register record.
        SHARED_BUFFER[3] = (byte) (((address >> 8) & 0x0F) | (shortBank ? 0x10 : 0x00));
        SHARED_BUFFER[4] = (byte) ZERO_FLAG;
        SHARED_BUFFER[5] = (byte) ZERO_FLAG;
        SHARED_BUFFER[6] = (byte) ZERO_FLAG;
        SHARED_BUFFER[7] = (byte) ZERO_FLAG;

        return SHARED_BUFFER;
    }

    /**
     * Fills the shared buffer with 1 in byte 0, 0 in byte 1, a 16-bit length in bytes 2-3 and a
     * 32-bit value in bytes 4-7, all little-endian.
     */
    public static byte[] buildNvMemWriteCommand(int length, int value) {
        SHARED_BUFFER[0] = (byte) ONE_FLAG;
        SHARED_BUFFER[1] = (byte) ZERO_FLAG;
        // A length above 0xFFFF keeps only its low 16 bits: 0x12345 is written as 45 23.
        SHARED_BUFFER[2] = (byte) (length & 0xFF);
        SHARED_BUFFER[3] = (byte) ((length >> 8) & 0xFF);
        SHARED_BUFFER[4] = (byte) (value & 0xFF);
        SHARED_BUFFER[5] = (byte) ((value >> 8) & 0xFF);
        SHARED_BUFFER[6] = (byte) ((value >> 16) & 0xFF);
        SHARED_BUFFER[7] = (byte) ((value >> 24) & 0xFF);

        return SHARED_BUFFER;
    }

    /**
     * Fills the shared buffer with a bank selector: byte 1 holds the low 8 bits of bankId, byte 0
     * holds a marker, and bytes 2-7 are zero.
     */
    public static byte[] buildNvMemBankCommand(int bankId) {
        // BANK_SHORT (0x40) is written when bankId equals BANK_LONG (0xC0), otherwise BANK_LONG:
        // bankId 0xC0 gives 40 C0, bankId 0x40 gives C0 40, and any other id, such as 0x05, also
        // gets 0xC0 in byte 0.
        SHARED_BUFFER[0] = (byte) ((bankId == BANK_LONG) ? BANK_SHORT : BANK_LONG);
        SHARED_BUFFER[1] = (byte) bankId;
        SHARED_BUFFER[2] = (byte) ZERO_FLAG;
        SHARED_BUFFER[3] = (byte) ZERO_FLAG;
        SHARED_BUFFER[4] = (byte) ZERO_FLAG;
        SHARED_BUFFER[5] = (byte) ZERO_FLAG;
        SHARED_BUFFER[6] = (byte) 0x00;
        SHARED_BUFFER[7] = (byte) ZERO_FLAG;

        return SHARED_BUFFER;
    }
}
