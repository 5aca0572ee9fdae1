/*
 * Keeps an ordered list of selection criteria, each holding a target, memory bank, mask string,
 * bit offset, bit length and action. makeCriteria checks its arguments, including the limit of
 * eight entries, and returns a Result code, while add, replace and addAll put entries in
 * unchecked. toBytes joins each entry's record, a 6-byte header followed by the mask characters,
 * into one array. parseFrom walks such an array back into entries, stepping one byte forward
 * wherever no record can be read. clone copies the list, so the two holders can add and remove
 * entries on their own but share the Criteria objects.
 */
package com.jaldetor.lib.rfid.type;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

public class SelectionCriterias implements Cloneable
{
	public static final int CRITERIA_MIN_COUNT = 1;
	public static final int CRITERIA_MAX_COUNT = 8;

	/**
	 * Each mask character counts as 4 bits, so 64 characters give 256 bits, which matches the
	 * 256-bit limit on length and offset in makeCriteria.
	 */
	public static final int MASK_LENGTH_MAX_IN_HALF_BYTE = 64;

	private ArrayList<Criteria> criteria;

	public SelectionCriterias()
	{
		criteria = new ArrayList<Criteria>();
	}

	public static class Target
	{
		public static final int INVENTORIED_S0 = 0;
		public static final int INVENTORIED_S1 = 1;
		public static final int INVENTORIED_S2 = 2;
		public static final int INVENTORIED_S3 = 3;
		public static final int SELECTED = 4;
	}
	
	public static class Bank
	{
		public static final int FILE_TYPE = 0;
		public static final int EPC = 1;
		public static final int TID = 2;
		public static final int USER = 3;
	}
	
	public static class Action
	{
		public static final int ASLINVA_DSLINVB = 0;
		public static final int ASLINVA_NOTHING = 1;
		public static final int NOTHING_DSLINVB = 2;
		public static final int NSLINVS_NOTHING = 3;
		public static final int DSLINVB_ASLINVA = 4;
		public static final int DSLINVB_NOTHING = 5;
		public static final int NOTHING_ASLINVA = 6;
		public static final int NOTHING_NSLINVS = 7;
	}
	
	public static class Result
	{
		public static final int SUCCESS                 =  0;
		public static final int CRITERIA_COUNT_ERROR    = -1;
		public static final int BANK_ERROR              = -2;
		public static final int ACTION_ERROR            = -3;
		public static final int MASK_ERROR              = -4;
		public static final int START_POS_ERROR         = -5;
		public static final int MASK_LENGTH_BIT_ERROR   = -6;
		public static final int TARGET_ERROR            = -7;
	}

	public static class Criteria
	{
		private int target = 0;
		private int bank = 0;
		private String mask;
		private int offset = 0;
		private int length = 0;
		private int action = 0;
		private int byteAlignedLength = 0;

		public Criteria(int target, int bank, String mask, int offset, int length, int action)
		{
			this.target = target;
			this.bank = bank;
			this.mask = mask;
			this.offset = offset;
			this.length = length;
			this.action = action;

			// This is the mask's bit count no matter what length was passed in: the mask "A1B2"
			// gives 16 here even when length is 12.
			this.byteAlignedLength = ((mask != null) ? (mask.length() * 4) : 0);
		}

		public static Criteria parseFrom(byte[] data)
		{
			return parseFrom(data, 0);
		}

		/**
		 * Record layout: byte 0 is the total record size including the 6-byte header, then target,
		 * bank, offset, length and action, then the mask characters. Returns null when data is
		 * null, offset is past the end, fewer than 6 bytes remain, or the declared size exceeds
		 * the remaining bytes.
		 */
		public static Criteria parseFrom(byte[] data, int offset)
		{
			if ((data != null) && (offset < data.length))
			{
				// The size byte is signed, so a value of 0x80 or more reads as negative. It then
				// passes the bounds check, no mask is taken, and the record is treated as a bare
				// 6-byte header.
				int length = data[offset];

				// The size byte must fit in the bytes that remain, and a full 6-byte header must
				// be present even when the size byte says less.
				if ((length > (data.length - offset)) || ((data.length - offset) < 6))
					return null;

				String mask = null;

				if (length > 6)
				{
					// The mask is every byte after the header up to the declared size: a size byte
					// of 10 gives 4 mask characters.
					byte[] maskBytes = Arrays.copyOfRange(data, offset + 6, offset + length);

					// The bytes are decoded with the platform default charset, the same charset
					// toBytes uses to encode them.
					mask = new String(maskBytes);
				}

				// Masking with 0xff reads each header field as 0 to 255 instead of a signed byte.
				return new Criteria(data[offset + 1] & 0xff, data[offset + 2] & 0xff, mask, data[offset + 3] & 0xff, data[offset + 4] & 0xff, data[offset + 5] & 0xff);
			}
			else
			{
				return null;
			}
		}

