/*
 * Holds the integer result codes of RFID operations, grouped by sign and range: negative values
 * are raised by the SDK itself, zero is success, 1 to 10 come from the module's access layer, and
 * 11 to 20 come from tag backscatter replies. Raw numbers reported by the module or the tag are
 * first passed through getResultFromMacAccessError or getResultFromBackScatterError to become one
 * of these constants. getErrorMessage then turns any such constant into text whose bracketed
 * prefix names the layer that failed.
 */
package com.jaldetor.lib.rfid.type;

/**
 * operation result from RFID.
 */
public class RfidResult {

    /* SDK */
    public static final int NO_READER_DEVICE = -100;
    /**
     * Distinct from NOT_SUPPORTED_ERROR (15): this negative code is an SDK-side refusal, while 15
     * reports that the tag itself did not support the command.
     */
    public static final int NOT_SUPPORTED = -101;

    /**
     * access timeout
     */
    public static final int ACCESS_TIMEOUT = -32;

    /**
     * failed to stop, please try again
     */
    public static final int STOP_FAILED_TRY_AGAIN = -17;

    /**
     * Invalid file path
     */
    public static final int INVALID_FILE_PATH = -13;

    /**
     * low battery
     */
    public static final int LOW_BATTERY = -12;

    /**
     * inventory is not running
     */
    public static final int NOT_INVENTORY_STATE = -11;

    /**
     * encryption key is invalid
     */
    public static final int INVALID_ENCRYPTION_KEY = -8;

    /**
     * reader or serial port error
     */
    public static final int READER_OR_SERIAL_STATUS_ERROR = -7;

    /**
     * mode error
     */
    public static final int MODE_ERROR = -6;

    /**
     * permission error
     */
    public static final int PERMISSION_ERROR = -5;

    /**
     * another command is running
     */
    public static final int OTHER_CMD_RUNNING_ERROR = -4;

    /**
     * argument error
     */
    public static final int ARGUMENT_ERROR = -3;

    /**
     * buffer size error
     */
    public static final int BUFFER_SIZE_ERROR = -2;

    /**
     * unknown error
     */
    public static final int OTHER_ERROR = -1;

    /**
     * operation success
     */
    public static final int SUCCESS = 0;

    /* rfid(mac) module */
    /**
     * operation is mismatched
     */
    public static final int HANDLE_MISMATCH_ERROR = 1;

    /**
     * crc error for the response of the tag
     */
    public static final int CRC_ERROR_ON_TAG_RESPONSE = 2;

    /**
     * no tag reply
     */
    public static final int NO_TAG_REPLY = 3;

    /**
     * invalid password
     */
    public static final int INVALID_PASSWORD = 4;

    /**
     * zero kill password
     */
    public static final int ZERO_KILL_PASSWORD = 5;

    /**
     * tag lost
     */
    public static final int TAG_LOST = 6;

    /**
     * command format error
     */
    public static final int COMMAND_FORMAT_ERROR = 7;

    /**
     * read count invalidated
     */
    public static final int READ_COUNT_INVALID = 8;

    /**
     * Out of retries
     */
    public static final int OUT_OF_RETRIES = 9;

    /**
     * operation failed
     */
    public static final int OPERATION_FAILED = 10;

    /* tag(backscatter) */
    /**
     * Invalid memory location
     */
    public static final int INVALID_MEMORY = 11;

    /**
     * Memory locked
     */
    public static final int MEMORY_LOCKED = 12;

    /**
     * Insufficient power
     */
    public static final int INSUFFICIENT_POWER = 13;

    /**
     * non-specific error
     */
    public static final int NONSPECIFIC_ERROR = 14;

    /**
     * not supported
     */
    public static final int NOT_SUPPORTED_ERROR = 15;

    /**
     * insufficient privileges
     */
    public static final int INSUFFICIENT_PRIVILEGES = 16;

    /**
     * crypto suite error
     */
    public static final int CRYPTO_SUITE_ERROR = 17;

    /**
     * command not encapsulated
     */
    public static final int COMMAND_NOT_ENCAPSULATED = 18;

    /**
     * response buffer overflow
     */
    public static final int RESPONSE_BUFFER_OVERFLOW = 19;

    /**
     * security timeout
     */
    public static final int SECURITY_TIMEOUT = 20;

    /**
     * converts a tag backscatter error code into a result code.
     */
    public static int getResultFromBackScatterError(int errorCode) {
        // Every raw code without a case stays OTHER_ERROR, including 0, 9, 10 and 12 to 14, so an
        // unknown tag reply is never reported as success.
        int result = OTHER_ERROR;
        switch (errorCode) {
            // Raw tag codes do not equal the result codes, so the switch is required: for example,
            // raw 3 becomes INVALID_MEMORY (11) and raw 1 becomes NOT_SUPPORTED_ERROR (15).
            case 1:
                result = NOT_SUPPORTED_ERROR;
                break;
            case 2:
                result = INSUFFICIENT_PRIVILEGES;
                break;
            case 3:
                result = INVALID_MEMORY;
                break;
            case 4:
                result = MEMORY_LOCKED;
                break;
            case 5:
                result = CRYPTO_SUITE_ERROR;
                break;
            case 6:
                result = COMMAND_NOT_ENCAPSULATED;
                break;
            case 7:
                result = RESPONSE_BUFFER_OVERFLOW;
                break;
            case 8:
                result = SECURITY_TIMEOUT;
                break;
            // Raw 11 maps to INSUFFICIENT_POWER (13), not to INVALID_MEMORY, which also has the
            // value 11; the two number spaces overlap and must not be mixed.
            case 11:
                result = INSUFFICIENT_POWER;
                break;
            case 15:
                result = NONSPECIFIC_ERROR;
                break;
        }
        return result;
    }

