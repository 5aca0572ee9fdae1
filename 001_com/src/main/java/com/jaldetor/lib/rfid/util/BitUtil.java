/*
 * Static helpers that mask an int down to its low bits and then shift the result left, plus
 * helpers that set or clear a single bit. The fixed wrappers call extractBits, setBit or clearBit
 * with set widths and offsets. In every extractBits wrapper the width plus the offset is 32 or
 * less, so no kept bit is shifted off the top.
 */
package com.jaldetor.lib.rfid.util;

public class BitUtil {

    /**
     * Masks a value to the given bit width and shifts it to the given offset.
     * @param value     value
     * @param length    number of bits to keep
     * @param offset    bit offset
     * @return the masked value shifted left by offset
     */
    public static int extractBits(int value, int length, int offset) {
        // The mask is all ones shifted right by 32 minus length. For extractBits(0x1F, 2, 5) the
        // mask is 0x3, which gives 0x3 << 5 = 0x60. Java takes shift distances mod 32, so a length
        // of 0 gives a full mask, the same as 32.
        return (value & (0xffffffff >>> (32 - length))) << offset;
    }

    public static int bitMask(int bit) {
        return 0x1 << bit;
    }

    public static int unitMask () {
        return bitMask(0x0);
    }
    public static int defaultMask() {
        return unitMask();
    }

    public static int setBit(int value, int bit) {
        // & binds tighter than |, so this is value | bitMask(bit); the & 0xffffffff leaves the
        // mask unchanged.
        return value | bitMask(bit) & 0xffffffff;
    }

    public static int clearBit(int value, int bit) {
        // XOR with all ones inverts the mask, so only the chosen bit is cleared.
        return value & (bitMask(bit) ^ 0xffffffff);
    }

    /**
     * The 31-bit mask drops bit 31 of the input before the shift, so 0x80000001 gives 1 << 1 = 2.
     */
    public static int extractBits31At1(int value) {
        return extractBits(value, 31, 1);
    }

    public static int extractBits2Low(int value) {
        return extractBits(value, 2, 0);
    }

    public static int extractBits2At7(int value) {
        return extractBits(value, 2, 7);
    }

    public static int extractBits2At5(int value) {
        return extractBits(value, 2, 5);
    }

    public static int extractBits24(int value) {
        return extractBits(value, 24, 8);
    }

    public static int extractBits24At8(int value) {
        return extractBits(value, 24, 8);
    }

    public static int extractByte0(int value) {
        return extractBits(value, 8, 0);
    }

    public static int extractLow8(int value) {
        return extractBits(value, 8, 0);
    }

    public static int extractBits8At12(int value) {
        return extractBits(value, 8, 12);
    }

    public static int extractBits3At1(int value) {
        return extractBits(value, 3, 1);
    }

    public static int extractLow4(int value) {
        return extractBits(value, 4, 0);
    }

    public static int extractNibble0(int value) { return extractBits(value, 4, 0); }

    public static int extractBits3At4(int value) {
        return extractBits(value, 3, 4);
    }

    public static int extractBits17At15(int value) {
        return extractBits(value, 17, 15);
    }

    public static int extractBits4At8(int value) {
        return extractBits(value, 4, 8);
    }


    /**
     * Returns value with bit 14 set, through setBit; no masking or shifting happens here.
     */
    public static int extractBits14(int value) { return setBit(value, 14); }

    public static int extractBits4At4(int value) {
        return extractBits(value, 4, 4);
    }

    public static int extractBits2(int value) {
        return extractBits(value, 2, 0);
    }

    public static int extractBits24At8b(int value) {
        return extractBits(value, 24, 8);
    }

    public static int extractBits12At20(int value) {
        return extractBits(value, 12, 20);
    }

    /**
     * Masks 23 bits and shifts them by 9, so the result can use all 32 bits.
     */
    public static int extractBits23(int value) { return extractBits(value, 23, 9); }

    public static int extractBits8At6(int value) { return extractBits(value, 8, 6); }

    /**
     * clearLow14 and setLow14 both return value with bit 14 cleared and every other bit unchanged.
     */
    public static int clearLow14(int value) {
        return clearBit(value, 14);
    }
    public static int setLow14(int value) { return clearBit(value, 14); }

    /**
     * Keeps only bit 0 and moves it to bit 4, so 3 gives 1 << 4 = 16.
     */
    public static int extractBit4(int value) { return extractBits(value, 1, 4); }

}
