/*
 * Groups numeric codes into three nested classes: response codes as short values, and command
 * codes and bank codes as int values. Each name carries the decimal form of its hexadecimal value,
 * so CODE_257 is 0x0101 and CODE_1793 is 0x0701. The classes hold values only and have no methods.
 */
package com.jaldetor.lib.rfid.vendor.chip.impinj;

public class ImpinjConstants {
    /**
     * Values cluster by high byte (0x00, 0x01, 0x02, 0x03, 0x04, 0x06, 0x07), and the low byte
     * counts up within a cluster. In the 0x00 cluster the sequence steps from 0x000D straight to
     * 0x000F. These fields are static but not final, so they are not compile-time constants,
     * cannot serve as switch case labels, and can be reassigned at run time.
     */
    public static class ResponseCodes {
        /**
         * Every value in this class is below 0x8000. Each therefore fits a short as a positive
         * number and keeps its value when widened to int for comparison.
         */
        public static short CODE_0 = 0x0000;
        public static short CODE_1 = 0x0001;
        public static short CODE_2 = 0x0002;
        public static short CODE_3 = 0x0003;
        public static short CODE_4 = 0x0004;
        public static short CODE_5 = 0x0005;
        public static short CODE_6 = 0x0006;
        public static short CODE_7 = 0x0007;
        public static short CODE_8 = 0x0008;
        public static short CODE_9 = 0x0009;
        public static short CODE_10 = 0x000A;
        public static short CODE_11 = 0x000B;
        public static short CODE_12 = 0x000C;
        public static short CODE_13 = 0x000D;
        public static short CODE_15 = 0x000F;
        public static short CODE_16 = 0x0010;
        public static short CODE_17 = 0x0011;
        public static short CODE_18 = 0x0012;
        public static short CODE_19 = 0x0013;
        public static short CODE_20 = 0x0014;
        public static short CODE_21 = 0x0015;
        public static short CODE_22 = 0x0016;
        public static short CODE_23 = 0x0017;
        public static short CODE_24 = 0x0018;
        public static short CODE_25 = 0x0019;
        public static short CODE_26 = 0x001A;
        public static short CODE_27 = 0x001B;
        public static short CODE_28 = 0x001C;
        public static short CODE_29 = 0x001D;
        public static short CODE_30 = 0x001E;
        public static short CODE_31 = 0x001F;
        public static short CODE_32 = 0x0020;
        public static short CODE_33 = 0x0021;
        public static short CODE_34 = 0x0022;
        public static short CODE_35 = 0x0023;
        public static short CODE_36 = 0x0024;
        public static short CODE_37 = 0x0025;
        public static short CODE_38 = 0x0026;
        public static short CODE_39 = 0x0027;
        public static short CODE_40 = 0x0028;
        public static short CODE_41 = 0x0029;
        public static short CODE_42 = 0x002A;
        public static short CODE_43 = 0x002B;
        public static short CODE_44 = 0x002C;
        public static short CODE_45 = 0x002D;
        public static short CODE_46 = 0x002E;
        public static short CODE_47 = 0x002F;
        public static short CODE_48 = 0x0030;
        public static short CODE_49 = 0x0031;
        public static short CODE_50 = 0x0032;
        public static short CODE_51 = 0x0033;
        public static short CODE_52 = 0x0034;
        public static short CODE_53 = 0x0035;
        public static short CODE_54 = 0x0036;
        public static short CODE_55 = 0x0037;
        /**
         * First value of the 0x01 cluster, which runs from 0x0101 to 0x0123.
         */
        public static short CODE_257 = 0x0101;
        public static short CODE_258 = 0x0102;
        public static short CODE_259 = 0x0103;
        public static short CODE_260 = 0x0104;
        public static short CODE_261 = 0x0105;
        public static short CODE_262 = 0x0106;
        public static short CODE_263 = 0x0107;
        public static short CODE_264 = 0x0108;
        public static short CODE_265 = 0x0109;
        public static short CODE_266 = 0x010A;
        public static short CODE_267 = 0x010B;
        public static short CODE_268 = 0x010C;
        public static short CODE_269 = 0x010D;
        public static short CODE_270 = 0x010E;
        public static short CODE_271 = 0x010F;
        public static short CODE_272 = 0x0110;
        public static short CODE_273 = 0x0111;
        public static short CODE_274 = 0x0112;
        public static short CODE_275 = 0x0113;
        public static short CODE_276 = 0x0114;
        public static short CODE_277 = 0x0115;
        public static short CODE_278 = 0x0116;
        public static short CODE_279 = 0x0117;
        public static short CODE_280 = 0x0118;
        public static short CODE_281 = 0x0119;
        public static short CODE_282 = 0x011A;
        public static short CODE_283 = 0x011B;
        public static short CODE_284 = 0x011C;
        public static short CODE_285 = 0x011D;
        public static short CODE_286 = 0x011E;
        public static short CODE_287 = 0x011F;
        public static short CODE_288 = 0x0120;
        public static short CODE_289 = 0x0121;
        public static short CODE_290 = 0x0122;
        public static short CODE_291 = 0x0123;
        /**
         * The only value with high byte 0x02.
         */
        public static short CODE_512 = 0x0200;
        /**
         * The 0x03 cluster runs from 0x0300 to 0x033C without gaps.
         */
        public static short CODE_768 = 0x0300;
        public static short CODE_769 = 0x0301;
        public static short CODE_770 = 0x0302;
        public static short CODE_771 = 0x0303;
        public static short CODE_772 = 0x0304;
        public static short CODE_773 = 0x0305;
        public static short CODE_774 = 0x0306;
        public static short CODE_775 = 0x0307;
        public static short CODE_776 = 0x0308;
        public static short CODE_777 = 0x0309;
        public static short CODE_778 = 0x030A;
        public static short CODE_779 = 0x030B;
        public static short CODE_780 = 0x030C;
        public static short CODE_781 = 0x030D;
        public static short CODE_782 = 0x030E;
        public static short CODE_783 = 0x030F;
        public static short CODE_784 = 0x0310;
        public static short CODE_785 = 0x0311;
        public static short CODE_786 = 0x0312;
        public static short CODE_787 = 0x0313;
        public static short CODE_788 = 0x0314;
        public static short CODE_789 = 0x0315;
        public static short CODE_790 = 0x0316;
        public static short CODE_791 = 0x0317;
        public static short CODE_792 = 0x0318;
        public static short CODE_793 = 0x0319;
        public static short CODE_794 = 0x031A;
        public static short CODE_795 = 0x031B;
        public static short CODE_796 = 0x031C;
        public static short CODE_797 = 0x031D;
        public static short CODE_798 = 0x031E;
        public static short CODE_799 = 0x031F;
        public static short CODE_800 = 0x0320;
        public static short CODE_801 = 0x0321;
        public static short CODE_802 = 0x0322;
        public static short CODE_803 = 0x0323;
        public static short CODE_804 = 0x0324;
        public static short CODE_805 = 0x0325;
        public static short CODE_806 = 0x0326;
        public static short CODE_807 = 0x0327;
        public static short CODE_808 = 0x0328;
        public static short CODE_809 = 0x0329;
        public static short CODE_810 = 0x032A;
        public static short CODE_811 = 0x032B;
        public static short CODE_812 = 0x032C;
        public static short CODE_813 = 0x032D;
        public static short CODE_814 = 0x032E;
        public static short CODE_815 = 0x032F;
        public static short CODE_816 = 0x0330;
        public static short CODE_817 = 0x0331;
        public static short CODE_818 = 0x0332;
        public static short CODE_819 = 0x0333;
        public static short CODE_820 = 0x0334;
        public static short CODE_821 = 0x0335;
        public static short CODE_822 = 0x0336;
        public static short CODE_823 = 0x0337;
        public static short CODE_824 = 0x0338;
        public static short CODE_825 = 0x0339;
        public static short CODE_826 = 0x033A;
        public static short CODE_827 = 0x033B;
        public static short CODE_828 = 0x033C;
        /**
         * The 0x04 cluster runs from 0x0401 to 0x0414; there is no value 0x0400.
         */
        public static short CODE_1025 = 0x0401;
        public static short CODE_1026 = 0x0402;
        public static short CODE_1027 = 0x0403;
        public static short CODE_1028 = 0x0404;
        public static short CODE_1029 = 0x0405;
        public static short CODE_1030 = 0x0406;
        public static short CODE_1031 = 0x0407;
        public static short CODE_1032 = 0x0408;
        public static short CODE_1033 = 0x0409;
        public static short CODE_1034 = 0x040A;
        public static short CODE_1035 = 0x040B;
        public static short CODE_1036 = 0x040C;
        public static short CODE_1037 = 0x040D;
        public static short CODE_1038 = 0x040E;
        public static short CODE_1039 = 0x040F;
        public static short CODE_1040 = 0x0410;
        public static short CODE_1041 = 0x0411;
        public static short CODE_1042 = 0x0412;
        public static short CODE_1043 = 0x0413;
        public static short CODE_1044 = 0x0414;
        /**
         * The 0x06 and 0x07 clusters start at low byte 0x01, like the 0x04 cluster.
         */
        public static short CODE_1537 = 0x0601;
        public static short CODE_1538 = 0x0602;
        public static short CODE_1539 = 0x0603;
        public static short CODE_1540 = 0x0604;
        public static short CODE_1793 = 0x0701;
        public static short CODE_1794 = 0x0702;
    }

