package com.jaldetor.lib.rfid.protocol;

import android.os.Handler;
import android.support.annotation.Nullable;
import com.jaldetor.lib.io.IoChannel;
import com.jaldetor.lib.rfid.type.MemValues;
import com.jaldetor.lib.rfid.type.PriorChallenge;
import com.jaldetor.lib.rfid.type.SelectionCriterias;
import com.jaldetor.lib.rfid.type.Settings;
import com.jaldetor.lib.rfid.type.TagInfo;
import com.jaldetor.lib.rfid.util.RfidUtil;
import com.jaldetor.lib.rfid.vendor.chip.impinj.EpcMatch;
import com.jaldetor.lib.rfid.vendor.chip.impinj.MacCommands;
import com.jaldetor.lib.rfid.vendor.protocol.CryptoSuiteCodec;
import com.jaldetor.lib.util.ArrayUtil;
import com.jaldetor.lib.util.DeviceUtil2;
import com.jaldetor.lib.util.ArrayUtil;
import com.jaldetor.lib.util.LogUtil;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * @exclude
 */
public class ProtocolImpinj {

    private Handler handler;
    private final ReaderMessageHandler eventDispatcher = new ReaderMessageHandler(this);
    private IoChannel connection;
    private InputStream inputStream;
    private OutputStream outputStream;
    private final Channel channel;
    private final Settings settings;
    private final MemValues commandBuffer;
    private final MacCommands impinjChip;
    private final TagInfo tagInfo;
    private String buffer;
    private SelectionCriterias selectionCriterias;
    private ImpinjFirmwareUpdater firmwareUpdater;

    /**
     * Reads the EPC match configuration register, then as many data registers as the configured
     * bit length needs. The result is cached in settings only when every read succeeds; any failed
     * or empty read returns null.
     */
    public EpcMatch getEpcMatch() {

        LogUtil.log(3, true, "ProtocolImpinj", "indyGetEpcMatch()");

        // STEP 1. Get EPC Match Configuration.

        setState(9);

        // Register 2321 holds the packed match configuration that is decoded below.
        if (indyReadMacRegister(2321) == 0) {
            LogUtil.log(0, true, "ProtocolImpinj", "Failed to read HST_INV_EPC_MATCH_CFG.");
            return null;
        }

        responseCheck(0L);

        int value;

        // The response arrives as a decimal string; a null string is mapped to -1 and treated as a
        // failed read.
        if (getResultString() != null) {
            value = Integer.parseInt(getResultString());
        } else {
            value = -1;
        }

        if (value == -1) {
            LogUtil.log(0, true, "ProtocolImpinj", "Failed to read HST_INV_EPC_MATCH_CFG.");
            return null;
        }

        // Bit 0 is the enable flag, bit 1 selects NOT_MATCH, bits 2-10 hold the length and bits
        // 11-19 the offset. For example, 0x10181 decodes to enabled, MATCH, length 96, offset 32.
        boolean enabled = ((value & 0x1) != 0);
        EpcMatch.Type type = ((value & 0x2) != 0) ? EpcMatch.Type.NOT_MATCH : EpcMatch.Type.MATCH;
        int length = ((value >> 2) & 0x01ff);
        int offset = ((value >> 11) & 0x01ff);

        EpcMatch epcMatch = new EpcMatch(enabled, type, length, offset);

        LogUtil.log(3, true, "ProtocolImpinj", "enabled=" + enabled + ", type=" + type + ", length=" + length + ", offset=" + offset);

        // STEP #2. GET EPC data from MAC registers.

        int dwLength = ((((length + 7) / 8) + 3) / 4);
        // The bit length is rounded up to bytes, then to 32-bit registers. For example, 96 bits
        // gives 12 bytes and 3 registers, and 100 bits gives 13 bytes and 4 registers.
        int[] epcData = new int[dwLength];  // variable length

        for (int i = 0; i < dwLength; i++) {

            setState(9);

            // Pattern data sits in consecutive registers starting at 2322, four bytes each.
            if (indyReadMacRegister(2322 + i) <= 0) {
                LogUtil.log(0, true, "ProtocolImpinj", "Failed to read HST_INV_EPCDAT_" + (i * 4) + "_" + ((i * 4) + 3) + ".");
                return null;
            }

            responseCheck(0L);

            if (getResultString() != null) {
                value = Integer.parseInt(getResultString());
            } else {
                value = -1;
            }

            if (value == -1) {
                LogUtil.log(0, true, "ProtocolImpinj", "Failed to read HST_INV_EPCDAT_" + (i * 4) + "_" + ((i * 4) + 3) + ".");
                return null;
            }

            epcData[i] = value;

            LogUtil.log(3, true, "ProtocolImpinj", "epcData[" + i + "]=" + epcData[i]);
        }

        epcMatch.setEpcData(epcData);

        settings.setEpcMatch(epcMatch);

        return epcMatch;
    }

