package com.jaldetor.lib.rfid.remote;

import android.os.Handler;
import android.support.annotation.NonNull;

import com.jaldetor.lib.remote.codec.ByteUtils;
import com.jaldetor.lib.remote.thread.RemoteController;
import com.jaldetor.lib.remote.type.RemoteCallback;
import com.jaldetor.lib.remote.type.RemotePacket;
import com.jaldetor.lib.rfid.type.RfidResult;
import com.jaldetor.lib.rfid.util.RfidUtil;
import com.jaldetor.lib.util.LogUtil;

import java.io.File;
import java.io.FileInputStream;

/**
 * Remote reader that sends each command as a RemotePacket through sendPacket and reads the outcome
 * from the succeeded and response fields afterwards. Return codes used throughout: -1 when not
 * connected and ready, when no packet could be built, or on an exception; -3 for an out-of-range
 * argument; -101 when the remote protocol version is too low.
 */
public class ReaderRemoteDevice extends RfidReader implements Handler.Callback, RemoteCallback {
    private Handler handler;

    private RemoteController remoteController;

    /**
     * Every method reads these two fields right after sendPacket returns. A setter reports 0 when
     * succeeded is true; otherwise it returns response as an Integer code, or -1 when response is
     * null.
     */
    private boolean succeeded = false;
    private Object response = null;

    @Override

