/*
 * Builds, serialises and parses remote-link packets laid out as the class comment describes. The
 * make* factories fill the fields and run the CRC over the same byte sequence that toBytes later
 * writes, so field layout and CRC order must change together. parse2 decodes one byte array, and
 * parseStream decodes from the head of a StreamBuffer. Both check size, type, length and CRC
 * before filling the body fields. The parsers always return a packet and report failure through
 * its error code, with 0 meaning success. The command and data factories return null for an
 * invalid cmd or a null stream.
 */
package com.jaldetor.lib.remote.type;

import com.jaldetor.lib.remote.codec.ByteUtils;
import com.jaldetor.lib.remote.codec.Crc16Util;
import com.jaldetor.lib.util.LogUtil;

import java.util.Arrays;

/**
 * remote communication packet
 *
 * <p>The first byte holds the packet type (bits 6-7) and the low 6 bits of the
 * 14-bit packet length, the second byte the high 8 bits of the length.
 * The last two bytes are the CRC-16 (little endian) over all preceding bytes.</p>
 */
public class RemotePacket {
    private static final String TAG = "Packet";
    private static final boolean LOG_ENABLED = true;

    /**
     * Two header bytes plus two CRC bytes make the shortest well-formed packet, which is a
     * heartbeat.
     */
    private static final int MIN_LENGTH = 4;
    /**
     * 2^14; the 14-bit length field itself can carry at most 16383.
     */
    public static final int MAX_LENGTH = 16384;

    public static final int TYPE_INVALID = -1;
    public static final int TYPE_HEARTBEAT = 0;
    public static final int TYPE_COMMAND = 1;
    public static final int TYPE_DATA = 2;
    public static final int TYPE_RESULT = 3;

    /**
     * type defaults to 0, which equals TYPE_HEARTBEAT, so a packet from a failed parse reports
     * isHeartbeat() true; check hasNoError first.
     */
    private int type;
    /**
     * previousType, previousCmd and result describe the packet that a result answers, and they are
     * set only for TYPE_RESULT.
     */
    private int previousType;
    /**
     * Total bytes on the wire, header and CRC included.
     */
    private int length;
    private int cmd;
    private int previousCmd;
    private byte[] params;
    private byte[] data;
    private int result;
    private short crc;

    /**
     * Starts at 1 so a bare instance reads as failed; the factories and successful parses set 0.
     * The parsers use 10 for no input, 11 for CRC, 12 for type, 13 for length and 16 for too few
     * bytes.
     */
    private int error = 1;

    public boolean hasNoError() {
        return (error == 0);
    }

    public int getError() {
        return error;
    }

    public int getType() {
        return type;
    }

    public int getPreviousType() {
        return previousType;
    }

    public boolean isCommand() {
        return (type == TYPE_COMMAND);
    }

    public boolean isData() {
        return (type == TYPE_DATA);
    }

    public boolean isResult() {
        return (type == TYPE_RESULT);
    }

    public boolean isHeartbeat() {
        return (type == TYPE_HEARTBEAT);
    }

    public int getLength() {
        return length;
    }

    public int getCmd() {
        return cmd;
    }

    public int getPreviousCmd() {
        return previousCmd;
    }

    public byte[] getParams() {
        return params;
    }

    public byte[] getData() {
        return data;
    }

    public int getResult() {
        return result;
    }

    public short getCrc() {
        return crc;
    }

    public static boolean isValidType(final int type) {
        // All four 2-bit values are defined, so a type masked to two bits always passes.
        return ((type == TYPE_COMMAND) || (type == TYPE_DATA) ||
                (type == TYPE_RESULT) || (type == TYPE_HEARTBEAT));
    }

    public static RemotePacket makeCommandPacket(final int cmd, final byte[] params) {
        // CommandCheck.isValid decides. An invalid cmd gives null rather than a packet with an
        // error code.
        if (! CommandCheck.isValid(cmd)) {
            LogUtil.log(0, LOG_ENABLED, TAG, "Invalid cmd!");
            return null;
        }

        RemotePacket packet = new RemotePacket();
        packet.type = TYPE_COMMAND;
        // Two header bytes, the cmd byte and two CRC bytes make 5, so three params give 8.
        packet.length = 5;
        if (params != null) {
            packet.length += params.length;
        }

        byte[] header = new byte[3];
        // The low 6 length bits share byte 0 with the type: length 8 gives 0x40 | 0x08 = 0x48, and
        // byte 1 is 0.
        header[0] = (byte) ((TYPE_COMMAND << 6) | (packet.length & 0x3f));
        header[1] = (byte) ((packet.length >> 6) & 0xff);
        header[2] = (byte) cmd;

        packet.cmd = cmd;

        // The CRC runs over the header and then the params, the same bytes toBytes lays out before
        // the CRC.
        short crc = Crc16Util.computeCrc(header, 0, header.length);
        if (params != null) {
            crc = Crc16Util.updateCrc(crc, params, 0, params.length);
            // The params array is kept by reference, so edits made after this call change the
            // toBytes output but not the stored crc.
            packet.params = params;
        }
        packet.crc = crc;
        packet.error = 0;

        LogUtil.log(4, LOG_ENABLED, TAG, "packet(type=" + packet.type +
                ", length=" + packet.length +
                ", cmd=" + packet.cmd +
                ", params=" + ByteUtils.toHexString(packet.params) +
                ", crc=" + String.format("0x%04x", packet.crc) + ")");

        return packet;
    }

