/*
 * Encodes and decodes framed packets of four kinds (heartbeat, command, data and response)
 * exchanged with a remote peer. Every frame starts with a two-byte header and ends with a
 * little-endian CRC-16 over everything before it. In the header, the top two bits of the first
 * byte hold the type, and its low six bits plus the whole second byte hold the total frame length.
 * The of* factories build outgoing packets and compute their CRC up front. toBytes then lays the
 * stored fields out in wire order. parse2 and parseStream decode incoming bytes back into a
 * Packet. Every Packet carries an error code, which callers must check through isSuccess before
 * trusting any field.
 */
package com.jaldetor.lib.remote.type;

import com.jaldetor.lib.codec.ByteUtil;
import com.jaldetor.lib.codec.Crc16;
import com.jaldetor.lib.util.LogUtil;

import java.util.Arrays;

public class Packet {
    private static final String TAG = Packet.class.getSimpleName();
    private static final boolean DEBUG = false;

    private static final int HEADER_SIZE = 2;		/* 2 bytes */
    /**
     * The smallest possible frame is a heartbeat: a header plus a CRC, 4 bytes in all. Both
     * parsers reject anything shorter before they look at the type.
     */
    private static final int MIN_PACKET_SIZE = HEADER_SIZE + 2;	/* Header + CRC */

    public static final int MAX_PACKET_SIZE = 16384;   /* 16 KB */

    public static final int INVALID_TYPE = -1;
    public static final int TYPE_HEARTBEAT = 0;
    public static final int TYPE_COMMAND = 1;
    public static final int TYPE_DATA = 2;
    public static final int TYPE_RESPONSE = 3;

    private int type;
    /**
     * Used by responses only: the type of the packet being answered, carried in the top two bits
     * of the status byte.
     */
    private int previousType;
    private int length;
    private int cmd;
    private int previousCmd;
    private byte[] params;
    private byte[] data;
    /**
     * Response result code. Only its low six bits travel in the status byte, so values above 63
     * are truncated on the wire.
     */
    private int result;
    /**
     * CRC over the header and content. The factories compute it and the parsers keep the received
     * value; toBytes writes it as stored and never recomputes it.
     */
    private short crc;

    // 0 means success
    private int error = 1;

    /**
     * Accepts the four codes 0 to 3, which are the values the two header type bits can encode.
     */
    public static boolean isValidType(int type) {
        return (type == TYPE_COMMAND) ||
                (type == TYPE_DATA) ||
                (type == TYPE_RESPONSE) ||
                (type == TYPE_HEARTBEAT);
    }

    /**
     * Creates the packet instance with the command to send it to remote.
     * @param cmd the command code
     * @param params the parameters of the command
     * @return the packet instance
     */
    public static Packet ofCommand(int cmd, byte[] params) {
        // An unknown command yields null rather than a Packet carrying an error code, so callers
        // must null-check the result.
        if (!CommandCodes.isValidCommand(cmd)) {
            LogUtil.log(0, DEBUG, TAG, "Invalid cmd!");
            return null;
        }

        Packet packet = new Packet();
        packet.type = TYPE_COMMAND;
        // Header, one command byte and two CRC bytes. For example, 4 bytes of params give length
        // 9.
        packet.length = HEADER_SIZE + 3;
        if (params != null)
            packet.length += params.length;

        // The command byte is hashed together with the two header bytes and then the params, the
        // same order toBytes writes them in.
        byte[] header = new byte[3];
        // Type bits 01 plus the low six length bits; byte 1 carries the next eight bits. Length 9
        // encodes as 0x49 0x00, and length 100 as 0x64 0x01.
        header[0] = (byte)(0x40 | (byte)(packet.length & 0x3f));
        header[1] = (byte)((byte)(packet.length >> 6) & 0xff);
        header[2] = (byte)cmd;
        packet.cmd = cmd;

        short crc = Crc16.computeCrc(header, 0, header.length);
        if (params != null) {
            crc = Crc16.computeCrc(crc, params, 0, params.length);
            // The caller's array is stored by reference. When params is null the field stays null
            // and toBytes writes only the command byte.
            packet.params = params;
        }
        packet.crc = crc;

        // The packet is marked successful only here, because the field default leaves error at 1.
        packet.error = 0;
        LogUtil.log(3, DEBUG, TAG, "packet("
                + "type=" + packet.type
                + ", length=" + packet.length
                + ", cmd=" + packet.cmd
                + ", params=" + ByteUtil.toSpacedHex(packet.params)
                + ", crc=" + String.format("0x%04x", packet.crc)
        );

        return packet;
    }