    public int setRetryCount(int dwell) {
        LogUtil.log(3, true, "ReaderRemoteDevice", "setDwellTime() dwell=" + dwell);

        if (!isConnectedAndReady()) {
            return -1;
        }

        // Accepts 0 to 400 inclusive, so the value always fits the signed 16-bit field written
        // below.
        if (dwell > 400 || dwell < 0) {
            LogUtil.log(0, true, "ReaderRemoteDevice", "Range: RFID.Dwell.MIN_DWELL ~ RFID.Dwell.MAX_DWELL");
            return -3;
        }

        try {
            // Two-byte little-endian payload, so 300 (0x012C) goes out as 0x2C, 0x01.
            byte[] param = new byte[2];
            ByteUtils.writeShortLittleEndian((short) dwell, param, 0);

            // Same command 51 as setRange. That method adds a third byte, so the payload length
            // tells the two forms apart.
            RemotePacket packet = RemotePacket.makeCommandPacket(51, param);
            if (packet == null) {
                return -1;
            }

            sendPacket(packet);

            return (response != null) ? (Integer) response : -1;
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    @Override

    public int setRange(int id, int port) {
        LogUtil.log(3, true, "ReaderRemoteDevice", "setDwellTime() port=" + " dwell=" + port);

        if (!isConnectedAndReady()) {
            return -1;
        }

        // The per-id form needs protocol version 4 or higher. Older remotes get -101 before any
        // range check.
        if (remoteController.getProtocolVersion() < 4) {
            return -101;
        }

        // The id must be 0 to 7 because it travels in a single byte.
        if (id < 0 || id > 7) {
            LogUtil.log(0, true, "ReaderRemoteDevice", "Invalid antenna port number!");
            return -3;
        }

        if (port > 400 || port < 0) {
            LogUtil.log(0, true, "ReaderRemoteDevice", "Range: RFID.Dwell.MIN_DWELL ~ RFID.Dwell.MAX_DWELL");
            return -3;
        }

        try {
            // Payload layout: bytes 0-1 hold the value in little-endian order and byte 2 holds the
            // id. The short write covers only bytes 0 and 1, so writing param[2] first is not
            // overwritten. For example, id 2 with value 300 gives 0x2C, 0x01, 0x02.
            byte[] param = new byte[3];
            param[2] = (byte) id;
            ByteUtils.writeShortLittleEndian((short) port, param, 0);

            RemotePacket packet = RemotePacket.makeCommandPacket(51, param);
            if (packet == null) {
                return -1;
            }

            sendPacket(packet);

            return (response != null) ? (Integer) response : -1;
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    @Override
    @NonNull
    public String getVersion() {
        LogUtil.log(3, true, "ReaderRemoteDevice", "getRFIDVersion()");

        if (!isConnectedAndReady()) {
            return RfidResult.ERROR_STR;
        }

        RemotePacket packet = RemotePacket.makeCommandPacket(52, null);
        if (packet == null) {
            return RfidResult.ERROR_STR;
        }

        sendPacket(packet);

        // The reply bytes become a String through the platform default charset. A failed exchange
        // or a missing payload both yield RfidResult.ERROR_STR, never null.
        return (succeeded) ? ((response != null) ? new String((byte[]) response) : RfidResult.ERROR_STR) : RfidResult.ERROR_STR;
    }

    @Override

    public int setName(@NonNull String filepath) {
        // Streams the file in two phases under command 53. First a 4-byte little-endian total
        // length, then the content in 64-byte packets. If the header is refused, no content is
        // sent.
        LogUtil.log(3, true, "ReaderRemoteDevice", "updateRFIDFirmware() filePath=" + filepath);

        if (!isConnectedAndReady()) {
            return -1;
        }

        if (filepath == null) {
            return -3;
        }

        try {
            File file = new File(filepath);
            if (!file.exists()) {
                return -3;
            }

            FileInputStream fis = new FileInputStream(file);
            // The long file length is narrowed to int, and this count drives the loop below.
            int remained = (int) file.length();

            byte[] buffer = new byte[4];
            ByteUtils.writeIntLittleEndian(remained, buffer, 0);

            RemotePacket packet = RemotePacket.makeCommandPacket(53, buffer);
            if (packet == null) {
                return -1;
            }

            sendPacket(packet);

            if (!succeeded) {
                return (response != null) ? (Integer) response : -1;
            }

            while (remained > 0) {
                // Each packet always carries the full 64 bytes, even when fewer were read. The
                // last one is zero-padded: a 150-byte file sends 64, 64 and then 22 real bytes
                // followed by 42 zeros.
                byte[] chunk = new byte[64];
                int read = fis.read(chunk);
                // Stops only when a read returns exactly 0 bytes. The normal exit is remained
                // reaching 0.
                if (read == 0) break;

                packet = RemotePacket.makeCommandPacket(53, chunk);
                if (packet == null) {
                    return -1;
                }
                sendPacket(packet);
                // The first refused chunk ends the transfer and returns the remote's code. No
                // further chunks are sent.
                if (!succeeded) {
                    fis.close();
                    return (response != null) ? (Integer) response : -1;
                }
                remained -= read;
            }
            fis.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return (succeeded) ? 0 : ((response != null) ? (Integer) response : -1);
    }

    @Override

    public int getWriteCount() {
        LogUtil.log(3, true, "ReaderRemoteDevice", "getInventorySelectionTarget()");

        if (!isConnectedAndReady()) {
            return -1;
        }

        RemotePacket packet = RemotePacket.makeCommandPacket(54, null);
        if (packet == null) {
            return -1;
        }

        sendPacket(packet);

        return (response != null) ? (Integer) response : -1;
    }

    @Override

    public int setWriteCount(int invSelectionTarget) {
        LogUtil.log(3, true, "ReaderRemoteDevice", "setInventorySelectionTarget() invSelectionTarget=" + invSelectionTarget);

        if (!isConnectedAndReady()) {
            return -1;
        }

        // Accepts 0, 1 or 2 and sends it as one byte with command 55.
        if (invSelectionTarget < 0 || invSelectionTarget > 2) {
            LogUtil.log(0, true, "ReaderRemoteDevice", "Invalid inventory selection target value.");
            return -3;
        }


        byte[] buffer = new byte[1];
        buffer[0] = (byte) (invSelectionTarget);

        RemotePacket packet = RemotePacket.makeCommandPacket(55, buffer);
        if (packet == null) {
            return -1;
        }

        sendPacket(packet);

        return (succeeded) ? 0 : ((response != null) ? (Integer) response : -1);
    }

    @Override

    public int getLockCount() {
        LogUtil.log(3, true, "ReaderRemoteDevice", "getInventorySessionTarget()");

        if (!isConnectedAndReady()) {
            return -1;
        }

        RemotePacket packet = RemotePacket.makeCommandPacket(56, null);
        if (packet == null) {
            return -1;
        }

        sendPacket(packet);

        return (response != null) ? (Integer) response : -1;
    }

    @Override

    public int setLockCount(int invSessionTarget) {
        LogUtil.log(3, true, "ReaderRemoteDevice", "setInventorySessionTarget() invSessionTarget=" + invSessionTarget);

        if (!isConnectedAndReady()) {
            return -1;
        }

        // Only 0 and 1 are accepted, sent as one byte with command 57.
        if (invSessionTarget > 1 || invSessionTarget < 0) {
            LogUtil.log(0, true, "ReaderRemoteDevice", "Invalid inventory session target value.");
            return -3;
        }

        byte[] buffer = new byte[1];
        buffer[0] = (byte) (invSessionTarget);

        RemotePacket packet = RemotePacket.makeCommandPacket(57, buffer);
        if (packet == null) {
            return -1;
        }

        sendPacket(packet);

        return (succeeded) ? 0 : ((response != null) ? (Integer) response : -1);
    }

    @Override

    public int getKillCount() {
        LogUtil.log(3, true, "ReaderRemoteDevice", "getInventoryRssiReportState()");

        if (!isConnectedAndReady()) {
            return -1;
        }

        RemotePacket packet = RemotePacket.makeCommandPacket(40, null);
        if (packet == null) {
            return -1;
        }

        sendPacket(packet);

        return (response != null) ? (Integer) response : -1;
    }

    @Override

    public int setKillCount(int state) {
        LogUtil.log(3, true, "ReaderRemoteDevice", "setInventoryRssiReportState() state=" + state);

        if (!isConnectedAndReady()) {
            return -1;
        }

        // On/off switch: only 0 or 1 is sent, as one byte.
        if (state > 1 || state < 0) {
            LogUtil.log(0, true, "ReaderRemoteDevice", "Range: RFID.ON or RFID.OFF");
            return -3;
        }

        byte[] buffer = new byte[1];
        buffer[0] = (byte) (state);

        RemotePacket packet = RemotePacket.makeCommandPacket(41, buffer);
        if (packet == null) {
            return -1;
        }

        sendPacket(packet);

        return (succeeded) ? 0 : ((response != null) ? (Integer) response : -1);
    }

    @Override

    public int getBlockCount() {
        LogUtil.log(3, true, "ReaderRemoteDevice", "getInventoryPhaseReportState()");

        if (!isConnectedAndReady()) {
            return -1;
        }

        RemotePacket packet = RemotePacket.makeCommandPacket(113, null);
        if (packet == null) {
            return -1;
        }

        sendPacket(packet);

        return (response != null) ? (Integer) response : -1;
    }

    @Override

    public int setBlockCount(int state) {
        LogUtil.log(3, true, "ReaderRemoteDevice", "setInventoryPhaseReportState() state=" + state);

        if (!isConnectedAndReady()) {
            return -1;
        }

        if (state > 1 || state < 0) {
            LogUtil.log(0, true, "ReaderRemoteDevice", "Range: RFID.ON or RFID.OFF");
            return -3;
        }

        byte[] buffer = new byte[1];
        buffer[0] = (byte) (state);

        RemotePacket packet = RemotePacket.makeCommandPacket(114, buffer);
        if (packet == null) {
            return -1;
        }

        sendPacket(packet);

        return (succeeded) ? 0 : ((response != null) ? (Integer) response : -1);
    }

    @Override

    public int getBlockSize() {
        LogUtil.log(3, true, "ReaderRemoteDevice", "getInventoryFastIdReportState()");

        if (!isConnectedAndReady()) {
            return -1;
        }

        RemotePacket packet = RemotePacket.makeCommandPacket(115, null);
        if (packet == null) {
            return -1;
        }

        sendPacket(packet);

        return (response != null) ? (Integer) response : -1;
    }

    @Override

    public int setBlockSize(int state) {
        LogUtil.log(3, true, "ReaderRemoteDevice", "setInventoryFastIdReportState() state=" + state);

        if (!isConnectedAndReady()) {
            return -1;
        }

        if (state > 1 || state < 0) {
            LogUtil.log(0, true, "ReaderRemoteDevice", "Range: RFID.ON or RFID.OFF");
            return -3;
        }

        byte[] buffer = new byte[1];
        buffer[0] = (byte) (state);

        RemotePacket packet = RemotePacket.makeCommandPacket(116, buffer);
        if (packet == null) {
            return -1;
        }

        sendPacket(packet);

        return (succeeded) ? 0 : ((response != null) ? (Integer) response : -1);
    }

    @Override

    public int getOffset() {
        LogUtil.log(3, true, "ReaderRemoteDevice", "getInventoryChannelReportState()");

        if (!isConnectedAndReady()) {
            return -1;
        }

        RemotePacket packet = RemotePacket.makeCommandPacket(117, null);
        if (packet == null) {
            return -1;
        }

        sendPacket(packet);

        return (response != null) ? (Integer) response : -1;
    }

    @Override

    public int setOffset(int state) {
        LogUtil.log(3, true, "ReaderRemoteDevice", "setInventoryChannelReportState() state=" + state);

        if (!isConnectedAndReady()) {
            return -1;
        }

        if (state > 1 || state < 0) {
            LogUtil.log(0, true, "ReaderRemoteDevice", "Range: RFID.ON or RFID.OFF");
            return -3;
        }

        byte[] buffer = new byte[1];
        buffer[0] = (byte) (state);

        RemotePacket packet = RemotePacket.makeCommandPacket(118, buffer);
        if (packet == null) {
            return -1;
        }

        sendPacket(packet);

        return (succeeded) ? 0 : ((response != null) ? (Integer) response : -1);
    }

    @Override

    public int getLength() {
        LogUtil.log(3, true, "ReaderRemoteDevice", "getInventoryPcReportState()");

        if (!isConnectedAndReady()) {
            return -1;
        }

        RemotePacket packet = RemotePacket.makeCommandPacket(129, null);
        if (packet == null) {
            return -1;
        }

        sendPacket(packet);

        return (response != null) ? (Integer) response : -1;
    }

    @Override

    public int setLength(int state) {
        LogUtil.log(3, true, "ReaderRemoteDevice", "setInventoryPcReportState() state=" + state);

        if (!isConnectedAndReady()) {
            return -1;
        }

        if (state > 1 || state < 0) {
            LogUtil.log(0, true, "ReaderRemoteDevice", "Range: RFID.ON or RFID.OFF");
            return -3;
        }

        byte[] buffer = new byte[1];
        buffer[0] = (byte) (state);

        RemotePacket packet = RemotePacket.makeCommandPacket(130, buffer);
        if (packet == null) {
            return -1;
        }

        sendPacket(packet);

        return (succeeded) ? 0 : ((response != null) ? (Integer) response : -1);
    }

    @Override

    public int getMask() {
        LogUtil.log(3, true, "ReaderRemoteDevice", "getInventoryAntennaPortReportState()");

        if (!isConnectedAndReady()) {
            return -1;
        }

        // The get and set pair for commands 163/164 both need protocol version 4 or higher.
        if (remoteController.getProtocolVersion() < 4) {
            return -101;
        }

        RemotePacket packet = RemotePacket.makeCommandPacket(163, null);
        if (packet == null) {
            return -1;
        }

        sendPacket(packet);

        return (response != null) ? (Integer) response : -1;
    }

    @Override

    public int setMask(int state) {
        LogUtil.log(3, true, "ReaderRemoteDevice", "setInventoryAntennaPortReportState() state=" + state);

        if (!isConnectedAndReady()) {
            return -1;
        }

        if (remoteController.getProtocolVersion() < 4) {
            return -101;
        }

        if (state > 1 || state < 0) {
            LogUtil.log(0, true, "ReaderRemoteDevice", "Range: RFID.ON or RFID.OFF");
            return -3;
        }

        byte[] buffer = new byte[1];
        buffer[0] = (byte) (state);

        RemotePacket packet = RemotePacket.makeCommandPacket(164, buffer);
        if (packet == null) {
            return -1;
        }

        sendPacket(packet);

        return (succeeded) ? 0 : ((response != null) ? (Integer) response : -1);
    }

    @Override

    public int getPattern() {
        LogUtil.log(3, true, "ReaderRemoteDevice", "getInventoryEpcFilterState()");

        if (!isConnectedAndReady()) {
            return -1;
        }

        RemotePacket packet = RemotePacket.makeCommandPacket(119, null);
        if (packet == null) {
            return -1;
        }

        sendPacket(packet);

        return (response != null) ? (Integer) response : -1;
    }

    @Override

    public int setPattern(int state) {
        LogUtil.log(3, true, "ReaderRemoteDevice", "setInventoryEpcFilterState() state=" + state);

        if (!isConnectedAndReady()) {
            return -1;
        }

        if (state > 1 || state < 0) {
            LogUtil.log(0, true, "ReaderRemoteDevice", "Range: RFID.ON or RFID.OFF");
            return -3;
        }

        byte[] buffer = new byte[1];
        buffer[0] = (byte) (state);

        RemotePacket packet = RemotePacket.makeCommandPacket(120, buffer);
        if (packet == null) {
            return -1;
        }

        sendPacket(packet);

        return (succeeded) ? 0 : ((response != null) ? (Integer) response : -1);
    }

    @Override

    public int getAction() {
        LogUtil.log(3, true, "ReaderRemoteDevice", "getInventoryMode()");

        if (!isConnectedAndReady()) {
            return -1;
        }

        RemotePacket packet = RemotePacket.makeCommandPacket(127, null);
        if (packet == null) {
            return -1;
        }

        sendPacket(packet);

        return (response != null) ? (Integer) response : -1;
    }

    @Override

    public int setAction(int mode) {
        LogUtil.log(3, true, "ReaderRemoteDevice", "setInventoryMode() mode=" + mode);

        if (!isConnectedAndReady()) {
            return -1;
        }

        if (mode > 1 || mode < 0) {
            LogUtil.log(0, true, "ReaderRemoteDevice", "Range: RFID.InventoryMode.MULTI or RFID.InventoryMode.SINGLE");
            return -3;
        }

        byte[] buffer = new byte[1];
        buffer[0] = (byte) (mode);

        RemotePacket packet = RemotePacket.makeCommandPacket(128, buffer);
        if (packet == null) {
            return -1;
        }

        sendPacket(packet);

        return (succeeded) ? 0 : ((response != null) ? (Integer) response : -1);
    }

    @Override

    public int getFlags() {
        LogUtil.log(3, true, "ReaderRemoteDevice", "startInventory()");

        if (!isConnectedAndReady()) {
            return -1;
        }

        // Command 21 with no payload. setFlags reuses command 21 with a one-byte flag payload.
        RemotePacket packet = RemotePacket.makeCommandPacket(21, null);
        if (packet == null) {
            return -1;
        }

        sendPacket(packet);

        return (succeeded) ? 0 : ((response != null) ? (Integer) response : -1);
    }

    @Override

    public int setFlags(boolean toggleBuffer, boolean autoReadMode, boolean dumpBufferAfterIdle) {
        LogUtil.log(3, true, "ReaderRemoteDevice", "startInventory() continuousMode=" + toggleBuffer
                + " enableSelection=" + autoReadMode + " includePc=" + dumpBufferAfterIdle);

        if (!isConnectedAndReady()) {
            return -1;
        }

        // Bit flags OR-ed into one byte: toggleBuffer is 0x04, autoReadMode is 0x02 and
        // dumpBufferAfterIdle is 0x01. All three true gives 0x07, and all false sends 0x00.
        byte[] buffer = new byte[1];

        if (toggleBuffer) {
            buffer[0] |= 0x04;
        }

        if (autoReadMode) {
            buffer[0] |= 0x02;
        }

        if (dumpBufferAfterIdle) {
            buffer[0] |= 0x01;
        }

        RemotePacket packet = RemotePacket.makeCommandPacket(21, buffer);
        if (packet == null) {
            return -1;
        }

        sendPacket(packet);

        return (succeeded) ? 0 : ((response != null) ? (Integer) response : -1);
    }

    @Override

    public int setFilter(int bank, int pool, @NonNull String desc, int ver) {
        LogUtil.log(3, true, "ReaderRemoteDevice", "blockWrite() bank=" + bank
                + " offset=" + pool + " data=" + desc + " mode=" + ver);

        if (!isConnectedAndReady()) {
            return -1;
        }

        // Version gates for this method: below 2 it is refused, from 3 the pool offset is 16-bit,
        // and from 5 the 128-character limit on desc no longer applies.
        int version = remoteController.getProtocolVersion();
        if (version < 2) {
            return -101;
        }

        if (!RfidUtil.isValidBank(bank)) {
            return -3;
        }

        boolean enable16bitOffset = version >= 3;
        // Without 16-bit support the offset must fit one byte (0 to 255). With it, the next check
        // caps the offset at 0xFFFF.
        if (pool < 0 || (pool > 0xFF && !enable16bitOffset)) {
            return -3;
        }

        if (pool > 0xFFFF) {
            return -3;
        }

        if (desc == null || desc.length() == 0) {
            return -3;
        }

        if (version < 5) {
            // The limit counts characters. The payload length below counts bytes from
            // desc.getBytes(), which can be larger for non-ASCII text.
            if (desc.length() > 128) {
                return -3;
            }
        }

        if (ver < 0 || ver > 2) {
            return -3;
        }

        byte[] bytes = desc.getBytes();
        // Header size is 3 bytes, or 4 with a 16-bit offset. The layout is bank, offset (1 or 2
        // bytes), ver, then the desc bytes.
        byte[] data = new byte[bytes.length + (enable16bitOffset ? 4 : 3)];
        data[0] = (byte) bank;

        try {
            if (enable16bitOffset) {
                // Little-endian offset in bytes 1-2, so a pool of 0x1234 becomes 0x34, 0x12.
                ByteUtils.writeShortLittleEndian((short) pool, data, 1);
                data[3] = (byte) ver;
            } else {
                data[1] = (byte) pool;
                data[2] = (byte) ver;
            }

            if (bytes.length > 0) {
                System.arraycopy(bytes, 0, data, (enable16bitOffset ? 4 : 3), bytes.length);
            }

            RemotePacket packet = RemotePacket.makeCommandPacket(134, data);
            if (packet == null) return -1;

            sendPacket(packet);

            return (succeeded) ? 0 : ((response != null) ? (Integer) response : -1);
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    @Override
    @Deprecated

    public int setFilter(int bank, int pool, @NonNull String desc, int ver, @NonNull String magnitude) {
        LogUtil.log(3, true, "ReaderRemoteDevice", "blockWrite() bank=" + bank
                + " offset=" + pool + " data=" + desc
                + " accessPassword=" + magnitude);

        if (!isConnectedAndReady()) {
            return -1;
        }

        if (!RfidUtil.isValidBank(bank)) {
            return -3;
        }

        // This overload has no version-2 check. It reads the protocol version again for the
        // 128-character limit.
        boolean enable16bitOffset = remoteController.getProtocolVersion() >= 3;
        if (pool < 0 || (pool > 0xFF && !enable16bitOffset)) {
            return -3;
        }

        if (pool > 0xFFFF) {
            return -3;
        }

        if (desc == null || desc.length() == 0) {
            return -3;
        }

        if (remoteController.getProtocolVersion() < 5) {
            if (desc.length() > 128) {
                return -3;
            }
        }

        if (ver < 0 || ver > 2) {
            return -3;
        }

        if (!RfidUtil.isValidPassword(magnitude)) {
            return -3;
        }

        byte[] bytes = desc.getBytes();
        // The header grows by a 4-byte password that sits after ver and before the desc bytes.
        // Layout: bank, offset (1 or 2 bytes), ver, password, desc.
        byte[] data = new byte[bytes.length + (enable16bitOffset ? 8 : 7)];
        data[0] = (byte) bank;

        try {
            if (enable16bitOffset) {
                ByteUtils.writeShortLittleEndian((short) pool, data, 1);
                data[3] = (byte) ver;
            } else {
                data[1] = (byte) pool;
                data[2] = (byte) ver;
            }

            if (bytes.length > 0) {
                System.arraycopy(bytes, 0, data, (enable16bitOffset ? 8 : 7), bytes.length);
            }

            // The password is parsed as hex into a long and then narrowed to int, so the full
            // 32-bit range fits. For example, "FFFFFFFF" parses to 4294967295, becomes -1 as an
            // int and is written as FF FF FF FF.
            int password = (int) Long.parseLong(magnitude, 16);
            ByteUtils.writeIntLittleEndian(password, data, (enable16bitOffset ? 4 : 3));

            // Command 58, unlike the 134 used by the overload without a password.
            RemotePacket packet = RemotePacket.makeCommandPacket(58, data);
            if (packet == null) return -1;

            sendPacket(packet);

            return (succeeded) ? 0 : ((response != null) ? (Integer) response : -1);
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    @Override
    @Deprecated

    public int setFilter(int bank, int pool, @NonNull String desc, int ver, @NonNull String magnitude, boolean errorMasking) {
        LogUtil.log(3, true, "ReaderRemoteDevice", "blockWrite() bank=" + bank
                + " offset=" + pool + " data=" + desc
                + " accessPassword=" + magnitude + " enableSelection=" + errorMasking);

        if (!isConnectedAndReady()) {
            return -1;
        }

        if (!RfidUtil.isValidBank(bank)) {
            return -3;
        }

        boolean enable16bitOffset = remoteController.getProtocolVersion() >= 3;
        if (pool < 0 || (pool > 0xFF && !enable16bitOffset)) {
            return -3;
        }

        if (pool > 0xFFFF) {
            return -3;
        }

        if (desc == null || desc.length() == 0) {
            return -3;
        }

        if (remoteController.getProtocolVersion() < 5) {
            if (desc.length() > 128) {
                return -3;
            }
        }

        if (ver < 0 || ver > 2) {
            return -3;
        }

        if (!RfidUtil.isValidPassword(magnitude)) {
            return -3;
        }

        byte[] bytes = desc.getBytes();
        // One more header byte than the 5-argument form: the errorMasking flag follows the 4-byte
        // password. Layout: bank, offset (1 or 2 bytes), ver, password, flag, desc.
        byte[] data = new byte[bytes.length + (enable16bitOffset ? 9 : 8)];
        data[0] = (byte) bank;

        try {
            if (enable16bitOffset) {
                ByteUtils.writeShortLittleEndian((short) pool, data, 1);
                data[3] = (byte) ver;
                // The flag goes at index 8 (or 7 without a 16-bit offset). The password written
                // later fills only indexes 4-7 (or 3-6), so this byte is not overwritten.
                data[8] = (byte) (errorMasking ? 0x01 : 0x00);
            } else {
                data[1] = (byte) pool;
                data[2] = (byte) ver;
                data[7] = (byte) (errorMasking ? 0x01 : 0x00);
            }

            if (bytes.length > 0) {
                System.arraycopy(bytes, 0, data, (enable16bitOffset ? 9 : 8), bytes.length);
            }

            int password = (int) Long.parseLong(magnitude, 16);
            ByteUtils.writeIntLittleEndian(password, data, (enable16bitOffset ? 4 : 3));

            RemotePacket packet = RemotePacket.makeCommandPacket(58, data);
            if (packet == null) return -1;

            sendPacket(packet);

            return (succeeded) ? 0 : ((response != null) ? (Integer) response : -1);
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }
}
