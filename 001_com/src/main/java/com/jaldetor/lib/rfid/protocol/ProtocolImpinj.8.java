package com.jaldetor.lib.rfid.protocol;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import com.jaldetor.lib.rfid.type.DeviceSettings;
import com.jaldetor.lib.rfid.type.MemValues;
import com.jaldetor.lib.rfid.type.SelectionCriterias;
import com.jaldetor.lib.rfid.type.Settings;
import com.jaldetor.lib.rfid.vendor.chip.impinj.MacCommands;
import com.jaldetor.lib.util.DeviceUtil;
import com.jaldetor.lib.util.LogUtil;
import com.jaldetor.lib.remote.codec.SysUtil2;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.HashSet;

/**
 * Issues register-level measurements and settings commands to the reader and owns the threads that
 * wait for each command to finish.
 */
public class ProtocolImpinj {

    private Handler mHandler;
    private final HashSet<String> mKnownKeys = new HashSet<String>();

    private final Object mLock = new Object();

    private final MacCommands mImpinjChip;
    private final MemValues mCommandBuffer;
    private final Settings mSettings;
    private final Channel mChannel;

    private final DeviceSettings mDeviceSettings;
    private boolean x;

    private SerialReadThread mSerialReadThread;
    private IndyResponseThread mResponseThread;
    private String mResultString;

    private SelectionCriterias mStrGen2FilterData;

    public int getFlagState() {
        return mSettings.isFlagEnabled() ? 1 : 0;
    }

    public int setFlagState(int state) {
        mSettings.setFlagEnabled(state != 1);
        return 0;
    }

    /**
     * Measures one ADC value per antenna port, 1 to 8 ports. Returns null for an unknown adcType,
     * readingTimes <= 0 or a port count outside 1..8.
     */
    public int[] indyGetAntennaRelevantAdcValues(int adcType, int readingTimes, int numberOfAntennaPorts) {
        LogUtil.log(3, true, "ProtocolImpinj",
                new StringBuilder("indyGetAntennaRelevantAdcValues() adcType=").append(adcType).append(" readingTimes=")
                .append(readingTimes).append(" numberOfAntennaPorts=").append(numberOfAntennaPorts).toString());
        int controlFlags;
        int resultRegister;
        switch (adcType) {
            case 0:
                controlFlags = 65536;
                resultRegister = 2896;
                break;
            case 1:
                controlFlags = 131072;
                resultRegister = 2897;
                break;
            case 2:
                controlFlags = 262144;
                resultRegister = 2898;
                break;
            default:
                LogUtil.log(0, true, "ProtocolImpinj",
                        new StringBuilder("Not supported adc type(").append(adcType).append(")!").toString());
                return null;
        }
        if (readingTimes <= 0) {
            LogUtil.log(0, true, "ProtocolImpinj",
                    new StringBuilder("Invalid readingTimes(").append(readingTimes).append(")!").toString());
            return null;
        }
        // Only the low 7 bits of readingTimes are used, so 200 becomes 72 and any multiple of 128
        // becomes 0.
        int times = readingTimes & 0x7f;
        if (numberOfAntennaPorts > 0 && numberOfAntennaPorts <= 8) {
            int[] values = new int[numberOfAntennaPorts];
            for (int port = 0; port < numberOfAntennaPorts; port++) {
                // select the antenna port and its dwell time
                writeRegister(275, port);
                writeRegister(276, mSettings.getDwellTime() * 10);
                // The busy state must be set before startResponseThread, because the wait is
                // skipped entirely when the state is already 0.
                setState(18);
                mCommandBuffer.clear();
                mChannel.clear();
                writeRegister(61440, 23);
                startResponseThread(0L);
                // configure and start the measurement
                controlFlags |= times << 1;
                // Bits 1..7 hold the reading count and a single high bit selects the ADC. For
                // adcType 1 with 10 readings this writes 131072 | 20 = 131092. Re-ORing on later
                // ports is harmless because times never changes.
                writeRegister(257, controlFlags);
                writeRegister(256, 11);
                setState(18);
                mCommandBuffer.clear();
                mChannel.clear();
                writeRegister(61440, 4);
                startResponseThread(0L);
                setState(18);
                mCommandBuffer.clear();
                mChannel.clear();
                writeRegister(61440, 24);
                startResponseThread(0L);
                // A negative result from readData is stored as 0, so a failed read cannot be told
                // apart from a real zero.
                values[port] = Math.max((int) readData(0, resultRegister), 0);
            }
            return values;
        }
        LogUtil.log(0, true, "ProtocolImpinj",
                new StringBuilder("Invalid number of antenna ports(").append(numberOfAntennaPorts).append(")!").toString());
        return null;
    }

