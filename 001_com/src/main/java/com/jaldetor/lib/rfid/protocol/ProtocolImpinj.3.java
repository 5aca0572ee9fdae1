package com.jaldetor.lib.rfid.protocol;

import android.os.Handler;
import com.jaldetor.lib.io.IoChannel;
import com.jaldetor.lib.rfid.util.BitUtil;
import com.jaldetor.lib.rfid.type.ChannelInfo;
import com.jaldetor.lib.rfid.type.MemValues;
import com.jaldetor.lib.rfid.type.RFID;
import com.jaldetor.lib.rfid.type.SelectionCriterias;
import com.jaldetor.lib.rfid.type.Settings;
import com.jaldetor.lib.rfid.type.TagInfo;
import com.jaldetor.lib.rfid.vendor.protocol.ParamCodec;
import com.jaldetor.lib.rfid.vendor.chip.impinj.MacCommands;
import com.jaldetor.lib.util.ArrayUtil;
import com.jaldetor.lib.util.DeviceUtil2;
import com.jaldetor.lib.util.LogUtil;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

/**
 * Drives the reader chip through numbered registers via sendCommand. Most configuration methods
 * treat a positive sendCommand result as success and report it as 0 or true.
 */
public class ProtocolImpinj {

    private static final String LOG_TAG = "ProtocolImpinj";
    private static final boolean LOG_ENABLED = true;

    private IoChannel connection;
    private final MacCommands impinjChip;
    private final MemValues commandBuffer;
    private final Settings settings;
    private final TagInfo deviceSettings;
    private final OperationCounter channel;
    private SelectionCriterias selectionCriterias;

    private InputStream inputStream;

    private final ReaderMessageHandler eventDispatcher = new ReaderMessageHandler(this);

    private Handler handler;
    private final Object lock = new Object();
    private String buffer;
    private IndyResponseThread analyzer;
    private int mode;

    // Config Challenge
    public int configureChallengeWithCsi(int mode, int csi) {
        LogUtil.log(3, LOG_ENABLED, LOG_TAG, "configureChallenge() cmd=" + mode + " csi=" + csi);

        // Simulated devices report success without touching the reader.
        if (DeviceUtil2.isSimulated()) {
            return 0;
        }

        boolean priorAuthenticationEnabled = settings.getPriorAuthenticationState2();
        boolean priorChallengeEnabled = settings.getPriorChallengeState2();

        LogUtil.log(3, LOG_ENABLED, LOG_TAG, "csi=" + csi + " enableAuthentication=" + priorAuthenticationEnabled);

        int data = ParamCodec.CryptoSuiteCodec.encode(csi, priorAuthenticationEnabled, priorChallengeEnabled);

        // A negative encoding is rejected with -101 before anything is sent.
        if (data < 0) {
            return -101;
        }

        // The crypto suite register is written first. Challenge and authentication follow only if
        // it succeeds, each step only if the one before returned 0.
        int result = sendCommand(3584, data);

        if (result > 0) {
            result = configureChallengeCmd(mode);
            if (result == 0) {
                result = configureAuthentication2(mode);
            }
        }


        // A positive result becomes 0. Anything else is returned as is.
        return (result > 0) ? 0 : result;
    }

    public int configureChallengeCmd(int mode) {


        LogUtil.log(3, LOG_ENABLED, LOG_TAG, "configureChallenge() cmd=" + mode);
        if (DeviceUtil2.isSimulated()) {
            return 0;
        }

        int bitData = ParamCodec.BitToInt.toInt(settings.getChallengeImmediateState2());
        int result = sendCommand(3585, bitData);


        return (result > 0) ? 0 : result;
    }

    public int configureAuthentication2(int mode) {
        LogUtil.log(3, LOG_ENABLED, LOG_TAG, "configureAuthentication() cmd=" + mode);

        if (DeviceUtil2.isSimulated()) {
            return 0;
        }

        int bitData = ParamCodec.FlagToInt.toInt(settings.getAuthenticationIntermediateState2());
        int result = sendCommand(3596, bitData);

        return (result > 0) ? 0 : result;
    }