		public final int getTarget() {
			return target;
		}

		public final int getBank() {
			return bank;
		}

		public final String getMask() {
			return mask;
		}

		public final int getOffset() {
			return offset;
		}

		public final int getAction() {
			return action;
		}

		public short getByteAlignedLength()
		{
			return (short)byteAlignedLength;
		}

		public short getLength() {
			return (short)length;
		}

		/**
		 * Each header field is cut to its low 8 bits. The size byte is 6 plus the mask's encoded
		 * length, so the mask "A1B2" gives a 10-byte record.
		 */
		public byte[] toBytes()
		{
			byte[] maskData = null;
			int length = 6;

			if (mask != null)
			{
				maskData = mask.getBytes();
				length += maskData.length;
			}

			byte[] data = new byte[length];

			data[0] = (byte)length;
			data[1] = (byte)target;
			data[2] = (byte)bank;
			data[3] = (byte)offset;
			data[4] = (byte)this.length;
			data[5] = (byte)action;

			if (maskData != null)
				System.arraycopy(maskData, 0, data, 6, maskData.length);

			return data;
		}

		@Override
		public String toString() {
			String str = "Bank: " + String.valueOf(bank)
			+ ", Target: " + String.valueOf(target)
			+ ", Action: " + String.valueOf(action)
			+ ", Offset: " + String.valueOf(offset) + ", Length: " + String.valueOf(length)
			+ ", Mask: " + mask;
                     
			return str;
		}
	}

	/**
	 * Convenience method for creating and adding {@link SelectionCriterias.Criteria}
	 */
	public int makeCriteria(final int target, final int bank, final String mask, final int offset, final int length, final int action)
	{
		// An index of -1 is always out of range, so the new criteria is appended at the end.
		return makeCriteria(-1, target, bank, mask, offset, length, action);
	}
	
	/**
	 * Convenience method for creating and adding {@link SelectionCriterias.Criteria}
	 * 
	 * @param index out of range (e.g. -1) means add at end<br>
	 * 				else insert at index
	 */
	public int makeCriteria(int index, final int target, final int bank, final String mask, int offset, int length, final int action)
	{
		// Only this method enforces the eight-entry limit; add and addAll can push the list past
		// it.
		if ((criteria == null) || (criteria.size() >= CRITERIA_MAX_COUNT))
			return Result.CRITERIA_COUNT_ERROR;

		if ((target < Target.INVENTORIED_S0) || (target > Target.SELECTED))
			return Result.TARGET_ERROR;

		// A bank outside 0 to 3 skips every other check and falls through to BANK_ERROR at the
		// end.
		if ((bank <= Bank.USER) && (bank >= Bank.FILE_TYPE))
		{
			if ((action < Action.ASLINVA_DSLINVB) || (action > Action.NOTHING_NSLINVS))
				return Result.ACTION_ERROR;
			else if ((mask == null || mask.length() == 0) && length > 0)
				return Result.MASK_ERROR;
			else if (bank == Bank.FILE_TYPE)
			{
				// A FILE_TYPE mask must be 1 or 2 characters, and the offset and length given by
				// the caller are then replaced with 0 and 8.
				if (mask == null || mask.length() == 0 || mask.length() > 2) // maximum 1 byte
					return Result.MASK_ERROR;
				offset = 0;
				length = 8;
			}
			else
			{
				// Other banks need an even number of mask characters, which means whole bytes, and
				// at most 64 of them.
				if ((mask != null) && ((mask.length() > SelectionCriterias.MASK_LENGTH_MAX_IN_HALF_BYTE || mask.length() % 2 != 0)))
					return Result.MASK_ERROR;
				else if ((mask != null) && (length < 0 || length > 256))
					return Result.MASK_LENGTH_BIT_ERROR;

				int calcLength = (mask == null) ? 0 : mask.length() * 4;

				// The length may not be larger than the mask's bit count: the mask "A1B2" allows a
				// length of up to 16.
				if (length != calcLength && length > calcLength)
					return Result.MASK_ERROR;
				else if ((offset < 0) || (offset > (256 - length)))
					return Result.START_POS_ERROR;
				else if ((bank == Bank.EPC) && (offset < 16))
					return Result.START_POS_ERROR;
				else if ((mask != null) && (length > (mask.length() * 4)))
					return Result.MASK_LENGTH_BIT_ERROR;
			}

			Criteria criteria = new Criteria(target, bank, mask, offset, length, action);

			// An index that is negative or at or past the end appends the entry; any other index
			// shifts later entries back by one.
			if ((index < 0) || (index >= this.criteria.size()))
				this.criteria.add(criteria);
			else
				this.criteria.add(index, criteria);

			return Result.SUCCESS;
		}
		else
		{
			return Result.BANK_ERROR;
		}
	}

