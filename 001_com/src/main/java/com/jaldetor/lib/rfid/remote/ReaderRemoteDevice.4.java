package com.jaldetor.lib.rfid.remote;

import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.jaldetor.lib.remote.codec.ByteUtils;
import com.jaldetor.lib.remote.thread.RemoteController;
import com.jaldetor.lib.remote.type.RemoteCallback;
import com.jaldetor.lib.remote.type.RemotePacket;
import com.jaldetor.lib.rfid.type.ChannelInfo;
import com.jaldetor.lib.rfid.type.RfidResult;
import com.jaldetor.lib.rfid.util.RfidUtil;
import com.jaldetor.lib.rfid.vendor.chip.impinj.ProtocolScheduler;
import com.jaldetor.lib.util.ConfigUtil;
import com.jaldetor.lib.util.LogUtil;

/**
 * RfidReader that drives a reader over a RemoteController link. Every command checks readiness,
 * validates arguments, packs a little-endian payload and sends it through sendPacket3. Results map
 * to 0 on success, -1 when not ready or the packet cannot be built or sent, -3 for a bad argument
 * and -101 for a protocol version that is too old.
 */
public class ReaderRemoteDevice extends RfidReader implements Handler.Callback, RemoteCallback {

    private Handler handler;
    private RemoteController remoteController;

    private final int connectionId;

    // Status and payload of the last command response
    private boolean succeeded = false;
    /**
     * Holds an Integer error code or a byte[] payload depending on the command. Callers cast it to
     * the type they expect.
     */
    private Object response = null;

    @Override
    public int setTagData(int dataBank, int wordPointer, @NonNull String data) {
        LogUtil.log(3, true, "ReaderRemoteDevice", "write() " +
                "bank=" + dataBank +
                " startLocation=" + wordPointer +
                " data=" + data);

        // Checked first, so no payload is built for a reader that is not ready.
        if (!isConnectedAndReady()) {
            return -1;
        }

        // The plain write needs protocol version 2 or later. Older remotes get -101 before any
        // argument is checked.
        if (remoteController.getProtocolVersion() < 2) {
            return -101;
        }

        if (!RfidUtil.isValidBank(dataBank)) {
            return -3;
        }

        // Keeps the pointer within 16 bits so the short cast below loses nothing.
        if (wordPointer < 0x0 || wordPointer > 0xFFFF) {
            return -3;
        }

        if (data == null || data.length() == 0) {
            return -3;
        }

        // Remotes below protocol 5 cap the data at 64 characters.
        boolean legacy = remoteController.getProtocolVersion() < 5;

        if (legacy && data.length() > 64) {
            return -3;
        }

        // The 64 limit above counts characters. The byte count from the default charset can be
        // larger for non-ASCII text, and the payload is sized from the bytes.
        byte[] dataBytes = data.getBytes();
        // Layout: bank (1 byte), word pointer (2 bytes), data
        byte[] writeData = new byte[dataBytes.length + 3];

        writeData[0] = (byte) dataBank;

        try {
            if (dataBytes.length > 0) {
                System.arraycopy(dataBytes, 0, writeData, 3, dataBytes.length);
            }
            // Bytes 1 and 2 do not overlap the data copied from index 3, so the order of these two
            // steps does not matter. Pointer 0x0102 is written as 02 01.
            ByteUtils.writeShortLittleEndian((short) wordPointer, writeData, 1);

            // A null packet is reported as -1 without sending anything.
            RemotePacket cmd = RemotePacket.makeCommandPacket(133, writeData);
            if (cmd != null) {
                sendPacket3(cmd);
            } else {
                return -1;
            }
        } catch (Exception e) {
            // Any failure while packing or sending is reported as -1 rather than thrown.
            e.printStackTrace();

            return -1;
        }

        // The result comes from the stored reply fields after sendPacket3 returns. 0 means
        // success, otherwise the Integer in response is returned as the error code, and -1 when
        // there is none. These fields must hold the reply to the command just sent.
        return (succeeded ? 0 : ((response != null) ? ((int) response) : -1));
    }