    public boolean configureInventory2(int mode) {
        LogUtil.log(3, LOG_ENABLED, LOG_TAG, "configureInventory() cmd=" + mode);


        int sessionTarget = BitUtil.extractNibble0(0);
        int inventorySelectTarget;
        int selectionEnable;
        int result;
        if (settings.getSelectionMaskState2()) {
            sessionTarget |= BitUtil.extractBit4(settings.getInventorySessionTarget2());
            sessionTarget |= BitUtil.extractBits2At5(settings.getSession3());
            // The register field takes the stored selection target plus one. With selection off,
            // the field is fixed at 1.
            inventorySelectTarget = BitUtil.extractBits2At7(settings.getInventorySelectionTarget2() + 1);
            selectionEnable = BitUtil.extractBits23(0);
            sessionTarget = sessionTarget | inventorySelectTarget | selectionEnable;
            result = sendCommand(2304, sessionTarget);
            selectionEnable = 16385;
            BitUtil.setLow14(selectionEnable);
        } else {
            sessionTarget |= BitUtil.extractBit4(settings.getInventorySessionTarget2());
            sessionTarget |= BitUtil.extractBits2At5(settings.getSession3());
            inventorySelectTarget = BitUtil.extractBits2At7(1);
            selectionEnable = BitUtil.extractBits23(0);
            sessionTarget |= inventorySelectTarget | selectionEnable;
            result = sendCommand(2304, sessionTarget);
            selectionEnable = 1;
            BitUtil.maskLow14(selectionEnable);
        }


        result += sendCommand(2305, (selectionEnable));

        int data2 = settings.getImpinjExtensions2();
        result += sendCommand(515, data2);

        // result is the sum of the three command results, and only a sum of zero or less counts as
        // failure. The channel table is read from the device only once, while settings holds none.
        if (result <= 0) {
            return false;
        }

        if (settings.getChannelInfos() == null) {
            ChannelInfo[] channelInfos = readChannelEntries();
            settings.setChannelInfos(channelInfos);
        }

        return true;
    }

    public boolean configureInventoryWriteMode(int mode, int wrMode) {
        LogUtil.log(3, LOG_ENABLED, LOG_TAG, "configureInventory() cmd=" + mode + " blockWriteMode=" + wrMode);

        int data2 = settings.getImpinjExtensions2();
        // Replaces only the low 4 bits with wrMode, so extensions 0x23 with wrMode 5 become 0x25.
        // Bits of wrMode above the low four are dropped.
        data2 = data2 & ~0x0F;
        data2 = data2 | (wrMode & 0x0F);
        // Stored in settings before the writes, because the register 515 write below reads the
        // value back from settings.
        settings.setImpinjExtensions(data2);


        int sessionTarget = BitUtil.extractNibble0(0);
        int inventorySelectTarget;
        int selectionEnable;
        int result;
        if (settings.getSelectionMaskState2()) {
            sessionTarget |= BitUtil.extractBit4(settings.getInventorySessionTarget2());
            sessionTarget |= BitUtil.extractBits2At5(settings.getSession3());
            inventorySelectTarget = BitUtil.extractBits2At7(settings.getInventorySelectionTarget2() + 1);
            selectionEnable = BitUtil.extractBits23(0);
            sessionTarget = sessionTarget | inventorySelectTarget | selectionEnable;
            result = sendCommand(2304, sessionTarget);
            selectionEnable = 16385;
            BitUtil.setLow14(selectionEnable);
        } else {
            sessionTarget |= BitUtil.extractBit4(settings.getInventorySessionTarget2());
            sessionTarget |= BitUtil.extractBits2At5(settings.getSession3());
            inventorySelectTarget = BitUtil.extractBits2At7(1);
            selectionEnable = BitUtil.extractBits23(0);
            sessionTarget |= inventorySelectTarget | selectionEnable;
            result = sendCommand(2304, sessionTarget);
            selectionEnable = 1;
            BitUtil.maskLow14(selectionEnable);
        }


        result += sendCommand(2305, (selectionEnable));


        result += sendCommand(515, settings.getImpinjExtensions2());


        // Same sum rule and one-time channel read as configureInventory2.
        if (result <= 0) {
            return false;
        }

        if (settings.getChannelInfos() == null) {
            ChannelInfo[] channelInfos = readChannelEntries();
            settings.setChannelInfos(channelInfos);
        }

        return true;
    }


