/*
 * ASCII control characters ACK, ENQ and NAK, each narrowed from int to byte at construction and
 * exposed through getCode.
 */
package com.jaldetor.lib.barcode.vendor.honeywell;

public enum ControlCharacter {
    ACK(0x06),
    ENQ(0x05),
    NAK(0x15)
    ;

    private final byte code;

    ControlCharacter(int code) {
        this.code = (byte) code;
    }

    public byte getCode() {
        return code;
    }

}