    public static Packet ofData(byte[] stream) {
        if (stream != null) {
            LogUtil.log(3, DEBUG, TAG, "pack() stream("
                    + stream.length
                    + ", " + ByteUtil.toSpacedHex(stream)
                    + ")"
            );
        } else {
            LogUtil.log(0, DEBUG, TAG, "pack() stream(null)");
        }

        // A null payload yields null rather than an error packet.
        if (stream == null)
            return null;

        Packet packet = new Packet();
        packet.type = TYPE_DATA;
        // Header, payload and CRC. A 10-byte payload gives length 14, which encodes as 0x8E 0x00.
        packet.length = HEADER_SIZE
                + stream.length
                + 2;
        // The payload array is kept by reference and copied out only when toBytes serializes the
        // packet.
        packet.data = stream;

        byte[] header = new byte[2];
        header[0] = (byte)(0x80 | (byte)(packet.length & 0x3f));
        header[1] = (byte)((byte)(packet.length >> 6) & 0xff);

        short crc = Crc16.computeCrc(header, 0, header.length);
        crc = Crc16.computeCrc(crc, stream, 0, stream.length);
        packet.crc = crc;

        packet.error = 0;
        LogUtil.log(3, DEBUG, TAG, "packet("
                + "type=" + packet.type
                + ", length=" + packet.length
                + ", data=" + ByteUtil.toSpacedHex(packet.data)
                + ", crc=" + String.format("0x%04x", packet.crc)
        );

        return packet;
    }

    public static Packet ofResponse(int previousType, int previousCmd, int result, byte[] data) {
        Packet packet = new Packet();
        packet.type = TYPE_RESPONSE;
        packet.previousType = previousType;
        // An answer to a command carries a status byte, the echoed command byte and any data. An
        // answer to any other type carries only the status byte, so its length is always 5 and
        // data is not counted.
        if (previousType == TYPE_COMMAND) {
            packet.length = HEADER_SIZE + 1 + 1 + 2;
            if (data != null)
                packet.length += data.length;
        } else {
            packet.length = HEADER_SIZE + 1 + 2;
        }

        packet.result = result;
        packet.previousCmd = previousCmd;

        byte[] header = new byte[2];
        header[0] = (byte)(0xc0 | (byte)(packet.length & 0x3f));
        header[1] = (byte)((byte)(packet.length >> 6) & 0xff);

        byte[] contents;
        if (previousType == TYPE_COMMAND) {
            contents = new byte[2];
            // Status byte: the previous type sits in bits 7 and 6, and the result in bits 5 to 0.
            // For example, previousType 1 with result 2 gives 0x42.
            contents[0] = (byte)((byte) (previousType << 6 & 0xc0) | (byte) (packet.result & 0x3f));
            contents[1] = (byte)packet.previousCmd;
        } else {
            contents = new byte[1];
            contents[0] = (byte)((byte) (previousType << 6 & 0xc0) | (byte) (packet.result & 0x3f));
        }

        short crc = Crc16.computeCrc(header, 0, header.length);
        crc = Crc16.computeCrc(crc, contents, 0, contents.length);

        // An empty data array is treated like null, so data stays null and adds nothing to the
        // CRC.
        if (data != null && data.length > 0) {
            packet.data = data;
            crc = Crc16.computeCrc(crc, data, 0, data.length);
        }

        packet.crc = crc;

        packet.error = 0;
        LogUtil.log(3, DEBUG, TAG, "packet("
                + "type=" + packet.type
                + ", length=" + packet.length
                + ", result=" + packet.result
                + ", previousCmd=" + packet.previousCmd
                + ", data=" + ByteUtil.toSpacedHex(packet.data)
                + ", crc=" + String.format("0x%04x", packet.crc)
        );

        return packet;
    }