    public static RemotePacket makeDataPacket2(final byte[] stream) {
        if (stream != null) {
            LogUtil.log(3, LOG_ENABLED, TAG, "makeDataPacket() stream(" + stream.length + ")");
            LogUtil.log(4, LOG_ENABLED, TAG, "makeDataPacket() stream(" + ByteUtils.toHexString(stream) + ")");
        } else {
            LogUtil.log(0, LOG_ENABLED, TAG, "makeDataPacket() stream(null)");
        }

        // Null gives null here, whereas parse2 returns a packet carrying error 10.
        if (stream == null) {
            return null;
        }

        RemotePacket packet = new RemotePacket();
        packet.type = TYPE_DATA;
        // Two header bytes and two CRC bytes surround the payload, so an empty stream gives a
        // 4-byte packet with no body.
        packet.length = stream.length + 4;
        packet.data = stream;

        byte[] header = new byte[2];
        header[0] = (byte) ((TYPE_DATA << 6) | (packet.length & 0x3f));
        header[1] = (byte) ((packet.length >> 6) & 0xff);

        short crc = Crc16Util.computeCrc(header, 0, header.length);
        crc = Crc16Util.updateCrc(crc, stream, 0, stream.length);
        packet.crc = crc;
        packet.error = 0;

        LogUtil.log(4, LOG_ENABLED, TAG, "packet(type=" + packet.type +
                ", length=" + packet.length +
                ", data=" + ByteUtils.toHexString(packet.data) +
                ", crc=" + String.format("0x%04x", packet.crc) + ")");

        return packet;
    }

    public static RemotePacket makeResultPacket(final int previousType, final int previousCmd,
                                                final int result, final byte[] data) {
        // Unlike the command factory, there is no input check: any previousType is accepted and
        // masked to two bits.
        RemotePacket packet = new RemotePacket();

        packet.type = TYPE_RESULT;
        packet.previousType = previousType;
        if (previousType == TYPE_COMMAND) {
            // Header, status byte, previous cmd and CRC make 6, plus any data. Other previous
            // types carry only the status byte, giving 5.
            packet.length = 6;
            if (data != null) {
                packet.length += data.length;
            }
        } else {
            packet.length = 5;
        }
        packet.result = result;
        packet.previousCmd = previousCmd;

        byte[] header = new byte[2];
        header[0] = (byte) ((TYPE_RESULT << 6) | (packet.length & 0x3f));
        header[1] = (byte) ((packet.length >> 6) & 0xff);

        byte[] others;
        if (previousType == TYPE_COMMAND) {
            others = new byte[2];
            // previousType fills bits 6-7 and result bits 0-5, so previousType 1 with result 2
            // gives 0x42. Results above 63 lose their upper bits.
            others[0] = (byte) ((previousType << 6 & 0xc0) | (packet.result & 0x3f));
            others[1] = (byte) packet.previousCmd;
        } else {
            others = new byte[1];
            others[0] = (byte) ((previousType << 6 & 0xc0) | (packet.result & 0x3f));
        }

        short crc = Crc16Util.computeCrc(header, 0, header.length);
        crc = Crc16Util.updateCrc(crc, others, 0, others.length);
        if ((data != null) && (data.length > 0)) {
            packet.data = data;
            crc = Crc16Util.updateCrc(crc, data, 0, data.length);
        }
        packet.crc = crc;
        packet.error = 0;

        LogUtil.log(4, LOG_ENABLED, TAG, "packet(type=" + packet.type +
                ", length=" + packet.length +
                ", result=" + packet.result +
                ", previousCmd=" + packet.previousCmd +
                ", data=" + ByteUtils.toHexString(packet.data) +
                ", crc=" + String.format("0x%04x", packet.crc) + ")");

        return packet;
    }