    /**
     * Writes the configuration register first and the pattern data only after that write succeeds.
     * Returns 0 on success and -1 otherwise.
     */
    public int setEpcMatch(EpcMatch match) {

        LogUtil.log(3, true, "ProtocolImpinj", "indySetEpcMatch(): epcData=" + match.toInfoString());

        setState(10);

        int resultString = -1;
        int value = 0;

        value = match.getConfiguration();

        resultString = indyWriteMacRegister(2321, value);

        if (resultString > 0) {

            int byteLength = ((match.getLength() + 7) / 8);
            int dwLength = ((byteLength + 3) / 4);
            int[] epcDataIntArray = match.getEpcDataIntArray();

            LogUtil.log(3, true, "ProtocolImpinj", "byteLength=" + byteLength + ", dwLength=" + dwLength + ", epcData=" + ArrayUtil.toString(epcDataIntArray) + "[" + ArrayUtil.toHexString(match.getEpcDataByteArray()) + "]");

            for (int i = 0; i < dwLength; i++) {

                resultString = indyWriteMacRegister(2322 + i, epcDataIntArray[i]);

                if (resultString <= 0) {
                    break;
                }
            }

            // Zeroes the rest of the 16 data registers (64 bytes), so a shorter pattern does not
            // leave bytes from an earlier, longer one behind.
            for (int i = dwLength; i < 16; i++) {

                resultString = indyWriteMacRegister(2322 + i, 0);

                if (resultString <= 0) {
                    break;
                }
            }
        }

        setState(0);

        // The cached match changes only when the final write reported success.
        if (resultString > 0) {
            settings.setEpcMatch(match);
        }

        return (resultString > 0 ? 0 : -1);
    }

    /**
     * A zero configuration disables matching. All 16 data registers are zeroed as well, and on
     * success the cache is reset to a default EpcMatch.
     */
    public int clearEpcMatch() {

        LogUtil.log(3, true, "ProtocolImpinj", "indyClearEpcMatch()");

        setState(10);

        int resultString = -1;

        resultString = indyWriteMacRegister(2321, 0);

        if (resultString > 0) {
            for (int i = 0; i < 16; i++) {

                resultString = indyWriteMacRegister(2322 + i, 0);

                if (resultString <= 0) {
                    break;
                }
            }
        }

        setState(0);

        if (resultString > 0) {
            settings.setEpcMatch(new EpcMatch());
        }

        return (resultString > 0 ? 0 : -1);
    }

