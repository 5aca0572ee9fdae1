/*
 * Holds one memory address, a value, a status and an RF command code as plain ints that are set
 * and read through simple getters and setters. reset, which the constructor also runs, marks
 * address, value and status as unset with -1 and sets the command code to 0. setAllValues fills
 * the first three fields in one call. The command accessors add a readable command name from
 * commandName to their log text. No value is checked or limited.
 */
package com.jaldetor.lib.rfid.config;

import com.jaldetor.lib.util.LogUtil;

public class MemValues {
    private static final String LOG_TAG = "MemValues";
    private static final boolean DEBUG = false;

    /**
     * Marker for "not set yet": after reset, getAddress, getValue and getStatus all return -1,
     * though a caller may also store -1 directly.
     */
    private static final int INVALID_VALUE = -1;

    private int address;
    private int value;
    private int status;
    /**
     * Unlike the other fields, this resets to 0, not -1; 0 has no case in commandName, so its log
     * name is null.
     */
    private int rfCommand;

    /**
     * Delegating to reset gives a new object exactly the same state as one that has just been
     * reset.
     */
    public MemValues() {
        LogUtil.log(3, DEBUG, LOG_TAG, "MemValues");

        reset();
    }

    /**
     * Restores all four fields at once; afterwards the three data fields read -1 and getRfCommand
     * reads 0.
     */
    public void reset() {
        LogUtil.log(3, DEBUG, LOG_TAG, "Default");

        address = INVALID_VALUE;
        value = INVALID_VALUE;
        status = INVALID_VALUE;
        rfCommand = 0;
    }

    public void setAddress(int address) {
        LogUtil.log(3, DEBUG, LOG_TAG, "setAddress");

        this.address = address;
    }

    public int getAddress() {
        LogUtil.log(3, DEBUG, LOG_TAG, "getAddress");

        return address;
    }

    public void setValue(int value) {
        LogUtil.log(3, DEBUG, LOG_TAG, "setValue");

        this.value = value;
    }

    public int getValue() {
        LogUtil.log(3, DEBUG, LOG_TAG, "getValue");

        return value;
    }

    public void setStatus(int status) {
        LogUtil.log(3, DEBUG, LOG_TAG, "setStatus");

        this.status = status;
    }

    public int getStatus() {
        LogUtil.log(3, DEBUG, LOG_TAG, "getStatus");

        return status;
    }

    public void setRfCommand(int rfCommand) {
        // The name lookup runs on every call, even with DEBUG false, because the message string is
        // built before LogUtil.log is entered; an unknown code makes the text end in "null".
        LogUtil.log(3, DEBUG, LOG_TAG, "setRFCommand: " + commandName(rfCommand));

        this.rfCommand = rfCommand;
    }

    public int getRfCommand() {
        LogUtil.log(3, DEBUG, LOG_TAG, "getRFCommand: " + commandName(rfCommand));

        return rfCommand;
    }

    /**
     * Sets address, value and status together but leaves rfCommand as it is, so a caller needing a
     * new command must still call setRfCommand or reset.
     */
    public void setAllValues(int address, int value, int status) {
        LogUtil.log(3, DEBUG, LOG_TAG, "setAllValues");

        this.address = address;
        this.value = value;
        this.status = status;
    }