    @Override
    @Deprecated
    public int setTagData(int dataBank, int wordPointer, @NonNull String data, @NonNull String password) {
        LogUtil.log(3, true, "ReaderRemoteDevice", "write() " +
                "bank=" + dataBank +
                " startLocation=" + wordPointer +
                " data=" + data +
                " accessPassword=********");

        if (!isConnectedAndReady()) {
            return -1;
        }

        if (!RfidUtil.isValidBank(dataBank)) {
            return -3;
        }

        // Newer protocol versions take a 2-byte word pointer
        boolean extendedAddr = remoteController.getProtocolVersion() >= 3;

        // Without extended addressing the pointer must fit in one byte (0 to 0xFF). With it, the
        // limit is 0 to 0xFFFF.
        if (wordPointer < 0x0 || ((wordPointer > 0xFF) && !extendedAddr) || wordPointer > 0xFFFF) {
            return -3;
        }

        // Unlike the three-argument form, empty data is accepted here and only the header is sent.
        if (data == null) {
            return -3;
        }

        boolean legacy = remoteController.getProtocolVersion() < 5;

        if (legacy && data.length() > 64) {
            return -3;
        }

        if (!RfidUtil.isValidPassword(password)) {
            return -3;
        }

        byte[] dataBytes = data.getBytes();
        // Layout is bank (1), word pointer (1 byte, or 2 when extended), access password (4), then
        // data. The header is 6 bytes, or 7 bytes with a 2-byte pointer.
        byte[] writeData = new byte[dataBytes.length + (extendedAddr ? 7 : 6)];

        writeData[0] = (byte) dataBank;

        try {
            if (extendedAddr) {
                ByteUtils.writeShortLittleEndian((short) wordPointer, writeData, 1);
            } else {
                writeData[1] = (byte) wordPointer;
            }

            if (dataBytes.length > 0) {
                System.arraycopy(dataBytes, 0, writeData, (extendedAddr ? 7 : 6), dataBytes.length);
            }

            // parseLong is used because parseInt would throw on values above 7FFFFFFF. The cast
            // keeps the low 32 bits, so "FFFFFFFF" gives 4294967295, then int -1, written as FF FF
            // FF FF.
            long passwordLong = Long.parseLong(password, 16);
            ByteUtils.writeIntLittleEndian((int) passwordLong, writeData, (extendedAddr ? 3 : 2));

            RemotePacket cmd = RemotePacket.makeCommandPacket(64, writeData);
            if (cmd != null) {
                sendPacket3(cmd);
            } else {
                return -1;
            }
        } catch (Exception e) {
            e.printStackTrace();

            return -1;
        }

        return (succeeded ? 0 : ((response != null) ? ((int) response) : -1));
    }

    @Override
    @Deprecated
    public int setTagData(int dataBank, int wordPointer, @NonNull String data, @NonNull String password, boolean useSelectOnly) {
        LogUtil.log(3, true, "ReaderRemoteDevice", "write() " +
                "bank=" + dataBank +
                " startLocation=" + wordPointer +
                " data=" + data +
                " accessPassword=********" +
                " enableSelection=" + useSelectOnly);

        if (!isConnectedAndReady()) {
            return -1;
        }

        if (!RfidUtil.isValidBank(dataBank)) {
            return -3;
        }

        // Newer protocol versions take a 2-byte word pointer
        boolean extendedAddr = remoteController.getProtocolVersion() >= 3;

        if (wordPointer < 0x0 || ((wordPointer > 0xFF) && !extendedAddr) || wordPointer > 0xFFFF) {
            return -3;
        }

        if (data == null) {
            return -3;
        }

        boolean legacy = remoteController.getProtocolVersion() < 5;

        if (legacy && data.length() > 64) {
            return -3;
        }

        if (!RfidUtil.isValidPassword(password)) {
            return -3;
        }

        byte[] dataBytes = data.getBytes();
        // Same layout as the four-argument form plus a select flag after the password. The flag
        // sits at index 6, or 7 when extended, and data starts one byte later.
        byte[] writeData = new byte[dataBytes.length + (extendedAddr ? 8 : 7)];

        writeData[0] = (byte) dataBank;

        try {
            if (extendedAddr) {
                ByteUtils.writeShortLittleEndian((short) wordPointer, writeData, 1);
                // With a 2-byte pointer the select flag moves from index 6 to 7.
                writeData[7] = (byte) (useSelectOnly ? 0x01 : 0x00);
            } else {
                writeData[1] = (byte) wordPointer;
                writeData[6] = (byte) (useSelectOnly ? 0x01 : 0x00);
            }

            if (dataBytes.length > 0) {
                System.arraycopy(dataBytes, 0, writeData, (extendedAddr ? 8 : 7), dataBytes.length);
            }

            long passwordLong = Long.parseLong(password, 16);
            ByteUtils.writeIntLittleEndian((int) passwordLong, writeData, (extendedAddr ? 3 : 2));

            RemotePacket cmd = RemotePacket.makeCommandPacket(64, writeData);
            if (cmd != null) {
                sendPacket3(cmd);
            } else {
                return -1;
            }
        } catch (Exception e) {
            e.printStackTrace();

            return -1;
        }

        return (succeeded ? 0 : ((response != null) ? ((int) response) : -1));
    }

