/*
 * Gathers the shared constants of the RFID layer in one place: memory banks, inventory and session
 * targets, range limits for power, dwell, singulation and LED period, region codes, command
 * identifiers, Lbt options and packet sizes. Nested classes group related values, and callers
 * refer to them by full path, as LbtConfiguration does with RFID.Lbt.Mode.LBT_OFF. Almost every
 * member is a compile-time constant; Power.MAX_POWER is the one mutable field.
 */
package com.jaldetor.lib.rfid.type;

public class RFID {
    /**
     * Each password is eight units long, and each lock mask and lock action is four.
     */
    public static final int PASSWORD_LENGTH = 8;

    public static final int LOCK_MASK_LENGTH = 4;
    public static final int LOCK_ACTION_LENGTH = 4;

    /**
     * Also 8, like BITS_PER_BYTE below, but typed int rather than short.
     */
    public static final int BIT_PER_BYTE = 8;

    /**
     * Memory bank numbers 0 to 3.
     */
    public static class Bank {
        public static final int RESERVED = 0;
        public static final int EPC = 1;
        public static final int TID = 2;
        public static final int USER = 3;
    }

    public static class BlockPermaLockAction {
        public static final int READ = 0;
        public static final int LOCK = 1;
    }

    /**
     * Three values that choose which tags an inventory covers, by selection state.
     */
    public static class InvSelectionTarget {
        public static final int ALL = 0;
        public static final int UNSELECTED = 1;
        public static final int SELECTED = 2;
    }

    /**
     * Inclusive bounds of 1 and 50 for the LED trigger period.
     */
    public static class LedTriggerPeriod {
        public static final int MIN_PERIOD = 1;
        public static final int MAX_PERIOD = 50;
    }

    @Deprecated
    public static class Rssi {
        public static final int OFF = 0;
        public static final int ON = 1;
    }

    /**
     * MIN_POWER is 5, and the two fixed caps are 24 and 30.
     */
    public static class Power {
        public static final int MIN_POWER = 0x05;
        public static final int MAX_POWER_250MW = 24;
        public static final int MAX_POWER_NORMAL = 30;
        /**
         * A static that is not final and starts at MAX_POWER_NORMAL (30). Any code can lower it,
         * for instance to MAX_POWER_250MW, and the new value is then seen process-wide.
         */
        public static int MAX_POWER = MAX_POWER_NORMAL;
    }

    public static class Mode {
        public static final int DSB_ASK_1 = 0x0;
        public static final int PR_ASK_1 = 0x1;
        public static final int PR_ASK_2 = 0x2;
        public static final int DSB_ASK_2 = 0x3;
    }

    /**
     * Dwell limits run from 100 to 400 inclusive.
     */
    public static class Dwell {
        public static final int MIN_DWELL = 100;
        public static final int MAX_DWELL = 400;
    }

    /**
     * Singulation values run from 0 to 15.
     */
    public static class Singulation {
        public static final int MIN_SINGULATION = 0;
        public static final int MAX_SINGULATION = 15;
    }

    /**
     * The deprecated OFF and ON pairs here and in Toggle, Hopping, Selection and Rssi use the same
     * 0 and 1 as the top-level RFID.OFF and RFID.ON.
     */
    @Deprecated
    public static class SimpleMode {
        public static final int OFF = 0;
        public static final int ON = 1;
    }

    @Deprecated
    public static class Toggle {
        public static final int OFF = 0;
        public static final int ON = 1;
    }

    @Deprecated
    public static class Hopping {
        public static final int OFF = 0;
        public static final int ON = 1;
    }
    
    /**
     * The hopping channel index runs from 0x00 to 0x31, which is 0 to 49 decimal and so 50
     * channels.
     */
    public static class HoppingChannel {
    	public static final int MINCHANNEL = 0X00;
    	public static final int MAXCHANNEL = 0X31;
    }

    @Deprecated
    public static class Selection {
        public static final int OFF = 0;
        public static final int ON = 1;
    }

    public static class Session {
        public static final int SESSION_S0 = 0;
        public static final int SESSION_S1 = 1;
        public static final int SESSION_S2 = 2;
        public static final int SESSION_S3 = 3;
    }

    public static class InvSessionTarget {
        public static final int TARGET_A = 0;
        public static final int TARGET_B = 1;
    }

