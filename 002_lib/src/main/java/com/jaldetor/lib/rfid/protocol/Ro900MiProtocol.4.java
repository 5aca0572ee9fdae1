/*
 * Drives a reader module over a serial link by reading and writing numbered MAC and OEM registers,
 * then turning the replies into plain values, a channel table and protocol scheduler settings.
 * start2 opens the serial connection once and starts a Poller thread bound to a ReadHandler. stop2
 * stops both worker threads before it closes the port. Each register query sets a numeric
 * operation state through setState2, sends the request, then runs an IndyResponseThread and reads
 * the reply text from getResultString. The shared state field, read under lock by getState,
 * decides whether that response thread is started at all, so the state must be set before waiting
 * for a reply.
 */
package com.jaldetor.lib.rfid.protocol;

import android.os.Handler;

import com.jaldetor.lib.io.serial.SerialPort;
import com.jaldetor.lib.rfid.config.MacCommand;
import com.jaldetor.lib.rfid.config.MemValues;
import com.jaldetor.lib.rfid.config.Settings;
import com.jaldetor.lib.rfid.helper.BitOps;
import com.jaldetor.lib.rfid.type.ChannelInfo;
import com.jaldetor.lib.rfid.vendor.chip.impinj.ProtocolScheduler;
import com.jaldetor.lib.transport.Transport;
import com.jaldetor.lib.util.ByteUtil;
import com.jaldetor.lib.util.ConfigUtil;
import com.jaldetor.lib.util.LogUtil;
import com.jaldetor.lib.util.SysUtil;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;

public class Ro900MiProtocol
{
    private static final String TAG = "ProtocolIDRO900MI";

    private static final boolean debugEnabled = false;

    private static final int BYTES_PER_WORD = 4;

    public static final int MAX_ANTENNA_COUNT = 4;

    public static final int DEFAULT_RETRY_LIMIT = 0x07;
    public static final int DEFAULT_PRIORITY = Thread.MAX_PRIORITY;

    public static final int NO_ERROR = 0;

    /**
     * Created on the first start2 and reused until stop2 disconnects it and sets it back to null.
     */
    private Transport serialConnection;
    private InputStream inputStream;
    private OutputStream outputStream;

    /**
     * readRegister and writeRegister reset it and set an RF command number before each access:
     * 1000 for reads and 1001 for writes.
     */
    MemValues cmdSender;
    private Handler handler;

    private String deviceName;

    private MacCommand commandBuilder;
    /**
     * Created by startReadThread and discarded by stopReadThread only after its loop has ended.
     */
    private Poller inventoryThread;

    /**
     * Current operation code. getState reads it under lock, and a value of 0 makes
     * startResponseThread skip waiting for a reply.
     */
    private int state = 0;

    private boolean busy = false;
    private boolean running = false;

    private Settings settings;

    /**
     * Only the latest response thread is kept, because startResponseThread cancels the previous
     * one before making a new one.
     */
    private IndyResponseThread cycleThread;

    private boolean busy2;

    private HashSet<String> seenTags = new HashSet<String>();

    /**
     * Guards state for getState.
     */
    private final Object lock = new Object();

    /**
     * Given to each new Poller by startReadThread. Unlike handler, stop2 does not clear it.
     */
    private Handler handler2 = new ReadHandler(this);

    public static final int OP_READ_REGISTER_CODE = 0xCF;
    public static final int OP_WRITE_REGISTER_CODE = 0xD0;

    /**
     * Returns the index of the first antenna whose bit is set in the antenna switch mask.
     */
    private int nextActiveAntenna()
    {
        // Starting at -1 makes the first index tested 0, so the scan always returns the lowest
        // enabled antenna. For example, mask 0b0110 gives 1.
        int i = -1;

        do
        {
            i++;

            // Wraps back to 0 at the antenna count. The loop ends only on a set bit, so the switch
            // mask needs at least one set bit below that count.
            if (i >= settings.getMaxAntenna2())
                i = 0;
        }
        while ((settings.getAntennaSwitch2() & (1 << i)) == 0);

        return i;
    }