    public boolean configureInventorySelection(int mode, boolean selectionEnabled) {
        LogUtil.log(3, LOG_ENABLED, LOG_TAG, "configureInventory() cmd=" + mode + " enableSelection=" + selectionEnabled);

        int sessionTarget = BitUtil.extractNibble0(0);
        int inventorySelectTarget;
        int selectionEnable;
        int result;
        // Saved before the registers are built, so later configureInventory2 calls keep the same
        // selection choice.
        settings.setSelectionMaskState2(selectionEnabled);
        if (selectionEnabled) {
            sessionTarget |= BitUtil.extractBit4(settings.getInventorySessionTarget2());
            sessionTarget |= BitUtil.extractBits2At5(settings.getSession3());
            inventorySelectTarget = BitUtil.extractBits2At7(settings.getInventorySelectionTarget2() + 1);
            selectionEnable = BitUtil.extractBits23(0);
            sessionTarget = sessionTarget | inventorySelectTarget | selectionEnable;
            result = sendCommand(2304, sessionTarget);
            selectionEnable = 16385;
            BitUtil.setLow14(selectionEnable);
        } else {
            sessionTarget |= BitUtil.extractBit4(settings.getInventorySessionTarget2());
            sessionTarget |= BitUtil.extractBits2At5(settings.getSession3());
            inventorySelectTarget = BitUtil.extractBits2At7(1);
            selectionEnable = BitUtil.extractBits23(0);
            sessionTarget |= inventorySelectTarget | selectionEnable;
            result = sendCommand(2304, sessionTarget);
            selectionEnable = 1;
            BitUtil.maskLow14(selectionEnable);
        }


        result += sendCommand(2305, (selectionEnable));

        int data2 = settings.getImpinjExtensions2();
        result += sendCommand(515, data2);

        // Same sum rule and one-time channel read as configureInventory2.
        if (result <= 0) {
            return false;
        }

        if (settings.getChannelInfos() == null) {
            ChannelInfo[] channelInfos = readChannelEntries();
            settings.setChannelInfos(channelInfos);
        }

        return true;
    }


    public boolean configureInventoryWriteModeSelection(int mode, int wrMode, boolean selectionEnabled) {
        LogUtil.log(3, LOG_ENABLED, LOG_TAG, "configureInventory() cmd=" + mode + " blockWriteMode=" + wrMode + " enableSelection=" + selectionEnabled);

        int data2 = settings.getImpinjExtensions2();
        data2 = data2 & ~0x0F;
        data2 = data2 | (wrMode & 0x0F);
        // Stored in settings before the writes, because the register 515 write below reads the
        // value back from settings.
        settings.setImpinjExtensions(data2);


        int sessionTarget = BitUtil.extractNibble0(0);
        int inventorySelectTarget;
        int selectionEnable;
        int result;
        settings.setSelectionMaskState2(selectionEnabled);
        if (selectionEnabled) {
            sessionTarget |= BitUtil.extractBit4(settings.getInventorySessionTarget2());
            sessionTarget |= BitUtil.extractBits2At5(settings.getSession3());
            inventorySelectTarget = BitUtil.extractBits2At7(settings.getInventorySelectionTarget2() + 1);
            selectionEnable = BitUtil.extractBits23(0);
            sessionTarget = sessionTarget | inventorySelectTarget | selectionEnable;
            result = sendCommand(2304, sessionTarget);
            selectionEnable = 16385;
            BitUtil.setLow14(selectionEnable);
        } else {
            sessionTarget |= BitUtil.extractBit4(settings.getInventorySessionTarget2());
            sessionTarget |= BitUtil.extractBits2At5(settings.getSession3());
            inventorySelectTarget = BitUtil.extractBits2At7(1);
            selectionEnable = BitUtil.extractBits23(0);
            sessionTarget |= inventorySelectTarget | selectionEnable;
            result = sendCommand(2304, sessionTarget);
            selectionEnable = 1;
            BitUtil.maskLow14(selectionEnable);
        }


        result += sendCommand(2305, (selectionEnable));


        result += sendCommand(515, settings.getImpinjExtensions2());


        // Same sum rule and one-time channel read as configureInventory2.
        if (result <= 0) {
            return false;
        }

        if (settings.getChannelInfos() == null) {
            ChannelInfo[] channelInfos = readChannelEntries();
            settings.setChannelInfos(channelInfos);
        }

        return true;
    }


    private void makeSelectCondition2(int status, String data, int rssi, int phase) {

        LogUtil.log(3, LOG_ENABLED, LOG_TAG, "makeSelectCondition()");

        deviceSettings.clear();

        if (data != null) {
            deviceSettings.setData(data);
            deviceSettings.setStatus((int) status);
            // Phase receives the length in bits at four per character, so a 24-character string
            // gives 96. Count receives the phase argument.
            deviceSettings.setPhase((short) (data.length() * 4));
            deviceSettings.setRssi((short) rssi);
            deviceSettings.setCount((int) phase);
        } else {
            // Null data leaves status, RSSI and count at their cleared values. It uses
            // TagInfo.defaultCode, with its own bit length.
            deviceSettings.setData(TagInfo.defaultCode);
            deviceSettings.setPhase((short) (TagInfo.defaultCode.length() * 4));
        }

        LogUtil.log(3, LOG_ENABLED, LOG_TAG, "make mask = " + deviceSettings.getData());

    }

