package com.jaldetor.lib.rfid.type;

import android.support.annotation.NonNull;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

/**
 * Class for the selection criteria when selecting the tag to access.
 * <p>Each criteria consists of the following members.</p>
 * <p>Target: S0, S1, S2, S3, SL</p>
 * <p>Bank: file type, epc, tid, user area</p>
 * <p>Offset</p>
 * <p>Length</p>
 * <p>Action</p>
 * <p>Also, you can select tags by combining up to 8 criterias.</p>
 */
public class SelectionCriterias implements Cloneable {
    /**
     * max count of criteria.
     */
    public static final int CRITERIA_MAX_COUNT = 8;
    /**
     * maximum length of mask in half bytes (hex characters).
     */
    public static final int MASK_LENGTH_MAX_IN_HALF_BYTE = 64;

    /**
     * Criteria keep insertion order, and toBytes writes them in that same order.
     */
    private ArrayList<Criteria> criteriaList = new ArrayList<>();

    /**
     * An enumeration type that represents the result of the operation when adding the Criteria to SelectionCriterias.
     */
    public static class Result {
        /**
         * success
         */
        public static final int SUCCESS = 0;
        /**
         * Error because there was no capacity
         */
        public static final int CRITERIA_COUNT_ERROR = -1;
        /**
         * bank error
         */
        public static final int BANK_ERROR = -2;
        /**
         * action error
         */
        public static final int ACTION_ERROR = -3;
        /**
         * mask error
         */
        public static final int MASK_ERROR = -4;
        /**
         * start position error
         */
        public static final int START_POS_ERROR = -5;
        /**
         * an error in the mask length bit
         */
        public static final int MASK_LENGTH_BIT_ERROR = -6;
        /**
         * error in target means an invalid value
         */
        public static final int TARGET_ERROR = -7;
    }

    /**
     * enumeration value about the target
     */
    public static class Target {
        /**
         * inventoried at S0.
         */
        public static final int INVENTORIED_S0 = 0;
        /**
         * inventoried at S1.
         */
        public static final int INVENTORIED_S1 = 1;
        /**
         * inventoried at S2.
         */
        public static final int INVENTORIED_S2 = 2;
        /**
         * inventoried at S3.
         */
        public static final int INVENTORIED_S3 = 3;
        /**
         * SL flag.
         */
        public static final int SELECTED = 4;
    }

    /**
     * enumeration value about the inventory range bank.
     */
    public static class Bank {
        /**
         * file type.
         */
        public static final int FILE_TYPE = 0;
        /**
         * EPC data bank.
         */
        public static final int EPC = 1;
        /**
         * TID data bank.
         */
        public static final int TID = 2;
        /**
         * USER data bank.
         */
        public static final int USER = 3;
    }

    /**
     * enumeration for applying the match state of an inventoried or SL flag for matching and non-matching tags.
     */
    public static class Action {
        public static final int ASLINVA_DSLINVB = 0;
        public static final int ASLINVA_NOTHING = 1;
        public static final int NOTHING_DSLINVB = 2;
        public static final int NSLINVS_NOTHING = 3;
        public static final int DSLINVB_ASLINVA = 4;
        public static final int DSLINVB_NOTHING = 5;
        public static final int NOTHING_ASLINVA = 6;
        public static final int NOTHING_NSLINVS = 7;
    }

    /**
     * default constructor.
     */
    public SelectionCriterias() {
    }

    /**
     * This returns the live list, not a copy. Changes made through it bypass the count limit and
     * the field checks in makeCriteria.
     */
    public ArrayList<Criteria> getCriteria() {
        return criteriaList;
    }

    /**
     * Insert the selection criteria values into the internal structure of the current object.
     * @param target target.
     * @param bank memory bank.
     * @param mask mask.
     * @param offset mask start offset.
     * @param mlen mask length (in bits).
     * @param action action.
     * @return the result of adding criteria to selection criterias.
     */
    public int makeCriteria(int target, int bank, String mask, int offset, int mlen, int action) {
        // Index -1 means the criterion is appended at the end.
        return makeCriteria(-1, target, bank, mask, offset, mlen, action);
    }

