package com.jaldetor.lib.rfid.remote;

import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.jaldetor.lib.remote.codec.ByteUtils;
import com.jaldetor.lib.remote.thread.RemoteController;
import com.jaldetor.lib.remote.type.RemoteCallback;
import com.jaldetor.lib.remote.type.RemotePacket;
import com.jaldetor.lib.rfid.type.PriorAuthentication;
import com.jaldetor.lib.rfid.type.RFID;
import com.jaldetor.lib.rfid.util.RfidUtil;
import com.jaldetor.lib.rfid.vendor.protocol.ParamCodec;
import com.jaldetor.lib.util.ArrayUtil;
import com.jaldetor.lib.util.LogUtil;

// RFID reader that forwards its commands to a remote device.
public class ReaderRemoteDevice extends RfidReader implements Handler.Callback, RemoteCallback {

    private Handler handler;

    private RemoteController remoteController;

    // Outcome and payload of the last command reply
    private boolean succeeded = false;

    private Object response = null;

    @Override
    public int setPriorCount(int state) {
        LogUtil.log(3, true, "ReaderRemoteDevice", "setPriorChallengeState() state=" + state);

        if (!isRemoteReady())
            return -1;

        // Every command here is refused with -101 while the controller's send count is below 2.
        // This check comes after the readiness check, so a reader that is not ready still reports
        // -1.
        if (remoteController.getSendCount() < 2)
            return -101;

        // Only 0 and 1 are accepted, and the value is sent as one byte.
        if (state < 0 || state > 1) {
            LogUtil.log(0, true, "ReaderRemoteDevice", "Range: RFID.ON or RFID.OFF");
            return -3;
        }

        byte[] extra = new byte[1];
        extra[0] = (byte)state;

        RemotePacket packet = RemotePacket.makeCommandPacket(143, extra);
        if (packet == null)
            return -1;

        sendCommand(packet);

        // The caller reads succeeded and response as soon as sendCommand returns, so they must
        // already hold this command's reply. The result is 0 on success; on failure it is the
        // reply's integer code, or -1 when the reply has no payload.
        return succeeded ? 0 : response != null ? (int)response : -1;
    }

    @Nullable
    @Override
    public PriorAuthentication getPriorAuth() {
        LogUtil.log(3, true, "ReaderRemoteDevice", "getPriorAuthentication()");

        if (!isRemoteReady())
            return null;

        if (remoteController.getSendCount() < 2)
            return null;

        RemotePacket packet = RemotePacket.makeCommandPacket(144, null);
        if (packet == null)
            return null;

        sendCommand(packet);

        // On success the payload is treated as a byte array and parsed. A failed command or an
        // empty reply gives null, never a partial object.
        return succeeded ? (response != null ? PriorAuthentication.parseFrom((byte[])response) : null) : null;
    }