    private int setLinkProfile() {

        LogUtil.log(3, true, "ProtocolImpinj", "indySetLinkProfile");

        int resultString = -1;

        // STEP #1. Set Link Profile Index.

        int value = settings.getLinkProfile();

        // The profile index must be stored before the apply step, which reads it.
        resultString = indyWriteMacRegister(2912, value);

        if (resultString <= 0) {
            return resultString;
        }

        // STEP #2. Apply the link profile through a MAC command.

        setState(19);

        // Register 61440 starts an operation; every method here writes it last, after all
        // parameter registers are set.
        resultString = indyWriteMacRegister(61440, 25);

        if (resultString <= 0) {
            return resultString;
        }

        responseCheck(0L);

        // The index goes in bits 8 and up, with 0x01 in the low byte. For example, profile 2 gives
        // 0x201.
        value = (value << 8) | 0x01;

        resultString = sendCommandWithValue((short) 140, value);

        // For any profile other than 1, command 159 is then sent with the value setDrmMode uses
        // when DRM is disabled.
        if ((resultString == 0) && settings.getLinkProfile() != 1) {
            resultString = sendCommandWithValue((short) 159, 17895696);
        }

        return resultString;
    }

    private int setDrmMode() {

        LogUtil.log(3, true, "ProtocolImpinj", "indySetDrmMode");

        // Only these two values are sent, chosen by the DRM flag in settings.
        int mode = (settings.isDrmEnabled() ? 17895440 : 17895696);

        return sendCommandWithValue((short) 159, mode);
    }

    private int setBaudrate() {

        LogUtil.log(3, true, "ProtocolImpinj", "indySetBaudrate");

        return sendCommandWithValue((short) 164, settings.getBaudrate());
    }

    /**
     * Stores the continuous and refresh flags in settings before starting. stopOperation reads the
     * continuous flag later to decide whether an abort is needed.
     */
    public int startInventoryFiltered(boolean all, boolean refreshTagMemory) {

        LogUtil.log(3, true, "ProtocolImpinj", "indyStartInventory 1");

        if (!isConnected()) {
            return -7;
        }

        setState(0);

        int result = -1;

        // The state is reset and the firmware updater cleared before state 1 is entered, so the
        // inventory starts from an idle state.
        firmwareUpdater.reset();

        setState(1);

        channel.clear();
        commandBuffer.clear();
        commandBuffer.setCommand(1);

        settings.setContinuousMode(all ? 0x01 : 0x00);
        settings.setRefreshTagMemory(refreshTagMemory ? 0x01 : 0x00);

        if (all) {
            // Register 1792 gets 0xffff in continuous mode and 0x0001 otherwise.
            result = indyWriteMacRegister(1792, 0xffff);
        } else {
            result = indyWriteMacRegister(1792, 0x0001);
        }

        if (result > 0) {
            result = indyWriteMacRegister(61440, 15);
        }

        return (result > 0 ? 0 : result);
    }

    public int startInventory() {

        LogUtil.log(3, true, "ProtocolImpinj", "indyStartInventory");

        if (!isConnected()) {
            return -7;
        }

        setState(0);

        int result = -1;

        firmwareUpdater.reset();

        setState(1);

        channel.clear();
        commandBuffer.clear();
        commandBuffer.setCommand(1);

        // Reuses the continuous flag stored by startInventoryFiltered to choose the same 1792
        // value.
        boolean isReadTid = (settings.getContinuousMode() != 0);

        if (isReadTid) {
            result = indyWriteMacRegister(1792, 0xffff);
        } else {
            result = indyWriteMacRegister(1792, 0x0001);
        }

        if (result > 0) {
            result = indyWriteMacRegister(61440, 15);
        }

        return (result > 0 ? 0 : result);
    }

    public int stopOperation() {

        LogUtil.log(3, true, "ProtocolImpinj", "indyStopOperation");

        if (!isConnected()) {
            return -7;
        }

        int result = 0;

        // State 1 is inventory. In continuous mode the abort is tried up to twice, and -17 is
        // returned if both attempts fail. A non-continuous inventory is only marked idle here,
        // with no abort sent.
        if (getState() == 1) {

            commandBuffer.clear();
            commandBuffer.setCommand(2);

            if (settings.getContinuousMode() == 1) {
                if (indyAbort() == 0) {
                    result = 0;
                } else {
                    result = indyAbort();

                    if (result == 0) {
                        result = 0;
                    } else {
                        result = -17;
                    }
                }

            } else {
                setState(0);
                result = 0;
            }
        } else if (getState() != 0) {

            commandBuffer.clear();
            commandBuffer.setCommand(14);

            if (indyAbort() == 0) {
                result = 0;
            } else {
                result = -17;
            }
        } else {
            // Do nothing
            result = 0;

        }

        return result;
    }




