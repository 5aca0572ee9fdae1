/*
 * Holds the integer constants that describe an RFID reader and its tags, grouped into nested
 * static classes by topic: packet framing sizes, power, dwell and channel bounds, region codes,
 * sessions, memory banks, security options and command identifiers. Apart from two helper methods
 * in CryptoSuite, which check and size crypto-suite codes, the code holds only fields, so callers
 * pass these ints around and compare them with ==. Most fields are static final compile-time
 * constants, which Java inlines into calling code and which can serve as switch case labels.
 * Power.MAX_POWER and the fields of ProtoMode and AuthenticationMethod are not final and can be
 * reassigned at run time.
 */
package com.jaldetor.lib.rfid.type;

public class RFID {
    public static final int PASSWORD_LENGTH = 8;
    /**
     * Integer division of PASSWORD_LENGTH, 8 / 2 = 4, so changing PASSWORD_LENGTH changes this
     * value too.
     */
    public static final int PASSWORD_LENGTH_IN_BYTES = PASSWORD_LENGTH / 2;

    public static final int LOCK_MASK_LENGTH = 4; 
    public static final int LOCK_ACTION_LENGTH = 4; 

    /**
     * The int counterpart of the short BITS_PER_BYTE below; both are 8, so use whichever type the
     * expression needs and avoid a cast.
     */
    public static final int BIT_PER_BYTE = 8;

    public static final short BITS_PER_BYTE = 8;
    public static final short BYTES_PER_REGISTER = 4;
    /**
     * 8 * 4 = 32. The short operands are promoted to int. The product can still be assigned to a
     * short only because it is a compile-time constant that fits the short range, so factors whose
     * product passed 32767 would stop this line compiling.
     */
    public static final short BITS_PER_REGISTER = BITS_PER_BYTE * BYTES_PER_REGISTER;

    public static final int PACKET_HEADER_SIZE = 2;
    public static final int PACKET_ID_SIZE = 1;
    public static final int PACKET_LENGTH_SIZE = 2;
    public static final int PACKET_CHECKSUM_SIZE = 2;
    /**
     * Fixed framing overhead per packet: 2 + 1 + 2 + 2 = 7 bytes, summed from the four field sizes
     * above so that changing any one updates the total.
     */
    public static final int PACKET_PROTOCOL_SIZE = PACKET_HEADER_SIZE
            + PACKET_ID_SIZE
            + PACKET_LENGTH_SIZE
            + PACKET_CHECKSUM_SIZE;
    /**
     * 7 + 1 = 8, the framing overhead plus one more byte.
     */
    public static final int PACKET_COMMON_SIZE = PACKET_PROTOCOL_SIZE + 1;

    /**
     * Shared on/off values. The deprecated Hopping, Selection, Rssi, Toggle and SimpleMode classes
     * at the end alias these, so their fields compare equal to OFF and ON.
     */
    public static final int OFF = 0;
    public static final int ON = 1;

    public static class Power {
        public static final int MIN_POWER = 5;
        public static final int MAX_POWER_250MW = 24;
        public static final int MAX_POWER_NORMAL = 30;
        /**
         * Not final, so this is shared mutable state: it starts at MAX_POWER_NORMAL (30), and any
         * code may reassign it, for example to MAX_POWER_250MW (24). Every later reader of the
         * field then sees the new value. Because it is not a constant, it is read at run time
         * rather than inlined and cannot be a switch case label.
         */
        public static int MAX_POWER = MAX_POWER_NORMAL;
    }

    /**
     * Lower and upper bound constants only; nothing in this class checks a value against them, so
     * any range check is up to the caller. The same holds for Singulation, HoppingChannel and
     * LedTriggerPeriod below.
     */
    public static class Dwell {
        public static final int MIN_DWELL = 0;
        public static final int MAX_DWELL = 400;
    }

    public static class Singulation {
        public static final int MIN_SINGULATION = 0;
        public static final int MAX_SINGULATION = 15;
    }

