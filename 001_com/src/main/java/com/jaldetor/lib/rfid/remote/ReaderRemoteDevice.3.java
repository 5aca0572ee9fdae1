package com.jaldetor.lib.rfid.remote;

import android.os.Handler;
import android.support.annotation.NonNull;

import com.jaldetor.lib.remote.codec.ByteUtils;
import com.jaldetor.lib.remote.thread.RemoteController;
import com.jaldetor.lib.remote.type.RemoteCallback;
import com.jaldetor.lib.remote.type.RemotePacket;
import com.jaldetor.lib.rfid.util.RfidUtil;
import com.jaldetor.lib.util.LogUtil;

/**
 * A reader driven over a remote link. Each operation validates its arguments, packs them into a
 * little-endian byte payload, and sends it as a numbered command packet. It returns -1 when not
 * ready or on failure, -3 for rejected arguments, 0 on success, and otherwise the error code
 * carried in response.
 */
public class ReaderRemoteDevice extends RfidReader implements Handler.Callback, RemoteCallback {

    private static final String TAG = "ReaderRemoteDevice";

    /**
     * The upper bound for values sent in a single byte.
     */
    private static final int MAX_BLOCK_READ_SIZE = 255;

    private RemoteController remoteController;

    private Handler handler;

    // Set when the last command succeeded; otherwise response may hold the error code.
    private boolean succeeded = false;

    /**
     * The error code from the last reply, read back as an Integer.
     */
    private Object response = null;