    public int readMemory(int memoryBank, int offset, int length, String accessPassword) {

        LogUtil.log(3, true, "ProtocolImpinj", "indyRead");

        if (!isConnected()) {
            return -7;
        }

        // Word counts above 253 are rejected before any register is touched.
        if (length > 253) {
            return -3;
        }

        setState(2);
        channel.clear();

        commandBuffer.clear();
        commandBuffer.setCommand(3);

        // A null password falls back to the one stored in settings. The same rule holds in every
        // access method below.
        if (accessPassword == null) accessPassword = settings.getAccessPassword();
        int intAccessPassword = RfidUtil.passwordToInt(accessPassword);

        int result = -1;

        // Bank, offset, length and password must all be in place before op code 16 is written. The
        // first failed write skips the rest, and its result is returned.
        result = indyWriteMacRegister(2562, memoryBank);

        if (result > 0) {
            result = indyWriteMacRegister(2563, offset);

            if (result > 0) {
                result = indyWriteMacRegister(2564, length);

                if (result > 0) {
                    result = indyWriteMacRegister(2566, intAccessPassword);

                    if (result > 0) {
                        result = indyWriteMacRegister(61440, 16);
                    }
                }
            }
        }

        return (result > 0 ? 0 : result);
    }




    public int writeMemory(int memoryBank, int offset, String data, String accessPassword, int command) {

        LogUtil.log(3, true, "ProtocolImpinj", "indyWrite");

        if (!isConnected()) {
            return -7;
        }

        // Data is hex text, four characters per 16-bit word. It must be non-empty, a multiple of 4
        // characters, and at most 32 words (128 characters).
        int length = data.length();

        if (length == 0) {
            return -3;
        }

        if (length % 4 != 0) {
            return -3;
        }

        length = (length / 4);

        if (length > 32) {
            return -3;
        }

        if (accessPassword != null) {
            if (!RfidUtil.isValidPassword(accessPassword)) {
                // An invalid explicit password returns 4. The other checks in this method return
                // -3.
                return 4;
            }
        }

        setState(3);
        channel.clear();

        commandBuffer.clear();
        commandBuffer.setCommand(command);

        char[] dataWordBuffer = data.toCharArray();
        int[] dataBuffer = new int[32];
        ArrayUtil.hexToWords(dataBuffer, dataWordBuffer);

        int result = -1;

        if (accessPassword == null) accessPassword = settings.getAccessPassword();
        int intAccessPassword = RfidUtil.passwordToInt(accessPassword);

        result = indyWriteMacRegister(2562, memoryBank);

        if (result > 0) {
            result = indyWriteMacRegister(2563, offset);

            if (result > 0) {
                result = indyWriteMacRegister(2566, intAccessPassword);

                if (result > 0) {
                    result = indyWriteMacRegister(2564, length);

                    if (result > 0) {
                        for (int i = 0; i < length; i++) {
                            // Before words 0 and 16, register 2568 is written with the 16-word
                            // group index (0, then 1).
                            if (i % 16 == 0) {
                                result = indyWriteMacRegister(2568, i / 16);

                                if (result <= 0) break;
                            }

                            // The word index goes in the upper 16 bits and the word in the lower
                            // 16. For example, word 0x1234 at index 3 is written as 0x00031234.
                            result = indyWriteMacRegister(2569 + i, dataBuffer[i] | (i << 16));

                            if (result <= 0) break;
                        }

                        if (result > 0) {
                            result = indyWriteMacRegister(61440, 17);
                        }
                    }
                }
            }
        }

        return (result > 0 ? 0 : result);
    }