    public static class HoppingChannel {
        /**
         * Channel index bounds 0 and 49, unrelated in value to the Cmd.HOPPINGCHANNEL command id.
         */
        public static final int MINCHANNEL = 0;
        public static final int MAXCHANNEL = 49;
    }


    /**
     * available region
     * <pre>
     *
     *     region code  =  country
     *     0x00         -> South Korea
     *     0x01         -> ETSI
     *     0x02         -> FCC
     *     0x03         -> China
     *     0x04         -> Bangladesh
     *     0x05         -> Brazil
     *     0x06         -> Brunei
     *     0x07         -> Australia
     *     0x08         -> Japan_1
     *     0x09         -> Japan_2
     *     0x0A         -> HongKong
     *     0x0B         -> India
     *     0x0C         -> Indonesia
     *     0x0D         -> Iran
     *     0x0E         -> Israel
     *     0x0F         -> Jordan
     *     0x10         -> Malaysia
     *     0x11         -> Morocco
     *     0x12         -> New Zealand
     *     0x13         -> Pakistan
     *     0x14         -> Peru
     *     0x15         -> Phillipines
     *     0x16         -> Singapore
     *     0x17         -> South Africa
     *     0x18         -> Taiwan
     *     0x19         -> Thailand
     *     0x1A         -> Uruguay
     *     0x1B         -> Venezuela
     *     0x1C         -> Vietnam
     *     0x1D         -> Russia
     *     0x1E         -> Algeria
     *
     * </pre>
     */
    public static class Region {
        /**
         * UNKNOWN (-1) lies outside the 0x00 to 0x1E range of the table above, so it cannot
         * collide with a real region code. Each other constant equals its table code; for example,
         * 0x0A is HONGKONG = 10.
         */
        public static final int UNKNOWN = -1;
        public static final int KOREA = 0;
        public static final int ETSI = 1;
        public static final int FCC = 2;
        public static final int CHINA = 3;
        public static final int BANGLADESH = 4;
        public static final int BRAZIL = 5;
        public static final int BRUNEI = 6;
        public static final int AUSTRALIA = 7;
        public static final int JAPAN_1 = 8;
        public static final int JAPAN_2 = 9;
        public static final int HONGKONG = 10;
        public static final int INDIA = 11;
        public static final int INDONESIA = 12;
        public static final int IRAN = 13;
        public static final int ISRAEL = 14;
        public static final int JORDAN = 15;
        public static final int MALAYSIA = 16;
        public static final int MOROCCO = 17;
        public static final int NEW_ZEALAND = 18;
        public static final int PAKISTAN = 19;
        public static final int PERU = 20;
        public static final int PHILIPPINES = 21;
        public static final int SINGAPORE = 22;
        public static final int SOUTH_AFRICA = 23;
        public static final int TAIWAN = 24;
        public static final int THAILAND = 25;
        public static final int URUGUAY = 26;
        public static final int VENEZUELA = 27;
        public static final int VIETNAM = 28;
        public static final int RUSSIA = 29;
        public static final int ALGERIA = 30;
    }

    /**
     * Numbered independently of Region: FCC is 0 here but 2 in Region, while ETSI is 1 in both. A
     * value from one class therefore must not be compared against constants of the other.
     */
    public static class RegulatoryRegion {
        public static final int UNKNOWN = -1;
        public static final int FCC = 0;
        public static final int ETSI = 1;
        public static final int JAPAN = 2;
        public static final int CHINA = 3;
    }

    /**
     * Sessions numbered 0 to 3, each value matching the digit in its name.
     */
    public static class Session {
        public static final int SESSION_S0 = 0;
        public static final int SESSION_S1 = 1;
        public static final int SESSION_S2 = 2;
        public static final int SESSION_S3 = 3;
    }


    public static class Lbt {
        public static class Mode {
            public static final int LBT_OFF = 0;
            public static final int LBT_ON_SCAN_MODE_OFF = 1;
            public static final int LBT_ON_SCAN_MODE_ON = 2;
        }

        /**
         * Bounds for an LBT channel setting, from 0 to 2.
         */
        public static class Chans {
            public static final int CHANS_MIN = 0;
            public static final int CHANS_MAX = 2;
        }
        
