/*
 * Drives a reader module by reading and writing numbered MAC registers. The getters and setters
 * for protocol timing, LBT, inventory count and the EPC match filter each wrap a register access
 * in a pair of setState2 calls. They return a value, an object, 0, -1 or null directly. The tag
 * operations (inventory, read, write, lock, kill, block write, erase, permalock, LED select) clear
 * inventoryState and cmdSender, set a command code and write their parameter registers. They then
 * write register 0xF000 and return 0 without waiting for the result. stopOperation uses getState
 * and the busy flag to choose how to end the current operation. Firmware upgrade runs on its own
 * thread and reports through posted messages.
 */
package com.jaldetor.lib.rfid.protocol;

import android.os.Handler;
import com.jaldetor.lib.rfid.helper.RfidUtil;
import com.jaldetor.lib.rfid.config.FirmwareUpgrader;
import com.jaldetor.lib.rfid.config.MacCommand;
import com.jaldetor.lib.rfid.config.MemValues;
import com.jaldetor.lib.rfid.config.Settings;
import com.jaldetor.lib.rfid.type.ConfigParams;
import com.jaldetor.lib.rfid.type.LbtConfiguration;
import com.jaldetor.lib.rfid.type.SelectionCriterias;
import com.jaldetor.lib.rfid.vendor.chip.impinj.EpcMatch;
import com.jaldetor.lib.util.ByteUtil;
import com.jaldetor.lib.util.ByteUtil2;
import com.jaldetor.lib.util.LogUtil;

import java.io.File;
import java.io.OutputStream;
import java.util.HashSet;

public class Ro900MiProtocol {
    private static final int BYTES_PER_DWORD = 4;
    public static final int PRIORITY_NORMAL = 2;
    public static final int PRIORITY_HIGH = 3;

    private OutputStream outputStream;

    /**
     * Cleared by every tag operation and by both inventory start methods, before the new command
     * is set up.
     */
    private Operations inventoryState;

    private Settings settings;

    /**
     * Each command method clears this and then sets a numeric code: 1 for inventory, 3 read, 5
     * kill, 6 lock, 7 block write, 8 block erase, 9 block permalock, 300 LED select, the caller's
     * RfOp for write, and 2 or 14 when stopping.
     */
    MemValues cmdSender;

    private MacCommand commandBuilder;

    private ConfigParams deviceInfo;

    private String deviceName;

    private SelectionCriterias selectionCriterias;

    /**
     * Set from isAntennCycling by startInventoryWithOptions and left as is by startInventory;
     * stopOperation waits for the operation to end in state 1 only when this is true.
     */
    private boolean busy = false;
    /**
     * Set from isInvWithAccess by startInventoryWithOptions; startInventory leaves it unchanged.
     */
    private boolean running = false;

    private boolean busy2;

    private Poller inventoryThread;

    private IndyResponseThread cycleThread;

    /**
     * Emptied at the start of stopOperation, before the connection check, so it is cleared even
     * when that call returns -1.
     */
    private HashSet<String> seenTags = new HashSet<>();

    private final Object lock = new Object();

    private Handler handler2 = new ReaderHandler(this);

    //region impinj ic
    //region Indy Misc. Controls

    public int getTxOnOverheadTime()
    {
        // Reads register 780 (logged as HST_PROTSCH_TXTIME_ON_OVHD) in three steps:
        // readMacRegister must return non-zero, then startResponseThread(0L) runs, then
        // getResultString is parsed as a base-10 integer. A zero from readMacRegister or a null
        // result string both give -1. The other getters here follow the same steps on other
        // registers.
        LogUtil.log(3, false, "ProtocolIDRO900MI", "indyGetTxOnOverheadTime()");

        // Each register access first calls setState2 with 0 and the current state, then with one
        // bit and 0. Reads use bit 1 << 8 (256) and the setters use 0x200 (512).
        setState2(0, getState());
        setState2(1 << 8, 0);

        int rc = readMacRegister(780);
        if (0 == rc) {
            LogUtil.log(0, false, "ProtocolIDRO900MI", "Failed to read HST_PROTSCH_TXTIME_ON_OVHD.");
            return -1;
        }

        // The value is only available through getResultString after this call, so the parse has to
        // come after it.
        startResponseThread(0L);

        int response = (getResultString() != null) ? Integer.valueOf(this.getResultString()).intValue() : -1;
        if (response == -1) {
            LogUtil.log(0, false, "ProtocolIDRO900MI", "Failed to read HST_PROTSCH_TXTIME_ON_OVHD.");
            return -1;
        }

        return response;
    }