    @Override
    public int setEpc(@NonNull String epc) {
        LogUtil.log(3, true, "ReaderRemoteDevice", "writeAccessPassword() " +
                "data=********");

        if (!isConnectedAndReady()) {
            return -1;
        }

        if (!RfidUtil.isValidPassword(epc)) {
            return -3;
        }

        byte[] writeData = new byte[4];

        try {
            long passwordLong = Long.parseLong(epc, 16);
            ByteUtils.writeIntLittleEndian((int) passwordLong, writeData, 0);

            // Command 65 is also sent by both setUserData forms. Only the payload length differs:
            // 4, 8 or 9 bytes.
            RemotePacket cmd = RemotePacket.makeCommandPacket(65, writeData);
            if (cmd != null) {
                sendPacket3(cmd);
            } else {
                return -1;
            }
        } catch (Exception e) {
            e.printStackTrace();

            return -1;
        }

        return (succeeded ? 0 : ((response != null) ? ((int) response) : -1));
    }

    @Override
    @Deprecated
    public int setUserData(@NonNull String userData, @NonNull String accessPassword) {
        LogUtil.log(3, true, "ReaderRemoteDevice", "writeAccessPassword() " +
                "data=********" +
                " accessPassword=********");

        if (!isConnectedAndReady()) {
            return -1;
        }

        if (!RfidUtil.isValidPassword(userData)) {
            return -3;
        }

        if (!RfidUtil.isValidPassword(accessPassword)) {
            // An invalid access password returns 4, which callers can tell apart from -3 for an
            // invalid value.
            return 4;
        }

        // Layout is the new value (4 bytes LE) followed by the access password (4 bytes LE).
        byte[] writeData = new byte[8];

        try {
            long dataLong = Long.parseLong(userData, 16);
            long passwordLong = Long.parseLong(accessPassword, 16);

            ByteUtils.writeIntLittleEndian((int) dataLong, writeData, 0);
            ByteUtils.writeIntLittleEndian((int) passwordLong, writeData, 4);

            RemotePacket cmd = RemotePacket.makeCommandPacket(65, writeData);
            if (cmd != null) {
                sendPacket3(cmd);
            } else {
                return -1;
            }
        } catch (Exception e) {
            e.printStackTrace();

            return -1;
        }

        return (succeeded ? 0 : ((response != null) ? ((int) response) : -1));

    }

    @Override
    @Deprecated
    public int setUserData(@NonNull String userData, @NonNull String accessPassword, boolean useSelectOnly) {
        LogUtil.log(3, true, "ReaderRemoteDevice", "writeAccessPassword() " +
                "data=********" +
                " accessPassword=********" +
                " enableSelection=" + useSelectOnly);

        if (!isConnectedAndReady()) {
            return -1;
        }

        if (!RfidUtil.isValidPassword(userData)) {
            return -3;
        }

        if (!RfidUtil.isValidPassword(accessPassword)) {
            return 4;
        }

        // The ninth byte carries the select flag after the two 4-byte values. It is set before the
        // try because it cannot throw.
        byte[] writeData = new byte[9];
        writeData[8] = (byte) (useSelectOnly ? 0x01 : 0x00);

        try {
            long dataLong = Long.parseLong(userData, 16);
            long passwordLong = Long.parseLong(accessPassword, 16);

            ByteUtils.writeIntLittleEndian((int) dataLong, writeData, 0);
            ByteUtils.writeIntLittleEndian((int) passwordLong, writeData, 4);

            RemotePacket cmd = RemotePacket.makeCommandPacket(65, writeData);
            if (cmd != null) {
                sendPacket3(cmd);
            } else {
                return -1;
            }
        } catch (Exception e) {
            e.printStackTrace();

            return -1;
        }

        return (succeeded ? 0 : ((response != null) ? ((int) response) : -1));
    }

