/*
 * Encodes each timeout choice as one byte and decodes it again; fromCode scans values() in order
 * and returns the first match, with _1Sec as the answer for any byte outside the table.
 */
package com.jaldetor.lib.barcode.vendor.motorola.type;

public enum TimeoutDuration {
    /**
     * In the table the high nibble picks the unit (0x1_ seconds, 0x2_ minutes, 0x3_ hours) and the
     * low nibble, 1 to 15, picks the step, so 0x2b is _15Mins.
     */
    _1Sec(0x11, "1 Sec"),
    _2Secs(0x12, "2 Secs"),
    _3Secs(0x13, "3 Secs"),
    _4Secs(0x14, "4 Secs"),
    _5Secs(0x15, "5 Secs"),
    _6Secs(0x16, "6 Secs"),
    _7Secs(0x17, "7 Secs"),
    _8Secs(0x18, "8 Secs"),
    _9Secs(0x19, "9 Secs"),
    _10Secs(0x1a, "10 Secs"),
    _15Secs(0x1b, "15 Secs"),
    _20Secs(0x1c, "20 Secs"),
    _30Secs(0x1d, "30 Secs"),
    _45Secs(0x1e, "45 Secs"),
    _60Secs(0x1f, "60 Secs"),
    _1Min(0x21, "1 Min"),
    _2Mins(0x22, "2 Mins"),
    _3Mins(0x23, "3 Mins"),
    _4Mins(0x24, "4 Mins"),
    _5Mins(0x25, "5 Mins"),
    _6Mins(0x26, "6 Mins"),
    _7Mins(0x27, "7 Mins"),
    _8Mins(0x28, "8 Mins"),
    _9Mins(0x29, "9 Mins"),
    _10Mins(0x2a, "10 Mins"),
    _15Mins(0x2b, "15 Mins"),
    _20Mins(0x2c, "20 Mins"),
    _30Mins(0x2d, "30 Mins"),
    _45Mins(0x2e, "45 Mins"),
    _60Mins(0x2f, "60 Mins"),
    _1Hour(0x31, "1 Hour"),
    _2Hours(0x32, "2 Hours"),
    _3Hours(0x33, "3 Hours"),
    _4Hours(0x34, "4 Hours"),
    _5Hours(0x35, "5 Hours"),
    _6Hours(0x36, "6 Hours"),
    _7Hours(0x37, "7 Hours"),
    _8Hours(0x38, "8 Hours"),
    _9Hours(0x39, "9 Hours"),
    _10Hours(0x3a, "10 Hours"),
    _15Hours(0x3b, "15 Hours"),
    _20Hours(0x3c, "20 Hours"),
    _30Hours(0x3d, "30 Hours"),
    _45Hours(0x3e, "45 Hours"),
    _60Hours(0x3f, "60 Hours"),
    ;

    private final byte code;
    private final String description;

    private TimeoutDuration(int code, String description) {
        this.code = (byte) code;
        this.description = description;
    }
    public byte getCode() { return code; }

    public String toString() { return description; }

    public static TimeoutDuration fromCode(byte code) {
        for (TimeoutDuration val : values()) {
            if (val.getCode() == code) {
                return val;
            }
        }
        // Bytes in the gaps, such as 0x00, 0x20 or 0x30, fall through to here, so an unknown code
        // reads as one second.
        return _1Sec;
    }
}
