/*
 * Groups small helpers for radio command bytes. The builder classes fill an 8-byte array in their
 * constructor and hand it out through getData; RadioCodes holds int constants; RadioResponse pulls
 * four int fields out of a reply array. The register builders lay out bytes the same way as the
 * register methods in MacCommands, and OpCommand matches their CMD_HEADER operations, with 0x40 in
 * byte 0. Nothing here sends data; callers pass the arrays on.
 */
package com.jaldetor.lib.rfid.vendor.chip.impinj;

import com.jaldetor.lib.util.ArrayUtil;

public class RadioCommands
{
	public static class RadioStatus
	{
		private int sequence;

		private int channel;
		
		private int power;
		
		private int gain;
		
		private int timeout;
		
		private int retries;		
	}
	
	public static class RadioCodes
	{
		public static final int CODE_0 = 0;
		public static final int CODE_1 = 1;
		public static final int CODE_2 = 2;
		public static final int CODE_3 = 3;
		public static final int CODE_4 = 4;
		public static final int CODE_5 = 5;
		public static final int CODE_6 = 6;
		public static final int CODE_7 = 7;
		public static final int CODE_8 = 8;
		public static final int CODE_9 = 9;
		public static final int CODE_10 = 10;
		public static final int CODE_11 = 11;
		public static final int CODE_12 = 12;
		public static final int CODE_13 = 13;
		public static final int CODE_14 = 14;
		public static final int CODE_15 = 15;
		public static final int CODE_16 = 16;
		public static final int CODE_17 = 17;
		public static final int CODE_18 = 18;
		public static final int CODE_19 = 19;
		
		public static final int CODE_4096 = 4096;
		public static final int CODE_4097 = 4097;
		public static final int CODE_4098 = 4098;
		public static final int CODE_4099 = 4099;
		
		public static final int CODE_4100 = 4100;
		public static final int CODE_4101 = 4101;
		public static final int CODE_4102 = 4102;
		public static final int CODE_4103 = 4103;
		public static final int CODE_4104 = 4104;
		
		public static final int CODE_4105 = 4105;
		public static final int CODE_4106 = 4106;
		public static final int CODE_4107 = 4107;
		public static final int CODE_4108 = 4108;
		
		public static final int CODE_8192 = 8192;
		
		public static final int CODE_12288 = 12288;
		public static final int CODE_12289 = 12289;
		public static final int CODE_12290 = 12290;
		public static final int CODE_12291 = 12291;
		public static final int CODE_12292 = 12292;
		public static final int CODE_12293 = 12293;
		public static final int CODE_12294 = 12294;
		public static final int CODE_12295 = 12295;
		public static final int CODE_12296 = 12296;
		public static final int CODE_12297 = 12297;
		public static final int CODE_12298 = 12298;
		public static final int CODE_12299 = 12299;
		public static final int CODE_12300 = 12300;
		public static final int CODE_12302 = 12302;
		
		public static final int CODE_16384 = 16384;
		
		public static final int CODE_4080 = 4080;
		public static final int CODE_4081 = 4081;
		
		public static final int CODE_64703 = 64703;
		
		public static final int CODE_NEG_3  = -3;
	}

	/**
	 * Builds 00 00, then the 16-bit offset low byte first, then four zero bytes.
	 */
	public static class ReadRegisterCommand
	{
		private final byte[] data = new byte[8];		
		
		/**
		 * The int parameter data shadows the array field, which is why every write here goes
		 * through this.data.
		 */
		public ReadRegisterCommand(int offset, int data)
		{
	        this.data[0] = 0x00;
	        this.data[1] = 0x00;
	        this.data[2] = (byte) (offset & 0xff);
	        this.data[3] = (byte) (offset >> 8 & 0xff);
	        this.data[4] = 0x00;
	        this.data[5] = 0x00;
	        this.data[6] = 0x00;
	        this.data[7] = 0x00;
		}

		/**
		 * Returns the array itself, not a copy, so a caller's changes alter this command.
		 */
		public byte[] getData()
		{
			return data;
		}
	}

	public static class WriteRegisterCommand
	{
		private final byte[] data = new byte[8];		
		
		/**
		 * Byte 0 is 1; bytes 2-3 hold the offset and bytes 4-7 the value, each low byte first.
		 * Offset 0x10 with value 0x12345678 gives 01 00 10 00 78 56 34 12.
		 */
		public WriteRegisterCommand(int offset, int value)
		{
	        data[0] = 0x01;
	        data[1] = 0x00;
	        data[2] = (byte) (offset & 0xff);
	        data[3] = (byte) (offset >> 8 & 0xff);
	        data[4] = (byte) (value & 0xff);
	        data[5] = (byte) (value >> 8 & 0xff);
	        data[6] = (byte) (value >> 16 & 0xff);
	        data[7] = (byte) (value >> 24 & 0xff);	
		}

		/**
		 * Returns the array itself, not a copy, so a caller's changes alter this command.
		 */
		public byte[] getData()
		{
			return data;
		}
	}

	public static final int PROTOCOL_VERSION = 2;
	
	public static final int FRAME_LENGTH = 12;
	
	private static final int STATUS_OK = 0;
	private static final int STATUS_BUSY = 1;
	/**
	 * Put in byte 0 of every OpCommand.
	 */
	private static final int FLAG_ACK = 0x40;

	public static class OpCommand
	{
		private final byte[] data = new byte[8];
		
		/**
		 * The opcode is cut to its low 8 bits in byte 1, so new OpCommand(2) gives 40 02 and six
		 * zero bytes.
		 */
		public OpCommand(int opcode)
		{
	        data[0] = (byte) FLAG_ACK;
	        data[1] = (byte) opcode;
	        data[2] = 0x00;
	        data[3] = 0x00;
	        data[4] = 0x00;
	        data[5] = 0x00;
	        data[6] = 0x00;
	        data[7] = 0x00;
		}
		
		/**
		 * Returns the array itself, not a copy, so a caller's changes alter this command.
		 */
		public byte[] getData()
		{
			return data;
		}
	}

	public static class RadioResponse
	{
		private static final int RESPONSE_LENGTH = 6;

		private static final int OFFSET_TYPE = 0;
		private static final int OFFSET_STATUS = 1;
		private static final int OFFSET_ADDRESS = 2;
		private static final int OFFSET_VALUE = 4;

		public int type;
		public int status;
		public int address;
		public int value;

		/**
		 * Decodes a reply of at least 6 bytes; anything shorter leaves all four fields 0, so zeros
		 * alone do not tell a short reply from one whose bytes were 0. A null array throws when
		 * its length is read.
		 */
		public RadioResponse(byte[] data)
		{
			final int length = data.length;

			if (length >= RESPONSE_LENGTH) {
				// type and status come from signed bytes, so values 0x80-0xff appear as negative
				// ints; for example, 0xff becomes -1.
				this.type = data[OFFSET_TYPE];
				this.status = data[OFFSET_STATUS];
				// The reads start at OFFSET_ADDRESS + 1 = 3 and OFFSET_VALUE + 1 = 5, one past the
				// named offsets.
				this.address = ArrayUtil.readUInt16At(data, OFFSET_ADDRESS + 1);
				this.value = ArrayUtil.readUInt16At(data, OFFSET_VALUE + 1);
			}
			else {
				this.type = 0;
				this.status = 0;
				this.address = 0;
				this.value = 0;
			}
		}
	}
}