    public static Packet ofHeartbeat() {
        Packet packet = new Packet();
        packet.type = TYPE_HEARTBEAT;
        // A heartbeat has no body. Its length is 4, its header is 0x04 0x00, and its CRC covers
        // only those two header bytes.
        packet.length = HEADER_SIZE + 2;

        byte[] header = new byte[2];
        header[0] = (byte)(0x00 | (byte)(packet.length & 0x3f));
        header[1] = (byte)((byte)(packet.length >> 6) & 0xff);

        packet.crc = Crc16.computeCrc(header, 0, header.length);

        packet.error = 0;
        LogUtil.log(3, DEBUG, TAG, "packet("
                + "type=" + packet.type
                + ", length=" + packet.length
                + ", crc=" + String.format("0x%04x", packet.crc)
        );

        return packet;
    }

    /**
     * Decodes one frame from the start of a byte array; bytes past the encoded length are ignored.
     * It never returns null. On failure the error is 10 for null input, 16 when there are fewer
     * bytes than needed, 12 for a bad type, 13 for a bad length, and 11 when the CRC cannot be
     * read or does not match.
     */
    public static Packet parse2(byte[] stream) {
        Packet packet = new Packet();

        if (stream != null) {
            LogUtil.log(3, DEBUG, TAG, "parse() stream length=" + stream.length);
        } else {
            LogUtil.log(0, DEBUG, TAG, "parse() stream(null)");
        }

        if (stream == null) {
            packet.error = 10;
            return packet;
        }

        int size = stream.length;
        if (size < MIN_PACKET_SIZE) {
            LogUtil.log(0, DEBUG, TAG, "Insufficent stream size(" + size + ")!");
            packet.error = 16;
            return packet;
        }

        // The mask keeps only the two type bits, so sign extension from a negative byte cannot
        // leak in. As a result, any value here is one of 0 to 3.
        int type = stream[0] >> 6 & 0x03;
        if (!isValidType(type)) {
            LogUtil.log(0, DEBUG, TAG, "Invalid packet type(" + type + ")!");
            packet.error = 12;
            return packet;
        }

        // Reverses the header encoding: 0x49 0x00 gives 9, and 0x64 0x01 gives (1 << 6) | 36 =
        // 100.
        int length = ((stream[1] & 0xff) << 6) | (stream[0] & 0x3f);
        if (length < MIN_PACKET_SIZE) {
            LogUtil.log(0, DEBUG, TAG, "Invalid packet length(" + length + ")!");
            packet.error = 13;
            return packet;
        }

        // The header may claim more bytes than were received. In that case the frame is incomplete
        // and the CRC position would fall outside the array.
        if (size < length) {
            LogUtil.log(0, DEBUG, TAG, "Insufficent stream size(" + size + " < " + length + ")!");
            packet.error = 16;
            return packet;
        }

        short crc;
        try {
            // The CRC occupies the last two bytes of the frame, low byte first.
            crc = ByteUtil.readShortLittle(stream, length - 2);
        } catch (Exception e) {
            LogUtil.log(0, DEBUG, TAG, "Failed to get CRC!");
            packet.error = 11;
            return packet;
        }

        // The CRC is recomputed over every byte before it, so the header and content are checked
        // in one pass.
        short calculating_crc = Crc16.computeCrc(stream, 0, length - 2);
        if (crc != calculating_crc) {
            LogUtil.log(0, DEBUG, TAG, "CRC is mismatch! ("
                    + crc + ", " + calculating_crc + ")");
            packet.error = 11;
            return packet;
        }

        packet.crc = crc;

        packet.type = type;
        packet.length = length;

        // Success is set before the body is split, so a response too short for its status byte can
        // still override it with 13 below.
        packet.error = 0;

        if (type == TYPE_COMMAND) {
            // Java bytes are signed, so command codes 0x80 to 0xFF come back negative. The (byte)
            // cast in toBytes restores the same wire byte.
            packet.cmd = stream[2];

            // cmd + params + crc
            if (length > 5) {
                packet.params = Arrays.copyOfRange(stream, 3, length - 2);
            }

        } else if (type == TYPE_DATA) {
            // data + crc
            if (length > 4) {
                packet.data = Arrays.copyOfRange(stream, 2, length - 2);
            }
        } else if (type == TYPE_RESPONSE) {
            // A length above 5 leaves room for the status byte and the echoed command byte. Length
            // 6 yields an empty data array, not null.
            if (length > 5) {
                packet.previousType = stream[2] >> 6 & 0x03;
                packet.result = stream[2] & 0x3f;
                packet.previousCmd = stream[3];

                // [status + cmd] + data + crc
                packet.data = Arrays.copyOfRange(stream, 4, length -2);
            } else if (length == 5) {
                packet.previousType = stream[2] >> 6 & 0x03;
                packet.result = stream[2] & 0x3f;
            } else {
                LogUtil.log(0, DEBUG, TAG, "Packet length mismatch!");
                packet.error = 13;
            }
        } else if (type == TYPE_HEARTBEAT) {
            LogUtil.log(3, DEBUG, TAG, "Heart beat packet.");
        } else {
            LogUtil.log(0, DEBUG, TAG, "Unsupported packet type!");
            packet.error = 12;
        }

        return packet;
    }