        public static class Gain {
            public static final int GAIN_LOW = 0;
            public static final int GAIN_HIGH = 1;            
        }
    }

    public static class TagPrivilege {
        public static class Action {
            public static final int READ = 0;
            public static final int MODIFY = 1;
        }

        public static class Target {
            public static final int ACCESS_PWD = 0;
            public static final int KEY = 1;
        }
    }

    /**
     * Each nested class lists one field's choices. Range and Tid take 0 to 3, which fits in two
     * bits, with RFU as the top value. Epc, User and U take only 0 or 1.
     */
    public static class Untraceable {
        public static class Range {
            public static final int NORMAL = 0;
            public static final int TOGGLE = 1;
            public static final int REDUCED = 2;
            public static final int RFU = 3;
        }

        public static class Epc {
            public static final int SHOW = 0;
            public static final int HIDE = 1;
        }

        public static class Tid {
            public static final int HIDE_NONE = 0;
            public static final int HIDE_SOME = 1;
            public static final int HIDE_ALL = 2;
            public static final int RFU = 3;
        }

        public static class User {
            public static final int VIEW = 0;
            public static final int HIDE = 1;
        }

        public static class U {
            public static final int DEASSERT = 0;
            public static final int ASSERT = 1;
        }
    }

    /**
     * Both Action classes here and in TagPrivilege use 0 for read and 1 for the change action. The
     * Target numbering differs, though: ACCESS_PASSWORD is 1 here, while
     * TagPrivilege.Target.ACCESS_PWD is 0.
     */
    public static class FilePrivilege {
        public static class Action {
            public static final int READ = 0;
            public static final int WRITE = 1;
        }

        public static class Target {
            public static final int OPEN_STATE = 0;
            public static final int ACCESS_PASSWORD = 1;
            public static final int KEY_ID = 2;
            public static final int ALL_KEYS = 3;
        }
    }

    public static class CryptoSuite {
        /**
         * Returns true only for the eleven codes listed in IsoIec. Any other int falls through the
         * switch to false, including the gaps 0x08 and 0x0A and the Gs1.RFU (0xE0) and Vendor.RFU
         * (0xD0) codes.
         */
        public static boolean valid(final int n) {
            // These case labels compile only because the IsoIec fields are static final and
            // initialised with literals.
            switch (n) {
                case IsoIec.AES_128:
                case IsoIec.PRESENT_80:
                case IsoIec.ECC_DH:
                case IsoIec.GRAIN_128A:
                case IsoIec.AES_OFB:
                case IsoIec.XOR:
                case IsoIec.ECDSA_ECDH:
                case IsoIec.CRYPTO_GPS:
                case IsoIec.RAMON:
                case IsoIec.SIMON:
                case IsoIec.SPECK:
                    return true;
            }
            return false;
        }

        /**
         * Maps a suite code to a key length in bytes. It covers exactly the eleven codes valid()
         * accepts, so it returns nonzero precisely when valid() is true and 0 otherwise. For
         * example, keyByteLength(IsoIec.RAMON), i.e. 0x09, gives 16, while keyByteLength(0x08)
         * gives 0. A new IsoIec code has to be added to both switches to keep them in step.
         */
        public static int keyByteLength(final int n) {
            switch (n) {
                case IsoIec.AES_128:
                case IsoIec.PRESENT_80:
                case IsoIec.GRAIN_128A:
                case IsoIec.AES_OFB:
                case IsoIec.RAMON:
                    return 16;
                case IsoIec.ECC_DH:
                case IsoIec.XOR:
                case IsoIec.SIMON:
                case IsoIec.SPECK:
                    // Integer.MAX_VALUE is a marker distinct from the fixed lengths 16 and 48. It
                    // is too large to use as an array size, so a caller has to test for it before
                    // allocating.
                    return Integer.MAX_VALUE;
                case IsoIec.ECDSA_ECDH:
                case IsoIec.CRYPTO_GPS:
                    return 48;
            }
            // 0 marks an unrecognised code, the same set of inputs for which valid() returns
            // false.
            return 0;
        }