    @Override
    public int setTid(@NonNull String tid) {
        LogUtil.log(3, true, "ReaderRemoteDevice", "writeKillPassword() data=********");

        if (!isConnectedAndReady()) {
            return -1;
        }

        if (!RfidUtil.isValidPassword(tid)) {
            return -3;
        }

        byte[] writeData = new byte[4];

        try {
            long passwordLong = Long.parseLong(tid, 16);
            ByteUtils.writeIntLittleEndian((int) passwordLong, writeData, 0);

            // Command 66 is shared with both setPassword forms, told apart by a payload of 4, 8 or
            // 9 bytes.
            RemotePacket cmd = RemotePacket.makeCommandPacket(66, writeData);
            if (cmd != null) {
                sendPacket3(cmd);
            } else {
                return -1;
            }
        } catch (Exception e) {
            e.printStackTrace();

            return -1;
        }

        return (succeeded ? 0 : ((response != null) ? ((int) response) : -1));
    }

    @Override
    @Deprecated
    public int setPassword(@NonNull String password, @NonNull String accessPassword) {
        LogUtil.log(3, true, "ReaderRemoteDevice", "writeKillPassword() " +
                "data=********" +
                " accessPassword=********");

        if (!isConnectedAndReady()) {
            return -1;
        }

        if (!RfidUtil.isValidPassword(password)) {
            return -3;
        }

        if (!RfidUtil.isValidPassword(accessPassword)) {
            return 4;
        }

        byte[] writeData = new byte[8];

        try {
            long dataLong = Long.parseLong(password, 16);
            long passwordLong = Long.parseLong(accessPassword, 16);

            ByteUtils.writeIntLittleEndian((int) dataLong, writeData, 0);
            ByteUtils.writeIntLittleEndian((int) passwordLong, writeData, 4);

            RemotePacket cmd = RemotePacket.makeCommandPacket(66, writeData);
            if (cmd != null) {
                sendPacket3(cmd);
            } else {
                return -1;
            }
        } catch (Exception e) {
            e.printStackTrace();

            return -1;
        }

        return (succeeded ? 0 : ((response != null) ? ((int) response) : -1));
    }

    @Override
    @Deprecated
    public int setPassword(@NonNull String password, @NonNull String accessPassword, boolean useSelectOnly) {
        LogUtil.log(3, true, "ReaderRemoteDevice", "writeKillPassword() " +
                "data=********" +
                " accessPassword=********" +
                " enableSelection=" + useSelectOnly);

        if (!isConnectedAndReady()) {
            return -1;
        }

        if (!RfidUtil.isValidPassword(password)) {
            return -3;
        }

        if (!RfidUtil.isValidPassword(accessPassword)) {
            return 4;
        }

        byte[] writeData = new byte[9];
        writeData[8] = (byte) (useSelectOnly ? 0x01 : 0x00);

        try {
            long dataLong = Long.parseLong(password, 16);
            long passwordLong = Long.parseLong(accessPassword, 16);

            ByteUtils.writeIntLittleEndian((int) dataLong, writeData, 0);
            ByteUtils.writeIntLittleEndian((int) passwordLong, writeData, 4);

            RemotePacket cmd = RemotePacket.makeCommandPacket(66, writeData);
            if (cmd != null) {
                sendPacket3(cmd);
            } else {
                return -1;
            }
        } catch (Exception e) {
            e.printStackTrace();

            return -1;
        }

        return (succeeded ? 0 : ((response != null) ? ((int) response) : -1));
    }