    private SelectionCriterias readSelectionCriterias() {
        SelectionCriterias criterias = new SelectionCriterias();
        for (int i = 0; i < 8; i++) {

            sendCommand(2048, i);

            String target_action_enable = getRegSettingString(32);
            int value = (ArrayUtil.parseHex(target_action_enable));

            // Slots are read in order, and the first slot whose control value is zero ends the
            // scan. Slots after it are never read.
            if (value == 0) {
                break;
            }

            // Target sits in bits 1–3 and action in bits 4–6. setSelectionMask2 must pack them at
            // the same positions, or a read-back yields different criteria.
            int target = (value >> 1) & 0x07;
            int action = (value >> 4) & 0x07;

            String mem_bank = getRegSettingString(30);
            int bank = ArrayUtil.parseHex(mem_bank);

            String length_string = getRegSettingString(33);
            int length = ArrayUtil.parseHex(length_string);

            String offset_string = getRegSettingString(31);
            int offset = ArrayUtil.parseHex(offset_string);


            StringBuilder builder = new StringBuilder();
            // mask length is in bits, stored in 32-bit words
            int mem_words = length / 32;
            if ((length % 32) > 0) {
                mem_words++;

            }

            // Mask words come from consecutive registers starting at 45. A 40-bit mask spans 2
            // words, read from 45 and 46.
            for (int j = 0, k = 45; j < mem_words; j++, k++) {

                String mem_word = getRegSettingString(k);
                builder.append(mem_word);
            }

            // Keeps whole bytes at two characters each: 40 bits become 5 bytes and 10 characters.
            // A zero length yields an empty mask.
            String mask_string = builder.substring(0, (length + 7) / 8 * 2);


            criterias.makeCriteria(target, bank, mask_string, offset, length, action);
        }

        return criterias;
    }

    private void copySelectionCriterias(SelectionCriterias criterias) {
        // A null or empty source leaves the current criteria unchanged.
        if (criterias == null || criterias.getCriteria() == null || criterias.getCriteria().size() <= 0) {
            return;
        }

        if (selectionCriterias == null) {
            selectionCriterias = new SelectionCriterias();
        } else {
            if (selectionCriterias.getCriteria() != null && selectionCriterias.getCriteria().size() > 0) {
                selectionCriterias.getCriteria().clear();
            }
        }

        List<SelectionCriterias.Criteria> clist = criterias.getCriteria();
        for (Iterator<SelectionCriterias.Criteria> iter = clist.iterator(); iter.hasNext(); ) {
            SelectionCriterias.Criteria item = iter.next();
            selectionCriterias.makeCriteria(item.getTarget(), item.getBank(), item.getMask(), item.getOffset(), item.getLength(), item.getAction());

        }
    }

    private int setSelectionMask2() {
        int result = 0;

        // With no criteria, nothing is written and 0 is returned. The device slots keep their
        // previous contents.
        if (selectionCriterias != null && selectionCriterias.getCriteria() != null && selectionCriterias.getCriteria().size() > 0) {
            List<SelectionCriterias.Criteria> clist = selectionCriterias.getCriteria();
            int i = 0;
            LogUtil.log(3, LOG_ENABLED, LOG_TAG, "setSelectionMask() size=" + selectionCriterias.size());

            for (Iterator<SelectionCriterias.Criteria> iter = clist.iterator(); iter.hasNext(); i++) {

                SelectionCriterias.Criteria citem = iter.next();
                LogUtil.log(3, LOG_ENABLED, LOG_TAG, citem.toString());

                // Criteria i goes to slot i. The slot is selected first so the register writes
                // that follow land in it, and it is selected again after the mask write. The list
                // must therefore fit in the 8 slots that the loop below clears.
                result += sendCommand(2048, i);

                // Target and action must land in the fields readSelectionCriterias decodes, bits
                // 1–3 and 4–6.
                int data0 = BitUtil.defaultMask() | BitUtil.extractBits3At1(citem.getTarget()) | BitUtil.extractBits3At4(citem.getAction()) | BitUtil.extractBits24At8(0);
                result += sendCommand(2049, data0);

                int data1 = BitUtil.extractBits2(citem.getBank()) | BitUtil.extractBits2Low(0);
                result += sendCommand(2050, data1);

                int data2 = citem.getOffset();
                result += sendCommand(2051, data2);

                int data3 = BitUtil.extractByte0(citem.getLength()) | BitUtil.extractBits24(0);
                result += sendCommand(2052, data3);


                indyWriteMacRegisterMask((short) 2053, citem.getByteAlignedLength(), citem.getMask());

                result += sendCommand(2048, i);


            }

            // disable the remaining criteria slots
            for (int j = i; j < 8; j++) {

                sendCommand(2048, j);
                int data0 = 0;
                sendCommand(2049, data0);
            }
        }
        return result;
    }