    /**
     * converts a MAC access error code into a result code.
     */
    public static int getResultFromMacAccessError(int errorCode) {
        // Codes with no case, such as 10 through 65534 or any negative value, stay OTHER_ERROR
        // (-1).
        int result = OTHER_ERROR;
        switch (errorCode) {
            // Raw codes 0 to 9 map to result codes of the same number, so for this range the
            // conversion keeps the value and only confirms that it is known.
            case 0:
                result = SUCCESS;
                break;
            case 1:
                result = HANDLE_MISMATCH_ERROR;
                break;
            case 2:
                result = CRC_ERROR_ON_TAG_RESPONSE;
                break;
            case 3:
                result = NO_TAG_REPLY;
                break;
            case 4:
                result = INVALID_PASSWORD;
                break;
            case 5:
                result = ZERO_KILL_PASSWORD;
                break;
            case 6:
                result = TAG_LOST;
                break;
            case 7:
                result = COMMAND_FORMAT_ERROR;
                break;
            case 8:
                result = READ_COUNT_INVALID;
                break;
            case 9:
                result = OUT_OF_RETRIES;
                break;
            // 65535 is 0xFFFF, the largest unsigned 16-bit value; it is the only raw code above 9
            // that has its own case, and it maps to OPERATION_FAILED (10).
            case 65535:
                result = OPERATION_FAILED;
                break;
        }
        return result;
    }

    /**
     * Expects a converted result code, not a raw one: a raw backscatter 3 passed here yields
     * "[Module]No TAG reply" (NO_TAG_REPLY), while converting it first gives 11 and "[TAG]Invalid
     * memory". The bracketed prefix names the layer: [SDK] for negative codes, [Module] for 1 to
     * 10, [TAG] for 11 to 20.
     */
    public static String getErrorMessage(int code) {
        switch (code) {
            case OTHER_ERROR: return "[SDK]Operation fail or other error";
            case STOP_FAILED_TRY_AGAIN: return "[SDK]Failed to stop, try again";
            case LOW_BATTERY: return "[SDK]Low battery";
            case NOT_INVENTORY_STATE: return "[SDK]Inventory not running";
            case INVALID_ENCRYPTION_KEY: return "[SDK]Invalid encryption key";
            case READER_OR_SERIAL_STATUS_ERROR: return "[SDK]Reader I/O error";
            case MODE_ERROR: return "[SDK]Mode error";
            case PERMISSION_ERROR: return "[SDK]Permission error";
            case OTHER_CMD_RUNNING_ERROR: return "[SDK]Other command running";
            case ARGUMENT_ERROR: return "[SDK]Argument error";
            case BUFFER_SIZE_ERROR: return "[SDK]Buffer size error";
            case ACCESS_TIMEOUT: return "[SDK]Access timeout";
            case INVALID_FILE_PATH: return "[SDK]Invalid file path";
            // NO_READER_DEVICE (-100) and NOT_SUPPORTED (-101) lie far below the other SDK codes,
            // but they still get their own messages here.
            case NO_READER_DEVICE: return "[SDK]No reader device";
            case NOT_SUPPORTED: return "[SDK]Not supported";

            // SUCCESS has no layer prefix, so text for code 0 never starts with a bracket.
            case SUCCESS: return "Success";
            case HANDLE_MISMATCH_ERROR: return "[Module]Handle mismatch error";
            case CRC_ERROR_ON_TAG_RESPONSE: return "[Module]CRC error on TAG reponse";
            case NO_TAG_REPLY: return "[Module]No TAG reply";
            case INVALID_PASSWORD: return "[Module]Invalid password";
            case ZERO_KILL_PASSWORD: return "[Module]Zero kill passowrd";
            case TAG_LOST: return "[Module]TAG lost";
            case COMMAND_FORMAT_ERROR: return "[Module]Command format error";
            case READ_COUNT_INVALID: return "[Module]Read count invalid";
            case OUT_OF_RETRIES: return "[Module]Out of retries";
            case OPERATION_FAILED: return "[Module]Operation failed";

            // These cases cover the tag range 11 to 20, which is reached through
            // getResultFromBackScatterError.
            case INVALID_MEMORY: return "[TAG]Invalid memory";
            case MEMORY_LOCKED: return "[TAG]Memory locked";
            case INSUFFICIENT_POWER: return "[TAG]Insufficient power";
            case NONSPECIFIC_ERROR: return "[TAG]Nonspecific error";
            case NOT_SUPPORTED_ERROR: return "[TAG]Not supported error";
            case INSUFFICIENT_PRIVILEGES: return "[TAG]Insufficient privileges";
            case CRYPTO_SUITE_ERROR: return "[TAG]Crypto suite error";
            case COMMAND_NOT_ENCAPSULATED: return "[TAG]Command not encapsulated";
            case RESPONSE_BUFFER_OVERFLOW: return "[TAG]Response buffer overflow";
            case SECURITY_TIMEOUT: return "[TAG]Security timeout";
            // Any code without a case, such as -9 or 21, falls through to this fixed text.
            default: return "Unknown error";
        }
    }

    /**
     * The field is public, static and not final, so any caller can reassign it, and every reader
     * then sees the new text.
     */
    public static String ERROR_STR = "Error";
}
