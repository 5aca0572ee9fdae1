package com.jaldetor.lib.rfid.protocol;

import android.os.Handler;
import com.jaldetor.lib.io.IoChannel;
import com.jaldetor.lib.rfid.type.MemValues;
import com.jaldetor.lib.rfid.type.SelectionCriterias;
import com.jaldetor.lib.rfid.type.Settings;
import com.jaldetor.lib.rfid.type.TagInfo;
import com.jaldetor.lib.rfid.util.RfidUtil;
import com.jaldetor.lib.rfid.vendor.chip.impinj.MacCommands;
import com.jaldetor.lib.util.ArrayUtil;
import com.jaldetor.lib.util.ConfigUtil;
import com.jaldetor.lib.util.LogUtil;
import com.jaldetor.lib.remote.codec.SysUtil2;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;

/**
 * Register-level protocol for the reader. Each operation sets a state with setState2, writes MAC
 * or OEM registers, and for reads waits with startResponseThread and parses the result string.
 * Codes used here: -7 for no connection or nothing written, -1 for no result or a failed write, -3
 * for a rejected fujitsu argument, and -101 for a wrong chip type.
 */
public class ProtocolImpinj {

    // State (private)
    private static final int STATE_IDLE = 0;
    private static final int STATE_READY_TO_WRITE_PACKET5_TO_GET_REG_SETTING = 9;
    private static final int STATE_READY_TO_WRITE_PACKET5_TO_SET_REG_SETTING = 10;
    private static final int STATE_READY_TO_WRITE_PACKET5_TO_SEND_COMMAND_TYPE13 = 13;
    private static final int STATE_READY_TO_WRITE_PACKET5_TO_SEND_COMMAND_TYPE14 = 14;
    private static final int STATE_READY_TO_WRITE_PACKET5_TO_SEND_COMMAND_TYPE15 = 15;
    private static final int STATE_READY_TO_INVENTORY = 16;
    /**
     * Fujitsu command states use a separate 1100 range.
     */
    private static final int STATE_READY_TO_CHANGE_WORD_LOCK = 1100;
    private static final int STATE_READY_TO_CHANGE_BLOCK_LOCK = 1101;
    private static final int STATE_READY_TO_READ_BLOCK_LOCK = 1102;
    private static final int STATE_READY_TO_CHANGE_AREA_GROUP_PASSWORD = 1103;
    private static final int STATE_READY_TO_BURST_WRITE = 1104;
    private static final int STATE_READY_TO_BURST_ERASE = 1105;
    private static final int STATE_READY_TO_CHANGE_AREA_READ_LOCK = 1106;
    private static final int STATE_READY_TO_CHANGE_AREA_WRITE_LOCK = 1107;
    private static final int STATE_READY_TO_CHANGE_AREA_WRITE_LOCK_WITHOUT_PASSWORD = 1108;

    // Buffers (private)
    private final Channel channel;
    private final MemValues commandBuffer;

    private final Settings settings;
    private final TagInfo deviceSettings;
    private SelectionCriterias selectionCriterias;

    /**
     * Cleared whenever the tag filter is set to 0 through setSetting(94, ...).
     */
    private final HashSet<String> knownKeys = new HashSet<>();

    private final Object lock = new Object();

    private String buffer;
    private ResponseBuffer analyzer;

    private ImpinjFirmwareUpdater firmwareUpdater;

    // mode (private)
    private int mode;

    // Boolean flags  (private)
    private boolean busy;

    // Objects (private)
    private IoChannel connection;
    private InputStream inputStream;
    private OutputStream outputStream;
    private final MacCommands impinjChip;
    private Handler handler;

    private final EventListener eventDispatcher = new EventListener(this);

    /**
     * Only register 38 returns criteria. Any other ID, or no connection, returns null.
     */
    public SelectionCriterias getRegSelSetting(int nRegisterID) {
        LogUtil.log(3, true, "ProtocolImpinj", "indyGetRegSelSetting");

        if (!isConnected()) return null;

        commandBuffer.clear();
        commandBuffer.setCommandCode(nRegisterID);

        SelectionCriterias selectionCriterias = null;

        if (nRegisterID == 38) {
            selectionCriterias = readSelectionCriterias();
        }

        LogUtil.log(3, true, "ProtocolImpinj", "end indyGetRegSelSetting");

        return selectionCriterias;
    }

