/*
 * Holds numeric constants in three nested groups, plus a helper that splits a packed int into bit
 * fields. CommandCodes and ResponseCodes hold only compile-time constants. The compiler copies
 * these into each class that reads them, so an edited value reaches a caller only after that
 * caller is recompiled. ControlWord is an inner class with a package-private constructor: code in
 * this package builds one through an enclosing ImpinjConstants instance and then reads its four
 * public fields. Apart from each ControlWord's own fields, no member holds mutable state.
 */
package com.jaldetor.lib.rfid.vendor.chip.impinj;

/**
 * The top-level class has no instance fields. An instance is needed only as the enclosing object
 * for the non-static nested classes. Reading a constant needs no instance; it goes through the
 * class name, as in ImpinjConstants.CommandCodes.CMD_0.
 */
public class ImpinjConstants {

    /**
     * This is a non-static inner class, so creating one needs an enclosing instance (outer.new
     * CommandCodes()). Its static final fields each hold a constant expression, which keeps them
     * legal inside an inner class. Every value is declared short and lies between 0 and 8183,
     * inside the short range of -32768 to 32767, so no cast is needed.
     */
    public class CommandCodes {
        /**
         * Each name repeats its own decimal value, so the name identifies the number and nothing
         * more. An == test against an int or a short widens both sides to int, so CMD_0 == 0 holds
         * whatever the declared type. Command values 0 to 4 and 8 to 16 equal the response values
         * of the same numbers.
         */
        public static final short CMD_0 = 0;
        public static final short CMD_1 = 1;
        public static final short CMD_2 = 2;
        public static final short CMD_3 = 3;
        public static final short CMD_4 = 4;
        /**
         * CMD_9 is listed before CMD_8. Declaration order has no effect on the values, so sorting
         * or inserting entries changes nothing at runtime.
         */
        public static final short CMD_9 = 9;
        public static final short CMD_8 = 8;
        public static final short CMD_10 = 10;
        public static final short CMD_11 = 11;
        public static final short CMD_12 = 12;
        public static final short CMD_13 = 13;
        public static final short CMD_14 = 14;
        public static final short CMD_15 = 15;
        public static final short CMD_16 = 16;
        /**
         * From here the values jump: 55 and 56, then 95 and 96, then the contiguous run 135
         * through 190.
         */
        public static final short CMD_55 = 55;
        public static final short CMD_56 = 56;
        public static final short CMD_95 = 95;
        public static final short CMD_96 = 96;
        /**
         * This starts the unbroken run 135 to 190, which holds 56 values. A range check such as
         * code >= CMD_135 && code <= CMD_190 matches exactly the entries from here down to
         * CMD_190, because no number in between is skipped.
         */
        public static final short CMD_135 = 135;
        public static final short CMD_136 = 136;
        public static final short CMD_137 = 137;
        public static final short CMD_138 = 138;
        public static final short CMD_139 = 139;
        public static final short CMD_140 = 140;
        public static final short CMD_141 = 141;
        public static final short CMD_142 = 142;
        public static final short CMD_143 = 143;
        public static final short CMD_144 = 144;
        public static final short CMD_145 = 145;
        public static final short CMD_146 = 146;
        public static final short CMD_147 = 147;
        public static final short CMD_148 = 148;
        public static final short CMD_149 = 149;
        public static final short CMD_150 = 150;
        public static final short CMD_151 = 151;
        public static final short CMD_152 = 152;
        public static final short CMD_153 = 153;
        public static final short CMD_154 = 154;
        public static final short CMD_155 = 155;
        public static final short CMD_156 = 156;
        public static final short CMD_157 = 157;
        public static final short CMD_158 = 158;
        public static final short CMD_159 = 159;
        public static final short CMD_160 = 160;
        public static final short CMD_161 = 161;
        public static final short CMD_162 = 162;
        public static final short CMD_163 = 163;
        public static final short CMD_164 = 164;
        public static final short CMD_165 = 165;
        public static final short CMD_166 = 166;
        public static final short CMD_167 = 167;
        public static final short CMD_168 = 168;
        public static final short CMD_169 = 169;
        public static final short CMD_170 = 170;
        public static final short CMD_171 = 171;
        public static final short CMD_172 = 172;
        public static final short CMD_173 = 173;
        public static final short CMD_174 = 174;
        public static final short CMD_175 = 175;
        public static final short CMD_176 = 176;
        public static final short CMD_177 = 177;
        public static final short CMD_178 = 178;
        public static final short CMD_179 = 179;
        public static final short CMD_180 = 180;
        public static final short CMD_181 = 181;
        public static final short CMD_182 = 182;
        public static final short CMD_183 = 183;
        public static final short CMD_184 = 184;
        public static final short CMD_185 = 185;
        public static final short CMD_186 = 186;
        public static final short CMD_187 = 187;
        public static final short CMD_188 = 188;
        public static final short CMD_189 = 189;
        public static final short CMD_190 = 190;
        /**
         * 338, 343 and 348 step by 5, and 728 stands alone; none of these four sits next to
         * another listed command value.
         */
        public static final short CMD_338 = 338;
        public static final short CMD_343 = 343;
        public static final short CMD_348 = 348;
        public static final short CMD_728 = 728;
        /**
         * The second unbroken run goes from 963 to 991, 29 values, and ends at CMD_991 before the
         * jump to 1022.
         */
        public static final short CMD_963 = 963;
        public static final short CMD_964 = 964;
        public static final short CMD_965 = 965;
        public static final short CMD_966 = 966;
        public static final short CMD_967 = 967;
        public static final short CMD_968 = 968;
        public static final short CMD_969 = 969;
        public static final short CMD_970 = 970;
        public static final short CMD_971 = 971;
        public static final short CMD_972 = 972;
        public static final short CMD_973 = 973;
        public static final short CMD_974 = 974;
        public static final short CMD_975 = 975;
        public static final short CMD_976 = 976;
        public static final short CMD_977 = 977;
        public static final short CMD_978 = 978;
        public static final short CMD_979 = 979;
        public static final short CMD_980 = 980;
        public static final short CMD_981 = 981;
        public static final short CMD_982 = 982;
        public static final short CMD_983 = 983;
        public static final short CMD_984 = 984;
        public static final short CMD_985 = 985;
        public static final short CMD_986 = 986;
        public static final short CMD_987 = 987;
        public static final short CMD_988 = 988;
        public static final short CMD_989 = 989;
        public static final short CMD_990 = 990;
        public static final short CMD_991 = 991;
        public static final short CMD_1022 = 1022;
        public static final short CMD_1023 = 1023;
        /**
         * Several command numbers also appear in ResponseCodes: 1024, 1280, 1536 to 1538 and 2352
         * to 2354. A bare value therefore cannot show which group it came from; the surrounding
         * context must decide.
         */
        public static final short CMD_1024 = 1024;
        public static final short CMD_1056 = 1056;
        public static final short CMD_1280 = 1280;
        public static final short CMD_1536 = 1536;
        public static final short CMD_1537 = 1537;
        public static final short CMD_1538 = 1538;
        public static final short CMD_1584 = 1584;
        public static final short CMD_2352 = 2352;
        public static final short CMD_2353 = 2353;
        public static final short CMD_2354 = 2354;
        public static final short CMD_2400 = 2400;
        public static final short CMD_3168 = 3168;
        public static final short CMD_3169 = 3169;
        public static final short CMD_3680 = 3680;
        /**
         * 8182 and 8183 are the largest command values, well below the short limit of 32767. A
         * value above 32767 would not compile as a short initializer and would need an int field,
         * as RSP_61440 has.
         */
        public static final short CMD_8182 = 8182;
        public static final short CMD_8183 = 8183;

