/*
 * Checks and encodes RFID command arguments: hex-string, password, key and memory bank checks, a
 * conversion from a hex password string to an int, and a CRC-16 with polynomial 0x1021. The first
 * five methods log their entry at level 3 through LogUtil. isValidPassword, isValidKey and
 * isValidBank return false, with a level-0 log, when they reject a length, a bank or an unparsable
 * password. isValidKey calls isHexString after its length test, and crc16 passes each byte to
 * crc16Step.
 */
package com.jaldetor.lib.rfid.util;

import com.jaldetor.lib.rfid.type.RFID;
import com.jaldetor.lib.util.ArrayUtil;
import com.jaldetor.lib.util.LogUtil;

import java.util.regex.Pattern;

public class RfidUtil {

    private static final String LOG_TAG = "RfidUtil";
    private static final boolean LOG_ENABLED = true;

    private static Pattern HEX_PATTERN = Pattern.compile("[0-9a-fA-F]+");

    public static boolean isHexString(String hexString) {
        LogUtil.log(3, LOG_ENABLED, LOG_TAG, "checkPassword()");

        // matches() needs the whole string to be hex digits, and + needs at least one digit, so an
        // empty string returns false.
        return HEX_PATTERN.matcher(hexString).matches();
    }

    public static boolean isValidPassword(String password) {
        LogUtil.log(3, LOG_ENABLED, LOG_TAG, "checkPassword()");

        // Exactly eight characters are required. Any character that is not a base-16 digit makes
        // parseLong throw, and the catch turns that into false; the parsed value itself is not
        // used.
        if (password != null && password.length() == 8) {
            try {
                Long.parseLong(password, 16);
                return true;
            } catch (Exception e) {
                LogUtil.log(0, LOG_ENABLED, LOG_TAG, "Invalid HEX string!");
            }
        } else {
            LogUtil.log(0, LOG_ENABLED, LOG_TAG, "Invalid length: " + (password != null ? password.length() : "null"));
        }

        return false;
    }

    public static boolean isValidKey(int cryptoSuite, String key) {
        LogUtil.log(3, LOG_ENABLED, LOG_TAG, "checkEncryptionKey() csi=" + cryptoSuite);

        int keyLen = RFID.CryptoSuite.keyByteLength(cryptoSuite);

        // If keyByteLength returns Integer.MAX_VALUE, any length passes and only the hex check
        // applies. Otherwise the key needs two hex characters per byte, so a 16-byte suite needs
        // 32 characters.
        if (key != null && (keyLen == Integer.MAX_VALUE || key.length() == keyLen * 2)) {
            return isHexString(key);
        } else {
            LogUtil.log(0, LOG_ENABLED, LOG_TAG, "Invalid length: " + (key != null ? key.length() : "null"));
        }

        return false;
    }

    public static boolean isValidBank(int bank) {
        LogUtil.log(3, LOG_ENABLED, LOG_TAG, "checkBank() bank=" + bank);

        // Banks 0 to 3 inclusive are accepted.
        if (bank > 3 || bank < 0) {
            LogUtil.log(0, LOG_ENABLED, LOG_TAG, "Invalid memory bank type: " + bank);
            return false;
        }

        return true;
    }

    public static int makePasswordValue(String password) {
        LogUtil.log(3, LOG_ENABLED, LOG_TAG, "makePasswordValue()");

        int passwordValue = 0;

        // A null input and a string longer than eight characters both return 0 without packing.
        if (password == null) {
            return passwordValue;
        }

        if (password.length() > 8) {
            return passwordValue;
        }

        char[] chars = password.toCharArray();
        int[] ints = new int[10];
        ArrayUtil.packHexNibbles(ints, chars);

        // The exact string "0" gives 0 after packing. Any other input combines the first two array
        // entries, with the first shifted up 16 bits.
        if ("0".equals(password)) {
            passwordValue = 0;
        } else {
            passwordValue = ints[0] << 16 | ints[1];
        }

        return passwordValue;
    }

    /**
     * Processes one byte of data through the CRC-16 (polynomial 0x1021) register.
     *
     * @param crc   Current CRC 16 bit value
     * @param data  Next byte of data
     * @return CRC as a 16 bit long integer value
     */
    public static long crc16Step(long crc, long data) {
        final int WIDTH = 8;
        final long POLY = 0x1021;

        int i;

        for (i = 0; i < WIDTH; i++) {
            // Bit 7 of (crc >> 8) is CRC bit 15, and bit 7 of (data << i) is data bit 7 - i, so
            // this tests whether the two differ, taking the data most significant bit first. Sign
            // extension of a negative byte only touches bits above 7, so it never reaches this
            // test.
            int xorFlag = (int) ((crc >> 8 ^ data << i) & 0x80);
            // Masking with 0xfffe keeps the shifted CRC to 16 bits with bit 0 clear. Starting from
            // 0xFFFF with data 0x00, the first bits differ, so the register becomes 0xFFFE ^
            // 0x1021 = 0xEFDF.
            crc = (crc << 1) & 0xfffe;

            if (xorFlag > 0) {
                crc ^= POLY;
            }
        }

        return crc;
    }

    /**  Calculates the inverted CRC-16 of a byte array.
     *
     * @param bytArray   A byte array
     * @param len        Number of bytes to process
     * @return  The CRC code which is a 16 bit integer
     */
    public static int crc16(byte[] bytArray, int len) {
        // The register starts at 0xFFFF. len must not exceed the array length, and a len of 0
        // returns 0xFFFF - 0xFFFF = 0.
        long result = 0xFFFF;

        for (int i = 0; i < len; i++) {
            result = crc16Step(result, bytArray[i]);
        }

        // The result stays within 16 bits, so subtracting it from 0xFFFF inverts every bit: a
        // register of 0x1D0F gives 0xE2F0.
        return 0xFFFF - (int) result;
    }

}
