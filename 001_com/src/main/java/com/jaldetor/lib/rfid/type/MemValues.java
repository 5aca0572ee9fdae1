package com.jaldetor.lib.rfid.type;

import android.util.Log;

import com.jaldetor.lib.util.LogUtil;

import java.util.Locale;

/**
 * Class for holding the values needed by an extended command.
 * <p>When the command is sent, it should be set to the value as much as the command requires.</p>
 * <p>After it is sent, if you want to extract the result of the command execution, get it from each get method.</p>
 */
public class MemValues {
	private static final String TAG = "MemValues";
	private final static boolean logEnabled = true;
	/**
	 * -1 marks address, value and status as not set. Because -1 is also a valid int, a getter
	 * cannot tell an unset field from one set to -1.
	 */
	private static final int DEFAULT_INT = -1;

	private int address; // 변수 저장을 위한 주소
    private int value;  // 변수 값
    private int status; // 초기값을 위한 상태 추가
    private int rfCommand;
    private String key;
    private String iChallenge;

    public MemValues() {
    	resetValues();
    }

    /**
     * resets all values of fields
     */
    public void resetValues() {
        // The constructor calls this too, so a new object starts in the same state as a reset one.
        LogUtil.log(Log.DEBUG, logEnabled, TAG, "setDefault()");
    	this.address = DEFAULT_INT;
        this.value = DEFAULT_INT;
        this.status = DEFAULT_INT;
        // rfCommand resets to 0, which commandName logs as "NONE".
        this.rfCommand = 0;
        this.key = null;
        this.iChallenge = null;
    }

    /**
     * sets the address of the relative parameter during the operation is performed.
     * @param address used to set the address in TAG.
     */
    public void setAddress(int address) {
    	// %04x pads to four digits but prints wider values in full, so the unset value -1 logs as
    	// 0xffffffff.
    	LogUtil.log(Log.DEBUG, logEnabled, TAG, "setAddress() address="+String.format(Locale.US, "0x%04x", address));
    	this.address = address;
    }

    /**
     * gets the address of the relative parameter while the operation is performed.
     * @return value of {@link #address} if the address is set. otherwise it returns {@link #DEFAULT_INT}.
     */
    public int getAddress() {
    	// Getters log on every call as well, passing logEnabled to LogUtil, so repeated reads add
    	// one log line each.
    	LogUtil.log(Log.DEBUG, logEnabled, TAG, "getAddress() address="+String.format(Locale.US, "0x%04x", address));
    	return address;
    }

    /**
     * sets the value of the relative parameter during the operation is performed.
     * @param value value to be set in the TAG.
     */
    public void setValue(int value) {
    	LogUtil.log(Log.DEBUG, logEnabled, TAG, "setValue() value="+String.format(Locale.US, "0x%08x", value));
        this.value = value;
    }

    /**
     * gets the value of the relative parameter while the operation is performed.
     * @return value of {@link #value} if the value is set. otherwise it returns {@link #DEFAULT_INT}.
     */
    public int getValue() {
    	LogUtil.log(Log.DEBUG, logEnabled, TAG, "getValue() value="+String.format(Locale.US, "0x%08x", value));
        return value;
    }

    /**
     * sets the status of the operation
     * @param status used to check and save the status of the command.
     */
    public void setStatus(int status) {
    	LogUtil.log(Log.DEBUG, logEnabled, TAG, "setStatus() status="+status+"("+String.format(Locale.US,"0x%08x", status)+")");
        this.status = status;
    }

    /**
     * gets the status of the operation
     * @return value of {@link #status} if the status is set. otherwise it returns {@link #DEFAULT_INT}.
     */
    public int getStatus() {
    	LogUtil.log(Log.DEBUG, logEnabled, TAG, "getStatus() status="+status+"("+String.format(Locale.US,"0x%08x", status)+")");
        return status;
    }

    /**
     * sets the RF command type for executing the operation
     * @param cmd RF command value to set
     */
    public void setRFCommand(int cmd){
    	// The command name is used only for the log text; rfCommand stores the raw number
    	// unchanged.
    	LogUtil.log(Log.DEBUG, logEnabled, TAG, "setRFCommand() cmd="+commandName(cmd));
    	rfCommand = cmd;
    }

    /**
     * gets the RF command type for executing the operation
     * @return the RF command type
     */
    public int getRFCommand(){
    	LogUtil.log(Log.DEBUG, logEnabled, TAG, "getRFCommand() cmd="+commandName(rfCommand));
    	return rfCommand;
    }

