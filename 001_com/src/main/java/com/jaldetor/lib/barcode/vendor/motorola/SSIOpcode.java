/*
 * Maps one-byte message opcodes to named constants and back. getCode gives the byte to send, and
 * fromCode turns a received byte into a constant, with UNKNOWN for any byte that matches nothing.
 */
package com.jaldetor.lib.barcode.vendor.motorola;

public enum SSIOpcode {
    UNKNOWN(0x00),
    TIMEOUT(0x01),
    INVALID_CHECKSUM(0x02),
    INVALID_SOURCE_MESSAGE(0x03),
    AIM_OFF(0xc4),
    AIM_ON(0xc5),
    BEEP(0xe6),
    ACK(0xd0),
    NAK(0xd1),
    DECODE_DATA(0xf3),
    EVENT(0xf6),
    LED_OFF(0xe8),
    LED_ON(0xe7),
    PARAM_DEFAULTS(0xc8),
    PARAM_REQUEST(0xc7),
    PARAM_SEND(0xc6),
    REPLY_REVISION(0xa4),
    REQUEST_REVISION(0xa3),
    SCAN_DISABLE(0xea),
    SCAN_ENABLE(0xe9),
    SLEEP(0xeb),
    START_DECODE(0xe4),
    STOP_DECODE(0xe5);

    /**
     * Codes above 0x7f are kept as negative bytes. For example, 0xc4 becomes -60, and it still
     * matches because fromCode also compares bytes.
     */
    private final byte code;

    SSIOpcode(int code) {
        this.code = (byte) code;
    }

    public byte getCode() {
        return this.code;
    }

    /**
     * Returns UNKNOWN both for 0x00 and for any unlisted byte such as 0x55, so a caller cannot
     * tell the two apart.
     */
    public static SSIOpcode fromCode(byte code) {
        // UNKNOWN at index 0 is skipped; it is the fallback result
        for (int i = 1; i < SSIOpcode.values().length; i++) {
            if (SSIOpcode.values()[i].getCode() == code) {
                return SSIOpcode.values()[i];
            }
        }
        return UNKNOWN;
    }

}