    /**
     * Parses the stream buffer to build the packet.
     * @param buffer the buffer containing the data received from remote
     * @return the packet instance
     */
    public static Packet parseStream(StreamBuffer buffer) {
        // Decodes like parse2, but takes its bytes from a StreamBuffer. The method advances the
        // buffer only through its discard calls. An incomplete frame (error 16) discards nothing,
        // so a later call can retry once more bytes arrive. An impossible length drops just the
        // two header bytes. A CRC failure or a decoded frame drops the whole claimed length.
        Packet packet = new Packet();
        byte[] stream = null;

        if (buffer != null) {
            int size = buffer.getSize();
            if (size > 0) {
                stream = new byte[size];
                buffer.peek(stream);
            }

            LogUtil.log(3, DEBUG, TAG, "parse() stream length=" + size);

            // An empty buffer reports error 10, the same code as a null buffer.
            if (size <= 0) {
                packet.error = 10;
                return packet;
            }

            // Nothing is discarded here, so the partial frame stays buffered for the next attempt.
            if (size < MIN_PACKET_SIZE) {
                LogUtil.log(1, DEBUG, TAG, "Insufficent stream size(" + size + ")!");
                packet.error = 16;
                return packet;
            }

            int type = stream[0] >> 6 & 0x03;
            if (!isValidType(type)) {
                LogUtil.log(0, DEBUG, TAG, "Invalid packet type(" + type + ")!");
                packet.error = 12;
                return packet;
            }

            int length = ((stream[1] & 0xff) << 6) | (stream[0] & 0x3f);
            if (length < MIN_PACKET_SIZE) {
                LogUtil.log(0, DEBUG, TAG, "Invalid packet length(" + length + ")!");
                // Only the two header bytes are dropped, which lets the next call try the
                // following bytes as a new header.
                buffer.discard(HEADER_SIZE);
                packet.error = 13;
                return packet;
            }

            if (size < length) {
                LogUtil.log(0, DEBUG, TAG, "Insufficent stream size(" + size + " < " + length + ")!");
                // The header is valid but the frame is not complete yet, so the buffer is left
                // intact.
                packet.error = 16;
                return packet;
            }

            short crc;
            try {
                crc = ByteUtil.readShortLittle(stream, length - 2);
            } catch (Exception e) {
                LogUtil.log(0, DEBUG, TAG, "Failed to get CRC!");
                // The whole claimed frame is skipped, on the assumption that its header was
                // correct.
                buffer.discard(length);
                packet.error = 11;
                return packet;
            }

            short calculating_crc = Crc16.computeCrc(stream, 0, length - 2);
            if (crc != calculating_crc) {
                LogUtil.log(0, DEBUG, TAG, "CRC is mismatch! ("
                        + crc + ", " + calculating_crc + ")");
                // A frame whose CRC fails is dropped in full, so the next call starts at the byte
                // just after it.
                buffer.discard(length);
                packet.error = 11;
                return packet;
            }

            packet.crc = crc;

            packet.type = type;
            packet.length = length;

            packet.error = 0;

            if (type == TYPE_COMMAND) {
                packet.cmd = stream[2];

                // cmd + params + crc
                if (length > 5) {
                    packet.params = Arrays.copyOfRange(stream, 3, length - 2);
                }

            } else if (type == TYPE_DATA) {
                // data + crc
                if (length > 4) {
                    packet.data = Arrays.copyOfRange(stream, 2, length - 2);
                }
            } else if (type == TYPE_RESPONSE) {
                if (length > 5) {
                    packet.previousType = stream[2] >> 6 & 0x03;
                    packet.result = stream[2] & 0x3f;
                    packet.previousCmd = stream[3];

                    // [status + cmd] + data + crc
                    packet.data = Arrays.copyOfRange(stream, 4, length -2);
                } else if (length == 5) {
                    packet.previousType = stream[2] >> 6 & 0x03;
                    packet.result = stream[2] & 0x3f;
                } else {
                    LogUtil.log(0, DEBUG, TAG, "Packet length mismatch!");
                    packet.error = 13;
                }
            } else if (type == TYPE_HEARTBEAT) {
                LogUtil.log(3, DEBUG, TAG, "Heart beat packet.");
            } else {
                LogUtil.log(0, DEBUG, TAG, "Unsupported packet type!");
                packet.error = 12;
            }

            // A frame that passed its CRC is consumed even when the response length check above
            // set error 13.
            buffer.discard(length);

        } else {
            LogUtil.log(0, DEBUG, TAG, "parse() stream(null)");
            packet.error = 10;
            return packet;
        }

        return packet;
    }