    private int removeSelectionMask() {
        int result = 0;
        LogUtil.log(3, LOG_ENABLED, LOG_TAG, "removeSelectionMask()");

        if (selectionCriterias != null) {
            // The local criteria are dropped too, so a later setSelectionMask2 writes nothing.
            selectionCriterias.getCriteria().clear();
        }

        // Disables all 8 slots by writing 0 to each slot's control register. The return value is
        // the sum of the sixteen command results.
        for (int i = 7; i >= 0; i--) {
            result += sendCommand(2048, i);
            int data0 = 0;
            result += sendCommand(2049, data0);
        }

        return result;

    }

    private int setQvalue2(String qvalue, String maxqvalue, String minqvalue) {
        int result;
        LogUtil.log(3, LOG_ENABLED, LOG_TAG, "setQvalue()");
        int data0 = (BitUtil.clearLow14(1)) | (BitUtil.extractBits8At6(0)) | (BitUtil.extractBits17At15(0));
        result = sendCommand(2305, data0);

        int data1 = 0x01;
        result += sendCommand(2306, data1);

        // Current, minimum and maximum Q share one register value, so all three are always written
        // together.
        int data2 = (BitUtil.extractLow4(ArrayUtil.parseHex(qvalue))) | (BitUtil.extractBits4At4(ArrayUtil.parseHex(minqvalue))) | (BitUtil.extractBits4At8(ArrayUtil.parseHex(maxqvalue))) | (BitUtil.extractBits8At12(0b100)) | (BitUtil.extractBits12At20(0));
        result += sendCommand(2307, data2);

        int data3 = (BitUtil.extractLow8(0)) | (BitUtil.extractBits24At8b(0));
        result += sendCommand(2308, data3);

        result += sendCommand(2310, 0);
        result += sendCommand(1799, 0);

        return result;
    }

    private int indySoftReset2() {
        LogUtil.log(3, LOG_ENABLED, LOG_TAG, "indySoftReset()");

        int count = 0;
        // Returns the count from writePacket5, or 0 when the chip provides no reboot data.
        byte[] data = impinjChip.getRebootData();
        if (data != null && data.length > 0) {
            count = writePacket5(data);
        }

        return count;
    }

    private int indyCancel2() {
        LogUtil.log(3, LOG_ENABLED, LOG_TAG, "indyCancel()");

        int count = 0;
        byte[] data = impinjChip.getCancelOperationData();
        if (data != null && data.length > 0) {
            count = writePacket5(data);
        }

        // Any positive count means success and returns 0. Missing cancel data or nothing written
        // gives -7.
        return (count > 0) ? 0 : -7;
    }

    public int indyAbort2() {
        LogUtil.log(3, LOG_ENABLED, LOG_TAG, "indyAbort()");

        // In mode 1 the running operation is flagged to abort and flush before the abort packet
        // goes out.
        if (mode == 1) {
            channel.setAbortRequested(true);
            channel.setFlushRequested(true);
        }

        byte[] data = impinjChip.getAbortOperationData();
        if (data != null && data.length > 0) {
            writePacket5(data);
        }
        startResponseThread(3000L);

        // The first result string must be "0", otherwise -1 is returned. The return value is
        // parsed from the result string read after it.
        String value = getResultString();
        if (!value.equals("0")) {
            return -1;
        }

        return ArrayUtil.parseHex((getResultString()));
    }


    // random value in [0, |Max|], or centred around |Max| when Max is negative
    private double jitter(double Max) {
        Random generator = new Random();
        // value spans 0..32767, so random covers 0.0 to 1.0 inclusive. Max 6 gives 0.0–6.0, and
        // reaches 6.0 only when all 15 bits are set. Max -4 gives 4.0 down to -4.0.
        int value = (generator.nextInt() & 0x7fff);
        double random = ((double) value) / 0x7fff;
        double rval = ((random * java.lang.Math.abs(Max)));
        return ((Max < 0) ? java.lang.Math.abs(Max) - (2.0 * rval) : rval);
    }