    /**
     * Follows the same per-port sequence and limits as indyGetAntennaRelevantAdcValues, but reads
     * from different result registers.
     */
    public int[] indyGetAntennaRelevantMeasurementValues(int valueType, int readingTimes, int numberOfAntennaPorts) {
        LogUtil.log(3, true, "ProtocolImpinj",
                new StringBuilder("indyGetAntennaRelevantMeasurementValues() valueType=").append(valueType)
                .append(" readingTimes=").append(readingTimes).append(" numberOfAntennaPorts=").append(numberOfAntennaPorts).toString());
        int controlFlags;
        int resultRegister;
        switch (valueType) {
            case 0:
                controlFlags = 65536;
                resultRegister = 2816;
                break;
            case 1:
                controlFlags = 131072;
                resultRegister = 2820;
                break;
            case 2:
                controlFlags = 262144;
                resultRegister = 1795;
                break;
            default:
                LogUtil.log(0, true, "ProtocolImpinj",
                        new StringBuilder("Not supported adc type(").append(valueType).append(")!").toString());
                return null;
        }
        if (readingTimes <= 0) {
            LogUtil.log(0, true, "ProtocolImpinj",
                    new StringBuilder("Invalid readingTimes(").append(readingTimes).append(")!").toString());
            return null;
        }
        // Same 7-bit limit as the ADC variant, so 200 becomes 72.
        int times = readingTimes & 0x7f;
        if (numberOfAntennaPorts > 0 && numberOfAntennaPorts <= 8) {
            int[] values = new int[numberOfAntennaPorts];
            for (int port = 0; port < numberOfAntennaPorts; port++) {
                // select the antenna port and its dwell time
                writeRegister(275, port);
                writeRegister(276, mSettings.getDwellTime() * 10);
                setState(18);
                mCommandBuffer.clear();
                mChannel.clear();
                writeRegister(61440, 23);
                startResponseThread(0L);
                // configure and start the measurement
                controlFlags |= times << 1;
                writeRegister(257, controlFlags);
                writeRegister(256, 11);
                setState(18);
                mCommandBuffer.clear();
                mChannel.clear();
                writeRegister(61440, 4);
                startResponseThread(0L);
                setState(18);
                mCommandBuffer.clear();
                mChannel.clear();
                writeRegister(61440, 24);
                startResponseThread(0L);
                values[port] = Math.max((int) readData(0, resultRegister), 0);
            }
            return values;
        }
        LogUtil.log(0, true, "ProtocolImpinj",
                new StringBuilder("Invalid number of antenna ports(").append(numberOfAntennaPorts).append(")!").toString());
        return null;
    }

    /**
     * Single RF-side ADC reading. Returns -3 for an unknown adcType. Otherwise it returns readData
     * narrowed to int, with no clamping, so negative results are passed through.
     */
    public int indyGetRfRelevantAdcValue(int adcType, int readingTimes) {
        LogUtil.log(3, true, "ProtocolImpinj",
                new StringBuilder("indyGetRfRelevantAdcValue() adcType=").append(adcType).append(" readingTimes=").append(readingTimes)
                .toString());
        int controlFlags;
        int resultRegister;
        switch (adcType) {
            case 0:
                controlFlags = 524288;
                resultRegister = 2899;
                break;
            case 1:
                controlFlags = 1048576;
                resultRegister = 2900;
                break;
            case 2:
                controlFlags = 2097152;
                resultRegister = 2901;
                break;
            default:
                LogUtil.log(0, true, "ProtocolImpinj",
                        new StringBuilder("Not supported adc type(").append(adcType).append(")!").toString());
                return -3;
        }
        // readingTimes is shifted without masking. For adcType 0 with 4 readings the value is
        // 524288 | 8 = 524296.
        writeRegister(257, controlFlags | readingTimes << 1);
        writeRegister(256, 11);
        setState(18);
        mCommandBuffer.clear();
        mChannel.clear();
        writeRegister(61440, 4);
        startResponseThread(0L);
        return (int) readData(0, resultRegister);
    }