        /**
         * This is an explicit public no-argument constructor. Because the class is inner, calling
         * it still needs an ImpinjConstants instance, and the object it creates carries no
         * instance state.
         */
        public CommandCodes() {
        }
    }

    /**
     * The layout matches CommandCodes. Values cluster in blocks that share their bits above the
     * low byte. For example, RSP_256 through RSP_296 all give code >> 8 == 1, and RSP_2816 through
     * RSP_2964 all give code >> 8 == 11.
     */
    public class ResponseCodes {
        /**
         * RSP_0 through RSP_18 form an unbroken run of 19 values.
         */
        public static final short RSP_0 = 0;
        public static final short RSP_1 = 1;
        public static final short RSP_2 = 2;
        public static final short RSP_3 = 3;
        public static final short RSP_4 = 4;
        public static final short RSP_5 = 5;
        public static final short RSP_6 = 6;
        public static final short RSP_7 = 7;
        public static final short RSP_8 = 8;
        public static final short RSP_9 = 9;
        public static final short RSP_10 = 10;
        public static final short RSP_11 = 11;
        public static final short RSP_12 = 12;
        public static final short RSP_13 = 13;
        public static final short RSP_14 = 14;
        public static final short RSP_15 = 15;
        public static final short RSP_16 = 16;
        public static final short RSP_17 = 17;
        public static final short RSP_18 = 18;
        /**
         * The run starting at 256 skips 259 and 271 and ends at 278, then restarts at 288 and
         * skips 290. A range test over 256 to 296 would also accept 259, 271, 279 to 287 and 290,
         * which have no constant here.
         */
        public static final short RSP_256 = 256;
        public static final short RSP_257 = 257;
        public static final short RSP_258 = 258;
        public static final short RSP_260 = 260;
        public static final short RSP_261 = 261;
        public static final short RSP_262 = 262;
        public static final short RSP_263 = 263;
        public static final short RSP_264 = 264;
        public static final short RSP_265 = 265;
        public static final short RSP_266 = 266;
        public static final short RSP_267 = 267;
        public static final short RSP_268 = 268;
        public static final short RSP_269 = 269;
        public static final short RSP_270 = 270;
        public static final short RSP_272 = 272;
        public static final short RSP_273 = 273;
        public static final short RSP_274 = 274;
        public static final short RSP_275 = 275;
        public static final short RSP_276 = 276;
        public static final short RSP_277 = 277;
        public static final short RSP_278 = 278;
        public static final short RSP_288 = 288;
        public static final short RSP_289 = 289;
        public static final short RSP_291 = 291;
        public static final short RSP_292 = 292;
        public static final short RSP_293 = 293;
        public static final short RSP_294 = 294;
        public static final short RSP_295 = 295;
        public static final short RSP_296 = 296;
        /**
         * Each later block opens at a multiple of 256: 512 (0x200), 768 (0x300), 1024 (0x400),
         * 1280 (0x500), 1536 (0x600), 1792 (0x700), 2048 (0x800) and 2304 (0x900). code & 0xFF00
         * gives the block start for every entry in that block; for example, 2059 & 0xFF00 = 2048.
         */
        public static final short RSP_512 = 512;
        public static final short RSP_513 = 513;
        public static final short RSP_514 = 514;
        public static final short RSP_515 = 515;
        public static final short RSP_516 = 516;
        public static final short RSP_517 = 517;
        public static final short RSP_768 = 768;
        public static final short RSP_769 = 769;
        public static final short RSP_771 = 771;
        public static final short RSP_774 = 774;
        public static final short RSP_775 = 775;
        public static final short RSP_778 = 778;
        public static final short RSP_780 = 780;
        public static final short RSP_781 = 781;
        public static final short RSP_782 = 782;
        public static final short RSP_1024 = 1024;
        public static final short RSP_1025 = 1025;
        public static final short RSP_1032 = 1032;
        public static final short RSP_1033 = 1033;
        public static final short RSP_1034 = 1034;
        public static final short RSP_1280 = 1280;
        public static final short RSP_1281 = 1281;
        public static final short RSP_1282 = 1282;
        public static final short RSP_1283 = 1283;
        public static final short RSP_1284 = 1284;
        public static final short RSP_1285 = 1285;
        public static final short RSP_1536 = 1536;
        public static final short RSP_1537 = 1537;
        public static final short RSP_1538 = 1538;
        public static final short RSP_1539 = 1539;
        public static final short RSP_1792 = 1792;
        public static final short RSP_1793 = 1793;
        public static final short RSP_1794 = 1794;
        public static final short RSP_1795 = 1795;
        public static final short RSP_1796 = 1796;
        public static final short RSP_1797 = 1797;
        public static final short RSP_1798 = 1798;
        public static final short RSP_1799 = 1799;
        public static final short RSP_2048 = 2048;
        public static final short RSP_2049 = 2049;
        public static final short RSP_2050 = 2050;
        public static final short RSP_2051 = 2051;
        public static final short RSP_2052 = 2052;
        public static final short RSP_2053 = 2053;
        public static final short RSP_2054 = 2054;
        public static final short RSP_2055 = 2055;
        public static final short RSP_2056 = 2056;
        public static final short RSP_2057 = 2057;
        public static final short RSP_2058 = 2058;
        public static final short RSP_2059 = 2059;
        public static final short RSP_2060 = 2060;
        public static final short RSP_2304 = 2304;
        public static final short RSP_2305 = 2305;
        public static final short RSP_2306 = 2306;
        public static final short RSP_2307 = 2307;
        public static final short RSP_2308 = 2308;
        public static final short RSP_2309 = 2309;
        public static final short RSP_2310 = 2310;
        public static final short RSP_2311 = 2311;
        public static final short RSP_2312 = 2312;
        public static final short RSP_2313 = 2313;
        public static final short RSP_2321 = 2321;
        public static final short RSP_2322 = 2322;
        public static final short RSP_2323 = 2323;
        public static final short RSP_2324 = 2324;
        public static final short RSP_2325 = 2325;
        public static final short RSP_2326 = 2326;
        public static final short RSP_2327 = 2327;
        public static final short RSP_2328 = 2328;
        public static final short RSP_2329 = 2329;
        public static final short RSP_2330 = 2330;
        public static final short RSP_2331 = 2331;
        public static final short RSP_2332 = 2332;
        public static final short RSP_2333 = 2333;
        public static final short RSP_2334 = 2334;
        public static final short RSP_2335 = 2335;
        public static final short RSP_2336 = 2336;
        public static final short RSP_2337 = 2337;
        /**
         * RSP_2352 to RSP_2354 hold the same numbers as CMD_2352 to CMD_2354.
         */
        public static final short RSP_2352 = 2352;
        public static final short RSP_2353 = 2353;
        public static final short RSP_2354 = 2354;
        public static final short RSP_2355 = 2355;
        public static final short RSP_2356 = 2356;
        public static final short RSP_2357 = 2357;
        public static final short RSP_2358 = 2358;
        public static final short RSP_2359 = 2359;
        public static final short RSP_2360 = 2360;
        /**
         * This block starts at 2561 (0xA01) rather than 2560. The run from 2561 to 2586 is
         * unbroken: 26 values.
         */
        public static final short RSP_2561 = 2561;
        public static final short RSP_2562 = 2562;
        public static final short RSP_2563 = 2563;
        public static final short RSP_2564 = 2564;
        public static final short RSP_2565 = 2565;
        public static final short RSP_2566 = 2566;
        public static final short RSP_2567 = 2567;
        public static final short RSP_2568 = 2568;
        public static final short RSP_2569 = 2569;
        public static final short RSP_2570 = 2570;
        public static final short RSP_2571 = 2571;
        public static final short RSP_2572 = 2572;
        public static final short RSP_2573 = 2573;
        public static final short RSP_2574 = 2574;
        public static final short RSP_2575 = 2575;
        public static final short RSP_2576 = 2576;
        public static final short RSP_2577 = 2577;
        public static final short RSP_2578 = 2578;
        public static final short RSP_2579 = 2579;
        public static final short RSP_2580 = 2580;
        public static final short RSP_2581 = 2581;
        public static final short RSP_2582 = 2582;
        public static final short RSP_2583 = 2583;
        public static final short RSP_2584 = 2584;
        public static final short RSP_2585 = 2585;
        public static final short RSP_2586 = 2586;
        /**
         * The block from 2816 (0xB00) is the largest and has several breaks, among them 2819, 2828
         * and 2839 to 2841. Matching these works by comparing against individual constants rather
         * than a single range.
         */
        public static final short RSP_2816 = 2816;
        public static final short RSP_2817 = 2817;
        public static final short RSP_2818 = 2818;
        public static final short RSP_2820 = 2820;
        public static final short RSP_2821 = 2821;
        public static final short RSP_2822 = 2822;
        public static final short RSP_2823 = 2823;
        public static final short RSP_2824 = 2824;
        public static final short RSP_2825 = 2825;
        public static final short RSP_2826 = 2826;
        public static final short RSP_2827 = 2827;
        public static final short RSP_2829 = 2829;
        public static final short RSP_2830 = 2830;
        public static final short RSP_2831 = 2831;
        public static final short RSP_2832 = 2832;
        public static final short RSP_2833 = 2833;
        public static final short RSP_2834 = 2834;
        public static final short RSP_2835 = 2835;
        public static final short RSP_2836 = 2836;
        public static final short RSP_2837 = 2837;
        public static final short RSP_2838 = 2838;
        public static final short RSP_2842 = 2842;
        public static final short RSP_2843 = 2843;
        public static final short RSP_2844 = 2844;
        public static final short RSP_2845 = 2845;
        public static final short RSP_2846 = 2846;
        public static final short RSP_2848 = 2848;
        public static final short RSP_2849 = 2849;
        public static final short RSP_2850 = 2850;
        public static final short RSP_2851 = 2851;
        public static final short RSP_2852 = 2852;
        public static final short RSP_2853 = 2853;
        public static final short RSP_2854 = 2854;
        public static final short RSP_2855 = 2855;
        public static final short RSP_2857 = 2857;
        public static final short RSP_2858 = 2858;
        public static final short RSP_2859 = 2859;
        public static final short RSP_2860 = 2860;
        public static final short RSP_2864 = 2864;
        public static final short RSP_2865 = 2865;
        public static final short RSP_2866 = 2866;
        public static final short RSP_2880 = 2880;
        public static final short RSP_2881 = 2881;
        public static final short RSP_2882 = 2882;
        public static final short RSP_2883 = 2883;
        public static final short RSP_2884 = 2884;
        public static final short RSP_2885 = 2885;
        public static final short RSP_2886 = 2886;
        public static final short RSP_2887 = 2887;
        public static final short RSP_2888 = 2888;
        public static final short RSP_2889 = 2889;
        public static final short RSP_2890 = 2890;
        public static final short RSP_2894 = 2894;
        public static final short RSP_2896 = 2896;
        public static final short RSP_2897 = 2897;
        public static final short RSP_2898 = 2898;
        public static final short RSP_2899 = 2899;
        public static final short RSP_2900 = 2900;
        public static final short RSP_2901 = 2901;
        public static final short RSP_2902 = 2902;
        public static final short RSP_2903 = 2903;
        public static final short RSP_2911 = 2911;
        public static final short RSP_2912 = 2912;
        public static final short RSP_2913 = 2913;
        public static final short RSP_2914 = 2914;
        public static final short RSP_2915 = 2915;
        public static final short RSP_2916 = 2916;
        public static final short RSP_2917 = 2917;
        public static final short RSP_2918 = 2918;
        public static final short RSP_2919 = 2919;
        public static final short RSP_2920 = 2920;
        public static final short RSP_2921 = 2921;
        public static final short RSP_2922 = 2922;
        public static final short RSP_2923 = 2923;
        public static final short RSP_2924 = 2924;
        public static final short RSP_2925 = 2925;
        public static final short RSP_2926 = 2926;
        public static final short RSP_2927 = 2927;
        public static final short RSP_2928 = 2928;
        public static final short RSP_2929 = 2929;
        public static final short RSP_2930 = 2930;
        public static final short RSP_2931 = 2931;
        public static final short RSP_2932 = 2932;
        public static final short RSP_2933 = 2933;
        public static final short RSP_2934 = 2934;
        public static final short RSP_2935 = 2935;
        public static final short RSP_2944 = 2944;
        public static final short RSP_2945 = 2945;
        public static final short RSP_2946 = 2946;
        public static final short RSP_2947 = 2947;
        public static final short RSP_2948 = 2948;
        public static final short RSP_2949 = 2949;
        public static final short RSP_2950 = 2950;
        public static final short RSP_2951 = 2951;
        public static final short RSP_2952 = 2952;
        public static final short RSP_2953 = 2953;
        public static final short RSP_2954 = 2954;
        public static final short RSP_2955 = 2955;
        public static final short RSP_2956 = 2956;
        public static final short RSP_2957 = 2957;
        public static final short RSP_2958 = 2958;
        public static final short RSP_2959 = 2959;
        public static final short RSP_2960 = 2960;
        public static final short RSP_2961 = 2961;
        public static final short RSP_2962 = 2962;
        public static final short RSP_2963 = 2963;
        public static final short RSP_2964 = 2964;
        /**
         * The run from 3073 (0xC01) to 3081 skips 3079, and 3840 (0xF00) stands alone.
         */
        public static final short RSP_3073 = 3073;
        public static final short RSP_3074 = 3074;
        public static final short RSP_3075 = 3075;
        public static final short RSP_3076 = 3076;
        public static final short RSP_3077 = 3077;
        public static final short RSP_3078 = 3078;
        public static final short RSP_3080 = 3080;
        public static final short RSP_3081 = 3081;
        public static final short RSP_3840 = 3840;
        /**
         * This one is declared int, unlike the rest, because 61440 (0xF000) exceeds the short
         * maximum of 32767. A 16-bit value held in a short carries these bits as -4096, which is
         * not equal to 61440. Widening with value & 0xFFFF first gives 61440, which then compares
         * equal.
         */
        public static final int RSP_61440 = 61440;

