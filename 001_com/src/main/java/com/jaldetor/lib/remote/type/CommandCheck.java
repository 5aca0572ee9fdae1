/*
 * Range checks on command codes, which ModuleSender uses to decide which results get the early
 * result-30 handling.
 */
package com.jaldetor.lib.remote.type;

/**
 * Which command codes a RemotePacket may carry: the command goes out in one byte, and the device
 * answers with that byte as the previous command of its result.
 */
public class CommandCheck {
    public static boolean isValid(int cmd) {
        // One unsigned byte, 0 to 255, so -1 and 256 fail.
        return cmd >= 0 && cmd <= 0xFF;
    }

    /**
     * The RFID module's commands (20 to 175, as ReaderRemoteDevice sends them), whose results
     * ModuleSender reports to the reader (module 1); the device's (0 to 9, 202 to 208) and the
     * barcode module's (10 to 19) go to their own callbacks.
     */
    public static boolean isResponseCommand(int cmd) {
        return cmd >= 20 && cmd <= 175;
    }
}