        /**
         * The values skip 0x08 and 0x0A, so the codes are not contiguous and a simple range test
         * cannot replace valid().
         */
        public static class IsoIec {
            public static final int AES_128 = 0x00;
            public static final int PRESENT_80 = 0x01;
            public static final int ECC_DH = 0x02;
            public static final int GRAIN_128A = 0x03;
            public static final int AES_OFB = 0x04;
            public static final int XOR = 0x05;
            public static final int ECDSA_ECDH = 0x06;
            public static final int CRYPTO_GPS = 0x07;
            public static final int RAMON = 0x09;
            public static final int SIMON = 0x0B;
            public static final int SPECK = 0x0C;
        }

        /**
         * Neither this RFU code nor Vendor.RFU is accepted by valid(), and both give 0 from
         * keyByteLength().
         */
        public static class Gs1 {
            public static final int RFU = 0xE0;
        }

        public static class Vendor {
            public static final int RFU = 0xD0;
        }
    }

    public static class ProtoMode {
        /**
         * These fields are not final, so they are read at run time, cannot be switch case labels
         * and can be reassigned by any code. Their values, 0 to 15, fit in four bits.
         */
        public static int PLAIN_TEXT = 0;
        public static int CBC = 1;
        public static int CMAC = 2;
        public static int CBC_CMAC = 3;
        public static int RFU_0 = 4;
        public static int RFU_1 = 5;
        public static int RFU_2 = 6;
        public static int RFU_3 = 7;
        public static int MANUFACTURER_DEFINED_0 = 8;
        public static int MANUFACTURER_DEFINED_1 = 9;
        public static int MANUFACTURER_DEFINED_2 = 10;
        public static int MANUFACTURER_DEFINED_3 = 11;
        public static int MANUFACTURER_DEFINED_4 = 12;
        public static int MANUFACTURER_DEFINED_5 = 13;
        public static int MANUFACTURER_DEFINED_6 = 14;
        public static int MANUFACTURER_DEFINED_7 = 15;
    }

    public static class AuthenticationMethod {
        /**
         * Not final, like ProtoMode. TAM, IAM and MAM (0 to 2) pick a method, and each nested
         * class numbers that method's variants again from 0. TAM1, IAM1 and MAM1 are therefore all
         * 0 and mean something only together with the method value.
         */
        public static int TAM = 0;
        public static int IAM = 1;
        public static int MAM = 2;

        public static class Tam {
            public static int TAM1 = 0;
            public static int TAM2 = 1;
        }

        public static class Iam {
            public static int IAM1 = 0;
            public static int IAM2 = 1;
            public static int IAM3 = 2;
        }

        public static class Mam {
            public static int MAM1 = 0;
            public static int MAM2 = 1;
        }
    }

    /**
     * Numbered DSB_ASK_1, PR_ASK_1, PR_ASK_2, DSB_ASK_2, so the constants sharing a prefix are not
     * in one contiguous range; compare against the named constant rather than a range.
     */
    public static class Mode {
        public static final int DSB_ASK_1 = 0;
        public static final int PR_ASK_1 = 1;
        public static final int PR_ASK_2 = 2;
        public static final int DSB_ASK_2 = 3;
    }

    public static class LedTriggerPeriod {
        /**
         * Bounds 1 to 50; unlike Dwell and Singulation, the lower bound here is 1, not 0.
         */
        public static final int MIN_PERIOD = 1;
        public static final int MAX_PERIOD = 50;
    }

    public static class InvSessionTarget {
        public static final int TARGET_A = 0;
        public static final int TARGET_B = 1;
    }

    public static class InvSelectionTarget {
        public static final int ALL = 0;
        public static final int UNSELECTED = 1;
        public static final int SELECTED = 2;
    }

    public static class InventoryMode {
        public static final int SINGLE = 0;
        public static final int MULTI = 1;
    }

    public static class SendReply {
        public static final int STORE = 0;
        public static final int SEND = 1;
    }