    public int getRegSetting(int nRegisterID, int nIndex) {
        LogUtil.log(3, true, "ProtocolImpinj", "indyGetRegSetting");

        if (!isConnected()) return -7;

        setState2(STATE_IDLE);

        commandBuffer.clear();
        commandBuffer.setCommandCode(nRegisterID);

        setState2(STATE_READY_TO_WRITE_PACKET5_TO_GET_REG_SETTING);

        int bytesWrite = 0;

        switch (nRegisterID) {
            case 34:
                bytesWrite = indyReadMacRegister2(0);
                break;

            case 35:
            case 36:
            case 37:

            {
                // Registers 35 to 37 share one read: 2306 is set to 1, then 2307 is read. Register
                // 42 does the same before reading 2309.
                indyWriteMacRegister2(2306, 1);
                bytesWrite = indyReadMacRegister2(2307);
            }
            break;

            case 41:
                bytesWrite = indySoftReset2();
                break;

            case 42:

            {
                indyWriteMacRegister2(2306, 1);
                bytesWrite = indyReadMacRegister2(2309);
            }
            break;

            case 55:
                // Channel table reads take an index of 0..127, written to 1793 before the value
                // register is read. An index outside that range writes nothing, so the method
                // returns -7.
                if (nIndex < 0 || nIndex >= 128) break;

                indyWriteMacRegister2(1793, nIndex);
                bytesWrite = indyReadMacRegister2(1794);
                break;

            case 56:
                if (nIndex < 0 || nIndex >= 128) break;

                indyWriteMacRegister2(1793, nIndex);
                bytesWrite = indyReadMacRegister2(1795);
                break;

            case 57:
                if (nIndex < 0 || nIndex >= 128) break;

                indyWriteMacRegister2(1793, nIndex);
                bytesWrite = indyReadMacRegister2(1796);
                break;

            case 58:
                if (nIndex < 0 || nIndex >= 128) break;

                indyWriteMacRegister2(1793, nIndex);
                bytesWrite = indyReadMacRegister2(1797);
                break;

            case 59:
                if (nIndex < 0 || nIndex >= 128) break;

                indyWriteMacRegister2(1793, nIndex);
                bytesWrite = indyReadMacRegister2(1798);
                break;

            case 60:
                if (nIndex < 0 || nIndex >= 128) break;

                indyWriteMacRegister2(1793, nIndex);
                bytesWrite = indyReadMacRegister2(1799);
                break;
        }
        // Unknown register IDs write nothing and also return -7, the same code as a lost
        // connection.
        if (bytesWrite <= 0) {
            return -7;
        }

        startResponseThread(0L);

        LogUtil.log(3, true, "ProtocolImpinj", "end indyGetRegSetting");

        // -1 means the request was written but the result string was null.
        if (getResultString() == null) {
            return -1;
        }

        int result = ArrayUtil.toInt(getResultString());

        // Reload the settings after a successful soft reset
        if (nRegisterID == 41) {
            if (result == 0) {
                SysUtil2.delay2(1000L);
                loadSettingsFromDevice();
            }
        }

        return result;
    }

    public int setSetting(int nRegisterID, String sValue) {
        LogUtil.log(3, true, "ProtocolImpinj", "indySetSetting");

        if (!isConnected()) return -7;

        commandBuffer.clear();
        commandBuffer.setCommandCode(nRegisterID);

        int bytesWrite = 0;
        // An unparsable sValue is taken as 0. That disables options such as turbo mode, and for 94
        // it also empties knownKeys.
        int nValue = ArrayUtil.toIntOrDefault(sValue, 0);

        switch (nRegisterID) {
            case 80:
                // A value that is not exactly 8 characters is not stored, and the method returns
                // 4. Apart from 95, every ID here only updates settings and returns 0.
                if (sValue.length() == 8) {
                    settings.setBatteryCutOffVoltage(sValue);
                } else {
                    bytesWrite = 4;
                }
                break;
            case 81:
                if (sValue.length() == 8) {
                    settings.setRegionCode(sValue);
                } else {
                    bytesWrite = 4;
                }
                break;
            case 82:
                settings.setDenseReaderMode(nValue);
                break;
            case 83:
                settings.setQueryBasedSessionFlagOption(nValue);
                break;
            case 84:
                settings.setBatteryVoltageMonitoring(nValue);
                break;
            case 85:
                settings.setDemodTimeout(nValue);
                break;
            case 86:
                settings.setIndicatorOption(nValue);
                break;
            case 87:
                settings.setQuietMode(nValue);
                break;
            case 88:
                // Only "1" or "0" changes the flag. Any other string leaves it unchanged and still
                // returns 0.
                if (sValue.equals("1")) {
                    settings.setAgcCorrelation(true);
                } else if (sValue.equals("0")) {
                    settings.setAgcCorrelation(false);
                }
                break;
            case 89:
                settings.setVariableRfAttenuation(nValue);
                break;
            case 90:
                settings.setTurboMode(nValue);

                int nLinkType = settings.getLinkType();

                if (nValue != 0) {
                    // Turbo mode is mirrored into bit 0x20 of the link type, and all other bits
                    // are kept. For example, link type 0x03 becomes 0x23 when enabled and returns
                    // to 0x03 when disabled.
                    nLinkType |= 0x20;
                } else {
                    nLinkType &= ~0x20;
                }

                settings.setLinkType(nLinkType);
                break;

            case 91:
                settings.setQueryCycleTimeout(nValue);
                break;
            case 92:
                settings.setDefaultOemCmdTimeout(nValue);
                break;
            case 93:
                settings.setFhLbtCw(nValue);
                break;
            case 94:
                if (nValue == 0) {
                    knownKeys.clear();
                }
                settings.setTagFilter(nValue);
                break;
            case 95:
                settings.setLongSoftwareVersion(nValue);

                setState2(STATE_READY_TO_WRITE_PACKET5_TO_SET_REG_SETTING);

                if (nValue != 0) {
                    // Nonzero writes 0xFFFF to register 1792 and zero writes 0x0001; a failed
                    // write makes the method return -7.
                    if (indyWriteMacRegister2(1792, 0xFFFF) <= 0) {
                        bytesWrite = -7;
                    }
                } else {
                    if (indyWriteMacRegister2(1792, 0x0001) <= 0) {
                        bytesWrite = -7;
                    }
                }
                setState2(STATE_IDLE);
                break;
        }

        return bytesWrite;
    }

