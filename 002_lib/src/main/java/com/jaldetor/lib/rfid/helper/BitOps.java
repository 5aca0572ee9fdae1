/*
 * Static helpers for building 32-bit field values. maskShift keeps the low bits of a value and
 * moves them to a bit position, and most pack methods fix its width and position. bitMask, setBit
 * and orInverseMask work on single bits. Several methods share identical bodies under different
 * names, for example pack2BitsAt0 and pack2BitsAt0B.
 */
package com.jaldetor.lib.rfid.helper;

public class BitOps {
    /**
     * An unsigned shift fills from the left with zeros, so maskBits 4 gives -1 >>> 28 = 0xF, and
     * pack3BitsAt4(0xF) is then (0xF & 7) << 4 = 0x70. Java uses only the low five bits of a shift
     * distance, so maskBits 0 shifts by 32 mod 32 = 0 and keeps all 32 bits. Value bits moved past
     * bit 31 are lost.
     */
    public static final int maskShift(int value, int maskBits, int shiftBits) {
        // 논리 시프트이므로 mask는 하위 maskBits 비트만 1이다
        int mask = -1 >>> (32 - maskBits);
        return (value & mask) << shiftBits;
    }

    public static final int packLow4(int value) {
        return maskShift(value, 4, 0);
    }

    /**
     * Width and shift add up to 32, so the field fills bits 9 through 31.
     */
    public static final int pack23BitsAt9(int value) {
        return maskShift(value, 23, 9);
    }

    public static final int pack1BitAt4(int value) {
        return maskShift(value, 1, 4);
    }

    public static final int pack2BitsAt5(int value) {
        return maskShift(value, 2, 5);
    }

    public static final int pack2BitsAt7(int value) {
        return maskShift(value, 2, 7);
    }

    public static final int pack2BitsAt0(int value) {
        return maskShift(value, 2, 0);
    }

    public static final int pack2BitsAt0B(int value) {
        return maskShift(value, 2, 0);
    }

    public static final int pack8BitsAt0(int value) {
        return maskShift(value, 8, 0);
    }

    public static final int pack24BitsAt8(int value) {
        return maskShift(value, 24, 8);
    }

    /**
     * The shift takes bitIndex modulo 32, so bitMask(32) is 1.
     */
    public static final int bitMask(int bitIndex) {
        return (1 << bitIndex);
    }

    public static final int unitMask() {
        return bitMask(0);
    }

    public static final int pack3BitsAt1(int value) {
        return maskShift(value, 3, 1);
    }

    public static final int pack3BitsAt4(int value) {
        return maskShift(value, 3, 4);
    }

    public static final int bitMaskOfSeven(int value) {
        return bitMask(7);
    }

    public static final int pack24BitsAt8Alt(int value) {
        return maskShift(value, 24, 8);
    }

    public static final int setBit(int value, int mask) {
        return (value | bitMask(mask));
    }

    /**
     * Sets every bit except the chosen one, which keeps its value from value: orInverseMask14(0)
     * is 0xFFFFBFFF.
     */
    public static final int orInverseMask(int value, int mask) {
        return (value | ~bitMask(mask));
    }

    /**
     * setBit14(0) is 0x4000, and a value with bit 14 already set is returned unchanged.
     */
    public static final int setBit14(int value) {
        return setBit(value, 14);
    }

    public static final int orInverseMask14(int value) {
        return orInverseMask(value, 14);
    }

    public static final int lowMask(int bits) {
        return -1 >> (32 - bits);
    }

    public static final int shiftedMask(int bits, int shift) {
        return lowMask(bits) << shift;
    }

    public static final void setTwoFields(int target, int value, int bits, int shift) {
        shiftedMask(bits, shift);
        maskShift(value, bits, shift);
    }

    public static final void setBitsAt6(int value, int bits) {
        setTwoFields(value, bits, 8, 6);
    }

    public static final int pack6BitsAt0(int value) {
        return maskShift(value, 6, 0);
    }

    public static final int orInverseMask14B(int value) {
        return orInverseMask(value, 14);
    }

    public static final int pack8BitsAt6(int value) {
        return maskShift(value, 8, 6);
    }

    public static final int pack17BitsAt15(int value) {
        return maskShift(value, 17, 15);
    }

    public static final int pack4BitsAt0(int value) {
        return maskShift(value, 4, 0);
    }

    public static final int pack4BitsAt4(int value) {
        return maskShift(value, 4, 4);
    }

    public static final int pack4BitsAt8(int value) {
        return maskShift(value, 4, 8);
    }

    public static final int pack8BitsAt12(int value) {
        return maskShift(value, 8, 12);
    }

    public static final int pack12BitsAt20(int value) {
        return maskShift(value, 12, 20);
    }

    public static final int pack8BitsAt0B(int value) {
        return maskShift(value, 8, 0);
    }

    public static final int pack24BitsAt8C(int value) {
        return maskShift(value, 24, 8);
    }

    public static final int pack31BitsAt1(int value) {
        return maskShift(value, 31, 1);
    }

    public static final int unitMaskAlt() {
        return bitMask(0);
    }
}