    /**
     * sets all parameters at once to execute the operation
     * @param address used to set the address in TAG.
     * @param value value to be set in the TAG.
     * @param status used to check and save the status of the command.
     */
    public void setAllValues(int address, int value, int status) {
    	// This sets the three fields together and leaves rfCommand, key and iChallenge as they
    	// were.
    	LogUtil.log(Log.DEBUG, logEnabled, TAG, "setAllValues() address="+String.format(Locale.US, "0x%04x", address)+" value="+String.format(Locale.US, "0x%08x", value)+" status="+status+"("+String.format(Locale.US, "0x%08x", status)+")");
    	this.address = address;
        this.value = value;
        this.status = status;
    }

    /**
     * sets the key value for using the V2.
     * @param key key value as a character string.
     */
    public void setKey(String key) {
    	// the key itself is kept out of the log
    	LogUtil.log(Log.DEBUG, logEnabled, TAG, "setKey() key="+(key == null ? "null" : "***"));
        this.key = key;
    }

    /**
     * gets the key value for using the V2.
     * @return key value as a character string.
     */
    public String getKey() {
    	LogUtil.log(Log.DEBUG, logEnabled, TAG, "getKey() key="+(key == null ? "null" : "***"));
        return key;
    }

    /**
     * sets the challenge value for using the V2.
     * @param iChallenge challenge value as a character string.
     */
    public void setIChallenge(String iChallenge) {
    	LogUtil.log(Log.DEBUG, logEnabled, TAG, "setIChallenge() iChallenge="+iChallenge);
        this.iChallenge = iChallenge;
    }

    /**
     * gets the challenge value for using the V2.
     * @return challenge value as a character string.
     */
    public String getIChallenge() {
    	LogUtil.log(Log.DEBUG, logEnabled, TAG, "getIChallenge() iChallenge="+iChallenge);
        return iChallenge;
    }
    