    /**
     * Reads registers 30 to 33 and 45 to 52 and returns the raw result string instead of an int.
     */
    public String getRegSettingString(int nRegisterID) {
        LogUtil.log(3, true, "ProtocolImpinj", "indyGetRegSettingInternal");

        if (!isConnected()) return null;

        setState2(STATE_READY_TO_WRITE_PACKET5_TO_GET_REG_SETTING);

        int bytesWrite = 0;

        switch (nRegisterID) {
            case 30:
                bytesWrite = indyReadMacRegister2(2050);
                break;
            case 31:
                bytesWrite = indyReadMacRegister2(2051);
                break;
            case 32:
                bytesWrite = indyReadMacRegister2(2049);
                break;
            case 33:
                bytesWrite = indyReadMacRegister2(2052);
                break;
            case 45:
                bytesWrite = indyReadMacRegister2(2053);
                break;
            case 46:
                bytesWrite = indyReadMacRegister2(2054);
                break;
            case 47:
                bytesWrite = indyReadMacRegister2(2055);
                break;
            case 48:
                bytesWrite = indyReadMacRegister2(2056);
                break;
            case 49:
                bytesWrite = indyReadMacRegister2(2057);
                break;
            case 50:
                bytesWrite = indyReadMacRegister2(2058);
                break;
            case 51:
                bytesWrite = indyReadMacRegister2(2059);
                break;
            case 52:
                bytesWrite = indyReadMacRegister2(2060);
                break;
        }
        // Unknown register IDs write nothing and yield null, the same as a lost connection.
        if (bytesWrite <= 0) return null;

        startResponseThread(0L);

        LogUtil.log(3, true, "ProtocolImpinj", "end indyGetRegSetting");

        if (getResultString() == null) {
            return null;
        }

        return getResultString();
    }

    public int sendCommandType13(byte[] command) {
        setState2(STATE_READY_TO_WRITE_PACKET5_TO_SEND_COMMAND_TYPE13);

        if (writePacket5(command) <= 0) return -1;

        startResponseThread(0L);

        if (getResultString() == null) {
            return -1;
        }

        return ArrayUtil.toInt(getResultString());
    }

    public int sendCommandType14(byte[] command) {
        long timeOut = 400L;

        // Unlike types 13 and 15, this pauses 20 ms before writing and gives startResponseThread a
        // 400 ms timeout instead of 0.
        SysUtil2.delay2(20L);

        setState2(STATE_READY_TO_WRITE_PACKET5_TO_SEND_COMMAND_TYPE14);

        if (writePacket5(command) <= 0) return -1;

        startResponseThread(timeOut);

        if (getResultString() == null) return -1;

        return ArrayUtil.toInt(getResultString());
    }

    public int sendCommandType15(byte[] command) {
        setState2(STATE_READY_TO_WRITE_PACKET5_TO_SEND_COMMAND_TYPE15);

        if (writePacket5(command) <= 0) return -1;

        startResponseThread(0L);

        if (getResultString() == null) {
            return -1;
        }

        return ArrayUtil.toInt(getResultString());
    }

    private int sendCommandWithValue(short command, int value) {
        // State 12 has no named constant among those above.
        setState2(12);

        if (indyWriteOemRegister2(command, value) <= 0) return -1;

        startResponseThread(0L);

        if (getResultString() == null) {
            return -1;
        }

        return ArrayUtil.toInt(getResultString());
    }

    public int setOemSetting(int nRegisterID, String sValue) {
        LogUtil.log(3, true, "ProtocolImpinj", "indySetOemSetting");

        if (!isConnected()) return -7;

        commandBuffer.clear();
        commandBuffer.setCommandCode(nRegisterID);

        int bytesWrite = 0;

        int nValue = ArrayUtil.toIntOrDefault(sValue, 0);

        switch (nRegisterID) {
            case 70:
                settings.setLinkProfile(nValue);
                LogUtil.log(3, true, "ProtocolImpinj", "mSettings.setLinkProfile = " + nValue);
                bytesWrite = setLinkProfile();
                break;
            case 71:
                settings.setGlobalBand(nValue);
                LogUtil.log(3, true, "ProtocolImpinj", "mSettings.nGlobalBand = " + nValue);
                bytesWrite = writeOemChannelEntry();
                break;
            case 72:
                settings.setBaudrate(nValue);
                LogUtil.log(3, true, "ProtocolImpinj", "mSettings.setBaudrate = " + nValue);
                bytesWrite = setBaudrate();
                break;
            case 74:
                // A chip type other than 1 returns -101 before the DRM flag is stored in settings.
                if (settings.getChipType() != 1) {
                    return -101;
                }

                settings.setDrmModeEnabled(nValue != 0);

                LogUtil.log(1, true, "ProtocolImpinj", "mSettings.setDrmModeEnabled = " + nValue);
                bytesWrite = setDrmMode();
                break;
            case 75:
                bytesWrite = sendCommandWithValue((short) 135, nValue);
                break;
            case 76:
                bytesWrite = sendCommandWithValue((short) 136, nValue);
                break;
        }

        // Soft reset after a successful link profile or baudrate change
        if (bytesWrite == 0) {
            // Unknown register IDs also leave bytesWrite at 0 but trigger no reset. For 72, the
            // baud rate override is stored before the reset is issued.
            if (nRegisterID == 70) {
                getRegSetting(41, 0);
            } else if (nRegisterID == 72) {
                ConfigUtil.setRfidSerialPortBaudrateOverride(nValue);
                getRegSetting(41, 0);
            }
        }

        return bytesWrite;
    }

