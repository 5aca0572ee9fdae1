/*
 * Packs protocol parameter fields into int words by checking each field's range, shifting it into
 * place and OR-ing the fields together. Each encoder checks its fields in order and returns -3 on
 * the first out-of-range value, except CryptoSuiteCodec, which returns -101. So a caller gets
 * either the packed word or an error code, and no exception is thrown. The small check and
 * conversion helpers supply the range rules and turn booleans into 0 or 1 for those fields.
 */
package com.jaldetor.lib.rfid.vendor.protocol;

import com.jaldetor.lib.rfid.type.RFID;

public class ParamCodec {

    /**
     * Accepts 0 to 255 inclusive; PacketHeaderCodec and ModeWordCodec use it for byte-wide fields.
     */
    public static boolean isByte(int v) {
        boolean result;

        if(v >= 0 && v <= 0xFF) { // 1 byte
            result = true;
        } else {
            result = false;
        }

        return result;
    }

    /*
     * 파라미터 필드 별 Value 값을 적용하기 위한 Encoder or Decoder
     * 각 필드별 다른 값 범위를 가지므로 범위 체크 추가
     */

    public static class PacketHeaderCodec {
        public static int encode(int len, int pkt, int rfu, int flags, int lastFlags) {
            int result;

            // Fields are checked in order and the first failure returns -3, so the result does not
            // say which field was out of range.
            if(!isValid10Bit(len)) {
                result = -3;
            } else if(!isValid2Bit(pkt)) {
                result = -3;
            } else if(!isValid4Bit(rfu)) {
                result = -3;
            } else if(!isByte(flags)) {
                result = -3;
            } else if(!isValidByte(lastFlags)) {
                result = -3;
            } else {
                // Example: len 16, pkt 1, rfu 0, flags 2, lastFlags 0 gives (2 << 16) | (1 << 8) |
                // 16 = 0x20110. lastFlags sits in the top byte, so a value of 0x80 or more makes
                // the packed int negative.
                result = ((lastFlags << 24)
                        | (flags << 16)
                        | (rfu << 12)
                        | (pkt << 8)
                        | len);
            }

            return result;
        }

        /**
         * Each width check is inclusive: 10 bits is 0 to 1023, 2 bits is 0 to 3 and 4 bits is 0 to
         * 15.
         */
        public static boolean isValid10Bit(int v) {
            boolean result;
            if(v >= 0 && v <= 1023) { // 10 bit
                result = true;
            } else {
                result = false;
            }
            return result;
        }

        public static boolean isValid2Bit(int v) {
            boolean result;
            if(v >= 0 && v <= 3) { // 2 bit
                result = true;
            } else {
                result = false;
            }
            return result;
        }

        public static boolean isValid4Bit(int v) {
            boolean result;
            if(v >= 0 && v <= 15) { // 4 bit
                result = true;
            } else {
                result = false;
            }
            return result;
        }

        public static boolean isValidByte(int v) {
            boolean result;
            if(v >= 0 && v <= 0xFF) { // 1 byte
                result = true;
            } else {
                result = false;
            }
            return result;
        }
    }

    public static class CommandWordCodec {
        /**
         * Example: command 0x12 with repeat 3 gives (3 << 8) | 0x12 = 0x312. A repeat of 0 is
         * rejected, so the encoded word always carries at least one repeat.
         */
        public static int encode(int command, int repeat) {
            int result;

            if(!isValidByte(command)) { // Command Byte(0) ~ (255)
                result = -3;
            } else if(!isValidCount10(repeat)){ // Repeat (1) ~ (1023)
                result = -3;
            } else {
                result = ((repeat << 8) | command);
            }

            return result;
        }

        public static boolean isValidByte(int v) {
            boolean result;
            if(v >= 0 && v <= 0xFF) { // 1 byte
                result = true;
            } else {
                result = false;
            }
            return result;
        }

        public static boolean isValidCount10(int v) {
            boolean result;
            if(v > 0 && v <= 1023) { // 1 ~ 1023
                result = true;
            } else {
                result = false;
            }
            return result;
        }
    }

    public static class ModeWordCodec {
        /**
         * sessionId (0 or 1) goes to bit 8 and speed to bits 0 to 7. target is shifted up 16 bits
         * after isValidMask checks it against the session. Example: session 1, speed 5, target
         * 0x0003 gives 0x30105.
         */
        public static int encode(int sessionId, int speed, int target) {
            int result;

            if(!isValidFlag(sessionId)) {
                result = -3;
            } else if(!isByte(speed)) { // 0 ~ 255
                result = -3;
            } else if(!isValidMask(sessionId, target)) {
                result = -3;
            } else {
                result = ((target << 16) | (sessionId << 8) | speed);
            }

            return result;
        }

        public static boolean isValidFlag(int v) {
            boolean result;
            if(v == 0 || v == 1) {
                result = true;
            } else {
                result = false;
            }
            return result;
        }

        /**
         * For session 0, target may set only bits within 0x300F; for example 0x1003 passes and
         * 0x0010 fails. For session 1, bits 4 to 7 must be clear. Values above 0xFFFF are rejected
         * for both sessions.
         */
        public static boolean isValidMask(int sessionId, int target) {
            boolean result;

            if(!isValidFlag(sessionId)) {
                result = false;
            } else {
                if(sessionId == 0) {
                    if (target <= 0xFFFF && (target & 0xCFF0) == 0) {
                        result = true;
                    } else {
                        result = false;
                    }
                } else {
                    if (target <= 0xFFFF && (target & 0x00F0) == 0) {
                        result = true;
                    } else {
                        result = false;
                    }
                }
            }

            return result;
        }

    }

