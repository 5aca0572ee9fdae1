/*
 * Builds 8-byte command frames. One group puts 0x40 in byte 0, a command code from 1 to 7 in byte
 * 1 and zeros in the rest. The register builders pack a 16-bit address and a 32-bit value
 * little-endian. Each method returns a new array on every call and the class holds no state, so a
 * caller may change the result without affecting later frames.
 */
package com.jaldetor.lib.rfid.config;

import com.jaldetor.lib.util.LogUtil;

public class MacCommand {
    private final static String TAG = "MacCmd";
    private final static boolean DEBUG = false;

    /**
     * Written to byte 0 of each fixed frame; the register frames do not use it.
     */
    private final static int FRAME_HEADER = 0x40;
    private final static int COMMAND_1 = 0x01;
    private final static int COMMAND_2 = 0x02;
    private final static int COMMAND_3 = 0x03;
    private final static int COMMAND_4 = 0x04;
    private final static int COMMAND_5 = 0x05;
    private final static int COMMAND_6 = 0x06;
    private final static int COMMAND_7 = 0x07;

    public MacCommand() {
        LogUtil.log(3, DEBUG, TAG, "MacCmd");
    }

    public byte[] getRadioCancelOperationData() {
        LogUtil.log(3, DEBUG, TAG, "getRadioCancelOperationData");

        byte[] data = {FRAME_HEADER, COMMAND_1, 0, 0, 0, 0, 0, 0};
        return data;
    }

    public byte[] getRadioRebootData() {
        LogUtil.log(3, DEBUG, TAG, "getRadioRebootData");

        byte[] data = {FRAME_HEADER, COMMAND_2, 0, 0, 0, 0, 0, 0};
        return data;
    }

    public byte[] getRadioAbortOperationData() {
        LogUtil.log(3, DEBUG, TAG, "getRadioAbortOperationData");

        byte[] data = {FRAME_HEADER, COMMAND_3, 0, 0, 0, 0, 0, 0};
        return data;
    }

    /**
     * Frames 4 to 7 differ from the cancel frame only in byte 1.
     */
    public byte[] getRadioCommand4Data() {
        LogUtil.log(3, DEBUG, TAG, "getRadioAbortOperationData");

        byte[] data = {FRAME_HEADER, COMMAND_4, 0, 0, 0, 0, 0, 0};
        return data;
    }

    public byte[] getRadioCommand5Data() {
        LogUtil.log(3, DEBUG, TAG, "getRadioAbortOperationData");

        byte[] data = {FRAME_HEADER, COMMAND_5, 0, 0, 0, 0, 0, 0};
        return data;
    }

    public byte[] getRadioCommand7Data() {
        LogUtil.log(3, DEBUG, TAG, "getRadioAbortOperationData");

        byte[] data = {FRAME_HEADER, COMMAND_7, 0, 0, 0, 0, 0, 0};
        return data;
    }

    public byte[] getRadioCommand6Data() {
        LogUtil.log(3, DEBUG, TAG, "getRadioAbortOperationData");

        byte[] data = {FRAME_HEADER, COMMAND_6, 0, 0, 0, 0, 0, 0};
        return data;
    }

    /**
     * Byte 0 is 1 for a write and 0 for a read, and only the low 16 bits of address are kept.
     * Example: address 0x0123 with data 0x11223344 gives 01 00 23 01 44 33 22 11.
     */
    public byte[] getMacWriteRegisterData(int address, int data) {
        LogUtil.log(3, DEBUG, TAG, "getMacWriteRegisterData");

        byte[] dataArray = new byte[8];

        dataArray[0] = COMMAND_1;
        dataArray[1] = 0;
        dataArray[2] = (byte) (address & 0xff);
        dataArray[3] = (byte) ((address >> 8) & 0xff);
        dataArray[4] = (byte) (data & 0xff);
        dataArray[5] = (byte) ((data >> 8) & 0xff);
        dataArray[6] = (byte) ((data >> 16) & 0xff);
        dataArray[7] = (byte) ((data >> 24) & 0xff);

        return dataArray;
    }

    /**
     * Same layout as the write frame, but byte 0 and the value bytes 4–7 stay zero.
     */
    public byte[] getMacReadRegisterData(int address) {
        LogUtil.log(3, DEBUG, TAG, "getMacReadRegisterData");

        byte[] dataArray = new byte[8];

        dataArray[0] = 0;
        dataArray[1] = 0;
        dataArray[2] = (byte) (address & 0xff);
        dataArray[3] = (byte) ((address >> 8) & 0xff);
        dataArray[4] = 0;
        dataArray[5] = 0;
        dataArray[6] = 0;
        dataArray[7] = 0;

        return dataArray;
    }
}