        /**
         * Same as the CommandCodes constructor: it needs an enclosing instance and creates an
         * object with no state.
         */
        public ResponseCodes() {
        }
    }

    /**
     * Unpacks one 32-bit int into four non-negative fields. The fields are public and not final,
     * so any holder can overwrite them after construction, after which they no longer match the
     * original word.
     */
    public class ControlWord {
        /**
         * Bits 0 to 3 of the word, so 0 to 15.
         */
        public int nibble;

        /**
         * Bits 6 and 7, so 0 to 3. Bits 4 and 5 of the word land in no field.
         */
        public int mode;

        /**
         * Bits 8 to 15, range 0 to 255.
         */
        public int byteValue;

        /**
         * Bits 16 to 31, range 0 to 65535 even for a negative word, because the mask strips the
         * sign bits that >> copies in.
         */
        public int wordValue;

        // Splits a packed control word into its bit fields.
        ControlWord(int controlWord) {
            // Example with controlWord 0x12345678: nibble is 0x8, mode is 1 (0x78 is 0111 1000, so
            // bit 6 is set and bit 7 is clear), byteValue is 0x56 and wordValue is 0x1234. With
            // -1, every field reaches its maximum: 15, 3, 255 and 65535.
            nibble = controlWord & 0xF;
            mode = (controlWord >> 6) & 0x3;
            byteValue = (controlWord >> 8) & 0xFF;
            // The & 0xFFFF keeps wordValue non-negative. >> is an arithmetic shift, so for
            // 0x80000000 the shift alone gives 0xFFFF8000 (-32768), and the mask turns that into
            // 0x8000 (32768).
            wordValue = (controlWord >> 16) & 0xFFFF;
        }
    }

    /**
     * These top-level int constants are read as ImpinjConstants.VALUE_1 and so on. Unlike the
     * nested groups they are int, so values up to 0xFFFF need no widening before comparison.
     */
    public static final int VALUE_1 = 1;
    /**
     * 0xFDBE is 64958, one below the 0xFDBF held by the next two constants.
     */
    public static final int VALUE_64958 = 0xFDBE;
    public static final int VALUE_64959A = 0xFDBF;
    /**
     * VALUE_64959A and VALUE_64959B both hold 0xFDBF, so an equality test cannot tell them apart;
     * whichever name is used, the compared number is the same.
     */
    public static final int VALUE_64959B = 0xFDBF;
    /**
     * 0xFFFF sets all 16 low bits, the same mask ControlWord applies to wordValue, so every
     * wordValue lies between 0 and this value.
     */
    public static final int VALUE_65535 = 0xFFFF;
}