    private int writeOemChannelEntry() {
        LogUtil.log(3, LOG_ENABLED, LOG_TAG, "indyWriteOemChannelEntry()");
        // The work runs on its own thread and this method always returns 0 at once. The outcome
        // arrives as message 14, after message 13 announced the start. A failed MAC channel write
        // ends the thread early and reports -1.
        Thread indyThread = new Thread() {
            @Override
            public void run() {
                setRunning(true);
                sendMessage(13, 0, null);

                int result = writeMacChannelEntries(2, true);
                if (result != 0) {
                    LogUtil.log(0, LOG_ENABLED, LOG_TAG, "Failed to write MAC channel entry. result=" + result);
                    setRunning(false);
                    sendMessage(14, -1, null);
                    return;
                }

                int oemChannelEntry;
                int oemConfig;
                int country_code = settings.getGlobalBand2();
                if (convertRegionCode(country_code) == 1) {
                    oemChannelEntry = 336003840;
                } else {
                    oemChannelEntry = 336003328;
                }

                oemConfig = 0;

                // Each of the 50 slots owns three consecutive registers starting at 188 + 3 × i,
                // so slot 2 uses 194, 195 and 196. Slots at or above the max channel count get
                // only 1 in their first register. Any non-zero write result stops the loop.
                for (int i = 0; i < 50; i++) {
                    if (i < settings.getMaxChannel2()) {

                        result = sendCommandWithValue((short) (188 + (i * 3)), 3);
                        if (result != 0) {
                            break;
                        }

                        switch (country_code) {
                            case 5:
                                if (settings.getChannelArrayValue2(i) < 10) {
                                    // + binds tighter than |, so the frequency sum is formed first
                                    // and the PLL ratio is then ORed into bits 16 and up. With
                                    // start 3611, spacing 2, channel value 5 and ratio 24, this
                                    // gives 3621 | (24 << 16) = 1576485.
                                    oemConfig = (settings.getStartFreq2() + (settings.getChannelSpacing2() * settings.getChannelArrayValue2(i))) | (settings.getPllDivideRatio2() << 16);
                                } else {
                                    // Channel values of 10 and above count from 3661 instead of
                                    // the start frequency, so value 12 with spacing 2 gives 3665
                                    // in the low bits.
                                    oemConfig = 3661 + (settings.getChannelSpacing2() * (settings.getChannelArrayValue2(i) - 10)) | (settings.getPllDivideRatio2() << 16);
                                }
                                break;
                            case 8:
                            case 9:
                                // Values 0, 1 and 2 map to three fixed codes. From 3 onward the
                                // code steps by the spacing from 9204, so value 5 with spacing 2
                                // gives 9208.
                                if (settings.getChannelArrayValue2(i) < 3) {
                                    if (settings.getChannelArrayValue2(i) == 0) {
                                        oemConfig = settings.getStartFreq2() | (settings.getPllDivideRatio2() << 16);
                                    } else if (settings.getChannelArrayValue2(i) == 1) {
                                        oemConfig = 9180 | (settings.getPllDivideRatio2() << 16);
                                    } else if (settings.getChannelArrayValue2(i) == 2) {
                                        oemConfig = 9192 | (settings.getPllDivideRatio2() << 16);
                                    }
                                } else {
                                    oemConfig = 9204 + (settings.getChannelSpacing2() * (settings.getChannelArrayValue2(i) - 3)) | (settings.getPllDivideRatio2() << 16);
                                }
                                break;
                            default:
                                oemConfig = settings.getStartFreq2() + (settings.getChannelSpacing2() * settings.getChannelArrayValue2(i)) | (settings.getPllDivideRatio2() << 16);
                                break;
                        }

                        result = sendCommandWithValue((short) (189 + (i * 3)), oemConfig);
                        if (result != 0) {
                            break;
                        }

                        result = sendCommandWithValue((short) (190 + (i * 3)), oemChannelEntry);
                        if (result != 0) {
                            break;
                        }
                    } else {
                        result = sendCommandWithValue((short) (188 + (i * 3)), 1);
                        if (result != 0) {
                            break;
                        }
                    }
                }

                // result is reassigned here, so message 14 carries the outcome of this write.
                result = sendCommandWithValue((short) (172), (settings.getGlobalBand2()));
                if (result != 0) {
                    getOemSetting(71);
                }
                setRunning(false);

                // RFID.Power.MAX_POWER is a static field, so the limit set here is seen by every
                // user of RFID.Power. Code 9 caps it at 24 and lowers a stored power above 24.
                // Every other code sets it to 30.
                if (country_code == 9) {
                    int power = getRegSetting(59, 0);
                    if (power > 24) {
                        RFID.Power.MAX_POWER = 24;
                        setRegSetting(59, 0, Integer.toString(0xf0), Integer.toString(0x10), null, null);
                    }
                } else {
                    RFID.Power.MAX_POWER = 30;
                }

                sendMessage(14, result, null);
            }
        };
        indyThread.setName("indyWriteOemChannelEntry");
        indyThread.start();
        return 0;
    }