    /**
     * Region numbering is separate from RegulatoryRegion. FCC is 2 here but 0 there, and ETSI is 1
     * in both. Values from the two classes must not be mixed.
     */
    public static class Region {
        public static final int UNKNOWN = -1;
        public static final int KOREA     = 0;
        public static final int ETSI      = 1;
        public static final int FCC       = 2;
        public static final int CHINA     = 3;
        public static final int BANGLADESH  = 4;
        public static final int BRAZIL      = 5;
        public static final int BRUNEI      = 6;
        public static final int AUSTRALIA  = 7;
        public static final int JAPAN_1   = 8;
        public static final int JAPAN_2   = 9;
        public static final int HONGKONG  = 10;
        public static final int INDIA      = 11;
        public static final int INDONESIA  = 12;
        public static final int IRAN       = 13;
        public static final int ISRAEL     = 14;
        public static final int JORDAN     = 15;
        public static final int MALAYSIA   = 16;
        public static final int MOROCCO	   = 17;
        public static final int NEW_ZEALAND = 18;
        public static final int PAKISTAN 	= 19;
        public static final int PERU 		= 20;
        public static final int PHILIPPINES	= 21;
        public static final int SINGAPORE	= 22;
        public static final int SOUTH_AFRICA = 23;
        public static final int TAIWAN		= 24;
        public static final int THAILAND	= 25;
        public static final int URUGUAY		= 26;
        public static final int VENEZUELA	= 27;
        public static final int VIETNAM		= 28;
        public static final int RUSSIA      = 29;
        public static final int ALGERIA      = 30;

    }

    /**
     * Four regulatory groups numbered 0 to 3, with -1 for unknown.
     */
    public static class RegulatoryRegion {
        public static final int UNKNOWN = -1;
        public static final int FCC       = 0;
        public static final int ETSI      = 1;
        public static final int JAPAN     = 2;
        public static final int CHINA     = 3;
    }

    /**
     * Command identifiers. The values fill 0x00 to 0x39 with no 0x0C. Vendor groups sit higher and
     * are spread apart, so a command code is not a dense index.
     */
    public static class Cmd {
        public static final int NONE             = 0x00;
        public static final int INVENTORY        = 0x01;
        public static final int STOP_INVENTORY   = 0x02;
        public static final int READ             = 0x03;
        public static final int WRITE            = 0x04;
        public static final int KILL             = 0x05;
        public static final int LOCK             = 0x06;
        public static final int BLOCK_WRITE      = 0x07;
        public static final int BLOCK_ERASE      = 0x08;
        public static final int BLOCK_PERMALOCK  = 0x09;
        public static final int WRITE_ACCESS_PASSWORD = 0x0A;
        public static final int WRITE_KILL_PASSWORD = 0x0B;
        public static final int CANCEL_OPERATION = 0x0D;
        public static final int ABORT_OPERATION  = 0x0E;
        public static final int POWER = 0x0F;
        public static final int TAGMSK_BANK      = 0x10;
        public static final int TAGMSK_PTR       = 0x11;
        public static final int TAGMSK_CFG       = 0x12;
        public static final int TAGMSK_LEN       = 0x13;
        public static final int DWELL_TIME       = 0x14;
        public static final int MAC_VERSION      = 0x15;
        public static final int SINGULATION      = 0x16;
        public static final int MIN_SINGULATION  = 0x17;
        public static final int MAX_SINGULATION  = 0x18;
        public static final int GET_SELECTION    = 0x19;
        public static final int SELECTION        = 0x1A;
        public static final int REMOVE_SELECTION = 0x1B;
        public static final int REBOOT           = 0x1C;
        public static final int TOGGLE           = 0x1D;
        public static final int HOPPING          = 0x1E;
        public static final int HOPPINGCHANNEL   = 0x1F;

