/*
 * Decodes packets from an RFID reader module and drives its MAC register access.
 * analyzeOtherPacket hands each packet to processCmdPacket, which reads the header with
 * ImpinjFrames.Status, logs it, turns inventory and tag-access payloads into strings sent through
 * postMessage, and records read counts and error codes in inventoryState. The returned packet type
 * then decides whether analyzeOtherPacket ends the current operation (kept as a bitmask behind
 * getState/setState2), posts a result code, or schedules a retry as a delayed message on handler2.
 * The register helpers build frames with commandBuilder and send them through writePacket5.
 * Selection criteria are either read back slot by slot from registers or copied into the held set.
 */
package com.jaldetor.lib.rfid.protocol;

import android.os.Handler;
import com.jaldetor.lib.rfid.config.MacCommand;
import com.jaldetor.lib.rfid.config.MemValues;
import com.jaldetor.lib.rfid.config.Settings;
import com.jaldetor.lib.rfid.helper.BitOps;
import com.jaldetor.lib.rfid.type.ChannelInfo;
import com.jaldetor.lib.rfid.type.ConfigParams;
import com.jaldetor.lib.rfid.type.RfidResult;
import com.jaldetor.lib.rfid.type.SelectionCriterias;
import com.jaldetor.lib.rfid.vendor.chip.impinj.ImpinjFrames;
import com.jaldetor.lib.util.ByteUtil;
import com.jaldetor.lib.util.ByteUtil2;
import com.jaldetor.lib.util.LogUtil;
import com.jaldetor.lib.util.SysUtil;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Locale;

/**
 * Class containing the implementation of the RO900MI protocol messages and logic.
 */

public class Ro900MiProtocol {

    private static final String TAG = "ProtocolIDRO900MI";

    /**
     * Message codes used with the handler: tag reports are posted with 1. analyzeOtherPacket
     * schedules 203 and 206 as the delayed retries for operations 1048576 and 8388608.
     */
    public static final int MSG_READ = 1;
    public static final int MSG_ABORT_WAIT = 203;
    public static final int MSG_READ_WAIT = 205;
    public static final int MSG_LOCK_WAIT = 206;

    /**
     * When false, an inventory reports only its first counted tag and then stops (see the
     * inventory branch of processCmdPacket). When true, every counted read can be reported.
     */
    private boolean busy = false;
    private OutputStream outputStream;
    private Poller inventoryThread;
    private IndyResponseThread cycleThread;
    /**
     * Per-operation counters written by processCmdPacket: total reads, successful access packets,
     * backscatter flag, and tag and MAC error codes. analyzeOtherPacket reads them to pick a
     * result code, and also checks the watch held here against the access timeout.
     */
    private Operations inventoryState;
    /**
     * Receives the delayed retry messages (3 to 10 and 200 to 206) that analyzeOtherPacket
     * schedules after each retry interval.
     */
    private Handler handler2 = new MessageHandler(this);
    private Settings settings;
    private MacCommand commandBuilder;
    private ConfigParams deviceInfo;
    private SelectionCriterias selectionCriterias;
    MemValues cmdSender;
    private final Object lock = new Object();
    /**
     * Hex EPCs already reported. With the EPC filter setting on, a tag whose EPC is in this set is
     * not reported again.
     */
    private HashSet<String> seenTags = new HashSet<String>();