    /**
     * Insert the selection criteria values into the internal structure at the current object in specified position.
     * @param index index to insert.
     * @param target target.
     * @param bank memory bank.
     * @param mask mask.
     * @param offset mask start offset.
     * @param mlen mask length (in bits).
     * @param action action.
     * @return the result of adding criteria to selection criterias.
     */
    public int makeCriteria(int index, int target, int bank, String mask, int offset, int mlen, int action) {
        // The checks run in order, and the first one that fails decides the returned code. Nothing
        // is added unless the result stays SUCCESS.
        int result = Result.SUCCESS;

        if (criteriaList == null || criteriaList.size() >= SelectionCriterias.CRITERIA_MAX_COUNT) {
            result = Result.CRITERIA_COUNT_ERROR;
        } else if (target < SelectionCriterias.Target.INVENTORIED_S0 || target > SelectionCriterias.Target.SELECTED) {
            result = Result.TARGET_ERROR;
        } else if (bank > SelectionCriterias.Bank.USER || bank < SelectionCriterias.Bank.FILE_TYPE){
            result = Result.BANK_ERROR;
        } else if (action < SelectionCriterias.Action.ASLINVA_DSLINVB || action > SelectionCriterias.Action.NOTHING_NSLINVS){
            result = Result.ACTION_ERROR;
        } else if ((mask == null || mask.length() == 0) && mlen > 0) {
            result = Result.MASK_ERROR;
        } else {
            // For the file-type bank the mask must be one or two hex characters. The caller's mlen
            // and offset are discarded and forced to 8 bits at offset 0.
            if(bank == SelectionCriterias.Bank.FILE_TYPE) {
                if(mask == null || mask.length() == 0 || mask.length() > 2) {
                    result = Result.MASK_ERROR;
                } else {
                    mlen = 8; offset = 0;
                }
            } else {
                // The mask is hex with two characters per byte, so its length must be even and at
                // most 64 characters (32 bytes, 256 bits).
                if(mask != null && (mask.length() > SelectionCriterias.MASK_LENGTH_MAX_IN_HALF_BYTE || mask.length() % 2 != 0)){
                    result = Result.MASK_ERROR;
                } else if(mask != null && (mlen < 0 || mlen > (SelectionCriterias.MASK_LENGTH_MAX_IN_HALF_BYTE<<2))){
                    result = Result.MASK_LENGTH_BIT_ERROR;
                } else if(mlen > (mask == null ? 0 : mask.length()<<2)){
                    result = Result.MASK_ERROR;
                } else if(offset < 0 || offset > (SelectionCriterias.MASK_LENGTH_MAX_IN_HALF_BYTE<<2) - mlen){
                    result = Result.START_POS_ERROR;
                } else if(bank == SelectionCriterias.Bank.EPC && offset < 16){
                    result = Result.START_POS_ERROR;
                } else if (mask != null && mlen > mask.length()<<2) {
                    result = Result.MASK_LENGTH_BIT_ERROR;
                }
            }

            if(result == Result.SUCCESS){
                Criteria c = new Criteria(target, bank, mask, offset, mlen, action);
                // An index outside the list, including size(), appends instead of inserting.
                if (index < 0 || index >= criteriaList.size()) {
                    criteriaList.add(c);
                } else {
                    criteriaList.add(index, c);
                }
            }
        }

        return result;
    }

    /**
     * add and addAll do no validation and no count check. Only makeCriteria enforces
     * CRITERIA_MAX_COUNT and the field ranges.
     */
    public void add(Criteria criteria) {
        criteriaList.add(criteria);
    }

    public void add(int index, Criteria criteria) { criteriaList.add(index, criteria); }

    public void addAll(Collection<Criteria> c) {
        criteriaList.addAll(c);
    }

    public void addAll(SelectionCriterias criterias) {
        criteriaList.addAll(criterias.getCriteria());
    }

    public void remove(Criteria criteria) {
        criteriaList.remove(criteria);
    }

    public void remove(int index) {
        criteriaList.remove(index);
    }

    public void replace(int index, Criteria criteria) {
        // ArrayList.remove(int) throws IndexOutOfBoundsException for a bad index, so replace
        // throws too. The new criterion takes the same slot.
        Criteria item = criteriaList.remove(index);
        if (item != null) {
            criteriaList.add(index, criteria);
        }
    }

    public void clear() {
        criteriaList.clear();
    }

    public Criteria getCriteria(int index) {
        // An out-of-range index returns null instead of throwing, unlike remove(int) and replace.
        if (index < 0 || index >= criteriaList.size()) { return null; }
        return criteriaList.get(index);
    }

    public int size() { return criteriaList.size(); }