    /**
     * Unlike ResponseCodes, these are final ints, so they are compile-time constants and usable as
     * case labels. The values run consecutively from 0x0000 to 0x000D, plus 0xFFFF.
     */
    public static class CommandCodes {
        public static final int CODE_0 = 0x0000;
        public static final int CODE_1 = 0x0001;
        public static final int CODE_2 = 0x0002;
        public static final int CODE_3 = 0x0003;
        public static final int CODE_4 = 0x0004;
        public static final int CODE_5 = 0x0005;
        public static final int CODE_6 = 0x0006;
        public static final int CODE_7 = 0x0007;
        public static final int CODE_8 = 0x0008;
        public static final int CODE_9 = 0x0009;
        public static final int CODE_10 = 0x000A;
        public static final int CODE_11 = 0x000B;
        public static final int CODE_12 = 0x000C;
        public static final int CODE_13 = 0x000D;
        /**
         * 0xFFFF is 65535 as an int. Held in a short, or read from two signed bytes without
         * masking, the same bits give -1, which does not equal this constant.
         */
        public static final int CODE_65535 = 0xFFFF;
    }

    /**
     * Final ints whose values all fit in four bits, from 0x00 to 0x0F. Between 0x08 and 0x0F only
     * 0x0B is defined.
     */
    public static class BankCodes {
        public static final int CODE_0 = 0x00;
        public static final int CODE_1 = 0x01;
        public static final int CODE_2 = 0x02;
        public static final int CODE_3 = 0x03;
        public static final int CODE_4 = 0x04;
        public static final int CODE_5 = 0x05;
        public static final int CODE_6 = 0x06;
        public static final int CODE_7 = 0x07;
        public static final int CODE_8 = 0x08;
        public static final int CODE_11 = 0x0B;
        public static final int CODE_15 = 0x0F;
    }
}