    public int lockMemory(String mask, String payload, String accessPassword) {

        LogUtil.log(3, true, "ProtocolImpinj", "indyLock");

        if (!isConnected()) {
            return -7;
        }

        setState(4);
        channel.clear();

        commandBuffer.clear();
        commandBuffer.setCommand(6);

        // char[] -> int[] payload mask
        char[] payloadWordBuffer = payload.toCharArray();
        char[] maskWordBuffer = mask.toCharArray();

        int[] payloadBuffer = new int[16];
        ArrayUtil.hexToWords(payloadBuffer, payloadWordBuffer);

        int[] maskBuffer = new int[16];
        ArrayUtil.hexToWords(maskBuffer, maskWordBuffer);

        // Set access password.
        int result = -1;

        if (accessPassword == null) accessPassword = settings.getAccessPassword();
        int intAccessPassword = RfidUtil.passwordToInt(accessPassword);

        // Only the first word of each hex string is used. The payload fills bits 0-9 and the mask
        // starts at bit 10, so payload bits above bit 9 land in the mask field. For example,
        // payload 0x0003 with mask 0x0003 gives 0xC03.
        int lockCtrlReg = (payloadBuffer[0]) | (maskBuffer[0] << 10);

        result = indyWriteMacRegister(2566, intAccessPassword);

        if (result > 0) {

            result = indyWriteMacRegister(2565, lockCtrlReg);

            if (result > 0) {
                result = indyWriteMacRegister(61440, 18);
            }
        }

        return (result > 0 ? 0 : result);
    }





    public int killTag(String killPassword, String accessPassword) {

        LogUtil.log(3, true, "ProtocolImpinj", "indyKill");

        if (!isConnected()) {
            return -7;
        }

        setState(5);
        channel.clear();

        commandBuffer.clear();
        commandBuffer.setCommand(5);

        // Set kill password.
        int result = -1;

        if (killPassword == null) killPassword = settings.getKillPassword();
        int intKillPassword = RfidUtil.passwordToInt(killPassword);

        // Set access password.
        if (accessPassword == null) accessPassword = settings.getAccessPassword();
        int intAccessPassword = RfidUtil.passwordToInt(accessPassword);

        // The kill password register is written first, then the access password, then op code 19.
        result = indyWriteMacRegister(2567, intKillPassword);

        if (result > 0) {
            result = indyWriteMacRegister(2566, intAccessPassword);

            if (result > 0) {
                result = indyWriteMacRegister(61440, 19);
            }
        }

        return (result > 0 ? 0 : result);
    }

    public int blockWrite(int memoryBank, int offset, String data, String accessPassword) {

        LogUtil.log(3, true, "ProtocolImpinj", "indyBlockWrite");

        if (!isConnected()) {
            return -7;
        }

        // Up to 256 words are accepted, as hex text with four characters per word.
        int dataLength = data.length();

        if ((dataLength % 4) != 0) {
            return -3;
        }

        dataLength = (dataLength / 4);

        if (dataLength > 256) {
            return -3;
        }

        setState(6);
        channel.clear();

        commandBuffer.clear();
        commandBuffer.setCommand(7);

        // Two words are packed per register. For example, 5 words need 3 registers.
        int halfWordsCount = ((dataLength + 1) / 2);
        char[] dataWordBuffer = data.toCharArray();
        int[] dataBuffer = new int[256];
        ArrayUtil.hexToWords(dataBuffer, dataWordBuffer);

        int result = -1;

        if (accessPassword == null) accessPassword = settings.getAccessPassword();
        int intAccessPassword = RfidUtil.passwordToInt(accessPassword);

        result = indyWriteMacRegister(2562, memoryBank);

        if (result > 0) {
            result = indyWriteMacRegister(2563, offset);

            if (result > 0) {
                result = indyWriteMacRegister(2566, intAccessPassword);

                if (result > 0) {
                    result = indyWriteMacRegister(2564, dataLength);

                    if (result > 0) {

                        for (int i = 0; i < halfWordsCount; i++) {
                            if ((i % 16) == 0) {
                                result = indyWriteMacRegister(2568, i / 16);

                                if (result <= 0) break;
                            }

                            // The even-indexed word goes in the high half and the odd-indexed word
                            // in the low half. For example, 0x1111 and 0x2222 become 0x11112222.
                            // With an odd word count, the last low half comes from
                            // dataBuffer[dataLength].
                            result = indyWriteMacRegister(2569 + i, (dataBuffer[i * 2] << 16) | (dataBuffer[i * 2 + 1]));

                            if (result <= 0) break;
                        }

                        if (result > 0) {
                            result = indyWriteMacRegister(61440, 31);
                        }
                    }
                }
            }
        }

        return (result > 0 ? 0 : result);
    }