    /**
     * Handles one packet. It captures the operation bitmask, sets the result string to "-1", lets
     * processCmdPacket decode the packet, then acts on the returned packet type. Type 1 ends or
     * retries the operation; 4080 starts an inventory; 4081 stops; 64703 sets "0" and ends the
     * state; -3 (unknown type) ends any state except 1. The packet type is returned unchanged.
     */
    private int analyzeOtherPacket(byte[] packet)
    {
        int operation;
        int rfCommand;
        int res;
        int resultString;

        LogUtil.log(3, false, TAG, "analyzeOtherPacket()");

        // Captured before decoding, and every branch below tests this copy. processCmdPacket reads
        // getState afresh and may call stopOperation.
        operation = this.getState();
        this.setResultString2("-1");

        LogUtil.log(3, false, TAG, "OTHER");
        res = processCmdPacket(packet);

        // Type 1 is the command-end packet, and the captured bitmask picks what it closes. Bit
        // value 1 only schedules message 3. Bit value 2 posts under code 3. Operations without bit
        // 0x80000 go through the rf command table. The 0x80000 operation posts under code 102.
        if (res == 1) {
            if ((operation & 1) != 0) {
                this.handler2.sendEmptyMessageDelayed(3, this.settings.getAccessRetryInterval2());
            }
            else if ((operation & 2) != 0) {
                // While inventoryState reports that nothing has happened, this branch gives up
                // with -32 once the access timeout has passed. Otherwise it schedules message 4 to
                // try again after the retry interval.
                if (this.inventoryState.hasNothingHappened()) {
                    if (this.inventoryState.isWatchExpired(this.settings.getAccessTimeout2(), true)) {
                        this.setState2(0, 2);
                        this.postMessage(3, -32, (Object) null);
                    }
                    else {
                        this.handler2.sendEmptyMessageDelayed(4, this.settings.getAccessRetryInterval2());
                    }
                    return res;
                }

                this.setState2(0, 2);

                // With at least one successful access packet, the operation ends without another
                // post here. Data from such packets is posted in processCmdPacket's tag-access
                // branch.
                if (this.inventoryState.getSuccesfulAccessPackets() > 0) {
                    return res;
                }
                // A backscatter error maps the tag error code, or gives -1 when that code is 0.
                // Otherwise a non-zero MAC error code is mapped, and 0 gives -32. Example:
                // backscatter flag with tag code 0 posts -1.
                if (this.inventoryState.getBackScatteredError() > 0) {
                    if (this.inventoryState.getTagErrorCode() != 0) {
                        resultString = RfidResult.getResultFromBackScatterError(this.inventoryState.getTagErrorCode());
                    } else {
                        resultString = -1;
                    }
                }
                else {
                    if (this.inventoryState.getProErrorCode() == 0) {
                        resultString = -32;
                    }
                    else {
                        resultString = RfidResult.getResultFromMacAccessError(this.inventoryState.getProErrorCode());
                    }
                }

                this.postMessage(3, resultString, (Object) null);
            }
            else if ((operation & 0x80000) == 0) {
                // Only rf commands 100, 101, 4 to 11 and 103 to 108 report a result here. Any
                // other command just ends the state.
                rfCommand = mapCommandId(this.cmdSender.getRfCommand());

                if (rfCommand == 100 || rfCommand == 101
                        || (rfCommand >= 4 && rfCommand <= 11)
                        || (rfCommand >= 103 && rfCommand <= 108)) {
                    if (this.inventoryState.hasNothingHappened()) {
                        if (this.inventoryState.isWatchExpired(this.settings.getAccessTimeout2(), true)) {
                            this.setState2(0, this.getState());
                            this.postMessage(rfCommand, -32, (Object) null);
                        }
                        else {
                            // retry the pending access operation after the retry interval
                            if (operation == 4) {
                                this.handler2.sendEmptyMessageDelayed(5, this.settings.getAccessRetryInterval2());
                            }
                            else if (operation == 8) {
                                this.handler2.sendEmptyMessageDelayed(6, this.settings.getAccessRetryInterval2());
                            }
                            else if (operation == 16) {
                                this.handler2.sendEmptyMessageDelayed(7, this.settings.getAccessRetryInterval2());
                            }
                            else if (operation == 32) {
                                this.handler2.sendEmptyMessageDelayed(8, this.settings.getAccessRetryInterval2());
                            }
                            else if (operation == 128) {
                                this.handler2.sendEmptyMessageDelayed(9, this.settings.getAccessRetryInterval2());
                            }
                            else if (operation == 64) {
                                this.handler2.sendEmptyMessageDelayed(10, this.settings.getAccessRetryInterval2());
                            }
                            else if (operation == 131072) {
                                this.handler2.sendEmptyMessageDelayed(200, this.settings.getAccessRetryInterval2());
                            }
                            else if (operation == 262144) {
                                this.handler2.sendEmptyMessageDelayed(201, this.settings.getAccessRetryInterval2());
                            }
                            else if (operation == 1048576) {
                                this.handler2.sendEmptyMessageDelayed(203, this.settings.getAccessRetryInterval2());
                            }
                            else if (operation == 2097152 || operation == 4194304) {
                                this.handler2.sendEmptyMessageDelayed(204, this.settings.getAccessRetryInterval2());
                            }
                            else if (operation == 8388608) {
                                this.handler2.sendEmptyMessageDelayed(206, this.settings.getAccessRetryInterval2());
                            }
                            else if (operation == 16777216 || operation == 33554432) {
                                this.handler2.sendEmptyMessageDelayed(204, this.settings.getAccessRetryInterval2());
                            }
                        }
                        return res;
                    }

                    this.setState2(0, this.getState());

                    // Unlike the other two branches, success here posts code 0 under the rf
                    // command id.
                    if (this.inventoryState.getSuccesfulAccessPackets() > 0) {
                        this.postMessage(rfCommand, 0, (Object) null);
                        return res;
                    }
                    if (this.inventoryState.getBackScatteredError() > 0) {
                        if (this.inventoryState.getTagErrorCode() != 0) {
                            resultString = RfidResult.getResultFromBackScatterError(this.inventoryState.getTagErrorCode());
                        } else {
                            resultString = -1;
                        }
                    }
                    else {
                        if (this.inventoryState.getProErrorCode() == 0) {
                            resultString = -32;
                        }
                        else {
                            resultString = RfidResult.getResultFromMacAccessError(this.inventoryState.getProErrorCode());
                        }
                    }

                    this.postMessage(rfCommand, resultString, (Object) null);
                }
                else {
                    this.setState2(0, this.getState());
                }
            }
            else {
                // Same timeout and retry logic as the bit-2 branch, with message 202 as the retry
                // and 102 as the posted result code.
                if (this.inventoryState.hasNothingHappened()) {
                    if (this.inventoryState.isWatchExpired(this.settings.getAccessTimeout2(), true)) {
                        this.setState2(0, 524288);
                        this.postMessage(102, -32, (Object) null);
                    }
                    else {
                        this.handler2.sendEmptyMessageDelayed(202, this.settings.getAccessRetryInterval2());
                    }
                    return res;
                }

                this.setState2(0, 524288);

                if (this.inventoryState.getSuccesfulAccessPackets() > 0) {
                    return res;
                }
                if (this.inventoryState.getBackScatteredError() > 0) {
                    if (this.inventoryState.getTagErrorCode() != 0) {
                        resultString = RfidResult.getResultFromBackScatterError(this.inventoryState.getTagErrorCode());
                    } else {
                        resultString = -1;
                    }
                }
                else {
                    if (this.inventoryState.getProErrorCode() == 0) {
                        resultString = -32;
                    }
                    else {
                        resultString = RfidResult.getResultFromMacAccessError(this.inventoryState.getProErrorCode());
                    }
                }

                this.postMessage(102, resultString, (Object) null);
            }
        }
        else if (res == 4080) {
            // Type 4080 starts an inventory only when bit value 1 of the captured operation is
            // clear.
            if ((operation & 1) == 0) {
                this.startInventory();
            }
        }
        else if (res == 4081) {
            this.stopOperation();
        }
        else if (res == 64703) {
            this.setResultString2("0");
            this.setState2(0, this.getState());
        }
        else if (res == -3) {
            // An unknown packet type ends the current state unless the state is exactly 1.
            if (this.getState() != 1) {
                this.setState2(0, this.getState());
            }
        }

        return res;
    }