    public static RemotePacket makeHeartbeatPacket() {
        RemotePacket packet = new RemotePacket();
        packet.type = TYPE_HEARTBEAT;
        packet.length = 4;

        byte[] header = new byte[2];
        // Type 0 contributes no bits, so byte 0 is just the length 4 and byte 1 is 0.
        header[0] = (byte) (packet.length & 0x3f);

        packet.crc = Crc16Util.computeCrc(header, 0, header.length);
        packet.error = 0;

        LogUtil.log(4, LOG_ENABLED, TAG, "packet(type=" + packet.type +
                ", length=" + packet.length +
                ", crc=" + String.format("0x%04x", packet.crc) + ")");

        return packet;
    }

    public byte[] toBytes() {
        // Length stays 0 on a packet whose parse failed before the length was stored, so such a
        // packet serialises to null.
        if (length == 0) {
            LogUtil.log(0, LOG_ENABLED, TAG, "Pakcet length is zero!");
            return null;
        }

        byte[] array;

        // The array is sized from length, so each body copy below must end at length - 2 for the
        // CRC to fit after it.
        array = new byte[length];

        if (type == TYPE_COMMAND) {
            array[0] = (byte) ((TYPE_COMMAND << 6) | (length & 0x3f));
            array[1] = (byte) ((length >> 6) & 0xff);
            // cmd is truncated to its low 8 bits, as in makeCommandPacket.
            array[2] = (byte) cmd;
            if (params != null) {
                System.arraycopy(params, 0, array, 3, params.length);
            }
        } else if (type == TYPE_DATA) {
            array[0] = (byte) ((TYPE_DATA << 6) | (length & 0x3f));
            array[1] = (byte) ((length >> 6) & 0xff);
            if (data != null) {
                System.arraycopy(data, 0, array, 2, data.length);
            }
        } else if (type == TYPE_RESULT) {
            array[0] = (byte) ((TYPE_RESULT << 6) | (length & 0x3f));
            array[1] = (byte) ((length >> 6) & 0xff);
            // A reply to a command gets the status byte and previousCmd here. Any other previous
            // type gets the status byte alone.
            if (previousType == TYPE_COMMAND) {
                array[2] = (byte) ((previousType << 6 & 0xc0) | (result & 0x3f));
                array[3] = (byte) previousCmd;

                if ((data != null) && (data.length > 0)) {
                    System.arraycopy(data, 0, array, 4, data.length);
                }
            } else {
                array[2] = (byte) ((previousType << 6 & 0xc0) | (result & 0x3f));
            }
        } else if (type == TYPE_HEARTBEAT) {
            // No type bits are set, since TYPE_HEARTBEAT is 0.
            array[0] = (byte) (length & 0x3f);
            array[1] = (byte) ((length >> 6) & 0xff);
        } else {
            LogUtil.log(0, LOG_ENABLED, TAG, "Unsupported packet type!");
            return null;
        }

        // The CRC goes into the last two slots, low byte first.
        array[length - 2] = (byte) (crc & 0xff);
        array[length - 1] = (byte) ((crc >> 8) & 0xff);

        LogUtil.log(4, LOG_ENABLED, TAG, "packet: " + ByteUtils.toHexString(array));

        return array;
    }