    public static class IncludeReplyLength {
        public static final int OMIT = 0;
        public static final int INCLUDE = 1;
    }

    public static class Bank {
        /**
         * The four banks, 0x00 to 0x03, fit in two bits.
         */
        public static final int RESERVED = 0x00;
        public static final int EPC = 0x01;
        public static final int TID = 0x02;
        public static final int USER = 0x03;
    }

    public static class BlockWriteMode {
        /**
         * MODE_AUTO is 0, so a zero-valued setting selects it.
         */
        public static final int MODE_AUTO = 0x00;
        public static final int MODE_ONE_WORD = 0x01;
        public static final int MODE_TWO_WORD = 0x02;
    }

    public static class BlockPermaLockAction {
        public static final int READ = 0x00;
        public static final int LOCK = 0x01;
    }

    public static class Cmd {
        /**
         * NONE (0x00) is the zero value. The ids below run up to 0x4A3, which does not fit in a
         * byte, so they are held as int.
         */
        public static final int NONE = 0x00;
        public static final int INVENTORY = 0x01;
        public static final int STOP_INVENTORY = 0x02;
        public static final int READ = 0x03;
        public static final int WRITE = 0x04;
        public static final int KILL = 0x05;
        public static final int LOCK = 0x06;
        public static final int BLOCK_WRITE = 0x07;
        public static final int BLOCK_ERASE = 0x08;
        public static final int BLOCK_PERMALOCK_READ = 0x09;
        public static final int BLOCK_PERMALOCK_WRITE = 0x0A;
        public static final int WRITE_ACCESS_PASSWORD = 0x0B;
        public static final int WRITE_KILL_PASSWORD = 0x0C;
        public static final int CANCEL_OPERATION = 0x0D;
        public static final int ABORT_OPERATION = 0x0E;
        public static final int START_INVENTORY = 0x0F;

        /**
         * The V2_ ids continue the sequence at 0x10, directly after START_INVENTORY (0x0F).
         */
        public static final int V2_READBUFFER = 0x10;
        public static final int V2_FILEOPEN = 0x11;
        public static final int V2_CHALLENGE = 0x12;
        public static final int V2_AUTHENTICATE = 0x13;
        public static final int V2_SECURECOMM = 0x14;
        public static final int V2_AUTHCOMM = 0x15;
        public static final int V2_UNTRACEABLE = 0x16;
        public static final int V2_FILELIST = 0x17;
        public static final int V2_KEYUPDATE = 0x18;
        public static final int V2_TAGPRIVILEGE_READ = 0x19;
        public static final int V2_TAGPRIVILEGE_WRITE = 0x1A;
        public static final int V2_FILEPRIVILEGE_READ = 0x1B;
        public static final int V2_FILEPRIVILEGE_WRITE = 0x1C;
        public static final int V2_FILESETUP = 0x1D;


        public static final int TAGMSK_BANK = 0x1E;
        public static final int TAGMSK_PTR = 0x1F;
        public static final int TAGMSK_CFG = 0x20;
        public static final int TAGMSK_LEN = 0x21;

        public static final int MAC_VERSION = 0x22;

        public static final int SINGULATION = 0x23;
        public static final int MIN_SINGULATION = 0x24;
        public static final int MAX_SINGULATION = 0x25;

        public static final int GET_SELECTION = 0x26;
        public static final int SELECTION = 0x27;
        public static final int REMOVE_SELECTION = 0x28;
        public static final int REBOOT = 0x29;
        public static final int TOGGLE = 0x2A;
        public static final int HOPPING = 0x2B;
        public static final int HOPPINGCHANNEL = 0x2C; 