    @Override
    @NonNull
    protected Object clone() throws CloneNotSupportedException {
        SelectionCriterias cloneCriterias = (SelectionCriterias)super.clone();
        // super.clone copies only the list reference, so the list is rebuilt to give the copy its
        // own list. The Criteria objects are shared by both copies, and their fields are final.
        cloneCriterias.criteriaList = new ArrayList<>(cloneCriterias.getCriteria());
        return cloneCriterias;
    }

    public byte[] toBytes() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();

        try {
            for (Criteria criteria : criteriaList) {
                bytes.write(criteria.toBytes());
            }
        } catch (IOException e) {
            // OutputStream.write(byte[]) declares IOException; this null return covers that
            // declared case.
            return null;
        }

        return bytes.toByteArray();
    }

    /**
     * Records lie back to back, and each one starts with its own total-length byte, as written by
     * toBytes.
     */
    public static SelectionCriterias parseFrom(byte[] bytes) {
        SelectionCriterias criterias = new SelectionCriterias();

        Criteria criteria;
        for (int i = 0; i < bytes.length;) {
            criteria = Criteria.parseFrom(bytes, i);
            if (criteria != null) {
                criterias.add(criteria);
                // The scan advances by the re-encoded size. This equals the record's length byte
                // when the mask decodes and re-encodes to the same byte count, as ASCII hex does.
                i += criteria.toBytes().length;
            } else {
                // A byte that cannot start a record is stepped over, and parsing tries again at
                // the next byte.
                i++;
            }
        }

        return criterias;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();

        for (Criteria criteria : criteriaList) {
            builder.append(criteria.toString()).append(" ");
        }

        return builder.toString();
    }

    public static class Criteria {
        private final int target;
        private final int bank;
        private final String mask;
        private final int offset;
        private final int length;
        private final int action;
        private final int byteAlignedLength;

        public Criteria(int target, int bank, String mask, int offset, int length, int action) {
            this.target = target;
            this.bank = bank;
            this.mask = mask;
            this.offset = offset;
            this.length = length;
            this.action = action;
            // This is the bit count of the whole mask, four per hex character, independent of
            // length: "3000" gives 16.
            this.byteAlignedLength = mask != null ? mask.length() << 2 : 0;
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

        public short getByteAlignedLength() { return (short)byteAlignedLength; }

        public short getLength() { return (short)length; }

        public byte[] toBytes() {
            byte[] maskBytes = null;
            byte[] extras;
            byte[] bytes;

            // The layout is byte 0 total length, then target, bank, offset, length and action,
            // then the mask characters. For example, mask "3000" gives 6 + 4 = 10 bytes.
            int totalLength = 6;
            if (mask != null) {
                // getBytes uses the platform default charset; hex digits encode as one byte each.
                maskBytes = mask.getBytes();
                totalLength += maskBytes.length;
            }

            bytes = new byte[totalLength];
            extras = bytes;

            // Each header field holds one byte, and parseFrom reads each back as 0 to 255.
            extras[0] = (byte)totalLength;
            extras[1] = (byte)target;
            extras[2] = (byte)bank;
            extras[3] = (byte)offset;
            extras[4] = (byte)length;
            extras[5] = (byte)action;

            if (maskBytes != null) {
                System.arraycopy(maskBytes, 0, extras, 6, maskBytes.length);
            }

            return bytes;
        }

        public static Criteria parseFrom(byte[] input) {
            return parseFrom(input, 0);
        }

        public static Criteria parseFrom(byte[] input, int start) {
            if (input == null || start >= input.length) {
                return null;
            }

            // This rejects a record whose length byte claims more bytes than remain from start, or
            // whose six header bytes do not all remain.
            if (input[start] > (input.length - start) || (input.length - start) < 6) {
                return null;
            }

            // A 6-byte record has no mask and comes back with "" rather than null, so a null-mask
            // criterion does not round-trip unchanged.
            String mask = "";
            if (input[start] > 6) {
                mask = new String(Arrays.copyOfRange(input, start + 6, start + input[start]));
            }

            // & 0xFF reads each field as unsigned.
            return new Criteria(
                    input[start + 1] & 0xFF,
                    input[start + 2] & 0xFF,
                    mask,
                    input[start + 3] & 0xFF,
                    input[start + 4] & 0xFF,
                    input[start + 5] & 0xFF
            );
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();

            sb.append("Bank: ").append(bank);
            sb.append(", Target: ").append(target);
            sb.append(", Action: ").append(action);
            sb.append(", Offset: ").append(offset);
            sb.append(", Length: ").append(length);
            sb.append(", Mask: ").append(mask);

            return sb.toString();
        }
    }
}
