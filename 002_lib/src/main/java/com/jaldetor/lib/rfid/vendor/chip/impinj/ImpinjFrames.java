/*
 * Builds fixed 8-byte command frames and decodes a short status reply, alongside two value
 * holders. Header, ShortMessage and LongMessage are inner classes, so each needs an ImpinjFrames
 * instance to be created (outer.new ShortMessage(...)), and each fills its whole array once, in
 * its constructor. Status is static and reads its fields directly from a received array. Settings
 * and Codes only declare fields.
 */
package com.jaldetor.lib.rfid.vendor.chip.impinj;

import com.jaldetor.lib.util.ByteUtil;

public class ImpinjFrames {

    public static final int VERSION = 2;
    public static final int PAYLOAD_LENGTH = 12;

    /**
     * Indexes into Header's array: byte 0 takes HEADER_SIZE and byte 1 the mode.
     */
    private static final int START_FLAG = 0;
    private static final int MODE = 1;

    private static final int HEADER_SIZE = 64;

    public class Header {

        private byte[] data;

        public Header(int mode) {

            data = new byte[8];

            data[START_FLAG] = HEADER_SIZE;
            // Only the low 8 bits of mode fit; 0x105 would be stored as 0x05.
            data[MODE] = (byte) mode;
            data[2] = 0;
            data[3] = 0;
            data[4] = 0;
            data[5] = 0;
            data[6] = 0;
            data[7] = 0;
        }
    }

    public class Settings {

        private int sequence;
        private int channel;
        private int power;
        private int dwell;
        private int interval;
        private int retries;
    }

    public class ShortMessage {

        private byte[] data;

        /**
         * Byte 0 is 1 and byte 1 the type header, which is 0 here. Bytes 2–3 take the low 16 bits
         * of option and bytes 4–7 take parameter, both low byte first. Example: option 0x1234 and
         * parameter 0x01020304 give 01 00 34 12 04 03 02 01.
         */
        public ShortMessage(int option, int parameter) {

            byte typeHeader = 0;

            data = new byte[8];

            data[0] = 1;
            data[1] = typeHeader;

            // option, little-endian 16 bit
            data[2] = (byte) ((option >> 0) & 255);
            data[3] = (byte) ((option >> 8) & 255);

            // parameter, little-endian 32 bit
            data[4] = (byte) ((parameter >> 0) & 255);
            data[5] = (byte) ((parameter >> 8) & 255);
            data[6] = (byte) ((parameter >> 16) & 255);
            data[7] = (byte) ((parameter >> 24) & 255);
        }

        /**
         * Returns the frame's own array, so a caller's changes alter the frame itself.
         */
        public byte[] getData() {
            return data;
        }
    }

    public class LongMessage {

        private byte[] data;

        /**
         * Puts option in the same place as ShortMessage, but byte 0 is 0 instead of 1 and bytes
         * 4–7 stay zero.
         */
        public LongMessage(int option, int valueLen) {

            byte typeHeader = 0;

            data = new byte[8];

            data[0] = typeHeader;
            data[1] = 0;

            // option, little-endian 16 bit
            data[2] = (byte) ((option >> 0) & 255);
            data[3] = (byte) ((option >> 8) & 255);

            data[4] = 0;
            data[5] = 0;
            data[6] = 0;
            data[7] = 0;
        }

        public byte[] getData() {
            return data;
        }
    }

    public static class Status {

        private final int LENGTH = 6;
        private final int ZERO = 0;
        private final int ONE = 1;
        private final int TWO = 2;
        private final int FOUR = 4;

        public int type;
        public int mode;
        public int count;
        public int offset;

        /**
         * Arrays of 6 or more bytes fill all four fields; shorter ones leave them at 0, and a null
         * array throws NullPointerException. type and mode are taken as signed bytes, so 0x80
         * reads as -128; count and offset come from ByteUtil.bytesToInt at indexes 3 and 5.
         */
        public Status(byte[] data) {

            if (data.length >= LENGTH) {
                type = data[ZERO];
                mode = data[ONE];
                count = ByteUtil.bytesToInt(data, 3);
                offset = ByteUtil.bytesToInt(data, 5);

            } else {
                type = 0;
                mode = 0;
                count = 0;
                offset  = 0;
            }
        }
    }

    /**
     * Each name's number is the decimal form of its value, for example CODE_4100 = 0x1004 and
     * CODE_64703 = 0xFCBF, and CODE_NEG3 is -3. These are compile-time constants, so they can be
     * read as ImpinjFrames.Codes.CODE_1 without any instance, even though the class is inner.
     */
    public class Codes {

        public static final int CODE_0 = 0x00;
        public static final int CODE_1 = 0x01;
        public static final int CODE_2 = 0x02;

        public static final int CODE_3 = 0x3;
        public static final int CODE_4 = 0x4;
        public static final int CODE_5 = 0x5;
        public static final int CODE_6 = 0x6;
        public static final int CODE_7 = 0x7;
        public static final int CODE_8 = 0x8;
        public static final int CODE_9 = 0x9;
        public static final int CODE_10 = 0xA;
        public static final int CODE_11 = 0xB;
        public static final int CODE_12 = 0xC;
        public static final int CODE_14 = 0xE;

        public static final int CODE_4100 = 0x1004;
        public static final int CODE_4101 = 0x1005;
        public static final int CODE_4102 = 0x1006;
        public static final int CODE_4104 = 0x1008;
        public static final int CODE_4105 = 0x1009;
        public static final int CODE_4106 = 0x100A;
        public static final int CODE_4107 = 0x100B;
        public static final int CODE_4108 = 0x100C;

        public static final int CODE_8192 = 0x2000;

        public static final int CODE_12288 = 0x3000;
        public static final int CODE_12289 = 0x3001;
        public static final int CODE_12290 = 0x3002;
        public static final int CODE_12291 = 0x3003;
        public static final int CODE_12292 = 0x3004;
        public static final int CODE_12293 = 0x3005;
        public static final int CODE_12294 = 0x3006;
        public static final int CODE_12295 = 0x3007;
        public static final int CODE_12296 = 0x3008;
        public static final int CODE_12297 = 0x3009;
        public static final int CODE_12298 = 0x300A;
        public static final int CODE_12299 = 0x300B;
        public static final int CODE_12300 = 0x300C;
        public static final int CODE_12302 = 0x300E;

        public static final int CODE_16384 = 0x4000;
        public static final int CODE_4080 = 0xFF0;
        public static final int CODE_4081 = 0xFF1;
        public static final int CODE_64703 = 0xFCBF;

        public static final int CODE_NEG3 = -3;

        public Codes() { }
    }
}