        /**
         * Eight contiguous ids, 0x2D to 0x34, one for each group of four in the 0 to 31 span their
         * names give. Group k is therefore TAGMSK_MASK_0_3 + k; for example, k = 7 gives 0x34,
         * TAGMSK_MASK_28_31.
         */
        public static final int TAGMSK_MASK_0_3 = 0x2D;
        public static final int TAGMSK_MASK_4_7 = 0x2E;
        public static final int TAGMSK_MASK_8_11 = 0x2F;
        public static final int TAGMSK_MASK_12_15 = 0x30;
        public static final int TAGMSK_MASK_16_19 = 0x31;
        public static final int TAGMSK_MASK_20_23 = 0x32;
        public static final int TAGMSK_MASK_24_27 = 0x33;
        public static final int TAGMSK_MASK_28_31 = 0x34;

        public static final int ANT_CYCLES = 0x35;

        /**
         * The seven ANT_DESC_ ids run contiguously from 0x36 to 0x3C. The next id, RFMODE, jumps
         * to 0x46, so 0x3D to 0x45 are unassigned here.
         */
        public static final int ANT_DESC_SEL = 0x36;
        public static final int ANT_DESC_CFG = 0x37;
        public static final int ANT_DESC_STAT = 0x38;
        public static final int ANT_DESC_PORTDEF = 0x39;
        public static final int ANT_DESC_DWELL = 0x3A;
        public static final int ANT_DESC_RFPOWER = 0x3B;
        public static final int ANT_DESC_INV_CNT = 0x3C;

        public static final int RFMODE = 0x46;
        public static final int REGION = 0x47;
        public static final int BAUD_RATE = 0x48;
        public static final int REGULATORY = 0x49;
        public static final int DRM_MODE = 0x4A;

        public static final int ANT_AVAIL = 0x4B;
        public static final int GPIO_AVAIL = 0x4C;
        public static final int ACCESS_PWD = 0x50;
        public static final int KILL_PWD = 0x51;
        public static final int INV_RSSI_REPORT = 0x52;
        public static final int INV_SELECTION_TARGET = 0x53;
        public static final int INV_SESSION_TARGET = 0x54;
        public static final int SESSION = 0x55;
        public static final int ACCESS_TIMEOUT = 0x56;
        public static final int ACCESS_RETRY_INTERVAL = 0x57;
        public static final int SELECTION_STATE = 0x58;
        public static final int INV_PHASE_REPORT = 0x59;
        public static final int INV_FASTID_REPORT = 0x5A;
        public static final int INV_CHANNEL_REPORT = 0x5B;
        public static final int INV_PC_REPORT = 0x5C;
        public static final int INV_ANT_PORT_REPORT = 0x5D;
        public static final int INV_FILTER_STATE = 0x5E;
        public static final int INV_MODE = 0x5F;

        /**
         * Vendor extension ids start at 0x64 and sit in separated blocks per vendor prefix: 0x64,
         * 0x6E to 0x76, 0x78, 0x82, and 0x8C to 0x8D.
         */
        public static final int EXT_VENDOR_RFMICRON_CARRIER = 0x64;

        public static final int EXT_VENDOR_FUJITSU_CHG_WORD_LOCK = 0x6E;
        public static final int EXT_VENDOR_FUJITSU_CHG_BLOCK_LOCK = 0x6F;
        public static final int EXT_VENDOR_FUJITSU_READ_BLOCK_LOCK = 0x70;
        public static final int EXT_VENDOR_FUJITSU_CHG_AREA_GROUP_PWD = 0x71;
        public static final int EXT_VENDOR_FUJITSU_BURST_WRITE = 0x72;
        public static final int EXT_VENDOR_FUJITSU_BURST_ERASE = 0x73;
        public static final int EXT_VENDOR_FUJITSU_AREA_READ_LOCK = 0x74;
        public static final int EXT_VENDOR_FUJITSU_AREA_WRITE_LOCK = 0x75;
        public static final int EXT_VENDOR_FUJITSU_AREA_WRITE_LOCK_WO_PWD = 0x76;

        public static final int EXT_VENDOR_LONGJING_LED_TAG_SELECT = 0x78;

        public static final int EXT_VENDOR_EMMICRO_GET_SENSOR_DATA = 0x82;

        public static final int EXT_VENDOR_IDRO_NXP_V2_AUTH_TAM1 = 0x8C;
        public static final int EXT_VENDOR_IDRO_NXP_V2_AUTH_TAM2 = 0x8D;