    public int setTxOnOverheadTime(int value)
    {
        // Writes the value masked to its low 15 bits into register 780. It returns 0 when
        // writeMacRegister returns a positive count and -1 otherwise. For example, 40000 (0x9C40)
        // is stored as 0x1C40, which is 7232.
        LogUtil.log(3, false, "ProtocolIDRO900MI", "indySetTxOnOverheadTime()");

        setState2(0, getState());
        setState2(0x200, 0);

        int rc = writeMacRegister(780, value & 0x7FFF);
        // Passes 0x200 as the second argument, mirroring the earlier call that passed it as the
        // first; this runs whether or not the write succeeded.
        setState2(0, 0x200);

        return (rc > 0) ? 0 : -1;
    }

    public int getTxOffOverheadTime()
    {
        // Same read sequence as getTxOnOverheadTime, on register 781.
        LogUtil.log(3, false, "ProtocolIDRO900MI", "indyGetTxOffOverheadTime()");

        setState2(0, getState());
        setState2(1 << 8, 0);

        int rc = readMacRegister(781);
        if (0 == rc) {
            LogUtil.log(0, false, "ProtocolIDRO900MI", "Failed to read HST_PROTSCH_TXTIME_OFF_OVHD.");
            return -1;
        }

        startResponseThread(0L);

        int response = (getResultString() != null) ? Integer.valueOf(this.getResultString()).intValue() : -1;
        if (response == -1) {
            LogUtil.log(0, false, "ProtocolIDRO900MI", "Failed to read HST_PROTSCH_TXTIME_OFF_OVHD.");
            return -1;
        }

        return response;
    }

    public int setTxOffOverheadTime(int value)
    {
        // Same as setTxOnOverheadTime on register 781, with the same 15-bit mask.
        LogUtil.log(3, false, "ProtocolIDRO900MI", "indySetTxOffOverheadTime()");

        setState2(0, getState());
        setState2(0x200, 0);

        int rc = writeMacRegister(781, value & 0x7FFF);
        setState2(0, 0x200);

        return (rc > 0) ? 0 : -1;
    }

    public int getAdjustCarrierTime()
    {
        // Same read sequence on register 778.
        LogUtil.log(3, false, "ProtocolIDRO900MI", "indyGetAdjustCarrierTime()");

        setState2(0, getState());
        setState2(1 << 8, 0);

        int rc = readMacRegister(778);
        if (0 == rc) {
            LogUtil.log(0, false, "ProtocolIDRO900MI", "Failed to read HST_PROTSCH_ADJCW.");
            return -1;
        }

        startResponseThread(0L);

        int response = (this.getResultString() != null) ? Integer.valueOf(this.getResultString()) : -1;
        if (response == -1) {
            LogUtil.log(0, false, "ProtocolIDRO900MI", "Failed to read HST_PROTSCH_ADJCW.");
            return -1;
        }

        return response;
    }

    public int setAdjustCarrierTime(int value)
    {
        // Only the low 8 bits reach register 778, so 300 is stored as 44.
        LogUtil.log(3, false, "ProtocolIDRO900MI", "indySetAdjustCarrierTime()");

        setState2(0, getState());
        setState2(0x200, 0);

        int rc = writeMacRegister(778, value & 0xFF);
        setState2(0, 0x200);

        return (rc > 0) ? 0 : -1;
    }

    public int getLbtFallbackTime()
    {
        // Same read sequence on register 771.
        LogUtil.log(3, false, "ProtocolIDRO900MI", "indyGetLbtFallbackTime()");

        setState2(0, getState());
        setState2(1 << 8, 0);

        int rc = readMacRegister(771);
        if (0 == rc) {
            LogUtil.log(0, false, "ProtocolIDRO900MI", "Failed to read HST_PROTSCH_FTIME.");
            return -1;
        }

        startResponseThread(0L);

        int response = (getResultString() != null) ? Integer.valueOf(this.getResultString()) : -1;
        if (response == -1) {
            LogUtil.log(0, false, "ProtocolIDRO900MI", "Failed to read HST_PROTSCH_FTIME.");
            return -1;
        }

        return response;
    }

    public int setLbtFallbackTime(int value)
    {
        // The value goes to register 771 unmasked, as a full int.
        LogUtil.log(3, false, "ProtocolIDRO900MI", "indySetLbtFallbackTime()");

        setState2(0, getState());
        setState2(0x200, 0);

        int rc = writeMacRegister(771, value);
        setState2(0, 0x200);

        return (rc > 0) ? 0 : -1;
    }

