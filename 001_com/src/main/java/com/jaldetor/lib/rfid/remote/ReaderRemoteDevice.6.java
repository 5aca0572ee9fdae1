package com.jaldetor.lib.rfid.remote;

import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.jaldetor.lib.remote.codec.ByteUtils;
import com.jaldetor.lib.remote.thread.RemoteController;
import com.jaldetor.lib.remote.type.RemoteCallback;
import com.jaldetor.lib.remote.type.RemotePacket;
import com.jaldetor.lib.rfid.type.PriorChallenge;
import com.jaldetor.lib.rfid.type.RFID;
import com.jaldetor.lib.rfid.util.RfidUtil;
import com.jaldetor.lib.rfid.vendor.protocol.ParamCodec;
import com.jaldetor.lib.util.ArrayUtil;
import com.jaldetor.lib.util.LogUtil;

/**
 * Remote reader: each call is validated locally, encoded as a numbered command packet, and sent
 * through the remote controller. The outcome is read back from mFlag and mObj. Return codes used
 * throughout: -1 when the remote is not ready, the packet cannot be built, or an exception occurs;
 * -3 for an invalid argument; -101 when the controller's send count is too low.
 */
public class ReaderRemoteDevice extends RfidReader implements Handler.Callback, RemoteCallback {

    private RemoteController mRemoteController;
    private Handler mHandler;

    // Result of the last command: success flag and the value returned with the response
    private boolean mFlag = false;
    /**
     * Every command method reads mFlag and mObj straight after sendPacket3 returns, so they
     * describe the last command sent. All commands share this one pair.
     */
    private Object mObj = null;