        /**
         * Register access ids start at 0x3E8 (1000 decimal), well above every earlier id. The next
         * group begins at 0x44C (1100).
         */
        public static final int READ_REGISTER = 0x3E8;
        public static final int WRITE_REGISTER = 0x3E9;

        /**
         * This group runs contiguously from 0x44C to 0x477. Its RESERVED_ entries still take a
         * value, so a new id given one of those values would be indistinguishable from that
         * reserved entry.
         */
        public static final int IMPINJ_CMD_NV_MEM_UPDATE = 0x44C;
        public static final int IMPINJ_CMD_WROEM = 0x44D;
        public static final int IMPINJ_CMD_RDOEM = 0x44E;
        public static final int IMPINJ_CMD_MBPRDREG = 0x44F;
        public static final int IMPINJ_CMD_MBPWRREG = 0x450;
        public static final int IMPINJ_CMD_RESERVED_07 = 0x451;
        public static final int IMPINJ_CMD_RESERVED_08 = 0x452;
        public static final int IMPINJ_CMD_RESERVED_09 = 0x453;
        public static final int IMPINJ_CMD_RESERVED_0A = 0x454;
        public static final int IMPINJ_CMD_RESERVED_0B = 0x455;
        public static final int IMPINJ_CMD_RDGPIO = 0x456;
        public static final int IMPINJ_CMD_WRGPIO = 0x457;
        public static final int IMPINJ_CMD_CFGGPIO = 0x458;

        public static final int IMPINJ_CMD_18K6CINV = 0x459;
        public static final int IMPINJ_CMD_18K6CREAD = 0x45A;
        public static final int IMPINJ_CMD_18K6CWRITE = 0x45B;
        public static final int IMPINJ_CMD_18K6CLOCK = 0x45C;
        public static final int IMPINJ_CMD_18K6CKILL = 0x45D;

        public static final int IMPINJ_CMD_SETPWRMGMTCFG = 0x45E;
        public static final int IMPINJ_CMD_CLRERR = 0x45F;
        public static final int IMPINJ_CMD_RESERVED_16 = 0x460;
        public static final int IMPINJ_CMD_CWON = 0x461;
        public static final int IMPINJ_CMD_CWOFF = 0x462;
        public static final int IMPINJ_CMD_UPDATELINKPROFILE = 0x463;
        public static final int IMPINJ_CMD_RESERVED_1A = 0x464;
        public static final int IMPINJ_CMD_CALIBRATE_GG = 0x465;

        public static final int IMPINJ_CMD_LPROF_RDXCVRREG = 0x466;
        public static final int IMPINJ_CMD_LPROF_WRXCVRREG = 0x467;

        public static final int IMPINJ_CMD_18K6CBLOCKERASE = 0x468;
        public static final int IMPINJ_CMD_18K6CBLOCKWRITE = 0x469;

        public static final int IMPINJ_CMD_POP_SPURWATABLE = 0x46A;

        public static final int IMPINJ_CMD_UPDATESENSORCOEFF = 0x46B;

        public static final int IMPINJ_CMD_TX_RANDOM_DATA = 0x46C;

        public static final int IMPINJ_CMD_18K6CQT = 0x46D;

        public static final int IMPINJ_CMD_CALIBRATE_DC_OFFSET = 0x46E;

        public static final int IMPINJ_CMD_OEM_STRING_READ = 0x46F;
        public static final int IMPINJ_CMD_OEM_STRING_WRITE = 0x470;
        public static final int IMPINJ_CMD_SET_FREQUENCY = 0x471;
        public static final int IMPINJ_CMD_FLUSH_OEM = 0x472;
        public static final int IMPINJ_CMD_KEY_GEN = 0x473;
        public static final int IMPINJ_CMD_FORMAT_OEM = 0x474;

        public static final int IMPINJ_CMD_CALIBRATE_LBT_RSSI = 0x475;

        public static final int IMPINJ_CMD_CALIBRATE_PA_BIAS = 0x476;