    public static RemotePacket parse2(final byte[] stream) {
        RemotePacket packet = new RemotePacket();

        if (stream != null) {
            LogUtil.log(3, LOG_ENABLED, TAG, "parse() stream length=" + stream.length);
            LogUtil.log(4, LOG_ENABLED, TAG, "parse() stream(" + ByteUtils.toHexString(stream) + ")");
        } else {
            LogUtil.log(0, LOG_ENABLED, TAG, "parse() stream(null)");
        }

        if (stream == null) {
            packet.error = 10;
            return packet;
        }

        int streamSize = stream.length;

        if (streamSize < MIN_LENGTH) {
            LogUtil.log(0, LOG_ENABLED, TAG, "Insufficient stream size(" + streamSize + ")!");
            packet.error = 16;
            return packet;
        }

        // The top two bits of byte 0 give the type, and & 0x03 removes the sign extension of the
        // shifted byte.
        int type = (stream[0] >> 6) & 0x03;
        if (! isValidType(type)) {
            LogUtil.log(0, LOG_ENABLED, TAG, "Invalid packet type(" + type + ")!");
            packet.error = 12;
            return packet;
        }
        // Byte 1 supplies bits 6-13 and byte 0 bits 0-5, and the final mask drops sign-extended
        // bits. Bytes 0x45 0x01 give type 1 and length 64 + 5 = 69.
        int length = ((stream[1] << 6) | (stream[0] & 0x3f)) & 0x3fff;
        if (length < MIN_LENGTH) {
            LogUtil.log(0, LOG_ENABLED, TAG, "Invalid packet length(" + length + "!");
            packet.error = 13;
            return packet;
        }
        // Bytes past length are ignored, so only the first packet in the array is decoded.
        if (streamSize < length) {
            LogUtil.log(0, LOG_ENABLED, TAG, "Insufficient stream size(" + streamSize + " < " + length + ")!");
            packet.error = 16;
            return packet;
        }

        short crc;
        try {
            // length >= 4 and streamSize >= length put the CRC inside the array; the catch covers
            // any failure ByteUtils reports.
            crc = ByteUtils.readShortLittleEndian(stream, length - 2);
        } catch (Exception e) {
            LogUtil.log(0, LOG_ENABLED, TAG, "Failed to get CRC!");
            packet.error = 11;
            return packet;
        }

        // The CRC covers every byte of the packet before its last two, header included.
        short calculatedCrc = Crc16Util.computeCrc(stream, 0, length - 2);
        if (crc != calculatedCrc) {
            LogUtil.log(0, LOG_ENABLED, TAG, "CRC is mismatch! (" + crc + ", " + calculatedCrc + ")");
            packet.error = 11;
            return packet;
        }
        // crc, type and length are stored only after the CRC check passes, so earlier failures
        // leave them at their defaults.
        packet.crc = crc;

        packet.type = type;
        packet.length = length;
        packet.error = 0;

        if (type == TYPE_COMMAND) {
            // [param]
            // CMD         1B       E.g. 0x00
            // PARAM(0~nB)
            packet.cmd = (int) (stream[2] & 0xff);

            if (length > 5) {
                // Params are present only beyond the fixed 5 bytes; otherwise params stays null.
                packet.params = Arrays.copyOfRange(stream, 3, length - 2);
            }
        } else if (type == TYPE_DATA) {
            // [param]
            // DATA(0~nB)
            if (length > 4) {
                // Data sits between header and CRC, so a 4-byte data packet leaves data null.
                packet.data = Arrays.copyOfRange(stream, 2, length - 2);
            }
        } else if (type == TYPE_RESULT) {
            // [param]
            // PreType    2b
            // Stat       6b        E.g. 0x00
            // PreCMD     1B
            if (length > 5) {
                // A length of exactly 6 also takes this branch and gives an empty, non-null data
                // array.
                packet.previousType = (stream[2] >> 6) & 0x03;
                packet.result = (int) (stream[2] & 0x3f);
                packet.previousCmd = (int) (stream[3] & 0xff);

                packet.data = Arrays.copyOfRange(stream, 4, length - 2);
            } else if (length == 5) {
                // Length 5 holds the status byte only, so previousCmd and data stay at their
                // defaults.
                packet.previousType = (stream[2] >> 6) & 0x03;
                packet.result = (int) (stream[2] & 0x3f);
            } else {
                LogUtil.log(0, LOG_ENABLED, TAG, "Packet length mismatch!");
                // type and length are already stored, so getType still reports a result packet
                // alongside error 13.
                packet.error = 13;
            }
        } else if (type == TYPE_HEARTBEAT) {
            // A heartbeat has no body beyond the header.
            LogUtil.log(3, LOG_ENABLED, TAG, "Heart beat packet.");
        } else {
            LogUtil.log(0, LOG_ENABLED, TAG, "Unsupported packet type!");
            packet.error = 12;
        }

        return packet;
    }

