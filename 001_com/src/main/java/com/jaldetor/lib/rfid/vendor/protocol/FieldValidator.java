/*
 * Holds static range checks for command fields.
 */
package com.jaldetor.lib.rfid.vendor.protocol;

/**
 * Range checks for command fields.
 */
public class FieldValidator {

    public static class Pointer {
        /**
         * A word pointer fills the upper 16 bits of its register, so 0 to 0xFFFF is valid.
         */
        public static boolean isValid(int v) {
            // 65536 and negative values are rejected.
            return v >= 0 && v <= 0xFFFF;
        }
    }
}
