/*
 * Integer codes naming modules (barcode, RFID, NFC, system, device), plus a nested pair of mode
 * values for disabled and enabled.
 */
package com.jaldetor.lib.remote.type;

public class Module {
    public static final int UNKNOWN = -1;
    public static final int BARCODE = 0;
    public static final int RFID = 1;
    public static final int NFC = 2;
    public static final int SYSTEM = 6;
    public static final int DEVICE = 7;

    /**
     * True only for the five module codes; UNKNOWN (-1) and the unassigned values 3 to 5 return
     * false.
     */
    public static boolean isValid(int module) {
        switch (module) {
            case BARCODE:
            case RFID:
            case NFC:
            case SYSTEM:
            case DEVICE:
                return true;

            default:
                break;
        }

        return false;
    }

    public static class Mode {
        public static final int DISABLED = 0;
        public static final int ENABLED = 1;
    }
}
