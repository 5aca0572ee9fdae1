/*
 * Defines the result codes used across the RFID layer and maps raw device error numbers onto them.
 * Negative values are errors raised on the host side, zero means success, and positive values come
 * from tag or access faults. The two mapping methods turn backscatter and access error numbers
 * into these codes, and getErrorMessage turns any code into display text.
 */
package com.jaldetor.lib.rfid.type;

public class RfidResult {
    /**
     * The two largest negative codes, set apart from the rest.
     */
    public final static int NOT_SUPPORTED     = -101;
	public final static int NO_READER_DEVICE = -100;

	public final static int ACCESS_TIMEOUT 			= -32;
	public final static int STOP_FAILED_TRY_AGAIN	= -17;
	public final static int INVALID_FILE_PATH = -13;
    public final static int LOW_BATTERY = -12;
    public final static int NOT_INVENTORY_STATE = -11;

    /**
     * Codes -7 to -1 form one contiguous block; -10 to -8 are unused.
     */
    public final static int READER_OR_SERIAL_STATUS_ERROR = -7;
    public final static int MODE_ERROR = -6;
    public final static int PERMISSION_ERROR = -5;
    public final static int OTHER_CMD_RUNNING_ERROR = -4;
    public final static int ARGUMENT_ERROR = -3;
    public final static int BUFFER_SIZE_ERROR = -2;
    public final static int OTHER_ERROR = -1;
    /**
     * Zero is the only success value, so a plain check for 0 is enough.
     */
    public final static int SUCCESS = 0;
    /**
     * Codes 1 to 9 match the access error numbers 0x0001 to 0x0009 one to one, as
     * getResultFromMacAccessError shows.
     */
    public final static int HANDLE_MISMATCH_ERROR      = 1;
    public final static int CRC_ERROR_ON_TAG_RESPONSE = 2;
    public final static int NO_TAG_REPLY = 3;
    public final static int INVALID_PASSWORD = 4;
    public final static int ZERO_KILL_PASSWORD = 5;
    public final static int TAG_LOST = 6;
    public final static int COMMAND_FORMAT_ERROR = 7;
    public final static int READ_COUNT_INVALID = 8;
    public final static int OUT_OF_RETRIES = 9;
    public final static int OPERATION_FAILED = 10;
    public final static int INVALID_MEMORY = 11;
    public final static int MEMORY_LOCKED = 12;
    public final static int INSUFFICIENT_POWER = 13;
    public final static int NONSPECIFIC_ERROR = 14;

    /**
     * Only four backscatter errors have their own code. For example, 0x0B becomes
     * INSUFFICIENT_POWER (13), and any other value becomes OTHER_ERROR (-1).
     */
    public static int getResultFromBackScatterError(int backscatterError) {
        int macStatus;
        switch (backscatterError) {
            case 0x03: macStatus = RfidResult.INVALID_MEMORY; break;
            case 0x04: macStatus = RfidResult.MEMORY_LOCKED; break;
            case 0x0B: macStatus = RfidResult.INSUFFICIENT_POWER; break;
            case 0x0F: macStatus = RfidResult.NONSPECIFIC_ERROR; break;
            default: macStatus = OTHER_ERROR;
        }
        return macStatus;
    }

    /**
     * Returns the same number for 0x0000 to 0x0009. 0xFFFF maps to OPERATION_FAILED (10), and
     * anything else maps to OTHER_ERROR (-1), so the original number is lost.
     */
    public static int getResultFromMacAccessError(int macAccessError) {
        int macStatus;

        switch (macAccessError) {
            case 0x0000: macStatus = RfidResult.SUCCESS; break;
            case 0x0001: macStatus = RfidResult.HANDLE_MISMATCH_ERROR; break;
            case 0x0002: macStatus = RfidResult.CRC_ERROR_ON_TAG_RESPONSE; break;
            case 0x0003: macStatus = RfidResult.NO_TAG_REPLY; break;
            case 0x0004: macStatus = RfidResult.INVALID_PASSWORD; break;
            case 0x0005: macStatus = RfidResult.ZERO_KILL_PASSWORD; break;
            case 0x0006: macStatus = RfidResult.TAG_LOST; break;
            case 0x0007: macStatus = RfidResult.COMMAND_FORMAT_ERROR; break;
            case 0x0008: macStatus = RfidResult.READ_COUNT_INVALID; break;
            case 0x0009: macStatus = RfidResult.OUT_OF_RETRIES; break;
            case 0xFFFF: macStatus = RfidResult.OPERATION_FAILED; break;
            default: macStatus = OTHER_ERROR;
        }
        return macStatus;
    }


    /**
     * A public static that is not final, so any caller can change this shared text.
     */
    public static String ERROR_STR = "Error";

	/**
	 * Looks up fixed English text for any result code. Null is never returned.
	 */
	public static String getErrorMessage(int error) {
        String errorMessage;
		switch (error) {
	        case NO_READER_DEVICE:
                errorMessage = "No reader device";
                break;
	        case ACCESS_TIMEOUT:
                errorMessage = "Access timeout";
                break;
	        case STOP_FAILED_TRY_AGAIN:
                errorMessage = "Failed to stop, try again";
                break;
	        case INVALID_FILE_PATH:
                errorMessage = "Invalid file path";
                break;
	        case LOW_BATTERY:
                errorMessage = "Low battery";
                break;
	        case NOT_INVENTORY_STATE:
                errorMessage = "Inventory not running";
                break;

            case OTHER_ERROR:
                errorMessage = "Operation fail or other error"; break;
            case BUFFER_SIZE_ERROR:
                errorMessage = "Buffer size error"; break;
            case ARGUMENT_ERROR:
                errorMessage = "Argument error"; break;
            case OTHER_CMD_RUNNING_ERROR:
                errorMessage = "Other command running"; break;
            case PERMISSION_ERROR:
                errorMessage = "Permission error"; break;
            case MODE_ERROR:
                errorMessage = "Mode error"; break;
            case READER_OR_SERIAL_STATUS_ERROR:
                errorMessage = "Reader I/O error"; break;

            case SUCCESS:
                errorMessage = "Success"; break;
            case HANDLE_MISMATCH_ERROR:
                errorMessage = "Handle mismatch error"; break;
            case CRC_ERROR_ON_TAG_RESPONSE:
                errorMessage = "CRC error on TAG reponse"; break;
            case NO_TAG_REPLY:
                errorMessage = "No TAG reply"; break;
            case INVALID_PASSWORD:
                errorMessage = "Invalid password"; break;
            case ZERO_KILL_PASSWORD:
                errorMessage = "Zero kill passowrd"; break;
            case TAG_LOST:
                errorMessage = "TAG lost"; break;
            case COMMAND_FORMAT_ERROR:
                errorMessage = "Command format error"; break;
            case READ_COUNT_INVALID:
                errorMessage = "Read count invalid"; break;
            case OUT_OF_RETRIES:
                errorMessage = "Out of retries"; break;
            case OPERATION_FAILED:
                errorMessage = "Operation failed"; break;
            case INVALID_MEMORY:
                errorMessage = "Invalid memory"; break;
            case MEMORY_LOCKED:
                errorMessage = "Memory locked"; break;
            case INSUFFICIENT_POWER:
                errorMessage = "Insufficient power"; break;
            case NONSPECIFIC_ERROR:
                errorMessage = "Nonspecific error"; break;
            // Reached by every code without a case of its own, including NOT_SUPPORTED (-101).
            default:
                errorMessage = "Unknown error";
		}

        return errorMessage;
	}
}