    public int getInventoryCount()
    {
        // Same read sequence on register 1799 (0x707).
        LogUtil.log(3, false, "ProtocolIDRO900MI", "indyGetInventoryCount()");

        setState2(0, getState());
        setState2(1 << 8, 0);

        int rc = readMacRegister(1799);
        if (0 == rc) {
            LogUtil.log(0, false, "ProtocolIDRO900MI", "Failed to read HST_ANT_DESC_INV_CNT.");
            return -1;
        }

        startResponseThread(0L);
        int count = (getResultString() != null) ? Integer.valueOf(this.getResultString()) : -1;
        if (count == -1) {
            LogUtil.log(0, false, "ProtocolIDRO900MI", "Failed to read HST_ANT_DESC_INV_CNT.");
            return -1;
        }

        return count;
    }

    public int setInventoryCount(int value)
    {
        // The value goes to register 1799 unmasked; the result is 0 on a positive write count and
        // -1 otherwise.
        LogUtil.log(3, false, "ProtocolIDRO900MI", "indySetInventoryCount()");

        setState2(0, getState());
        setState2(0x200, 0);

        int rc = writeMacRegister(1799, value);
        setState2(0, 0x200);

        return rc > 0 ? 0 : -1;
    }

    public LbtConfiguration getLbtInfo()
    {
        // Builds an LbtConfiguration from two registers. Register 769 is required: a failed read
        // or a null result gives null. Register 782 is optional: if its read fails, the object is
        // still returned with mRssiThreshold left at its default.
        LogUtil.log(3, false, "ProtocolIDRO900MI", "indyGetLbtInfo()");

        setState2(0, getState());
        setState2(1 << 8, 0);
        int response = -1;

        // HST_PROTSCH_LBTRSSI
        int rc = readMacRegister(769);
        if (rc > 0) {
            startResponseThread(0L);
            response = (this.getResultString() != null) ? Integer.valueOf(this.getResultString()).intValue() : -1;
            if (response == -1) {
                return null;
            }

            LbtConfiguration lbtConfiguration = new LbtConfiguration();

            // Decodes register 769. Bits 0-1 give the mode (1 maps to 1, 3 maps to 2, anything
            // else including 2 maps to 0), bits 4-5 give mChanns, and bit 6 inverted gives mGain.
            // Example 0x23: bits 0-1 = 3 gives mode 2, (0x23 >> 4) & 3 = 2 gives mChanns 2, and
            // bit 6 clear gives mGain 1.
            int val = response & 3;
            if (val == 1) {
                lbtConfiguration.mMode = 1;
            } else if (val == 3) {
                lbtConfiguration.mMode = 2;
            } else {
                lbtConfiguration.mMode = 0;
            }

            lbtConfiguration.mChanns = (response >> 4) & 3;

            val = ((response >> 6) & 1) > 0 ? 0 : 1;
            lbtConfiguration.mGain = val;

            // The state pair is repeated before the second register read, as before every register
            // access in these methods.
            setState2(0, getState());
            setState2(1 << 8, 0);

            // HST_PROTSCH_LBTCFG
            rc = readMacRegister(782);
            if (rc > 0) {
                startResponseThread(0L);
                response = (this.getResultString() != null) ? Integer.valueOf(this.getResultString()).intValue() : -1;
                if (response != -1) {
                    // Only the low byte of register 782 is kept.
                    lbtConfiguration.mRssiThreshold = response & 0xFF;
                }
            } else {
                LogUtil.log(0, false, "ProtocolIDRO900MI", "Failed to read HST_PROTSCH_LBTCFG.");
            }

            return lbtConfiguration;
        } else {
            LogUtil.log(0, false, "ProtocolIDRO900MI", "Failed to read HST_PROTSCH_LBTRSSI.");
            return null;
        }
    }