    /**
     * Decodes the packet at the head of a StreamBuffer with the same checks and body rules as
     * parse2, and also decides how much of the buffer to consume.
     */
    public static RemotePacket parseStream(final StreamBuffer buffer) {
        RemotePacket packet = new RemotePacket();

        byte[] stream = null;

        if (buffer != null) {
            int streamSize = buffer.getSize();

            if (streamSize > 0) {
                // The whole buffered content is copied out, so streamSize can exceed one packet.
                stream = new byte[streamSize];
                buffer.peekBytes(stream);
            }

            LogUtil.log(3, LOG_ENABLED, TAG, "parse() stream length=" + streamSize);
            LogUtil.log(4, LOG_ENABLED, TAG, "parse() stream(" + ByteUtils.toHexString(stream) + ")");

            // An empty buffer reports error 10, the same as a null one.
            if (streamSize <= 0) {
                packet.error = 10;
                return packet;
            }

            // This return and the type, length and size failures below make no skip call, so those
            // bytes stay at the head of the buffer.
            if (streamSize < MIN_LENGTH) {
                LogUtil.log(1, LOG_ENABLED, TAG, "Insufficient stream size(" + streamSize + ")!");
                packet.error = 16;
                return packet;
            }

            int type = (stream[0] >> 6) & 0x03;
            if (! isValidType(type)) {
                LogUtil.log(0, LOG_ENABLED, TAG, "Invalid packet type(" + type + ")!");
                packet.error = 12;
                return packet;
            }
            int length = ((stream[1] << 6) | (stream[0] & 0x3f)) & 0x3fff;
            if (length < MIN_LENGTH) {
                LogUtil.log(0, LOG_ENABLED, TAG, "Invalid packet length(" + length + "!");
                packet.error = 13;
                return packet;
            }
            if (streamSize < length) {
                LogUtil.log(0, LOG_ENABLED, TAG, "Insufficient stream size(" + streamSize + " < " + length + ")!");
                packet.error = 16;
                return packet;
            }

            short crc;
            try {
                crc = ByteUtils.readShortLittleEndian(stream, length - 2);
            } catch (Exception e) {
                LogUtil.log(0, LOG_ENABLED, TAG, "Failed to get CRC!");
                // A failed CRC skips the claimed length, so the next call starts past this packet.
                buffer.skip(length);
                packet.error = 11;
                return packet;
            }

            short calculatedCrc = Crc16Util.computeCrc(stream, 0, length - 2);
            if (crc != calculatedCrc) {
                LogUtil.log(0, LOG_ENABLED, TAG, "CRC is mismatch! (" + crc + ", " + calculatedCrc + ")");
                buffer.skip(length);
                packet.error = 11;
                return packet;
            }
            packet.crc = crc;

            packet.type = type;
            packet.length = length;
            packet.error = 0;

            if (type == TYPE_COMMAND) {
                // [param]
                // CMD         1B       E.g. 0x00
                // PARAM(0~nB)
                packet.cmd = (int) (stream[2] & 0xff);

                if (length > 5) {
                    packet.params = Arrays.copyOfRange(stream, 3, length - 2);
                }
            } else if (type == TYPE_DATA) {
                // [param]
                // DATA(0~nB)
                if (length > 4) {
                    packet.data = Arrays.copyOfRange(stream, 2, length - 2);
                }
            } else if (type == TYPE_RESULT) {
                // [param]
                // PreType    2b
                // Stat       6b        E.g. 0x00
                // PreCMD     1B
                if (length > 5) {
                    packet.previousType = (stream[2] >> 6) & 0x03;
                    packet.result = (int) (stream[2] & 0x3f);
                    packet.previousCmd = (int) (stream[3] & 0xff);

                    packet.data = Arrays.copyOfRange(stream, 4, length - 2);
                } else if (length == 5) {
                    packet.previousType = (stream[2] >> 6) & 0x03;
                    packet.result = (int) (stream[2] & 0x3f);
                } else {
                    LogUtil.log(0, LOG_ENABLED, TAG, "Packet length mismatch!");
                    packet.error = 13;
                }
            } else if (type == TYPE_HEARTBEAT) {
                LogUtil.log(3, LOG_ENABLED, TAG, "Heart beat packet.");
            } else {
                LogUtil.log(0, LOG_ENABLED, TAG, "Unsupported packet type!");
                packet.error = 12;
            }

            // A decoded packet is consumed, even one with error 13 for a short result, and any
            // following bytes are left for the next call.
            buffer.skip(length);
        } else {
            LogUtil.log(0, LOG_ENABLED, TAG, "parse() stream(null)");
            packet.error = 10;
        }

        return packet;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        // A failed parse leaves type at 0, so it prints as a heartbeat followed by its error code.
        builder.append("[")
                .append("type=").append(type);
        if (type == TYPE_COMMAND) {
            builder.append(", cmd=").append(cmd)
                    .append(", params=").append(ByteUtils.toHexString(params))
                    .append(", crc=").append(String.format("0x%04x", crc));
        } else if (type == TYPE_DATA) {
            builder.append(", data=").append(ByteUtils.toHexString(data))
                    .append(", crc=").append(String.format("0x%04x", crc));
        } else if (type == TYPE_RESULT) {
            builder.append(", result=").append(result)
                    .append(", previous type=").append(previousType)
                    .append(", previous cmd=").append(previousCmd)
                    .append(", data=").append(ByteUtils.toHexString(data))
                    .append(", crc=").append(String.format("0x%04x", crc));
        } else if (type == TYPE_HEARTBEAT) {
            builder.append(", crc=").append(String.format("0x%04x", crc));
        } else {
            builder.append("[unknown packet type]");
        }
        builder.append(", error=").append(error)
                .append("]");
        return builder.toString();
    }
}