    @Override
    public int setEpcFilter(int bank, int offset, int length, int action, @NonNull String maskString) {
        LogUtil.log(3, true, TAG, "blockPermalock() bank=" + bank + " blockPtr=" + offset + " blockRange=" + length + " action=" + action + " mask=" + maskString);

        if (!isConnectedAndReady()) {
            return -1;
        }

        // This check runs before any argument validation, so with a low send count even a bad
        // argument returns -101 rather than -3.
        if (remoteController.getSendCount() < 2) {
            return -101;
        }

        if (!RfidUtil.isValidBank(bank)) {
            return -3;
        }

        if ((action != 0) && (action != 1)) {
            return -3;
        }

        // Action 0 accepts any mask, including an empty one. Action 1 needs a non-empty mask whose
        // length is a multiple of 4.
        if ((action == 1) && ((maskString.length() == 0) || ((maskString.length() % 4) != 0))) {
            return -3;
        }

        // The payload layout is: byte 0 bank, bytes 1..4 offset, bytes 5..8 length (both
        // little-endian ints), byte 9 action, then the mask from byte 10. A 4-character mask gives
        // 14 bytes.
        int size = maskString.length() + 10;
        byte[] data = new byte[size];

        data[0] = (byte) bank;  // Selected Bank
        data[9] = (byte) action;    // Action

        try {
            ByteUtils.writeIntLittleEndian(offset, data, 1);
            ByteUtils.writeIntLittleEndian(length, data, 5);
            byte[] bytes = maskString.getBytes();
            // The buffer is sized by character count. If getBytes() yields more bytes than
            // characters, arraycopy throws and the method returns -1.
            System.arraycopy(bytes, 0, data, 10, bytes.length);

            RemotePacket packet = RemotePacket.makeCommandPacket(135, data);
            if (packet == null) {
                return -1;
            }

            sendPacket3(packet);

            // The result is read from succeeded and response only after sendPacket3 returns, so
            // both must already hold this command's reply. A non-null response that is not an
            // Integer throws on the cast, and the catch below turns that into -1.
            return succeeded ? 0 : response != null ? (int) response : -1;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return -1;
    }

    @Override
    @Deprecated
    public int setEpcFilter(int bank, int offset, int length, int action, @NonNull String maskString, @NonNull String password) {
        LogUtil.log(3, true, TAG, "blockPermalock() bank=" + bank + " blockPtr=" + offset + " blockRange=" + length + " action=" + action + " mask=" + maskString + " accessPassword=****");

        if (!isConnectedAndReady()) {
            return -1;
        }

        if (!RfidUtil.isValidBank(bank)) {
            return -3;
        }

        if (!RfidUtil.isValidPassword(password)) {
            return -3;
        }

        if ((action != 0) && (action != 1)) {
            return -3;
        }

        if ((action == 1) && ((maskString.length() == 0) || ((maskString.length() % 4) != 0))) {
            return -3;
        }

        // This layout matches the one above, except bytes 10..13 carry the password and the mask
        // starts at byte 14.
        int size = maskString.length() + 14;
        byte[] data = new byte[size];

        data[0] = (byte) bank;  // Selected Bank
        data[9] = (byte) action;    // Action

        // The hex password is parsed as a long and cast to keep its low 32 bits. For example,
        // "FFFFFFFF" becomes int -1 and is written as FF FF FF FF. This runs outside the try
        // block, so an exception here reaches the caller instead of becoming -1.
        long val = Long.parseLong(password, 16);
        int val2 = (int) val;

        try {
            ByteUtils.writeIntLittleEndian(offset, data, 1);
            ByteUtils.writeIntLittleEndian(length, data, 5);
            ByteUtils.writeIntLittleEndian(val2, data, 10);
            byte[] bytes = maskString.getBytes();
            System.arraycopy(bytes, 0, data, 14, bytes.length);

            RemotePacket packet = RemotePacket.makeCommandPacket(59, data);
            if (packet == null) {
                return -1;
            }

            sendPacket3(packet);

            return succeeded ? 0 : response != null ? (int) response : -1;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return -1;
    }

    @Override
    @Deprecated
    public int setEpcFilter(int bank, int offset, int length, int action, @NonNull String maskString, @NonNull String password, boolean isLocked) {
        LogUtil.log(3, true, TAG, "blockPermalock() bank=" + bank + " blockPtr=" + offset + " blockRange=" + length + " action=" + action + " mask=" + maskString + " accessPassword=**** enableSelection=" + isLocked);

        if (!isConnectedAndReady()) {
            return -1;
        }

        if (!RfidUtil.isValidBank(bank)) {
            return -3;
        }

        if (!RfidUtil.isValidPassword(password)) {
            return -3;
        }

        if ((action != 0) && (action != 1)) {
            return -3;
        }

        if ((action == 1) && ((maskString.length() == 0) || ((maskString.length() % 4) != 0))) {
            return -3;
        }

        // Bytes 10..13 carry the password, byte 14 the selection flag, and the mask starts at byte
        // 15. A 4-character mask gives 19 bytes.
        int size = maskString.length() + 15;
        byte[] data = new byte[size];

        data[0] = (byte) bank;  // Selected Bank
        data[9] = (byte) action;    // Action
        data[14] = (byte) (isLocked ? 1 : 0); // Enable selection
        // The password is parsed outside the try block, so an exception here reaches the caller
        // instead of becoming -1. Only the low 32 bits of the parsed value are sent.
        long val = Long.parseLong(password, 16);
        int val2 = (int) val;

        try {
            ByteUtils.writeIntLittleEndian(offset, data, 1);
            ByteUtils.writeIntLittleEndian(length, data, 5);
            ByteUtils.writeIntLittleEndian(val2, data, 10);
            byte[] bytes = maskString.getBytes();
            System.arraycopy(bytes, 0, data, 15, bytes.length);

            RemotePacket packet = RemotePacket.makeCommandPacket(59, data);
            if (packet == null) {
                return -1;
            }

            sendPacket3(packet);

            return succeeded ? 0 : response != null ? (int) response : -1;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return -1;
    }

    @Override
    public int setAccessMask(int bank, int offset, int writeMask) {
        LogUtil.log(3, true, TAG, "blockErase() bank=" + bank + " offset=" + offset + " count=" + writeMask);

        if (!isConnectedAndReady()) {
            return -1;
        }

        if (!RfidUtil.isValidBank(bank)) {
            return -3;
        }

        // The payload layout depends on getSendCount(). At 3 or more, the offset is sent as two
        // little-endian bytes; below that it is sent as one byte. For offset 300 (0x012C), the
        // long form is [bank, 0x2C, 0x01, writeMask].
        boolean isLongCommand = remoteController.getSendCount() >= 3;

        // A one-byte offset holds only 0..255, so larger offsets are accepted only in the long
        // form. 65535 is the most the two-byte field can carry.
        if ((offset < 0) || ((offset > MAX_BLOCK_READ_SIZE) && !isLongCommand) || (offset > 65535)) {
            return -3;
        }

        // writeMask is always one byte, whichever offset form is used.
        if ((writeMask < 0) || (writeMask > MAX_BLOCK_READ_SIZE)) {
            return -3;
        }

        // The short form is [bank, offset, writeMask]; the long form widens the offset to two
        // bytes.
        byte[] data = new byte[isLongCommand ? 4 : 3];

        data[0] = (byte) bank;

        try {
            if (isLongCommand) {
                ByteUtils.writeShortLittleEndian((short) offset, data, 1);
                data[3] = (byte) writeMask;
            } else {
                data[1] = (byte) offset;
                data[2] = (byte) writeMask;
            }

            RemotePacket packet = RemotePacket.makeCommandPacket(60, data);
            if (packet == null) {
                return -1;
            }

            sendPacket3(packet);

            return succeeded ? 0 : response != null ? (int) response : -1;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return -1;
    }

    @Override
    @Deprecated
    public int setPasswordAccess(int bank, int offset, int writeMask, @NonNull String password) {
        LogUtil.log(3, true, TAG, "blockErase() bank=" + bank + " offset=" + offset + " count=" + writeMask + " accessPassword=****");

        if (!isConnectedAndReady()) {
            return -1;
        }

        if (!RfidUtil.isValidBank(bank)) {
            return -3;
        }

        boolean isLongCommand = remoteController.getSendCount() >= 3;

        if ((offset < 0) || ((offset > MAX_BLOCK_READ_SIZE) && !isLongCommand) || (offset > 65535)) {
            return -3;
        }

        if ((writeMask < 0) || (writeMask > MAX_BLOCK_READ_SIZE)) {
            return -3;
        }

        if (!RfidUtil.isValidPassword(password)) {
            return -3;
        }

        // The short form is [bank, offset, writeMask, 4 password bytes], 7 bytes in all. The long
        // form adds a second offset byte, so the password starts at index 4.
        byte[] data = new byte[isLongCommand ? 8 : 7];

        data[0] = (byte) bank;

        try {
            if (isLongCommand) {
                ByteUtils.writeShortLittleEndian((short) offset, data, 1);
                data[3] = (byte) writeMask;
            } else {
                data[1] = (byte) offset;
                data[2] = (byte) writeMask;
            }

            long val = Long.parseLong(password, 16);
            int val2 = (int) val;

            ByteUtils.writeIntLittleEndian(val2, data, isLongCommand ? 4 : 3);

            RemotePacket packet = RemotePacket.makeCommandPacket(60, data);
            if (packet == null) {
                return -1;
            }

            sendPacket3(packet);

            return succeeded ? 0 : response != null ? (int) response : -1;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return -1;
    }

    @Override
    @Deprecated
    public int setPasswordAccess(int bank, int offset, int writeMask, @NonNull String password, boolean isLocked) {
        LogUtil.log(3, true, TAG, "blockErase() bank=" + bank + " offset=" + offset + " count=" + writeMask + " accessPassword=**** enableSelection=" + isLocked);

        if (!isConnectedAndReady()) {
            return -1;
        }

        if (!RfidUtil.isValidBank(bank)) {
            return -3;
        }

        boolean isLongCommand = remoteController.getSendCount() >= 3;

        if ((offset < 0) || ((offset > MAX_BLOCK_READ_SIZE) && !isLongCommand) || (offset > 65535)) {
            return -3;
        }

        if ((writeMask < 0) || (writeMask > MAX_BLOCK_READ_SIZE)) {
            return -3;
        }

        if (!RfidUtil.isValidPassword(password)) {
            return -3;
        }

        // One more trailing byte holds the isLocked flag. It sits at index 7 or 8 to match the
        // short or long form.
        byte[] data = new byte[isLongCommand ? 9 : 8];

        data[0] = (byte) bank;

        try {
            if (isLongCommand) {
                ByteUtils.writeShortLittleEndian((short) offset, data, 1);
                data[3] = (byte) writeMask;
                data[8] = (byte) (isLocked ? 1 : 0);
            } else {
                data[1] = (byte) offset;
                data[2] = (byte) writeMask;
                data[7] = (byte) (isLocked ? 1 : 0);
            }

            long val = Long.parseLong(password, 16);
            int val2 = (int) val;

            ByteUtils.writeIntLittleEndian(val2, data, isLongCommand ? 4 : 3);

            RemotePacket packet = RemotePacket.makeCommandPacket(60, data);
            if (packet == null) {
                return -1;
            }

            sendPacket3(packet);

            return succeeded ? 0 : response != null ? (int) response : -1;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return -1;
    }

    @Override
    public int getAuthMode() {
        LogUtil.log(3, true, TAG, "kill()");

        if (!isConnectedAndReady()) {
            return -1;
        }

        try {
            // This sends code 61 with no payload. The setKey variants reuse code 61 with password
            // bytes attached.
            RemotePacket packet = RemotePacket.makeCommandPacket(61, null);
            if (packet == null) {
                return -1;
            }

            sendPacket3(packet);

            return succeeded ? 0 : response != null ? (int) response : -1;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return -1;
    }

    @Override
    @Deprecated
    public int setKey(@NonNull String killPassword, @NonNull String accessPassword) {
        LogUtil.log(3, true, TAG, "kill() killpassword=**** accessPassword=****");

        if (!isConnectedAndReady()) {
            return -1;
        }

        if (!RfidUtil.isValidPassword(killPassword)) {
            return -3;
        }

        if (!RfidUtil.isValidPassword(accessPassword)) {
            return -3;
        }

        // The kill password goes in bytes 0..3 and the access password in bytes 4..7, each
        // little-endian and truncated to 32 bits.
        byte[] data = new byte[8];

        try {
            long val1 = Long.parseLong(killPassword, 16);
            long val2 = Long.parseLong(accessPassword, 16);
            int value1 = (int) val1;
            int value2 = (int) val2;

            ByteUtils.writeIntLittleEndian(value1, data, 0);
            ByteUtils.writeIntLittleEndian(value2, data, 4);

            RemotePacket packet = RemotePacket.makeCommandPacket(61, data);
            if (packet == null) {
                return -1;
            }

            sendPacket3(packet);

            return succeeded ? 0 : response != null ? (int) response : -1;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return -1;
    }

    @Override
    @Deprecated
    public int setKey(@NonNull String killPassword, @NonNull String accessPassword, boolean isLocked) {
        LogUtil.log(3, true, TAG, "kill() killpassword=**** accessPassword=**** enableSelection=" + isLocked);

        if (!isConnectedAndReady()) {
            return -1;
        }

        if (!RfidUtil.isValidPassword(killPassword)) {
            return -3;
        }

        if (!RfidUtil.isValidPassword(accessPassword)) {
            return -3;
        }

        // The same password layout as above, plus the isLocked flag at byte 8.
        byte[] data = new byte[9];

        data[8] = (byte) (isLocked ? 1 : 0);

        try {
            long val1 = Long.parseLong(killPassword, 16);
            long val2 = Long.parseLong(accessPassword, 16);
            int value1 = (int) val1;
            int value2 = (int) val2;

            ByteUtils.writeIntLittleEndian(value1, data, 0);
            ByteUtils.writeIntLittleEndian(value2, data, 4);

            RemotePacket packet = RemotePacket.makeCommandPacket(61, data);
            if (packet == null) {
                return -1;
            }

            sendPacket3(packet);

            return succeeded ? 0 : response != null ? (int) response : -1;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return -1;
    }

    @Override
    public int setPasswordKey(@NonNull String mask, @NonNull String action) {
        LogUtil.log(3, true, TAG, String.format("lock() lockMask=%s action=%s", mask, action));

        if (!isConnectedAndReady()) {
            return -1;
        }

        // Null is still checked, since @NonNull is not enforced at runtime. The mask must be
        // exactly 4 characters, parsed as hex into 16 bits: "FFFF" becomes (short)-1 and is
        // written FF FF. Non-hex text throws inside the try and returns -1.
        if ((mask == null) || (mask.length() != 4)) {
            LogUtil.log(0, true, TAG, "Mask error. Correct length = RFID.LOCK_MASK_LENGTH");
            return -3;
        }

        if ((action == null) || (action.length() != 4)) {
            LogUtil.log(0, true, TAG, "Action error. Correct length = RFID.LOCK_ACTION_LENGTH");
            return -3;
        }

        byte[] data = new byte[4];

        try {
            short value1 = (short) Integer.parseInt(mask, 16);
            short value2 = (short) Integer.parseInt(action, 16);

            ByteUtils.writeShortLittleEndian(value1, data, 0);
            ByteUtils.writeShortLittleEndian(value2, data, 2);

            RemotePacket packet = RemotePacket.makeCommandPacket(62, data);
            if (packet == null) {
                return -1;
            }

            sendPacket3(packet);

            return succeeded ? 0 : response != null ? (int) response : -1;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return -1;
    }

    @Override
    @Deprecated
    public int setKeys(@NonNull String mask, @NonNull String action, @NonNull String password) {
        LogUtil.log(3, true, TAG, "lock() lockMask=" + mask + " action=" + action + " accessPassword=****");

        if (!isConnectedAndReady()) {
            return -1;
        }

        if ((mask == null) || (mask.length() != 4)) {
            LogUtil.log(0, true, TAG, "Mask error. Correct length = RFID.LOCK_MASK_LENGTH");
            return -3;
        }

        if ((action == null) || (action.length() != 4)) {
            LogUtil.log(0, true, TAG, "Action error. Correct length = RFID.LOCK_ACTION_LENGTH");
            return -3;
        }

        if (!RfidUtil.isValidPassword(password)) {
            return -3;
        }

        // The mask goes in bytes 0..1, the action in 2..3, and the password in 4..7. The isLocked
        // variant appends its flag at byte 8.
        byte[] data = new byte[8];

        try {
            short value1 = (short) Integer.parseInt(mask, 16);
            short value2 = (short) Integer.parseInt(action, 16);
            long val1 = Long.parseLong(password, 16);
            int value3 = (int) val1;

            ByteUtils.writeShortLittleEndian(value1, data, 0);
            ByteUtils.writeShortLittleEndian(value2, data, 2);
            ByteUtils.writeIntLittleEndian(value3, data, 4);

            RemotePacket packet = RemotePacket.makeCommandPacket(62, data);
            if (packet == null) {
                return -1;
            }

            sendPacket3(packet);

            return succeeded ? 0 : response != null ? (int) response : -1;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return -1;
    }

    @Override
    @Deprecated
    public int setKeys(@NonNull String mask, @NonNull String action, @NonNull String password, boolean isLocked) {
        LogUtil.log(3, true, TAG, "lock() lockMask=" + mask + " action=" + action + " accessPassword=**** enableSelection=" + isLocked);

        if (!isConnectedAndReady()) {
            return -1;
        }

        if ((mask == null) || (mask.length() != 4)) {
            LogUtil.log(0, true, TAG, "Mask error. Correct length = RFID.LOCK_MASK_LENGTH");
            return -3;
        }

        if ((action == null) || (action.length() != 4)) {
            LogUtil.log(0, true, TAG, "Action error. Correct length = RFID.LOCK_ACTION_LENGTH");
            return -3;
        }

        if (!RfidUtil.isValidPassword(password)) {
            return -3;
        }

        byte[] data = new byte[9];
        data[8] = (byte) (isLocked ? 1 : 0);

        try {
            short value1 = (short) Integer.parseInt(mask, 16);
            short value2 = (short) Integer.parseInt(action, 16);
            long val1 = Long.parseLong(password, 16);
            int value3 = (int) val1;

            ByteUtils.writeShortLittleEndian(value1, data, 0);
            ByteUtils.writeShortLittleEndian(value2, data, 2);
            ByteUtils.writeIntLittleEndian(value3, data, 4);

            RemotePacket packet = RemotePacket.makeCommandPacket(62, data);
            if (packet == null) {
                return -1;
            }

            sendPacket3(packet);

            return succeeded ? 0 : response != null ? (int) response : -1;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return -1;
    }


    @Override
    public int setLockMask(int bank, int offset, int length) {
        LogUtil.log(3, true, TAG, "read() bank=" + bank + " startLocation=" + offset + " length=" + length);

        if (!isConnectedAndReady()) {
            return -1;
        }

        if (!RfidUtil.isValidBank(bank)) {
            return -3;
        }

        if ((offset < 0) || (offset > 65535)) {
            return -3;
        }

        if ((length < 0) || (length > MAX_BLOCK_READ_SIZE)) {
            return -3;
        }

        // Here the offset is always two bytes, whatever getSendCount() returns: [bank, offset low,
        // offset high, length].
        byte[] data = new byte[4];

        data[0] = (byte) bank;
        data[3] = (byte) length;

        try {
            // The short cast keeps the low 16 bits, so offset 40000 (0x9C40) is written as 0x40
            // 0x9C.
            ByteUtils.writeShortLittleEndian((short) offset, data, 1);

            RemotePacket packet = RemotePacket.makeCommandPacket(63, data);
            if (packet == null) {
                return -1;
            }

            sendPacket3(packet);

            return succeeded ? 0 : response != null ? (int) response : -1;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return -1;
    }

    @Override
    @Deprecated
    public int setLockPassword(int bank, int offset, int length, @NonNull String password) {
        LogUtil.log(3, true, TAG, "read() bank=" + bank + " startLocation=" + offset + " length=" + length + " accessPassword=****");

        if (!isConnectedAndReady()) {
            return -1;
        }

        if (!RfidUtil.isValidBank(bank)) {
            return -3;
        }

        if ((offset < 0) || (offset > 65535)) {
            return -3;
        }

        if ((length < 0) || (length > MAX_BLOCK_READ_SIZE)) {
            return -3;
        }

        if (!RfidUtil.isValidPassword(password)) {
            return -3;
        }

        // The password follows the 4-byte header at bytes 4..7. The isLocked variant adds its flag
        // at byte 8.
        byte[] data = new byte[8];

        data[0] = (byte) bank;
        data[3] = (byte) length;

        try {
            long val = Long.parseLong(password, 16);
            int val2 = (int) val;

            ByteUtils.writeShortLittleEndian((short) offset, data, 1);
            ByteUtils.writeIntLittleEndian(val2, data, 4);

            RemotePacket packet = RemotePacket.makeCommandPacket(63, data);
            if (packet == null) {
                return -1;
            }

            sendPacket3(packet);

            return succeeded ? 0 : response != null ? (int) response : -1;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return -1;
    }

    @Override
    @Deprecated
    public int setLockPassword(int bank, int offset, int length, @NonNull String password, boolean isLocked) {
        LogUtil.log(3, true, TAG, "read() bank=" + bank + " startLocation=" + offset + " length=" + length + " accessPassword=**** enableSelection=" + isLocked);

        if (!isConnectedAndReady()) {
            return -1;
        }

        if (!RfidUtil.isValidBank(bank)) {
            return -3;
        }

        if ((offset < 0) || (offset > 65535)) {
            return -3;
        }

        if ((length < 0) || (length > MAX_BLOCK_READ_SIZE)) {
            return -3;
        }

        if (!RfidUtil.isValidPassword(password)) {
            return -3;
        }

        byte[] data = new byte[9];

        data[0] = (byte) bank;
        data[3] = (byte) length;
        data[8] = (byte) (isLocked ? 1 : 0);

        try {
            long val = Long.parseLong(password, 16);
            int val2 = (int) val;

            ByteUtils.writeShortLittleEndian((short) offset, data, 1);
            ByteUtils.writeIntLittleEndian(val2, data, 4);

            RemotePacket packet = RemotePacket.makeCommandPacket(63, data);
            if (packet == null) {
                return -1;
            }

            sendPacket3(packet);

            return succeeded ? 0 : response != null ? (int) response : -1;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return -1;
    }

}