    /**
     * Returns true if it is successfully built packet with correct CRC code.
     * @return the result whether packet is valid or not
     */
    public boolean isSuccess() {
        // Only the factories and a parse that passes both header and CRC checks reach 0. A
        // response too short for its status byte is set back to 13 afterwards.
        return (this.error == 0);
    }

    /**
     * Returns the error code.
     * @return the error code
     */
    public int getError() {
        // 1 is the default for a packet that no factory or parser completed. The parsers use 10,
        // 11, 12, 13 and 16 as listed on parse2.
        return this.error;
    }

    /**
     * Returns the packet type (Heartbeat, Command, Data or Response).
     * @return the packet type
     */
    public int getType() {
        return this.type;
    }

    /**
     * Returns previous type found in Response packet.
     * @return the previous type
     */
    public int getPreviousType() { return this.previousType; }

    /**
     * Returns true if the packet is Command.
     * @return the result whether the packet type is command or not
     */
    public boolean isCommand() {
        return (type == TYPE_COMMAND);
    }

    /**
     * Returns true if the packet is Data.
     * @return the result whether the packet type is Data or not
     */
    public boolean isData() {
        return (type == TYPE_DATA);
    }

    /**
     * Returns true if the packet is Response.
     * @return the result whether the packet type is Response or not
     */
    public boolean isResponse() {
        return (type == TYPE_RESPONSE);
    }

    /**
     * Returns true if the packet is Heartbeat.
     * @return the result whether the packet type is Heartbeat or not
     */
    public boolean isHeartbeat() { return  (type == TYPE_HEARTBEAT); }

    /**
     * Returns the packet length.
     * @return the packet length
     */
    public int getLength() {
        return this.length;
    }

    /**
     * Returns the command.
     * @return the command code
     */
    public int getCmd() {
        return this.cmd;
    }

    /**
     * Returns previous command found in Response packet.
     * @return the previous command
     */
    public int getPreviousCmd() { return this.previousCmd; }

    /**
     * Returns the parameters.
     * @return the byte array containing the parameters
     */
    public byte[] getParams() { return this.params; }

    /**
     * Returns the data.
     * @return the byte array containing the data
     */
    public byte[] getData() {
        return this.data;
    }