    private void setAntennaPower(boolean on)
    {
        // on selects 23 and off selects 24. Both are written to MAC register 61440 (0xF000).
        int antennaPowerSignal = on ? 23 : 24;

        writeMacRegister(61440, antennaPowerSignal);
    }

    /**
     * Runs one response thread and blocks the caller until it ends or the timeout passes. Register
     * reads rely on this wait before they call getResultString.
     */
    private synchronized void startResponseThread(long resultsTimeout)
    {
        final String funcName = "startIndyResponseThread";

        LogUtil.log(3, debugEnabled, TAG, funcName);

        // stopResponseThread only cancels the previous thread and drops the reference; it does not
        // join it.
        stopResponseThread();

        // A timeout of 0 means the 200 ms default, so the join below waits at most 300 ms.
        if (resultsTimeout == 0)
            resultsTimeout = 200;

        // With state 0 no thread is started and the method returns at once.
        if (getState() != 0)
        {
            cycleThread = new IndyResponseThread(this, resultsTimeout);
            cycleThread.setName("IndyResponseThread");
            cycleThread.start();

            try
            {
                // Waits for the thread to finish or for the timeout plus 100 ms, whichever comes
                // first. An interrupt only prints its trace.
                cycleThread.join(resultsTimeout + 100);
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
        }
    }

    private synchronized void stopResponseThread()
    {
        final String funcName = "stopIndyResponseThread";

        LogUtil.log(3, debugEnabled, TAG, funcName);

        if (cycleThread != null)
        {
            cycleThread.cancelLoop();
            cycleThread = null;
        }
    }

    private synchronized void startReadThread()
    {
        final String funcName = "startReadThread";

        LogUtil.log(3, debugEnabled, TAG, funcName);

        // The old Poller is stopped and joined first, so only one Poller runs at a time.
        stopReadThread();

        inventoryThread = new Poller(this, handler2);
        inventoryThread.setName("SerialReadThread");
        inventoryThread.setPriority(DEFAULT_PRIORITY);

        inventoryThread.start();
    }

    private synchronized void stopReadThread()
    {
        final String funcName = "stopReadThread";

        LogUtil.log(3, debugEnabled, TAG, funcName);

        if (inventoryThread != null)
        {
            try
            {
                inventoryThread.cancelLoop();

                // Joins with no timeout, so stopping blocks until the loop actually exits.
                // clearCollections runs only after that.
                if (inventoryThread.isAlive())
                    inventoryThread.join();
            }
            catch (InterruptedException e) { e.printStackTrace(); }

            inventoryThread.clearCollections();
            inventoryThread = null;
        }
    }

    /**
     * Maps one operation code to its label. The codes are single bits from 1 up to 268435456 (bit
     * 28), so a combined value such as 3, or any unlisted bit, falls to RS_SD_UNKNOWN. The state
     * codes passed to setState2 in this class (256, 512, 1024 and 2048) are the register and OEM
     * read and write entries here.
     */
    private String describeOperation(int op)
    {
        String strOp = "RS_NONE";

        switch (op)
        {
            case 0:
                strOp = "RS_NONE";
                break;
            case 1:
                strOp = "RS_INVENTORY";
                break;
            case 2:
                strOp = "RS_READ";
                break;
            case 4:
                strOp = "RS_WRITE";
                break;
            case 8:
                strOp = "RS_LOCK";
                break;
            case 16:
                strOp = "RS_KILL";
                break;
            case 32:
                strOp = "RS_BLOCKWRITE";
                break;
            case 64:
                strOp = "RS_BLOCKERASE";
                break;
            case 128:
                strOp = "RS_BLCOKPERMALOCK";
                break;
            case 256:
                strOp = "RS_READ_REGISTER";
                break;
            case 512:
                strOp = "RS_WRITE_REGISTER";
                break;
            case 1024:
                strOp = "RS_READ_OEMDATA";
                break;
            case 2048:
                strOp = "RS_WRITE_OEMDATA";
                break;
            case 4096:
                strOp = "RS_UPDATE_FW_BEGIN";
                break;
            case 8192:
                strOp = "RS_UPDATE_FW";
                break;
            case 16384:
                strOp = "RS_UPDATE_FW_END";
                break;
            case 32768:
                strOp = "RS_CARRIER_ON";
                break;
            case 65536:
                strOp = "RS_RFMICRON_CARRIER";
                break;
            case 131072:
                strOp = "RS_FUJITSU_CHG_WORD_LOCK";
                break;
            case 262144:
                strOp = "RS_FUJITSU_CHG_BLOCK_LOCK";
                break;
            case 524288:
                strOp = "RS_FUJITSU_READ_BLOCK_LOCK";
                break;
            case 1048576:
                strOp = "RS_FUJITSU_CHG_AREA_GROUP_PWD";
                break;
            case 2097152:
                strOp = "RS_FUJITSU_BURST_WRITE";
                break;
            case 4194304:
                strOp = "RS_FUJITSU_BURST_ERASE";
                break;
            case 8388608:
                strOp = "RS_FUJITSU_AREA_READ_LOCK";
                break;
            case 16777216:
                strOp = "RS_FUJITSU_AREA_WRITE_LOCK";
                break;
            case 33554432:
                strOp = "RS_FUJITSU_AREA_WRITE_LOCK_WO_PWD";
                break;
            case 268435456:
                strOp = "RS_LONGJING_LED_TAG_SELECT";
                break;
            default:
                strOp = "RS_SD_UNKNOWN";
                break;
        }

        return strOp;
    }

    public void setHandler(Handler handler)
    {
        this.handler = handler;
    }

    /**
     * Opens the serial link and starts the read thread. Returns false only when connect fails.
     */
    public boolean start2(boolean useDefConfig, int port)
    {
        LogUtil.log(3, debugEnabled, TAG, "start(): useDefaultBaudrate=" + useDefConfig + ", providedBaudrate=" + port);

        if (serialConnection == null)
        {
            int baudrate;

            // A configured baud rate other than -1 overrides both arguments. Otherwise
            // useDefConfig true picks the configured default, and false keeps the port argument,
            // which is then passed as the baud rate.
            if ((baudrate = ConfigUtil.getRfidSerialPortBaudrate()) == -1)
            {
                if (useDefConfig)
                    port = ConfigUtil.getRfidSerialPortBaudrateDefualt();
            }
            else
                port = baudrate;

            // The port is built only when none exists, so a second call before stop2 keeps the
            // earlier baud rate even if the arguments differ.
            serialConnection = new SerialPort(ConfigUtil.getRfidSerialPort(), port);
        }

        if (!serialConnection.connect())
        {
            LogUtil.log(0, debugEnabled, TAG, "Serial Open Error");
            return false;
        }

        // The streams are set before startReadThread, so they already exist when the new Poller
        // starts.
        inputStream = serialConnection.getInputStream();
        outputStream = serialConnection.getOutputStream();

        startReadThread();
        SysUtil.delay(100L);

        return true;
    }

    public boolean stop2()
    {
        LogUtil.log(3, debugEnabled, TAG, "stop()");

        // Both worker threads are stopped before the port is disconnected, and stopReadThread
        // waits for the Poller to exit.
        stopResponseThread();
        stopReadThread();

        if (serialConnection != null)
        {
            serialConnection.disconnect();
            serialConnection = null;
        }

        inputStream = null;
        outputStream = null;

        // handler is cleared here, but handler2 is kept for the next start2.
        handler = null;

        return true;
    }

    public boolean isConnected()
    {
        return ((serialConnection != null) && serialConnection.isConnected());
    }

    public int getState()
    {
        synchronized (lock)
        {
            return state;
        }
    }

    public boolean isReady()
    {
        return this.busy2;
    }

    /**
     * register 0 selects a MAC register and 1 an OEM register; any other value returns -3 without
     * touching the device. The method returns -1 if sending fails or no reply text arrives,
     * otherwise the reply parsed as hex.
     */
    public int readRegister(int register, int offset)
    {
        int ret;

        if ((register != 0) && (register != 1))
            return -3;

        // The pattern of setState2(0, getState()) followed by setState2 with the operation code
        // comes before every access here. The nonzero code is what lets startResponseThread wait
        // for the reply.
        setState2(0, getState());

        cmdSender.reset();
        cmdSender.setRfCommand(1000);

        if (register == 0)
        {
            setState2(256, 0);
            ret = readMacRegister(offset);
        }
        else
        {
            setState2(1024, 0);
            ret = readOemRegister(offset);
        }

        // A send result of 0 or below counts as failure.
        if (ret <= 0)
            return -1;

        startResponseThread(0);

        // The reply is parsed with ByteUtil.hexToInt here, while readChannelTable and the
        // scheduler getters parse their replies as decimal with Integer.valueOf.
        if (getResultString() == null)
            return -1;

        LogUtil.log(3, debugEnabled, TAG, "indyReadRegister() value=" + ByteUtil.hexToInt(getResultString()));

        return ByteUtil.hexToInt(getResultString());
    }

    /**
     * Uses the same register choice as readRegister but waits for no reply. It returns the raw
     * write result instead of a 0/-1 status, and -3 for an unknown register.
     */
    public int writeRegister(int register, int offset, int value)
    {
        int ret;

        if ((register != 0) && (register != 1))
            return -3;

        setState2(0, getState());
        cmdSender.reset();

        cmdSender.setRfCommand(1001);

        if (register == 0)
        {
            setState2(512, 0);
            ret = writeMacRegister(offset, value);
        }
        else
        {
            setState2(2048, 0);
            ret = writeOemRegister(offset, value);
        }

        // The state goes back to 0 after the write, unlike readRegister, which leaves it at 256 or
        // 1024.
        setState2(0, getState());
        return ret;
    }

    /**
     * Writes the inventory configuration to MAC register 2304 and a cycle value to 2305, then
     * loads the channel table into settings if it has none. With on, the selection target plus one
     * goes to BitOps.pack2BitsAt7 and the cycle value is 16385 (0x4001); with off, a fixed 1 is
     * passed there and the cycle value is 1.
     */
    public boolean configureInventory3(boolean on, int n)
    {
        LogUtil.log(3, debugEnabled, TAG, "configureInventory() enable=" + on + ", cmd=" + n);

        int ret;
        int cycles;

        if (on)
        {
            ret = writeMacRegister(
                        2304,
                            BitOps.packLow4(0)
                                | BitOps.pack1BitAt4(settings.getInventorySessionTarget2())
                                | BitOps.pack2BitsAt5(settings.getSession3())
                                | BitOps.pack2BitsAt7(settings.getInventorySelectionTarget2() + 1)
                                | BitOps.pack23BitsAt9(0));

            cycles = 16385;
            BitOps.orInverseMask14(16385);
        }
        else
        {
            ret = writeMacRegister(
                    2304,
                        BitOps.packLow4(0) |
                            BitOps.pack1BitAt4(settings.getInventorySessionTarget2())
                                | BitOps.pack2BitsAt5(settings.getSession3())
                                | BitOps.pack2BitsAt7(0x01)
                                | BitOps.pack23BitsAt9(0));

            cycles = 1;
            BitOps.packCycleCount(1);
        }

        // Success is judged on the sum of both write results, so the call returns false only when
        // that sum is 0 or less.
        if (ret + writeMacRegister(2305, cycles) <= 0)
            return false;

        // The table is fetched only while getChannelInfos is null. readChannelTable returns null
        // when no channel count is known.
        if (settings.getChannelInfos() == null)
        {
            ChannelInfo[] channels = readChannelTable();
            settings.setChannelInfos(channels);
        }

        return true;
    }

    /**
     * Sorts event codes 0 to 30 into four groups. Codes 8 and 9 give 2, code 3 gives 3, and codes
     * 1, 11, 13, 15, 17, 19 and 29 give 1. Every other code from 0 to 30 gives 0, and any code
     * outside that range gives -1.
     */
    public int getCategory(int eventCode)
    {
        int category = -1;

        switch (eventCode)
        {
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
                category = 0;
                break;

            case 1:
            case 11:
            case 13:
            case 15:
            case 17:
            case 19:
            case 29:
                category = 1;
                break;

            case 3:
                category = 3;
                break;

            case 8:
            case 9:
                category = 2;
                break;

            default:
                break;
        }

        return category;
    }

    /**
     * Builds one ChannelInfo per channel entry: it selects the entry in MAC register 3073, reads
     * its PLL value from 3075 and its enabled flag from 3074, and returns the list sorted by
     * frequency.
     */
    public ChannelInfo[] readChannelTable()
    {
        LogUtil.log(3, debugEnabled, TAG, "indyReadChannelEntry()");

        int numChannels;

        // If settings has no channel count yet, getOemSetting(41) is called and the count is read
        // again. The method returns null if the count is still 0 or less.
        if ((numChannels = settings.getMaxChannel2()) <= 0)
        {
            getOemSetting(41);
            numChannels = settings.getMaxChannel2();
        }

        if (numChannels > 0)
        {
            ChannelInfo[] channels = new ChannelInfo[numChannels];

            for (int i = 0; i < numChannels; i++)
            {
                LogUtil.log(3, debugEnabled, TAG, "Channel " + i);

                // Each entry uses write state 512 for the select, then read state 256 before each
                // read, so startResponseThread sees a nonzero state.
                setState2(512, 0);

                if (writeMacRegister(3073, i) > 0)
                {
                    ChannelInfo channel = new ChannelInfo();

                    setState2(0, getState());

                    setState2(256, 0);

                    if (readMacRegister(3075) > 0)
                    {
                        startResponseThread(0);

                        // A missing reply becomes "0", which gives a frequency of 0.
                        String data = ((getResultString() != null) ? getResultString() : "0");
                        int value = Integer.valueOf(data);

                        int x = 100;
                        // Only the low 16 bits are used, and the product stays within int range:
                        // 65535 * 6000 = 393,210,000. For a low half of 15300, freq is 91,800,000,
                        // and a divide ratio of 100 would store "918000" after integer division.
                        int freq = (value & 0xffff) * x * 60;

                        channel.mFrequency = String.valueOf(freq / settings.getPllDivideRatio2());

                        LogUtil.log(3, debugEnabled, TAG, "Freq: " + channel.mFrequency);
                    }
                    else
                        LogUtil.log(0, debugEnabled, TAG, "Failed to read HST_RFTC_FRQCH_DESC_PLLDIVMULT.");

                    setState2(0, getState());
                    setState2(256, 0);

                    if (readMacRegister(3074) > 0)
                    {
                        startResponseThread(0);
                        // Only the exact reply text "1" marks the channel enabled; a missing reply
                        // means disabled.
                        channel.mEnabled = (getResultString() != null) ? getResultString().equals("1") : false;

                        LogUtil.log(3, debugEnabled, TAG, "enabled: " + channel.mEnabled);
                    }
                    else
                        LogUtil.log(0, debugEnabled, TAG, "Failed to write HST_RFTC_FRQCH_CFG.");

                    channels[i] = channel;

                }
                else
                {

                    LogUtil.log(0, debugEnabled, TAG, "Failed to write HST_RFTC_FRQCH_SEL.");

                    // A failed select still fills the slot with frequency "N/A" and disabled, so
                    // the array has no null entries before sorting.
                    channels[i] = new ChannelInfo();
                    channels[i].mFrequency = "N/A";
                    channels[i].mEnabled = false;
                }

                // The entry number is kept because sorting reorders the array, and
                // writeChannelTable selects entries by this number rather than by position.
                channels[i].mEntryNumber = i;
            }

            channels = sortChannelsByFrequency(channels);
            return channels;
        }

        LogUtil.log(0, debugEnabled, TAG, "Invalid the number of max channel.");
        return null;
    }

    /**
     * Returns -1 for null input and -3 for an empty array. Otherwise it returns 0 if the last
     * write succeeded and -1 if the loop stopped on a failure; entries written before that failure
     * stay written.
     */
    public int writeChannelTable(ChannelInfo[] channels)
    {
        LogUtil.log(3, debugEnabled, TAG, "indyWriteChannelEntry");

        int ret = 0;

        if (channels == null)
            return -1;

        if (channels.length > 0)
        {
            // The write state is set once for the whole loop.
            setState2(512, 0);

            for (int i = 0; i < channels.length; i++)
            {
                ret = writeMacRegister(3073, channels[i].mEntryNumber);

                if (ret > 0)
                {
                    // The first array element is written as disabled, whatever its mEnabled says,
                    // when reporting is off and the global band is 0. This uses position 0, not
                    // mEntryNumber 0.
                    boolean wp = !settings.isReportEnabled() && !(settings.getGlobalBand2() != 0) && (i == 0);

                    ret = writeMacRegister(3074, (channels[i].mEnabled && !wp) ? 1 : 0);

                    if (ret <= 0)
                    {
                        LogUtil.log(0, debugEnabled, TAG, "Failed to write HST_RFTC_FRQCH_CFG.");
                        break;
                    }
                }
                else
                {
                    LogUtil.log(0, debugEnabled, TAG, "Failed to write HST_RFTC_FRQCH_SEL.");
                    break;
                }
            }

            // Also runs after a break, so the state is reset even when a write failed.
            setState2(0, 512);

            return (ret > 0) ? 0 : -1;
        }

        LogUtil.log(0, debugEnabled, TAG, "No vaild channel information.");
        return -3;
    }

    /**
     * Reads nine MAC registers in a fixed order (768, 769, 771, 774, 775, 778, 780, 781, 782),
     * each with the same state, send, wait and decimal-parse steps. It fills a ProtocolScheduler
     * only when all nine succeed; the first failure returns null.
     */
    public ProtocolScheduler getProtocolScheduler()
    {
        LogUtil.log(3, debugEnabled, TAG, "indyGetProtocolSchedulerInfo()");

        int regulatoryRegion;
        int lbtConfig;
        int fallbackTime;
        int txonTime;
        int txoffTime;
        int adjustCarrier;
        int txonOverhead;
        int txoffOverhead;
        int lbtRssi;
        ProtocolScheduler protocolScheduler;

        setState2(0, getState());
        setState2(256, 0);

        // In this method only a send result of exactly 0 counts as failure, while readChannelTable
        // rejects anything 0 or below.
        if (readMacRegister(768) == 0)
        {
            LogUtil.log(0, debugEnabled, TAG, "Failed to read HST_REGULATORY_REGION.");
            return null;
        }

        startResponseThread(0);

        if (getResultString() != null)
            regulatoryRegion = Integer.valueOf(getResultString());
        else
            regulatoryRegion = -1;

        // A missing reply is mapped to -1, so a reply whose value is -1 also ends the method with
        // null.
        if (regulatoryRegion == -1)
        {
            LogUtil.log(0, debugEnabled, TAG, "Failed to read HST_REGULATORY_REGION.");
            return null;
        }

        setState2(0, getState());
        setState2(256, 0);

        if (readMacRegister(769) == 0)
        {
            LogUtil.log(0, debugEnabled, TAG, "Failed to read HST_PROTSCH_LBTCFG.");
            return null;
        }

        startResponseThread(0);

        if (getResultString() != null)
            lbtConfig = Integer.valueOf(getResultString());
        else
            lbtConfig = -1;

        if (lbtConfig == -1)
        {
            LogUtil.log(0, debugEnabled, TAG, "Failed to read HST_PROTSCH_LBTCFG.");
            return null;
        }

        setState2(0, getState());
        setState2(256, 0);

        if (readMacRegister(771) == 0)
        {
            LogUtil.log(0, debugEnabled, TAG, "Failed to read HST_PROTSCH_FTIME.");
            return null;
        }

        startResponseThread(0);

        if (getResultString() != null)
            fallbackTime = Integer.valueOf(getResultString());
        else
            fallbackTime = -1;

        if (fallbackTime == -1)
        {
            LogUtil.log(0, debugEnabled, TAG, "Failed to read HST_PROTSCH_FTIME.");
            return null;
        }

        setState2(0, getState());
        setState2(256, 0);

        if (readMacRegister(774) == 0)
        {
            LogUtil.log(0, debugEnabled, TAG, "Failed to read HST_PROTSCH_TXTIME_ON.");
            return null;
        }

        startResponseThread(0);

        if (getResultString() != null)
            txonTime = Integer.valueOf(getResultString());
        else
            txonTime = -1;

        if (txonTime == -1)
        {
            LogUtil.log(0, debugEnabled, TAG, "Failed to read HST_PROTSCH_TXTIME_ON.");
            return null;
        }

        setState2(0, getState());
        setState2(256, 0);

        if (readMacRegister(775) == 0)
        {
            LogUtil.log(0, debugEnabled, TAG, "Failed to read HST_PROTSCH_TXTIME_OFF.");
            return null;
        }

        startResponseThread(0);

        if (getResultString() != null)
            txoffTime = Integer.valueOf(getResultString());
        else
            txoffTime = -1;

        if (txoffTime == -1)
        {
            LogUtil.log(0, debugEnabled, TAG, "Failed to read HST_PROTSCH_TXTIME_OFF.");
            return null;
        }

        setState2(0, getState());
        setState2(256, 0);

        if (readMacRegister(778) == 0)
        {
            LogUtil.log(0, debugEnabled, TAG, "Failed to read HST_PROTSCH_ADJCW.");
            return null;
        }

        startResponseThread(0);

        if (getResultString() != null)
            adjustCarrier = Integer.valueOf(getResultString());
        else
            adjustCarrier = -1;

        if (adjustCarrier == -1)
        {
            LogUtil.log(0, debugEnabled, TAG, "Failed to read HST_PROTSCH_ADJCW.");
            return null;
        }

        setState2(0, getState());
        setState2(256, 0);

        if (readMacRegister(780) == 0)
        {
            LogUtil.log(0, debugEnabled, TAG, "Failed to read HST_PROTSCH_TXTIME_ON_OVHD.");
            return null;
        }

        startResponseThread(0);

        if (getResultString() != null)
            txonOverhead = Integer.valueOf(getResultString());
        else
            txonOverhead = -1;

        if (txonOverhead == -1)
        {
            LogUtil.log(0, debugEnabled, TAG, "Failed to read HST_PROTSCH_TXTIME_ON_OVHD.");
            return null;
        }

        setState2(0, getState());
        setState2(256, 0);

        if (readMacRegister(781) == 0)
        {
            LogUtil.log(0, debugEnabled, TAG, "Failed to read HST_PROTSCH_TXTIME_OFF_OVHD.");
            return null;
        }

        startResponseThread(0);

        if (getResultString() != null)
            txoffOverhead = Integer.valueOf(getResultString());
        else
            txoffOverhead = -1;

        if (txoffOverhead == -1)
        {
            LogUtil.log(0, debugEnabled, TAG, "Failed to read HST_PROTSCH_TXTIME_OFF_OVHD.");
            return null;
        }

        setState2(0, getState());
        setState2(256, 0);

        if (readMacRegister(782) == 0)
        {
            LogUtil.log(0, debugEnabled, TAG, "Failed to read HST_PROTSCH_LBTRSSI.");
            return null;
        }

        startResponseThread(0);

        if (getResultString() != null)
            lbtRssi = Integer.valueOf(getResultString());
        else
            lbtRssi = -1;

        if (lbtRssi == -1)
        {
            LogUtil.log(0, debugEnabled, TAG, "Failed to read HST_PROTSCH_LBTRSSI.");
            return null;
        }

        // Built only after every read has passed, so a partly filled scheduler is never returned.
        protocolScheduler = new ProtocolScheduler();

        protocolScheduler.mRegulatoryRegion = regulatoryRegion;
        protocolScheduler.mLbtConfiguartion = lbtConfig;
        protocolScheduler.mFallbackTime = fallbackTime;
        protocolScheduler.mTxOnTime = txonTime;
        protocolScheduler.mTxOffTime = txoffTime;
        protocolScheduler.mAdjustCarrierConfiguration = adjustCarrier;
        protocolScheduler.mTxOnOverheadTime = txonOverhead;
        protocolScheduler.mTxOffOverheadTime = txoffOverhead;
        protocolScheduler.mLbtRssi = lbtRssi;

        return protocolScheduler;
    }

    /**
     * Reads MAC register 774 on its own, the same register getProtocolScheduler uses for txonTime.
     * Returns -1 when the send or the reply fails.
     */
    public int getTxOnTime()
    {
        LogUtil.log(3, debugEnabled, TAG, "indyGetTxOnTime()");

        int txonTime;

        setState2(0, getState());
        setState2(256, 0);

        if (readMacRegister(774) == 0)
        {
            LogUtil.log(0, debugEnabled, TAG, "Failed to read HST_PROTSCH_TXTIME_ON.");
            return -1;
        }

        startResponseThread(0);

        if (getResultString() != null)
            txonTime = Integer.valueOf(getResultString());
        else
            txonTime = -1;

        // The -1 is logged and still returned to the caller.
        if (txonTime == -1)
            LogUtil.log(0, debugEnabled, TAG, "Failed to read HST_PROTSCH_TXTIME_ON.");

        return txonTime;
    }

    public int setTxOnTime(int value)
    {
        LogUtil.log(3, debugEnabled, TAG, "indySetTxOnTime()");

        int ret;

        setState2(0, getState());
        setState2(512, 0);

        // Only the low 15 bits are written, so larger values wrap instead of being refused: 40000
        // & 0x7FFF = 7232.
        ret = writeMacRegister(774, (value & 0x7FFF));

        setState2(0, 512);

        // The raw write result becomes 0 for success and -1 for failure.
        return (ret > 0) ? 0 : -1;
    }

    /**
     * Follows the same steps as getTxOnTime, against register 775.
     */
    public int getTxOffTime()
    {
        LogUtil.log(3, debugEnabled, TAG, "indyGetTxOffTime()");

        int txoffTime;

        setState2(0, getState());
        setState2(256, 0);

        if (readMacRegister(775) == 0)
        {
            LogUtil.log(0, debugEnabled, TAG, "Failed to read HST_PROTSCH_TXTIME_OFF.");
            return -1;
        }

        startResponseThread(0);

        if (getResultString() != null)
            txoffTime = Integer.valueOf(getResultString());
        else
            txoffTime = -1;

        if (txoffTime == -1)
            LogUtil.log(0, debugEnabled, TAG, "Failed to read HST_PROTSCH_TXTIME_OFF.");

        return txoffTime;
    }

    public int setTxOffTime(int value)
    {
        LogUtil.log(3, debugEnabled, TAG, "indySetTxOffTime()");

        int ret;

        setState2(0, getState());
        setState2(512, 0);

        // Masked to 15 bits like setTxOnTime, so 0x8005 is written as 5.
        ret = writeMacRegister(775, (value & 0x7FFF));

        setState2(0, 512);

        return (ret > 0) ? 0 : -1;
    }
}