    /**
     * Same sequence as indyGetRfRelevantAdcValue, with a fourth type selecting bit 22. For type 3
     * with 2 readings the value is 4194304 | 4 = 4194308. Returns -3 for an unknown type.
     */
    public int indyGetRfRelevantMeasurementValue(int valueType, int readingTimes) {
        LogUtil.log(3, true, "ProtocolImpinj",
                new StringBuilder("indyGetRfRelevantMeasurementValue() valueType=").append(valueType).append(" readingTimes=")
                .append(readingTimes).toString());
        int controlFlags;
        int resultRegister;
        switch (valueType) {
            case 0:
                controlFlags = 524288;
                resultRegister = 2822;
                break;
            case 1:
                controlFlags = 1048576;
                resultRegister = 2826;
                break;
            case 2:
                controlFlags = 2097152;
                resultRegister = 2824;
                break;
            case 3:
                controlFlags = 4194304;
                resultRegister = 2902;
                break;
            default:
                LogUtil.log(0, true, "ProtocolImpinj",
                        new StringBuilder("Not supported adc type(").append(valueType).append(")!").toString());
                return -3;
        }
        writeRegister(257, controlFlags | readingTimes << 1);
        writeRegister(256, 11);
        setState(18);
        mCommandBuffer.clear();
        mChannel.clear();
        writeRegister(61440, 4);
        startResponseThread(0L);
        return (int) readData(0, resultRegister);
    }

    /**
     * Returns 1 for a port judged installed and 0 otherwise, one entry per port.
     */
    public int[] indyGetAntennaInstalledStates(int numberOfAntennaPorts) {
        LogUtil.log(3, true, "ProtocolImpinj",
                new StringBuilder("indyGetAntennaInstalledStates() numberOfAntennaPorts=").append(numberOfAntennaPorts).toString());
        // Takes ten readings of ADC type 1. Because failed reads are clamped to 0, they fall below
        // the threshold and count as installed.
        int[] adcValues = indyGetAntennaRelevantAdcValues(1, 10, numberOfAntennaPorts);
        int[] states = new int[numberOfAntennaPorts];
        for (int port = 0; port < numberOfAntennaPorts; port++) {
            // This is checked per port. When detection is not supported every port reports 1, but
            // the ADC measurement above still runs first.
            if (DeviceUtil.antennaDetectionNotSupported()) {
                states[port] = 1;
            } else {
                // a low ADC value means an antenna is attached
                states[port] = adcValues[port] < 300 ? 1 : 0;
            }
        }
        return states;
    }

    public int getConfigValue() {
        return mSettings.getConfigValue();
    }

    public void setConfigValue(int value) {
        mSettings.setConfigValue(value);
    }

    public int getDwellTime() {
        return mSettings.getDwellTime();
    }

    public int setDwellTime(int dwellTime) {
        mSettings.setDwellTime(dwellTime);
        return 0;
    }

