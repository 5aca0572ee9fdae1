/*
 * Declares an enum with no constants, so values() is always empty.
 */
package com.jaldetor.lib.barcode.vendor.opticon.type;

public enum ReservedSetting {
    ;
}