    /**
     * This is used only to build log text. Codes without a case, such as 61 to 69, return null and
     * are logged as "null".
     */
    private String commandName(int cmd){
    	String result = null;
    	switch (cmd) {
		case 0: result = "NONE"; break;
		case 1: result = "INVENTORY"; break;
		case 2: result = "STOP_INVENTORY"; break;
		case 3: result = "READ"; break;
		case 4: result = "WRITE"; break;
		case 5: result = "KILL"; break;
		case 6: result = "LOCK"; break;
		case 7: result = "BLOCK_WRITE"; break;
		case 8: result = "BLOCK_ERASE"; break;
		case 9: result = "BLOCK_PERMALOCK_READ"; break;
		case 10: result = "BLOCK_PERMALOCK_WRITE"; break;
		case 11: result = "WRITE_ACCESS_PASSWORD"; break;
		case 12: result = "WRITE_KILL_PASSWORD"; break;
		case 13: result = "CANCEL_OPERATION"; break;
		case 14: result = "ABORT_OPERATION"; break;
		case 15: result = "START_INVENTORY"; break;
		case 16: result = "V2_READBUFFER"; break;
		case 17: result = "V2_FILEOPEN"; break;
		case 18: result = "V2_CHALLENGE"; break;
		case 19: result = "V2_AUTHENTICATE"; break;
		case 20: result = "V2_SECURECOMM"; break;
		case 21: result = "V2_AUTHCOMM"; break;
		case 22: result = "V2_UNTRACEABLE"; break;
		case 23: result = "V2_FILELIST"; break;
		case 24: result = "V2_KEYUPDATE"; break;
		case 25: result = "V2_TAGPRIVILEGE_READ"; break;
		case 26: result = "V2_TAGPRIVILEGE_WRITE"; break;
		case 27: result = "V2_FILEPRIVILEGE_READ"; break;
		case 28: result = "V2_FILEPRIVILEGE_WRITE"; break;
		case 29: result = "V2_FILESETUP"; break;
		case 30: result = "TAGMSK_BANK"; break;
		case 31: result = "TAGMSK_PTR"; break;
		case 32: result = "TAGMSK_CFG"; break;
		case 33: result = "TAGMSK_LEN"; break;
		case 34: result = "MAC_VERSION"; break;
		case 35: result = "SINGULATION"; break;
		case 36: result = "MIN_SINGULATION"; break;
		case 37: result = "MAX_SINGULATION"; break;
		case 38: result = "GET_SELECTION"; break;
		case 39: result = "SELECTION"; break;
		case 40: result = "REMOVE_SELECTION"; break;
		case 41: result = "REBOOT"; break;
		case 42: result = "TOGGLE"; break;
		case 43: result = "HOPPING"; break;
		case 44: result = "HOPPINGCHANNEL"; break;
		case 45: result = "TAGMSK_MASK_0_3"; break;
		case 46: result = "TAGMSK_MASK_4_7"; break;
		case 47: result = "TAGMSK_MASK_8_11"; break;
		case 48: result = "TAGMSK_MASK_12_15"; break;
		case 49: result = "TAGMSK_MASK_16_19"; break;
		case 50: result = "TAGMSK_MASK_20_23"; break;
		case 51: result = "TAGMSK_MASK_24_27"; break;
		case 52: result = "TAGMSK_MASK_28_31"; break;
		case 53: result = "ANT_CYCLES"; break;
		case 54: result = "ANT_DESC_SEL"; break;
		case 55: result = "ANT_DESC_CFG"; break;
		case 56: result = "ANT_DESC_STAT"; break;
		case 57: result = "ANT_DESC_PORTDEF"; break;
		case 58: result = "ANT_DESC_DWELL"; break;
		case 59: result = "ANT_DESC_RFPOWER"; break;
		case 60: result = "ANT_DESC_INV_CNT"; break;
		case 70: result = "RFMODE";break;
		case 71: result = "REGION";break;
		case 72: result = "BAUD_RATE";break;
		case 73: result = "REGULATORY";break;
		case 74: result = "DRM_MODE";break;
		case 75: result = "ANT_AVAIL";break;
		case 76: result = "GPIO_AVAIL";break;
		case 80: result = "ACCESS_PWD";break;
		case 81: result = "KILL_PWD";break;
		case 82: result = "INV_RSSI_REPORT";break;
		case 83: result = "INV_SELECTION_TARGET";break;
		case 84: result = "INV_SESSION_TARGET";break;
		case 85: result = "SESSION";break;
		case 86: result = "ACCESS_TIMEOUT";break;
		case 87: result = "ACCESS_RETRY_INTERVAL";break;
		case 88: result = "SELECTION_STATE";break;
		case 89: result = "INV_PHASE_REPORT";break;
		case 90: result = "INV_FASTID_REPORT";break;
		case 91: result = "INV_CHANNEL_REPORT";break;
		case 92: result = "INV_PC_REPORT";break;
		case 93: result = "INV_ANT_PORT_REPORT";break;
		case 94: result = "INV_FILTER_STATE";break;
		case 95: result = "INV_MODE";break;
     	case 100: result = "EXT_VENDOR_RFMICRON_CARRIER";break;
     	case 110: result = "EXT_VENDOR_FUJITSU_CHG_WORD_LOCK";break;
     	case 111: result = "EXT_VENDOR_FUJITSU_CHG_BLOCK_LOCK";break;
     	case 112: result = "EXT_VENDOR_FUJITSU_READ_BLOCK_LOCK";break;
     	case 113: result = "EXT_VENDOR_FUJITSU_CHG_AREA_GROUP_PWD";break;
     	case 114: result = "EXT_VENDOR_FUJITSU_BURST_WRITE";break;
     	case 115: result = "EXT_VENDOR_FUJITSU_BURST_ERASE";break;
     	case 116: result = "EXT_VENDOR_FUJITSU_AREA_READ_LOCK";break;
     	case 117: result = "EXT_VENDOR_FUJITSU_AREA_WRITE_LOCK";break;
     	case 118: result = "EXT_VENDOR_FUJITSU_AREA_WRITE_LOCK_WO_PWD";break;
     	case 120: result = "EXT_VENDOR_LONGJING_LED_TAG_SELECT";break;
     	case 130: result = "EXT_VENDOR_EMMICRO_GET_SENSOR_DATA";break;
     	case 140: result = "EXT_VENDOR_IDRO_NXP_V2_AUTH_TAM1";break;
     	case 141: result = "EXT_VENDOR_IDRO_NXP_V2_AUTH_TAM2";break;
        case 1000: result  = "READ_REGISTER";break;
        case 1001: result = "WRITE_REGISTER";break;
		}
    	return result;
    }
}
