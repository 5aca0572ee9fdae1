package com.jaldetor.lib.rfid.remote;

import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.jaldetor.lib.remote.codec.ByteUtils;
import com.jaldetor.lib.remote.thread.RemoteController;
import com.jaldetor.lib.remote.type.RemoteCallback;
import com.jaldetor.lib.remote.type.RemotePacket;
import com.jaldetor.lib.rfid.type.LbtConfiguration;
import com.jaldetor.lib.rfid.util.RfidUtil;
import com.jaldetor.lib.rfid.vendor.chip.impinj.EpcMatch;
import com.jaldetor.lib.util.LogUtil;

/**
 * Each command method follows the same steps: readiness check, argument checks, little-endian
 * payload, makeCommandPacket, then sendPacket3. The result is read from succeeded and response
 * right after sendPacket3 returns, so those fields must hold this command's reply by then. Returns
 * 0 on success, the numeric response on failure, -1 when there is no reply value or a packet
 * error, -3 for a bad argument and -101 when getSendCount() is below 4.
 */
public class ReaderRemoteDevice extends RfidReader implements Handler.Callback, RemoteCallback {
    private Handler handler;
    private RemoteController remoteController;
    // Result of the last command sent to the remote reader
    private boolean succeeded = false;
    // Value or error code returned with the last response
    private Object response = null;