    public int setLbtInfo(LbtConfiguration lbtConfiguration)
    {
        // Reverses getLbtInfo's decoding after range checks that return -3: mMode 0..2, mChanns
        // 0..2, mGain 0..1. mRssiThreshold is written without a range check.
        LogUtil.log(3, false, "ProtocolIDRO900MI", "indySetLbtInfo()");

        if (lbtConfiguration == null) {
            return -3;
        }

        int mode = lbtConfiguration.mMode;
        if ((mode < 0) || (mode > 2)) {
            return -3;
        }

        int channs = lbtConfiguration.mChanns;
        if ((channs < 0) || (channs > 2)) {
            return -3;
        }

        int gain = lbtConfiguration.mGain;
        if ((gain < 0) || (gain > 1)) {
            return -3;
        }

        setState2(0, getState());
        setState2(0x200, 0);

        // Example: mode 2, mChanns 2, mGain 1 gives val = (0 << 6) | (2 << 4) = 0x20, then | 3 =
        // 0x23. That is the value getLbtInfo decodes back to the same fields. Mode 0 leaves bits
        // 0-1 clear.
        int val = (gain > 0) ? 0 : 1;
        val = (val << 6) | (channs << 4);

        if (lbtConfiguration.mMode == 1) {
            val = val | 1;
        } else if (lbtConfiguration.mMode == 2) {
            val = val | 3;
        }

        // HST_PROTSCH_LBTRSSI
        int rc = writeMacRegister(769, val);
        // Register 782 is written only after the write to 769 succeeds; the returned code follows
        // the last write attempted.
        if (rc > 0) {
            // HST_PROTSCH_LBTCFG
            rc = writeMacRegister(782, lbtConfiguration.mRssiThreshold);
        }
        setState2(0, 0x200);
        return rc > 0 ? 0 : -1;
    }

    public EpcMatch getEpcMatch()
    {
        // Reads configuration register 2321, then as many 32-bit data registers from 0x912 upward
        // as the configured bit length needs. Any failed read returns null. On success the result
        // is also stored through settings.setEpcMatch3.
        LogUtil.log(3, false, "ProtocolIDRO900MI", "indyGetEpcMatch()");

        setState2(0, getState());
        setState2(1 << 8, 0);

        // HST_INV_EPC_MATCH_CFG
        int rc = readMacRegister(2321);
        if (rc == 0) {
            LogUtil.log(0, false, "ProtocolIDRO900MI", "Failed to read HST_INV_EPC_MATCH_CFG.");
            return null;
        }

        startResponseThread(0L);
        int response = (getResultString() != null) ? Integer.valueOf(this.getResultString()).intValue() : -1;
        if (response == -1) {
            LogUtil.log(0, false, "ProtocolIDRO900MI", "Failed to read HST_INV_EPC_MATCH_CFG.");
            return null;
        }

        // Layout of register 2321: bit 0 is enable, bit 1 set means NOT_MATCH and clear means
        // MATCH, bits 2-10 hold the length and bits 11-19 the offset. Both are 9-bit fields in the
        // range 0..511.
        boolean enable = (response & 1) != 0 ? true : false;
        EpcMatch.Type type = (response & 2) == 0 ? EpcMatch.Type.MATCH : EpcMatch.Type.NOT_MATCH;
        int length = (response >> 2) & 0x1FF;
        int offset = (response >> 11) & 0x1FF;

        EpcMatch epcMatch = new EpcMatch(enable, type, length, offset);
        LogUtil.log(3, false, "ProtocolIDRO900MI", "enabled=" + enable
                + ", type=" + type
                + ", length=" + length
                + ", offset=" + offset);

        // Bits round up to bytes and bytes round up to 4-byte registers. Example: length 96 gives
        // byteLength 12 and dwLength 3, so 0x912..0x914 are read. Length 0 gives an empty array.
        // The maximum, 511, gives 64 bytes and 16 registers, the 0x912..0x921 range the setters
        // clear.
        int byteLength = (length + 7) / 8;
        int dwLength = (byteLength + 3) / 4;

        // HST_INV_EPCDAT_0_3, ...
        int epcData[] = new int[dwLength];
        for (int i = 0x0; i < dwLength; i++) {
            setState2(0, getState());
            setState2(1 << 8, 0);

            rc = readMacRegister(0x912 + i);
            if (rc <= 0) {
                // The log names the byte range each register covers; for i = 1 it prints
                // HST_INV_EPCDAT_4_7.
                LogUtil.log(0, false, "ProtocolIDRO900MI", "Failed to read HST_INV_EPCDAT_" + (i * 4) + "_" + ((i * 4) + 3) + ".");
                return null;
            }

            startResponseThread(0L);
            response = (getResultString() != null) ? Integer.valueOf(this.getResultString()).intValue() : -1;
            if (response == -1) {
                LogUtil.log(0, false, "ProtocolIDRO900MI", "Failed to read HST_INV_EPCDAT_" + (i * 4) + "_" + ((i * 4) + 3) + ".");
                return null;
            }

            epcData[i] = response;
            LogUtil.log(3, false, "ProtocolIDRO900MI", "epcData[" + i + "]=" + epcData[i]);
        }
        epcMatch.setEpcData(epcData);
        settings.setEpcMatch3(epcMatch);
        return epcMatch;
    }