    /**
     * Returns the result of operation.
     * @return the result code
     */
    public int getResult() { return this.result; }

    /**
     * Returns the CRC code.
     * @return the CRC
     */
    public short getCrc() {
        return this.crc;
    }

    /**
     * Returns the byte array containing the data of this packet.
     * @return the byte array containing the packet data
     */
    public byte[] toBytes() {
        // Every failed parse returns before length is set, so such packets end up here and yield
        // null.
        if (this.length == 0) {
            LogUtil.log(0, DEBUG, TAG, "Pakcet length is zero!");
            return null;
        }

        // The array is sized from the stored length, so the fields written below must fit inside
        // it, ending two bytes before its end.
        byte[] packet = new byte[this.length];

        if (this.type == TYPE_COMMAND) {
            // header
            packet[0] = (byte)(0x40 | (byte)(this.length & 0x3f));
            packet[1] = (byte)((byte)(this.length >> 6) & 0xff);

            // cmd
            packet[2] = (byte) this.cmd;

            // Param
            if (this.params != null) {
                System.arraycopy(this.params, 0, packet, 3, this.params.length);
            }

        } else if (this.type == TYPE_DATA) {
            // header
            packet[0] = (byte)(0x80 | (byte)(this.length & 0x3f));
            packet[1] = (byte)((byte)(this.length >> 6) & 0xff);

            // data
            if (data != null) {
                System.arraycopy(data, 0, packet, 2, data.length);
            }
        } else if (this.type == TYPE_RESPONSE) {
            // header
            packet[0] = (byte)(0xc0 | (byte)(this.length & 0x3f));
            packet[1] = (byte)((byte)(this.length >> 6) & 0xff);

            // The status byte is written, and the echoed command byte is added only for answers to
            // commands, mirroring how ofResponse counted the length.
            if (this.previousType == TYPE_COMMAND) {
                // status + cmd
                packet[2] = (byte)((byte) (this.previousType << 6 & 0xc0) | (byte) (this.result & 0x3f));
                packet[3] = (byte)this.previousCmd;

                // data
                if (data != null && data.length > 0) {
                    System.arraycopy(data, 0, packet, 4, data.length);
                }
            } else {
                // status
                packet[2] = (byte)((byte) (this.previousType << 6 & 0xc0) | (byte) (this.result & 0x3f));
            }

        } else if (this.type == TYPE_HEARTBEAT) {
            // header
            packet[0] = (byte)(0x00 | (byte)(this.length & 0x3f));
            packet[1] = (byte)((byte)(this.length >> 6) & 0xff);
        } else {
            LogUtil.log(0, DEBUG, TAG, "Unsupported packet type!");
            return null;
        }

        // The CRC is written little-endian: 0x1234 becomes 0x34 then 0x12, matching what the
        // parsers read back.
        packet[this.length - 2] = (byte)(this.crc & 0xff);
        packet[this.length - 1] = (byte)(this.crc >> 8 & 0xff);

        LogUtil.log(3, DEBUG, TAG, "packet: " + ByteUtil.toSpacedHex(packet));
        return packet;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        sb.append("[packet] ")
            .append("type=").append(this.type);

        if (this.type == TYPE_COMMAND) {
            sb.append(", cmd=").append(this.cmd)
                .append(", params=").append(ByteUtil.toSpacedHex(this.params))
                .append(", crc=").append(String.format("0x%04x", this.crc));
        } else if (this.type == TYPE_DATA) {
            sb.append(", data=").append(ByteUtil.toSpacedHex(this.data))
                .append(", crc=").append(String.format("0x%04x", this.crc));
        } else if (this.type == TYPE_RESPONSE) {
            sb.append(", result=").append(this.result)
                    .append(", previous type=").append(this.previousType)
                    .append(", previous cmd=").append(this.previousCmd)
                    .append(", data=").append(ByteUtil.toSpacedHex(this.data))
                    .append(", crc=").append(String.format("0x%04x", this.crc));
        } else {
            sb.append("[unkown packet type]");
        }

        sb.append(", error=").append(this.error);

        return sb.toString();
    }
}