    private int setRegionParameters(int region) {
        // Unknown regions return -1 and leave settings untouched. Codes 0–30 are all handled, the
        // same range getRegionType accepts, so a new region belongs in both switches.
        switch (region) {
            case 0:
                settings.setMaxChannel2(6);
                settings.setStartFreq2(9173);
                settings.setChannelSpacing2(6);
                settings.setPllDivideRatio2(60);
                break;
            case 1:
            case 13:
            case 15:
            case 19:
                settings.setMaxChannel2(4);
                settings.setStartFreq2(8657);
                settings.setChannelSpacing2(6);
                settings.setPllDivideRatio2(60);
                break;
            case 2:
                settings.setMaxChannel2(50);
                settings.setStartFreq2(3611);
                settings.setChannelSpacing2(2);
                settings.setPllDivideRatio2(24);
                break;
            case 3:
                settings.setMaxChannel2(16);
                settings.setStartFreq2(7365);
                settings.setChannelSpacing2(2);
                settings.setPllDivideRatio2(48);
                break;
            case 4:
                settings.setMaxChannel2(4);
                settings.setStartFreq2(3701);
                settings.setChannelSpacing2(2);
                settings.setPllDivideRatio2(24);
                break;
            case 5:
                settings.setMaxChannel2(35);
                settings.setStartFreq2(3611);
                settings.setChannelSpacing2(2);
                settings.setPllDivideRatio2(24);
                break;
            case 6:
                settings.setMaxChannel2(4);
                settings.setStartFreq2(3693);
                settings.setChannelSpacing2(2);
                settings.setPllDivideRatio2(24);
                break;
            case 7:
                settings.setMaxChannel2(12);
                settings.setStartFreq2(3681);
                settings.setChannelSpacing2(2);
                settings.setPllDivideRatio2(24);
                break;
            case 8:
                settings.setMaxChannel2(6);
                settings.setStartFreq2(9168);
                settings.setChannelSpacing2(2);
                settings.setPllDivideRatio2(60);
                break;
            case 9:
                settings.setMaxChannel2(19);
                settings.setStartFreq2(9168);
                settings.setChannelSpacing2(2);
                settings.setPllDivideRatio2(60);
                break;
            case 10:
            case 22:
            case 25:
            case 28:
                settings.setMaxChannel2(10);
                settings.setStartFreq2(3681);
                settings.setChannelSpacing2(2);
                settings.setPllDivideRatio2(24);
                break;
            case 11:
                settings.setMaxChannel2(4);
                settings.setStartFreq2(8651);
                settings.setChannelSpacing2(6);
                settings.setPllDivideRatio2(60);
                break;
            case 12:
                settings.setMaxChannel2(6);
                settings.setStartFreq2(3681);
                settings.setChannelSpacing2(2);
                settings.setPllDivideRatio2(24);
                break;
            case 14:
                settings.setMaxChannel2(1);
                settings.setStartFreq2(3665);
                settings.setChannelSpacing2(2);
                settings.setPllDivideRatio2(24);
                break;
            case 16:
                settings.setMaxChannel2(8);
                settings.setStartFreq2(3677);
                settings.setChannelSpacing2(2);
                settings.setPllDivideRatio2(24);
                break;
            case 17:
                settings.setMaxChannel2(2);
                settings.setStartFreq2(8677);
                settings.setChannelSpacing2(2);
                settings.setPllDivideRatio2(60);
                break;
            case 18:
                settings.setMaxChannel2(11);
                settings.setStartFreq2(3689);
                settings.setChannelSpacing2(2);
                settings.setPllDivideRatio2(24);
                break;
            case 20:
                settings.setMaxChannel2(25);
                settings.setStartFreq2(3661);
                settings.setChannelSpacing2(2);
                settings.setPllDivideRatio2(24);
                break;
            case 21:
                settings.setMaxChannel2(4);
                settings.setStartFreq2(3673);
                settings.setChannelSpacing2(2);
                settings.setPllDivideRatio2(24);
                break;
            case 23:
                settings.setMaxChannel2(17);
                settings.setStartFreq2(9156);
                settings.setChannelSpacing2(2);
                settings.setPllDivideRatio2(60);
                break;
            case 24:
            case 27:
                settings.setMaxChannel2(12);
                settings.setStartFreq2(3689);
                settings.setChannelSpacing2(2);
                settings.setPllDivideRatio2(24);
                break;
            case 26:
                settings.setMaxChannel2(22);
                settings.setStartFreq2(3665);
                settings.setChannelSpacing2(2);
                settings.setPllDivideRatio2(24);
                break;
            case 29:
                settings.setMaxChannel2(3);
                settings.setStartFreq2(8663);
                settings.setChannelSpacing2(6);
                settings.setPllDivideRatio2(60);
                break;
            case 30:
                settings.setMaxChannel2(12);
                settings.setStartFreq2(3661);
                settings.setChannelSpacing2(2);
                settings.setPllDivideRatio2(24);
                break;
            default:
                return -1;
        }

        return 0;
    }

