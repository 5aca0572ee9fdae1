package com.jaldetor.lib.remote.type;

/**
 * Which command codes a RemotePacket may carry: the command goes out in one byte, and the device
 * answers with that byte as the previous command of its result.
 */
public class CommandCheck {
    public static boolean isValid(int cmd) {
        return cmd >= 0 && cmd <= 0xFF;
    }
}
