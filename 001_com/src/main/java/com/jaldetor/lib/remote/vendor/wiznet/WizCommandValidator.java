/*
 * Validates a value reported for a command code, returning false for a null code or a null value.
 */
package com.jaldetor.lib.remote.vendor.wiznet;

/**
 * Checks a value that a module reports for a command code against the module command tables
 * (Wiz2000Command, Wiz510SslCommand): valid when either table accepts it. The antenna port count
 * (PN), which only the handheld modules report and neither table holds, is a decimal count.
 */
public class WizCommandValidator {
    public static boolean isValid(String code, String value) {
        if (code == null || value == null) {
            return false;
        }
        if (WizCommand.CMD_NUMBER_OF_ANTENNA_PORTS.equals(code)) {
            // One to three digits, so 4 and 120 pass while 1000 and -1 fail.
            return value.matches("^[0-9]{1,3}$");
        }
        // The second table is consulted only when the first rejects the value.
        return Wiz2000Command.isValidParameter(code, value) || Wiz510SslCommand.isValidParameter4(code, value);
    }
}