        public static final int TAGMSK_MASK_0_3 	= 0x20;
        public static final int TAGMSK_MASK_4_7 	= 0x21;
        public static final int TAGMSK_MASK_8_11 	= 0x22;
        public static final int TAGMSK_MASK_12_15	= 0x23;
        public static final int TAGMSK_MASK_16_19	= 0x24;
        public static final int TAGMSK_MASK_20_23	= 0x25;
        public static final int TAGMSK_MASK_24_27	= 0x26;
        public static final int TAGMSK_MASK_28_31	= 0x27;
        /**
         * From RFMODE on, most codes name reader settings rather than tag operations.
         */
        public static final int RFMODE              = 0x28;
        public static final int REGION              = 0x29;
        public static final int BAUD_RATE           = 0x2A;
        public static final int REGULATORY          = 0x2B;
        public static final int DRM_MODE            = 0x2C;
        public static final int ACCESS_PWD          = 0x2D;
        public static final int KILL_PWD            = 0x2E;
        public static final int INV_RSSI_REPORT     = 0x2F;
        public static final int INV_SELECTION_TARGET= 0x30;
        public static final int INV_SESSION_TARGET  = 0x31;
        public static final int SESSION             = 0x32;
        public static final int ACCESS_TIMEOUT      = 0x33;
        public static final int ACCESS_RETRY_INTERVAL = 0x34;
        public static final int SELECTION_STATE     = 0x35;
        public static final int INV_PHASE_REPORT    = 0x36;
        public static final int INV_FASTID_REPORT   = 0x37;
        public static final int INV_CHANNEL_REPORT  = 0x38;
        public static final int INV_FILTER_STATE    = 0x39;

        // RFMicron
        public static final int RFMICRON_CARRIER = 0x64;

        // Fujitsu
        public static final int FUJITSU_CHG_WORD_LOCK           = 0xC8;
        /**
         * The Fujitsu codes run in one unbroken block from 0xC8 to 0xD0.
         */
        public static final int FUJITSU_CHG_BLOCK_LOCK          = 0xC9;
        public static final int FUJITSU_READ_BLOCK_LOCK         = 0xCA;
        public static final int FUJITSU_CHG_AREA_GROUP_PWD      = 0xCB;
        public static final int FUJITSU_BURST_WRITE             = 0xCC;
        public static final int FUJITSU_BURST_ERASE             = 0xCD;
        public static final int FUJITSU_AREA_READ_LOCK          = 0xCE;
        public static final int FUJITSU_AREA_WRITE_LOCK         = 0xCF;
        public static final int FUJITSU_AREA_WRITE_LOCK_WO_PWD  = 0xD0;

        // Longjing
        public static final int LONGJING_LED_TAG_SELECT = 0x012C;

        // Register
        public static final int READ_REGISTER = 0x3E8;
        /**
         * READ_REGISTER (0x3E8, 1000), this code (1001) and LONGJING_LED_TAG_SELECT (0x012C, 300)
         * all exceed 0xFF, so they do not fit in a single byte.
         */
        public static final int WRITE_REGISTER = 0x3E9;
    }

    public static class Lbt {
        /**
         * Declared as an inner class without static, yet its constants are compile-time constants,
         * so RFID.Lbt.Mode.LBT_OFF is reachable without an instance.
         */
        public class Mode {
            public static final int LBT_OFF = 0x00;
            public static final int LBT_ON_SCAN_MODE_OFF = 0x01;
            public static final int LBT_ON_SCAN_MODE_ON = 0x02;
        }

        /**
         * Bounds 0 to 2 for the Lbt channel setting, matching LbtConfiguration.mChanns.
         */
        public static class Chans {
            public static final int CHANS_MIN = 0x00;
            public static final int CHANS_MAX = 0x02;
        }

        public static class Gain {
            public static final int GAIN_LOW = 0x00;
            public static final int GAIN_HIGH = 0x01;
        }
    }

    public static final short BITS_PER_BYTE = 8;

    public static final short BYTES_PER_REGISTER = 4;
    /**
     * 4 bytes × 8 bits gives 32.
     */
    public static final short BITS_PER_REGISTER = BYTES_PER_REGISTER * BITS_PER_BYTE;

    /**
     * The protocol overhead adds up to 2 + 1 + 2 + 2 = 7 bytes.
     */
    public static final int PACKET_HEADER_SIZE      = 2;
    public static final int PACKET_ID_SIZE          = 1;
    public static final int PACKET_LENGTH_SIZE      = 2;
    public static final int PACKET_CHECKSUM_SIZE    = 2;
    public static final int PACKET_PROTOCOL_SIZE =
            PACKET_HEADER_SIZE + PACKET_ID_SIZE + PACKET_LENGTH_SIZE + PACKET_CHECKSUM_SIZE;
    /**
     * Set to 8 directly, not derived from the field sizes above, so it is one more than
     * PACKET_PROTOCOL_SIZE.
     */
    public static final int PACKET_COMMON_SIZE = 8;

    /**
     * General switch values, shared by any setting stored as 0 or 1.
     */
    public static final int OFF = 0;
    public static final int ON = 1;
}
