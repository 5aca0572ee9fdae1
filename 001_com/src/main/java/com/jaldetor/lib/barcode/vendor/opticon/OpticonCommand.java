/*
 * Holds the byte sequence for each reader command, made by encoding its string with
 * String.getBytes() in the platform default charset, where these plain ASCII letters give one byte
 * per character. The underscore-prefixed constants such as RECV_ACK and UNKNOWN carry text tokens
 * in the same form.
 */
package com.jaldetor.lib.barcode.vendor.opticon;

public enum OpticonCommand {
    RECV_ACK("_ACK".getBytes()),
    RECV_NAK("_NAK".getBytes()),
    TIME_OUT("_TIMEOUT".getBytes()),
    PARAM_REQUEST("_PARAM_REQUEST".getBytes()),

    START_READING("Z".getBytes()),
    STOP_READING("Y".getBytes()),

    TRANSMIT_SW_VERSION("Z1".getBytes()),                       // Transmit Software Version
    TRANSMIT_SETTINGS("Z3".getBytes()),                         // Transmit All Settings
    TRANSMIT_ONLY_CHANGES_FROM_DEFAULT("EAR".getBytes()),       // Transmit Only the Changes from Default
    TRANSMIT_ASCII_PRINTABLE_STRING("ZA".getBytes()),           // Transmit ASCII Printable Char String
    TRANSMIT_ASCII_CONTROL_STRING("YV".getBytes()),             // Transmit ASCII Control Char String
    ENABLE_ACKNAK("WC".getBytes()),                             // Enable ACK/NAK protocol
    DISABLE_ACKNAK("WD".getBytes()),                            // Disable ACK/NAK protocol

    ISSUE_THE_GOOD_READ_BEEP("B".getBytes()),
    ISSUE_THE_ERROR_BEEP("E".getBytes()),
    SIGNAL_THE_GOOD_READ_LED("L".getBytes()),
    SIGNAL_THE_BAD_READ_LED("M".getBytes()),
    SIGNAL_THE_BOTH_LEDS("O".getBytes()),

    MOTOR_OFF("G".getBytes()),
    MOTOR_ON("H".getBytes()),

    DISABLE_LASER("P".getBytes()),
    ENABLE_LASER("G".getBytes()),

    UNKNOWN("_UNKNOWN".getBytes()),
    ;

    /**
     * Set once per constant when the enum loads and shared by every use of that constant.
     */
    private final byte commandBytes[];
    private OpticonCommand(byte []bytes) {
        commandBytes = bytes;
    }

    /**
     * Returns the stored array itself rather than a copy, so writing into it changes the command
     * for all later callers.
     */
    public byte [] getBytes() {
        return commandBytes;
    }
}
