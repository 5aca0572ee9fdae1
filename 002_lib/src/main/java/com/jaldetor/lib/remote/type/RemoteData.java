/*
 * Wraps the payload bytes of a remote frame and decodes its first byte, where bit 7 is a flag and
 * bits 6 to 4 are a module number. buildFrame prepends such a byte to outgoing data, and fromBytes
 * wraps received bytes so the getters can decode them.
 */
package com.jaldetor.lib.remote.type;

public class RemoteData {
    private final String tag = RemoteData.class.getSimpleName();
    private final boolean debug = false;

    public static final int INVALID = -1;
    public static final int FLAG_OFF = 0;
    public static final int FLAG_ON = 1;

    protected byte[] data = null;

    public RemoteData() {
    }

    public static byte[] buildFrame(int module, byte[] data) {
        if (data == null || data.length == 0)
            return null;

        byte[] frame = new byte[data.length + 1];
        // The flag bit and low four bits stay 0, and module is masked to three bits. Module 2
        // gives 0x20, while module 9 wraps to 1 (0x10).
        frame[0] = (byte)(module << 4 & 0x70);
        System.arraycopy(data, 0, frame, 1, data.length);

        return frame;
    }

    public static RemoteData fromBytes(byte[] data) {
        if (data == null || data.length == 0)
            return null;

        RemoteData remoteData = new RemoteData();
        // The array is stored by reference, so later changes to it show through the getters.
        remoteData.data = data;

        return remoteData;
    }

    public int getFlag() {
        if (data == null || data.length == 0)
            return INVALID;

        int flag = data[0] >> 7 & 0x01;
        if (flag < FLAG_OFF || flag > FLAG_ON)
            return INVALID;

        return flag;
    }

    public int getModule() {
        if (data == null || data.length == 0)
            return INVALID;

        // Three bits allow 0 to 7, but only 0 to 2 are accepted: 0x20 gives 2, and 0x30 gives 3,
        // which becomes INVALID.
        int module = data[0] >> 4 & 0x07;
        if (module < 0 || module > 2)
            return INVALID;

        return module;
    }
}