    public int setEpcMatch(EpcMatch epcMatch)
    {
        // epcMatch is dereferenced in this log call, so it must not be null. The method writes
        // getConfiguration() to 2321, then dwLength words from getEpcDataIntArray, then zeros up
        // to 0x912 + 15. settings is updated only when the final rc is positive.
        LogUtil.log(3, false, "ProtocolIDRO900MI", "indySetEpcMatch(): epcData=" + epcMatch.toInfoString());

        setState2(0, getState());
        setState2(0x200, 0);

        // HST_INV_EPC_MATCH_CFG
        int rc = writeMacRegister(2321, epcMatch.getConfiguration());
        if (rc > 0) {
            // Same rounding as getEpcMatch: a 96-bit length writes 3 data registers and then zeros
            // into the remaining 13.
            int byteLength = (epcMatch.getLength() + 7) / 8;
            int dwLength = (byteLength + 3) / 4;
            int epcData[] = epcMatch.getEpcDataIntArray();

            LogUtil.log(3, false, "ProtocolIDRO900MI", "byteLength=" + byteLength
                    + ", dwLength=" + dwLength
                    + ", epcData=" + ByteUtil.toHexString(epcData)
                    + "[" + ByteUtil2.toHexString(epcMatch.getEpcDataByteArray()) + "]");

            int i;
            for (i = 0; i < dwLength; i++) {
                rc = writeMacRegister(0x912 + i, epcData[i]);
                if (rc <= 0) {
                    break;
                }
            }
            // 나머지 EPC 데이터 레지스터(최대 16개)는 0으로 채움
            for (i = dwLength; i < 0x10; i++) {
                rc = writeMacRegister(0x912 + i, 0); // 00000000
                if (rc <= 0) {
                    break;
                }
            }
        }

        // Runs even when the configuration write failed and no data register was written; rc here
        // comes from the last writeMacRegister call made.
        setState2(0, 0x200);
        if (rc > 0) {
            settings.setEpcMatch3(epcMatch);
        }
        return rc > 0 ? 0 : -1;
    }

    public int clearEpcMatch()
    {
        // Writes 0 to the configuration register and to all 16 data registers 0x912..0x921,
        // stopping at the first failed write. On success, settings receives a default-constructed
        // EpcMatch.
        LogUtil.log(3, false, "ProtocolIDRO900MI", "indyClearEpcMatch()");

        setState2(0, getState());
        setState2(0x200, 0);

        // HST_INV_EPC_MATCH_CFG
        int rc = writeMacRegister(2321, 0);
        if (rc > 0) {
            for (int i = 0x0; i < 0x10; i++) {
                rc = writeMacRegister(0x912 + i, 0); // 00000000
                if (rc <= 0) {
                    break;
                }
            }
        }
        setState2(0, 0x200);

        if (rc > 0) {
            settings.setEpcMatch3(new EpcMatch());
        }
        return rc > 0 ? 0 : -1;
    }

    //endregion Indy Misc. Controls
//endregion

    public int startInventoryWithOptions(boolean isAntennCycling, boolean isInvWithAccess)
    {
        // Like startInventory, but also records both flags in busy and running and writes register
        // 0x700: 0xFFFF when isAntennCycling is true, 1 otherwise. writeMacRegister results are
        // not checked, so it returns 0 whenever connected.
        LogUtil.log(3, false, "ProtocolIDRO900MI", "indyStartInventory 1");
        if (!isConnected()) {
            return -1;
        }

        setState2(0, getState());
        // The poller is reset after the state is cleared and before bit 1 is set or any register
        // is written; startInventory keeps the same order.
        this.inventoryThread.reset();
        setState2(1, 0);
        this.cmdSender.clear();
        this.cmdSender.setCommand(1);
        this.busy = isAntennCycling;
        this.running = isInvWithAccess;
        if (isAntennCycling) {
            writeMacRegister(0x700, 0xFFFF);
        } else {
            writeMacRegister(0x700, 1);
        }
        inventoryState.clear();
        // Register 0xF000 is written last, after every parameter register, in each operation
        // method here. Only the value differs: 0xF inventory, 0x10 read, 0x11 write, 0x12 lock,
        // 0x13 kill, 0x1F block write, 0x1E erase, 0x2E permalock, 0x32 LED select.
        writeMacRegister(0xF000, 0xF);
        return 0;
    }

    public int startInventory()
    {
        // Leaves busy, running and register 0x700 untouched, so a later stopOperation still sees
        // the busy value from the last startInventoryWithOptions call.
        LogUtil.log(3, false, "ProtocolIDRO900MI", "indyStartInventory");
        if (!isConnected()) {
            return -1;
        }

        setState2(0, getState());
        this.inventoryThread.reset();
        setState2(1, 0);
        this.cmdSender.clear();
        this.cmdSender.setCommand(1);

        inventoryState.clear();
        writeMacRegister(0xF000, 0xF);
        return 0;
    }