    /**
     * Reads a string spread over consecutive registers starting at 55. Returns null when the
     * header read fails or its second byte is not 3.
     */
    public String getProductName() {
        long header = readData(1, 55);
        // Header layout: bits 16..31 hold the first two bytes of text, bits 8..15 must be 3, and
        // bits 0..7 give the length that sets how many more registers are read.
        if (header >= 0L && (header >> 8 & 0xffL) == 3L) {
            // A low byte of 9 gives (9 - 1) / 2 = 4 registers, so 2 + 4 * 4 = 18 bytes in total. A
            // low byte of 0 or 1 gives 0 registers, leaving only the two header bytes.
            int wordCount = ((int) (header & 0xffL) - 1) / 2;
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            try {
                byte[] firstBytes = ByteBuffer.allocate(2).putShort((short) (int) (header >> 16 & 0xffffL)).array();
                stream.write(firstBytes, 0, firstBytes.length);
                for (int index = 0; index < wordCount; index++) {
                    long value = readData(1, 56 + index);
                    // A failed register read is skipped rather than padded, which shifts every
                    // later byte and can misalign the UTF-16 pairs.
                    if (value >= 0L) {
                        // Each register contributes 4 bytes, high byte first.
                        byte[] valueBytes = ByteBuffer.allocate(4).putInt((int) value).array();
                        stream.write(valueBytes, 0, valueBytes.length);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                // Java's UTF-16 decoder honours a byte-order mark and otherwise reads big-endian.
                // NUL padding is dropped before trimming.
                String name = stream.toString("UTF-16").replace("\0", "").trim();
                LogUtil.log(3, true, "ProtocolImpinj", new StringBuilder("productName=").append(name).toString());
                return name;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
        return null;
    }

    /**
     * Uses the same layout as getProductName, with the header at register 15 and the text from 16
     * onward.
     */
    public String getManufacturerName() {
        long header = readData(1, 15);
        if (header >= 0L && (header >> 8 & 0xffL) == 3L) {
            int wordCount = ((int) (header & 0xffL) - 1) / 2;
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            try {
                byte[] firstBytes = ByteBuffer.allocate(2).putShort((short) (int) (header >> 16 & 0xffffL)).array();
                stream.write(firstBytes, 0, firstBytes.length);
                for (int index = 0; index < wordCount; index++) {
                    long value = readData(1, 16 + index);
                    if (value >= 0L) {
                        byte[] valueBytes = ByteBuffer.allocate(4).putInt((int) value).array();
                        stream.write(valueBytes, 0, valueBytes.length);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                String name = stream.toString("UTF-16").replace("\0", "").trim();
                LogUtil.log(3, true, "ProtocolImpinj", new StringBuilder("manufacturerName=").append(name).toString());
                return name;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
        return null;
    }

    /**
     * Uses the same layout as getProductName, with the header at register 95 and the text from 96
     * onward.
     */
    public String getProductSerialNumber() {
        long header = readData(1, 95);
        if (header >= 0L && (header >> 8 & 0xffL) == 3L) {
            int wordCount = ((int) (header & 0xffL) - 1) / 2;
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            try {
                byte[] firstBytes = ByteBuffer.allocate(2).putShort((short) (int) (header >> 16 & 0xffffL)).array();
                stream.write(firstBytes, 0, firstBytes.length);
                for (int index = 0; index < wordCount; index++) {
                    long value = readData(1, 96 + index);
                    if (value >= 0L) {
                        byte[] valueBytes = ByteBuffer.allocate(4).putInt((int) value).array();
                        stream.write(valueBytes, 0, valueBytes.length);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                String serialNumber = stream.toString("UTF-16").replace("\0", "").trim();
                LogUtil.log(3, true, "ProtocolImpinj", new StringBuilder("productSn=").append(serialNumber).toString());
                return serialNumber;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
        return null;
    }

    public long getLongConfigValue() {
        return mSettings.getLongConfigValue();
    }

    public void setLongConfigValue(long value) {
        mSettings.setLongConfigValue(value);
    }

    public int getExtraConfigValue() {
        return mSettings.getExtraConfigValue();
    }

    public void setExtraConfigValue(int value) {
        mSettings.setExtraConfigValue(value);
    }

    /**
     * Any command not listed falls into category 0.
     */
    public int getResponseCategory(int command) {
        switch (command) {
            case 1:
            case 11:
            case 13:
            case 15:
            case 17:
            case 19:
            case 29:
                return 1;
            case 3:
                return 4;
            case 8:
                return 2;
            case 9:
                return 3;
            default:
                return 0;
        }
    }

    /**
     * Blocks the caller until the reader state returns to 0 or the timeout passes. A timeout of 0
     * means DEFAULT_TIMEOUT, which is 200 ms.
     */
    private synchronized void startResponseThread(long timeout) {
        LogUtil.log(3, true, "ProtocolImpinj", "startIndyResponseThread");

        // Only one response thread is tracked at a time. The previous one is flagged to stop but
        // is not joined.
        stopResponseThread();

        if (timeout == 0) {
            timeout = IndyResponseThread.DEFAULT_TIMEOUT;
        }

        // When the state is already 0 there is nothing to wait for, and the call returns at once.
        if (getState() != 0) {
            mResponseThread = new IndyResponseThread(this, timeout);
            mResponseThread.setName("IndyResponseThread");
            mResponseThread.start();

            try {
                // The join allows half a default period beyond the timeout, 300 ms by default, so
                // the caller is bounded even if the thread lags.
                mResponseThread.join(timeout + IndyResponseThread.DEFAULT_TIMEOUT / 2);
            } catch (InterruptedException e) {
                // The interrupt is consumed here, so the interrupted status is not kept for the
                // caller.
                e.printStackTrace();
            }
        }
    }

    /**
     * Only clears the thread's run flag. The thread ends on its next loop check.
     */
    private synchronized void stopResponseThread() {
        LogUtil.log(3, true, "ProtocolImpinj", "stopIndyResponseThread");
        if (mResponseThread != null) {
            mResponseThread.cancel();
            mResponseThread = null;
        }
    }

    /**
     * Any running reader thread is fully stopped before a new one starts, so at most one reads the
     * channel.
     */
    private synchronized void startReadThread() {
        LogUtil.log(3, true, "ProtocolImpinj", "startReadThread");
        stopReadThread();

        mSerialReadThread = new SerialReadThread(this);
        mSerialReadThread.setName("SerialReadThread");
        mSerialReadThread.setPriority(Thread.MAX_PRIORITY);
        mSerialReadThread.start();
    }

    private synchronized void stopReadThread() {
        LogUtil.log(3, true, "ProtocolImpinj", "stopReadThread");
        if (mSerialReadThread != null) {
            try {
                mSerialReadThread.cancel();
                if (mSerialReadThread.isAlive()) {
                    // Waits without a time limit, so this call returns only after the reader
                    // thread has exited.
                    mSerialReadThread.join();
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // The collections are cleared only after the thread has stopped, so nothing is added
            // to them afterwards.
            mSerialReadThread.clearCollections();
            mSerialReadThread = null;
        }
    }

    /**
     * Posts to mHandler with arg2 fixed at 0. The message is dropped when no handler is set.
     */
    public void sendMessage(int what, int arg1, Object data) {
        try {
            // This is a reference comparison, so only the same empty-string instance is replaced
            // with null.
            if (data == "") {
                data = null;
            }
            if (mHandler != null) {
                mHandler.obtainMessage(what, arg1, 0, data).sendToTarget();
            }
        } catch (NullPointerException e) {
            LogUtil.log(0, true, "ProtocolImpinj", "mHandler is null");
        }
    }

    /**
     * Same as sendMessage, but delivery is delayed by delayMillis.
     */
    public void sendMessageDelayed(int what, int arg1, Object data, long delayMillis) {
        LogUtil.log(3, true, "ProtocolImpinj", "sendMessage");
        try {
            if (data == "") {
                data = null;
            }
            if (mHandler != null) {
                Message message = mHandler.obtainMessage(what, arg1, 0, data);
                mHandler.sendMessageDelayed(message, delayMillis);
            }
        } catch (NullPointerException e) {
            LogUtil.log(0, true, "ProtocolImpinj", "mHandler is null");
        }
    }

    /**
     * Maps a command code to a name for logging. Unlisted codes give "RS_UNKNOWN".
     */
    private String getCommandName(int nCommand) {
        switch (nCommand) {
            case 0:
                return "RS_NONE";
            case 1:
                return "RS_INVENTORY";
            case 2:
                return "RS_READ";
            case 3:
                return "RS_WRITE";
            case 4:
                return "RS_LOCK";
            case 5:
                return "RS_KILL";
            case 6:
                return "RS_BLOCKWRITE";
            case 7:
                return "RS_BLOCKERASE";
            case 8:
                return "RS_BLCOKPERMALOCK";
            case 9:
                return "RS_READ_REGISTER";
            case 10:
                return "RS_WRITE_REGISTER";
            case 11:
                return "RS_READ_OEMDATA";
            case 12:
                return "RS_WRITE_OEMDATA";
            case 13:
                return "RS_UPDATE_FW_BEGIN";
            case 14:
                return "RS_UPDATE_FW";
            case 15:
                return "RS_UPDATE_FW_END";
            case 16:
                return "RS_CARRIER_ON";
            case 17:
                return "CARRIER_OFF";
            case 18:
                return "ENGTEST";
            case 19:
                return "GENERAL_CMD";
            case 20:
                return "RS_V2_AUTEHNTICATE";
            case 21:
                return "RS_V2_AUTHCOM";
            case 22:
                return "RS_V2_SECURECOM";
            case 23:
                return "RS_V2_KEYUPDATE";
            case 24:
                return "RS_V2_TAGPRIVILEGE";
            case 25:
                return "RS_V2_READBUFFER";
            case 26:
                return "RS_V2_UNTRACEABLE";
            case 27:
                return "RS_V2_FILEOPEN";
            case 28:
                return "RS_V2_FILELIST";
            case 29:
                return "RS_V2_FILEPRIVILEGE";
            case 30:
                return "RS_V2_FILESETUP";

            // MICRON
            case 1000:
                return "RS_RFMICRON_CARRIER";

            // FUJITSU
            case 1100:
                return "RS_FUJITSU_CHG_WORD_LOCK";
            case 1101:
                return "RS_FUJITSU_CHG_BLOCK_LOCK";
            case 1102:
                return "RS_FUJITSU_READ_BLOCK_LOCK";
            case 1103:
                return "RS_FUJITSU_CHG_AREA_GROUP_PWD";
            case 1104:
                return "RS_FUJITSU_BURST_WRITE";
            case 1105:
                return "RS_FUJITSU_BURST_ERASE";
            case 1106:
                return "RS_FUJITSU_AREA_READ_LOCK";
            case 1107:
                return "RS_FUJITSU_AREA_WRITE_LOCK";
            case 1108:
                return "RS_FUJITSU_AREA_WRITE_LOCK_WO_PWD";

            case 1200:
                return "RS_LONGJING_LED_TAG_SELECT";

            // EMMICRO
            case 1300:
                return "RS_EMMICRO_GET_SENSOR_DATA";

            case 10000:
                return "CTRL_ABORT";
            case 10001:
                return "CTRL_CANCEL";
            case 10002:
                return "CTRL_RESET";

            default:
                return "RS_UNKNOWN";
        }
    }

    /**
     * Translates an incoming type code into another numbering. Codes 19, 140 and 141 all map to
     * 23, and unmapped codes give 0.
     */
    public int convertAdcType(int type) {
        switch (type) {
            case 1:
                return 1;
            case 2:
                return 2;
            case 3:
                return 3;
            case 4:
                return 4;
            case 5:
                return 12;
            case 6:
                return 11;
            case 7:
                return 7;
            case 8:
                return 10;
            case 9:
                return 8;
            case 10:
                return 9;
            case 11:
                return 5;
            case 12:
                return 6;
            case 15:
                return 19;
            case 16:
                return 20;
            case 17:
                return 21;
            case 18:
                return 22;
            case 19:
            case 140:
            case 141:
                return 23;
            case 20:
                return 24;
            case 21:
                return 25;
            case 22:
                return 26;
            case 23:
                return 27;
            case 24:
                return 28;
            case 25:
                return 29;
            case 26:
                return 30;
            case 27:
                return 31;
            case 28:
                return 32;
            case 29:
                return 33;
            case 71:
                return 13;
            case 110:
                return 100;
            case 111:
                return 101;
            case 112:
                return 102;
            case 113:
                return 103;
            case 114:
                return 104;
            case 115:
                return 105;
            case 116:
                return 106;
            case 117:
                return 107;
            case 118:
                return 108;
            case 130:
                return 120;

            default:
                return 0;
        }
    }

    /**
     * Returns false when not connected. Otherwise it resets the local settings and writes them to
     * the device.
     */
    public boolean restoreDefaults() {
        LogUtil.log(3, true, "ProtocolImpinj", "setSettingsDefault");

        if (!isConnected()) {
            return false;
        }

        if (mSettings == null)
            return false;

        // Local defaults are reset first, so the writes below send the default values.
        mSettings.resetToDefaults();

        mDeviceSettings.clear();

        setRegSetting(35,
                0,
                Integer.toString(mSettings.getRegister35First()),
                Integer.toString(mSettings.getRegister35Second()),
                Integer.toString(mSettings.getRegister35Third()),
                "0");
        // Each write is followed by a 20 ms pause, so consecutive commands reach the reader spaced
        // apart.
        SysUtil2.delay2(20L);
        setRegSetting(58,
                0,
                Integer.toString(mSettings.getRegister58Value()),
                Integer.toString(16),
                null,
                "0");
        SysUtil2.delay2(20L);
        setRegSetting(59,
                0,
                Integer.toString(mSettings.getRegister59Value()),
                Integer.toString(16),
                null,
                "0");
        SysUtil2.delay2(20L);
        setRegSetting(42,
                0,
                Integer.toString(mSettings.getRegister42Value()),
                null,
                null,
                "0");
        SysUtil2.delay2(20L);
        setRegSetting(40,
                0,
                "1",
                null,
                "0",
                "0");

        // True means only that the writes were issued. The outcome of each setRegSetting call is
        // not checked here.
        return true;
    }

    public void setEnabled(boolean enabled) {
        mSettings.setEnabled(enabled);
    }

    /**
     * Requests the OEM values and registers in a fixed order, 20 ms apart. Returns true once all
     * requests are issued, whatever they return.
     */
    public boolean loadSettingsFromDevice() {
        LogUtil.log(3, true, "ProtocolImpinj", "loadSettingsFromDevice");

        if (!isConnected()) {
            return false;
        }

        if (mSettings == null)
            return false;

        getOemSetting(72);
        SysUtil2.delay2(20L);
        getOemSetting(71);
        SysUtil2.delay2(20L);
        getOemSetting(70);
        SysUtil2.delay2(20L);
        getOemSetting(74);
        SysUtil2.delay2(20L);
        getRegSetting(35, 0);
        SysUtil2.delay2(20L);
        getRegSetting(58, 0);
        SysUtil2.delay2(20L);
        getRegSetting(59, 0);
        SysUtil2.delay2(20L);
        getRegSetting(42, 0);
        SysUtil2.delay2(20L);

        return true;
    }

    /** Waits while the reader is busy and reports a timeout when it does not finish in time. */
    public static class IndyResponseThread extends Thread {

        private static final String TAG = "IndyResponseThread";
        private static final boolean LOG_ENABLED = true;
        /**
         * In milliseconds. Also used as the fallback whenever a timeout of 0 is given.
         */
        protected static final long DEFAULT_TIMEOUT = 200;

        private boolean mIsRunning;
        private long mTimeout;
        private final ProtocolImpinj mProtocol;

        /**
         * A null protocol is logged but kept, and run then returns immediately.
         */
        public IndyResponseThread(ProtocolImpinj protocol, long timeout) {
            LogUtil.log(3, LOG_ENABLED, TAG, "IndyResponseThread");
            if (protocol == null) {
                LogUtil.log(0, LOG_ENABLED, TAG, "protocol is null");
            }
            mProtocol = protocol;
            if (timeout == 0L) {
                mTimeout = DEFAULT_TIMEOUT;
            } else {
                mTimeout = timeout;
            }
        }

        public void setTimeout(long timeout) {
            LogUtil.log(3, LOG_ENABLED, TAG, "setTimeout");
            if (timeout == 0L) {
                mTimeout = DEFAULT_TIMEOUT;
            } else {
                mTimeout = timeout;
            }
        }

        public void setTimeoutDefault() {
            LogUtil.log(3, LOG_ENABLED, TAG, "setTimeoutDefault");
            mTimeout = DEFAULT_TIMEOUT;
        }

        public void cancel() {
            LogUtil.log(3, LOG_ENABLED, TAG, "cancel(): Cancel loop.");
            mIsRunning = false;
        }

        /**
         * Polls continuously, without sleeping, until the reader state is 0, cancel is called, or
         * the timeout passes. elapsedRealtime is used, so wall-clock changes do not affect the
         * timeout.
         */
        @Override
        public void run() {
            LogUtil.log(3, LOG_ENABLED, TAG, "IndyResponseThread::run...");
            if (mProtocol == null) {
                LogUtil.log(0, LOG_ENABLED, TAG, "mProtocol is null");
                return;
            }
            mIsRunning = true;
            long startTime = SystemClock.elapsedRealtime();
            boolean timedOut = false;
            LogUtil.log(3, LOG_ENABLED, TAG, "Enter IndyResponseThread loop");
            while (mIsRunning) {
                if (mProtocol.getState() == 0) {
                    LogUtil.log(3, LOG_ENABLED, TAG, "Reader state is RS_NONE. Cancel loop.");
                    mIsRunning = false;
                    break;
                }
                // The comparison is strict, so the thread still waits at exactly mTimeout.
                if (SystemClock.elapsedRealtime() - startTime <= mTimeout) {
                    continue;
                }
                // The -32 result is reported before the state is reset, so handleResult still sees
                // the busy state.
                mProtocol.handleResult(Integer.toString(-32));
                timedOut = true;
                mIsRunning = false;
                LogUtil.log(3, LOG_ENABLED, TAG, "Thread timeout(nElapsed > mTimeout). Cancel loop.");
                break;
            }
            if (timedOut) {
                // Forcing the state to 0 only after a timeout returns the reader to idle, so later
                // waits do not start against a stale busy state.
                mProtocol.setState(0);
            }
            LogUtil.log(3, LOG_ENABLED, TAG, "Escape IndyResponseThread loop");
        }
    }

}
