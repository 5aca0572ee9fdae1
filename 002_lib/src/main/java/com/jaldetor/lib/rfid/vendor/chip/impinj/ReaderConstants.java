/*
 * Declares int and char constants only, grouped into nested static classes, with no methods or
 * state. Each int constant's suffix is its decimal value, so CODE_260 is 0x0104 and CODE_57345 is
 * 0xE001. The nested classes are static, so values are read without any instance, as in
 * ReaderConstants.NumericCodes.HighCodes.CODE_57345.
 */
package com.jaldetor.lib.rfid.vendor.chip.impinj;

public class ReaderConstants {

    public static final int CODE_0 = 0x00;
    public static final int CODE_1 = 0x01;
    public static final int CODE_2 = 0x02;
    public static final int CODE_3 = 0x03;
    public static final int CODE_4 = 0x04;

    /**
     * Starts a run whose low byte is always 0x04 and whose high byte counts from 0x01 up to 0x1B
     * at CODE_6916, so each value is high × 256 + 4; for example 0x0A04 = 10 × 256 + 4 = 2564.
     */
    public static final int CODE_260 = 0x0104;
    public static final int CODE_516 = 0x0204;
    public static final int CODE_772 = 0x0304;
    public static final int CODE_1028 = 0x0404;
    public static final int CODE_1284 = 0x0504;
    public static final int CODE_1540 = 0x0604;
    public static final int CODE_1796 = 0x0704;
    public static final int CODE_2052 = 0x0804;
    public static final int CODE_2308 = 0x0904;

    public static final int CODE_2564 = 0x0A04;
    public static final int CODE_2820 = 0x0B04;
    public static final int CODE_3076 = 0x0C04;
    public static final int CODE_3332 = 0x0D04;
    public static final int CODE_3588 = 0x0E04;
    public static final int CODE_3844 = 0x0F04;
    public static final int CODE_4100 = 0x1004;

    public static final int CODE_4356 = 0x1104;
    public static final int CODE_4612 = 0x1204;
    public static final int CODE_4868 = 0x1304;
    public static final int CODE_5124 = 0x1404;
    public static final int CODE_5380 = 0x1504;
    public static final int CODE_5636 = 0x1604;
    public static final int CODE_5892 = 0x1704;

    public static final int CODE_6148 = 0x1804;
    public static final int CODE_6404 = 0x1904;
    public static final int CODE_6660 = 0x1A04;
    public static final int CODE_6916 = 0x1B04;

    /**
     * The single-byte values resume here, following on from CODE_4 up to CODE_47 at 0x2F;
     * NumericCodes continues them to 0x32.
     */
    public static final int CODE_5 = 0x05;
    public static final int CODE_6 = 0x06;
    public static final int CODE_7 = 0x07;

    public static final int CODE_8 = 0x08;
    public static final int CODE_9 = 0x09;

    public static final int CODE_10 = 0x0A;
    public static final int CODE_11 = 0x0B;
    public static final int CODE_12 = 0x0C;
    public static final int CODE_13 = 0x0D;
    public static final int CODE_14 = 0x0E;
    public static final int CODE_15 = 0x0F;
    public static final int CODE_16 = 0x10;
    public static final int CODE_17 = 0x11;
    public static final int CODE_18 = 0x12;
    public static final int CODE_19 = 0x13;
    public static final int CODE_20 = 0x14;
    /**
     * The uppercase 0X prefix reads the same as 0x in Java, so the value is still 21.
     */
    public static final int CODE_21 = 0X15;
    public static final int CODE_22 = 0x16;
    public static final int CODE_23 = 0x17;
    public static final int CODE_24 = 0x18;
    public static final int CODE_25 = 0x19;
    public static final int CODE_26 = 0x1A;
    public static final int CODE_27 = 0x1B;
    public static final int CODE_28 = 0x1C;
    public static final int CODE_29 = 0x1D;
    public static final int CODE_30 = 0x1E;
    public static final int CODE_31 = 0x1F;
    public static final int CODE_32 = 0x20;
    public static final int CODE_33 = 0x21;
    public static final int CODE_34 = 0x22;
    public static final int CODE_35 = 0x23;
    public static final int CODE_36 = 0x24;
    public static final int CODE_37 = 0x25;
    public static final int CODE_38 = 0x26;
    public static final int CODE_39 = 0x27;
    public static final int CODE_40 = 0x28;
    public static final int CODE_41 = 0x29;
    public static final int CODE_42 = 0x2A;
    public static final int CODE_43 = 0x2B;
    public static final int CODE_44 = 0x2C;
    public static final int CODE_45 = 0x2D;
    public static final int CODE_46 = 0x2E;
    public static final int CODE_47 = 0x2F;

    /**
     * Holds 0x30 to 0x32, which follow CODE_47, plus two groups nested inside it that are reached
     * through both class names.
     */
    public static class NumericCodes {

        public static final int CODE_48 = 0x30;
        public static final int CODE_49 = 0x31;
        public static final int CODE_50 = 0x32;

        /**
         * Nine consecutive values, 0xE001 to 0xE009 (57345 to 57353).
         */
        public static class HighCodes {

            public static final int CODE_57345 = 0xE001;
            public static final int CODE_57346 = 0xE002;
            public static final int CODE_57347 = 0xE003;
            public static final int CODE_57348 = 0xE004;
            public static final int CODE_57349 = 0xE005;
            public static final int CODE_57350 = 0xE006;
            public static final int CODE_57351 = 0xE007;
            public static final int CODE_57352 = 0xE008;
            public static final int CODE_57353 = 0xE009;
        }

        public static class FlagCodes {

            /**
             * 0x0300 is 3 × 256 = 768.
             */
            public static final int CODE_768 = 0x0300;
        }
    }

    /**
     * Typed as char rather than int, so they compare directly with characters; assigned to an int,
     * each widens to its suffix, 1 to 7.
     */
    public static class ControlChars {

        public static final char CHAR_1 = 0x0001;
        public static final char CHAR_2 = 0x0002;
        public static final char CHAR_3 = 0x0003;
        public static final char CHAR_4 = 0x0004;
        public static final char CHAR_5 = 0x0005;
        public static final char CHAR_6 = 0x0006;
        public static final char CHAR_7 = 0x0007;
    }

    /**
     * Char values 0xC2 to 0xC9 (194 to 201). Compared with a Java byte, they need the byte masked
     * with 0xFF first: byte 0xC2 promotes to -62, while CHAR_194 promotes to 194.
     */
    public static class ExtendedChars {

        public static final char CHAR_194 = 0xC2;
        public static final char CHAR_195 = 0xC3;
        public static final char CHAR_196 = 0xC4;
        public static final char CHAR_197 = 0xC5;
        public static final char CHAR_198 = 0xC6;
        public static final char CHAR_199 = 0xC7;
        public static final char CHAR_200 = 0xC8;
        public static final char CHAR_201 = 0xC9;
    }
}