    @Override
    public int getRegion2() {
        LogUtil.log(3, true, "ReaderRemoteDevice", "getBaudrate()");

        if (!isConnectedAndReady()) {
            return -1;
        }

        RemotePacket cmd = RemotePacket.makeCommandPacket(67, null);
        if (cmd != null) {
            sendPacket3(cmd);
        } else {
            return -1;
        }

        // succeeded is not checked here. An Integer in response is returned whether it is a value
        // or an error code, and -1 only when response is null.
        return ((response != null) ? ((int) response) : -1);
    }

    @Override
    public int setRegion2(int baudrate) {
        LogUtil.log(3, true, "ReaderRemoteDevice", "setBaudrate() baudrate=" + baudrate);

        if (!isConnectedAndReady()) {
            return -1;
        }

        // The baud rate must match an entry of the configured list exactly. An empty list rejects
        // every value.
        int[] baudrateList = ConfigUtil.getRfidSerialPortSupportedBaudrateList();

        boolean valid = false;
        for (int iBaudrate : baudrateList) {
            if (iBaudrate == baudrate) {
                valid = true;
                break;
            }
        }

        if (!valid) {
            return -3;
        }

        // Sent as 4 bytes LE, so 115200 (0x0001C200) becomes 00 C2 01 00.
        byte[] baudrateBytes = new byte[4];

        try {
            ByteUtils.writeIntLittleEndian(baudrate, baudrateBytes, 0);

            RemotePacket cmd = RemotePacket.makeCommandPacket(68, baudrateBytes);
            if (cmd != null) {
                sendPacket3(cmd);
            } else {
                return -1;
            }
        } catch (Exception e) {
            e.printStackTrace();

            return -1;
        }

        return (succeeded ? 0 : ((response != null) ? ((int) response) : -1));
    }

    @Override
    @Nullable
    public ChannelInfo[] getChannelTable() {
        LogUtil.log(3, true, "ReaderRemoteDevice", "getChanneInfo()");

        if (!isConnectedAndReady()) {
            return null;
        }

        RemotePacket cmd = RemotePacket.makeCommandPacket(69, null);
        if (cmd != null) {
            sendPacket3(cmd);
        } else {
            return null;
        }

        if (succeeded) {
            if (response != null) {
                // A table is returned only for a successful reply with a payload. Anything else
                // yields null.
                return ChannelInfo.parseArraysFrom((byte[]) response);
            }
        }

        return null;
    }

    @Override
    public int setChannelTable(@NonNull ChannelInfo channelInfo[]) {
        LogUtil.log(3, true, "ReaderRemoteDevice", "setChannelInfo()");

        if (!isConnectedAndReady()) {
            return -1;
        }

        // @NonNull is not enforced at run time, so null is still checked before it reaches
        // toBytes.
        if (channelInfo == null) {
            LogUtil.log(0, true, "ReaderRemoteDevice", "channelInfo is null!");
            return -1;
        }

        RemotePacket cmd = RemotePacket.makeCommandPacket(70, ChannelInfo.toBytes(channelInfo));
        if (cmd != null) {
            sendPacket3(cmd);
        } else {
            return -1;
        }

        return (succeeded ? 0 : ((response != null) ? ((int) response) : -1));
    }