    public int blockErase(int memoryBank, int offset, int wordCount, String accessPassword) {

        LogUtil.log(3, true, "ProtocolImpinj", "indyBlockErase");

        if (!isConnected()) {
            return -7;
        }

        setState(7);
        channel.clear();

        commandBuffer.clear();
        commandBuffer.setCommand(8);

        int result = -1;

        if (accessPassword == null) accessPassword = settings.getAccessPassword();
        int intAccessPassword = RfidUtil.passwordToInt(accessPassword);

        result = indyWriteMacRegister(2562, memoryBank);

        if (result > 0) {
            result = indyWriteMacRegister(2563, offset);

            if (result > 0) {
                result = indyWriteMacRegister(2564, wordCount);

                if (result > 0) {
                    result = indyWriteMacRegister(2566, intAccessPassword);

                    if (result > 0) {
                        indyWriteMacRegister(61440, 30);
                    }
                }
            }
        }

        return (result > 0 ? 0 : result);
    }






    /**
     * Issues a block permalock on the given memory bank; mode must be 0 or 1.
     */
    public int blockPermaLock(int memoryBank, int offset, int blockCount, int mode, String data, String accessPassword) {

        LogUtil.log(3, true, "ProtocolImpinj", "indyBlockPermaLock");

        if (!isConnected()) {
            return -7;
        }

        if ((mode != 0) && (mode != 1)) {
            return -3;
        }

        int dataLength = data.length();

        if ((dataLength % 4) != 0) {
            return -3;
        }
        dataLength = (dataLength / 4);

        // This counts bits, at four per hex character. In mode 1 the data must cover 16 bits per
        // block. For example, 2 blocks need at least 8 hex characters.
        int byteCount = (data.length() * 4);

        if ((mode == 1) && (byteCount < (blockCount * 16))) {
            return -3;
        }

        setState(8);
        channel.clear();

        commandBuffer.clear();
        // Mode 0 uses command code 9 and mode 1 uses 10. The op code written at the end depends on
        // lock-select support.
        int command = (mode == 0 ? 9 : 10);

        commandBuffer.setCommand(command);

        char[] dataWordBuffer = data.toCharArray();
        int[] dataBuffer = new int[16];
        ArrayUtil.hexToWords(dataBuffer, dataWordBuffer);

        int result = -1;

        if (accessPassword == null) accessPassword = settings.getAccessPassword();
        int intAccessPassword = RfidUtil.passwordToInt(accessPassword);

        // With lock-select support, the mode is passed through register 2586 (0x30 or 0x31) and
        // the operation is started with op code 46. Without it, op code 57 or 58 is used depending
        // on the mode.
        if (DeviceUtil2.isLockSelectSupported()) {
            int lockSelect = (mode == 0 ? 0x30 : 0x31);
            indyWriteMacRegister(2586, lockSelect);
        }

        result = indyWriteMacRegister(2562, memoryBank);

        if (result > 0) {
            result = indyWriteMacRegister(2563, offset);

            if (result > 0) {
                result = indyWriteMacRegister(2564, blockCount);

                if (result > 0) {

                    for (int i = 0; i < dataLength; i++) {

                        result = indyWriteMacRegister(2569 + i, (dataBuffer[i * 2] << 16) | dataBuffer[i * 2 + 1]);

                        if (result <= 0) break;
                    }

                    if (result > 0) {
                        result = indyWriteMacRegister(2566, intAccessPassword);

                        if (result > 0) {

                            if (DeviceUtil2.isLockSelectSupported()) {
                                indyWriteMacRegister(61440, 46);
                            } else {
                                indyWriteMacRegister(61440, mode == 0 ? 57 : 58);
                            }


                        }
                    }
                }
            }
        }

        return (result > 0 ? 0 : result);
    }