    public int setRegSelSetting(int nRegisterID, SelectionCriterias selectionCriteria) {
        LogUtil.log(3, true, "ProtocolImpinj", "indySetRegSelSetting()");

        if (!isConnected()) return -7;

        setState2(STATE_IDLE);

        commandBuffer.clear();
        commandBuffer.setCommandCode(nRegisterID);

        int bytesWrite = 0;

        setState2(STATE_READY_TO_WRITE_PACKET5_TO_SET_REG_SETTING);

        // Only register 39 is handled; any other ID writes nothing and returns -1.
        switch (nRegisterID) {
            case 39: {
                // Copy user settings to internal settings
                this.copySelectionCriterias(selectionCriteria);
                bytesWrite = setSelectionMask2();
            }
        }

        setState2(STATE_IDLE);

        if (bytesWrite > 0) return 0;
        else return -1;
    }

    public int setRegSetting(int nRegisterID, int nIndex, String sPresetId, String sChannel, String sPowerLevel, String sAgcGain) {
        LogUtil.log(3, true, "ProtocolImpinj", "indySetRegSetting()");

        if (!isConnected()) return -7;

        setState2(STATE_IDLE);

        commandBuffer.clear();
        commandBuffer.setCommandCode(nRegisterID);

        int bytesWrite = 0;
        int nPresetID = ArrayUtil.toIntOrDefault(sPresetId, 0);

        setState2(STATE_READY_TO_WRITE_PACKET5_TO_SET_REG_SETTING);

        switch (nRegisterID) {
            case 35: {
                // These saved values are what setSimpleInventory restores when simple inventory is
                // disabled.
                settings.setUserQ(nPresetID);

                int nSession = ArrayUtil.toIntOrDefault(sChannel, 0);
                settings.setUserSession(nSession);

                int nTarget = ArrayUtil.toIntOrDefault(sPowerLevel, 0);
                settings.setUserTarget(nTarget);

                bytesWrite = setQvalue2(sPresetId, sChannel, sPowerLevel);
            }
            break;
            case 40: {
                makeSelectCondition2(nPresetID,
                        sChannel,
                        ArrayUtil.toInt(sPowerLevel),
                        ArrayUtil.toInt(sAgcGain));

                bytesWrite = writeSelectCondition2();
            }
            break;

            case 42: {
                settings.setSearchFlags(nPresetID);
                bytesWrite = configureSearchFlags();
            }
            break;

            case 43: {
                if (sPresetId.equals("1")) {
                    settings.setAgcCorrelateEnabled(true);
                } else if (sPresetId.equals("0")) {
                    settings.setAgcCorrelateEnabled(false);
                }

                bytesWrite = writeMacChannelEntries(2, true);

                // A result of 0 from writeMacChannelEntries is mapped to 1 so the method reports
                // success (0). A negative result still yields -1.
                if (bytesWrite == 0) bytesWrite = 1;
            }
            break;

            case 44: {
                settings.setAntennaPercent(nPresetID);

                bytesWrite = writeMacChannelEntries(2, true);

                if (bytesWrite == 0) bytesWrite = 1;
            }
            break;

            case 55: {
                // A missing or unparsable sChannel counts as one channel.
                int nNumChannels = ArrayUtil.toIntOrDefault(sChannel, 1);

                // For example, nIndex 120 with 8 channels covers 120..127 and is accepted, but 9
                // channels would reach 128 and nothing is written. Only the last write's result
                // decides the return value.
                if (nIndex >= 0 && nIndex < 128 && nNumChannels > 0 && nIndex + nNumChannels <= 128) {
                    for (int i = 0; i < nNumChannels; i++) {
                        indyWriteMacRegister2(1793, nIndex + i);
                        bytesWrite = indyWriteMacRegister2(1794, nPresetID);
                    }
                }
            }
            break;
            case 56: {
                int nNumChannels = ArrayUtil.toIntOrDefault(sChannel, 1);

                if (nIndex >= 0 && nIndex < 128 && nNumChannels > 0 && nIndex + nNumChannels <= 128) {
                    for (int i = 0; i < nNumChannels; i++) {
                        indyWriteMacRegister2(1793, nIndex + i);
                        bytesWrite = indyWriteMacRegister2(1795, nPresetID);
                    }
                }
            }
            break;

            case 57: {
                int nNumChannels = ArrayUtil.toIntOrDefault(sChannel, 1);

                if (nIndex >= 0 && nIndex < 128 && nNumChannels > 0 && nIndex + nNumChannels <= 128) {
                    for (int i = 0; i < nNumChannels; i++) {
                        indyWriteMacRegister2(1793, nIndex + i);
                        bytesWrite = indyWriteMacRegister2(1796, nPresetID);
                    }
                }
            }
            break;

            case 58: {
                int nNumChannels = ArrayUtil.toIntOrDefault(sChannel, 1);

                if (nIndex >= 0 && nIndex < 128 && nNumChannels > 0 && nIndex + nNumChannels <= 128) {
                    // The channel option is stored in settings only when the range check passes.
                    settings.setChannelOption(nPresetID);
                    for (int i = 0; i < nNumChannels; i++) {
                        indyWriteMacRegister2(1793, nIndex + i);
                        bytesWrite = indyWriteMacRegister2(1797, nPresetID);
                    }
                }
            }
            break;

            case 59: {
                int nNumChannels = ArrayUtil.toIntOrDefault(sChannel, 1);

                if (nIndex >= 0 && nIndex < 128 && nNumChannels > 0 && nIndex + nNumChannels <= 128) {
                    settings.setChannelProfile(nPresetID);
                    for (int i = 0; i < nNumChannels; i++) {
                        indyWriteMacRegister2(1793, nIndex + i);
                        bytesWrite = indyWriteMacRegister2(1798, nPresetID);
                    }
                }
            }
            break;

            case 60: {
                int nNumChannels = ArrayUtil.toIntOrDefault(sChannel, 1);

                if (nIndex >= 0 && nIndex < 128 && nNumChannels > 0 && nIndex + nNumChannels <= 128) {
                    for (int i = 0; i < nNumChannels; i++) {
                        indyWriteMacRegister2(1793, nIndex + i);
                        bytesWrite = indyWriteMacRegister2(1799, nPresetID);
                    }
                }
            }
            break;
        }

        setState2(STATE_IDLE);

        if (bytesWrite > 0) return 0;
        else return -1;
    }

