/*
 * Holds nine public int settings and converts them to and from a fixed 36-byte form. Each field
 * takes one 4-byte little-endian slot, at offsets 0, 4 and so on up to 32, in declaration order.
 * toBytes and parseFrom use the same offsets. Both return null instead of throwing when ByteUtils
 * raises an exception.
 */
package com.jaldetor.lib.rfid.vendor.chip.impinj;

import com.jaldetor.lib.remote.codec.ByteUtils;

public class ProtocolScheduler {
    /**
     * All fields start at 0 and are public, so callers set them directly before toBytes and read
     * them after parseFrom.
     */
    public int mRegulatoryRegion = 0;
    public int mLbtConfiguration = 0;
    public int mFallbackTime = 0;
    public int mTxOnTime = 0;
    public int mTxOffTime = 0;
    public int mAdjustCarrierConfiguration = 0;
    public int mTxOnOverheadTime = 0;
    public int mTxOffOverheadTime = 0;
    public int mLbtRssi = 0;

    public byte[] toBytes() {
        // 36 bytes is 9 fields times 4 bytes.
        byte[] data = new byte[36];

        try {
            ByteUtils.writeIntLittleEndian(this.mRegulatoryRegion, data, 0);
            ByteUtils.writeIntLittleEndian(this.mLbtConfiguration, data, 4);
            ByteUtils.writeIntLittleEndian(this.mFallbackTime, data, 8);
            ByteUtils.writeIntLittleEndian(this.mTxOnTime, data, 12);
            ByteUtils.writeIntLittleEndian(this.mTxOffTime, data, 16);
            ByteUtils.writeIntLittleEndian(this.mAdjustCarrierConfiguration, data, 20);
            ByteUtils.writeIntLittleEndian(this.mTxOnOverheadTime, data, 24);
            ByteUtils.writeIntLittleEndian(this.mTxOffOverheadTime, data, 28);
            ByteUtils.writeIntLittleEndian(this.mLbtRssi, data, 32);

            return data;
        } catch (Exception ignored) {
        }

        // Reached only when a ByteUtils write threw, because the try block returns on success.
        return null;
    }

    public static ProtocolScheduler parseFrom(byte[] data) {
        // Null or shorter input returns null, and bytes past offset 35 are ignored.
        if (data != null && data.length >= 36) {
            ProtocolScheduler scheduler = new ProtocolScheduler();

            try {
                scheduler.mRegulatoryRegion = ByteUtils.readIntLittleEndian(data, 0);
                scheduler.mLbtConfiguration = ByteUtils.readIntLittleEndian(data, 4);
                scheduler.mFallbackTime = ByteUtils.readIntLittleEndian(data, 8);
                scheduler.mTxOnTime = ByteUtils.readIntLittleEndian(data, 12);
                scheduler.mTxOffTime = ByteUtils.readIntLittleEndian(data, 16);
                scheduler.mAdjustCarrierConfiguration = ByteUtils.readIntLittleEndian(data, 20);
                scheduler.mTxOnOverheadTime = ByteUtils.readIntLittleEndian(data, 24);
                scheduler.mTxOffOverheadTime = ByteUtils.readIntLittleEndian(data, 28);
                scheduler.mLbtRssi = ByteUtils.readIntLittleEndian(data, 32);

                return scheduler;
            } catch (Exception ignored) {
            }
        }

        // Returned both for input that fails the length check and after a read that threw.
        return null;
    }
}