    public int getRegionType(int region) {
        // -1 marks a code outside 0–30.
        int result = -1;
        switch (region) {
            case 0:
            case 2:
            case 4:
            case 5:
            case 6:
            case 7:
            case 10:
            case 12:
            case 14:
            case 16:
            case 18:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
            case 30:
                result = 0;
                break;
            case 1:
            case 11:
            case 13:
            case 15:
            case 17:
            case 19:
            case 29:
                result = 1;
                break;
            case 3:
                result = 3;
                break;
            case 8:
            case 9:
                result = 2;
                break;
            default:
                break;
        }

        return result;
    }

    private ChannelInfo[] sortChannelsByFrequency(ChannelInfo[] entries) {
        if (entries == null) {
            return null;
        }

        Comparator comparator = new Comparator() {
            public int compareFrequency(ChannelInfo c1, ChannelInfo c2) {
                // "N/A" sorts as -1, ahead of every parsed frequency. Any other text must parse as
                // an int, or parseInt throws NumberFormatException.
                int freq1 = (c1.mFrequency.equals("N/A")) ? -1 : Integer.parseInt(c1.mFrequency);
                int freq2 = (c2.mFrequency.equals("N/A")) ? -1 : Integer.parseInt(c2.mFrequency);
                if (freq1 < freq2) {
                    return -1;
                } else if (freq1 == freq2) {
                    return 0;
                } else {
                    return 1;
                }
            }

            @Override
            public int compare(Object lhs, Object rhs) {
                return compareFrequency((ChannelInfo) lhs, (ChannelInfo) rhs);
            }
        };

        // Arrays.asList is backed by entries, so the sort also reorders the caller's array in
        // place. The returned array is a separate copy.
        List<ChannelInfo> list = Arrays.asList(entries);
        Collections.sort(list, comparator);

        return list.toArray(new ChannelInfo[0]);
    }

    private ChannelInfo[] reorderChannels(ChannelInfo[] entries) {
        if (entries == null) {
            return null;
        }

        ChannelInfo[] newEntries = new ChannelInfo[entries.length];
        for (int i = 0; i < settings.getMaxChannel2(); i++) {
            // Applies the stored order: with order {2, 0, 1}, entries A, B, C become C, A, B.
            // Every order value must be below entries.length. Positions from the max channel count
            // upward stay null.
            newEntries[i] = entries[settings.getChannelArrayValue2(i)];
        }

        return newEntries;
    }

    private void shuffleChannels() {
        settings.clearChannelArray2();
        for (int i = 0; i < settings.getMaxChannel2(); i++) {
            // The drawn value is truncated toward zero. If an earlier slot already holds it, the
            // same slot draws again, so the filled slots hold distinct values. The last slots need
            // more draws, because fewer unused values remain.
            int value = (int) (jitter((double) settings.getMaxChannel2()));
            boolean exist = false;
            for (int j = 0; j < i; j++) {
                if (settings.getChannelArrayValue2(j) == value) {
                    exist = true;
                    break;
                }
            }
            if (exist) {
                i--;
            } else {
                settings.setChannelArrayValue2(i, value);
            }
        }
    }

    private void resetChannelOrder() {
        settings.clearChannelArray2();
        // Restores the identity order, slot i to channel i.
        for (int i = 0; i < settings.getMaxChannel2(); i++) {
            settings.setChannelArrayValue2(i, i);
        }
    }

}