    public int startInventory2() {
        // AGC correlation is turned off and the MAC channel entries are rewritten before the
        // channel table below is built.
        setRegSetting(43, 0, Integer.toString(0), null, null, "0");

        resetChannelOrder();

        int nPacketHeader;
        int nLinkProfile = settings.getProfileType();
        if (nLinkProfile == 1) {
            nPacketHeader = 336003840;
        } else {
            nPacketHeader = 336003328;
        }

        int i;
        if (nLinkProfile == 5) {
            for (i = 0; i < settings.getChannelCount(); i++) {
                // Each entry's index goes to 3073 before 3075 and 3076 are written, and 3074 is
                // set to 1 last. All three profile branches keep this order.
                indyWriteMacRegister2(3073, i);
                if (i < 10) {
                    // Precedence makes this (start + spacing * channelIndex) | (queryFlags << 16).
                    // For example, start 100, spacing 2, index 3 and flags 1 give 106 | 0x10000 =
                    // 0x1006A. The frequency sum must stay below 0x10000 or it overlaps the flag
                    // bits.
                    indyWriteMacRegister2(3075, settings.getStartFrequency() + settings.getChannelSpacing() * settings.getChannelIndex() | settings.getQueryFlags() << 16);
                } else {
                    // From entry 10 on, profile 5 switches to a fixed base of 3661 with the
                    // channel index offset by 10.
                    indyWriteMacRegister2(3075, 3661 + settings.getChannelSpacing() * (settings.getChannelIndex() - 10) | settings.getQueryFlags() << 16);
                }
                indyWriteMacRegister2(3076, nPacketHeader);
                indyWriteMacRegister2(3074, 1);
            }
        } else if (nLinkProfile == 8 || nLinkProfile == 9) {
            for (i = 0; i < settings.getChannelCount(); i++) {
                indyWriteMacRegister2(3073, i);
                // Profiles 8 and 9 use fixed values for entries 0 to 2, with entry 0 taking the
                // start frequency without any spacing term. From entry 3 on, the base is 9204 with
                // the index offset by 3.
                if (i == 0) {
                    indyWriteMacRegister2(3075, settings.getStartFrequency() | settings.getQueryFlags() << 16);
                } else if (i == 1) {
                    indyWriteMacRegister2(3075, 0x23dc | settings.getQueryFlags() << 16);
                } else if (i == 2) {
                    indyWriteMacRegister2(3075, 0x23e8 | settings.getQueryFlags() << 16);
                } else {
                    indyWriteMacRegister2(3075, 9204 + settings.getChannelSpacing() * (settings.getChannelIndex() - 3) | settings.getQueryFlags() << 16);
                }
                indyWriteMacRegister2(3076, nPacketHeader);
                indyWriteMacRegister2(3074, 1);
            }
        } else {
            for (i = 0; i < settings.getChannelCount(); i++) {
                indyWriteMacRegister2(3073, i);
                indyWriteMacRegister2(3075, settings.getStartFrequency() + settings.getChannelSpacing() * settings.getChannelIndex() | settings.getQueryFlags() << 16);
                indyWriteMacRegister2(3076, nPacketHeader);
                indyWriteMacRegister2(3074, 1);
            }
        }

        indyWriteMacRegister2(276, settings.getRoundPause());

        // The antenna mask must have an enabled bit before inventory starts, or this call does not
        // return.
        int nCurrentAntenna = nextEnabledAntenna();
        indyWriteMacRegister2(275, nCurrentAntenna);

        indyWriteMacRegister2(269, 0);
        indyWriteMacRegister2(270, 0);
        indyWriteMacRegister2(256, 12);
        indyWriteMacRegister2(257, 0);

        setRfEnabled(true);

        setState2(STATE_READY_TO_INVENTORY);

        // Always returns 0; none of the register writes above are checked.
        return 0;
    }

    public int stopInventory() {
        setRfEnabled(false);
        // Registers 269 and 270 are cleared after RF is turned off, the same values
        // startInventory2 writes before turning it on.
        indyWriteMacRegister2(269, 0);
        indyWriteMacRegister2(270, 0);
        setState2(STATE_IDLE);
        return 0;
    }