    /**
     * Decodes the header with ImpinjFrames.Status, where count is the packet type switched on,
     * mode is the flag byte and offset is the length in 4-byte words. Most types are only logged.
     * Type 5 builds tag reports and type 6 records the tag-access outcome and data. Returns the
     * type, or -3 for an unknown one.
     */
    private int processCmdPacket(byte[] packet)
    {
        int flags;
        int command;
        int errorCode;
        int dataLen;
        int epcLen;
        byte[] data;
        int ofs;
        boolean hasFastId;
        boolean report;
        int len;
        String s;
        StringBuilder sb;
        int i;
        float rssi;
        float phase;
        ChannelInfo[] infos;
        byte idx;
        ChannelInfo info;
        String s2;

        ImpinjFrames.Status status = new ImpinjFrames.Status(packet);

        LogUtil.log(3, false, TAG, "processCmdPackets: version=" + status.type + ", flags=" + String.format("0x%02X", status.mode)
                + ", type=" + status.count + ", length=" + status.offset);

        switch (status.count)
        {
            case 14:
                LogUtil.log(3, false, TAG, "RF_PACKET_TYPE_COMMAND_ACTIVE");
                break;
            case 2305:
                LogUtil.log(3, false, TAG, "HST_INV_CFG");
                break;
            case 64703:
                LogUtil.log(3, false, TAG, "RF_PACKET_TYPE_ABORT_OPERATION");
                break;
            case 4080:
                LogUtil.log(3, false, TAG, "INVENTORY_START");
                break;
            case 4081:
                LogUtil.log(3, false, TAG, "STOP_OPERATION");
                break;

            case 0:
                LogUtil.log(3, false, TAG, "COMMAND_BEGIN");

                // The two ints at bytes 11 and 15 are only logged.
                if (packet.length >= 16) {
                    int cmd = ByteUtil.readInt(packet, 11);
                    int ms = ByteUtil.readInt(packet, 15);

                    LogUtil.log(3, false, TAG, "cmd=" + cmd + ", ms=" + ms);
                }

                // COMMAND_BEGIN and COMMAND_END both set the result string to "0", replacing the
                // "-1" that analyzeOtherPacket set before decoding.
                this.setResultString2("0");
                break;

            case 1:
                LogUtil.log(3, false, TAG, "COMMAND_END");

                if (packet.length >= 16) {
                    int ms = ByteUtil.readInt(packet, 11);
                    int cmdStatus = ByteUtil.readInt(packet, 15);

                    LogUtil.log(3, false, TAG, "ms=" + ms + ", status=" + cmdStatus);
                }

                this.setResultString2("0");
                break;

            case 2:
                LogUtil.log(3, false, TAG, "RFID_PACKET_TYPE_ANTENNA_CYCLE_BEGIN");
                break;
            case 3:
                LogUtil.log(3, false, TAG, "RFID_PACKET_TYPE_ANTENNA_BEGIN");
                break;
            case 4:
                LogUtil.log(3, false, TAG, "RFID_PACKET_TYPE_18K6C_INVENTORY_ROUND_BEGIN");
                break;
            case 5:
                LogUtil.log(3, false, TAG, "RFID_PACKET_TYPE_18K6C_INVENTORY");

                // Payload bytes after a three-word header: offset 8 gives (8 - 3) * 4 = 20.
                len = (status.offset - 3) * 4;

                // A read is counted only when there is payload, flag bit 0 is clear, and none of
                // the state bits in 0x71E (2, 4, 8, 16, 256, 512, 1024) is set.
                if (len > 0 && (status.mode & 1) == 0 && (this.getState() & 0x71E) == 0) {
                    this.inventoryState.incTotalReadCount();
                    // Outside busy mode, only the first counted read gets past this test.
                    if (this.busy || this.inventoryState.getTotalReadCount() <= 1) {
                        flags = status.mode;
                        // The EPC length drops the pad count in flag bits 6-7 and two more bytes.
                        // Flag value 4 marks a trailing 12-byte FastID. Example: 20 payload bytes
                        // with pad 2 give 20 - 2 - 2 = 16, or 4 EPC bytes once a FastID is
                        // present.
                        epcLen = len - ((flags >> 6) & 3) - 2;
                        hasFastId = (flags & 4) != 0;

                        // Skips the report when removing the FastID would leave a negative EPC
                        // length, or when the packet is shorter than the 20-byte start plus the
                        // data.
                        if (epcLen - (hasFastId ? 12 : 0) >= 0
                                && packet.length >= 20 + epcLen + (hasFastId ? 2 : 0)) {
                        byte[] bytes = new byte[epcLen - (hasFastId ? 12 : 0)];

                        if (hasFastId) {
                            epcLen -= 12;
                        }

                        // EPC bytes start at byte 20 of the packet.
                        System.arraycopy(packet, 20, bytes, 0, epcLen);

                        sb = new StringBuilder(toHexString(bytes));
                        report = true;
                        s = sb.toString();

                        if (this.settings.getInventoryEpcFilterState2() != 0) {
                            // With the filter setting on, report stays true only for an EPC
                            // not yet present in seenTags.
                            report = !this.seenTags.contains(s);
                        }
                        if (report) {
                            // Every reported EPC is remembered even with the filter off, so
                            // turning the filter on later also suppresses tags reported earlier.
                            this.seenTags.add(s);
                            if (this.settings.getInventoryRssiReportState2() != 0) {
                                sb.append(";rssi:");
                                // RSSI is the signed little-endian short in bytes 16-17, in
                                // tenths. Bytes 0x18, 0xFC give -1000, appended as -100.0.
                                rssi = (short) (((packet[17] & 0xFF) << 8) | (packet[16] & 0xFF)) / 10.0f;
                                sb.append(String.format(Locale.US, "%.1f", rssi));
                            }
                            if (this.settings.getInventoryFastIdReportState2() != 0 && hasFastId) {
                                sb.append(";fastID:");
                                StringBuilder fastID = new StringBuilder();
                                ofs = epcLen + 20 + 2; // point to fastID
                                // The FastID starts 2 bytes after the EPC, so with a 4-byte EPC it
                                // spans bytes 26 to 37.
                                for (i = 0; i < 12; ++i) {
                                    fastID.append(String.format(Locale.US, "%02X", packet[ofs + i]));
                                }
                                sb.append(fastID.toString());
                            }
                            if (this.settings.getInventoryPhaseReportState2() != 0) {
                                sb.append(";phase:");

                                // Phase scales the low 7 bits of byte 18 to 360 degrees using
                                // integer math before the float conversion. A value of 64 gives
                                // 180.0, and 1 gives 2.0 rather than 2.8.
                                phase = ((packet[18] & 0x7F) * 360) / 128;
                                sb.append(String.format(Locale.US, "%.1f", phase));
                            }
                            if (this.settings.getInventoryChannelReportState2() != 0 && (infos = this.settings.getChannelInfos()) != null) {
                                // The low 6 bits of byte 19 are matched against each ChannelInfo
                                // entry number; bits 6-7 hold the antenna port. A frequency string
                                // shorter than 6 characters adds nothing. Example: "902750"
                                // becomes "902.750 MHz".
                                idx = (byte) (packet[19] & 0x3F);
                                for (ChannelInfo channelInfo : infos) {
                                    info = channelInfo;
                                    if (info.mEntryNumber == idx) {
                                        s2 = info.mFrequency;
                                        if (s2.length() >= 6) {
                                            s2 = s2.substring(0, 3) + "." +
                                                    s2.substring(3, s2.length()) + " MHz";

                                            sb.append(";channel: " + s2);
                                        }
                                    }
                                }
                            }

                            // Posted as message 1 with result 0. The object is the EPC hex plus
                            // any appended fields, such as an EPC followed by ";rssi:-100.0".
                            this.postMessage(1, 0, (Object) sb.toString());
                        }
                        }
                    }
                    // Single-read mode: after the first counted read, an operation in state 1 is
                    // stopped and message 2 is posted, even when the tag itself was filtered out.
                    if (!this.busy && this.inventoryState.getTotalReadCount() >= 1) {
                        if (this.getState() == 1) {
                            this.stopOperation();
                            this.postMessage(2, 0, (Object) null);
                        }
                    }
                }
                break;

            case 6:
                LogUtil.log(3, false, TAG, "RF_PACKET_TYPE_18K6C_TAG_ACCESS");

                // Here len is the pad count from flag bits 6-7, subtracted from the data length
                // below.
                len = (status.mode >> 6) & 3;

                // Byte 12 holds the access command, byte 13 the tag error code, and the short at
                // byte 15 the MAC error code. Both codes are stored before the flags are checked,
                // so analyzeOtherPacket can map them for a failed access.
                command = packet[12] & 0xFF;
                this.inventoryState.setTagErrorCode(packet[13] & 0xFF);
                this.inventoryState.setProErrorCode(ByteUtil.readShort(packet, 15));
                flags = status.mode;
                // if marked as backscatter error or processor error : exit
                if ((flags & 2) > 0) {
                    if (this.inventoryState.getSuccesfulAccessPackets() == 0) {
                        this.inventoryState.setBackScatteredError(1);
                    }
                }
                else if ((flags & 1) > 0) {
                    if (this.inventoryState.getSuccesfulAccessPackets() == 0) {
                        errorCode = this.inventoryState.getProErrorCode();
                        this.inventoryState.setProErrorCode(errorCode);
                    }
                }
                else {
                    this.inventoryState.incSuccesfulAccessPackets();

                    // Data bytes after a 12-byte header, minus padding: offset 5 with pad 0 gives
                    // 5 * 4 - 12 = 8.
                    dataLen = status.offset * 4 - 12 - len;

                    LogUtil.log(3, false, TAG, "command=" + command + ", header.length=" + status.offset + ", data_len=" + dataLen + ", pad=" + len
                            + ", data=" + ByteUtil2.toHexString(packet, 20, dataLen));

                    if (command != 47) {
                        switch (command) {
                            case 194:
                                // Only the first successful packet's data is posted, hex encoded.
                                // Under state 524288 it goes out with code 102; otherwise it goes
                                // out with code 3.
                                if (dataLen > 0 && packet.length >= 20 + dataLen && this.inventoryState.getSuccesfulAccessPackets() == 1) {
                                    data = new byte[dataLen];
                                    System.arraycopy(packet, 20, data, 0, dataLen);
                                    s = toHexString(data);
                                    if (s != null) {
                                        if (this.getState() == 524288)
                                            this.postMessage(102, 0, (Object) s);
                                        else
                                            this.postMessage(3, 0, (Object) s);
                                    }
                                }
                                break;
                            case 201:
                                // Command 201 data, again only from the first successful packet,
                                // is posted with code 8.
                                if (dataLen > 0 && packet.length >= 20 + dataLen && this.inventoryState.getSuccesfulAccessPackets() == 1) {
                                    data = new byte[dataLen];
                                    System.arraycopy(packet, 20, data, 0, dataLen);
                                    s = toHexString(data);
                                    if (s != null) {
                                        this.postMessage(8, 0, (Object) s);
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }
                break;
            case 7:
                LogUtil.log(3, false, TAG, "RF_PACKET_TYPE_ANTENNA_CYCLE_END");
                break;
            case 8:
                LogUtil.log(3, false, TAG, "RF_PACKET_TYPE_ANTENNA_END");
                break;
            case 9:
                LogUtil.log(3, false, TAG, "RF_PACKET_TYPE_18K6C_INVENTORY_ROUND_END");
                break;
            case 10:
                LogUtil.log(3, false, TAG, "RF_PACKET_TYPE_INVENTORY_CYCLE_BEGIN");
                break;
            case 11:
                LogUtil.log(3, false, TAG, "RF_PACKET_TYPE_INVENTORY_CYCLE_END");
                break;
            case 12:
                LogUtil.log(3, false, TAG, "RF_PACKET_TYPE_CARRIER_INFO");
                break;

            // Unknown types return -3 immediately, skipping the normal return of the type.
            // analyzeOtherPacket handles this value separately.
            default:
                LogUtil.log(3, false, TAG, "Unknown packet type! => " + status.count);
                return -3;
        }

        return status.count;
    }

    /**
     * Writes the address to MAC register 1280, then the value 3 to register 61440. Returns the sum
     * of the two writePacket5 results, not the content of the OEM register.
     */
    private int readOemRegister(int address)
    {
        LogUtil.log(3, false, TAG, "indyReadOemRegister() address=" + Integer.toHexString(address));

        int r0 = this.writeMacRegister(1280, address);
        int r1 = this.writeMacRegister(61440, 3);
        return r0 + r1;
    }

    /**
     * Writes the address to MAC register 1280 and the value to 1281, then writes 2 to register
     * 61440 only after both operands are in place, and pauses 30 ms. Returns the summed write
     * results.
     */
    private int writeOemRegister(int address, int dwValue)
    {
        int r0;
        int r1;
        int r2;

        LogUtil.log(3, false, TAG, "indyWriteOemRegister() address=" + Integer.toHexString(address) + ", dwValue=" + Integer.toHexString(dwValue));

        r0 = this.writeMacRegister(1280, address);
        r1 = this.writeMacRegister(1281, dwValue);
        r2 = this.writeMacRegister(61440, 2);

        SysUtil.delay(30L);

        return r0 + r1 + r2;
    }

    /**
     * Builds the frame with commandBuilder and sends it through writePacket5. Returns 0 without
     * sending when no frame, or an empty one, is built.
     */
    private int writeMacRegister(int address, int value)
    {
        int r = 0;
        byte[] data;

        LogUtil.log(3, false, TAG, "indyWriteMacRegister() address=" + Integer.toHexString(address) + ", dwValue=" + Integer.toHexString(value));

        if ((data = this.commandBuilder.getMacWriteRegisterData(address, value)) != null && data.length > 0) {
            r = this.writePacket5(data);
        }

        return r;
    }

    /**
     * Works like writeMacRegister but with a read frame. Only the send result comes back, not the
     * register contents.
     */
    private int readMacRegister(int address)
    {
        int r = 0;
        byte[] data;

        LogUtil.log(3, false, TAG, "indyReadMacRegister() address=" + Integer.toHexString(address));

        if ((data = this.commandBuilder.getMacReadRegisterData(address)) != null && data.length > 0) {
            r = this.writePacket5(data);
        }

        return r;
    }

    /**
     * Writes a hex mask across consecutive MAC registers starting at address, four bytes per
     * register. The hex string must supply at least ceil(bitCount / 8) bytes.
     */
    private void writeMacRegisterMask(short address, int bitCount, String dataString)
    {
        byte[] data;

        LogUtil.log(3, false, TAG, "indyWriteMacRegisterMask() address=" + Integer.toHexString(address));

        data = ByteUtil.hexToBytes(dataString);
        // Number of bytes needed, rounded up: 20 bits gives 3.
        int left = (bitCount + 8 - 1) / 8;
        int index = 0;
        while (left > 0) {
            int dw = 0;
            int shift = 0;
            int count = 4;
            if (left <= 4) {
                count = left;
            }

            left -= count;
            // pack up to four bytes into one register word, low byte first
            while (count > 0) {
                dw = dw | ((data[index++] & 0xFF) << shift);
                count--;
                shift += 8;
            }

            int rest;
            // In the last word, the bits of the final byte beyond bitCount are cleared. Example:
            // bitCount 20 with "ABCDEF" packs 0xEFCDAB; rest 4 gives the mask 0x000F0000, so
            // 0xE0CDAB is written.
            if (left <= 0 && (rest = bitCount % 8) > 0) {
                dw &= ~((-1 << (32 - (8 - rest))) >>> (32 - (shift - rest)));
            }
            // The register address advances by one for each word written.
            this.writeMacRegister(address++, dw);
        }
    }

    /**
     * Writes 1 to MAC register 2306, then writes register 2309 with pack31BitsAt1(0). That value
     * is OR-ed with unitMaskAlt() only when getToggle2 is non-zero. Returns the summed write
     * results.
     */
    private int configureFrequencyRegisters()
    {
        int r = 0;
        boolean isMonzaX;
        int mask;

        r += this.writeMacRegister(2306, 1);

        isMonzaX = this.settings.getToggle2() != 0;
        if (isMonzaX) {
            mask = BitOps.unitMaskAlt();
        }
        else {
            mask = 0;
        }
        r += this.writeMacRegister(2309, mask | BitOps.pack31BitsAt1(0));

        return r;
    }

    /**
     * Makes the same two writes as configureFrequencyRegisters, but always includes unitMaskAlt().
     */
    private int configureDefaultRegisters()
    {
        int r = 0;

        r += this.writeMacRegister(2306, 1);
        r += this.writeMacRegister(2309, BitOps.unitMaskAlt() | BitOps.pack31BitsAt1(0));
        return r;
    }

    /**
     * Writes getDwellTime3 to MAC register 1797 and returns the send result.
     */
    private int writeSessionRegister()
    {
        return this.writeMacRegister(1797, this.settings.getDwellTime3());
    }

    /**
     * Resets deviceInfo, then fills it from a hex mask: bank becomes the id, the bit length the
     * height, fix the width and fix0 the size. Height counts 4 bits per hex character, so "3000"
     * gives 16. A null item falls back to ConfigParams.DEFAULT_MASK with its bit length and leaves
     * the other fields as the reset left them.
     */
    private void makeSelectCondition(int bank, String item, int fix, int fix0)
    {
        LogUtil.log(3, false, TAG, "makeSelectCondition()");

        this.deviceInfo.reset();

        if (item != null) {
            this.deviceInfo.setLabel(item);
            this.deviceInfo.setId(bank);
            this.deviceInfo.setHeight((short) (item.length() * 4));
            this.deviceInfo.setWidth((short) fix);
            this.deviceInfo.setSize(fix0);
        }
        else {
            this.deviceInfo.setLabel(ConfigParams.DEFAULT_MASK);
            this.deviceInfo.setHeight((short) (ConfigParams.DEFAULT_MASK.length() * 4));
        }

        LogUtil.log(3, false, TAG, "make mask = " + this.deviceInfo.getLabel());
    }

    /**
     * Reads up to 8 selection slots back from the reader. Each slot is chosen by writing its index
     * to MAC register 2048; its settings are then read from registers 16 to 19 and its mask words
     * from 32 upward. A zero control word ends the scan early.
     */
    private SelectionCriterias readSelectionCriterias()
    {
        SelectionCriterias scs = new SelectionCriterias();

        for (int index = 0; index < 8; index++) {
            this.writeMacRegister(2048, index);

            int ctrl = ByteUtil.hexToInt(this.readRegSettingString(18));
            if (ctrl == 0) {
                break;
            }

            // Target is in control bits 1-3 and action in bits 4-6, so control 0x35 gives target 2
            // and action 3.
            int target = ((ctrl >> 1) & 0x07);
            int action = ((ctrl >> 4) & 0x07);

            int bank = ByteUtil.hexToInt(this.readRegSettingString(16));
            int length = ByteUtil.hexToInt(this.readRegSettingString(19));
            int ptr = ByteUtil.hexToInt(this.readRegSettingString(17));

            StringBuilder maskBuilder = new StringBuilder();
            // One mask register is read per 32 bits, rounded up, and the hex is trimmed to whole
            // bytes. Length 20 reads one register and keeps 6 characters.
            int count = length / 32;
            if (length % 32 > 0) {
                count++;
            }

            int maskReg = 32;
            for (int i = 0; i < count; i++) {
                maskBuilder.append(this.readRegSettingString(maskReg++));
            }

            String mask = maskBuilder.substring(0, ((length + 7) / 8) * 2);
            scs.makeCriteria(target, bank, mask, ptr, length, action);
        }

        return scs;
    }

    /**
     * Copies the given criteria into the held set, rebuilding each entry with makeCriteria after
     * clearing old entries or creating the set. A null or empty argument leaves the held set
     * unchanged.
     */
    private void setSelectionCriterias(SelectionCriterias criterias)
    {
        if (criterias != null && criterias.getCriteria() != null && criterias.getCriteria().size() > 0) {
            if (this.selectionCriterias != null) {
                if (this.selectionCriterias.getCriteria() != null && this.selectionCriterias.getCriteria().size() > 0) {
                    this.selectionCriterias.getCriteria().clear();
                }
            }
            else {
                this.selectionCriterias = new SelectionCriterias();
            }

            for (SelectionCriterias.Criteria criteria : criterias.getCriteria()) {
                this.selectionCriterias.makeCriteria(criteria.getTarget(), criteria.getBank(), criteria.getMask(), criteria.getOffset(), criteria.getLength(), criteria.getAction());
            }
        }
    }
}
