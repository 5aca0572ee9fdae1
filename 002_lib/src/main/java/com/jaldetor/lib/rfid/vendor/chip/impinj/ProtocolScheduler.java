/*
 * Carries nine int scheduling parameters and converts them to and from a fixed 36-byte block, one
 * 4-byte field each in declaration order, at offsets 0 to 32. parseFrom and toBytes use the same
 * offsets through ByteCodec's readIntLittle and writeIntLittle, so a block read in and written
 * back keeps its field order.
 */
package com.jaldetor.lib.rfid.vendor.chip.impinj;

import com.jaldetor.lib.device.codec.ByteCodec;

public class ProtocolScheduler {

    public int mRegulatoryRegion = 0;
    public int mLbtConfiguartion = 0;
    public int mFallbackTime = 0;
    public int mTxOnTime = 0;
    public int mTxOffTime = 0;
    public int mAdjustCarrierConfiguration = 0;
    public int mTxOnOverheadTime = 0;
    public int mTxOffOverheadTime = 0;
    public int mLbtRssi = 0;

    public static ProtocolScheduler parseFrom(byte[] bytes) {
        // At least 36 bytes are needed; any bytes past index 35 are ignored.
        if (bytes == null || bytes.length < 36) {
            return null;
        }

        ProtocolScheduler params = new ProtocolScheduler();
        // Any exception from ByteCodec makes the whole result null rather than a partly filled
        // object.
        try {
            params.mRegulatoryRegion = ByteCodec.readIntLittle(bytes, 0);
            params.mLbtConfiguartion = ByteCodec.readIntLittle(bytes, 4);
            params.mFallbackTime = ByteCodec.readIntLittle(bytes, 8);
            params.mTxOnTime = ByteCodec.readIntLittle(bytes, 12);
            params.mTxOffTime = ByteCodec.readIntLittle(bytes, 16);
            params.mAdjustCarrierConfiguration = ByteCodec.readIntLittle(bytes, 20);
            params.mTxOnOverheadTime = ByteCodec.readIntLittle(bytes, 24);
            params.mTxOffOverheadTime = ByteCodec.readIntLittle(bytes, 28);
            params.mLbtRssi = ByteCodec.readIntLittle(bytes, 32);
        } catch (Exception e) {
            return null;
        }

        return params;
    }

    public byte[] toBytes() {
        // Sized for exactly nine 4-byte fields, 9 × 4 = 36.
        byte[] bytes = new byte[36];
        // If any write throws, the method returns null instead of a partly written array.
        try {
            ByteCodec.writeIntLittle(mRegulatoryRegion, bytes, 0);
            ByteCodec.writeIntLittle(mLbtConfiguartion, bytes, 4);
            ByteCodec.writeIntLittle(mFallbackTime, bytes, 8);
            ByteCodec.writeIntLittle(mTxOnTime, bytes, 12);
            ByteCodec.writeIntLittle(mTxOffTime, bytes, 16);
            ByteCodec.writeIntLittle(mAdjustCarrierConfiguration, bytes, 20);
            ByteCodec.writeIntLittle(mTxOnOverheadTime, bytes, 24);
            ByteCodec.writeIntLittle(mTxOffOverheadTime, bytes, 28);
            ByteCodec.writeIntLittle(mLbtRssi, bytes, 32);
        } catch (Exception e) {
            return null;
        }

        return bytes;
    }
}