    public int selectLedTag(int physicalAddress) {

        LogUtil.log(3, true, "ProtocolImpinj", "indyLedTagSelect");

        if (!isConnected()) {
            return -7;
        }

        // Only physical addresses from 1 to 50 are accepted.
        if ((physicalAddress < 1) || (physicalAddress > 50)) {
            return -3;
        }

        setState(1200);
        channel.clear();

        commandBuffer.clear();
        commandBuffer.setCommand(120);

        int result = -1;

        result = indyWriteMacRegister(2564, physicalAddress);

        if (result > 0) {
            result = indyWriteMacRegister(61440, 50);
        }

        return (result > 0 ? 0 : result);
    }

    public int getEmmicroSensorData() {

        LogUtil.log(3, true, "ProtocolImpinj", "indyEmmicroGetSensorData");

        if (!isConnected()) {
            return -7;
        }

        setState(1300);
        channel.clear();

        commandBuffer.clear();
        commandBuffer.setCommand(130);

        int result = -1;

        result = indyWriteMacRegister(61440, 51);

        return (result > 0 ? 0 : result);
    }



    public int getCryptoSuite() {

        LogUtil.log(3, true, "ProtocolImpinj", "indyGetCryptoSuite()");

        return settings.getCryptoSuite();
    }

    public int setCryptoSuite(int csi) {

        LogUtil.log(3, true, "ProtocolImpinj", "indySetCryptoSuite() csi=" + csi);

        // The suite is checked by encoding it; a negative result means it is rejected with -101.
        // Only the local setting changes, and nothing is sent to the reader.
        if (CryptoSuiteCodec.encode(csi, false, false) < 0) {
            return -101;
        }

        settings.setCryptoSuite(csi);

        return 0;
    }

    @Nullable
    public String getEncryptionKey(int type) {

        LogUtil.log(3, true, "ProtocolImpinj", "indyGetEncryptionKey() index=" + type);

        return settings.getEncryptionKey(type);
    }

    public int setEncryptionKey(int type, String key) {

        // The key itself is not written to the log.
        LogUtil.log(3, true, "ProtocolImpinj", "indySetEncryptionKey() index=" + type + " key=" + (key != null ? "<hidden>" : "null"));

        // A null key skips validation and is stored as is.
        if (key != null && !RfidUtil.isValidEncryptionKey(key)) {
            return -8;
        }

        settings.setEncryptionKey(type, key);

        return 0;
    }