    public static class ControlWordCodec {
        /**
         * Bit layout: queryRepeat is bit 0, tagPopulation bits 1 to 5, compactMode bit 6,
         * twoStepMode bits 8 and 9, extendedTrexMode bit 10 and algorithm bits 11 and 12; bit 7
         * stays clear. Example: the inputs 1, 4, 0, 2, 1, 1 give 0x800 | 0x400 | 0x200 | 0x8 | 0x1
         * = 0xE09.
         */
        public static int encode(int queryRepeat,
                                   int tagPopulation,
                                   int compactMode,
                                   int twoStepMode,
                                   int extendedTrexMode,
                                   int algorithm) {
            int result;

            if (!isValidBit1(queryRepeat)) {
                result = -3;
            } else if (!isValidFiveBit(tagPopulation)) {
                result = -3;
            } else if (!isValidBit2(compactMode)) {
                result = -3;
            } else if (!isValidModeA(twoStepMode)) {
                result = -3;
            } else if (!isValidBit3(extendedTrexMode)) {
                result = -3;
            } else if (!isValidModeB(algorithm)) {
                result = -3;
            } else {
                result = (algorithm << 11)
                        | (extendedTrexMode << 10)
                        | (twoStepMode << 8)
                        | (compactMode << 6)
                        | (tagPopulation << 1)
                        | (queryRepeat);
            }

            return result;
        }

        public static boolean isValidBit1(int v) {
            boolean result;
            if(v == 0 || v == 1) { // 1 bit
                result = true;
            } else {
                result = false;
            }
            return result;
        }

        public static boolean isValidFiveBit(int v) {
            boolean result;
            if(v >= 0 && v <= 31) { // 5 bit
                result = true;
            } else {
                result = false;
            }
            return result;
        }

        /**
         * Accepts only 0 or 1, which fits the one-bit compactMode field.
         */
        public static boolean isValidBit2(int v) {
            boolean result;
            if(v == 0 || v == 1) { // 1 bit
                result = true;
            } else {
                result = false;
            }
            return result;
        }

        /**
         * twoStepMode and algorithm both take 0 to 2, each in a two-bit field, so the value 3 is
         * never encoded there.
         */
        public static boolean isValidModeA(int v) {
            boolean result;
            if(v >= 0 && v < 3) { // 0 ~ 2
                result = true;
            } else {
                result = false;
            }
            return result;
        }

        public static boolean isValidBit3(int v) {
            boolean result;
            if(v == 0 || v == 1) { // 1 bit
                result = true;
            } else {
                result = false;
            }
            return result;
        }

        public static boolean isValidModeB(int v) {
            boolean result;
            if(v >= 0 && v <= 2) { // 0 ~ 2
                result = true;
            } else {
                result = false;
            }
            return result;
        }
    }

    public static class PointerCodec {
        /**
         * The range check is left to FieldValidator.Pointer.isValid. A valid address is moved into
         * the upper 16 bits, so 2 becomes 0x20000.
         */
        public static int encode(final int memAddress) {
            int result;

            if(!FieldValidator.Pointer.isValid(memAddress)) {
                result = -3;
            } else {
                result = memAddress << 16;
            }

            return result;
        }
    }

    public static class CryptoSuiteCodec {
        /**
         * Validity comes from RFID.CryptoSuite.valid, and a rejected suite gets -101 instead of
         * -3. The suite is shifted up 8 bits, l_bit sets 0x01 and auth_bit sets 0x10; for example,
         * suite 3 with both flags gives 0x311.
         */
        public static int encode(final int suite, final boolean l_bit, final boolean auth_bit) {
            int result;

            if(!RFID.CryptoSuite.valid(suite)) {
                result = -101;
            } else {
                result = (suite << 8);
                if(l_bit) result |= 0x01;
                if(auth_bit) result |= 0x10;
            }

            return result;
        }

        /**
         * hasBit0 and hasBit4 read back the l_bit (0x01) and auth_bit (0x10) positions that encode
         * sets.
         */
        public static boolean hasBit0(final int option) {
            return ((option & 0x01) != 0);
        }

        public static boolean hasBit4(final int option) {
            return ((option & 0x10) != 0);
        }
    }

    public static class NonZeroByteCheck {
        /**
         * Works like isByte except that zero is rejected, so the range is 1 to 255.
         */
        public static boolean isNonZeroByte(final int v) {
            boolean result;
            if(v > 0 && v <= 0xFF) { // 1 ~ 255
                result = true;
            } else {
                result = false;
            }
            return result;
        }
    }

    public static class FlagToInt {
        public static int toInt(boolean flag) {
            return flag ? 1 : 0;
        }
    }

    public static class BitToInt {
        public static int toInt(boolean bit) {
            return bit ? 1 : 0;
        }
    }

    public static class FieldRanges {
        /**
         * Inclusive 12-bit range, 0 to 4095.
         */
        public static boolean isValid12Bit(int v) {
            return v >= 0 && v <= 0xFFF;
        }

        /**
         * Accepts 1 to 256, so zero is rejected and 256, one more than a byte can hold, is
         * allowed.
         */
        public static boolean isValidCount(int v) {
            return v > 0 && v <= 256;
        }
    }
}