    // Name of an RF command code for logging; unknown codes give null.
    private String commandName(int rfCommand) {
        String name = null;

        // Codes 1 to 11 and 15 to 53 have names, plus 100, 200 to 208 and 300; for example
        // commandName(12) matches no case and returns null. Both 53 and 100 give SELECTION_STATE,
        // so the logged name alone cannot tell them apart. The labels are not in numeric order,
        // which does not matter for a switch, but check for an existing label before adding one,
        // because a duplicate case does not compile.
        switch (rfCommand) {
        case 1:
            name = "INVENTORY";
            break;
        case 2:
            name = "STOP_INVENTORY";
            break;
        case 3:
            name = "READ";
            break;
        case 4:
            name = "WRITE";
            break;
        case 5:
            name = "KILL";
            break;
        case 6:
            name = "LOCK";
            break;
        case 7:
            name = "BLOCK_WRITE";
            break;
        case 8:
            name = "BLOCK_ERASE";
            break;
        case 9:
            name = "BLOCK_PERMALOCK";
            break;
        case 10:
            name = "WRITE_ACCESS_PASSWORD";
            break;
        case 11:
            name = "WRITE_KILL_PASSWORD";
            break;
        case 16:
            name = "TAGMSK_BANK";
            break;
        case 17:
            name = "TAGMSK_PTR";
            break;
        case 18:
            name = "TAGMSK_CFG";
            break;
        case 32:
            name = "TAGMSK_MASK_0_3";
            break;
        case 33:
            name = "TAGMSK_MASK_4_7";
            break;
        case 34:
            name = "TAGMSK_MASK_8_11";
            break;
        case 35:
            name = "TAGMSK_MASK_12_15";
            break;
        case 36:
            name = "TAGMSK_MASK_16_19";
            break;
        case 37:
            name = "TAGMSK_MASK_20_23";
            break;
        case 38:
            name = "TAGMSK_MASK_24_27";
            break;
        case 39:
            name = "TAGMSK_MASK_28_31";
            break;
        case 19:
            name = "TAGMSK_LEN";
            break;
        case 40:
            name = "RFMODE";
            break;
        case 15:
            name = "POWER";
            break;
        case 41:
            name = "REGION";
            break;
        case 42:
            name = "BAUD_RATE";
            break;
        case 43:
            name = "REGULATORY";
            break;
        case 44:
            name = "DRM_MODE";
            break;
        case 45:
            name = "ACCESS_PWD";
            break;
        case 46:
            name = "KILL_PWD";
            break;
        case 47:
            name = "RSSI";
            break;
        case 53:
        case 100:
            name = "SELECTION_STATE";
            break;
        case 48:
            name = "INV_SELECTION_TARGET";
            break;
        case 49:
            name = "INV_SESSION_TARGET";
            break;
        case 50:
            name = "SESSION";
            break;
        case 22:
            name = "SINGULATION";
            break;
        case 23:
            name = "MIN_SINGULATION";
            break;
        case 24:
            name = "MAX_SINGULATION";
            break;
        case 51:
            name = "ACCESS_TIMEOUT";
            break;
        case 52:
            name = "ACCESS_RETRY_INTERVAL";
            break;
        case 300:
            name = "LONGJING_LED_TAG_SELECT";
            break;
        case 25:
            name = "GET_SELECTION";
            break;
        case 26:
            name = "SELECTION";
            break;
        case 27:
            name = "REMOVE_SELECTION";
            break;
        case 28:
            name = "REBOOT";
            break;
        case 20:
            name = "DWELL_TIME";
            break;
        case 29:
            name = "TOGGLE";
            break;
        case 21:
            name = "MAC_VERSION";
            break;
        case 30:
            name = "HOPPING";
            break;
        case 31:
            name = "HOPPINGCHANNEL";
            break;

        // The FUJITSU-prefixed names form their own block from 200 to 208; a code added elsewhere
        // without a case here just logs as null.
        case 200:
            name = "FUJITSU_CHG_WORD_LOCK";
            break;
        case 201:
            name = "FUJITSU_CHG_BLOCK_LOCK";
            break;
        case 202:
            name = "FUJITSU_READ_BLOCK_LOCK";
            break;
        case 203:
            name = "FUJITSU_CHG_AREA_GROUP_PWD";
            break;
        case 204:
            name = "FUJITSU_BURST_WRITE";
            break;
        case 205:
            name = "FUJITSU_BURST_ERASE";
            break;
        case 206:
            name = "FUJITSU_AREA_READ_LOCK";
            break;
        case 207:
            name = "FUJITSU_AREA_WRITE_LOCK";
            break;
        case 208:
            name = "FUJITSU_AREA_WRITE_LOCK_WO_PWD";
            break;
        }

        return name;
    }
}