    public int stopOperation()
    {
        // Chooses by getState. State 1 sends command 2 and waits only when busy is true. Any other
        // non-zero state sends command 14 and always waits. State 0 returns 0 without touching
        // cmdSender. A non-zero result from waitOperationEnd maps to -17.
        LogUtil.log(3, false, "ProtocolIDRO900MI", "indyStopOperation");

        this.seenTags.clear();

        if (!isConnected()) {
            return -1;
        }

        // getState가 1이면 inventory stop을 한다.
        if (getState() == 1) {
            this.cmdSender.clear();
            this.cmdSender.setCommand(2);

            if (this.busy) {
                int rc = waitOperationEnd();
                return (0 == rc) ? 0 : -17;
            } else {
                // Without waiting, the state is cleared through setState2 and 0 is returned at
                // once.
                setState2(0, getState());
                return 0;
            }
        }

        // getState is called again here rather than reusing the value from the check above.
        if (getState() != 0) {
            this.cmdSender.clear();
            this.cmdSender.setCommand(14);

            int rc = waitOperationEnd();
            return (0 == rc) ? 0 : -17;
        }

        return 0;
    }

    public int read(int bank, int offset, int length, String accessPassword)
    {
        // Rejects length above 253 with -3 before any state change. Otherwise it sets bit 2,
        // writes bank, offset, length and the parsed access password to 0xA02, 0xA03, 0xA04 and
        // 0xA06, and returns 0 without waiting for tag data.
        LogUtil.log(3, false, "ProtocolIDRO900MI", "indyRead");
        if (!isConnected()) {
            return -1;
        }

        if (length > 253) {
            return -3;
        }

        setState2(0, getState());
        setState2(2, 0);

        inventoryState.clear();

        this.cmdSender.clear();
        this.cmdSender.setCommand(3);

        int accessPwd = RfidUtil.parsePassword(accessPassword);
        writeMacRegister(0xA02, bank);
        writeMacRegister(0xA03, offset);
        writeMacRegister(0xA04, length);
        writeMacRegister(0xA06, accessPwd);
        writeMacRegister(0xF000, 0x10);
        return 0;
    }

    public int write(int bank, int offset, String data, String accessPassword, int RfOp)
    {
        // inventoryState and cmdSender are cleared and RfOp is set before validation, so a call
        // rejected with -3 still leaves them reset. The state bits change only after validation.
        // data must be a positive multiple of 4 characters and at most 64 characters (16 words).
        LogUtil.log(3, false, "ProtocolIDRO900MI", "indyWrite");
        if (!isConnected()) {
            return -1;
        }

        inventoryState.clear();

        this.cmdSender.clear();
        this.cmdSender.setCommand(RfOp);
        int len = data.length();

        if (len == 0) {
            return -3;
        }
        // 한 워드는 hex 문자 4개로 구성
        if (len % 4 != 0) {
            return -3;
        }

        // Example "12345678": len 8 gives lenInWords 2, so 0xA04 gets 2 and registers 0xA09 and
        // 0xA0A are written.
        int lenInWords = len / 4;

        if (lenInWords > 16) {
            return -3;
        }

        char[] dataChars = data.toCharArray();
        // Only the first lenInWords entries of this 100-entry array are used, one entry per
        // register.
        int[] dataArray = new int[100];
        ByteUtil.toIntArray(dataArray, dataChars);
        int accessPwd = RfidUtil.parsePassword(accessPassword);

        setState2(0, getState());
        setState2(4, 0);

        writeMacRegister(0xA02, bank);
        writeMacRegister(0xA03, offset);
        writeMacRegister(0xA06, accessPwd);

        writeMacRegister(0xA04, lenInWords);
        for (int i = 0; i < lenInWords; i++) {
            // 상위 16비트는 워드 인덱스, 하위 16비트는 데이터
            int value = i << 16;
            value |= dataArray[i];
            writeMacRegister(0xA09 + i, value);
        }

        writeMacRegister(0xF000, 0x11);
        return 0;
    }

