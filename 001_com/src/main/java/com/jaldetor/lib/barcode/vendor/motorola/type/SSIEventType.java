/*
 * Maps the event codes carried in event messages to named types and labels, with UNKNOWN for codes
 * that match nothing.
 */
package com.jaldetor.lib.barcode.vendor.motorola.type;

public enum SSIEventType {
    UNKNOWN(0x00, "Unknown"),
    NonParameterDecode(0x01, "Non Parameter Decode"),
    SystemPowerUp(0x03, "System Power Up"),
    ParameterEntryError(0x07, "Parameter Entry Error"),
    ParameterStored(0x08, "Parameter Stored"),
    ParameterDefaults(0x0a, "Defaults Set"),
    ParameterNumExpected(0x0f, "Number Expected");

    private final byte code;
    private final String label;

    SSIEventType(int code, String label) {
        this.code = (byte)code;
        this.label = label;
    }

    public byte getCode() {
        return this.code;
    }

    @Override
    public String toString() {
        return this.label;
    }

    /**
     * UNKNOWN is both the constant for 0x00 and the fallback for unlisted codes such as 0x02, so
     * callers cannot tell those two cases apart.
     */
    public static SSIEventType valueOf(byte code) {
        for (SSIEventType type : SSIEventType.values()) {
            if (type.getCode() == code) {
                return type;
            }
        }
        return UNKNOWN;
    }
}
