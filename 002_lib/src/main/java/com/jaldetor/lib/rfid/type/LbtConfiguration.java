/*
 * Holds the Lbt settings and maps them, one byte per field in the order mode, channels, gain, RSSI
 * threshold, to and from a four-byte array.
 */
package com.jaldetor.lib.rfid.type;

public class LbtConfiguration {
    public int mMode = RFID.Lbt.Mode.LBT_OFF;
    public int mChanns = RFID.Lbt.Chans.CHANS_MIN;
    public int mGain = RFID.Lbt.Gain.GAIN_LOW;
    public int mRssiThreshold = 0;

    /**
     * Any length other than exactly four gives null; bytes are read signed, so 0xFF becomes -1.
     */
    public static LbtConfiguration parseFrom(byte[] data) {
        if (data != null && data.length == 4) {
            LbtConfiguration configuration = new LbtConfiguration();
            configuration.mMode = data[0];
            configuration.mChanns = data[1];
            configuration.mGain = data[2];
            configuration.mRssiThreshold = data[3];
            return configuration;
        }

        return null;
    }

    /**
     * Each cast keeps only the low eight bits of its field.
     */
    public byte[] toBytes() {
        byte[] lbtConfig = new byte[4];

        lbtConfig[0] = (byte) mMode;
        lbtConfig[1] = (byte) mChanns;
        lbtConfig[2] = (byte) mGain;
        lbtConfig[3] = (byte) mRssiThreshold;
        return lbtConfig;
    }
}
