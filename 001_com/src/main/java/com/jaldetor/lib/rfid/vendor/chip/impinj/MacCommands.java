/*
 * Builds 8-byte command payloads and returns each as a new array without sending anything, so
 * callers may change the result freely. The operation builders put a header byte at index 0 and an
 * opcode at index 1 and leave the other bytes zero. The register builders put a read/write flag
 * first, then a 16-bit offset and, for writes, a 32-bit value, each low byte first. No instance
 * state is kept, so one object can serve any number of calls.
 */
package com.jaldetor.lib.rfid.vendor.chip.impinj;

import com.jaldetor.lib.util.LogUtil;

public class MacCommands {
	
	private static final String TAG = "MacCmd";
	private static final boolean logEnabled = true;
	
	/**
	 * Shifting by 0 changes nothing, so CMD_HEADER is 0x40 and SN_HEADER is 0xc0; one of them goes
	 * in byte 0 of each operation command.
	 */
	private static final int CMD_HEADER = 0x40 << 0x00;
	private static final int SN_HEADER = 0xc0 << 0x00;
	
	/**
	 * Opcodes for byte 1; getSnOperationData pairs OP_GET_SN with SN_HEADER, and every other
	 * operation builder uses CMD_HEADER.
	 */
	private static final int OP_CANCEL = 0x01 << 0x00;
	private static final int OP_REBOOT = 0x02 << 0x00;
	private static final int OP_ABORT = 0x03 << 0x00;
	private static final int OP_PAUSE = 0x04 << 0x00;
	private static final int OP_RESUME = 0x05 << 0x00;
	private static final int OP_GET_SN = 0x06 << 0x00;
	private static final int OP_RESET_TO_BL = 0x07 << 0x00;
	
	public MacCommands() {
		LogUtil.log(3, logEnabled, TAG, "MacCmd");
	}
	
	/**
	 * Result is 40 01 followed by six zero bytes.
	 */
	public byte[] getCancelOperationData() {
		LogUtil.log(3, logEnabled, TAG, "getRadioCancelOperationData");
		byte[] data = new byte[8];
        data[0] = (byte)(CMD_HEADER & 0xff);
        data[1] = (byte)(OP_CANCEL & 0xff);
        data[2] = (byte) 0x00;
        data[3] = (byte) 0x00;
        data[4] = (byte) 0x00;
        data[5] = (byte) 0x00;
        data[6] = (byte) 0x00;
        data[7] = (byte) 0x00;
		return data;
	}
	
	/**
	 * Result is 40 02 followed by six zero bytes.
	 */
	public byte[] getRebootData() {
		LogUtil.log(3, logEnabled, TAG, "getRadioRebootData");
		byte[] data = new byte[8];
        data[0] = (byte)(CMD_HEADER & 0xff);
        data[1] = (byte)(OP_REBOOT & 0xff);
        data[2] = (byte) 0x00;
        data[3] = (byte) 0x00;
        data[4] = (byte) 0x00;
        data[5] = (byte) 0x00;
        data[6] = (byte) 0x00;
        data[7] = (byte) 0x00;
		return data;
	}
	
	/**
	 * Result is 40 03 followed by six zero bytes.
	 */
	public byte[] getAbortOperationData() {
		LogUtil.log(3, logEnabled, TAG, "getRadioAbortOperationData");
		byte[] data = new byte[8];
        data[0] = (byte)(CMD_HEADER & 0xff);
        data[1] = (byte)(OP_ABORT & 0xff);
        data[2] = (byte) 0x00;
        data[3] = (byte) 0x00;
        data[4] = (byte) 0x00;
        data[5] = (byte) 0x00;
        data[6] = (byte) 0x00;
        data[7] = (byte) 0x00;
		return data;
	}
	
	/**
	 * Result is 40 04 followed by six zero bytes.
	 */
	public byte[] getPauseOperationData() {
		LogUtil.log(3, logEnabled, TAG, "getRadioPauseOperationData");
		byte[] data = new byte[8];
        data[0] = (byte)(CMD_HEADER & 0xff);
        data[1] = (byte)(OP_PAUSE & 0xff);
        data[2] = (byte) 0x00;
        data[3] = (byte) 0x00;
        data[4] = (byte) 0x00;
        data[5] = (byte) 0x00;
        data[6] = (byte) 0x00;
        data[7] = (byte) 0x00;
		return data;
	}
	