    @Nullable
    public PriorChallenge getPriorChallenge() {

        LogUtil.log(3, true, "ProtocolImpinj", "indyGetPriorChallenge()");

        if (!isConnected()) {
            return null;
        }

        setState(9);

        // Register 3586 holds the message length in bits. Data follows in 32-bit registers from
        // 3588.
        int result = indyReadMacRegister(3586);

        if (result <= 0) {
            LogUtil.log(3, true, "ProtocolImpinj", "Failed to write read register command for challenge message length!");
            setState(0);
            return null;
        }

        responseCheck(0L);

        int messageLength;

        if (getResultString() != null) {
            messageLength = Integer.parseInt(getResultString());
        } else {
            // -32 marks a missing response, for the length and for each data word.
            messageLength = -32;
        }

        if (messageLength == -32) {
            LogUtil.log(3, true, "ProtocolImpinj", "Failed to get the length of challenge message! result=" + messageLength);
            setState(0);
            return null;
        }

        boolean mode = settings.isPriorChallengeImmediate();

        PriorChallenge challenge = new PriorChallenge();
        challenge.setImmediate(mode);
        challenge.setLength(messageLength);

        // A zero length returns a challenge without reading any message registers.
        if (messageLength == 0) {
            setState(0);
            return challenge;
        }

        // The length is rounded up to 32-bit registers. For example, 40 bits needs 2 registers.
        int wordCount = (messageLength + 31) / 32;

        StringBuilder message = new StringBuilder();

        for (int i = 0; i < wordCount; i++) {

            setState(9);

            result = indyReadMacRegister((short) (3588 + i));

            if (result <= 0) {
                LogUtil.log(3, true, "ProtocolImpinj", "Failed to write read register command for challenge message!");
                setState(0);
                return null;
            }

            responseCheck(0L);

            int value;

            if (getResultString() != null) {
                value = Integer.parseInt(getResultString());
            } else {
                value = -32;
            }

            if (value == -32) {
                LogUtil.log(3, true, "ProtocolImpinj", "Failed to get the double words of challenge message! result=" + value);
                setState(0);
                return null;
            }

            // Each register adds exactly 8 uppercase hex digits, so the text is always a multiple
            // of 8 digits long.
            message.append(String.format(Locale.US, "%08X", value));
        }

        setState(0);

        LogUtil.log(3, true, "ProtocolImpinj", "message=" + message);

        // Removes the trailing digits beyond the ceil(length/4) that the length needs. For
        // example, 40 bits needs 10 digits, so 6 of the 16 read are dropped; 64 bits drops none.
        int trailPaddingDigits = (8 - ((((messageLength + 3) / 4) % 8))) % 8;
        message = new StringBuilder(message.substring(0, message.length() - trailPaddingDigits));

        LogUtil.log(3, true, "ProtocolImpinj", "message(truncated)=" + message + " trailPaddingDigits=" + trailPaddingDigits);

        challenge.setMessage(message.toString());

        LogUtil.log(3, true, "ProtocolImpinj", "challenge: " + challenge);

        return challenge;
    }

    public int setPriorChallenge(String message, int length, boolean immediate) {

        LogUtil.log(3, true, "ProtocolImpinj",
                "indySetPriorChallenge() message=" + message + " length=" + length + " immediate=" + immediate);

        if (!isConnected()) {
            return -7;
        }

        // Input validation
        if (message == null || message.length() == 0) {
            return -3;
        }

        int byteCount = message.length();

        // The bit length may not exceed four bits per hex character supplied.
        if (length > byteCount * 4) {
            return -3;
        }

        // From here on this holds the number of 32-bit registers, ceil(characters/8), capped at 8.
        // For example, 20 characters need 3 registers, and the limit is 64 characters.
        byteCount = ((byteCount % 8) == 0) ?
                byteCount / 8 : byteCount / 8 + 1;

        if (byteCount > 8) {
            return -3;
        }

        setState(10);

        int[] buffer = new int[100];
        ArrayUtil.hexToDwords(buffer, message.toCharArray());

        // The immediate flag is kept only in settings, and it is stored before any register write,
        // even if those writes then fail.
        settings.setPriorChallengeImmediate(immediate);

        int result = indyWriteMacRegister(3586, length);

        if (result > 0) {

            for (int i = 0; i < byteCount; i++) {
                result = indyWriteMacRegister((short) (3588 + i), buffer[i]);

                if (result <= 0) { break; }
            }
        }

        setState(0);

        return (result > 0 ? 0 : result);
    }

    public int getPriorChallengeState() {

        LogUtil.log(3, true, "ProtocolImpinj", "indyGetPriorChallengeState()");

        return (settings.isPriorChallengeEnabled() ? 1 : 0);
    }

    /**
     * Only the local flag changes, and any nonzero state enables it.
     */
    public int setPriorChallengeState(int state) {

        LogUtil.log(3, true, "ProtocolImpinj", "indySetPriorChallengeState() state=" + state);

        settings.setPriorChallengeEnabled((state != 0));

        return 0;
    }


}
