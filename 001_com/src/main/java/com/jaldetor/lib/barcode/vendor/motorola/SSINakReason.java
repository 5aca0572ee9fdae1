/*
 * Names the reasons for a negative acknowledgement and keeps each reason's one-byte code, cast
 * down from its int literal; there is no lookup from a byte back to a reason.
 */
package com.jaldetor.lib.barcode.vendor.motorola;

public enum SSINakReason {
    RESEND(0x01),
    BAD_CONTEXT(0x02),
    DENIED(0x06),
    CANCEL(0x0a);

    private final byte code;

    SSINakReason(int code) {
        this.code = (byte) code;
    }

    public byte getCode() {
        return this.code;
    }
}