    // Returns the first antenna whose bit is set in the antenna mask
    private int nextEnabledAntenna() {
        // Starting at -1 makes antenna 0 the first candidate. The result is therefore always the
        // lowest enabled index, never a rotation from an earlier call.
        int nCurrentAntenna = -1;

        // The loop ends only when a bit below getAntennaCount() is set in getAntennaMask(). With
        // no such bit it never returns, and with a count of 0 or less only bit 0 is tested.
        while (true) {
            nCurrentAntenna++;
            if (nCurrentAntenna >= settings.getAntennaCount()) {
                nCurrentAntenna = 0;
            }

            if ((settings.getAntennaMask() & 1 << nCurrentAntenna) != 0) {
                break;
            }
        }

        return nCurrentAntenna;
    }

    private void setRfEnabled(boolean enabled) {
        if (enabled == true) {
            indyWriteMacRegister2(0xF000, 0x0017);
        } else {
            indyWriteMacRegister2(0xF000, 0x0018);
        }
    }

    // Set simple inventory settings
    public int setSimpleInventory(int bEnable) {
        LogUtil.log(3, true, "ProtocolImpinj", "indySetSimpleInventory");

        if (!isConnected()) return -7;

        // Enable simple inventory
        if (bEnable == 1) {
            setState2(STATE_READY_TO_WRITE_PACKET5_TO_SET_REG_SETTING);

            // setQvalue2 is called directly, not through setRegSetting(35, ...), so the saved user
            // Q, session and target survive for the restore below.
            setQvalue2("0", "0", "0");
            setState2(STATE_IDLE);

            // This stores search flags 1 in settings, replacing the earlier value, and sets
            // STATE_IDLE on its own.
            setRegSetting(42, 0, Integer.toString(1), null, null, "0");

            setState2(STATE_READY_TO_WRITE_PACKET5_TO_SET_REG_SETTING);

            configureSearchFlagsDefault();

            setState2(STATE_IDLE);
        }
        // Disable simple inventory
        else {
            // Any bEnable other than 1 disables simple inventory, not only 0.
            setState2(STATE_READY_TO_WRITE_PACKET5_TO_SET_REG_SETTING);

            setQvalue2(Integer.toString(settings.getUserQ()), Integer.toString(settings.getUserSession()), Integer.toString(settings.getUserTarget()));

            setState2(STATE_READY_TO_WRITE_PACKET5_TO_SET_REG_SETTING);

            configureSearchFlags();

            setState2(STATE_IDLE);
        }

        return 0;
    }

    public int setContinuousCarrier(boolean enable) {
        LogUtil.log(3, true, "ProtocolImpinj", "indyRfmicronEnableContinuousCarrier");

        int nValue = 0;

        if (enable == true) {
            nValue = 0x300;
        }

        // Only this single write result is checked; 0x300 enables the carrier and 0 disables it.
        if (indyWriteMacRegister2(0xA1A, nValue) <= 0) {
            return -1;
        }

        return 0;
    }

    public int fujitsuChangeWordLock(int nByteAddress, String sPassword, String sDataInput) {
        LogUtil.log(3, true, "ProtocolImpinj", "indyFujitsuChangeWordLock");

        int nError = -3;

        if (nByteAddress < 0 || nByteAddress % 2 != 0) return nError;      // Check Data Alignment is WORD

        // The password here is a single hex digit, so nDataPassword is 0..15; for example, "A"
        // gives 10.
        if (sPassword == null || sPassword.length() != 1) return nError;

        if (!RfidUtil.isValidPassword(sDataInput)) return nError;

        int nDataPassword;

        try {
            nDataPassword = Integer.valueOf(sPassword, 16);
        } catch (Exception e) {
            return nError;
        }

        // channel.reset() and commandBuffer.clear() come after all argument checks, so a rejected
        // call leaves the channel and buffer untouched.
        setState2(STATE_READY_TO_CHANGE_WORD_LOCK);

        channel.reset();
        commandBuffer.clear();

        commandBuffer.setCommandCode(0x6E);

        int nDataInput = RfidUtil.makePasswordValue2(sDataInput);

        // perform fujitsu change word lock
        indyWriteMacRegister2(0xA1A, 0xE001);
        indyWriteMacRegister2(0xA02, 0x3);
        indyWriteMacRegister2(0xA03, nByteAddress);    // set address
        indyWriteMacRegister2(0xA09, nDataPassword);
        indyWriteMacRegister2(0xA0A, nDataInput);
        // As in every fujitsu method, 0xF000 = 0x2F is written last, after the subcommand in 0xA1A
        // and its parameters. The method returns 0 without checking any write or waiting for a
        // response.
        indyWriteMacRegister2(0xF000, 0x0000002F);

        return 0;
    }