    @Override
    public int setIndexedString(int bank, int start, @NonNull String newData, boolean changeTagMode) {
        LogUtil.log(Log.DEBUG, true, "ReaderRemoteDevice", "Fujitsu_burstWrite() bank=" + bank + " wordPtr=" + start + " data=" + newData + " enableSelection=" + changeTagMode);

        // When the remote is not ready, nothing is sent and -1 is returned.
        if (!isRemoteReady()) {
            return -1;
        }

        if (bank < 1 || bank > 3) {
            return -3;
        }

        if (start < 0 || start % 2 != 0) {
            return -3;    // negative value 또는 2의 배수가 아닌 경우
        }

        if (newData == null || newData.length() == 0 || newData.length() % 4 != 0) {
            return -3;    // NULL이거나 텍스트 길이가 0인 경우 또는 4의 배수가 아닌 경우
        }

        // The validation above counts characters, but the payload is the encoded bytes of the
        // string, so a non-ASCII character can make the byte count differ from the character
        // count.
        byte[] data = newData.getBytes();
        int dataLength = data.length;
        // Parameter layout: [0] bank, [1..4] start as a little-endian int, [5] tag-mode flag,
        // [6..] text bytes. For example, start=4 writes 04 00 00 00 at bytes 1 to 4.
        byte[] params = new byte[6 + dataLength];
        params[0] = (byte) bank;
        params[5] = (byte) ((changeTagMode) ? 0x01 : 0x00);
        if (dataLength > 0) {
            System.arraycopy(data, 0, params, 6, dataLength);
        }
        try {
            ByteUtils.writeIntLittleEndian(start, params, 1);
            RemotePacket packet = RemotePacket.makeCommandPacket(108, params);
            if (packet == null) {
                return -1;
            }

            sendPacket3(packet);

            // Shared result rule: 0 when the response flagged success; otherwise the int the
            // response carried (the device's error code); otherwise -1 when no value came back.
            return mFlag ? 0 : ((mObj != null) ? (int) mObj :  -1);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return -1;
    }

    @Override
    public int setTriple(int bank, int wordCount, int ptr) {
        LogUtil.log(Log.DEBUG, true, "ReaderRemoteDevice", "Fujitsu_burstErase() bank=" + bank + " wordPtr=" + wordCount + " count=" + ptr);

        if (!isRemoteReady()) {
            return -1;
        }

        if (bank < 1 || bank > 3) {
            return -3;
        }

        if (wordCount < 0 || wordCount % 2 != 0) {
            return -3;    // negative value 또는 2의 배수가 아닌 경우
        }

        if (ptr < 0 || ptr > 0xff || ptr % 2 != 0) {
            return -3;    // negative value 또는 2의 배수가 아닌 경우
        }

        // Layout: [0] bank, [1..4] wordCount little-endian, [5] ptr. The ptr check above keeps it
        // within 0..0xff, so one byte holds it without truncation.
        byte[] params = new byte[6];
        params[0] = (byte) bank;
        params[5] = (byte) ptr;
        try {
            ByteUtils.writeIntLittleEndian(wordCount, params, 1);
            RemotePacket packet = RemotePacket.makeCommandPacket(109, params);
            if (packet == null) {
                return -1;
            }

            sendPacket3(packet);

            return mFlag ? 0 : ((mObj != null) ? (int) mObj :  -1);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return -1;
    }

    @Override
    public int setTriple(int bank, int wordCount, int ptr, boolean changeTagMode) {
        LogUtil.log(Log.DEBUG, true, "ReaderRemoteDevice", "Fujitsu_burstErase() bank=" + bank + " wordPtr=" + wordCount + " count=" + ptr + " enableSelection=" + changeTagMode);

        if (!isRemoteReady()) {
            return -1;
        }

        if (bank < 1 || bank > 3) {
            return -3;
        }

        if (wordCount < 0 || wordCount % 2 != 0) {
            return -3;    // negative value 또는 2의 배수가 아닌 경우
        }

        if (ptr < 0 || ptr > 0xff || ptr % 2 != 0) {
            return -3;    // negative value 또는 2의 배수가 아닌 경우
        }

        // Same command 109 as the three-argument form, with one extra byte at [6] for the tag-mode
        // flag. The receiver tells the two apart only by parameter length.
        byte[] params = new byte[7];
        params[0] = (byte) bank;
        params[5] = (byte) ptr;
        params[6] = (byte) ((changeTagMode) ? 0x01 : 0x00);
        try {
            ByteUtils.writeIntLittleEndian(wordCount, params, 1);
            RemotePacket packet = RemotePacket.makeCommandPacket(109, params);
            if (packet == null) {
                return -1;
            }

            sendPacket3(packet);

            return mFlag ? 0 : ((mObj != null) ? (int) mObj :  -1);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return -1;
    }

    @Override
    public int setStrings2(int group, @NonNull String mask, @NonNull String read, @NonNull String pwd) {
        LogUtil.log(Log.DEBUG, true, "ReaderRemoteDevice", "Fujitsu_areaReadLock() areaGroupPtr=" + group + " mask=" + mask + " action=" + read + " password=****");

        if (!isRemoteReady()) {
            return -1;
        }

        // The group must be 0..15 and is sent as a single byte.
        if (group < 0 || group > 15) {
            return -3;
        }

        // The mask and action must each be exactly four characters, so together they form one
        // 32-bit word.
        if (mask == null || mask.length() != 4) {
            return -3;
        }

        if (read == null || read.length() != 4) {
            return -3;
        }

        if (!RfidUtil.isValidPassword(pwd)) {
            return -3;
        }

        int actionVal;
        try {
            // The mask and action strings are joined into eight hex digits and parsed as a long,
            // then cast to int so the bit pattern survives even when it exceeds the int range. For
            // example, "FFFF" + "0001" gives 0xFFFF0001, which becomes -65535 and is written
            // little-endian as 01 FF FF at bytes 1 to 3 plus FF at byte 4. A string that is not
            // hex returns -3 before anything is sent.
            actionVal = (int) Long.parseLong(mask + read, 16);
        } catch (Exception e) {
            return -3;
        }

        // Layout: [0] group, [1..4] action word little-endian, [5..8] password little-endian.
        byte[] params = new byte[9];
        try {
            params[0] = (byte) group;
            ByteUtils.writeIntLittleEndian(actionVal, params, 1);
            // The password has already passed isValidPassword. If parsing still throws, the catch
            // below returns -1 rather than -3.
            ByteUtils.writeIntLittleEndian((int) Long.parseLong(pwd, 16), params, 5);

            RemotePacket packet = RemotePacket.makeCommandPacket(110, params);
            if (packet == null) {
                return -1;
            }

            sendPacket3(packet);

            return mFlag ? 0 : ((mObj != null) ? (int) mObj :  -1);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return -1;
    }

    @Override
    public int setStrings2(int group, @NonNull String mask, @NonNull String read, @NonNull String pwd, boolean changeTagMode) {
        LogUtil.log(Log.DEBUG, true, "ReaderRemoteDevice", "Fujitsu_areaReadLock() areaGroupPtr=" + group + " mask=" + mask + " action=" + read + " password=****" +" enableSelection=" + changeTagMode);

        if (!isRemoteReady()) {
            return -1;
        }

        if (group < 0 || group > 15) {
            return -3;
        }

        if (mask == null || mask.length() != 4) {
            return -3;
        }

        if (read == null || read.length() != 4) {
            return -3;
        }

        if (!RfidUtil.isValidPassword(pwd)) {
            return -3;
        }

        int actionVal;
        try {
            actionVal = (int) Long.parseLong(mask + read, 16);
        } catch (Exception e) {
            return -3;
        }

        // Ten bytes: the nine-byte layout of the plain form plus the tag-mode flag at [9].
        byte[] params = new byte[10];
        try {
            params[0] = (byte) group;
            ByteUtils.writeIntLittleEndian(actionVal, params, 1);
            ByteUtils.writeIntLittleEndian((int) Long.parseLong(pwd, 16), params, 5);
            params[9] = (byte) ((changeTagMode) ? 0x01 : 0x00);

            RemotePacket packet = RemotePacket.makeCommandPacket(110, params);
            if (packet == null) {
                return -1;
            }

            sendPacket3(packet);

            return mFlag ? 0 : ((mObj != null) ? (int) mObj :  -1);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return -1;
    }

    @Override
    public int setStrings3(int group, @NonNull String mask, @NonNull String write, @NonNull String pwd) {
        LogUtil.log(Log.DEBUG, true, "ReaderRemoteDevice", "Fujitsu_areaWriteLock() areaGroupPtr=" + group + " mask=" + mask + " action=" + write + " password=****");

        if (!isRemoteReady()) {
            return -1;
        }

        if (group < 0 || group > 15) {
            return -3;
        }

        if (mask == null || mask.length() != 4) {
            return -3;
        }

        if (write == null || write.length() != 4) {
            return -3;
        }

        if (!RfidUtil.isValidPassword(pwd)) {
            return -3;
        }

        int actionVal;
        try {
            actionVal = (int) Long.parseLong(mask + write, 16);
        } catch (Exception e) {
            return -3;
        }

        byte[] params = new byte[9];
        try {
            params[0] = (byte) group;
            ByteUtils.writeIntLittleEndian(actionVal, params, 1);
            ByteUtils.writeIntLittleEndian((int) Long.parseLong(pwd, 16), params, 5);

            RemotePacket packet = RemotePacket.makeCommandPacket(111, params);
            if (packet == null) {
                return -1;
            }

            sendPacket3(packet);

            return mFlag ? 0 : ((mObj != null) ? (int) mObj :  -1);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return -1;
    }

    @Override
    public int setStrings3(int group, @NonNull String mask, @NonNull String write, @NonNull String pwd, boolean changeTagMode) {
        LogUtil.log(Log.DEBUG, true, "ReaderRemoteDevice", "Fujitsu_areaWriteLock() areaGroupPtr=" + group + " mask=" + mask + " action=" + write + " password=****" + " enableSelection=" + changeTagMode);

        if (!isRemoteReady()) {
            return -1;
        }

        if (group < 0 || group > 15) {
            return -3;
        }

        if (mask == null || mask.length() != 4) {
            return -3;
        }

        if (write == null || write.length() != 4) {
            return -3;
        }

        if (!RfidUtil.isValidPassword(pwd)) {
            return -3;
        }

        int actionVal;
        try {
            actionVal = (int) Long.parseLong(mask + write, 16);
        } catch (Exception e) {
            return -3;
        }

        // Ten bytes: the nine-byte write-lock layout plus the tag-mode flag at [9].
        byte[] params = new byte[10];
        try {
            params[0] = (byte) group;
            ByteUtils.writeIntLittleEndian(actionVal, params, 1);
            ByteUtils.writeIntLittleEndian((int) Long.parseLong(pwd, 16), params, 5);
            params[9] = (byte) ((changeTagMode) ? 0x01 : 0x00);

            RemotePacket packet = RemotePacket.makeCommandPacket(111, params);
            if (packet == null) {
                return -1;
            }

            sendPacket3(packet);

            return mFlag ? 0 : ((mObj != null) ? (int) mObj :  -1);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return -1;
    }

    @Override
    public int setIndexedString(int group, @NonNull String write) {
        LogUtil.log(Log.DEBUG, true, "ReaderRemoteDevice", "Fujitsu_areaWriteLockWithoutPassword() areaGroupPtr=" + group + " action=" + write);

        if (!isRemoteReady()) {
            return -1;
        }

        if (group < 0 || group > 15) {
            return -3;
        }

        if (write == null || write.length() != 4) {
            return -3;
        }

        int actionVal;
        try {
            // Four hex digits parse to 0..0xFFFF. Anything that is not hex returns -3.
            actionVal = Integer.valueOf(write, 16);
        } catch (Exception e) {
            return -3;
        }

        byte[] params = new byte[3];
        try {
            params[0] = (byte) group;
            ByteUtils.writeIntLittleEndian(actionVal, params, 1);

            RemotePacket packet = RemotePacket.makeCommandPacket(112, params);
            if (packet == null) {
                return -1;
            }

            sendPacket3(packet);

            return mFlag ? 0 : ((mObj != null) ? (int) mObj :  -1);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return -1;
    }

    @Override
    public int setFlag(int group, @NonNull String write, boolean changeTagMode) {
        LogUtil.log(Log.DEBUG, true, "ReaderRemoteDevice", "Fujitsu_areaWriteLockWithoutPassword() areaGroupPtr=" + group + " action=" + write +" enableSelection=" + changeTagMode);

        if (!isRemoteReady()) {
            return -1;
        }

        if (group < 0 || group > 15) {
            return -3;
        }

        if (write == null || write.length() != 4) {
            return -3;
        }

        int actionVal;
        try {
            actionVal = Integer.valueOf(write, 16);
        } catch (Exception e) {
            return -3;
        }

        byte[] params = new byte[4];
        try {
            params[0] = (byte) group;
            params[3] = (byte) ((changeTagMode) ? 0x01 : 0x00);
            ByteUtils.writeIntLittleEndian(actionVal, params, 1);

            RemotePacket packet = RemotePacket.makeCommandPacket(112, params);
            if (packet == null) {
                return -1;
            }

            sendPacket3(packet);

            return mFlag ? 0 : ((mObj != null) ? (int) mObj :  -1);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return -1;
    }

    @Override
    public int setNumber(int mask) {
        LogUtil.log(Log.DEBUG, true, "ReaderRemoteDevice", "Longjing_ledTagSelect() period=" + mask);

        if (!isRemoteReady()) {
            return -1;
        }

        // The period is limited to 1..50, so the single byte below holds it exactly.
        if (mask < 1 || mask > 50) {
            //-3, invalid argument: Range RFID.LedTriggerPeriod.MIN_PERIOD or RFID.LedTriggerPeriod.MAX_PERIOD
            LogUtil.log(0, true, "ReaderRemoteDevice", "Range: RFID.LedTriggerPeriod.MIN_PERIOD(1) or RFID.LedTriggerPeriod.MAX_PERIOD(50)");
            return -3;
        }

        byte[] params = new byte[1];
        try {
            params[0] = (byte) mask;

            RemotePacket packet = RemotePacket.makeCommandPacket(123, params);
            if (packet == null) {
                return -1;
            }

            sendPacket3(packet);

            return mFlag ? 0 : ((mObj != null) ? (int) mObj :  -1);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return -1;
    }

    @Deprecated
    @Override
    public int setFlag2(int mask, boolean changeTagMode) {
        LogUtil.log(Log.DEBUG, true, "ReaderRemoteDevice", "Longjing_ledTagSelect() period=" + mask + " enableSelection=" + changeTagMode);

        if (!isRemoteReady()) {
            return -1;
        }

        if (mask < 1 || mask > 50) {
            //-3, invalid argument: Range RFID.LedTriggerPeriod.MIN_PERIOD or RFID.LedTriggerPeriod.MAX_PERIOD
            LogUtil.log(0, true, "ReaderRemoteDevice", "Range: RFID.LedTriggerPeriod.MIN_PERIOD(1) or RFID.LedTriggerPeriod.MAX_PERIOD(50)");
            return -3;
        }

        // The period goes in [0] and the tag-mode flag in [1]. This uses the same command 123 as
        // the one-byte form.
        byte[] params = new byte[2];
        try {
            params[0] = (byte) mask;
            params[1] = (byte) ((changeTagMode) ? 0x01 : 0x00);

            RemotePacket packet = RemotePacket.makeCommandPacket(123, params);
            if (packet == null) {
                return -1;
            }

            sendPacket3(packet);

            return mFlag ? 0 : ((mObj != null) ? (int) mObj :  -1);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return -1;
    }

    @Override
    public int getAgCount() {
        LogUtil.log(Log.DEBUG, true, "ReaderRemoteDevice", "Emmicron_getSensorData()");

        if (!isRemoteReady()) {
            return -1;
        }

        try {
            RemotePacket packet = RemotePacket.makeCommandPacket(126, null);
            if (packet == null) {
                return -1;
            }

            sendPacket3(packet);

            return mFlag ? 0 : ((mObj != null) ? (int) mObj :  -1);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return -1;
    }

    @Deprecated
    @Override
    public int setBoolFlag(boolean changeTagMode) {
        LogUtil.log(Log.DEBUG, true, "ReaderRemoteDevice", "Emmicron_getSensorData() enableSelection=" + changeTagMode);

        if (!isRemoteReady()) {
            return -1;
        }

        // The same command 126 as getAgCount, but with a one-byte tag-mode flag as its only
        // parameter.
        byte[] params = new byte[1];
        try {
            params[0] = (byte) ((changeTagMode) ? 0x01 : 0x00);

            RemotePacket packet = RemotePacket.makeCommandPacket(126, params);
            if (packet == null) {
                return -1;
            }

            sendPacket3(packet);

            return mFlag ? 0 : ((mObj != null) ? (int) mObj :  -1);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return -1;
    }

    @Override
    public int getAiCount() {
        LogUtil.log(Log.DEBUG, true, "ReaderRemoteDevice", "loadRemoteInventoryData()");

        if (!isRemoteReady()) {
            return -1;
        }

        RemotePacket packet = RemotePacket.makeCommandPacket(121, null);
        if (packet == null) {
            return -1;
        }

        sendPacket3(packet);

        return mFlag ? 0 : ((mObj != null) ? (int) mObj :  -1);
    }

    @Override
    public int getAjCount() {
        LogUtil.log(Log.DEBUG, true, "ReaderRemoteDevice", "getRemoteInventoryBeepUniqueTagOnlyState()");

        if (!isRemoteReady()) {
            return -1;
        }

        // This command requires the controller's send count to be at least 1. Below that, -101 is
        // returned without sending anything.
        if (mRemoteController.getSendCount() < 1) {
            return -101;
        }

        RemotePacket packet = RemotePacket.makeCommandPacket(131, null);
        if (packet == null) {
            return -1;
        }

        sendPacket3(packet);

        // The response value is the state itself, so mFlag is not consulted here. A state of 0 is
        // returned as 0, and only a missing value gives -1.
        return (mObj != null) ? (int) mObj : -1;
    }

    @Override
    public int setQ(int qValue) {
        LogUtil.log(Log.DEBUG, true, "ReaderRemoteDevice", "setRemoteInventoryBeepUniqueTagOnlyState() state=" + qValue);

        if (!isRemoteReady()) {
            return -1;
        }

        if (mRemoteController.getSendCount() < 1) {
            return -101;
        }

        // Only 0 or 1 is accepted and sent as one byte.
        if (qValue < 0 || qValue > 1) {
            LogUtil.log(0, true, "ReaderRemoteDevice", "Range: RFID.ON or RFID.OFF");
            return -3;
        }

        byte[] params = new byte[1];
        params[0] = (byte) qValue;

        RemotePacket packet = RemotePacket.makeCommandPacket(132, params);
        if (packet == null) {
            return -1;
        }

        sendPacket3(packet);

        return mFlag ? 0 : ((mObj != null) ? (int) mObj :  -1);
    }

    @Override
    public int getBaudRate() {
        LogUtil.log(Log.DEBUG, true, "ReaderRemoteDevice", "getCryptoSuite()");

        if (!isRemoteReady()) {
            return -1;
        }

        // These commands require a send count of at least 2. Below that, -101 is returned without
        // sending.
        if (mRemoteController.getSendCount() < 2) {
            return -101;
        }

        RemotePacket packet = RemotePacket.makeCommandPacket(137, null);
        if (packet == null) {
            return -1;
        }

        sendPacket3(packet);

        return mFlag ? 0 : ((mObj != null) ? (int) mObj :  -1);
    }

    @Override
    public int setBaudRate(int csi) {
        LogUtil.log(Log.DEBUG, true, "ReaderRemoteDevice", "setCryptoSuite() csi=" + csi);

        if (!isRemoteReady()) {
            return -1;
        }

        if (mRemoteController.getSendCount() < 2) {
            return -101;
        }

        // An unknown crypto suite is reported as -101 here, not -3.
        if (!RFID.CryptoSuite.valid(csi)) {
            return -101;
        }

        byte[] params = new byte[1];
        params[0] = (byte) csi;

        RemotePacket packet = RemotePacket.makeCommandPacket(137, params);
        if (packet == null) {
            return -1;
        }

        sendPacket3(packet);

        return mFlag ? 0 : ((mObj != null) ? (int) mObj :  -1);
    }

    @Override
    @Nullable
    public String getParam(int index) {
        LogUtil.log(Log.DEBUG, true, "ReaderRemoteDevice", "getEncryptionKey() index=" + index);

        if (!isRemoteReady()) {
            return null;
        }

        if (mRemoteController.getSendCount() < 2) {
            return null;
        }

        byte[] params = new byte[1];
        // There is no range check, so only the low 8 bits of index are sent. For example, 256 is
        // sent as 0.
        params[0] = (byte) index;

        RemotePacket packet = RemotePacket.makeCommandPacket(138, params);
        if (packet == null) {
            return null;
        }

        sendPacket3(packet);

        // Returns null on a failed response or when no bytes came back. Otherwise returns the
        // returned bytes as a hex string.
        return mFlag ? ((mObj != null) ? ArrayUtil.bytesToHex((byte[]) mObj) : null) : null;
    }

    @Override
    public int setParam(int index, String directory) {
        LogUtil.log(Log.DEBUG, true, "ReaderRemoteDevice", "setEncryptionKey() index=" + index + " key=****");

        if (!isRemoteReady()) {
            return -1;
        }

        if (mRemoteController.getSendCount() < 2) {
            return -101;
        }

        // A null key is allowed and sends only the index byte. A non-hex key returns -8 before
        // anything is sent.
        if (directory != null) {
            if (!RfidUtil.isHexString(directory)) {
                return -8;
            }
        }

        // The key bytes come from the hex string, two characters per byte.
        byte[] keyData = (directory != null) ? ArrayUtil.hexToBytes(directory) : null;
        int keyLength = (directory != null) ? keyData.length : 0;
        // One index byte followed by the key bytes. For example, key "A1B2" gives params of length
        // 3.
        byte[] params = new byte[1 + keyLength];
        params[0] = (byte) index;
        if (keyLength > 0) {
            System.arraycopy(keyData, 0, params, 1, keyLength);
        }

        RemotePacket packet = RemotePacket.makeCommandPacket(139, params);
        if (packet == null) {
            return -1;
        }

        sendPacket3(packet);

        return mFlag ? 0 : ((mObj != null) ? (int) mObj :  -1);
    }

    @Override
    @Nullable
    public PriorChallenge getPriorChallenge2() {
        LogUtil.log(Log.DEBUG, true, "ReaderRemoteDevice", "getPriorChallenge()");

        if (!isRemoteReady()) {
            return null;
        }

        if (mRemoteController.getSendCount() < 2) {
            return null;
        }

        RemotePacket packet = RemotePacket.makeCommandPacket(140, null);
        if (packet == null) {
            return null;
        }

        sendPacket3(packet);

        // Returns null unless the response succeeded and carried bytes, which are then parsed into
        // a PriorChallenge.
        return mFlag ? ((mObj != null) ? PriorChallenge.parseFrom((byte[]) mObj) : null) : null;
    }

    @Override
    public int setPriorChallenge2(@NonNull PriorChallenge challenge) {
        LogUtil.log(Log.DEBUG, true, "ReaderRemoteDevice", "setPriorChallenge() challenge=" + challenge);

        if (!isRemoteReady()) {
            return -1;
        }

        if (mRemoteController.getSendCount() < 2) {
            return -101;
        }

        if (challenge == null) {
            return -3;
        }

        String message = challenge.getMessage();
        int length = challenge.getLength();
        challenge.getImmediate();

        // A null or empty message returns -3 before the length is checked.
        if (message == null || message.length() == 0) {
            return -3;
        }

        // The length must pass the codec's non-zero byte check before the upper bound is tested.
        if (!ParamCodec.NonZeroByteCheck.isNonZeroByte(length)) {
            return -3;
        }

        // Length is bounded at four per message character. For example, an 8-character message
        // allows a length of at most 32.
        if (length > message.length() * 4) {
            return -3;
        }

        byte[] params = challenge.toBytes();

        try {
            RemotePacket packet = RemotePacket.makeCommandPacket(141, params);
            if (packet == null) {
                return -1;
            }

            sendPacket3(packet);

            return mFlag ? 0 : ((mObj != null) ? (int) mObj :  -1);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return -1;
    }

    @Override
    public int getPriorCount() {
        LogUtil.log(Log.DEBUG, true, "ReaderRemoteDevice", "getPriorChallengeState()");

        if (!isRemoteReady()) {
            return -1;
        }

        if (mRemoteController.getSendCount() < 2) {
            return -101;
        }

        RemotePacket packet = RemotePacket.makeCommandPacket(142, null);
        if (packet == null) {
            return -1;
        }

        sendPacket3(packet);

        // Same as the state getter above: the returned value is the state, and mFlag is ignored.
        return (mObj != null) ? (int)mObj : -1;
    }
}
