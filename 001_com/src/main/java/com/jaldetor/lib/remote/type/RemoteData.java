/*
 * Reads the header byte of a remote-link byte array, where bit 7 is the data/event flag and bits
 * 4-6 hold the module id, and returns an invalid value for a null or empty array. wrapData
 * prepends a data-flagged header byte to a payload, and fromBytes adopts a received array
 * unchanged so it can be read.
 */
package com.jaldetor.lib.remote.type;

/**
 * remote communication data
 *
 * <p>First byte:</p>
 *     <ul>
 *         <li>Flag(1b) - 0:data, 1:event</li>
 *         <li>Module ID(3b)</li>
 *     </ul>
 */
public class RemoteData {
    private final String TAG = "RemoteData";
    private final boolean LOG_ENABLED = true;

    public static final int KIND_INVALID = -1;
    public static final int KIND_DATA = 0;
    public static final int KIND_EVENT = 1;

    protected byte[] data = null;

    public RemoteData() {}

    public int getFlag() {
        if ((data == null) || (data.length == 0)) {
            return KIND_INVALID;
        }

        // Masking after the sign-extending shift yields 0 or 1, so any first byte of 0x80 or above
        // reads as an event.
        return (data[0] >> 7) & 0x01;
    }

    public int getModuleId() {
        if ((data == null) || (data.length == 0)) {
            return -1;
        }

        int moduleId = (data[0] >> 4) & 0x07;
        if (! Module.isValid(moduleId)) {
            return -1;
        }

        return moduleId;
    }

    public static byte[] wrapData(final int moduleId, final byte[] stream) {
        if ((stream == null) || (stream.length == 0)) {
            return null;
        }

        final int len = 1 + stream.length;
        final byte[] data = new byte[len];

        // The flag bit stays 0 and the module id is masked to 3 bits: moduleId 2 gives 0x20, while
        // 9 wraps to 0x10 (module 1).
        data[0] = (byte) ((moduleId << 4) & 0x70);
        System.arraycopy(stream, 0, data, 1, stream.length);

        return data;
    }

    public static RemoteData fromBytes(final byte[] stream) {
        if ((stream == null) || (stream.length == 0)) {
            return null;
        }

        RemoteData obj = new RemoteData();
        // The array is kept by reference, so later writes to the caller's array show through.
        obj.data = stream;

        return obj;
    }
}