    public int fujitsuChangeBlockLock(int nBlockAddress, String sPassword, String sPassword2, String sDataInput) {
        LogUtil.log(3, true, "ProtocolImpinj", "indyFujitsuChangeBlockLock");

        int nError = -3;

        // check block index
        if (nBlockAddress < 0 || nBlockAddress > 15) return nError;

        if (sPassword == null || sPassword.length() != 4) return nError;

        if (sPassword2 == null || sPassword2.length() != 4) return nError;

        // check password validation
        if (!RfidUtil.isValidPassword(sDataInput)) return nError;

        int nDataPassword;

        try {
            // The two 4-digit halves form 8 hex digits, which can exceed Integer.MAX_VALUE, so
            // they are parsed as a long and narrowed. The cast keeps the bit pattern: "FFFF" +
            // "FFFF" becomes 0xFFFFFFFF, which is -1 as an int.
            nDataPassword = (int) Long.parseLong(sPassword + sPassword2, 16);
        } catch (Exception e) {
            return nError;
        }

        setState2(STATE_READY_TO_CHANGE_BLOCK_LOCK);

        channel.reset();
        commandBuffer.clear();

        commandBuffer.setCommandCode(0x6F);

        int nDataInput = RfidUtil.makePasswordValue2(sDataInput);

        // perform fujitsu change block lock
        indyWriteMacRegister2(0xA1A, 0xE002);
        indyWriteMacRegister2(0xA03, nBlockAddress);       // set block address
        indyWriteMacRegister2(0xA09, nDataPassword);
        indyWriteMacRegister2(0xA0A, nDataInput);
        indyWriteMacRegister2(0xF000, 0x0000002F);

        return 0;
    }

    public int fujitsuReadBlockLock(int nBlockAddress) {
        LogUtil.log(3, true, "ProtocolImpinj", "indyFujitsuReadBlockLock");

        int nError = -3;

        // check block index
        if (nBlockAddress < 0 || nBlockAddress > 15) return nError;

        setState2(STATE_READY_TO_READ_BLOCK_LOCK);

        channel.reset();
        commandBuffer.clear();

        commandBuffer.setCommandCode(0x70);

        // perform fujitsu reading block lock
        indyWriteMacRegister2(0xA1A, 0xE003);
        indyWriteMacRegister2(0xA03, nBlockAddress);       // set block address
        indyWriteMacRegister2(0xF000, 0x0000002F);

        return 0;
    }

    public int fujitsuChangeAreaGroupPassword(int nAreaGroup, String sPassword, String sDataInput) {
        LogUtil.log(3, true, "ProtocolImpinj", "indyFujitsuChangeAreaGroupPassword");

        int nError = -3;

        // check area group
        if (nAreaGroup < 0 || nAreaGroup > 15) return nError;

        // check password validation
        if (!RfidUtil.isValidPassword(sPassword)) return nError;

        if (!RfidUtil.isValidPassword(sDataInput)) return nError;

        setState2(STATE_READY_TO_CHANGE_AREA_GROUP_PASSWORD);

        channel.reset();
        commandBuffer.clear();

        commandBuffer.setCommandCode(0x71);

        int nDataPassword = RfidUtil.makePasswordValue2(sPassword);
        int nDataInput = RfidUtil.makePasswordValue2(sDataInput);

        // perform fujitsu change area group password
        indyWriteMacRegister2(0xA1A, 0xE004);
        indyWriteMacRegister2(0xA03, nAreaGroup);  // set group address
        indyWriteMacRegister2(0xA09, nDataPassword);
        indyWriteMacRegister2(0xA0A, nDataInput);
        indyWriteMacRegister2(0xF000, 0x0000002F);

        return 0;
    }

    public int fujitsuBurstWrite(int nAreaGroup, int nWordAddress, String sData) {
        LogUtil.log(3, true, "ProtocolImpinj", "indyFujitsuBurstWrite");

        int nError = -3;

        // check area group
        if (nAreaGroup > 3 || nAreaGroup < 1) return nError;

        // check word address
        if (nWordAddress < 0 || nWordAddress % 2 != 0) return nError;

        int nSizeOfData = sData.length();

        if (nSizeOfData % 8 != 0) return nError;

        // Four characters make one word, and the length must be a multiple of eight, so nWordCount
        // is always even. For example, 16 characters give 4 words, and an empty string gives 0
        // words. A null sData throws NullPointerException at length().
        int nWordCount = nSizeOfData / 4;

        setState2(STATE_READY_TO_BURST_WRITE);

        channel.reset();
        commandBuffer.clear();

        commandBuffer.setCommandCode(0x72);

        int nCount;

        // perform fujitsu burst write
        indyWriteMacRegister2(0xA1A, 0xE005);
        indyWriteMacRegister2(0xA02, nAreaGroup);      // set area group
        indyWriteMacRegister2(0xA03, nWordAddress);      // set address
        indyWriteMacRegister2(0xA04, nWordCount);      // set word Count

        char[] chBuffer = sData.toCharArray();

        int[] aBuffer = new int[100];
        ArrayUtil.charsToInts(aBuffer, chBuffer);

        // Word n goes to register 0xA09 + n, built from aBuffer[2n] shifted left 16 and OR-ed with
        // aBuffer[2n+1]. Indices read stop at 2 * nWordCount - 1, which fits the 100-entry buffer
        // only while nWordCount is 50 or less (sData of at most 200 characters).
        for (nCount = 0; nCount < nWordCount; nCount++) {
            indyWriteMacRegister2(0xA09 + nCount, aBuffer[nCount * 2] << 16 | aBuffer[nCount * 2 + 1]);        // set data info
        }

        indyWriteMacRegister2(0xF000, 0x0000002F);

        return 0;
    }