    @Override
    public int setReportMode(int adjustTime) {
        LogUtil.log(3, true, "ReaderRemoteDevice",
                new StringBuilder("setAdjustCarrierTime() adjustTime=").append(adjustTime).toString());
        if (!isConnectedAndReady()) return -1;

        byte[] payload = new byte[4];
        try {
            // Little-endian int: 300 becomes bytes 2C 01 00 00.
            ByteUtils.writeIntLittleEndian(adjustTime, payload, 0);
            RemotePacket pkt = RemotePacket.makeCommandPacket(91, payload);
            if (pkt == null) return -1;

            sendPacket3(pkt);

            // A failure reply is cast to int, so response must hold an Integer. Any other type
            // throws ClassCastException, which the catch below turns into -1.
            return succeeded ? 0 : response != null ? (int) response : -1;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return -1;
    }

    @Override
    public int getTagCount() {
        LogUtil.log(3, true, "ReaderRemoteDevice", "getLbtFallbackTime()");
        if (!isConnectedAndReady()) return -1;

        // Query commands carry no payload.
        RemotePacket pkt = RemotePacket.makeCommandPacket(94, null);
        if (pkt == null) return -1;

        sendPacket3(pkt);

        // Returns response without checking succeeded, so a stored error code comes back just like
        // a value. -1 means only that no response was stored.
        return response != null ? (int) response : -1;
    }

    @Override
    public int setTagCount(int fallbackTime) {
        LogUtil.log(3, true, "ReaderRemoteDevice",
                new StringBuilder("setLbtFallbackTime() fallbackTime=").append(fallbackTime).toString());
        if (!isConnectedAndReady()) return -1;

        byte[] payload = new byte[4];
        try {
            ByteUtils.writeIntLittleEndian(fallbackTime, payload, 0);
            RemotePacket pkt = RemotePacket.makeCommandPacket(95, payload);
            if (pkt == null) return -1;

            sendPacket3(pkt);
            return succeeded ? 0 : response != null ? (int) response : -1;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return -1;
    }

    @Override
    public int getMaxTags() {
        LogUtil.log(3, true, "ReaderRemoteDevice", "getInventoryCount()");
        if (!isConnectedAndReady()) return -1;

        RemotePacket pkt = RemotePacket.makeCommandPacket(92, null);
        if (pkt == null) return -1;

        sendPacket3(pkt);
        return response != null ? (int) response : -1;
    }

    @Override
    public int setMaxTags(int port) {
        LogUtil.log(3, true, "ReaderRemoteDevice", new StringBuilder("getInventoryCount() port=").append(port).toString());
        if (!isConnectedAndReady()) return -1;
        // The send-count gate runs before the port range check, so an invalid port can still yield
        // -101 instead of -3.
        if (remoteController.getSendCount() < 4) return -101;

        // Ports 0..7 are accepted and sent as one unsigned byte.
        if (port < 0 || port > 7) {
            LogUtil.log(0, true, "ReaderRemoteDevice", "Invalid antenna port number!");
            return -3;
        }

        byte[] payload = new byte[1];
        payload[0] = (byte) port;

        // Uses the same command 92 as getMaxTags; only the one-byte payload differs from the empty
        // one.
        RemotePacket pkt = RemotePacket.makeCommandPacket(92, payload);
        if (pkt == null) return -1;

        sendPacket3(pkt);
        return response != null ? (int) response : -1;
    }

    @Override
    public int setHopTable(int inventoryCount) {
        LogUtil.log(3, true, "ReaderRemoteDevice",
                new StringBuilder("setInventoryCount() inventoryCount=").append(inventoryCount).toString());
        if (!isConnectedAndReady()) return -1;

        byte[] payload = new byte[4];
        try {
            ByteUtils.writeIntLittleEndian(inventoryCount, payload, 0);
            RemotePacket pkt = RemotePacket.makeCommandPacket(93, payload);
            if (pkt == null) return -1;

            sendPacket3(pkt);

            return succeeded ? 0 : response != null ? (int) response : -1;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return -1;
    }

    @Override
    public int setHopTime(int port, int inventoryCount) {
        LogUtil.log(3, true, "ReaderRemoteDevice",
                new StringBuilder("setInventoryCount() port=").append(port).append(" inventoryCount=").append(inventoryCount)
                .toString());
        if (!isRemoteReady()) return -1;
        if (remoteController.getSendCount() < 4) return -101;

        if (port < 0 || port > 7) {
            LogUtil.log(0, true, "ReaderRemoteDevice", "Invalid antenna port number!");
            return -3;
        }

        // Layout: inventoryCount little-endian at bytes 0..3, port at byte 4. The int write
        // touches only bytes 0..3, so writing the port first is harmless.
        byte[] payload = new byte[5];
        payload[4] = (byte) port;
        try {
            ByteUtils.writeIntLittleEndian(inventoryCount, payload, 0);
            // Shares command 93 with setHopTable; only the payload length differs, 5 bytes here
            // against 4.
            RemotePacket pkt = RemotePacket.makeCommandPacket(93, payload);
            if (pkt == null) return -1;

            sendPacket3(pkt);

            return succeeded ? 0 : response != null ? (int) response : -1;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return -1;
    }

    @Override
    @Nullable
    public LbtConfiguration getLbtConfig() {
        LogUtil.log(3, true, "ReaderRemoteDevice", "getLbtConfiguration()");
        if (!isRemoteReady()) return null;

        RemotePacket pkt = RemotePacket.makeCommandPacket(96, null);
        if (pkt == null) return null;

        sendPacket3(pkt);

        if (succeeded) {
            // The reply is parsed only when the command succeeded and returned bytes; anything
            // else yields null.
            return response != null ? LbtConfiguration.parseFrom((byte[]) response) : null;
        }

        return null;
    }

    @Override
    public int setLbtConfig(@NonNull LbtConfiguration lbtConfiguration) {
        LogUtil.log(3, true, "ReaderRemoteDevice",
                new StringBuilder("setLbtConfiguration() lbtConfiguration=").append(lbtConfiguration).toString());
        if (!isRemoteReady()) return -1;

        // The @NonNull annotation is not enforced at runtime, so null is still rejected here with
        // -1.
        if (lbtConfiguration == null) return -1;

        RemotePacket pkt = RemotePacket.makeCommandPacket(97, lbtConfiguration.toBytes());
        if (pkt == null) return -1;

        sendPacket3(pkt);

        return succeeded ? 0 : response != null ? (int) response : -1;
    }

    @Override
    public int getLbtEnabled() {
        LogUtil.log(3, true, "ReaderRemoteDevice", "getSelectionMaskState()");
        if (!isRemoteReady()) return -1;

        RemotePacket pkt = RemotePacket.makeCommandPacket(98, null);
        if (pkt == null) return -1;

        sendPacket3(pkt);

        // Returns response without checking succeeded; -1 only when nothing was stored.
        return response != null ? (int) response : -1;
    }

    @Override
    public int setLbtEnabled(int selection) {
        LogUtil.log(3, true, "ReaderRemoteDevice",
                new StringBuilder("setSelectionMaskState() selection=").append(selection).toString());
        if (!isRemoteReady()) return -1;

        // Only 0 or 1 is accepted, sent as a single byte.
        if (selection < 0 || selection > 1) {
            LogUtil.log(0, true, "ReaderRemoteDevice", "selection range = ON or OFF");
            return -3;
        }

        byte[] payload = new byte[1];
        payload[0] = (byte) selection;

        RemotePacket pkt = RemotePacket.makeCommandPacket(99, payload);
        if (pkt == null) return -1;

        sendPacket3(pkt);

        return succeeded ? 0 : response != null ? (int) response : -1;
    }

    @Override
    @Nullable
    public EpcMatch getEpcMatch2() {
        LogUtil.log(3, true, "ReaderRemoteDevice", "getEpcMatch()");
        if (!isRemoteReady()) return null;

        RemotePacket pkt = RemotePacket.makeCommandPacket(100, null);
        if (pkt == null) return null;

        sendPacket3(pkt);

        // On success, response must be a byte[]; it is cast without a null check before parsing.
        return succeeded ? EpcMatch.parseFrom((byte[]) response) : null;
    }

    @Override
    public int setEpcMatch2(@Nullable EpcMatch epcMatch) {
        LogUtil.log(3, true, "ReaderRemoteDevice",
                new StringBuilder("setEpcMatch() epcMatch=").append(epcMatch).toString());
        if (!isRemoteReady()) return -1;

        // A null argument is not rejected. It sends a default-constructed EpcMatch instead.
        if (epcMatch == null) {
            epcMatch = new EpcMatch();
        }

        RemotePacket pkt = RemotePacket.makeCommandPacket(101, epcMatch.toBytes());
        if (pkt == null) return -1;

        sendPacket3(pkt);

        return succeeded ? 0 : response != null ? (int) response : -1;
    }

    @Override
    public int getAntennaCount() {
        LogUtil.log(3, true, "ReaderRemoteDevice", "getAntennaPortCount()");
        if (!isRemoteReady()) return -1;
        if (remoteController.getSendCount() < 4) return -101;

        RemotePacket pkt = RemotePacket.makeCommandPacket(165, null);
        if (pkt == null) return -1;

        sendPacket3(pkt);

        return response != null ? (int) response : -1;
    }

    @Override
    public int setAntennaCount(int port) {
        LogUtil.log(3, true, "ReaderRemoteDevice",
                new StringBuilder("getAntennaPortState() port=").append(port).toString());
        if (!isRemoteReady()) return -1;
        if (remoteController.getSendCount() < 4) return -101;

        if (port < 0 || port > 7) {
            LogUtil.log(0, true, "ReaderRemoteDevice", "Invalid antenna port number!");
            return -3;
        }

        byte[] payload = new byte[1];
        payload[0] = (byte) port;

        RemotePacket pkt = RemotePacket.makeCommandPacket(166, payload);
        if (pkt == null) return -1;

        sendPacket3(pkt);

        // Returns the raw response whether or not the command succeeded.
        return response != null ? (int) response : -1;
    }

    @Override
    public int setSpeed(int port, int state) {
        LogUtil.log(3, true, "ReaderRemoteDevice",
                new StringBuilder("setAntennaPortState() port=").append(port).append(" state=").append(state).toString());
        if (!isRemoteReady()) return -1;
        if (remoteController.getSendCount() < 4) return -101;

        if (port < 0 || port > 7) {
            LogUtil.log(0, true, "ReaderRemoteDevice", "Invalid antenna port number!");
            return -3;
        }
        // State must be 0 or 1. Port and state go out as two consecutive bytes.
        if (state < 0 || state > 1) {
            LogUtil.log(0, true, "ReaderRemoteDevice", "Range: RFID.ON or RFID.OFF");
            return -3;
        }

        byte[] payload = new byte[2];
        payload[0] = (byte) port;
        payload[1] = (byte) state;

        RemotePacket pkt = RemotePacket.makeCommandPacket(167, payload);
        if (pkt == null) return -1;

        sendPacket3(pkt);

        return succeeded ? 0 : response != null ? (int) response : -1;
    }

    @Override
    public int setEnabled(boolean enabled) {
        LogUtil.log(3, true, "ReaderRemoteDevice",
                new StringBuilder("Rfmicron_enableContinuousCarrier() enabled=").append(enabled).toString());
        if (!isRemoteReady()) return -1;

        byte[] payload = new byte[1];
        // The boolean is encoded as a single byte, 1 or 0.
        payload[0] = (byte) (enabled ? 1 : 0);
        RemotePacket pkt = RemotePacket.makeCommandPacket(103, payload);
        if (pkt == null) return -1;

        sendPacket3(pkt);

        return succeeded ? 0 : response != null ? (int) response : -1;
    }

    @Override
    public int setStrings(int wordPointer, @NonNull String payload, @NonNull String accessPassword) {
        LogUtil.log(3, true, "ReaderRemoteDevice",
                new StringBuilder("Fujitsu_changeWordLock() wordPtr=").append(wordPointer).append(" payload=").append(payload)
                .append(" password=****").toString());
        if (!isRemoteReady()) return -1;

        // The word pointer must be non-negative and even; odd or negative values return -3 before
        // anything is sent.
        if (wordPointer < 0 || wordPointer % 2 != 0) return -3;
        // Exactly one hex digit is accepted, so the value is 0..15; for example "A" gives 10. "+",
        // "-" or a non-hex character make the parse throw, which returns -3.
        if (payload == null || payload.length() != 1) return -3;
        if (!RfidUtil.isValidPassword(accessPassword)) return -3;

        int _payload = 0;
        try {
            _payload = Integer.valueOf(payload, 16);
        } catch (Exception e) {
            return -3;
        }

        // Layout (9 bytes): word pointer little-endian at 0..3, the payload nibble at 4, password
        // little-endian at 5..8.
        byte[] buffer = new byte[9];

        try {
            ByteUtils.writeIntLittleEndian(wordPointer, buffer, 0);

            buffer[4] = (byte) _payload;

            // The password is parsed as a long and then narrowed to int, so eight-digit values
            // above 7FFFFFFF still fit. For example, "FFFFFFFF" gives 4294967295L, then (int) -1,
            // then bytes FF FF FF FF; Integer.parseInt would throw instead.
            ByteUtils.writeIntLittleEndian((int) Long.parseLong(accessPassword, 16), buffer, 5);

            RemotePacket pkt = RemotePacket.makeCommandPacket(104, buffer);
            if (pkt == null) return -1;

            sendPacket3(pkt);

            return succeeded ? 0 : response != null ? (int) response : -1;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return -1;
    }

    @Override
    public int setStrings(int wordPointer, @NonNull String payload, @NonNull String accessPassword, boolean enableSelection) {
        LogUtil.log(3, true, "ReaderRemoteDevice",
                new StringBuilder("Fujitsu_changeWordLock() wordPtr=").append(wordPointer).append(" payload=").append(payload)
                .append(" password=****").append(" enableSelection=").append(enableSelection).toString());
        if (!isRemoteReady()) return -1;

        if (wordPointer < 0 || wordPointer % 2 != 0) return -3;
        if (payload == null || payload.length() != 1) return -3;
        if (!RfidUtil.isValidPassword(accessPassword)) return -3;

        int _payload = 0;
        try {
            _payload = Integer.valueOf(payload, 16);
        } catch (Exception e) {
            return -3;
        }

        // Same layout as the 9-byte overload plus a selection flag at byte 9. Both use command 104
        // and differ only in length.
        byte[] buffer = new byte[10];

        try {
            ByteUtils.writeIntLittleEndian(wordPointer, buffer, 0);

            buffer[4] = (byte) _payload;

            ByteUtils.writeIntLittleEndian((int) Long.parseLong(accessPassword, 16), buffer, 5);

            buffer[9] = (byte) (enableSelection ? 1 : 0);

            RemotePacket pkt = RemotePacket.makeCommandPacket(104, buffer);
            if (pkt == null) return -1;

            sendPacket3(pkt);

            return succeeded ? 0 : response != null ? (int) response : -1;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return -1;
    }

    @Override
    public int setStrings(int blockGroupNumber, @NonNull String userExtension, @NonNull String memLock, @NonNull String accessPassword) {
        LogUtil.log(3, true, "ReaderRemoteDevice",
                new StringBuilder("Fujitsu_changeBlockLock() blockGroupPtr=").append(blockGroupNumber).append(" mask=").append(userExtension)
                .append(" action=").append(memLock).append(" password=****").toString());
        if (!isRemoteReady()) return -1;

        // Block group must be 0..15 so it fits in byte 0.
        if (blockGroupNumber < 0 || blockGroupNumber > 15) return -3;
        // Each of the two strings must be exactly four hex digits so that together they fill 32
        // bits.
        if (userExtension == null || userExtension.length() != 4) return -3;
        if (memLock == null || memLock.length() != 4) return -3;
        if (!RfidUtil.isValidPassword(accessPassword)) return -3;

        int _payload = 0;
        try {
            // The two four-digit strings are joined into one eight-digit hex value, with
            // userExtension in the high 16 bits. For example, "0001" + "00FF" gives 0x000100FF,
            // written little-endian as FF 00 01 00 at bytes 1..4.
            _payload = (int) Long.parseLong(String.valueOf(userExtension) + memLock, 16);
        } catch (Exception e) {
            return -3;
        }

        // Layout: block group at byte 0, combined mask/action int at 1..4, password at 5..8.
        byte[] buffer = new byte[9];

        try {
            buffer[0] = (byte) blockGroupNumber;

            ByteUtils.writeIntLittleEndian(_payload, buffer, 1);
            ByteUtils.writeIntLittleEndian((int) Long.parseLong(accessPassword, 16), buffer, 5);

            RemotePacket pkt = RemotePacket.makeCommandPacket(105, buffer);
            if (pkt == null) return -1;

            sendPacket3(pkt);

            return succeeded ? 0 : response != null ? (int) response : -1;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return -1;
    }

    @Override
    public int setStrings(int blockGroupNumber, @NonNull String userExtension, @NonNull String memLock, @NonNull String accessPassword, boolean enableSelection) {
        LogUtil.log(3, true, "ReaderRemoteDevice",
                new StringBuilder("Fujitsu_changeBlockLock() blockGroupPtr=").append(blockGroupNumber).append(" mask=").append(userExtension)
                .append(" action=").append(memLock).append(" password=****").append(" enableSelection=").append(enableSelection)
                .toString());
        if (!isRemoteReady()) return -1;

        if (blockGroupNumber < 0 || blockGroupNumber > 15) return -3;
        if (userExtension == null || userExtension.length() != 4) return -3;
        if (memLock == null || memLock.length() != 4) return -3;
        if (!RfidUtil.isValidPassword(accessPassword)) return -3;

        int _payload = 0;
        try {
            _payload = (int) Long.parseLong(String.valueOf(userExtension) + memLock, 16);
        } catch (Exception e) {
            return -3;
        }

        // The 10-byte form adds the selection flag at byte 9 and is otherwise identical to the
        // 9-byte form sent with command 105.
        byte[] buffer = new byte[10];

        try {
            buffer[0] = (byte) blockGroupNumber;

            ByteUtils.writeIntLittleEndian(_payload, buffer, 1);
            ByteUtils.writeIntLittleEndian((int) Long.parseLong(accessPassword, 16), buffer, 5);

            buffer[9] = (byte) (enableSelection ? 1 : 0);

            RemotePacket pkt = RemotePacket.makeCommandPacket(105, buffer);
            if (pkt == null) return -1;

            sendPacket3(pkt);

            return succeeded ? 0 : response != null ? (int) response : -1;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return -1;
    }

    @Override
    public int setLimit(int blockGroupNumber) {
        LogUtil.log(3, true, "ReaderRemoteDevice",
                new StringBuilder("Fujitsu_readBlockLock() blockGroupPtr=").append(blockGroupNumber).toString());
        if (!isRemoteReady()) return -1;

        if (blockGroupNumber < 0 || blockGroupNumber > 15) return -3;

        byte[] buffer = new byte[1];
        buffer[0] = (byte) blockGroupNumber;

        RemotePacket pkt = RemotePacket.makeCommandPacket(106, buffer);
        if (pkt == null) return -1;

        sendPacket3(pkt);

        return succeeded ? 0 : response != null ? (int) response : -1;
    }

    @Override
    public int setFlag(int blockGroupNumber, boolean enableSelection) {
        LogUtil.log(3, true, "ReaderRemoteDevice",
                new StringBuilder("Fujitsu_readBlockLock() blockGroupPtr=").append(blockGroupNumber).append(" enableSelection=")
                .append(enableSelection).toString());
        if (!isRemoteReady()) return -1;

        if (blockGroupNumber < 0 || blockGroupNumber > 15) return -3;

        // Byte 0 is the block group and byte 1 the selection flag. The one-byte overload sends the
        // same command 106 without the flag.
        byte[] buffer = new byte[2];
        buffer[0] = (byte) blockGroupNumber;
        buffer[1] = (byte) (enableSelection ? 1 : 0);

        RemotePacket pkt = RemotePacket.makeCommandPacket(106, buffer);
        if (pkt == null) return -1;

        sendPacket3(pkt);

        return succeeded ? 0 : response != null ? (int) response : -1;
    }

    @Override
    public int setStrings2(int blockGroupNumber, @NonNull String newPassword, @NonNull String oldPassword) {
        LogUtil.log(3, true, "ReaderRemoteDevice",
                new StringBuilder("Fujitsu_changeAreaOrBlockGroupPassword() blockGroupPtr=").append(blockGroupNumber)
                .append(" newPassword=****").append(" password=****").toString());
        if (!isRemoteReady()) return -1;

        if (blockGroupNumber < 0 || blockGroupNumber > 15) return -3;
        if (!RfidUtil.isValidPassword(newPassword)) return -3;
        if (!RfidUtil.isValidPassword(oldPassword)) return -3;

        // Layout: block group at byte 0, new password at 1..4, old password at 5..8, each written
        // as a little-endian int.
        byte[] buffer = new byte[9];

        try {
            buffer[0] = (byte) blockGroupNumber;

            ByteUtils.writeIntLittleEndian((int) Long.parseLong(newPassword, 16), buffer, 1);
            ByteUtils.writeIntLittleEndian((int) Long.parseLong(oldPassword, 16), buffer, 5);

            RemotePacket pkt = RemotePacket.makeCommandPacket(107, buffer);
            if (pkt == null) return -1;

            sendPacket3(pkt);

            return succeeded ? 0 : response != null ? (int) response : -1;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return -1;
    }

    @Override
    public int setStrings2(int blockGroupNumber, @NonNull String newPassword, @NonNull String oldPassword, boolean enableSelection) {
        LogUtil.log(3, true, "ReaderRemoteDevice",
                new StringBuilder("Fujitsu_changeAreaOrBlockGroupPassword() blockGroupPtr=").append(blockGroupNumber)
                .append(" newPassword=****").append(" password=****").append(" enableSelection=").append(enableSelection)
                .toString());
        if (!isRemoteReady()) return -1;

        if (blockGroupNumber < 0 || blockGroupNumber > 15) return -3;
        if (!RfidUtil.isValidPassword(newPassword)) return -3;
        if (!RfidUtil.isValidPassword(oldPassword)) return -3;

        byte[] buffer = new byte[10];

        try {
            buffer[0] = (byte) blockGroupNumber;

            ByteUtils.writeIntLittleEndian((int) Long.parseLong(newPassword, 16), buffer, 1);
            ByteUtils.writeIntLittleEndian((int) Long.parseLong(oldPassword, 16), buffer, 5);

            buffer[9] = (byte) (enableSelection ? 1 : 0);

            RemotePacket pkt = RemotePacket.makeCommandPacket(107, buffer);
            if (pkt == null) return -1;

            sendPacket3(pkt);

            return succeeded ? 0 : response != null ? (int) response : -1;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return -1;
    }

    @Override
    public int setIndexedString(int bank, int wordPointer, @NonNull String mAPGPO_K_Config) {
        LogUtil.log(3, true, "ReaderRemoteDevice",
                new StringBuilder("Fujitsu_burstWrite() bank=").append(bank).append(" wordPtr=").append(wordPointer)
                .append(" data=").append(mAPGPO_K_Config).toString());
        if (!isRemoteReady()) return -1;

        // Bank must be 1..3. Bank 0 and anything above 3 return -3.
        if (bank < 1 || bank > 3) return -3;
        if (wordPointer < 0 || wordPointer % 2 != 0) return -3;
        if (mAPGPO_K_Config == null || mAPGPO_K_Config.length() == 0) return -3;
        // Data must be non-empty and a multiple of four characters long.
        if (mAPGPO_K_Config.length() % 4 != 0) return -3;

        // Sends the characters' bytes in the platform default charset, not hex-decoded values.
        // "12AB" becomes the four bytes 0x31 0x32 0x41 0x42, and non-ASCII text yields more bytes
        // than characters.
        byte[] _config = mAPGPO_K_Config.getBytes();
        int _configLen = _config.length;
        // Layout: bank at byte 0, word pointer at 1..4, data from byte 5; 5 header bytes plus the
        // data length.
        byte[] buffer = new byte[_configLen + 5];

        // Layout: bank (1 byte), word pointer (4 bytes), data
        buffer[0] = (byte) bank;
        if (_configLen > 0) {
            System.arraycopy(_config, 0, buffer, 5, _configLen);
        }

        try {
            // The word pointer is written after the data copy. Bytes 1..4 do not overlap the data
            // at 5 onward, so the order is free.
            ByteUtils.writeIntLittleEndian(wordPointer, buffer, 1);

            RemotePacket pkt = RemotePacket.makeCommandPacket(108, buffer);
            if (pkt == null) return -1;

            sendPacket3(pkt);

            return succeeded ? 0 : response != null ? (int) response : -1;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return -1;
    }

}