	/**
	 * Adds the entry without any check on its fields or on the count limit.
	 */
	public void add(Criteria criteria)
	{
		this.criteria.add(criteria);
	}

	public void add(int index, Criteria criteria)
	{
		this.criteria.add(index, criteria);
	}

	public void addAll(Collection<Criteria> collection)
	{
		criteria.addAll(collection);
	}
	
	public void addAll(SelectionCriterias criterias)
	{
		criteria.addAll(criterias.getCriteria());
	}
	
	public void remove(Criteria criteria)
	{
		this.criteria.remove(criteria);
	}
	
	public void remove(int index)
	{
		criteria.remove(index);
	}
	
	public void replace(int index, Criteria criteria)
	{
		// An index out of range throws from ArrayList.remove. The new entry goes in only when the
		// removed slot held a non-null element.
		if (this.criteria.remove(index) != null)
			this.criteria.add(index, criteria);
	}
	
	public void clear()
	{
		criteria.clear();
	}

	/**
	 * Returns criteria at index, null if index is out of bounds
	 */
	public Criteria getCriteria(int index)
	{
		if ((index < 0) || (index >= criteria.size()))
			return null;
		
		return criteria.get(index);
	}

	public int size()
	{
		return criteria.size();
	}
	
	/**
	 * Returns the live list, so changes made through it change this holder.
	 */
	public ArrayList<Criteria> getCriteria() {
		return criteria;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	protected Object clone() throws CloneNotSupportedException {
		SelectionCriterias clone = (SelectionCriterias)super.clone();
		// ArrayList.clone is shallow: the new list holds the same Criteria instances.
		clone.criteria = (ArrayList<SelectionCriterias.Criteria>)this.criteria.clone();
		return clone;
	}

	public byte[] toBytes()
	{
		ByteArrayOutputStream os = new ByteArrayOutputStream();

		try {
			for (Criteria criteria : this.criteria)
			{
				os.write(criteria.toBytes());
			}
		} catch (IOException e) {
			// ByteArrayOutputStream.write is declared with IOException through OutputStream, and
			// this path turns such a failure into a null result.
			return null;
		}

		return os.toByteArray();
	}
	
	public static SelectionCriterias parseFrom(byte[] data)
	{
		SelectionCriterias criterias = new SelectionCriterias();
		Criteria criteria;
		
		int index = 0;

		// data is read with no null check, so a null array throws here.
		while (index < data.length)
		{
			criteria = Criteria.parseFrom(data, index);

			if (criteria != null)
			{
				criterias.add(criteria);
				// Steps past the record as rebuilt from the parsed fields, which is 6 plus the
				// mask's encoded byte count. With a negative size byte that is 6, not the stored
				// size.
				index += criteria.toBytes().length;
			}
			else
			{
				// invalid data...
				index++;
			}
		}

		return criterias;
	}
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		
		for (Criteria criteria : criteria)
		{
			builder.append(criteria.toString() + " ");
		}
		
		return builder.toString();
	}
}
