/*
 * Packs four LBT settings into a 4-byte array, one byte each in field order, and unpacks them
 * again.
 */
package com.jaldetor.lib.rfid.type;

public class LbtConfiguration {
    public int mMode = 0;
    public int mChanns = 0x00;
    public int mGain = 0x00;
    public int mRssiThreshold = 0x00;

    public byte[] toBytes() {
        byte[] byteArray = new byte[4];
        // Each field keeps only its low 8 bits. parseFrom masks with 0xFF, so values read back lie
        // in 0 to 255, and 300 returns as 44.
        byteArray[0] = (byte) mMode;
        byteArray[1] = (byte) mChanns;
        byteArray[2] = (byte) mGain;
        byteArray[3] = (byte) mRssiThreshold;
        return byteArray;
    }

    public static LbtConfiguration parseFrom(byte[] byteArray) {
        if (byteArray == null || byteArray.length != 4) {
            return null;
        }

        LbtConfiguration newInstance = new LbtConfiguration();
        newInstance.mMode = byteArray[0] & 0x000000FF;
        newInstance.mChanns = byteArray[1] & 0x000000FF;
        newInstance.mGain = byteArray[2] & 0x000000FF;
        newInstance.mRssiThreshold = byteArray[3] & 0x000000FF;
        return newInstance;
    }
}