    @Override
    public int setPriorAuth(@NonNull PriorAuthentication authentication) {
        LogUtil.log(3, true, "ReaderRemoteDevice", "setPriorAuthentication() authentication=" + (authentication != null ? authentication.toString() : null));

        if (!isRemoteReady())
            return -1;

        if (remoteController.getSendCount() < 2)
            return -101;

        if (authentication == null)
            return -3;

        String message = authentication.getMessage();
        int length = authentication.getLength();
        if (message == null || message.length() == 0)
            return -3;

        // This method repeats the message and length checks of the other message commands. It
        // omits the 0xFFFF bound and relies on toBytes for the encoding.
        if (!ParamCodec.NonZeroByteCheck.isNonZeroByte(length))
            return -3;

        // The length may not exceed four bits per hex character of the message. For example,
        // "A1B2C3" (6 characters) allows a length of at most 24.
        if (length > message.length() * 4)
            return -3;

        byte[] extra = authentication.toBytes();
        try {
            RemotePacket packet = RemotePacket.makeCommandPacket(145, extra);
            if (packet == null)
                return -1;

            sendCommand(packet);

            return succeeded ? 0 : response != null ? (int)response : -1;
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    @Override
    public int getAuthCount() {
        LogUtil.log(3, true, "ReaderRemoteDevice", "getPriorAuthenticationState()");

        if (!isRemoteReady())
            return -1;

        if (remoteController.getSendCount() < 2)
            return -101;

        RemotePacket packet = RemotePacket.makeCommandPacket(146, null);
        if (packet == null)
            return -1;

        sendCommand(packet);

        // Unlike the setters, this does not check succeeded. Whatever integer the reply carries is
        // returned as the state, and -1 only when it carries none.
        return (response != null) ? (int)response : -1;
    }

    @Override
    public int setAuthCount(int state) {
        LogUtil.log(3, true, "ReaderRemoteDevice", "setPriorAuthenticationState()");

        if (!isRemoteReady())
            return -1;

        if (remoteController.getSendCount() < 2)
            return -101;

        if (state < 0 || state > 1) {
            LogUtil.log(0, true, "ReaderRemoteDevice", "Range: RFID.ON or RFID.OFF");
            return -3;
        }

        byte[] extra = new byte[1];
        extra[0] = (byte)state;

        RemotePacket packet = RemotePacket.makeCommandPacket(147, extra);
        if (packet == null)
            return -1;

        sendCommand(packet);

        return succeeded ? 0 : response != null ? (int)response : -1;
    }

    @Override
    public int setIntParam(@NonNull String message, int length) {
        LogUtil.log(3, true, "ReaderRemoteDevice", "authenticate() message=" + message + " length=" + length);

        if (!isRemoteReady())
            return -1;

        if (remoteController.getSendCount() < 2)
            return -101;

        if (message == null || message.length() == 0)
            return -3;

        if (!ParamCodec.NonZeroByteCheck.isNonZeroByte(length))
            return -3;

        // The length must fit the two bytes it is written into and must not exceed four bits per
        // hex character of the message.
        if (length > 0xffff || length > message.length() * 4)
            return -3;

        byte[] messageBytes = ArrayUtil.hexStringToBytes(message);

        // The payload is laid out as 0xC0, then the 16-bit length little-endian at 1..2, then the
        // message bytes from index 3. The buffer is one byte longer than this data, so its last
        // byte stays 0.
        byte[] extra = new byte[messageBytes.length + 4];

        // -64 is 0xC0 as a byte.
        extra[0] = -64;

        try {
            // Only the low 16 bits of length are written, low byte first. For example, 40 becomes
            // 0x28 0x00.
            ByteUtils.writeShortLittleEndian((short) length, extra, 1);
            System.arraycopy(messageBytes, 0, extra, 3, messageBytes.length);

            RemotePacket packet = RemotePacket.makeCommandPacket(148, extra);
            if (packet == null)
                return -1;

            sendCommand(packet);

            return succeeded ? 0 : response != null ? (int)response : -1;
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    @Override
    public int authComm(@NonNull String message, int length) {
        LogUtil.log(3, true, "ReaderRemoteDevice", "authComm() message=" + message + " length=" + length);

        if (!isRemoteReady())
            return -1;

        if (remoteController.getSendCount() < 2)
            return -101;

        if (message == null || message.length() == 0)
            return -3;

        if (!ParamCodec.NonZeroByteCheck.isNonZeroByte(length))
            return -3;

        if (length > 0xffff || length > message.length() * 4)
            return -3;

        byte[] messageBytes = ArrayUtil.hexStringToBytes(message);

        // The payload is exactly header, two length bytes and message, with no trailing byte. The
        // header here is 0x40 rather than the 0xC0 used by the other commands.
        byte[] extra = new byte[messageBytes.length + 3];

        extra[0] = 64;

        try {
            ByteUtils.writeShortLittleEndian((short) length, extra, 1);
            System.arraycopy(messageBytes, 0, extra, 3, messageBytes.length);

            RemotePacket packet = RemotePacket.makeCommandPacket(149, extra);
            if (packet == null)
                return -1;

            sendCommand(packet);

            return succeeded ? 0 : response != null ? (int)response : -1;
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    @Override
    public int secureComm(@NonNull String message, int length) {
        LogUtil.log(3, true, "ReaderRemoteDevice", "secureComm() message=" + message + " length=" + length);

        if (!isRemoteReady())
            return -1;

        if (remoteController.getSendCount() < 2)
            return -101;

        if (message == null || message.length() == 0)
            return -3;

        if (!ParamCodec.NonZeroByteCheck.isNonZeroByte(length))
            return -3;

        if (length > 0xffff || length > message.length() * 4)
            return -3;

        byte[] messageBytes = ArrayUtil.hexStringToBytes(message);

        byte[] extra = new byte[messageBytes.length + 3];

        extra[0] = -64;

        try {
            ByteUtils.writeShortLittleEndian((short) length, extra, 1);
            System.arraycopy(messageBytes, 0, extra, 3, messageBytes.length);

            RemotePacket packet = RemotePacket.makeCommandPacket(150, extra);
            if (packet == null)
                return -1;

            sendCommand(packet);

            return succeeded ? 0 : response != null ? (int)response : -1;
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    @Override
    public int setIndexedParam(int keyId, @NonNull String message, int length) {
        LogUtil.log(3, true, "ReaderRemoteDevice", "keyUpdate() keyId=" + keyId + " message=" + message + " length");

        if (!isRemoteReady())
            return -1;

        if (remoteController.getSendCount() < 2)
            return -101;

        if (!ParamCodec.isByte(keyId))
            return -3;

        if (message == null || message.length() == 0)
            return -3;

        if (!ParamCodec.NonZeroByteCheck.isNonZeroByte(length))
            return -3;

        if (length > 0xffff || length > message.length() * 4)
            return -3;

        byte[] messageBytes = ArrayUtil.hexStringToBytes(message);

        // The payload is laid out as 0xC0, keyId, the 16-bit length little-endian at 2..3, then
        // the message bytes from index 4.
        byte[] extra = new byte[messageBytes.length + 4];

        extra[0] = -64;
        extra[1] = (byte)keyId;

        try {
            ByteUtils.writeShortLittleEndian((short) length, extra, 2);
            System.arraycopy(messageBytes, 0, extra, 4, messageBytes.length);

            RemotePacket packet = RemotePacket.makeCommandPacket(151, extra);
            if (packet == null)
                return -1;

            sendCommand(packet);

            return succeeded ? 0 : response != null ? (int)response : -1;
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    @Override
    public int tagPrivilege(int target, int action, int keyId, int privilege) {
        LogUtil.log(3, true, "ReaderRemoteDevice", "tagPrivilege()"
                + " target=" + target
                + " action=" + action
                + " keyId=" + keyId
                + " privilege=" + privilege);

        if (!isRemoteReady())
            return -1;

        if (remoteController.getSendCount() < 2)
            return -101;

        if (!ParamCodec.ModeWordCodec.isValidFlag(target))
            return -3;

        if (action != 0 && action != 1)
            return -3;

        if (!ParamCodec.isByte(keyId))
            return -3;

        if (!ParamCodec.ModeWordCodec.isValidMask(target, privilege))
            return -3;

        byte[] extra = new byte[4];

        extra[0] = -64;

        // target is ORed in from bit 5 and action into bit 4. An OR cannot clear the 0xC0 bits
        // already set. The compound |= narrows the int result back to a byte without an explicit
        // cast.
        extra[0] |= target << 5;
        extra[0] |= action << 4;
        extra[1] = (byte)keyId;

        try {
            // privilege fills bytes 2..3 little-endian, after keyId in byte 1.
            ByteUtils.writeShortLittleEndian((short) privilege, extra, 2);

            RemotePacket packet = RemotePacket.makeCommandPacket(152, extra);
            if (packet == null)
                return -1;

            sendCommand(packet);

            return succeeded ? 0 : response != null ? (int)response : -1;
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    @Override
    public int setRatio(int wordPtr, int bitCount) {
        LogUtil.log(3, true, "ReaderRemoteDevice", "readBuffer()"
                + " wordPtr=" + wordPtr
                + " bitCount=" + bitCount);

        if (!isRemoteReady())
            return -1;

        if (remoteController.getSendCount() < 2)
            return -101;

        if (!ParamCodec.FieldRanges.isValid12Bit(wordPtr))
            return -3;

        if (!ParamCodec.FieldRanges.isValidCount(bitCount))
            return -3;

        byte[] extra = new byte[4];
        try {
            // wordPtr goes in bytes 0..1 and bitCount in bytes 2..3, each little-endian. Both were
            // range-checked above, so the short casts keep their values.
            ByteUtils.writeShortLittleEndian((short) wordPtr, extra, 0);
            ByteUtils.writeShortLittleEndian((short) bitCount, extra, 2);

            RemotePacket packet = RemotePacket.makeCommandPacket(153, extra);
            if (packet == null)
                return -1;

            sendCommand(packet);

            return succeeded ? 0 : response != null ? (int)response : -1;
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    @Override
    public int untraceable(int u, int epcLength, int epc, int tid, int user, int range) {
        LogUtil.log(3, true, "ReaderRemoteDevice", "untraceable()"
                + " u=" + u
                + " epcLength=" + epcLength
                + " epc=" + epc
                + " tid=" + tid
                + " user=" + user
                + " range=" + range);

        if (!isRemoteReady())
            return -1;

        if (remoteController.getSendCount() < 2)
            return -101;

        if (!ParamCodec.ControlWordCodec.isValidBit1(u))
            return -3;

        if (!ParamCodec.ControlWordCodec.isValidFiveBit(epcLength))
            return -3;

        if (!ParamCodec.ControlWordCodec.isValidBit2(epc))
            return -3;

        if (!ParamCodec.ControlWordCodec.isValidModeA(tid))
            return -3;

        if (!ParamCodec.ControlWordCodec.isValidBit3(user))
            return -3;

        if (!ParamCodec.ControlWordCodec.isValidModeB(range))
            return -3;

        byte[] extra = new byte[2];

        // The byte starts at 0 and each field is ORed at its own shift. For example, u=1, tid=1,
        // range=1 with the rest 0 gives 0x80|0x10|0x02 = 0x92. The EPC length goes unshifted in
        // the second byte.
        extra[0] |= u << 7;
        extra[0] |= epc << 6;
        extra[0] |= tid << 4;
        extra[0] |= user << 3;
        extra[0] |= range << 1;
        extra[1] = (byte)epcLength;

        RemotePacket packet = RemotePacket.makeCommandPacket(154, extra);
        if (packet == null)
            return -1;

        sendCommand(packet);

        return succeeded ? 0 : response != null ? (int)response : -1;
    }

    @Override
    public int setWindow(int fileNum) {
        LogUtil.log(3, true, "ReaderRemoteDevice", "fileOpen() fileNum=" + fileNum);

        if (!isRemoteReady())
            return -1;

        if (remoteController.getSendCount() < 2)
            return -101;

        if (!ParamCodec.PacketHeaderCodec.isValid10Bit(fileNum))
            return -3;

        byte[] extra = new byte[2];
        try {
            // fileNum passed the 10-bit check, so the two little-endian bytes hold it without
            // loss.
            ByteUtils.writeShortLittleEndian((short) fileNum, extra, 0);

            RemotePacket packet = RemotePacket.makeCommandPacket(155, extra);
            if (packet == null)
                return -1;

            sendCommand(packet);

            return succeeded ? 0 : response != null ? (int)response : -1;
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    @Override
    public int setScale(int fileNum, int addFiles) {
        LogUtil.log(3, true, "ReaderRemoteDevice", "fileList() fileNum=" + fileNum + " addFiles=" + addFiles);

        if (!isRemoteReady())
            return -1;

        if (remoteController.getSendCount() < 2)
            return -101;

        if (!ParamCodec.PacketHeaderCodec.isValid10Bit(fileNum))
            return -3;

        if (!ParamCodec.PacketHeaderCodec.isValidByte(addFiles))
            return -3;

        byte[] extra = new byte[4];

        extra[0] = -64;
        extra[3] = (byte)addFiles;

        try {
            // The payload is laid out as 0xC0, fileNum little-endian at 1..2, and addFiles in byte
            // 3.
            ByteUtils.writeShortLittleEndian((short) fileNum, extra, 1);

            RemotePacket packet = RemotePacket.makeCommandPacket(156, extra);
            if (packet == null)
                return -1;

            sendCommand(packet);

            return succeeded ? 0 : response != null ? (int)response : -1;
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    @Override
    public int filePrivilege(int target, int action, int keyId, int privilege) {
        LogUtil.log(3, true, "ReaderRemoteDevice", "filePrivilege()"
                + " target=" + target
                + " action=" + action
                + " keyId=" + keyId
                + " privilege=" + privilege);

        if (!isRemoteReady())
            return -1;

        if (remoteController.getSendCount() < 2)
            return -101;

        if (!ParamCodec.PacketHeaderCodec.isValid2Bit(target))
            return -3;

        if (action != 0 && action != 1)
            return -3;

        if (!ParamCodec.isByte(keyId))
            return -3;

        if (!ParamCodec.PacketHeaderCodec.isValid4Bit(privilege))
            return -3;

        byte[] extra = new byte[3];

        extra[0] = -64;

        // target starts at bit 4 and action sits at bit 3, below the 0xC0 header bits. keyId and
        // privilege each take one whole byte.
        extra[0] |= target << 4;
        extra[0] |= action << 3;
        extra[1] = (byte)keyId;
        extra[2] = (byte)privilege;

        RemotePacket packet = RemotePacket.makeCommandPacket(157, extra);
        if (packet == null)
            return -1;

        sendCommand(packet);

        return succeeded ? 0 : response != null ? (int)response : -1;
    }

    @Override
    public int setOffsetPair(int type, int size) {
        LogUtil.log(3, true, "ReaderRemoteDevice", "fileSetup() type=" + type + " size=" + size);

        if (!isRemoteReady())
            return -1;

        if (remoteController.getSendCount() < 2)
            return -101;

        if (!ParamCodec.CommandWordCodec.isValidByte(type))
            return -3;

        if (!ParamCodec.CommandWordCodec.isValidCount10(size))
            return -3;

        byte[] extra = new byte[4];

        extra[0] = -64;
        extra[1] = (byte)type;

        try {
            // The payload is laid out as 0xC0, type in byte 1, and size little-endian at 2..3.
            ByteUtils.writeShortLittleEndian((short) size, extra, 2);

            RemotePacket packet = RemotePacket.makeCommandPacket(158, extra);
            if (packet == null)
                return -1;

            sendCommand(packet);

            return succeeded ? 0 : response != null ? (int)response : -1;
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    @Override
    public int writeNxpAuthenticationKey(int tam, @NonNull String key) {
        LogUtil.log(3, true, "ReaderRemoteDevice", "Nxp_writeAuthenticationKey()"
                + " tam=" + tam
                + " key=" + key);

        if (!isRemoteReady())
            return -1;

        if (remoteController.getSendCount() < 2)
            return -101;

        if (tam != RFID.AuthenticationMethod.Tam.TAM1 && tam != RFID.AuthenticationMethod.Tam.TAM2) {
            LogUtil.log(0, true, "ReaderRemoteDevice", "Range: RFID.AuthenticationMethod.Tam.TAM1 or RFID.AuthenticationMethod.Tam.TAM2");
            return -3;
        }

        if (!RfidUtil.isValidKey(0, key))
            return -3;

        int keyLength = RFID.CryptoSuite.keyByteLength(0);

        byte[] extra = new byte[keyLength + 1];
        extra[0] = (byte)tam;
        // The first keyLength bytes of the key string's own character encoding are copied as they
        // are, not decoded from hex as the message methods do.
        System.arraycopy(key.getBytes(), 0, extra, 1, keyLength);

        RemotePacket packet = RemotePacket.makeCommandPacket(159, extra);
        if (packet == null)
            return -1;

        sendCommand(packet);

        return succeeded ? 0 : response != null ? (int)response : -1;
    }

    @Override
    public int setOption(int tam) {
        LogUtil.log(3, true, "ReaderRemoteDevice", "Nxp_readAuthenticationKey() tam=" + tam);

        if (!isRemoteReady())
            return -1;

        if (remoteController.getSendCount() < 2)
            return -101;

        if (tam != RFID.AuthenticationMethod.Tam.TAM1 && tam != RFID.AuthenticationMethod.Tam.TAM2) {
            LogUtil.log(0, true, "ReaderRemoteDevice", "Range: RFID.AuthenticationMethod.Tam.TAM1 or RFID.AuthenticationMethod.Tam.TAM2");
            return -3;
        }

        byte[] extra = new byte[1];
        extra[0] = (byte)tam;

        RemotePacket packet = RemotePacket.makeCommandPacket(160, extra);
        if (packet == null)
            return -1;

        sendCommand(packet);

        return succeeded ? 0 : response != null ? (int)response : -1;
    }

    @Override
    public int setLevel(int tam) {
        LogUtil.log(3, true, "ReaderRemoteDevice", "Nxp_activateAuthenticationKey() tam=" + tam);

        if (!isRemoteReady())
            return -1;

        if (remoteController.getSendCount() < 2)
            return -101;

        if (tam != RFID.AuthenticationMethod.Tam.TAM1 && tam != RFID.AuthenticationMethod.Tam.TAM2) {
            LogUtil.log(0, true, "ReaderRemoteDevice", "Range: RFID.AuthenticationMethod.Tam.TAM1 or RFID.AuthenticationMethod.Tam.TAM2");
            return -3;
        }

        byte[] extra = new byte[1];
        extra[0] = (byte)tam;

        RemotePacket packet = RemotePacket.makeCommandPacket(161, extra);
        if (packet == null)
            return -1;

        sendCommand(packet);

        return succeeded ? 0 : response != null ? (int)response : -1;
    }

    @Override
    public int authenticateNxpTam1() {
        LogUtil.log(3, true, "ReaderRemoteDevice", "Nxp_authenticateTam1()");

        if (!isRemoteReady())
            return -1;

        if (remoteController.getSendCount() < 2)
            return -101;

        // TAM1 and TAM2 authentication share command 162. TAM1 sends no payload, so the payload
        // alone tells them apart.
        RemotePacket packet = RemotePacket.makeCommandPacket(162, null);
        if (packet == null)
            return -1;

        sendCommand(packet);

        return succeeded ? 0 : response != null ? (int)response : -1;
    }

    @Override
    public int authenticateNxpTam2(int bank, int ptr, int length) {
        LogUtil.log(3, true, "ReaderRemoteDevice", "Nxp_authenticateTam2()"
                + " bank=" + bank
                + " ptr=" + ptr
                + " length=" + length);

        if (!isRemoteReady())
            return -1;

        if (remoteController.getSendCount() < 2)
            return -101;

        // bank must be 1, 2 or 3, and ptr and length must each be 0 or 1. Each value is sent as a
        // single byte in that order.
        if (bank != 1 && bank != 2 && bank != 3)
            return -3;

        if (ptr < 0 || ptr > 1)
            return -3;

        if (length < 0 || length > 1)
            return -3;

        byte[] extra = new byte[3];
        extra[0] = (byte)bank;
        extra[1] = (byte)ptr;
        extra[2] = (byte)length;

        RemotePacket packet = RemotePacket.makeCommandPacket(162, extra);
        if (packet == null)
            return -1;

        sendCommand(packet);

        return succeeded ? 0 : response != null ? (int)response : -1;
    }

    @Override
    public int getHoppingState() {
        LogUtil.log(3, true, "ReaderRemoteDevice", "getHoppingState()");

        // This query uses the connection check only and skips the send-count gate, so it never
        // returns -101.
        if (!isConnectedAndReady())
            return -1;

        RemotePacket packet = RemotePacket.makeCommandPacket(71, null);
        if (packet == null)
            return -1;

        sendCommand(packet);

        // The reply payload is returned as the state whether or not the command succeeded.
        return response != null ? (int)response : -1;
    }
}