    public int lock(String LockMaskData, String LockActionData, String accessPassword)
    {
        // Only the first entry converted from each string is used, combined as action | (mask <<
        // 10). Mask entry 3 with action entry 2 gives 2 | 0xC00 = 0xC02, which is written to 0xA05
        // after the access password goes to 0xA06.
        LogUtil.log(3, false, "ProtocolIDRO900MI", "indyLock");
        if (!isConnected()) {
            return -1;
        }

        setState2(0, getState());
        setState2(8, 0);

        inventoryState.clear();

        this.cmdSender.clear();
        this.cmdSender.setCommand(6);

        char[] characterArr2 = LockActionData.toCharArray();
        char[] characterArr = LockMaskData.toCharArray();

        int[] lockMaskData = new int[16];
        ByteUtil.toIntArray(lockMaskData, characterArr);

        int[] lockActionData = new int[16];
        ByteUtil.toIntArray(lockActionData, characterArr2);

        int accessPwd = RfidUtil.parsePassword(accessPassword);
        int lockMaskActionData = lockActionData[0] | (lockMaskData[0] << 10);

        writeMacRegister(0xA06, accessPwd);
        writeMacRegister(0xA05, lockMaskActionData);

        writeMacRegister(0xF000, 0x12);
        return 0;
    }

    public int kill(String killPassword, String accessPassword)
    {
        // Both passwords pass through RfidUtil.parsePassword: the kill password goes to 0xA07 and
        // the access password to 0xA06, both before 0xF000.
        LogUtil.log(3, false, "ProtocolIDRO900MI", "indyKill");
        if (!isConnected()) {
            return -1;
        }

        setState2(0, getState());
        setState2(0x10, 0);

        inventoryState.clear();

        this.cmdSender.clear();
        this.cmdSender.setCommand(5);


        int killPwd = RfidUtil.parsePassword(killPassword);
        int accessPwd = RfidUtil.parsePassword(accessPassword);

        writeMacRegister(0xA07, killPwd);
        writeMacRegister(0xA06, accessPwd);
        writeMacRegister(0xF000, 0x13);
        return 0;
    }

    public int blockWrite(int bank, int offset, String data, String accessPassword)
    {
        // Follows the same validation pattern as write, allowing up to 32 words (128 characters).
        // An empty string passes: lenInWords is 0, and only the length, bank, offset and password
        // registers are written before 0xF000.
        LogUtil.log(3, false, "ProtocolIDRO900MI", "indyBlockWrite");
        if (!isConnected()) {
            return -1;
        }

        inventoryState.clear();

        this.cmdSender.clear();
        this.cmdSender.setCommand(7);


        int len = data.length();

        if (len % 4 != 0) {
            return -3;
        }

        int lenInWords = len / 4;

        if (lenInWords > 32) {
            return -3;
        }

        char[] dataChars = data.toCharArray();
        int[] dataArray = new int[100];
        ByteUtil.toIntArray(dataArray, dataChars);

        int accessPwd = RfidUtil.parsePassword(accessPassword);

        setState2(0, getState());
        setState2(32, 0);

        writeMacRegister(0xA02, bank);
        writeMacRegister(0xA03, offset);
        writeMacRegister(0xA06, accessPwd);

        writeMacRegister(0xA04, lenInWords);
        for (int i = 0; i < lenInWords; i++) {
            // Unlike write, each register packs two consecutive converted entries: entry 2i in the
            // high 16 bits and 2i+1 in the low 16. With 32 words the highest index read is 65,
            // inside the 100-entry array.
            int value = dataArray[2 * i] << 16;
            value |= dataArray[2 * i + 1];

            writeMacRegister(0xA09 + i, value);
        }
        writeMacRegister(0xF000, 0x1F);
        return 0;
    }

    public int blockErase(int bank, int offset, int wordLength, String accessPassword)
    {
        // Writes bank, offset, the word count and the parsed password to 0xA02, 0xA03, 0xA04 and
        // 0xA06; wordLength is not range-checked.
        LogUtil.log(3, false, "ProtocolIDRO900MI", "indyBlockErase");
        if (!isConnected()) {
            return -1;
        }

        setState2(0, getState());
        setState2(64, 0);

        inventoryState.clear();

        this.cmdSender.clear();
        this.cmdSender.setCommand(8);

        int accessPwd = RfidUtil.parsePassword(accessPassword);

        writeMacRegister(0xA02, bank);
        writeMacRegister(0xA03, offset);
        writeMacRegister(0xA04, wordLength);
        writeMacRegister(0xA06, accessPwd);

        writeMacRegister(0xF000, 0x1E);
        return 0;
    }

