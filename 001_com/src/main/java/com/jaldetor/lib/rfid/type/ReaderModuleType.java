/*
 * Lists reader module kinds, each with an integer code and a display label; toString returns the
 * label, and valueOf(int) maps a code back to its kind.
 */
package com.jaldetor.lib.rfid.type;

import android.support.annotation.NonNull;

public enum ReaderModuleType {
    NONE    (0x00, "NONE"),
    IDRO900MI(0x01, "IDRO900MI"),
    A211    (0x02, "A211"),
    A212    (0x03, "A212"),       
    A213    (0x04, "A213"),
    REMOTE  (0x32, "REMOTE"),
    ;

    private final int code;
    private final String label;

    ReaderModuleType(int code, String label) {
        this.code = code;
        this.label = label;
    }
    
    public int getCode() {
        return code;
    }

    @Override
    @NonNull
    public String toString() {
        return label;
    }
    
    /**
     * Linear scan over values(). An unmatched code such as 0x05 returns NONE, not null.
     */
    public static ReaderModuleType valueOf(int code) {
        for (ReaderModuleType type : ReaderModuleType.values()) {
            if (type.getCode() == code) {
                return type;
            }
        }
        return NONE;
    }    
}