    public int fujitsuBurstErase(int nAreaGroup, int nWordAddress, int nWordCount) {
        LogUtil.log(3, true, "ProtocolImpinj", "indyFujitsuBurstErase");

        int nError = -3;

        // Check Areagroup 0 is invalid
        if (nAreaGroup < 1 || nAreaGroup > 3) return nError;

        // Check word address
        if (nWordAddress < 0 || nWordAddress % 2 != 0) return nError;

        // Check word count
        if (nWordCount < 0 || nWordCount > 255 || nWordCount % 2 != 0) return nError;

        // Since 255 fails the even test, the largest accepted count is 254; a count of 0 passes.
        setState2(STATE_READY_TO_BURST_ERASE);

        channel.reset();
        commandBuffer.clear();

        commandBuffer.setCommandCode(0x73);

        // perform fujitsu burst erase area
        indyWriteMacRegister2(0xA1A, 0xE006);
        indyWriteMacRegister2(0xA02, nAreaGroup);      // set group address
        indyWriteMacRegister2(0xA03, nWordAddress);        // set address
        indyWriteMacRegister2(0xA04, nWordCount);        // data Count
        indyWriteMacRegister2(0xF000, 0x0000002F);

        return 0;
    }

    public int fujitsuAreaReadLock(int nAreaGroup, String sPassword, String sPassword2, String sDataInput) {
        LogUtil.log(3, true, "ProtocolImpinj", "indyFujitsuAreaReadLock");

        int nError = -3;

        // check area group
        if (nAreaGroup < 0 || nAreaGroup > 15) return nError;

        // Check lock password
        if (sPassword == null || sPassword.length() != 4) return nError;

        if (sPassword2 == null || sPassword2.length() != 4) return nError;

        if (!RfidUtil.isValidPassword(sDataInput)) return nError;

        int nDataPassword;

        try {
            // Same long parse and narrowing as the block lock, so eight-digit passwords above
            // 0x7FFFFFFF are accepted.
            nDataPassword = (int) Long.parseLong(sPassword + sPassword2, 16);
        } catch (Exception e) {
            return nError;
        }

        setState2(STATE_READY_TO_CHANGE_AREA_READ_LOCK);

        channel.reset();
        commandBuffer.clear();

        commandBuffer.setCommandCode(0x74);

        int nDataInput = RfidUtil.makePasswordValue2(sDataInput);

        // perform fujitsu area read lock
        indyWriteMacRegister2(0xA1A, 0xE007);
        indyWriteMacRegister2(0xA03, nAreaGroup); // set group address
        indyWriteMacRegister2(0xA09, nDataPassword);
        indyWriteMacRegister2(0xA0A, nDataInput);
        indyWriteMacRegister2(0xF000, 0x0000002F);

        return 0;
    }

    public int fujitsuAreaWriteLock(int nAreaGroup, String sPassword, String sPassword2, String sDataInput) {
        LogUtil.log(3, true, "ProtocolImpinj", "indyFujitsuAreaWriteLock");

        int nError = -3;

        // check area group
        if (nAreaGroup < 0 || nAreaGroup > 15) return nError;

        // Check lock password
        if (sPassword == null || sPassword.length() != 4) return nError;

        if (sPassword2 == null || sPassword2.length() != 4) return nError;

        if (!RfidUtil.isValidPassword(sDataInput)) return nError;

        int nDataPassword;

        try {
            // Same long parse and narrowing as the block lock.
            nDataPassword = (int) Long.parseLong(sPassword + sPassword2, 16);
        } catch (Exception e) {
            return nError;
        }

        setState2(STATE_READY_TO_CHANGE_AREA_WRITE_LOCK);

        channel.reset();
        commandBuffer.clear();

        commandBuffer.setCommandCode(0x75);

        int nDataInput = RfidUtil.makePasswordValue2(sDataInput);

        // perform fujitsu area write lock
        indyWriteMacRegister2(0xA1A, 0xE008);
        indyWriteMacRegister2(0xA03, nAreaGroup);  // set group address
        indyWriteMacRegister2(0xA09, nDataPassword);
        indyWriteMacRegister2(0xA0A, nDataInput);
        indyWriteMacRegister2(0xF000, 0x0000002F);

        return 0;
    }

    /**
     * The password is exactly four hex digits. Unlike the other area locks, no data input is sent,
     * and 0xA0A is not written.
     */
    public int fujitsuAreaWriteLockWithoutPassword(int nAreaGroup, String sPassword) {
        LogUtil.log(3, true, "ProtocolImpinj", "indyFujitsuAreaWriteLockWithoutPassword");

        int nError = -3;

        // check area group
        if (nAreaGroup < 0 || nAreaGroup > 15) return nError;

        if (sPassword == null || sPassword.length() != 4) return nError;

        int nDataPassword;

        try {
            // Four hex digits through Integer.valueOf give 0..0xFFFF, so no long parse is needed
            // here.
            nDataPassword = Integer.valueOf(sPassword, 16);
        } catch (Exception e) {
            return nError;
        }

        setState2(STATE_READY_TO_CHANGE_AREA_WRITE_LOCK_WITHOUT_PASSWORD);

        channel.reset();
        commandBuffer.clear();

        commandBuffer.setCommandCode(0x76);

        // perform fujitsu area write lock without password
        indyWriteMacRegister2(0xA1A, 0xE009);
        indyWriteMacRegister2(0xA03, nAreaGroup);  // set group address
        indyWriteMacRegister2(0xA09, nDataPassword);
        indyWriteMacRegister2(0xF000, 0x0000002F);

        return 0;
    }

}