    public int blockPermaLock(int bank, int offset, int maskAccess, int block_range, String lockMaskData, String accessPassword)
    {
        // maskAccess picks the action value written to 0xA1A: 0 gives 0x30 and 1 gives 0x31. Other
        // values return -3 before any state change. lockMaskData must be a multiple of 4
        // characters.
        LogUtil.log(3, false, "ProtocolIDRO900MI", "indyBlockPermaLock");
        if (!isConnected()) {
            return -1;
        }

        if ((maskAccess != 0) && (maskAccess != 1)) {
            return -3;
        }

        setState2(0, getState());
        setState2(128, 0);

        inventoryState.clear();

        this.cmdSender.clear();
        this.cmdSender.setCommand(9);

        int len = lockMaskData.length();
        if (len % 4 != 0) {
            return -3;
        }

        int lenInWords = len / 4;

        // With maskAccess 1, each unit of block_range needs 16 characters. For example,
        // block_range 2 needs at least 32 characters (8 words); with maskAccess 0 only the
        // multiple-of-4 rule applies.
        if (maskAccess == 1 && len < block_range * 16) {
            return -3;
        }

        char[] characterArr = lockMaskData.toCharArray();
        // Each word reads two entries of this array, so it holds at least two entries per word of
        // lockMaskData.
        int[] dataArray = new int[Math.max(16, lenInWords * 2)];
        ByteUtil.toIntArray(dataArray, characterArr);

        int accessPwd = RfidUtil.parsePassword(accessPassword);

        int lockAction = (maskAccess == 0) ? 0x30 : 0x31;
        writeMacRegister(0xA1A, lockAction);
        writeMacRegister(0xA02, bank);
        writeMacRegister(0xA03, offset);
        writeMacRegister(0xA04, block_range);

        // The mask words go to 0xA09 upward before the access password is written to 0xA06. 0xA04
        // receives block_range, not lenInWords.
        for (int i = 0; i < lenInWords; i++) {
            int value = dataArray[2 * i] << 16;
            value |= dataArray[2 * i + 1];

            writeMacRegister(0xA09 + i, value);
        }
        writeMacRegister(0xA06, accessPwd);

        writeMacRegister(0xF000, 0x2E);
        return 0;
    }

    public int ledTagSelect(int length)
    {
        // Accepts length 1..50 only. It writes the length to 0xA04 with command 300 and sets state
        // bit 1 << 28 (268435456).
        LogUtil.log(3, false, "ProtocolIDRO900MI", "indyLedTagSelect");
        if (!isConnected()) {
            return -1;
        }

        if ((length < 1) || (length > 50)) {
            return -3;
        }

        setState2(0, getState());
        setState2(268435456, 0);

        inventoryState.clear();

        this.cmdSender.clear();
        this.cmdSender.setCommand(300);

        writeMacRegister(0xA04, length);

        writeMacRegister(0xF000, 0x32);
        return 0;
    }

    public int upgradeFirmware(String filePath)
    {
        // Returns -1 when disconnected and -13 when the file does not exist. Otherwise it starts
        // the upgrade thread and returns 0 at once, so the outcome arrives only through messages
        // 14 and 16.
        LogUtil.log(3, false, "ProtocolIDRO900MI", "indyUpgradeFW");
        if (!isConnected()) {
            return -1;
        }

        File file = new File(filePath);
        if (!file.exists()) {
            return -13;
        }
        Thread thread = new Thread() {
            @Override
            public void run()
            {
                FirmwareUpgrader firmwareUpgrader = new FirmwareUpgrader(Ro900MiProtocol.this);

                boolean result = false;
                // beginUpgrade runs before setRunning(true). Message 14 carries 0 or -1 depending
                // on its result, and upgradeFirmware is attempted only after a successful begin.
                boolean startResult = firmwareUpgrader.beginUpgrade();
                setRunning(true);
                if (startResult) {
                    postMessage(14, 0, (Object) null);
                    result = firmwareUpgrader.upgradeFirmware(filePath);
                } else {
                    postMessage(14, -1, (Object) null);
                }

                // endUpgrade and getRegSetting(28) run whether or not begin or the upgrade
                // succeeded, and setRunning(false) comes after both.
                boolean endResult = firmwareUpgrader.endUpgrade();
                getRegSetting(28);
                setRunning(false);

                LogUtil.log(3, false, "ProtocolIDRO900MI", "startResult=" + startResult
                        + ", result=" + result
                        + ", endResult=" + endResult);
                // Message 16 carries 0 only when begin, upgrade and end all returned true, and -1
                // otherwise; both cases pass 4000L as the last argument.
                if (startResult && result && endResult) {
                    sendMessage(16, 0, null, 4000L);
                } else {
                    sendMessage(16, -1, null, 4000L);
                }
            }
        };
        thread.setName("indyUpdateFW");
        thread.start();
        return 0;
    }
}
