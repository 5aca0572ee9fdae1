package com.jaldetor.lib.rfid.helper;

import com.jaldetor.lib.util.ByteUtil;
import com.jaldetor.lib.util.LogUtil;

/**
 * 범용적으로 사용할 수 있는 도구 모음 클래스
 */
public class RfidUtil {
    private final static String TAG = "RfidUtil";
    private final static boolean DEBUG = false;

    /**
     * 지정된 비밀번호가 올바른지 체크한다.
     * @param password 비밀번호
     * @return true: 올바른 비밀번호, false: 올바르지 않은 비밀번호
     */
    public static boolean checkPassword2(String password) {
        LogUtil.log(3, DEBUG, TAG, "checkPassword()");
        // Exactly eight characters are required, and null fails the same way.
        if (password == null || password.length() != 8) {
            LogUtil.log(0, DEBUG, TAG, "Invalid length: " + (password != null ? password.length() : "null"));
            return false;
        }

        try {
            // Parsed as a long, so eight hex digits up to FFFFFFFF fit without overflow. Any
            // non-hex character fails.
            Long.parseLong(password, 16);
        } catch (Exception e) {
            LogUtil.log(0, DEBUG, TAG, "Invalid HEX string!");
            return false;
        }

        return true;
    }

    /**
     * 지정된 메모리 뱅크가 올바른지 체크한다.
     * @param bank 메모리 뱅크
     * @return true: 올바른 메모리 뱅크, false: 올바르지 않은 메모리 뱅크
     */
    public static boolean checkBank2(int bank) {
        LogUtil.log(3, DEBUG, TAG, "checkBank()");
        // Valid banks are 0 to 3 inclusive.
        if (bank > 0x03 || bank < 0x00) {
            LogUtil.log(0, DEBUG, TAG, "Invalid memory bank type: " + bank);
            return false;
        }

        return true;
    }

    /**
     * 지정된 문자열 비밀번호로부터 정수형 비밀번호를 생성한다.
     * @param password 문자열 비밀번호
     * @return 정수형 비밀번호
     */
    public static int makePassword2(String password) {
        LogUtil.log(3, DEBUG, TAG, "makePassword()");
        int outPwd = 0;

        // Null input, or input longer than eight characters, yields 0.
        if (password != null) {
            if (password.length() > 8)
                return outPwd;

            char[] pwd = password.toCharArray();
            int[] outPwds = new int[10];
            ByteUtil.charsToInts(outPwds, pwd);

            if ("0".equals(password))
                outPwd = 0;
            else
                outPwd = (outPwds[0]<<16)|outPwds[1];
        }

        return outPwd;
    }

    public static long crc16Step(long crc, long u8Byte) {
        int i;
        long       i32Mask;

        // Feeds one byte through, most significant bit first, with polynomial 0x1021. The register
        // is kept to 16 bits.
        for (i = 0; i < 8; i++) {
            i32Mask = crc >> 8;
            i32Mask ^= u8Byte << i;
            i32Mask &= 0x80L;

            crc <<= 1;
            crc &= 0xfffeL;

            if (i32Mask > 0)
                crc ^= 0x1021L;
        }

        return crc;
    }

    public static int crc16(byte[] pu8Data, int u16Length) {
        int i;
        // Preset is 0xFFFF, and u16Length must not exceed pu8Data.length.
        long u16Crc = 0xffffL;

        for (i = 0; i < u16Length; i++)
            u16Crc = crc16Step(u16Crc, (pu8Data[i] & 0xffL));

        // For a 16-bit value, 0xFFFF minus crc equals its ones' complement. A zero length gives
        // 0xFFFF - 0xFFFF = 0.
        u16Crc = 0xffffL - u16Crc;

        return (int) u16Crc;
    }
}