	/**
	 * Result is 40 05 followed by six zero bytes.
	 */
	public byte[] getResumeOperationData() {
		LogUtil.log(3, logEnabled, TAG, "getRadioResumeOperationData");
		byte[] data = new byte[8];
        data[0] = (byte)(CMD_HEADER & 0xff);
        data[1] = (byte)(OP_RESUME & 0xff);
        data[2] = (byte) 0x00;
        data[3] = (byte) 0x00;
        data[4] = (byte) 0x00;
        data[5] = (byte) 0x00;
        data[6] = (byte) 0x00;
        data[7] = (byte) 0x00;
		return data;
	}
	
	/**
	 * Result is 40 07 followed by six zero bytes.
	 */
	public byte[] getResetToBlOperationData() {
		LogUtil.log(3, logEnabled, TAG, "getRadioResetToBlOperationData");
		byte[] data = new byte[8];
        data[0] = (byte)(CMD_HEADER & 0xff);
        data[1] = (byte)(OP_RESET_TO_BL & 0xff);
        data[2] = (byte) 0x00;
        data[3] = (byte) 0x00;
        data[4] = (byte) 0x00;
        data[5] = (byte) 0x00;
        data[6] = (byte) 0x00;
        data[7] = (byte) 0x00;
		return data;
	}
	
	/**
	 * Unlike the other operation builders, byte 0 here is SN_HEADER, giving c0 06 and six zero
	 * bytes.
	 */
	public byte[] getSnOperationData() {
		LogUtil.log(3, logEnabled, TAG, "getRadioGetSnOperationData");
		byte[] data = new byte[8];
        data[0] = (byte)(SN_HEADER & 0xff);
        data[1] = (byte)(OP_GET_SN & 0xff);
        data[2] = (byte) 0x00;
        data[3] = (byte) 0x00;
        data[4] = (byte) 0x00;
        data[5] = (byte) 0x00;
        data[6] = (byte) 0x00;
        data[7] = (byte) 0x00;
		return data;
	}
	
	/**
	 * Byte 0 is 1 and byte 1 is 0; bytes 2-3 hold the offset and bytes 4-7 the value, both low
	 * byte first. Offset bits above 16 are dropped, and a negative value goes out as its
	 * two's-complement bytes. For example, offset 0x0102 and value 0x0a0b0c0d give 01 00 02 01 0d
	 * 0c 0b 0a.
	 */
	public byte[] getWriteRegisterData(int offset, int data) {
		LogUtil.log(3, logEnabled, TAG, "getMacWriteRegisterData");
		byte[] buf = new byte[8];
        buf[0] = (byte)(0x01 & 0xff);
        buf[1] = (byte)0x00;
        buf[2] = (byte) (offset & 0xff);
        buf[3] = (byte) (offset >> 8 & 0xff);
        buf[4] = (byte) (data & 0xff);
        buf[5] = (byte) (data >> 8 & 0xff);
        buf[6] = (byte) (data >> 16 & 0xff);
        buf[7] = (byte) (data >> 24 & 0xff);
		return buf;
	}
	
	/**
	 * Same layout as getWriteRegisterData, but byte 0 is 0 and bytes 4-7 stay zero, so offset
	 * 0x0102 gives 00 00 02 01 00 00 00 00.
	 */
	public byte[] getReadRegisterData(int offset) {
		LogUtil.log(3, logEnabled, TAG, "getMacReadRegisterData");
		byte[] buf = new byte[8];
        buf[0] = (byte)0x00;
        buf[1] = (byte)0x00;
        buf[2] = (byte) (offset & 0xff);
        buf[3] = (byte) (offset >> 8 & 0xff);
        buf[4] = (byte) 0x00;
        buf[5] = (byte) 0x00;
        buf[6] = (byte) 0x00;
        buf[7] = (byte) 0x00;
		return buf;
	}
}