        public static final int IMPINJ_CMD_INJECT_RANDOM_TX = 0x477;

        /**
         * The ENGTEST_ ids restart at 0x488, after an unassigned gap from 0x478 to 0x487, and run
         * contiguously to 0x4A3 with their RESERVED_ entries included.
         */
        public static final int IMPINJ_CMD_ENGTEST_PACKETS = 0x488;

        public static final int IMPINJ_CMD_ENGTEST_INV_PACKETS = 0x489;

        public static final int IMPINJ_CMD_ENGTEST_RESERVED_02 = 0x48A;

        public static final int IMPINJ_CMD_ENGTEST_DEBUG_SHELL = 0x48B;

        public static final int IMPINJ_CMD_ENGTEST_POWER_CYCLE_INDY = 0x48C;
        public static final int IMPINJ_CMD_ENGTEST_RSSI_TEST = 0x48D;
        public static final int IMPINJ_CMD_ENGTEST_PLL_LOCK = 0x48E;
        public static final int IMPINJ_CMD_ENGTEST_IFFILTER_TUNE = 0x48F;
        public static final int IMPINJ_CMD_ENGTEST_RESERVED_08 = 0x490;
        public static final int IMPINJ_CMD_ENGTEST_SSP_CONTROL = 0x491;

        public static final int IMPINJ_CMD_ENGTEST_BER_PER_TEST = 0x492;
        public static final int IMPINJ_CMD_ENGTEST_READ_SENSORS = 0x493;

        public static final int IMPINJ_CMD_ENGTEST_ANTENNA = 0x494;

        public static final int IMPINJ_CMD_ENGTEST_SJC_TEST = 0x495;

        public static final int IMPINJ_CMD_ENGTEST_TX_COMMAND = 0x496;

        public static final int IMPINJ_CMD_ENGTEST_DEBUG_PACKET = 0x497;

        public static final int IMPINJ_CMD_ENGTEST_MEMORY_DUMP = 0x498;

        public static final int IMPINJ_CMD_ENGTEST_SENSOR_INTERPOLATE = 0x499;

        public static final int IMPINJ_CMD_ENGTEST_LBT_TEST = 0x49A;

        public static final int IMPINJ_CMD_ENGTEST_UART_TEST = 0x49B;

        public static final int IMPINJ_CMD_ENGTEST_LED_TEST = 0x49C;

        public static final int IMPINJ_CMD_ENGTEST_GPIO_CONTROL = 0x49D;
        public static final int IMPINJ_CMD_ENGTEST_TX_CONTROL = 0x49E;

        public static final int IMPINJ_CMD_ENGTEST_DAC_CONTROL = 0x49F;
        public static final int IMPINJ_CMD_ENGTEST_DRM_FILTER = 0x4A0;
        public static final int IMPINJ_CMD_ENGTEST_RECEIVER_TEST = 0x4A1;
        public static final int IMPINJ_CMD_ENGTEST_RSSI_MEASUREMENT = 0x4A2;
        public static final int IMPINJ_CMD_ENGTEST_SSP_STRESS = 0x4A3;
    }

    /**
     * Each field here and in the four deprecated classes below copies RFID.OFF or RFID.ON. As
     * compile-time constants they are inlined into callers, so using them behaves the same as
     * using OFF and ON directly.
     */
    @Deprecated
    public static class Hopping {
        public static final int OFF = RFID.OFF;
        public static final int ON = RFID.ON;
    }

    @Deprecated
    public static class Selection {
        public static final int OFF = RFID.OFF;
        public static final int ON = RFID.ON;
    }

    @Deprecated
    public static class Rssi {
        public static final int OFF = RFID.OFF;
        public static final int ON = RFID.ON;
    }

    @Deprecated
    public static class Toggle {
        public static final int OFF = RFID.OFF;
        public static final int ON = RFID.ON;
    }

    @Deprecated
    public static class SimpleMode {
        public static final int OFF = RFID.OFF;
        public static final int ON = RFID.ON;
    }
}