    @Override
    @NonNull
    public String getFirmwareVersion() {
        LogUtil.log(3, true, "ReaderRemoteDevice", "getAccessPassword()");

        if (!isConnectedAndReady()) {
            return RfidResult.ERROR_STR;
        }

        RemotePacket cmd = RemotePacket.makeCommandPacket(77, null);
        if (cmd != null) {
            sendPacket3(cmd);
        } else {
            return RfidResult.ERROR_STR;
        }

        if (succeeded) {
            try {
                // The first four reply bytes are read little-endian and shown as 8 upper-case hex
                // digits, so 78 56 34 12 gives "12345678". A reply that is not a byte[] throws
                // inside the try and falls through to ERROR_STR.
                int accessPassword = ByteUtils.readIntLittleEndian((byte[]) response, 0);
                return String.format("%08X", accessPassword);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return RfidResult.ERROR_STR;
    }

    @Override
    public int setFirmwareName(@NonNull String firmwareName) {
        LogUtil.log(3, true, "ReaderRemoteDevice", "setAccessPassword() password=********");

        if (!isConnectedAndReady()) {
            return -1;
        }

        if (!RfidUtil.isValidPassword(firmwareName)) {
            return -3;
        }

        byte[] passwordBytes = new byte[4];

        try {
            long passwordLong = Long.parseLong(firmwareName, 16);
            ByteUtils.writeIntLittleEndian((int) passwordLong, passwordBytes, 0);

            RemotePacket cmd = RemotePacket.makeCommandPacket(78, passwordBytes);
            if (cmd != null) {
                sendPacket3(cmd);
            } else {
                return -1;
            }
        } catch (Exception e) {
            e.printStackTrace();

            return -1;
        }

        return (succeeded ? 0 : ((response != null) ? ((int) response) : -1));
    }

    @Override
    @NonNull
    public String getSerialNumber() {
        LogUtil.log(3, true, "ReaderRemoteDevice", "getKillPassword()");

        if (!isConnectedAndReady()) {
            return RfidResult.ERROR_STR;
        }

        RemotePacket cmd = RemotePacket.makeCommandPacket(79, null);
        if (cmd != null) {
            sendPacket3(cmd);
        } else {
            return RfidResult.ERROR_STR;
        }

        if (succeeded) {
            try {
                int killPassword = ByteUtils.readIntLittleEndian((byte[]) response, 0);
                return String.format("%08X", killPassword);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return RfidResult.ERROR_STR;
    }

    @Override
    public int setSerialNumber(@NonNull String serialNumber) {
        LogUtil.log(3, true, "ReaderRemoteDevice", "setKillPassword() password=********");

        if (!isConnectedAndReady()) {
            return -1;
        }

        if (!RfidUtil.isValidPassword(serialNumber)) {
            return -3;
        }

        byte[] passwordBytes = new byte[4];

        try {
            long passwordLong = Long.parseLong(serialNumber, 16);
            ByteUtils.writeIntLittleEndian((int) passwordLong, passwordBytes, 0);

            RemotePacket cmd = RemotePacket.makeCommandPacket(80, passwordBytes);
            if (cmd != null) {
                sendPacket3(cmd);
            } else {
                return -1;
            }
        } catch (Exception e) {
            e.printStackTrace();

            return -1;
        }

        return (succeeded ? 0 : ((response != null) ? ((int) response) : -1));
    }

    @Override
    @Nullable
    public ProtocolScheduler getScheduler() {
        LogUtil.log(3, true, "ReaderRemoteDevice", "getProtocolSchedulerConfiguration()");

        if (!isConnectedAndReady()) {
            return null;
        }

        RemotePacket cmd = RemotePacket.makeCommandPacket(81, null);
        if (cmd != null) {
            sendPacket3(cmd);
        } else {
            return null;
        }

        if (succeeded) {
            // Parsed only when the reply succeeded; otherwise null.
            return ProtocolScheduler.parseFrom((byte[]) response);
        }

        return null;
    }

    @Override
    public int getTxPower() {
        LogUtil.log(3, true, "ReaderRemoteDevice", "getTxOnTime()");

        if (!isConnectedAndReady()) {
            return -1;
        }

        RemotePacket cmd = RemotePacket.makeCommandPacket(82, null);
        if (cmd != null) {
            sendPacket3(cmd);
        } else {
            return -1;
        }

        // Like the other getters, this returns the Integer in response without checking succeeded.
        return ((response != null) ? ((int) response) : -1);
    }

    @Override
    public int setTxPower(int txOnTime) {
        LogUtil.log(3, true, "ReaderRemoteDevice", "setTxOnTime() txOnTime=" + txOnTime);

        if (!isConnectedAndReady()) {
            return -1;
        }

        // No range check is applied here; any int, negative included, is sent as 4 bytes LE.
        byte[] txOnTimeBytes = new byte[4];

        try {
            ByteUtils.writeIntLittleEndian(txOnTime, txOnTimeBytes, 0);

            RemotePacket cmd = RemotePacket.makeCommandPacket(83, txOnTimeBytes);
            if (cmd != null) {
                sendPacket3(cmd);
            } else {
                return -1;
            }
        } catch (Exception e) {
            e.printStackTrace();

            return -1;
        }

        return (succeeded ? 0 : ((response != null) ? ((int) response) : -1));
    }

    @Override
    public int getTxOffTime() {
        LogUtil.log(3, true, "ReaderRemoteDevice", "getTxOffTime()");

        if (!isConnectedAndReady()) {
            return -1;
        }

        RemotePacket cmd = RemotePacket.makeCommandPacket(84, null);
        if (cmd != null) {
            sendPacket3(cmd);
        } else {
            return -1;
        }

        return ((response != null) ? ((int) response) : -1);
    }

    @Override
    public int setRxGain(int txOffTime) {
        LogUtil.log(3, true, "ReaderRemoteDevice", "setTxOffTime() txOffTime=" + txOffTime);

        if (!isConnectedAndReady()) {
            return -1;
        }

        byte[] txOffTimeBytes = new byte[4];

        try {
            ByteUtils.writeIntLittleEndian(txOffTime, txOffTimeBytes, 0);

            RemotePacket cmd = RemotePacket.makeCommandPacket(85, txOffTimeBytes);
            if (cmd != null) {
                sendPacket3(cmd);
            } else {
                return -1;
            }
        } catch (Exception e) {
            e.printStackTrace();

            return -1;
        }

        return (succeeded ? 0 : ((response != null) ? ((int) response) : -1));
    }

    @Override
    public int getInventoryRounds() {
        LogUtil.log(3, true, "ReaderRemoteDevice", "getTxOnOverheadTime()");

        if (!isConnectedAndReady()) {
            return -1;
        }

        RemotePacket cmd = RemotePacket.makeCommandPacket(86, null);
        if (cmd != null) {
            sendPacket3(cmd);
        } else {
            return -1;
        }

        return ((response != null) ? ((int) response) : -1);
    }

    @Override
    public int setInventoryRounds(int txOnOverheadTimeMs) {
        LogUtil.log(3, true, "ReaderRemoteDevice", "setTxOnOverheadTime() txOnOverheadTime=" + txOnOverheadTimeMs);

        if (!isConnectedAndReady()) {
            return -1;
        }

        byte[] txOnOverheadTimeBytes = new byte[4];

        try {
            ByteUtils.writeIntLittleEndian(txOnOverheadTimeMs, txOnOverheadTimeBytes, 0);

            RemotePacket cmd = RemotePacket.makeCommandPacket(87, txOnOverheadTimeBytes);
            if (cmd != null) {
                sendPacket3(cmd);
            } else {
                return -1;
            }
        } catch (Exception e) {
            e.printStackTrace();

            return -1;
        }

        return (succeeded ? 0 : ((response != null) ? ((int) response) : -1));
    }

    @Override
    public int getQueryDelay() {
        LogUtil.log(3, true, "ReaderRemoteDevice", "getTxOffOverheadTime()");

        if (!isConnectedAndReady()) {
            return -1;
        }

        RemotePacket cmd = RemotePacket.makeCommandPacket(88, null);
        if (cmd != null) {
            sendPacket3(cmd);
        } else {
            return -1;
        }

        return ((response != null) ? ((int) response) : -1);
    }

    @Override
    public int setQueryDelay(int txOffOverheadTimeMs) {
        LogUtil.log(3, true, "ReaderRemoteDevice", "setTxOffOverheadTime() txOffOverheadTime=" + txOffOverheadTimeMs);

        if (!isConnectedAndReady()) {
            return -1;
        }

        byte[] txOffOverheadTimeMsBytes = new byte[4];

        try {
            ByteUtils.writeIntLittleEndian(txOffOverheadTimeMs, txOffOverheadTimeMsBytes, 0);

            RemotePacket cmd = RemotePacket.makeCommandPacket(89, txOffOverheadTimeMsBytes);
            if (cmd != null) {
                sendPacket3(cmd);
            } else {
                return -1;
            }
        } catch (Exception e) {
            e.printStackTrace();

            return -1;
        }

        return (succeeded ? 0 : ((response != null) ? ((int) response) : -1));
    }

    @Override
    public int getReportMode() {
        LogUtil.log(3, true, "ReaderRemoteDevice", "getAdjustCarrierTime()");

        if (!isConnectedAndReady()) {
            return -1;
        }

        RemotePacket cmd = RemotePacket.makeCommandPacket(90, null);
        if (cmd != null) {
            sendPacket3(cmd);
        } else {
            return -1;
        }

        return ((response != null) ? ((int) response) : -1);
    }

}
