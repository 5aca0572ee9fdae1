/*
 * Drives an RFID reader module over a serial, USB-serial or Ethernet link, turning each operation
 * into MAC register writes sent by writePacket. A SerialReadThread reads the link, and its
 * PacketAnalyzerThread splits the input into frames and routes them by the shared state field:
 * states 9 to 15 go to analyzePacket, all others to analyzeOtherPacket. A synchronous read sets a
 * state, sends a request and blocks in startResponseThread until a parser stores the result string
 * and returns to idle, or the wait times out with "-32". Tag data and completions leave as Handler
 * messages, OperationCounter holds per-operation counts and flags, and a link must be started
 * first.
 */
package com.jaldetor.lib.rfid.protocol;

import android.content.Context;
import android.os.Handler;

import com.jaldetor.lib.io.IoChannel;
import com.jaldetor.lib.io.ethernet.Ethernet2SerialChannel;
import com.jaldetor.lib.io.serial.SerialPort;
import com.jaldetor.lib.io.usb.UsbSerialChannel;
import com.jaldetor.lib.rfid.type.MemValues;
import com.jaldetor.lib.rfid.type.RingBuffer;
import com.jaldetor.lib.rfid.type.SelectionCriterias;
import com.jaldetor.lib.rfid.type.Settings;
import com.jaldetor.lib.rfid.type.TagInfo;
import com.jaldetor.lib.rfid.vendor.chip.impinj.MacCommands;
import com.jaldetor.lib.util.ArrayUtil;
import com.jaldetor.lib.util.ConfigUtil;
import com.jaldetor.lib.util.LogUtil;
import com.jaldetor.lib.remote.codec.SysUtil2;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import com.jaldetor.lib.rfid.type.ChannelInfo;
import com.jaldetor.lib.rfid.type.RfidResult;
import com.jaldetor.lib.rfid.util.BitUtil;
import com.jaldetor.lib.rfid.vendor.chip.impinj.RadioCommands;
import com.jaldetor.lib.rfid.vendor.protocol.ParamCodec;
import com.jaldetor.lib.util.DeviceUtil2;
import java.util.Locale;
import com.jaldetor.lib.rfid.type.RFID;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import com.jaldetor.lib.rfid.type.LbtConfiguration;
import com.jaldetor.lib.rfid.vendor.chip.impinj.ProtocolScheduler;
import java.util.ArrayList;
import android.support.annotation.Nullable;
import com.jaldetor.lib.rfid.type.PriorChallenge;
import com.jaldetor.lib.rfid.util.RfidUtil;
import com.jaldetor.lib.rfid.vendor.chip.impinj.EpcMatch;
import android.util.Log;
import com.jaldetor.lib.rfid.type.PriorAuthentication;
import com.jaldetor.lib.rfid.vendor.chip.impinj.FwUpgrader;
import com.jaldetor.lib.rfid.vendor.tag.ids.TagCodecs;
import java.io.File;
import android.os.Message;
import android.os.SystemClock;
import com.jaldetor.lib.util.DeviceUtil;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import android.os.Build;
import android.support.annotation.NonNull;
import com.jaldetor.lib.rfid.vendor.chip.impinj.HostPackets;
import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds one link, one reader thread and one cached Settings object. The public methods share the
 * single state field, result string and command buffer, so starting a second operation before the
 * first has returned to idle changes how the first one's replies are parsed and reported.
 */
public class ProtocolImpinj {

    private static final String TAG = "ProtocolImpinj";
    private static final boolean LOG_ENABLED = true;

    /**
     * Msg Type
     */
    public static final int MSG_PACKET = 0x01;

    /**
     * State
     */
    public static final int STATE_IDLE = 0x0;
    /**
     * State 2 is entered by readMemory and state 3 by writeMemory. The other states used in this
     * class appear as plain numbers, and 0 is idle everywhere: the wait thread stops on 0, and
     * setResultString ignores results while the state is 0.
     */
    public static final int STATE_ACCESS = 0x2;
    public static final int STATE_WRITE = 0x3;

    /**
     * Result Code for public api.
     */
    public static final int STATUS_OK = 0x1;
    public static final int STATUS_BUSY = 0x2;
    public static final int STATUS_ERROR = 0x3;
    public static final int STATUS_TIMEOUT = 0x4;

    /**
     * Posts delayed message 3 to itself when an access or inventory round ends, so the current
     * command is written again after the retry interval. The no-argument Handler constructor binds
     * to the Looper of the constructing thread, so this class must be built on a thread that has
     * one, and the retries run on that thread.
     */
    private final ReaderMessageHandler eventDispatcher = new ReaderMessageHandler(this);

    /**
     * Created by the first start call and reused by later start calls with its original
     * parameters. stop disconnects it and sets it to null, so the next start call builds a new
     * one.
     */
    private IoChannel connection = null;
    private InputStream inputStream = null;
    private OutputStream outputStream = null;

    /**
     * 상태
     */
    private int mode;

    /**
     * Counters for the running tag operation. Every operation start resets it, processCmdPackets
     * fills in success counts and error codes, and analyzeOtherPacket reads them at command end to
     * pick the result. Its abort and flush flags tell the packet analyzer how to treat the bytes
     * that arrive after an abort.
     */
    private final OperationCounter channel;
    /**
     * Cached reader configuration. Many getters return these values without touching the device,
     * and register replies parsed by analyzePacket write the device's values back into it.
     */
    private final Settings settings;
    /**
     * Holds the RF command id of the current operation and the last register address, value and
     * status decoded from a reply. The parsers branch on the RF command to pick which value to
     * report, and the tag-access handler reads its iChallenge.
     */
    private final MemValues commandBuffer;
    /**
     * Builds the raw byte packets for register reads and writes, reboot and abort. Every send in
     * this class goes through one of its builders and then through writePacket.
     */
    private final MacCommands impinjChip;
    /**
     * Selection-condition record; makeSelectCondition fills it and restoreDefaults clears it.
     */
    private final TagInfo deviceSettings;

    /**
     * Target of all outgoing result messages. stop sets it to null, after which sendMessage and
     * sendMessageDelayed drop messages silently.
     */
    private Handler handler = null;

    /**
     * True while a background job started here is running, namely the OEM channel table writer or
     * the firmware upgrade thread; isRunning reads it.
     */
    private boolean busy;

    /**
     * EPC strings already reported during inventory, used to drop repeats when the EPC filter
     * setting is non-zero. It is cleared when an abort acknowledgement ends an inventory, when a
     * single-read inventory stops, and when setSetting turns the filter off.
     */
    private final HashSet<String> knownKeys = new HashSet<String>();

    /**
     * Last result text, stored by a reply parser or by the wait thread; callers read it after
     * startResponseThread returns. It starts null, and setResultString only replaces it while the
     * state is not idle.
     */
    private String buffer;

    /**
     * Local copy of the selection criteria that setSelectionMask writes to the device;
     * removeSelectionMask empties it.
     */
    private SelectionCriterias selectionCriterias;

    /**
     * The wait thread of the current synchronous request, replaced by each startResponseThread
     * call.
     */
    private IndyResponseThread analyzer = null;

    /**
     * Monitor guarding reads and writes of the state field, which the calling thread, the reader
     * thread and the wait thread all touch.
     */
    private final Object lock = new Object();

    /**
     * Builds the helpers and stores the handler but does not open a link, so one of the start
     * methods must succeed before any command can be sent.
     */
    public ProtocolImpinj(Handler handler) {
        if (LOG_ENABLED) {
            LogUtil.log(3, true, TAG, "ProtocolImpinj()");
        }

        this.mode = STATE_IDLE;
        this.setRunning(false);

        this.commandBuffer = new MemValues();
        this.channel = new OperationCounter();
        this.impinjChip = new MacCommands();
        this.settings = new Settings();
        this.deviceSettings = new TagInfo();

        this.handler = handler;

        // The state is idle at this point, so this call changes nothing; getResultString returns
        // null until a reply parser or the wait thread stores a value.
        this.setResultString("-1");
    }

    /**
     * Replaces the message target. After stop has cleared it, results reach a handler again only
     * once this method is called.
     */
    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    /*
     * @param port
     * @param isAutoBaudrate
     * @param requestedBaudrate
     * @return
     */
    public boolean startSerial(String port, boolean isAutoBaudrate, int requestedBaudrate) {
        // Opens a serial port. A baudrate from ConfigUtil wins unless it is -1; only then does
        // isAutoBaudrate choose between the configured default and requestedBaudrate, and a null
        // port falls back to the configured port. Example: config returns -1, isAutoBaudrate is
        // false and requestedBaudrate is 57600, so 57600 is used. If a connection already exists,
        // its own settings are kept and these arguments are ignored.
        if (LOG_ENABLED) {
            LogUtil.log(3, true, TAG, "start() port=" + port + " useDefaultBaudrate="
                    + isAutoBaudrate + " providedBaudrate=" + requestedBaudrate);
        }

        if (this.connection == null) {
            String portDevice;
            int baudrate;

            baudrate = ConfigUtil.getRfidSerialPortBaudrate();

            if (baudrate == -1) {
                baudrate = (isAutoBaudrate) ? ConfigUtil.getRfidSerialPortBaudrateDefualt() : requestedBaudrate;
            }

            portDevice = (port != null) ? port : ConfigUtil.getRfidSerialPort();

            this.connection = new SerialPort(portDevice, baudrate);
        }

        // Also runs for a reused connection, so calling start again after a failed connect retries
        // the same port with the same settings.
        if (!connection.connect()) {
            LogUtil.log(0, true, TAG, "Failed to open Serial(" + port + ")");
            return false;
        } else {
            this.inputStream = this.connection.getInputStream();
            this.outputStream = this.connection.getOutputStream();
        }

        // The reader thread begins with a flush phase that reads and discards input until the link
        // has been quiet for the packet timeout, so replies to commands sent during that phase are
        // thrown away; the 100 ms pause only delays the return.
        this.startReadThread();
        SysUtil2.delay(100);

        return true;
    }

    /*
     * @param context
     * @param vid
     * @param pid
     * @param baudrate
     */
    public boolean startUsb(Context context, int vid, int pid, int baudrate) {
        // Opens a USB serial device by vendor and product id. The baudrate is used only when it
        // appears in the configured supported list; otherwise 115200 is taken, so 12345 becomes
        // 115200. As with startSerial, an existing connection is reused unchanged.
        if (LOG_ENABLED) {
            LogUtil.log(3, true, TAG, "start() usbVid=" + vid + " usbPid=" + pid + " baudrate=" + baudrate);
        }

        if (this.connection == null) {
            int setBaudrate = 115200;

            for (int i : ConfigUtil.getRfidSerialPortSupportedBaudrateList()) {
                if (baudrate == i) {
                    setBaudrate = i;
                    break;
                }
            }

            this.connection = new UsbSerialChannel(context, vid, pid, setBaudrate);
        }

        if (!this.connection.connect()) {
            LogUtil.log(0, true, TAG, "Failed to open USB serial(" + vid + ", " + pid + ")");
            return false;
        } else {
            this.inputStream = this.connection.getInputStream();
            this.outputStream = this.connection.getOutputStream();
        }

        this.startReadThread();
        SysUtil2.delay(100);

        return true;
    }

    /*
     * @param ipAddress ip address
     * @param portNumber port number
     * @param isUdpMode use UDP protocol
     * @return connectionStatus(boolean)
     */
    public boolean startEthernet(String ipAddress, int portNumber, boolean isUdpMode) {
        // Opens a network link to a serial bridge, over TCP or over UDP when isUdpMode is set.
        // Failure is logged and returns false, leaving the streams as they were.
        if (LOG_ENABLED) {
            LogUtil.log(3, true, TAG, "start() ipAddress=" + ipAddress + " portNumber=" + portNumber + " isUdpMode=" + isUdpMode);
        }

        if (this.connection == null) {
            this.connection = new Ethernet2SerialChannel(ipAddress, portNumber, isUdpMode);
        }

        if (!this.connection.connect()) {
            LogUtil.log(0, true, TAG, "Ethernet Open Error");
            return false;
        } else {
            this.inputStream = this.connection.getInputStream();
            this.outputStream = this.connection.getOutputStream();
        }

        this.startReadThread();
        SysUtil2.delay(100);

        return true;
    }

    /*
     * @return
     */
    public boolean stop() {
        // Stops the wait thread, then the reader thread (joining it), and only then disconnects,
        // so no reader is left on a closed stream. It also clears the handler, so later messages
        // from a job still running are dropped. Always returns true.
        if (LOG_ENABLED) {
            LogUtil.log(3, true, TAG, "stop()");
        }

        this.stopResponseThread();
        this.stopReadThread();

        if (this.connection != null) {
            this.connection.disconnect();
            this.connection = null;
        }

        this.inputStream = null;
        this.outputStream = null;

        this.handler = null;

        return true;
    }

    private boolean reconnectInterface() {
        if (LOG_ENABLED) {
            LogUtil.log(3, true, TAG, "reconnectInterface()");
        }

        this.stopResponseThread();
        this.stopReadThread();

        if (this.connection != null) {
            this.connection.disconnect();
            this.connection = null;
        }

        this.inputStream = null;
        this.outputStream = null;

        this.connection = new SerialPort(ConfigUtil.getRfidSerialPort(), ConfigUtil.getRfidSerialPortBaudrate());

        if (!connection.connect()) {
            LogUtil.log(0, true, TAG, "Serial Open Error");
            return false;
        } else {
            this.inputStream = this.connection.getInputStream();
            this.outputStream = this.connection.getOutputStream();
        }

        this.startReadThread();
        SysUtil2.delay(100);

        return true;
    }

    /**
     * @return connection
     */
    public IoChannel getConnection() {
        return this.connection;
    }

    /**
     * True only while a connection object exists and reports itself connected. Most public
     * commands check this first and return -7 when it is false.
     */
    public boolean isConnected() {
        if (this.connection != null && this.connection.isConnected()) {
            return true;
        }
        return false;
    }

    /**
     * Stores the result only while the state is not idle, so every parser must store its result
     * before it sets the state to idle. The wait thread follows the same order when it stores
     * "-32" on timeout.
     */
    private void setResultString(String ret) {
        if (LOG_ENABLED) {
            LogUtil.log(3, true, TAG, "setResultString(): state=" + this.getState() + ", ret=" + ret);
        }

        if (this.getState() != STATE_IDLE) {
            this.buffer = ret;
        }
    }

    /**
     * Returns the last stored text, which can be left over from an earlier request when no new
     * reply arrived.
     */
    private String getResultString() {
        return buffer;
    }

    private int computeEpcLength(byte pcByte) {
        int length = (pcByte >> 3) * 2;
        LogUtil.log(3, true, TAG, "epcLength=" + length);
        return length;
    }

    /**
     * Hex-encodes bytes as two uppercase digits each, dropping the first two bytes when PC
     * reporting is off. Example: 30 00 E2 80 11 gives "E28011" with PC reporting off and
     * "3000E28011" with it on. Returns null for null or empty input.
     */
    private String formatHexSkippingHeader(byte[] data) {
        if (data == null || data.length == 0) {
            return null;
        }

        StringBuilder builder = new StringBuilder();
        int start = 0;

        // Skip the two PC bytes when PC reporting is off
        if (settings.getInventoryPcReportState() == 0) {
            start = 2;
        }

        for (int i = start; i < data.length; i++) {
            builder.append(String.format("%02X", data[i]));
        }

        return builder.toString();
    }

    /**
     * Hex-encodes every byte as two uppercase digits, so {0x0A, 0xFF} gives "0AFF". Returns null
     * for null or empty input, which the tag-access handlers use to skip sending a message.
     */
    private String toHexString(byte[] data) {
        if (data == null || data.length == 0) {
            return null;
        }

        StringBuilder builder = new StringBuilder();
        for (byte b : data) {
            builder.append(String.format("%02X", b));
        }

        return builder.toString();
    }

    /**
     * Sends one packet and returns its length, -7 when not connected, or -2 for an empty packet.
     * The write runs on a new thread that is joined at once, so the caller still blocks until it
     * ends. Callers treat any positive count as success, and several of them add counts together.
     */
    private int writePacket(byte[] packets) {
        if (LOG_ENABLED) {
            LogUtil.log(3, true, TAG, "writePacket()");
        }

        if (!isConnected()) {
            return -7;
        }

        if ((packets == null) || (packets.length <= 0)) {
            return -2;
        }

        int writesize = -1;
        int maxRetries = 10;

        synchronized (packets) {
            for (int i = 0; i < maxRetries; i++) {
                if (outputStream != null) {
                    try {
                        final Thread thread = new Thread(new Runnable() {
                            public void run() {
                                try {
                                    outputStream.write(packets);
                                } catch (IOException e) {
                                }
                                ;
                            }
                        });

                        thread.start();
                        thread.join();

                        writesize = packets.length;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (writesize > 0) {
                    break;
                }
            }
            ArrayUtil.dumpBytes(packets, packets.length);
        }

        return writesize;
    }

    /**
     * Copies available input into packet and returns the byte count; it returns 0 when nothing was
     * read or an IOException occurred, and -7 when not connected. Connections of type 3 block on a
     * read of up to 1024 bytes; others poll available() and return at once, so the reader loops
     * spin while the link is quiet. The caller's array must hold everything available; the reader
     * thread passes 4 KiB.
     */
    private int readPacket(byte[] packet) {
        int len = 0;

        if (!isConnected()) {
            return -7;
        }

        if (inputStream != null) {
            byte[] buff = null;

            try {
                // Type 3 links are read blocking into a fixed buffer
                if (this.connection.getType() == 3) {
                    buff = new byte[1024];
                    len = inputStream.read(buff);

                    if (len < 0) {
                        LogUtil.log(3, true, TAG, "Failed to read packet stream!");
                    }
                } else {
                    int avaliableBytes = inputStream.available();

                    if (avaliableBytes > 0) {
                        buff = new byte[avaliableBytes];
                        len = inputStream.read(buff);

                        if (len < 0) {
                            LogUtil.log(3, true, TAG, "Failed to read packet stream!");
                        }
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            if ((buff != null) && (len > 0)) {
                System.arraycopy(buff, 0, packet, 0, len);
                return len;
            }
        }

        return 0;
    }

    /**
     * @param state
     */
    public void setState(int state) {
        // Changes the state under the lock. The state selects the packet parser in dispatchPacket,
        // and a change to 0 ends the wait in IndyResponseThread.
        if (LOG_ENABLED) {
            LogUtil.log(3, true, TAG, "setState() state=" + state);
        }

        synchronized (lock) {
            this.mode = state;
        }
    }

    /**
     * @return mode
     */
    public int getState() {
        // Read under the same lock as setState, from the calling, reader and wait threads.
        synchronized (lock) {
            return this.mode;
        }
    }

    /**
     * @return busy
     */
    public boolean isRunning() {
        // Reports whether the channel table writer or the firmware upgrade thread is still
        // running.
        return this.busy;
    }

    /*
     * @param value
     */
    private void setRunning(boolean value) {
        this.busy = value;
    }

    private int handleControlResponsePacket(RingBuffer packetStream) {
        if (LOG_ENABLED) {
            LogUtil.log(3, true, TAG, "handleControlResponsePacket()");
        }

        if (packetStream == null) {
            return 0;
        }

        if (packetStream.size() < 8) {
            return 0;
        }

        if (packetStream.peek() != 0x40 && packetStream.peek() != 0x00) {
            return 0;
        }

        byte[] packet = new byte[8];
        packetStream.readInto(packet);

        if (packet[0] == 0x40) {
            // Soft reset status response
            if (packet[1] == 0x02 && packet[2] == (byte) 0xBF && packet[3] == (byte) 0xFD
                    && packet[4] == (byte) 0xBF && packet[5] == (byte) 0xFD && packet[7] == (byte) 0xFD) {
                commandBuffer.setAllValues(ArrayUtil.readUInt16At(packet, 3), ArrayUtil.readInt32At(packet, 7), 0);
                if (commandBuffer.getAddress() == 64959) {
                    commandBuffer.setValue(ArrayUtil.readUInt16At(packet, 7));
                    if (commandBuffer.getValue() == 64959) {
                        setResultString(Integer.toString(0));
                    } else if (commandBuffer.getValue() == 64958) {
                        setResultString(Integer.toString(-1));
                    }
                }
            } else if (packet[1] == 0x03 && packet[2] == (byte) 0xBF && packet[3] == (byte) 0xFC
                    && packet[4] == (byte) 0xBF && packet[5] == (byte) 0xFC && packet[7] == (byte) 0xFC) {
                LogUtil.log(3, true, TAG, "Abort command status response.");
            } else if (packet[1] == 0x07 && packet[2] == (byte) 0xBF && packet[3] == (byte) 0xF8
                    && packet[4] == (byte) 0xBF && packet[5] == (byte) 0xF8 && packet[7] == (byte) 0xF8) {
                LogUtil.log(3, true, TAG, "Reset bootloader command status response.");
            }
        } else if (packet[0] == 0 && packet[1] == 0 && packet[2] == 0x09 && packet[3] == 0
                && packet[4] == 0 && packet[5] == 0 && packet[6] == 0 && packet[7] == 0) {
            LogUtil.log(3, true, TAG, "Start packet?");
        }

        LogUtil.log(3, true, TAG, "Control Resoponse Packet: " + ArrayUtil.toHexString(packet, 8));

        return 8;
    }

    private int handleRegisterResponsePacket(RingBuffer packetStream) {
        if (LOG_ENABLED) {
            LogUtil.log(3, true, TAG, "handleRegisterResponsePacket()");
        }

        if (packetStream == null) {
            return 0;
        }

        if (packetStream.size() < 8) {
            return 0;
        }

        byte[] packet = new byte[8];
        packetStream.readInto(packet);

        setResultString("-1");

        if (packet[0] != 0 && packet[1] != 0) {
            return 0;
        }

        LogUtil.log(3, true, TAG, "RS_READ_REGISTER");

        int address = ArrayUtil.readUInt16At(packet, 3);
        int data = ArrayUtil.readInt32At(packet, 7);
        this.commandBuffer.setAllValues(address, data, 0);

        switch (this.commandBuffer.getAddress()) {
            case 0: {
                String text = Integer.toString(ArrayUtil.readInt32At(packet, 7), 10);
                if ("-1".equals(text)) {
                    setResultString("FFFFFFFF");
                    break;
                }
                if (packet[0] == 0 && packet[1] == 0 && packet[2] == 0 && packet[3] == 0) {
                    setResultString(text);
                    break;
                }
                setResultString("-1");
                break;
            }
            case 1797: {
                int value = ArrayUtil.readInt32At(packet, 7);
                if (value != -1) {
                    settings.setDwellTime(value);
                }
                setResultString(Integer.toString(settings.getDwellTime()));
                break;
            }
            case 1798: {
                int value = ArrayUtil.readInt32At(packet, 7);
                if (value != -1) {
                    settings.setPowerLevel(value);
                }
                setResultString(Integer.toString(settings.getPowerLevel() / 10));
                break;
            }
            case 2049:
            case 2050:
            case 2051:
            case 2052:
            case 2919:
            case 2920:
            case 2927:
                setResultString(Integer.toString(ArrayUtil.readInt32At(packet, 7)));
                break;
            case 2053:
            case 2054:
            case 2055:
            case 2056:
            case 2057:
            case 2058:
            case 2059:
            case 2060: {
                StringBuilder builder = new StringBuilder();
                for (int i = 4; i < 8; i++) {
                    builder.append(String.format("%02X", packet[i] & 0xff));
                }
                setResultString(builder.toString());
                break;
            }
            case 2307: {
                // Start, minimum and maximum Q packed in one register
                int value = ArrayUtil.readInt32At(packet, 7);
                if (value != -1) {
                    // Example: value 0x231 gives start Q 1, minimum Q 3 and maximum Q 2.
                    settings.setStartQValue(value & 0xf);
                    settings.setMinQValue(value >> 4 & 0xf);
                    settings.setMaxQValue(value >> 8 & 0xf);
                }
                switch (this.commandBuffer.getRFCommand()) {
                    case 35:
                        setResultString(Integer.toString(settings.getStartQValue()));
                        setState(STATE_IDLE);
                        return 8;
                    case 36:
                        setResultString(Integer.toString(settings.getMaxQValue()));
                        setState(STATE_IDLE);
                        return 8;
                    case 37:
                        setResultString(Integer.toString(settings.getMinQValue()));
                        setState(STATE_IDLE);
                        return 8;
                    default:
                        setState(STATE_IDLE);
                        return 8;
                }
            }
            case 2309: {
                int value = ArrayUtil.readInt32At(packet, 7);
                if (value != -1) {
                    settings.setQAlgorithm(value);
                }
                setResultString(Integer.toString(settings.getQAlgorithm()));
                break;
            }
            case 64959:
                this.commandBuffer.setValue(ArrayUtil.readUInt16At(packet, 7));
                if (this.commandBuffer.getValue() == 64959) {
                    setResultString(Integer.toString(0));
                    break;
                }
                if (this.commandBuffer.getValue() == 64958) {
                    setResultString(Integer.toString(-1));
                }
                break;
            default:
                setResultString(Integer.toString(this.commandBuffer.getValue()));
                break;
        }

        setState(STATE_IDLE);

        return 8;
    }

    /**
     * Parses replies for the synchronous states: 9 register read, 11 OEM read, 12 OEM write, and
     * 13 to 15 for the firmware steps. Each handled state stores a result and then returns to
     * idle, which ends the wait in startResponseThread. Other states, including 10, leave the
     * state as it is. Always returns 0.
     */
    private int analyzePacket(byte[] packet) {
        if (LOG_ENABLED) {
            LogUtil.log(3, true, TAG, "analyzePacket()");
        }

        int result = 0;
        int state = getState();

        // Preset so that a reply too short for its state, or one that matches no case, leaves "-1"
        // as the result, which the numeric callers parse as -1.
        setResultString("-1");

        switch (state) {
            case 9:
                LogUtil.log(3, true, TAG, "RS_READ_REGISTER");
                // Register replies are at least 8 bytes. Shorter input skips parsing but still
                // reaches the switch to idle below, so the caller sees "-1".
                if (packet.length >= 8) {
                    // A first byte of 0x40 marks a control response. A soft reset reply stores 0
                    // for value 64959 and -1 for 64958; any other control response leaves "-1".
                    if (packet[0] == 0x40) {
                        LogUtil.log(3, true, TAG, "Control Response Packet");
                        if (packet[1] == 0x02 && packet[2] == (byte) 0xBF && packet[3] == (byte) 0xFD
                                && packet[4] == (byte) 0xBF && packet[5] == (byte) 0xFD && packet[7] == (byte) 0xFD) {
                            LogUtil.log(3, true, TAG, "Soft Reset Response Packet");
                            this.commandBuffer.setAllValues(ArrayUtil.readUInt16At(packet, 3), ArrayUtil.readInt32At(packet, 7), 0);
                            if (this.commandBuffer.getAddress() == 64959) {
                                this.commandBuffer.setValue(ArrayUtil.readUInt16At(packet, 7));
                                if (this.commandBuffer.getValue() == 64959) {
                                    setResultString(Integer.toString(0));
                                } else if (this.commandBuffer.getValue() == 64958) {
                                    setResultString(Integer.toString(-1));
                                }
                            }
                        } else {
                            LogUtil.log(3, true, TAG, "Other Response Packet");
                        }
                    } else if (packet[0] == 0 && packet[1] == 0) {
                        this.commandBuffer.setAllValues(ArrayUtil.readUInt16At(packet, 3), ArrayUtil.readInt32At(packet, 7), 0);
                        switch (this.commandBuffer.getAddress()) {
                            // Register 0 reports an all-ones value as "FFFFFFFF". Otherwise it
                            // reports the signed decimal value, but only when bytes 2 and 3 are
                            // also zero; bytes 0 and 1 are already known to be zero here.
                            case 0: {
                                String text = Integer.toString(ArrayUtil.readInt32At(packet, 7), 10);
                                if ("-1".equals(text)) {
                                    setResultString("FFFFFFFF");
                                    break;
                                }
                                if (packet[0] == 0 && packet[1] == 0 && packet[2] == 0 && packet[3] == 0) {
                                    setResultString(text);
                                    break;
                                }
                                setResultString("-1");
                                break;
                            }
                            // Dwell time and power level replies refresh the cached setting unless
                            // the value is -1, then report the cached value. Power is reported
                            // divided by 10, so a register value of 300 gives "30".
                            case 1797: {
                                int value = ArrayUtil.readInt32At(packet, 7);
                                if (value != -1) {
                                    settings.setDwellTime(value);
                                }
                                setResultString(Integer.toString(settings.getDwellTime()));
                                break;
                            }
                            case 1798: {
                                int value = ArrayUtil.readInt32At(packet, 7);
                                if (value != -1) {
                                    settings.setPowerLevel(value);
                                }
                                setResultString(Integer.toString(settings.getPowerLevel() / 10));
                                break;
                            }
                            // Selection control, bank, offset and length registers are reported as
                            // plain decimal, which readSelectionCriterias parses back into
                            // numbers.
                            case 2049:
                            case 2050:
                            case 2051:
                            case 2052:
                            case 2919:
                            case 2920:
                            case 2927:
                                setResultString(Integer.toString(ArrayUtil.readInt32At(packet, 7)));
                                break;
                            // Selection mask registers are reported as hex text of bytes 4 onward,
                            // two digits per byte; an 8-byte reply with 12 34 56 78 at offsets 4
                            // to 7 gives "12345678". readSelectionCriterias joins these words into
                            // the mask string.
                            case 2053:
                            case 2054:
                            case 2055:
                            case 2056:
                            case 2057:
                            case 2058:
                            case 2059:
                            case 2060: {
                                StringBuilder builder = new StringBuilder();
                                for (int i = 4; i < packet.length; i++) {
                                    builder.append(String.format("%02X", packet[i] & 0xff));
                                }
                                setResultString(builder.toString());
                                break;
                            }
                            // Register 2307 packs three Q values: bits 0-3 start, 4-7 minimum,
                            // 8-11 maximum. Example: 0x5A4 gives start 4, minimum 10 and maximum
                            // 5. The RF command recorded by getRegSetting picks which one is
                            // reported: 35 start, 36 maximum, 37 minimum.
                            case 2307: {
                                int value = ArrayUtil.readInt32At(packet, 7);
                                if (value != -1) {
                                    settings.setStartQValue(value & 0xf);
                                    settings.setMinQValue(value >> 4 & 0xf);
                                    settings.setMaxQValue(value >> 8 & 0xf);
                                }
                                if (this.commandBuffer.getRFCommand() == 35) {
                                    setResultString(Integer.toString(settings.getStartQValue()));
                                    break;
                                }
                                if (this.commandBuffer.getRFCommand() == 36) {
                                    setResultString(Integer.toString(settings.getMaxQValue()));
                                    break;
                                }
                                if (this.commandBuffer.getRFCommand() == 37) {
                                    setResultString(Integer.toString(settings.getMinQValue()));
                                }
                                break;
                            }
                            // Register 2309 holds the Q algorithm; it is cached unless the value
                            // is -1 and reported as a number.
                            case 2309: {
                                int value = ArrayUtil.readInt32At(packet, 7);
                                if (value != -1) {
                                    settings.setQAlgorithm(value);
                                }
                                setResultString(Integer.toString(settings.getQAlgorithm()));
                                break;
                            }
                            // Register 64959 maps value 64959 to "0" and 64958 to "-1"; other
                            // values keep the preset "-1".
                            case 64959:
                                this.commandBuffer.setValue(ArrayUtil.readUInt16At(packet, 7));
                                if (this.commandBuffer.getValue() == 64959) {
                                    setResultString(Integer.toString(0));
                                    break;
                                }
                                if (this.commandBuffer.getValue() == 64958) {
                                    setResultString(Integer.toString(-1));
                                }
                                break;
                            // Any other register is reported as the signed decimal of its 32-bit
                            // value, so an all-ones register reads back as "-1".
                            default:
                                setResultString(Integer.toString(this.commandBuffer.getValue()));
                                break;
                        }
                    }
                }
                // Returning to idle here is what releases the wait thread. It must come after the
                // result is stored, because setResultString ignores writes while the state is
                // idle.
                setState(STATE_IDLE);
                break;
            // OEM read replies need 48 bytes. Address, value and a third field are read at offsets
            // 27, 31 and 47, and known addresses also update the cached settings.
            case 11:
                LogUtil.log(3, true, TAG, "RS_READ_OEMDATA");
                if (packet.length >= 48) {
                    this.commandBuffer.setAllValues(ArrayUtil.readInt32At(packet, 27), ArrayUtil.readInt32At(packet, 31),
                            ArrayUtil.readInt32At(packet, 47));
                    switch (this.commandBuffer.getAddress()) {
                        // The link profile is the value shifted right by 8, matching
                        // setLinkProfile, which writes (profile << 8) | 1; a value of 0x0201 gives
                        // profile 2.
                        case 140:
                            settings.setLinkProfile(this.commandBuffer.getValue() >> 8);
                            setResultString(Integer.toString(settings.getLinkProfile()));
                            break;
                        // Secure mode counts as enabled when bit 8 of the value is clear, so 0x100
                        // gives disabled and 0x000 enabled. The result string is the raw value,
                        // but getOemSetting(74) returns the cached flag instead.
                        case 159:
                            settings.setSecureEnabled((this.commandBuffer.getValue() >> 8 & 1) == 0);
                            setResultString(Integer.toString(this.commandBuffer.getValue()));
                            break;
                        case 164:
                            settings.setBaudrate(this.commandBuffer.getValue());
                            setResultString(Integer.toString(settings.getBaudrate()));
                            break;
                        // Storing the band also reloads the channel count, start frequency,
                        // spacing and divide ratio through setRegionParameters. This is how
                        // loadSettingsFromDevice and readChannelEntries fill the region values
                        // from the device.
                        case 172: {
                            settings.setGlobalBand(this.commandBuffer.getValue());
                            setRegionParameters(settings.getGlobalBand());
                            setResultString(Integer.toString(settings.getGlobalBand()));
                            break;
                        }
                        default:
                            setResultString(Integer.toString(this.commandBuffer.getValue()));
                            break;
                    }
                }
                setState(STATE_IDLE);
                break;
            // An OEM write is acknowledged with "0" once 32 bytes have arrived; the status word is
            // saved but not checked.
            case 12:
                LogUtil.log(3, true, TAG, "RS_WRITE_OEMDATA");
                if (packet.length >= 32) {
                    this.commandBuffer.setStatus(ArrayUtil.readInt32At(packet, 31));
                    setResultString(Integer.toString(0));
                }
                setState(STATE_IDLE);
                break;
            // The firmware begin step succeeds only when byte 60 equals 14. Any other status
            // leaves "-1", which sendCommandType13 returns as -1.
            case 13:
                LogUtil.log(3, true, TAG, "RS_UPDATE_FW_BEGIN");
                if (packet.length >= 64) {
                    this.commandBuffer.setStatus(packet[60]);
                    if (this.commandBuffer.getStatus() == 14) {
                        setResultString(Integer.toString(0));
                    }
                }
                setState(STATE_IDLE);
                break;
            // A firmware data reply succeeds when byte 12 is 0.
            case 14:
                LogUtil.log(3, true, TAG, "RS_UPDATE_FW");
                if (packet.length >= 16) {
                    this.commandBuffer.setStatus(packet[12]);
                    if (this.commandBuffer.getStatus() == 0) {
                        setResultString(Integer.toString(0));
                    }
                }
                setState(STATE_IDLE);
                break;
            // The firmware end step accepts status 10 or 9 at byte 12.
            case 15:
                LogUtil.log(3, true, TAG, "RS_UPDATE_FW_END");
                if (packet.length >= 16) {
                    this.commandBuffer.setStatus(packet[12]);
                    if (this.commandBuffer.getStatus() == 10 || this.commandBuffer.getStatus() == 9) {
                        setResultString(Integer.toString(0));
                    }
                }
                setState(STATE_IDLE);
                break;
            default:
                break;
        }

        return result;
    }

    /*
     * Reader protocol for Impinj based RFID modules.
     */

	private int analyzeOtherPacket(byte[] packet) {
		// Handles tag and command traffic for every state outside 9 to 15. The state is captured
		// before processCmdPackets runs, because that call can stop an inventory and change the
		// state. The returned packet type then decides whether an operation ends or is retried,
		// and whether inventory is started or stopped. Returns the packet type, or -3 when it is
		// not recognised.
		LogUtil.log(3, true, "ProtocolImpinj", "analyzeOtherPacket()");

		int packetType;
		int readerState = getState();

		setResultString("-1");

		LogUtil.log(3, true, "ProtocolImpinj", "OTHER");

		packetType = processCmdPackets(packet);

		LogUtil.log(3, true, "ProtocolImpinj", "packetType: " + packetType + " readerState: " + getCommandName(readerState));

		switch (packetType) {

			// An unknown packet ends any operation except inventory, so a garbled reply during an
			// access operation returns the state to idle without sending a result message.
			case -3:
				// 1: inventory state
				if (getState() != 1) {
					setState(STATE_IDLE);
				}
				break;

			case 1: {
				// During inventory a command end means one round has finished. Posting message 3
				// makes the handler write 15 to the invoke register again after the retry
				// interval, so inventory keeps running until it is stopped.
				if (readerState == 1) {
					eventDispatcher.sendEmptyMessageDelayed(3, settings.getAccessRetryInterval());
					break;
				}

				// Turns the current RF command into the event id used in result messages, for
				// example RF command 5 into event 12; unmapped commands give 0.
				int eventId = convertAdcType(commandBuffer.getRFCommand());
				boolean noRetry = false;

				// For these RF command ids a command end returns to idle with no result message
				// and no retry.
				switch (commandBuffer.getRFCommand()) {
					case 1162:
					case 1163:
					case 1164:
					case 1166:
					case 1167:
					case 1168:
					case 1169:
					case 1171:
					case 1172:
					case 1174:
					case 1179:
					case 1180:
					case 1181:
					case 1182:
					case 1183:
					case 1184:
					case 1187:
					case 1121:
					case 1122:
						noRetry = true;
						break;

					default:
						break;
				}

				if (noRetry) {
					setState(STATE_IDLE);
					break;
				}

				// While no access result has arrived, a timed-out access is reported as -32.
				// Otherwise message 3 is posted again after the retry interval.
				if (channel.isNothingHappened2()) {
					// The timeout counts from the channel.reset in the operation's start method. A
					// timeout of 0 or less never expires, so retries continue until some result
					// arrives. Example: with a 2000 ms timeout and a 500 ms retry interval, the
					// command is re-issued roughly four times before event -32 is sent.
					if (channel.isTimeoutExpired2(settings.getAccessTimeout())) {
						setState(STATE_IDLE);
						sendMessage(eventId, -32, null);
					} else {
						eventDispatcher.sendEmptyMessageDelayed(3, settings.getAccessRetryInterval());
					}
					break;
				}

				// At least one access packet or error has been seen, so the operation ends now and
				// one result is chosen below.
				setState(STATE_IDLE);
				// Events in the first group send their data earlier from the tag-access handler,
				// so only failures are reported here; events in the second group carry no data, so
				// success is reported as 0. A failure uses the backscatter tag error mapped
				// through RfidResult when one was seen (0 becomes -1), and otherwise the MAC
				// access error (0 becomes -32).
				switch (eventId) {
					case 3:
					case 8:
					case 20:
					case 21:
					case 23:
					case 24:
					case 25:
					case 27:
					case 28:
					case 29:
					case 30:
					case 31:
					case 32:
					case 33:
					case 102:
					case 120:
						if (channel.getSuccesfulAccessPackets2() <= 0) {
							if (channel.getBackScatteredError2() > 0) {
								sendMessage(eventId, channel.getTagErrorCode2() == 0 ? -1 : RfidResult.getResultFromBackScatterError(channel.getTagErrorCode2()), null);
							} else {
								sendMessage(eventId, channel.getProErrorCode2() == 0 ? -32 : RfidResult.getResultFromMacAccessError(channel.getProErrorCode2()), null);
							}
						}
						break;

					case 4:
					case 5:
					case 6:
					case 7:
					case 9:
					case 10:
					case 11:
					case 12:
					case 26:
					case 100:
					case 101:
					case 103:
					case 104:
					case 105:
					case 106:
					case 107:
					case 108:
						if (channel.getSuccesfulAccessPackets2() > 0) {
							sendMessage(eventId, 0, null);
							break;
						}

						if (channel.getBackScatteredError2() > 0) {
							sendMessage(eventId, channel.getTagErrorCode2() == 0 ? -1 : RfidResult.getResultFromBackScatterError(channel.getTagErrorCode2()), null);
							break;
						}

						sendMessage(eventId, channel.getProErrorCode2() == 0 ? -32 : RfidResult.getResultFromMacAccessError(channel.getProErrorCode2()), null);
						break;

					default:
						break;
				}
				break;
			}

			case 0x0FF0:
				// Starts inventory only when the current state is even, for example idle 0 or 2.
				// Odd states, such as 1 (already inventorying) or 9, skip it.
				if ((readerState & 1) == 0) {
					startInventory();
				}
				break;

			case 0x0FF1:
				// The reader reported a stop, so the same path as a user stop runs; in inventory
				// with continuous mode 1 this sends an abort and waits for it.
				stopOperation();
				break;

			// An abort acknowledgement stores "0", which indyAbort waits for, and returns to idle.
			// When the abort came from stopOperation during inventory (RF command 2), the repeat
			// filter is cleared and completion message 2 goes to the handler.
			case 0xFCBF:
				setResultString("0");
				setState(STATE_IDLE);

				if (commandBuffer.getRFCommand() == 2) {
					knownKeys.clear();
					sendMessage(2, 0, null);
				}
				break;

			default:
				break;
		}

		return packetType;
	}

	/**
	 * Decodes one framed packet with RadioResponse, whose fields hold, as the log line names them,
	 * the version, flags, packet type and length in 4-byte words. RF packets update the counters
	 * and send tag or access data; host command echoes are only logged. Returns the packet type,
	 * or -3 when it is unknown.
	 */
	private int processCmdPackets(byte[] buffer) {
		RadioCommands.RadioResponse response = new RadioCommands.RadioResponse(buffer);

		LogUtil.log(3, true, "ProtocolImpinj", "processCmdPackets: version=" + response.type + ", flags=" + String.format("0x%02X", response.status) + ", type=" + response.address + ", length=" + response.value);

		switch (response.address) {

			/***************************************************************************/
			/* RF packets                                                              */
			/***************************************************************************/
			case 0:
				LogUtil.log(3, true, "ProtocolImpinj", "RFID_PACKET_TYPE_COMMAND_BEGIN");
				// Command begin and command end both store "0". The numbers at offsets 11 and 15
				// are only logged, and a packet shorter than 16 bytes skips them.
				if (buffer.length >= 16) {
					int cmd = ArrayUtil.readInt32At(buffer, 11);
					int ms = ArrayUtil.readInt32At(buffer, 15);
					LogUtil.log(3, true, "ProtocolImpinj", "cmd=" + cmd + ", ms=" + ms);
				}
				setResultString("0");
				break;
			case 1:
				LogUtil.log(3, true, "ProtocolImpinj", "RFID_PACKET_TYPE_COMMAND_END");
				if (buffer.length >= 16) {
					int ms = ArrayUtil.readInt32At(buffer, 11);
					int status = ArrayUtil.readInt32At(buffer, 15);
					LogUtil.log(3, true, "ProtocolImpinj", "ms=" + ms + ", status=" + status);
				}
				setResultString("0");
				break;
			case 2:
				LogUtil.log(3, true, "ProtocolImpinj", "RFID_PACKET_TYPE_ANTENNA_CYCLE_BEGIN");
				break;
			case 3:
				LogUtil.log(3, true, "ProtocolImpinj", "RFID_PACKET_TYPE_ANTENNA_BEGIN");
				break;
			case 4:
				LogUtil.log(3, true, "ProtocolImpinj", "RFID_PACKET_TYPE_18K6C_INVENTORY_ROUND_BEGIN");
				break;
			case 5:
				LogUtil.log(3, true, "ProtocolImpinj", "RFID_PACKET_TYPE_18K6C_INVENTORY");

				// Inventory data starts at offset 20 of a frame that is 8 + 4 × length bytes long,
				// so length 9 gives (9 - 3) × 4 = 24 data bytes. A tag counts only when data
				// exists, flag bit 0 is clear and the state is inventory.
				int dataLength = (response.value - 3) * 4;
				if (dataLength > 0 && ((response.status & 0x01) == 0) && (getState() == 1)) {
					channel.incTotalReadCount2();
					// Inventory mode 1 reports every tag read. Any other mode reports only the
					// first read, and mode 0 also stops the inventory below.
					if (settings.getInventoryMode() == 1 || channel.getTotalReadCount2() <= 1) {
						// Flag bits 6-7 give the number of pad bytes at the end. Two more bytes
						// follow the EPC, plus 12 FastID bytes when flag 0x04 is set. Example:
						// length 8, flags 0x80 and no FastID give 20 bytes, 18 after padding, and
						// epcLength 16; with PC reporting off, the tag string has 28 hex digits.
						int epcDataLength = dataLength - ((response.status >> 6) & 0x3);
						boolean existFastId = (response.status & 0x04) != 0;
						// The FastID data takes 12 bytes after the EPC.
						int epcLength = existFastId ? epcDataLength - 2 - 12 : epcDataLength - 2;
						byte[] epcData = new byte[epcLength];

						System.arraycopy(buffer, 20, epcData, 0, epcLength);

						StringBuilder tagIdSb = new StringBuilder(formatHexSkippingHeader(epcData));
						String tagId = tagIdSb.toString();

						boolean sendInventoryMsg = true;

						// The repeat check uses only the EPC text, before RSSI and the other
						// suffixes are added, so the same tag seen with a different RSSI still
						// counts as a repeat.
						if (settings.getInventoryEpcFilterState() != 0) {
							sendInventoryMsg = !knownKeys.contains(tagId);
						}

						if (sendInventoryMsg) {
							// Keys are recorded even while filtering is off, so turning the filter
							// on later in the same inventory also suppresses tags already
							// reported.
							knownKeys.add(tagId);

							if (settings.getInventoryRssiReportState() != 0) {
								tagIdSb.append(";rssi:");
								// RSSI is a signed 16-bit value in tenths, with the low byte at
								// offset 16 and the high byte at 17. Example: 4C FD gives 0xFD4C =
								// -692, reported as "-69.2".
								short rssi = (short) (((buffer[17] & 0xff) << 8) | (buffer[16] & 0xff));
								float fRssi = rssi / 10f;
								tagIdSb.append(String.format(Locale.US, "%.1f", fRssi));
							}

							if (settings.getInventoryFastIdReportState() != 0 && existFastId) {
								tagIdSb.append(";fastID:");

								StringBuilder fastIdBuilder = new StringBuilder();
								// FastID bytes start after the EPC and the 2 bytes that follow it,
								// at offset 20 + epcLength + 2.
								int startIndex = 20 + epcLength + 2;
								for (int i = 0; i < 12; i++) {
									fastIdBuilder.append(String.format(Locale.US, "%02X", buffer[startIndex + i]));
								}
								tagIdSb.append(fastIdBuilder.toString());
							}

							if (settings.getInventoryPhaseReportState() != 0) {
								tagIdSb.append(";phase:");
								// 7-bit phase value scaled to degrees.
								float phasef = (360 * (buffer[18] & 0x7f)) >> 7;
								tagIdSb.append(String.format(Locale.US, "%.1f", phasef));
							}

							if (settings.getInventoryChannelReportState() != 0) {
								ChannelInfo[] channels = settings.getChannelInfos();
								if (channels != null) {
									// Only the low 6 bits of byte 19 are compared with the entry
									// number; the antenna bits read below are masked off.
									byte channelEntryNumber = (byte) (buffer[19] & 0x3F);
									for (ChannelInfo channelInfo : channels) {
										if (channelInfo.mEntryNumber == channelEntryNumber) {
											String channelFreqStr = channelInfo.mFrequency;
											// Frequencies are stored as kHz text, so "917300"
											// becomes "917.300 MHz". Entries shorter than six
											// characters, such as "N/A", add nothing, and every
											// matching entry adds its own field.
											if (channelFreqStr.length() >= 6) {
												channelFreqStr = channelFreqStr.substring(0, 3) + "." + channelFreqStr.substring(3) + " MHz";
												tagIdSb.append(";channel:" + channelFreqStr);
											}
										}
									}
								}
							}

							if (settings.getInventoryAntennaPortReportState() != 0) {
								tagIdSb.append(";antenna:");
								// Bits 6-7 of byte 19 give ports 0 to 3. When flag 0x20 is set,
								// extra bits from byte 15 are added, taken one way for MAC version
								// 0x01010000 and later and another way before it. Example for a
								// newer version: byte 15 = 0x08 gives (0x08 >> 1) & 0x7c = 4, so
								// base port 1 becomes 5.
								int basePort = (buffer[19] >> 6) & 0x03;
								int antennaPort = basePort;

								boolean inventoryAntennaRetag = (response.status & 0x20) != 0;
								if (inventoryAntennaRetag) {
									int moreAntennaOffset = 0;
									if (getLongConfigValue() >= 0x01010000L) {
										moreAntennaOffset = (buffer[15] >> 1) & 0x7c;
									} else {
										moreAntennaOffset = (buffer[15] >> 4) & 0x0C;
									}
									antennaPort = antennaPort + moreAntennaOffset;
									LogUtil.log(3, true, "ProtocolImpinj", "antenna: " + moreAntennaOffset + ", " + basePort + ", " + antennaPort);
								}

								tagIdSb.append(antennaPort);
							}

							// Report the tag with its optional data.
							sendMessage(1, 0, tagIdSb.toString());
						}
					}

					// In single-read mode the first reported tag ends the inventory: stopOperation
					// runs, message 2 reports completion, and the repeat filter is cleared for the
					// next run.
					if (settings.getInventoryMode() == 0 && channel.getTotalReadCount2() >= 1 && getState() == 1) {
						stopOperation();
						sendMessage(2, 0, null);
						knownKeys.clear();
					}
				}
				break;
			case 6:
				LogUtil.log(3, true, "ProtocolImpinj", "RF_PACKET_TYPE_18K6C_TAG_ACCESS");

				// Flag bits 6-7 give the pad bytes. The command is the byte at offset 12, or, when
				// that byte is 0, a 16-bit value at offset 19, which selects the E2xx cases below.
				int parameters = (response.status >> 6) & 0x3;
				int command = buffer[12] & 0xFF;
				if (command == 0) {
					command = ArrayUtil.readUInt16At(buffer, 19);
				}

				// Error codes are stored for every access packet, so at command end
				// analyzeOtherPacket sees the codes of the last packet.
				channel.setTagErrorCode2(buffer[13] & 0xFF);
				channel.setProErrorCode2(ArrayUtil.readUInt16At(buffer, 15));

				// Flag 0x02 marks a backscatter error, recorded only when no access has succeeded
				// yet, and flag 0x01 marks another error. Packets with neither flag count as
				// successful accesses.
				if ((response.status & 0x02) > 0) {
					if (channel.getSuccesfulAccessPackets2() == 0) {
						channel.setBackScatteredError2(1);
					}
					break;
				} else if ((response.status & 0x01) > 0) {
					if (channel.getSuccesfulAccessPackets2() == 0) {
						channel.setProErrorCode2(channel.getProErrorCode2());
					}
					break;
				} else {
					channel.incSuccessfulAccessPackets2();
				}

				// Data length is the length in words times 4, minus the 12 bytes after the header
				// and the pad bytes; length 6 with no pad gives 12 data bytes at offset 20.
				dataLength = response.value * 4 - 12 - parameters;

				LogUtil.log(3, true, "ProtocolImpinj", "command=" + command + "(" + String.format(Locale.US, "0x%04x", command) + "), header.length=" + response.value + ", dataLength=" + dataLength + ", pad=" + parameters + ", data=" + ArrayUtil.toHexString(buffer, 20, dataLength));

				// Each command sends data only for the first successful access packet (count equal
				// to 1), so repeated replies in one operation produce one message. The event ids
				// match convertAdcType for the RF command that started the operation, so the data
				// sent here and the completion sent by analyzeOtherPacket use the same event.
				switch (command) {
					case 0x30:
					case 0x31:
					case 0xD5:
						if (dataLength > 0 && channel.getSuccesfulAccessPackets2() == 1) {
							byte[] tagid = new byte[dataLength];
							System.arraycopy(buffer, 20, tagid, 0, dataLength);
							String tagidStr = toHexString(tagid);
							if (tagidStr != null) {
								// Only the NXP authentication sets the challenge that is appended.
								if (command == 0xD5 && commandBuffer.getIChallenge() != null) {
									tagidStr = tagidStr.concat(commandBuffer.getIChallenge());
								}
								sendMessage(23, 0, tagidStr);
							}
						}
						break;

					case 0x33:
						if (dataLength == 4 && channel.getSuccesfulAccessPackets2() == 1) {
							byte[] tagid = new byte[dataLength];
							System.arraycopy(buffer, 20, tagid, 0, dataLength);
							String tagidStr = toHexString(tagid);
							if (tagidStr != null) {
								sendMessage(3, 0, tagidStr);
							}
						}
						break;

					case 0xC2:
						if (dataLength > 0 && channel.getSuccesfulAccessPackets2() == 1) {
							byte[] rnData = new byte[dataLength];
							System.arraycopy(buffer, 20, rnData, 0, dataLength);
							String rnStr = toHexString(rnData);
							if (rnStr != null) {
								// The same reply code is routed by state: state 1102 sends event
								// 102, state 8 sends event 8, and any other state sends event 3.
								switch (getState()) {
									case 1102:
										sendMessage(102, 0, rnStr);
										break;

									case 8:
										sendMessage(8, 0, rnStr);
										break;

									default:
										sendMessage(3, 0, rnStr);
										break;

								}
							}
						}
						break;

					case 0xC9:
						if (dataLength > 0 && channel.getSuccesfulAccessPackets2() == 1) {
							byte[] rnData = new byte[dataLength];
							System.arraycopy(buffer, 20, rnData, 0, dataLength);
							String rnStr = toHexString(rnData);
							if (rnStr != null) {
								sendMessage(8, 0, rnStr);
							}
						}
						break;

					case 0xD2:
						if (dataLength > 0 && channel.getSuccesfulAccessPackets2() == 1) {
							byte[] rnData = new byte[dataLength];
							System.arraycopy(buffer, 20, rnData, 0, dataLength);
							String rnStr = toHexString(rnData);
							if (rnStr != null) {
								sendMessage(20, 0, rnStr);
							}
						}
						break;

					case 0xD3:
						if (dataLength > 0 && channel.getSuccesfulAccessPackets2() == 1) {
							byte[] rnData = new byte[dataLength];
							System.arraycopy(buffer, 20, rnData, 0, dataLength);
							String rnStr = toHexString(rnData);
							if (rnStr != null) {
								sendMessage(21, 0, rnStr);
							}
						}
						break;

					case 0xD6:
						if (dataLength > 0 && channel.getSuccesfulAccessPackets2() == 1) {
							byte[] rnData = new byte[dataLength];
							System.arraycopy(buffer, 20, rnData, 0, dataLength);
							String rnStr = toHexString(rnData);
							if (rnStr != null) {
								sendMessage(24, 0, rnStr);
							}
						}
						break;

					case 0xD7:
						if (dataLength > 0 && channel.getSuccesfulAccessPackets2() == 1) {
							byte[] rnData = new byte[dataLength];
							System.arraycopy(buffer, 20, rnData, 0, dataLength);
							String rnStr = toHexString(rnData);
							if (rnStr != null) {
								sendMessage(25, 0, rnStr);
							}
						}
						break;

					case 0xE201:
						if (dataLength > 0 && channel.getSuccesfulAccessPackets2() == 1) {
							byte[] rnData = new byte[dataLength];
							System.arraycopy(buffer, 20, rnData, 0, dataLength);
							String rnStr = toHexString(rnData);
							if (rnStr != null) {
								sendMessage(27, 0, rnStr);
							}
						}
						break;

					case 0xE202:
						if (dataLength > 0 && channel.getSuccesfulAccessPackets2() == 1) {
							byte[] rnData = new byte[dataLength];
							System.arraycopy(buffer, 20, rnData, 0, dataLength);
							String rnStr = toHexString(rnData);
							if (rnStr != null) {
								sendMessage(28, 0, rnStr);
							}
						}
						break;

					case 0xE203:
						if (dataLength > 0 && channel.getSuccesfulAccessPackets2() == 1) {
							byte[] rnData = new byte[dataLength];
							System.arraycopy(buffer, 20, rnData, 0, dataLength);
							String rnStr = toHexString(rnData);
							if (rnStr != null) {
								// One reply code serves both privilege actions. The RF command set
								// by setTagPrivilege picks event 29 for 25 and event 30 otherwise,
								// matching convertAdcType.
								int eventId = (commandBuffer.getRFCommand() == 25) ? 29 : 30;
								sendMessage(eventId, 0, rnStr);
							}
						}
						break;

					case 0xE204:
						if (dataLength > 0 && channel.getSuccesfulAccessPackets2() == 1) {
							byte[] rnData = new byte[dataLength];
							System.arraycopy(buffer, 20, rnData, 0, dataLength);
							String rnStr = toHexString(rnData);
							if (rnStr != null) {
								// The same rule applies to file privilege: RF command 27 gives
								// event 31, anything else event 32.
								int eventId = (commandBuffer.getRFCommand() == 27) ? 31 : 32;
								sendMessage(eventId, 0, rnStr);
							}
						}
						break;

					case 0xE205:
						if (dataLength > 0 && channel.getSuccesfulAccessPackets2() == 1) {
							byte[] rnData = new byte[dataLength];
							System.arraycopy(buffer, 20, rnData, 0, dataLength);
							String rnStr = toHexString(rnData);
							if (rnStr != null) {
								sendMessage(33, 0, rnStr);
							}
						}
						break;

					default:
						break;
				}
				break;

			case 7:
				LogUtil.log(3, true, "ProtocolImpinj", "RF_PACKET_TYPE_ANTENNA_CYCLE_END");
				break;
			case 8:
				LogUtil.log(3, true, "ProtocolImpinj", "RF_PACKET_TYPE_ANTENNA_END");
				break;
			case 9:
				LogUtil.log(3, true, "ProtocolImpinj", "RF_PACKET_TYPE_18K6C_INVENTORY_ROUND_END");
				break;
			case 10:
				LogUtil.log(3, true, "ProtocolImpinj", "RF_PACKET_TYPE_INVENTORY_CYCLE_BEGIN");
				break;
			case 11:
				LogUtil.log(3, true, "ProtocolImpinj", "RF_PACKET_TYPE_INVENTORY_CYCLE_END");
				break;
			case 12:
				LogUtil.log(3, true, "ProtocolImpinj", "RF_PACKET_TYPE_CARRIER_INFO");
				break;
			case 14:
				LogUtil.log(3, true, "ProtocolImpinj", "RF_PACKET_TYPE_COMMAND_ACTIVE");
				break;


			/***************************************************************************/
			/* User HOST commands                                                      */
			/***************************************************************************/
			case 0x0901:
				LogUtil.log(3, true, "ProtocolImpinj", "HST_INV_CFG");
				break;
			case 0x0FF0:
				LogUtil.log(3, true, "ProtocolImpinj", "RFID_PACKET_TYPE_18K6C_INVENTORY_START");
				break;
			case 0x0FF1:
				LogUtil.log(3, true, "ProtocolImpinj", "RFID_PACKET_TYPE_STOP_OPERATION");
				break;
			case 0xFCBF:
				LogUtil.log(3, true, "ProtocolImpinj", "RF_PACKET_TYPE_ABORT_OPERATION");
				break;

			// Unknown types return -3, which analyzeOtherPacket treats as the end of any
			// non-inventory operation.
			default:
				LogUtil.log(3, true, "ProtocolImpinj", "Unknown packet type! => " + response.address);
				return -3;
		}

		return response.address;
	}

	/*************************************************************************************
	 * Handling register Read/Write.
	 ****************************************************************************/

	private int indyReadOemRegister(int wAddress) {
		// Requests an OEM register read by writing the address to 0x0500 and 3 to the invoke
		// register 0xF000; the reply comes back as an OEM packet parsed in state 11. Returns the
		// sum of the bytes sent, so a positive value only means that at least one write went out.
		LogUtil.log(3, true, "ProtocolImpinj", "indyReadOemRegister() address=" + Integer.toHexString(wAddress));

		int result = 0;

		// Write the OEM register address.
		result += indyWriteMacRegister(0x0500, wAddress);

		// Invoke OEM register read.
		result += indyWriteMacRegister(0xF000, 3);

		return result;
	}

	/**
	 * Writes an OEM register through three MAC writes: the address to 0x0500, the value to 0x0501,
	 * then 2 to 0xF000. A 30 ms pause follows before the next command. Returns the sum of the
	 * bytes sent.
	 */
	private int indyWriteOemRegister(int wAddress, int dwValue) {
		LogUtil.log(3, true, "ProtocolImpinj", "indyWriteOemRegister() address=" + String.format(Locale.US, "0x%04x", wAddress) + ", dwValue=" + String.format(Locale.US, "0x%08x", dwValue));

		int result = 0;

		// Write register address to OEM register address.
		result += indyWriteMacRegister(0x0500, wAddress);

		// Write new value to OEM register value.
		result += indyWriteMacRegister(0x0501, dwValue);

		// Invoke OEM register write.
		result += indyWriteMacRegister(0xF000, 2);

		// Wait 30 ms after the register write.
		SysUtil2.delay(30L);

		return result;
	}

	/**
	 * Writes a MAC register.
	 *
	 * @param address The target register address.
	 * @param value   The register value.
	 * @return The result of sending the packet, or 0 when no packet was built.
	 */
	private int indyWriteMacRegister(int address, int value) {
		// Every MAC register write in this class passes through here. Writing to 0xF000, which is
		// the same register as the decimal 61440 used elsewhere, starts the command prepared in
		// the other registers.
		LogUtil.log(3, true, "ProtocolImpinj", "indyWriteMacRegister() address=" + String.format(Locale.US, "0x%04x", address) + ", dwValue=" + String.format(Locale.US, "0x%08x", value));

		int result = 0;

		byte[] packet = impinjChip.getWriteRegisterData(address, value);
		if (packet != null && packet.length > 0)
			result += writePacket(packet);

		return result;
	}

	/**
	 * Sends a MAC register read request. The caller must set state 9 first, so that the reply is
	 * parsed as a register response. Returns the bytes sent.
	 */
	private int indyReadMacRegister(int address) {
		LogUtil.log(3, true, "ProtocolImpinj", "indyReadMacRegister() address=" + String.format(Locale.US, "0x%04x", address));

		int result = 0;

		// Read MAC register.
		byte[] packet = impinjChip.getReadRegisterData(address);
		if ((packet != null) && (packet.length > 0)) {
			result += writePacket(packet);
		}

		return result;
	}

	/**
	 * Packs a hex mask into 32-bit words, first byte in the low 8 bits, and writes them to
	 * consecutive registers starting at address. The last word clears bits past the mask length,
	 * keeping the high-order bits of a partial byte. Example: 12 bits of "ABCD" give the word
	 * 0xCDAB, then mask 0xF00 is cleared, leaving 0xC0AB. The string must hold at least ceil(bits
	 * / 8) bytes.
	 */
	private void indyWriteMacRegisterMask(short address, int bits, String maskStr) {
		LogUtil.log(3, true, "ProtocolImpinj", "indyWriteMacRegisterMask() address=" + Integer.toHexString(address));

		byte[] mask = ArrayUtil.hexToBytes(maskStr);
		int byteCount = (bits + 8 - 1) / 8;
		int level = 0;
		int value = 0;
		int index = 0;

		while (byteCount > 0) {
			value = 0;
			level = 0;
			int count = Math.min(byteCount, 4);
			byteCount -= count;

			while (count > 0) {
				value |= (mask[index++] & 0xff) << level;
				count--;
				level += 8;
			}

			if (byteCount <= 0 && bits % 8 > 0) {
				value &= ~((-1 << (32 - (8 - bits % 8))) >>> (32 - (level - bits % 8)));
			}

			indyWriteMacRegister(address++, value);
		}
	}

	/**
	 * Reads a MAC or OEM register.
	 *
	 * @param type    Specifies type of register. (MAC=0, OEM=1)
	 * @param wOffset Register address
	 * @return The read value, -3 for an invalid type or -1 on failure.
	 */
	public long indyReadRegister(int type, int wOffset) {
		// Reads a MAC register (type 0) or an OEM register (type 1) and waits for the reply.
		// Returns the value, -3 for any other type, or -1 when nothing was sent. The state is set
		// before the request goes out, so a quick reply is already parsed under the right state; a
		// stored "-32" after a timeout comes back as -32.
		LogUtil.log(3, true, "ProtocolImpinj", "indyReadRegister() type=" + type + " address=" + Integer.toHexString(wOffset));

		long result = 0;
		int retValue;

		if ((type != 0) && (type != 1)) {
			result = -3;
		} else {

			// Passing through idle first drops any state left by an earlier operation before the
			// new state is set.
			setState(STATE_IDLE);

			commandBuffer.resetValues();
			commandBuffer.setRFCommand(1000);

			if (type == 0) {
				setState(9);
				retValue = indyReadMacRegister(wOffset);
			} else {
				setState(11);
				retValue = indyReadOemRegister(wOffset);
			}

			if (retValue > 0) {

				startResponseThread(0L);

				if (getResultString() != null) {
					result = ArrayUtil.parseDecimalLong(getResultString());
					LogUtil.log(3, true, "ProtocolImpinj", "indyReadRegister() readValue=" + result);
				} else {
					result = -1;
				}

			} else {
				result = -1;
			}
		}

		return result;
	}

	/**
	 * @param type    Specifies type of register. (MAC=0, OEM=1)
	 * @param wOffset Register address
	 * @param value   The value to write
	 */
	public int indyWriteRegister(int type, int wOffset, int value) {
		// Writes a MAC or OEM register without waiting for a reply. Returns the bytes sent
		// (positive on success), or -3 for an unknown type. The state is 10 or 12 only while
		// sending and idle afterwards.
		LogUtil.log(3, true, "ProtocolImpinj", "indyWriteRegister() type=" + type + " address=" + Integer.toHexString(wOffset) + " value=" + value);

		int result = 0;
		int retValue;

		if ((type != 0) && (type != 1)) {
			result = -3;
		} else {

			setState(STATE_IDLE);
			commandBuffer.resetValues();
			commandBuffer.setRFCommand(1001);

			if (type == 0) {
				setState(10);
				retValue = indyWriteMacRegister(wOffset, value);
			} else {
				setState(12);
				retValue = indyWriteOemRegister(wOffset, value);
			}

			setState(STATE_IDLE);

			result = retValue;
		}

		return result;
	}

	/************************************************************************************
	 * Inventory related.
	 ***********************************************************************************/

	private int configureSearchFlags() {
		// Writes 1 to 0x0902, then writes 0x0905, including the unitMask bit only when the toggle
		// setting is non-zero. The result is the sum of both byte counts.
		int result = indyWriteMacRegister(0x0902, 1);

		boolean use2ndSelect = settings.getToggle() != 0;
		int wValue = (use2ndSelect ? BitUtil.unitMask() : 0) | BitUtil.extractBits31At1(0);

		result += indyWriteMacRegister(0x0905, wValue);

		return result;
	}

	/**
	 * Makes the same two writes as configureSearchFlags but always includes unitMask, whatever the
	 * toggle setting is; setSimpleInventory uses it.
	 */
	private int configureSearchFlagsDefault() {
		int result = indyWriteMacRegister(0x0902, 1);

		int wValue = BitUtil.unitMask() | BitUtil.extractBits31At1(0);

		result += indyWriteMacRegister(0x0905, wValue);

		return result;
	}

	/*************************************************************************************
	 * Challenge
	 ************************************************************************************/

	public int configureChallenge(int cmd) {
		// Encodes the saved crypto suite with the prior-authentication and prior-challenge flags
		// and writes it to 0x0E00, then writes the challenge-mode register (0x0E01) and the
		// authentication-mode register (0x0E0C). Returns 0 when DeviceUtil2 reports challenge
		// unsupported or when every step succeeds, -101 when the codec rejects the suite, and a
		// non-positive error otherwise.
		LogUtil.log(3, true, "ProtocolImpinj", "configureChallenge() cmd=" + cmd);

		if (DeviceUtil2.isChallengeUnsupported()) {
			return 0;
		}

		int result = 0;

		int csi = settings.getCryptoSuiteIndex();
		boolean ap = settings.getPriorAuthenticationState();
		boolean cp = settings.getPriorChallengeState();

		LogUtil.log(3, true, "ProtocolImpinj", "csi=" + csi + " enableAuthentication=" + ap + " enableChallenge=" + cp);

		int csi_field;

		csi_field = ParamCodec.CryptoSuiteCodec.encode(csi, ap, cp);

		if (csi_field < 0) {
			result = -101;
		} else {
			result = indyWriteMacRegister(0x0E00, csi_field);
			if (result > 0) {
				result = configureChallengeCmd(cmd);
				if (result == 0) {
					result = configureAuthentication(cmd);
				}
			}

			result = result > 0 ? 0 : result;
		}

		return result;
	}


    /**
     * Log tag for the methods below; it has the same text as TAG.
     */
    private static final String LOG_TAG = "ProtocolImpinj";

    // Config Challenge
    public int configureChallengeWithCsi(int mode, int csi) {
        // Runs the same sequence as configureChallenge, but with the given suite index instead of
        // the saved one, and skips everything when DeviceUtil2 reports a simulated device. The
        // registers 3584, 3585 and 3596 are 0x0E00, 0x0E01 and 0x0E0C.
        LogUtil.log(3, LOG_ENABLED, LOG_TAG, "configureChallenge() cmd=" + mode + " csi=" + csi);

        if (DeviceUtil2.isSimulated()) {
            return 0;
        }

        boolean priorAuthenticationEnabled = settings.getPriorAuthenticationState();
        boolean priorChallengeEnabled = settings.getPriorChallengeState();

        LogUtil.log(3, LOG_ENABLED, LOG_TAG, "csi=" + csi + " enableAuthentication=" + priorAuthenticationEnabled);

        int data = ParamCodec.CryptoSuiteCodec.encode(csi, priorAuthenticationEnabled, priorChallengeEnabled);

        if (data < 0) {
            return -101;
        }

        int result = indyWriteMacRegister(3584, data);

        if (result > 0) {
            result = configureChallengeCmd(mode);
            if (result == 0) {
                result = configureAuthentication(mode);
            }
        }


        return (result > 0) ? 0 : result;
    }

    /**
     * Writes the saved challenge-immediate flag, as an int, to 3585 (0x0E01). Returns 0 once bytes
     * were sent, otherwise the non-positive count.
     */
    public int configureChallengeCmd(int mode) {


        LogUtil.log(3, LOG_ENABLED, LOG_TAG, "configureChallenge() cmd=" + mode);
        if (DeviceUtil2.isSimulated()) {
            return 0;
        }

        int bitData = ParamCodec.BitToInt.toInt(settings.getChallengeImmediateState());
        int result = indyWriteMacRegister(3585, bitData);


        return (result > 0) ? 0 : result;
    }

    /**
     * Writes the saved authentication flag to 3596 (0x0E0C) and returns 0 when the write was sent.
     */
    public int configureAuthentication(int mode) {
        LogUtil.log(3, LOG_ENABLED, LOG_TAG, "configureAuthentication() cmd=" + mode);

        if (DeviceUtil2.isSimulated()) {
            return 0;
        }

        int bitData = ParamCodec.FlagToInt.toInt(settings.getAuthenticationIntermediateState());
        int result = indyWriteMacRegister(3596, bitData);

        return (result > 0) ? 0 : result;
    }

    /**
     * Writes the inventory configuration from saved settings: register 2304 (session target,
     * session and select target), 2305 (16385 with the selection mask on, 1 with it off) and 515
     * (extension flags). Fails only when the three byte counts add up to 0 or less. After the
     * first success it also reads the channel table, which costs one register round trip per
     * channel field.
     */
    public boolean configureInventory(int mode) {
        LogUtil.log(3, LOG_ENABLED, LOG_TAG, "configureInventory() cmd=" + mode);


        int sessionTarget = BitUtil.extractNibble0(0);
        int inventorySelectTarget;
        int selectionEnable;
        int result;
        if (settings.getSelectionMaskState()) {
            sessionTarget |= BitUtil.extractBit4(settings.getInventorySessionTarget());
            sessionTarget |= BitUtil.extractBits2At5(settings.getSession());
            // With the mask on, the select-target field gets the saved target plus 1, so target 0
            // gives the same field value 1 as the mask-off branch, and target 1 gives 2.
            inventorySelectTarget = BitUtil.extractBits2At7(settings.getInventorySelectionTarget() + 1);
            selectionEnable = BitUtil.extractBits23(0);
            sessionTarget = sessionTarget | inventorySelectTarget | selectionEnable;
            result = indyWriteMacRegister(2304, sessionTarget);
            selectionEnable = 16385;
            BitUtil.setLow14(selectionEnable);
        } else {
            sessionTarget |= BitUtil.extractBit4(settings.getInventorySessionTarget());
            sessionTarget |= BitUtil.extractBits2At5(settings.getSession());
            inventorySelectTarget = BitUtil.extractBits2At7(1);
            selectionEnable = BitUtil.extractBits23(0);
            sessionTarget |= inventorySelectTarget | selectionEnable;
            result = indyWriteMacRegister(2304, sessionTarget);
            selectionEnable = 1;
            BitUtil.clearLow14(selectionEnable);
        }


        result += indyWriteMacRegister(2305, (selectionEnable));

        int data2 = settings.getImpinjExtensions();
        result += indyWriteMacRegister(515, data2);

        if (result <= 0) {
            return false;
        }

        if (settings.getChannelInfos() == null) {
            ChannelInfo[] channelInfos = readChannelEntries();
            settings.setChannelInfos(channelInfos);
        }

        return true;
    }

    /**
     * Same as configureInventory, but first stores a block-write mode in the extension flags.
     */
    public boolean configureInventoryWriteMode(int mode, int wrMode) {
        LogUtil.log(3, LOG_ENABLED, LOG_TAG, "configureInventory() cmd=" + mode + " blockWriteMode=" + wrMode);

        int data2 = settings.getImpinjExtensions();
        data2 = data2 & ~0x0F;
        data2 = data2 | (wrMode & 0x0F);
        settings.setImpinjExtensions(data2);


        int sessionTarget = BitUtil.extractNibble0(0);
        int inventorySelectTarget;
        int selectionEnable;
        int result;
        if (settings.getSelectionMaskState()) {
            sessionTarget |= BitUtil.extractBit4(settings.getInventorySessionTarget());
            sessionTarget |= BitUtil.extractBits2At5(settings.getSession());
            inventorySelectTarget = BitUtil.extractBits2At7(settings.getInventorySelectionTarget() + 1);
            selectionEnable = BitUtil.extractBits23(0);
            sessionTarget = sessionTarget | inventorySelectTarget | selectionEnable;
            result = indyWriteMacRegister(2304, sessionTarget);
            selectionEnable = 16385;
            BitUtil.setLow14(selectionEnable);
        } else {
            sessionTarget |= BitUtil.extractBit4(settings.getInventorySessionTarget());
            sessionTarget |= BitUtil.extractBits2At5(settings.getSession());
            inventorySelectTarget = BitUtil.extractBits2At7(1);
            selectionEnable = BitUtil.extractBits23(0);
            sessionTarget |= inventorySelectTarget | selectionEnable;
            result = indyWriteMacRegister(2304, sessionTarget);
            selectionEnable = 1;
            BitUtil.clearLow14(selectionEnable);
        }


        result += indyWriteMacRegister(2305, (selectionEnable));


        result += indyWriteMacRegister(515, settings.getImpinjExtensions());


        // Same sum rule and one-time channel read as configureInventory.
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
        // Saved before the registers are built, so later configureInventory calls keep the same
        // selection choice.
        settings.setSelectionMaskState(selectionEnabled);
        if (selectionEnabled) {
            sessionTarget |= BitUtil.extractBit4(settings.getInventorySessionTarget());
            sessionTarget |= BitUtil.extractBits2At5(settings.getSession());
            inventorySelectTarget = BitUtil.extractBits2At7(settings.getInventorySelectionTarget() + 1);
            selectionEnable = BitUtil.extractBits23(0);
            sessionTarget = sessionTarget | inventorySelectTarget | selectionEnable;
            result = indyWriteMacRegister(2304, sessionTarget);
            selectionEnable = 16385;
            BitUtil.setLow14(selectionEnable);
        } else {
            sessionTarget |= BitUtil.extractBit4(settings.getInventorySessionTarget());
            sessionTarget |= BitUtil.extractBits2At5(settings.getSession());
            inventorySelectTarget = BitUtil.extractBits2At7(1);
            selectionEnable = BitUtil.extractBits23(0);
            sessionTarget |= inventorySelectTarget | selectionEnable;
            result = indyWriteMacRegister(2304, sessionTarget);
            selectionEnable = 1;
            BitUtil.clearLow14(selectionEnable);
        }


        result += indyWriteMacRegister(2305, (selectionEnable));

        int data2 = settings.getImpinjExtensions();
        result += indyWriteMacRegister(515, data2);

        // Same sum rule and one-time channel read as configureInventory.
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

        int data2 = settings.getImpinjExtensions();
        data2 = data2 & ~0x0F;
        data2 = data2 | (wrMode & 0x0F);
        settings.setImpinjExtensions(data2);


        int sessionTarget = BitUtil.extractNibble0(0);
        int inventorySelectTarget;
        int selectionEnable;
        int result;
        settings.setSelectionMaskState(selectionEnabled);
        if (selectionEnabled) {
            sessionTarget |= BitUtil.extractBit4(settings.getInventorySessionTarget());
            sessionTarget |= BitUtil.extractBits2At5(settings.getSession());
            inventorySelectTarget = BitUtil.extractBits2At7(settings.getInventorySelectionTarget() + 1);
            selectionEnable = BitUtil.extractBits23(0);
            sessionTarget = sessionTarget | inventorySelectTarget | selectionEnable;
            result = indyWriteMacRegister(2304, sessionTarget);
            selectionEnable = 16385;
            BitUtil.setLow14(selectionEnable);
        } else {
            sessionTarget |= BitUtil.extractBit4(settings.getInventorySessionTarget());
            sessionTarget |= BitUtil.extractBits2At5(settings.getSession());
            inventorySelectTarget = BitUtil.extractBits2At7(1);
            selectionEnable = BitUtil.extractBits23(0);
            sessionTarget |= inventorySelectTarget | selectionEnable;
            result = indyWriteMacRegister(2304, sessionTarget);
            selectionEnable = 1;
            BitUtil.clearLow14(selectionEnable);
        }


        result += indyWriteMacRegister(2305, (selectionEnable));


        result += indyWriteMacRegister(515, settings.getImpinjExtensions());


        // Same sum rule and one-time channel read as configureInventory.
        if (result <= 0) {
            return false;
        }

        if (settings.getChannelInfos() == null) {
            ChannelInfo[] channelInfos = readChannelEntries();
            settings.setChannelInfos(channelInfos);
        }

        return true;
    }


    private void makeSelectCondition(int status, String data, int rssi, int phase) {

        LogUtil.log(3, LOG_ENABLED, LOG_TAG, "makeSelectCondition()");

        deviceSettings.clear();

        if (data != null) {
            deviceSettings.setData(data);
            deviceSettings.setStatus((int) status);
            deviceSettings.setPhase((short) (data.length() * 4));
            deviceSettings.setRssi((short) rssi);
            deviceSettings.setCount((int) phase);
        } else {
            deviceSettings.setData(TagInfo.defaultCode);
            deviceSettings.setPhase((short) (TagInfo.defaultCode.length() * 4));
        }

        LogUtil.log(3, LOG_ENABLED, LOG_TAG, "make mask = " + deviceSettings.getData());

    }

    private SelectionCriterias readSelectionCriterias() {
        SelectionCriterias criterias = new SelectionCriterias();
        for (int i = 0; i < 8; i++) {

            indyWriteMacRegister(2048, i);

            String target_action_enable = getRegSettingString(32);
            int value = (ArrayUtil.parseDecimalInt(target_action_enable));

            if (value == 0) {
                break;
            }

            // Target sits in bits 1–3 and action in bits 4–6. setSelectionMask must pack them at
            // the same positions, or a read-back yields different criteria.
            int target = (value >> 1) & 0x07;
            int action = (value >> 4) & 0x07;

            String mem_bank = getRegSettingString(30);
            int bank = ArrayUtil.parseDecimalInt(mem_bank);

            String length_string = getRegSettingString(33);
            int length = ArrayUtil.parseDecimalInt(length_string);

            String offset_string = getRegSettingString(31);
            int offset = ArrayUtil.parseDecimalInt(offset_string);


            StringBuilder builder = new StringBuilder();
            // mask length is in bits, stored in 32-bit words
            int mem_words = length / 32;
            if ((length % 32) > 0) {
                mem_words++;

            }

            for (int j = 0, k = 45; j < mem_words; j++, k++) {

                String mem_word = getRegSettingString(k);
                builder.append(mem_word);
            }

            String mask_string = builder.substring(0, (length + 7) / 8 * 2);


            criterias.makeCriteria(target, bank, mask_string, offset, length, action);
        }

        return criterias;
    }

    private void copySelectionCriterias(SelectionCriterias criterias) {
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

    private int setSelectionMask() {
        int result = 0;

        if (selectionCriterias != null && selectionCriterias.getCriteria() != null && selectionCriterias.getCriteria().size() > 0) {
            List<SelectionCriterias.Criteria> clist = selectionCriterias.getCriteria();
            int i = 0;
            LogUtil.log(3, LOG_ENABLED, LOG_TAG, "setSelectionMask() size=" + selectionCriterias.size());

            for (Iterator<SelectionCriterias.Criteria> iter = clist.iterator(); iter.hasNext(); i++) {

                SelectionCriterias.Criteria citem = iter.next();
                LogUtil.log(3, LOG_ENABLED, LOG_TAG, citem.toString());

                result += indyWriteMacRegister(2048, i);

                int data0 = BitUtil.defaultMask() | BitUtil.extractBits3At1(citem.getTarget()) | BitUtil.extractBits3At4(citem.getAction()) | BitUtil.extractBits24At8(0);
                result += indyWriteMacRegister(2049, data0);

                int data1 = BitUtil.extractBits2(citem.getBank()) | BitUtil.extractBits2Low(0);
                result += indyWriteMacRegister(2050, data1);

                int data2 = citem.getOffset();
                result += indyWriteMacRegister(2051, data2);

                int data3 = BitUtil.extractByte0(citem.getLength()) | BitUtil.extractBits24(0);
                result += indyWriteMacRegister(2052, data3);


                indyWriteMacRegisterMask((short) 2053, citem.getByteAlignedLength(), citem.getMask());

                result += indyWriteMacRegister(2048, i);


            }

            // disable the remaining criteria slots
            for (int j = i; j < 8; j++) {

                indyWriteMacRegister(2048, j);
                int data0 = 0;
                indyWriteMacRegister(2049, data0);
            }
        }
        return result;
    }

    private int removeSelectionMask() {
        int result = 0;
        LogUtil.log(3, LOG_ENABLED, LOG_TAG, "removeSelectionMask()");

        if (selectionCriterias != null) {
            // The local criteria are dropped too, so a later setSelectionMask writes nothing.
            selectionCriterias.getCriteria().clear();
        }

        for (int i = 7; i >= 0; i--) {
            result += indyWriteMacRegister(2048, i);
            int data0 = 0;
            result += indyWriteMacRegister(2049, data0);
        }

        return result;

    }

    private int setQvalue(String qvalue, String maxqvalue, String minqvalue) {
        int result;
        LogUtil.log(3, LOG_ENABLED, LOG_TAG, "setQvalue()");
        int data0 = (BitUtil.clearLow14(1)) | (BitUtil.extractBits8At6(0)) | (BitUtil.extractBits17At15(0));
        result = indyWriteMacRegister(2305, data0);

        int data1 = 0x01;
        result += indyWriteMacRegister(2306, data1);

        int data2 = (BitUtil.extractLow4(ArrayUtil.parseDecimalInt(qvalue))) | (BitUtil.extractBits4At4(ArrayUtil.parseDecimalInt(minqvalue))) | (BitUtil.extractBits4At8(ArrayUtil.parseDecimalInt(maxqvalue))) | (BitUtil.extractBits8At12(0b100)) | (BitUtil.extractBits12At20(0));
        result += indyWriteMacRegister(2307, data2);

        int data3 = (BitUtil.extractLow8(0)) | (BitUtil.extractBits24At8b(0));
        result += indyWriteMacRegister(2308, data3);

        result += indyWriteMacRegister(2310, 0);
        result += indyWriteMacRegister(1799, 0);

        return result;
    }

    private int indySoftReset() {
        LogUtil.log(3, LOG_ENABLED, LOG_TAG, "indySoftReset()");

        int count = 0;
        byte[] data = impinjChip.getRebootData();
        if (data != null && data.length > 0) {
            count = writePacket(data);
        }

        return count;
    }

    private int indyCancel() {
        LogUtil.log(3, LOG_ENABLED, LOG_TAG, "indyCancel()");

        int count = 0;
        byte[] data = impinjChip.getCancelOperationData();
        if (data != null && data.length > 0) {
            count = writePacket(data);
        }

        return (count > 0) ? 0 : -7;
    }

    public int indyAbort() {
        LogUtil.log(3, LOG_ENABLED, LOG_TAG, "indyAbort()");

        if (mode == 1) {
            channel.setAbortRequested(true);
            channel.setFlushRequested(true);
        }

        byte[] data = impinjChip.getAbortOperationData();
        if (data != null && data.length > 0) {
            writePacket(data);
        }
        startResponseThread(3000L);

        String value = getResultString();
        if (!value.equals("0")) {
            return -1;
        }

        return ArrayUtil.parseDecimalInt((getResultString()));
    }


    // random value in [0, |Max|), or centred around |Max| when Max is negative
    private double jitter(double Max) {
        Random generator = new Random();
        // value spans 0..32767, so random covers 0.0 up to but not including 1.0. Max 6 gives
        // 0.0 up to just below 6.0. Max -4 gives 4.0 down to just above -4.0.
        int value = (generator.nextInt() & 0x7fff);
        double random = ((double) value) / 0x8000;
        double rval = ((random * java.lang.Math.abs(Max)));
        return ((Max < 0) ? java.lang.Math.abs(Max) - (2.0 * rval) : rval);
    }

    private int writeOemChannelEntry() {
        LogUtil.log(3, LOG_ENABLED, LOG_TAG, "indyWriteOemChannelEntry()");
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
                int country_code = settings.getGlobalBand();
                if (getRegionType(country_code) == 1) {
                    oemChannelEntry = 336003840;
                } else {
                    oemChannelEntry = 336003328;
                }

                oemConfig = 0;

                for (int i = 0; i < 50; i++) {
                    if (i < settings.getMaxChannel()) {

                        result = sendCommandWithValue((short) (188 + (i * 3)), 3);
                        if (result != 0) {
                            break;
                        }

                        switch (country_code) {
                            case 5:
                                if (settings.getChannelArrayValue(i) < 10) {
                                    oemConfig = (settings.getStartFreq() + (settings.getChannelSpacing() * settings.getChannelArrayValue(i))) | (settings.getPllDivideRatio() << 16);
                                } else {
                                    oemConfig = 3661 + (settings.getChannelSpacing() * (settings.getChannelArrayValue(i) - 10)) | (settings.getPllDivideRatio() << 16);
                                }
                                break;
                            case 8:
                            case 9:
                                if (settings.getChannelArrayValue(i) < 3) {
                                    if (settings.getChannelArrayValue(i) == 0) {
                                        oemConfig = settings.getStartFreq() | (settings.getPllDivideRatio() << 16);
                                    } else if (settings.getChannelArrayValue(i) == 1) {
                                        oemConfig = 9180 | (settings.getPllDivideRatio() << 16);
                                    } else if (settings.getChannelArrayValue(i) == 2) {
                                        oemConfig = 9192 | (settings.getPllDivideRatio() << 16);
                                    }
                                } else {
                                    oemConfig = 9204 + (settings.getChannelSpacing() * (settings.getChannelArrayValue(i) - 3)) | (settings.getPllDivideRatio() << 16);
                                }
                                break;
                            default:
                                oemConfig = settings.getStartFreq() + (settings.getChannelSpacing() * settings.getChannelArrayValue(i)) | (settings.getPllDivideRatio() << 16);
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

                result = sendCommandWithValue((short) (172), (settings.getGlobalBand()));
                if (result != 0) {
                    getOemSetting(71);
                }
                setRunning(false);

                if (country_code == 9) {
                    int power = getRegSetting(59, 0);
                    RFID.Power.MAX_POWER = 24;
                    if (power > 24) {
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
        switch (region) {
            case 0:
                settings.setMaxChannel(6);
                settings.setStartFreq(9173);
                settings.setChannelSpacing(6);
                settings.setPllDivideRatio(60);
                break;
            case 1:
            case 13:
            case 15:
            case 19:
                settings.setMaxChannel(4);
                settings.setStartFreq(8657);
                settings.setChannelSpacing(6);
                settings.setPllDivideRatio(60);
                break;
            case 2:
                settings.setMaxChannel(50);
                settings.setStartFreq(3611);
                settings.setChannelSpacing(2);
                settings.setPllDivideRatio(24);
                break;
            case 3:
                settings.setMaxChannel(16);
                settings.setStartFreq(7365);
                settings.setChannelSpacing(2);
                settings.setPllDivideRatio(48);
                break;
            case 4:
                settings.setMaxChannel(4);
                settings.setStartFreq(3701);
                settings.setChannelSpacing(2);
                settings.setPllDivideRatio(24);
                break;
            case 5:
                settings.setMaxChannel(35);
                settings.setStartFreq(3611);
                settings.setChannelSpacing(2);
                settings.setPllDivideRatio(24);
                break;
            case 6:
                settings.setMaxChannel(4);
                settings.setStartFreq(3693);
                settings.setChannelSpacing(2);
                settings.setPllDivideRatio(24);
                break;
            case 7:
                settings.setMaxChannel(12);
                settings.setStartFreq(3681);
                settings.setChannelSpacing(2);
                settings.setPllDivideRatio(24);
                break;
            case 8:
                settings.setMaxChannel(6);
                settings.setStartFreq(9168);
                settings.setChannelSpacing(2);
                settings.setPllDivideRatio(60);
                break;
            case 9:
                settings.setMaxChannel(19);
                settings.setStartFreq(9168);
                settings.setChannelSpacing(2);
                settings.setPllDivideRatio(60);
                break;
            case 10:
            case 22:
            case 25:
            case 28:
                settings.setMaxChannel(10);
                settings.setStartFreq(3681);
                settings.setChannelSpacing(2);
                settings.setPllDivideRatio(24);
                break;
            case 11:
                settings.setMaxChannel(4);
                settings.setStartFreq(8651);
                settings.setChannelSpacing(6);
                settings.setPllDivideRatio(60);
                break;
            case 12:
                settings.setMaxChannel(6);
                settings.setStartFreq(3681);
                settings.setChannelSpacing(2);
                settings.setPllDivideRatio(24);
                break;
            case 14:
                settings.setMaxChannel(1);
                settings.setStartFreq(3665);
                settings.setChannelSpacing(2);
                settings.setPllDivideRatio(24);
                break;
            case 16:
                settings.setMaxChannel(8);
                settings.setStartFreq(3677);
                settings.setChannelSpacing(2);
                settings.setPllDivideRatio(24);
                break;
            case 17:
                settings.setMaxChannel(2);
                settings.setStartFreq(8677);
                settings.setChannelSpacing(2);
                settings.setPllDivideRatio(60);
                break;
            case 18:
                settings.setMaxChannel(11);
                settings.setStartFreq(3689);
                settings.setChannelSpacing(2);
                settings.setPllDivideRatio(24);
                break;
            case 20:
                settings.setMaxChannel(25);
                settings.setStartFreq(3661);
                settings.setChannelSpacing(2);
                settings.setPllDivideRatio(24);
                break;
            case 21:
                settings.setMaxChannel(4);
                settings.setStartFreq(3673);
                settings.setChannelSpacing(2);
                settings.setPllDivideRatio(24);
                break;
            case 23:
                settings.setMaxChannel(17);
                settings.setStartFreq(9156);
                settings.setChannelSpacing(2);
                settings.setPllDivideRatio(60);
                break;
            case 24:
            case 27:
                settings.setMaxChannel(12);
                settings.setStartFreq(3689);
                settings.setChannelSpacing(2);
                settings.setPllDivideRatio(24);
                break;
            case 26:
                settings.setMaxChannel(22);
                settings.setStartFreq(3665);
                settings.setChannelSpacing(2);
                settings.setPllDivideRatio(24);
                break;
            case 29:
                settings.setMaxChannel(3);
                settings.setStartFreq(8663);
                settings.setChannelSpacing(6);
                settings.setPllDivideRatio(60);
                break;
            case 30:
                settings.setMaxChannel(12);
                settings.setStartFreq(3661);
                settings.setChannelSpacing(2);
                settings.setPllDivideRatio(24);
                break;
            default:
                return -1;
        }

        return 0;
    }

    public int getRegionType(int region) {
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

        List<ChannelInfo> list = Arrays.asList(entries);
        Collections.sort(list, comparator);

        return list.toArray(new ChannelInfo[0]);
    }

    private ChannelInfo[] reorderChannels(ChannelInfo[] entries) {
        if (entries == null) {
            return null;
        }

        ChannelInfo[] newEntries = new ChannelInfo[entries.length];
        for (int i = 0; i < settings.getMaxChannel(); i++) {
            newEntries[i] = entries[settings.getChannelArrayValue(i)];
        }

        return newEntries;
    }

    private void shuffleChannels() {
        settings.clearChannelArray();
        for (int i = 0; i < settings.getMaxChannel(); i++) {
            int value = (int) (jitter((double) settings.getMaxChannel()));
            boolean exist = false;
            for (int j = 0; j < i; j++) {
                if (settings.getChannelArrayValue(j) == value) {
                    exist = true;
                    break;
                }
            }
            if (exist) {
                i--;
            } else {
                settings.setChannelArrayValue(i, value);
            }
        }
    }

    private void resetChannelOrder() {
        settings.clearChannelArray();
        for (int i = 0; i < settings.getMaxChannel(); i++) {
            settings.setChannelArrayValue(i, i);
        }
    }


    // Register.HST_RFTC_FRQCH_SEL
    private static final int HST_RFTC_FRQCH_SEL = 0x0C01;
    // Register.HST_RFTC_FRQCH_CFG
    private static final int HST_RFTC_FRQCH_CFG = 0x0C02;
    // Register.HST_RFTC_FRQCH_DESC_PLLDIVMULT
    private static final int HST_RFTC_FRQCH_DESC_PLLDIVMULT = 0x0C03;
    // Register.HST_RFTC_FRQCH_DESC_LOWER
    private static final int HST_RFTC_FRQCH_DESC_LOWER = 0x0C04;
    // Register.HST_PROTSCH_FTIME
    private static final int HST_PROTSCH_FTIME = 0x0303;    
    // Register.HST_PROTSCH_LBTCFG
    private static final int HST_PROTSCH_LBTCFG = 0x0301;  
    // Register.HST_PROTSCH_TXTIME_ON
    private static final int HST_PROTSCH_TXTIME_ON = 0x0306;
    // Register.HST_PROTSCH_TXTIME_OFF
    private static final int HST_PROTSCH_TXTIME_OFF = 0x0307;
    // Register.HST_PROTSCH_TXTIME_ON_OVHD
    private static final int HST_PROTSCH_TXTIME_ON_OVHD = 0x030C;
    // Register.HST_PROTSCH_TXTIME_OFF_OVHD
    private static final int HST_PROTSCH_TXTIME_OFF_OVHD = 0x030D;
    // Register.HST_PROTSCH_ADJCW
    private static final int HST_PROTSCH_ADJCW = 0x030A;   
    // Register.HST_PROTSCH_LBTRSSI
    private static final int HST_PROTSCH_LBTRSSI = 0x030E;  
    // Register.HST_REGULATORY_REGION
    private static final int HST_REGULATORY_REGION = 0x0300;
	
	public ChannelInfo[] readChannelEntries() {
    	LogUtil.log(3, true, TAG, "indyReadChannelEntry()");

        int maxChannel2 = settings.getMaxChannel();
        if (maxChannel2 <= 0) {
            getOemSetting(71);
            maxChannel2 = settings.getMaxChannel();
        }

        if (maxChannel2 > 0) {
            ChannelInfo[] channels = new ChannelInfo[maxChannel2];
            for (int i = 0; i < maxChannel2; i++) {
            	LogUtil.log(3, true, TAG, "Channel " + i);

                int result;
                // Set to Local Register Write State
                setState(10);
                result = indyWriteMacRegister(HST_RFTC_FRQCH_SEL, i);
                if (result > 0) {
                	ChannelInfo ci = new ChannelInfo();

                    // Set to Local Register Read State and Read value
                    setState(9);

                    result = indyReadMacRegister(HST_RFTC_FRQCH_DESC_PLLDIVMULT);
                    if (result > 0) {
                        startResponseThread(0L);

                        int temp = 0;
                        String data = getResultString() != null ? getResultString() : "0";
                        temp = Integer.parseInt(data);
                        temp = (temp & 0xFFFF) * 100 * 60 / settings.getPllDivideRatio();
                        ci.mFrequency = String.valueOf(temp);

                        LogUtil.log(3, true, TAG, "Freq: " + ci.mFrequency);
                    } else {
                    	LogUtil.log(0, true, TAG, "Failed to read HST_RFTC_FRQCH_DESC_PLLDIVMULT.");
                    }

                    // Set to Local Register Read State and Read value
                    setState(9);
                    result = indyReadMacRegister(HST_RFTC_FRQCH_CFG);
                    if (result > 0) {
                        startResponseThread(0L);

                        ci.mEnabled = getResultString() != null && getResultString().equals("1");

                        LogUtil.log(3, true, TAG, "enabled: " + ci.mEnabled);
                    } else {
                    	LogUtil.log(0, true, TAG, "Failed to write " + "HST_RFTC_FRQCH_CFG.");
                    }

                    channels[i] = ci;
                } else {
                	LogUtil.log(0, true, TAG, "Failed to write " + "HST_RFTC_FRQCH_SEL.");
                	channels[i] = new ChannelInfo();
                    channels[i].mFrequency = "N/A";
                    channels[i].mEnabled = false;
                }
                
                channels[i].mEntryNumber = i;
            }

            return sortChannelsByFrequency(channels);
        }

        LogUtil.log(0, true, TAG, "Invalid the number of max channel.");
        return null;
    }

    public int writeChannelEntries(ChannelInfo[] channels) {
    	LogUtil.log(3, true, TAG, "indyWriteChannelEntry");

		int i;
		int result = 0;

		if (channels == null) {
			return -1;
		}

		if (channels.length > 0) {
        	// Set to Local Register Write State
        	setState(10);
        	for (i = 0; i < channels.length; i++) {
            	// select the channel
    			result = indyWriteMacRegister(HST_RFTC_FRQCH_SEL, channels[i].mEntryNumber);
    			if (result > 0) {
    				int enabled;
    				if ((!settings.isLockEnabled()) && (settings.getGlobalBand() == 0) && (i == 0)) {
    	        		enabled = 0;
    	        	} else {
    	        		enabled = channels[i].mEnabled ? 1 : 0;
    	        	}
    	        	result = indyWriteMacRegister(HST_RFTC_FRQCH_CFG, enabled);
    	        	if (result <= 0) {
    					LogUtil.log(0, true, TAG, "Failed to write " + "HST_RFTC_FRQCH_CFG.");
    					break;
    	        	}
    			} else {
    				LogUtil.log(0, true, TAG, "Failed to write " + "HST_RFTC_FRQCH_SEL.");
    				break;
    			}
        	}
        	// Set to Operating state
        	setState(0);

			if (result > 0) {
				result = 0;
			} else {
				result = -1;
			}
		} else {
			LogUtil.log(0, true, TAG, "No vaild channel information.");
			result = -3;
		}

		return result;
	}
    
    private int writeMacChannelEntries(int channelSpace, boolean customChanl) {
    	LogUtil.log(3, true, TAG, "indyWriteMacChannelEntry()+");

		int i, intValue1, result;
		
		int band = settings.getGlobalBand();
		if (band == -1) {
			settings.setGlobalBand(1);
			band = settings.getGlobalBand();
		}

		result = setRegionParameters(band);
		if (result != 0) {
			return -1;
		}

		// The channel array values read below are taken after this call, so the programmed table
		// follows the shuffled order with hopping on and the identity order with hopping off.
		if (settings.getHoppingState()) {
			shuffleChannels();
		} else {
			resetChannelOrder();
		}

		if (channelSpace != 0) {
			int maxChannel;
        	if (channelSpace == 2) {
        		maxChannel = 50;
            } else {
            	maxChannel = settings.getMaxChannel();
            }
        	intValue1 = (getRegionType(band) == 1) ? 336003840 : 336003328;
        	
        	ArrayList<ChannelInfo> channels = new ArrayList<ChannelInfo>();

        	if (settings.getHoppingState()) {        		
            	// send the list of channel numbers.
            	for (i = 0; i < maxChannel; i++) {
                	// set channel selection register
        			result = indyWriteMacRegister(HST_RFTC_FRQCH_SEL, i);
    				if (result > 0) {
    					int freq = 0;
            			if (band == 5) {
                			// Set the frequency table.
                			if (settings.getChannelArrayValue(i) < 10) {
                				// Write the hop table.
                				freq = (settings.getPllDivideRatio() << 16) | (settings.getStartFreq() + (settings.getChannelSpacing() * settings .getChannelArrayValue(i)));
                				result = indyWriteMacRegister(HST_RFTC_FRQCH_DESC_PLLDIVMULT, freq);
                				if (result <= 0) {
                					break;
                				}
                    			} else {
                    				freq = (settings.getPllDivideRatio() << 16) | (3661 + (settings.getChannelSpacing() * (settings.getChannelArrayValue(i) - 10)));
                    				result = indyWriteMacRegister(HST_RFTC_FRQCH_DESC_PLLDIVMULT, freq);
                    				if (result <= 0) {
                    					break;
                    				}
                            	}
                			} else if ((band == 8) || (band == 9)) {
                				// Set the frequency table.
                				if (settings.getChannelArrayValue(i) < 3) {
                					if (settings.getChannelArrayValue(i) == 0) {
                						freq = (settings.getPllDivideRatio() << 16) | settings.getStartFreq();
                						result = indyWriteMacRegister(HST_RFTC_FRQCH_DESC_PLLDIVMULT, freq);
                						if (result <= 0) {
                							break;
                						}
                					} else if (settings.getChannelArrayValue(i) == 1) {
                						freq = ((settings.getPllDivideRatio() << 16) | 0x23DC);
                						result = indyWriteMacRegister(HST_RFTC_FRQCH_DESC_PLLDIVMULT, freq);
                						if (result <= 0) {
                							break;
                						}
                					} else if (settings.getChannelArrayValue(i) == 2) {
                						freq = ((settings.getPllDivideRatio() << 16) | 0x23E8);
                						result = indyWriteMacRegister(HST_RFTC_FRQCH_DESC_PLLDIVMULT, freq);
                						if (result <= 0) {
                							break;
                						}
                					}
                				} else {
                					freq = (settings.getPllDivideRatio() << 16) | 9204
                							+ (settings.getChannelSpacing() * (settings.getChannelArrayValue(i) - 3));
                					result = indyWriteMacRegister(HST_RFTC_FRQCH_DESC_PLLDIVMULT, freq);
                					if (result <= 0) {
                						break;
                					}
                				}
                			} else {
                				freq = (settings.getPllDivideRatio() << 16) | (settings.getStartFreq() + (settings.getChannelSpacing() * settings.getChannelArrayValue(i)));
    	    					result = indyWriteMacRegister(HST_RFTC_FRQCH_DESC_PLLDIVMULT, freq);
    	    					if (result <= 0) {
    	    						break;
    	    					}
                			}
                        	
                            result = indyWriteMacRegister(HST_RFTC_FRQCH_DESC_LOWER, intValue1);
                    		if (result <= 0) {
                    			break;
                    		}

                    		// Set the enable/disable state for user's selected frequency
                    		int enabled = (customChanl == true && i < settings.getMaxChannel()) ? 1 : 0;
                    		
                    		if ((settings.getGlobalBand() == 0) && (settings.getChannelArrayValue(i) == 0) && (settings.isLockEnabled() == false)) {
                    			enabled = 0;
                	    	}
                    		
                    		result = indyWriteMacRegister(HST_RFTC_FRQCH_CFG, enabled);
                    		if (result <= 0) {
                    			break;
                    		}
                    		
                    		ChannelInfo channel = new ChannelInfo();
                    		channel.mEntryNumber = i;
                    		channel.mEnabled = (customChanl == true && i < settings.getMaxChannel()) ? true : false;
                    		channel.mFrequency = String.valueOf((freq & 0xFFFF) * 100 * 60 / settings.getPllDivideRatio());
                    		
                    		channels.add(channel);
                    	} else {
                    		break;
                    	}
            	}
        	} else {
            	for (i = 0; i < maxChannel; i++) {
                	// set channel selection register
					result = indyWriteMacRegister(HST_RFTC_FRQCH_SEL, i);
    				if (result > 0) {
    					int freq = 0;
            			if (band == 5) {
                			// Set the frequency table.
                			if (i < 10) {
                				// Write the hop table.
                				freq = (settings.getPllDivideRatio() << 16) | (settings.getStartFreq() + (settings.getChannelSpacing() * i));
                				result = indyWriteMacRegister(HST_RFTC_FRQCH_DESC_PLLDIVMULT, freq);
                				if (result <= 0) {
                					break;
                				}
                    			} else {
                    				freq = (settings.getPllDivideRatio() << 16) | (3661 + (settings.getChannelSpacing() * (i - 10)));
                    				result = indyWriteMacRegister(HST_RFTC_FRQCH_DESC_PLLDIVMULT, freq);
                    				if (result <= 0) {
                    					break;
                    				}
                            	}
                			} else if ((band == 8) || (band == 9)) {
                				// Set the frequency table.
                				if (settings.getChannelArrayValue(i) < 3) {
                					if (settings.getChannelArrayValue(i) == 0) {
                						freq = ((settings.getPllDivideRatio() << 16) | settings.getStartFreq());
                						result = indyWriteMacRegister(HST_RFTC_FRQCH_DESC_PLLDIVMULT, freq);
                						if (result <= 0) {
                							break;
                						}
                					} else if (settings.getChannelArrayValue(i) == 1) {
                						freq = ((settings.getPllDivideRatio() << 16) | 0x23DC);
                						result = indyWriteMacRegister(HST_RFTC_FRQCH_DESC_PLLDIVMULT, freq);
                						if (result <= 0) {
                							break;
                						}
                					} else if (settings.getChannelArrayValue(i) == 2) {
                						freq = ((settings.getPllDivideRatio() << 16) | 0x23E8);
                						result = indyWriteMacRegister(HST_RFTC_FRQCH_DESC_PLLDIVMULT, freq);
                						if (result <= 0) {
                							break;
                						}
                					}
                				} else {
                    				freq = (settings.getPllDivideRatio() << 16) | 9204
                							+ (settings.getChannelSpacing() * (settings.getChannelArrayValue(i) - 3));
                					result = indyWriteMacRegister(HST_RFTC_FRQCH_DESC_PLLDIVMULT, freq);
                					if (result <= 0) {
                						break;
                					}
                				}
                			} else {
                				freq = (settings.getPllDivideRatio() << 16) | (settings.getStartFreq() + (settings.getChannelSpacing() * i));
    	    					result = indyWriteMacRegister(HST_RFTC_FRQCH_DESC_PLLDIVMULT, freq);
    	    					if (result <= 0) {
    	    						break;
    	    					}
                			}
                			
                            result = indyWriteMacRegister(HST_RFTC_FRQCH_DESC_LOWER, intValue1);
                    		if (result <= 0) {
                    			break;
                    		}
                    		
                    		// Set the enable/disable state for user's selected frequency
                    		int enabled = (settings.getChannelArrayValue(i) == settings.getChannelNumber() ? 1 : 0);
                    		
                    		if ((settings.getGlobalBand() == 0) && (settings.getChannelArrayValue(i) == 0) && (settings.isLockEnabled() == false)) {
                    			enabled = 0;
                	    	}
                    		
                    		result = indyWriteMacRegister(HST_RFTC_FRQCH_CFG, enabled);
                    		if (result <= 0) {
                    			break;
                    		}
                    		
                    		ChannelInfo channel = new ChannelInfo();
                    		channel.mEntryNumber = i;
                    		channel.mEnabled = settings.getChannelArrayValue(i) == settings.getChannelNumber() ? true : false;
                    		channel.mFrequency = String.valueOf((freq & 0xFFFF) * 100 * 60 / settings.getPllDivideRatio());
                    		
                    		channels.add(channel);
                    	} else {
                    		break;
                    	}
            	}
        	}
        	
        	if (result <= 0) {
        		LogUtil.log(0, true, TAG, "Failed to write MAC channel entry. result=" + result);
        		return -1;
        	}
        	
        	settings.setChannelInfos(channels.toArray(new ChannelInfo[0]));
        	
        	return 0;
		}

		LogUtil.log(0, true, TAG, "Invalid channel space value.");
		return -1;
    }
    
    public ProtocolScheduler getProtocolSchedulerInfo() {
    	LogUtil.log(3, true, TAG, "indyGetProtocolSchedulerInfo()");

    	int regulatoryRegion;
    	int lbtConfig;
    	int fallbackTime;
    	int txOnTime;
    	int txOffTime;
    	int adjustCarrierConfig;
    	int txOnOverheadTime;
    	int txOffOverheadTime;
    	int lbtRssi; 	

        setState(9);

        if (indyReadMacRegister(HST_REGULATORY_REGION) != 0) {
            startResponseThread(0L);
            
            regulatoryRegion = (getResultString() != null) ? Integer.parseInt(getResultString()) : -1;
            if (regulatoryRegion == -1) {
            	LogUtil.log(0, true, TAG, "Failed to read " + "HST_REGULATORY_REGION.");
            	return null;
            }
        } else {
        	LogUtil.log(0, true, TAG, "Failed to read " + "HST_REGULATORY_REGION.");
        	return null;
        }

        setState(9);
        
        if (indyReadMacRegister(HST_PROTSCH_LBTCFG) != 0) {
            startResponseThread(0L);

            lbtConfig = (getResultString() != null) ? Integer.parseInt(getResultString()) : -1;
        	if (lbtConfig == -1) {
        		LogUtil.log(0, true, TAG, "Failed to read " + "HST_PROTSCH_LBTCFG.");
            	return null;
            }
        } else {
        	LogUtil.log(0, true, TAG, "Failed to read " + "HST_PROTSCH_LBTCFG.");
        	return null;
        }

        setState(9);
        
        if (indyReadMacRegister(HST_PROTSCH_FTIME) != 0) {
            startResponseThread(0L);

            fallbackTime = (getResultString() != null) ? Integer.parseInt(getResultString()) : -1;
            if (fallbackTime == -1) {
            	LogUtil.log(0, true, TAG, "Failed to read " + "HST_PROTSCH_FTIME.");
            	return null;
            }
        } else {
        	LogUtil.log(0, true, TAG, "Failed to read " + "HST_PROTSCH_FTIME.");
        	return null;
        }

        setState(9);
        
        if (indyReadMacRegister(HST_PROTSCH_TXTIME_ON) != 0) {
            startResponseThread(0L);
            
            txOnTime = (getResultString() != null) ? Integer.parseInt(getResultString()) : -1;
            if (txOnTime == -1) {
            	LogUtil.log(0, true, TAG, "Failed to read " + "HST_PROTSCH_TXTIME_ON.");
            	return null;
            }
        } else {
        	LogUtil.log(0, true, TAG, "Failed to read " + "HST_PROTSCH_TXTIME_ON.");
        	return null;
        }

        setState(9);

        if (indyReadMacRegister(HST_PROTSCH_TXTIME_OFF) != 0) {
            startResponseThread(0L);

            txOffTime = (getResultString() != null) ? Integer.parseInt(getResultString()) : -1;
            if (txOffTime == -1) {
            	LogUtil.log(0, true, TAG, "Failed to read " + "HST_PROTSCH_TXTIME_OFF.");
            	return null;
            }
        } else {
        	LogUtil.log(0, true, TAG, "Failed to read " + "HST_PROTSCH_TXTIME_OFF.");
        	return null;
        }

        setState(9);

        if (indyReadMacRegister(HST_PROTSCH_ADJCW) != 0) {
            startResponseThread(0L);

            adjustCarrierConfig = (getResultString() != null) ? Integer.parseInt(getResultString()) : -1;
            if (adjustCarrierConfig == -1) {
            	LogUtil.log(0, true, TAG, "Failed to read " + "HST_PROTSCH_ADJCW.");
            	return null;
            }
        } else {
        	LogUtil.log(0, true, TAG, "Failed to read " + "HST_PROTSCH_ADJCW.");
        	return null;
        }

        setState(9);

        if (indyReadMacRegister(HST_PROTSCH_TXTIME_ON_OVHD) != 0) {
            startResponseThread(0L);

            txOnOverheadTime = (getResultString() != null) ? Integer.parseInt(getResultString()) : -1;
            if (txOnOverheadTime == -1) {
            	LogUtil.log(0, true, TAG, "Failed to read " + "HST_PROTSCH_TXTIME_ON_OVHD.");
            	return null;
            }
        } else {
        	LogUtil.log(0, true, TAG, "Failed to read " + "HST_PROTSCH_TXTIME_ON_OVHD.");
        	return null;
        }

        setState(9);

        if (indyReadMacRegister(HST_PROTSCH_TXTIME_OFF_OVHD) != 0) {
            startResponseThread(0L);

            txOffOverheadTime = (getResultString() != null) ? Integer.parseInt(getResultString()) : -1;
            if (txOffOverheadTime == -1) {
            	LogUtil.log(0, true, TAG, "Failed to read " + "HST_PROTSCH_TXTIME_OFF_OVHD.");
            	return null;
            }
        } else {
        	LogUtil.log(0, true, TAG, "Failed to read " + "HST_PROTSCH_TXTIME_OFF_OVHD.");
        	return null;
        }

        setState(9);

        if (indyReadMacRegister(HST_PROTSCH_LBTRSSI) != 0) {
            startResponseThread(0L);
            
            lbtRssi = (getResultString() != null) ? Integer.parseInt(getResultString()) : -1;
            if (lbtRssi == -1) {
            	LogUtil.log(0, true, TAG, "Failed to read " + "HST_PROTSCH_LBTRSSI.");
            	return null;
            }
        } else {
        	LogUtil.log(0, true, TAG, "Failed to read " + "HST_PROTSCH_LBTRSSI.");
        	return null;
        }

        ProtocolScheduler ps = new ProtocolScheduler();
        
        ps.mRegulatoryRegion = regulatoryRegion;
        ps.mLbtConfiguration = lbtConfig;
        ps.mFallbackTime = fallbackTime;
        ps.mTxOnTime = txOnTime;
        ps.mTxOffTime = txOffTime;
        ps.mAdjustCarrierConfiguration = adjustCarrierConfig;
        ps.mTxOnOverheadTime = txOnOverheadTime;
        ps.mTxOffOverheadTime = txOffOverheadTime;
        ps.mLbtRssi = lbtRssi;

        return ps;
	}


	public int getTxOnTime() {
		 LogUtil.log(3, true, TAG, "indyGetTxOnTime()");

		 int txOnTime;
		 
	     // Set to Local Register Read State
	     setState(9);

	     if (indyReadMacRegister(HST_PROTSCH_TXTIME_ON) != 0) {
	          startResponseThread(0L);

	          txOnTime = (getResultString() != null) ? Integer.parseInt(getResultString()) : -32;
		} else {
			LogUtil.log(0, true, TAG, "Failed to read " + "HST_PROTSCH_TXTIME_ON.");
        	return -1;
        }
        
        if (txOnTime == -32) {
        	LogUtil.log(0, true, TAG, "Failed to read " + "HST_PROTSCH_TXTIME_ON.");
		}

		return txOnTime;
	}
	
	public int setTxOnTime(int txOnTime) {
		LogUtil.log(3, true, TAG, "indySetTxOnTime()");

		if ((txOnTime < 0) || (txOnTime > 0x7FFF)) {
			return -3;
	     }

        // Set to Local Register Write State
        setState(10);
        int result = indyWriteMacRegister(HST_PROTSCH_TXTIME_ON, txOnTime & 0x7FFF);
        
        // Set to Operating state
        setState(0);
        
        if (result <= 0) {
        	return -1;
		}

		return 0;
	}

	public int getTxOffTime() {
		 LogUtil.log(3, true, TAG, "indyGetTxOffTime()");

		 int txOffTime;

		 setState(9);

	     if (indyReadMacRegister(HST_PROTSCH_TXTIME_OFF) != 0) {
	    	  startResponseThread(0L);

	          txOffTime = (getResultString() != null) ? Integer.parseInt(getResultString()) : -32;
		} else {
			LogUtil.log(0, true, TAG, "Failed to read " + "HST_PROTSCH_TXTIME_OFF.");
        	return -1;
        }
        
        if (txOffTime == -32) {
        	LogUtil.log(0, true, TAG, "Failed to read " + "HST_PROTSCH_TXTIME_OFF.");
		}

		return txOffTime;
	}
	
	public int setTxOffTime(int txOffTime) {
		LogUtil.log(3, true, TAG, "indySetTxOffTime()");

		if ((txOffTime < 0) || (txOffTime > 0x7FFF)) {
			return -3;
	     }

        // Set to Local Register Write State
        setState(10);
        int result = indyWriteMacRegister(HST_PROTSCH_TXTIME_OFF, txOffTime & 0x7FFF);
        
        // Set to Operating state
        setState(0);
        
        if (result <= 0) {
        	return -1;
		}

		return 0;
	}

	public int getTxOnOverheadTime() {
		 LogUtil.log(3, true, TAG, "indyGetTxOnOverheadTime()");

		 int txOnOverheadTime;

		 // Set to Local Register Read State
		 setState(9);

	     if (indyReadMacRegister(HST_PROTSCH_TXTIME_ON_OVHD) != 0) {
	          startResponseThread(0L);

	          txOnOverheadTime = (getResultString() != null) ? Integer.parseInt(getResultString()) : -32;
		} else {
			LogUtil.log(0, true, TAG, "Failed to read " + "HST_PROTSCH_TXTIME_ON_OVHD.");
        	return -1;
        }
        
        if (txOnOverheadTime == -32) {
        	LogUtil.log(0, true, TAG, "Failed to read " + "HST_PROTSCH_TXTIME_ON_OVHD.");
		}

		return txOnOverheadTime;
	}
	
	public int setTxOnOverheadTime(int txOnOverheadTime) {
		LogUtil.log(3, true, TAG, "indySetTxOnOverheadTime()");

		if ((txOnOverheadTime < 0) || (txOnOverheadTime > 0x7FFF)) {
			return -3;
	     }

        // Set to Local Register Write State
        setState(10);
        int result = indyWriteMacRegister(HST_PROTSCH_TXTIME_ON_OVHD, txOnOverheadTime & 0x7FFF);
        
        // Set to Operating state
        setState(0);
        
        if (result <= 0) {
        	return -1;
		}

		return 0;
	}

	public int getTxOffOverheadTime() {
		 LogUtil.log(3, true, TAG, "indyGetTxOffOverheadTime()");

		 int txOffOverheadTime;

		 // Set to Local Register Read State
		 setState(9);

	     if (indyReadMacRegister(HST_PROTSCH_TXTIME_OFF_OVHD) != 0) {
	          startResponseThread(0L);
	         
	          txOffOverheadTime = (getResultString() != null) ? Integer.parseInt(getResultString()) : -32;
		} else {
			LogUtil.log(0, true, TAG, "Failed to read " + "HST_PROTSCH_TXTIME_OFF_OVHD.");
        	return -1;
        }
        
        if (txOffOverheadTime == -32) {
        	LogUtil.log(0, true, TAG, "Failed to read " + "HST_PROTSCH_TXTIME_OFF_OVHD.");
		}

		return txOffOverheadTime;
	}

	public int setTxOffOverheadTime(int txOffOverheadTime) {
		LogUtil.log(3, true, TAG, "indySetTxOffOverheadTime()");

		if ((txOffOverheadTime < 0) || (txOffOverheadTime > 0x7FFF)) {
			return -3;
	     }

        // Set to Local Register Write State
        setState(10);
        int result = indyWriteMacRegister(HST_PROTSCH_TXTIME_OFF_OVHD, txOffOverheadTime & 0x7FFF);
        
        // Set to Operating state
        setState(0);
        
        if (result <= 0) {
        	return -1;
		}

		return 0;
	}

	public int getAdjustCarrierTime() {
		 LogUtil.log(3, true, TAG, "indyGetAdjustCarrierTime()");

		 int adjustCarrierTime;

		 // Set to Local Register Read State
		 setState(9);

	     if (indyReadMacRegister(HST_PROTSCH_ADJCW) != 0) {
	          startResponseThread(0L);
	         
	          adjustCarrierTime = (getResultString() != null) ? Integer.parseInt(getResultString()) : -32;
		} else {
			LogUtil.log(0, true, TAG, "Failed to read " + "HST_PROTSCH_ADJCW.");
        	return -1;
        }
        
        if (adjustCarrierTime == -32) {
        	LogUtil.log(0, true, TAG, "Failed to read " + "HST_PROTSCH_ADJCW.");
		}

		return adjustCarrierTime;
	}

	public int setAdjustCarrierTime(int adjustCarrierConfig) {
		LogUtil.log(3, true, TAG, "indySetAdjustCarrierTime()");

		// Set to Local Register Write State
        setState(10);
		
		int result = indyWriteMacRegister(HST_PROTSCH_ADJCW, adjustCarrierConfig & 0xFF);
		
	   // Set to Operating state
       setState(0);
       
       if (result <= 0) {
       	return -1;
		}

		return 0;
	}

	public int getLbtFallbackTime() {
		 LogUtil.log(3, true, TAG, "indyGetLbtFallbackTime()");

		 int lbtFallbackTime;

		 // Set to Local Register Read State
	     setState(9);

	     if (indyReadMacRegister(HST_PROTSCH_FTIME) != 0) {
	          startResponseThread(0L);
	         
	          lbtFallbackTime = (getResultString() != null) ? Integer.parseInt(getResultString()) : -32;
		} else {
			LogUtil.log(0, true, TAG, "Failed to read " + "HST_PROTSCH_FTIME.");
        	return -1;
        }
        
        if (lbtFallbackTime == -32) {
        	LogUtil.log(0, true, TAG, "Failed to read " + "HST_PROTSCH_FTIME.");
		}

		return lbtFallbackTime;
	}

	public int setLbtFallbackTime(int ftime) {
		LogUtil.log(3, true, TAG, "indySetLbtFallbackTime()");

		// Set to Local Register Write State
        setState(10);
        
        int result = indyWriteMacRegister(HST_PROTSCH_FTIME, ftime);
        
        // Set to Operating state
        setState(0);
        
        if (result <= 0) {
        	return -1;
		}

		return 0;
	}

	public LbtConfiguration getLbtInfo() {
		LogUtil.log(3, true, TAG, "indyGetLbtInfo()");

        // Set to Local Register Read State
		setState(9);
        
        if (indyReadMacRegister(HST_PROTSCH_LBTCFG) > 0) {
        	startResponseThread(0L);

        	int lbtCfg = (getResultString() != null) ? Integer.parseInt(getResultString()) : -1;
            if (lbtCfg != -1) {
            	LbtConfiguration lbt = new LbtConfiguration();
            	
            	int mode = lbtCfg & 3;
            	if (mode == 1) {
        			mode = 1;
        		} else if (mode == 3) {
        			mode = 2;
				} else {
					mode = 0;
				}
            	lbt.mMode = mode;

            	int channel = (lbtCfg >> 4) & 3;
            	lbt.mChanns = channel;
            	
            	int gain = ((lbtCfg >> 6) & 1) > 0 ? 0 : 1;
            	lbt.mGain = gain;
            	
            	// Set to Local Register Read State
        		setState(9);
        		if (indyReadMacRegister(HST_PROTSCH_LBTRSSI) > 0) {
        			startResponseThread(0L);

        			int value = (getResultString() != null) ? Integer.parseInt(getResultString()) : -1;
                    if (value != -1) {
                    	value &= 0xFF;
                    	lbt.mRssiThreshold = value;
                    }
        		} else {
        			LogUtil.log(0, true, TAG, "Failed to read " + "HST_PROTSCH_LBTCFG.");
        		}

                return lbt;
            }
        } else {
        	LogUtil.log(0, true, TAG, "Failed to read " + "HST_PROTSCH_LBTRSSI.");
        }

        return null;
	}

	public int setLbtInfo(LbtConfiguration config) {
		LogUtil.log(3, true, TAG, "indySetLbtInfo()");

		if (config == null) {
			return -3;
		}

		if ((config.mMode < 0) || (config.mMode > 2)) {
			return -3;
		}

		if ((config.mChanns < 0) || (config.mChanns > 2)) {
			return -3;
		}

		if ((config.mGain < 0) || (config.mGain > 1)) {
			return -3;
		}

		// Set to Local Register Write State
        setState(10);
        
        int result;
        int value;
        
        value = config.mGain > 0 ? 0 : 1;
        value <<= 6;
        int mode = value;
        
        value = config.mChanns;
        value <<= 4;
        mode |= value;

        switch (config.mMode) {
			case 1:
				mode |= 1;
				break;
			case 2:
				mode |= 3;
				break;
		}

        result = indyWriteMacRegister(HST_PROTSCH_LBTCFG, mode);
        if (result > 0) {
        	result = indyWriteMacRegister(HST_PROTSCH_LBTRSSI, config.mRssiThreshold);
		}
        
        // Set to Operating state
        setState(0);
        
        if (result <= 0) {
        	return -1;
		}

		return 0;
	}

    /*
     * @exclude
     */

    public EpcMatch getEpcMatch() {

        LogUtil.log(3, true, "ProtocolImpinj", "indyGetEpcMatch()");

        // STEP 1. Get EPC Match Configuration.

        setState(9);

        if (indyReadMacRegister(2321) == 0) {
            LogUtil.log(0, true, "ProtocolImpinj", "Failed to read HST_INV_EPC_MATCH_CFG.");
            return null;
        }

        startResponseThread(0L);

        int value;

        if (getResultString() != null) {
            value = Integer.parseInt(getResultString());
        } else {
            value = -1;
        }

        if (value == -1) {
            LogUtil.log(0, true, "ProtocolImpinj", "Failed to read HST_INV_EPC_MATCH_CFG.");
            return null;
        }

        boolean enabled = ((value & 0x1) != 0);
        EpcMatch.Type type = ((value & 0x2) != 0) ? EpcMatch.Type.NOT_MATCH : EpcMatch.Type.MATCH;
        int length = ((value >> 2) & 0x01ff);
        int offset = ((value >> 11) & 0x01ff);

        EpcMatch epcMatch = new EpcMatch(enabled, type, length, offset);

        LogUtil.log(3, true, "ProtocolImpinj", "enabled=" + enabled + ", type=" + type + ", length=" + length + ", offset=" + offset);

        // STEP #2. GET EPC data from MAC registers.

        int dwLength = ((((length + 7) / 8) + 3) / 4);
        int[] epcData = new int[dwLength];  // variable length

        for (int i = 0; i < dwLength; i++) {

            setState(9);

            if (indyReadMacRegister(2322 + i) <= 0) {
                LogUtil.log(0, true, "ProtocolImpinj", "Failed to read HST_INV_EPCDAT_" + (i * 4) + "_" + ((i * 4) + 3) + ".");
                return null;
            }

            startResponseThread(0L);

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

            LogUtil.log(3, true, "ProtocolImpinj", "byteLength=" + byteLength + ", dwLength=" + dwLength + ", epcData=" + ArrayUtil.dumpInts(epcDataIntArray) + "[" + ArrayUtil.toHexString(match.getEpcDataByteArray()) + "]");

            for (int i = 0; i < dwLength; i++) {

                resultString = indyWriteMacRegister(2322 + i, epcDataIntArray[i]);

                if (resultString <= 0) {
                    break;
                }
            }

            for (int i = dwLength; i < 16; i++) {

                resultString = indyWriteMacRegister(2322 + i, 0);

                if (resultString <= 0) {
                    break;
                }
            }
        }

        setState(0);

        if (resultString > 0) {
            settings.setEpcMatch(match);
        }

        return (resultString > 0 ? 0 : -1);
    }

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

        resultString = indyWriteMacRegister(2912, value);

        if (resultString <= 0) {
            return resultString;
        }

        // STEP #2. Apply the link profile through a MAC command.

        setState(19);

        resultString = indyWriteMacRegister(61440, 25);

        if (resultString <= 0) {
            return resultString;
        }

        startResponseThread(0L);

        value = (value << 8) | 0x01;

        resultString = sendCommandWithValue((short) 140, value);

        if ((resultString == 0) && settings.getLinkProfile() != 1) {
            resultString = sendCommandWithValue((short) 159, 17895696);
        }

        return resultString;
    }

    private int setDrmMode() {

        LogUtil.log(3, true, "ProtocolImpinj", "indySetDrmMode");

        int mode = (settings.isSecureEnabled() ? 17895440 : 17895696);

        return sendCommandWithValue((short) 159, mode);
    }

    private int setBaudrate() {

        LogUtil.log(3, true, "ProtocolImpinj", "indySetBaudrate");

        return sendCommandWithValue((short) 164, settings.getBaudrate());
    }

    public int startInventoryFiltered(boolean all, boolean refreshTagMemory) {

        LogUtil.log(3, true, "ProtocolImpinj", "indyStartInventory 1");

        if (!isConnected()) {
            return -7;
        }

        setState(0);

        int result = -1;

        // The state is reset and the read thread's analyzer abort flag cleared before state 1 is
        // entered, so the inventory starts from an idle state.
        mSerialReadThread.resetAnalyzerAbort();

        setState(1);

        channel.reset();
        commandBuffer.resetValues();
        commandBuffer.setRFCommand(1);

        settings.setContinuousMode(all ? 0x01 : 0x00);
        settings.setRefreshTagMemory(refreshTagMemory ? 0x01 : 0x00);

        if (all) {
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

        mSerialReadThread.resetAnalyzerAbort();

        setState(1);

        channel.reset();
        commandBuffer.resetValues();
        commandBuffer.setRFCommand(1);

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

        if (getState() == 1) {

            commandBuffer.resetValues();
            commandBuffer.setRFCommand(2);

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

            commandBuffer.resetValues();
            commandBuffer.setRFCommand(14);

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

        if (length > 253) {
            return -3;
        }

        setState(2);
        channel.reset();

        commandBuffer.resetValues();
        commandBuffer.setRFCommand(3);

        if (accessPassword == null) accessPassword = settings.getAccessPassword();
        int intAccessPassword = RfidUtil.makePasswordValue(accessPassword);

        int result = -1;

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
                return 4;
            }
        }

        setState(3);
        channel.reset();

        commandBuffer.resetValues();
        commandBuffer.setRFCommand(command);

        char[] dataWordBuffer = data.toCharArray();
        int[] dataBuffer = new int[32];
        ArrayUtil.packHexNibbles(dataBuffer, dataWordBuffer);

        int result = -1;

        if (accessPassword == null) accessPassword = settings.getAccessPassword();
        int intAccessPassword = RfidUtil.makePasswordValue(accessPassword);

        result = indyWriteMacRegister(2562, memoryBank);

        if (result > 0) {
            result = indyWriteMacRegister(2563, offset);

            if (result > 0) {
                result = indyWriteMacRegister(2566, intAccessPassword);

                if (result > 0) {
                    result = indyWriteMacRegister(2564, length);

                    if (result > 0) {
                        for (int i = 0; i < length; i++) {
                            if (i % 16 == 0) {
                                result = indyWriteMacRegister(2568, i / 16);

                                if (result <= 0) break;
                            }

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
        channel.reset();

        commandBuffer.resetValues();
        commandBuffer.setRFCommand(6);

        // char[] -> int[] payload mask
        char[] payloadWordBuffer = payload.toCharArray();
        char[] maskWordBuffer = mask.toCharArray();

        int[] payloadBuffer = new int[16];
        ArrayUtil.packHexNibbles(payloadBuffer, payloadWordBuffer);

        int[] maskBuffer = new int[16];
        ArrayUtil.packHexNibbles(maskBuffer, maskWordBuffer);

        // Set access password.
        int result = -1;

        if (accessPassword == null) accessPassword = settings.getAccessPassword();
        int intAccessPassword = RfidUtil.makePasswordValue(accessPassword);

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
        channel.reset();

        commandBuffer.resetValues();
        commandBuffer.setRFCommand(5);

        // Set kill password.
        int result = -1;

        if (killPassword == null) killPassword = settings.getKillPassword();
        int intKillPassword = RfidUtil.makePasswordValue(killPassword);

        // Set access password.
        if (accessPassword == null) accessPassword = settings.getAccessPassword();
        int intAccessPassword = RfidUtil.makePasswordValue(accessPassword);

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

        int dataLength = data.length();

        if ((dataLength % 4) != 0) {
            return -3;
        }

        dataLength = (dataLength / 4);

        if (dataLength > 256) {
            return -3;
        }

        setState(6);
        channel.reset();

        commandBuffer.resetValues();
        commandBuffer.setRFCommand(7);

        int halfWordsCount = ((dataLength + 1) / 2);
        char[] dataWordBuffer = data.toCharArray();
        int[] dataBuffer = new int[256];
        ArrayUtil.packHexNibbles(dataBuffer, dataWordBuffer);

        int result = -1;

        if (accessPassword == null) accessPassword = settings.getAccessPassword();
        int intAccessPassword = RfidUtil.makePasswordValue(accessPassword);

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
        channel.reset();

        commandBuffer.resetValues();
        commandBuffer.setRFCommand(8);

        int result = -1;

        if (accessPassword == null) accessPassword = settings.getAccessPassword();
        int intAccessPassword = RfidUtil.makePasswordValue(accessPassword);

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

        int byteCount = (data.length() * 4);

        if ((mode == 1) && (byteCount < (blockCount * 16))) {
            return -3;
        }

        setState(8);
        channel.reset();

        commandBuffer.resetValues();
        int command = (mode == 0 ? 9 : 10);

        commandBuffer.setRFCommand(command);

        char[] dataWordBuffer = data.toCharArray();
        int[] dataBuffer = new int[Math.max(16, dataLength * 2)];
        ArrayUtil.packHexNibbles(dataBuffer, dataWordBuffer);

        int result = -1;

        if (accessPassword == null) accessPassword = settings.getAccessPassword();
        int intAccessPassword = RfidUtil.makePasswordValue(accessPassword);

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

        if ((physicalAddress < 1) || (physicalAddress > 50)) {
            return -3;
        }

        setState(1200);
        channel.reset();

        commandBuffer.resetValues();
        commandBuffer.setRFCommand(120);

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
        channel.reset();

        commandBuffer.resetValues();
        commandBuffer.setRFCommand(130);

        int result = -1;

        result = indyWriteMacRegister(61440, 51);

        return (result > 0 ? 0 : result);
    }



    public int getCryptoSuite() {

        LogUtil.log(3, true, "ProtocolImpinj", "indyGetCryptoSuite()");

        return settings.getCryptoSuiteIndex();
    }

    public int setCryptoSuite(int csi) {

        LogUtil.log(3, true, "ProtocolImpinj", "indySetCryptoSuite() csi=" + csi);

        if (ParamCodec.CryptoSuiteCodec.encode(csi, false, false) < 0) {
            return -101;
        }

        settings.setCryptoSuiteIndex(csi);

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

        if (key != null && !RfidUtil.isValidKey(settings.getCryptoSuiteIndex(), key)) {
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

        int result = indyReadMacRegister(3586);

        if (result <= 0) {
            LogUtil.log(3, true, "ProtocolImpinj", "Failed to write read register command for challenge message length!");
            setState(0);
            return null;
        }

        startResponseThread(0L);

        int messageLength;

        if (getResultString() != null) {
            messageLength = Integer.parseInt(getResultString());
        } else {
            messageLength = -32;
        }

        if (messageLength == -32) {
            LogUtil.log(3, true, "ProtocolImpinj", "Failed to get the length of challenge message! result=" + messageLength);
            setState(0);
            return null;
        }

        boolean mode = settings.getChallengeImmediateState();

        PriorChallenge challenge = new PriorChallenge();
        challenge.setImmediate(mode);
        challenge.setLength(messageLength);

        if (messageLength == 0) {
            setState(0);
            return challenge;
        }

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

            startResponseThread(0L);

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

            message.append(String.format(Locale.US, "%08X", value));
        }

        setState(0);

        LogUtil.log(3, true, "ProtocolImpinj", "message=" + message);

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

        if (length > byteCount * 4) {
            return -3;
        }

        byteCount = ((byteCount % 8) == 0) ?
                byteCount / 8 : byteCount / 8 + 1;

        if (byteCount > 8) {
            return -3;
        }

        setState(10);

        int[] buffer = new int[100];
        ArrayUtil.packHexNibblesPadded(buffer, message.toCharArray());

        settings.setChallengeImmediateState(immediate);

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

        return (settings.getPriorChallengeState() ? 1 : 0);
    }

    public int setPriorChallengeState(int state) {

        LogUtil.log(3, true, "ProtocolImpinj", "indySetPriorChallengeState() state=" + state);

        settings.setPriorChallengeState((state != 0));

        return 0;
    }

    @Nullable
    public PriorAuthentication getPriorAuthentication() {
        LogUtil.log(Log.DEBUG, true, "ProtocolImpinj", "indyGetPriorAuthentication()");

        if (!isConnected()) return null;

        setState(9);

        // Step 1. length
        if (indyReadMacRegister(0xE0D) <= 0) {
            LogUtil.log(Log.DEBUG, true, "ProtocolImpinj", "Failed to write read register command for authentication message length!");
            setState(0);
            return null;
        }

        startResponseThread(0L);
        int result = getResultString() != null ? Integer.parseInt(getResultString()) : -32;
        if (result == -32) {
            LogUtil.log(Log.DEBUG, true, "ProtocolImpinj", "Failed to get the length of authentication message! result=" + result);
            setState(0);
            return null;
        }

        PriorAuthentication priorAuthentication = new PriorAuthentication();
        priorAuthentication.setLength(result);

        int length = result;
        if (length == 0) {
            setState(0);
            return priorAuthentication;
        }

        // Step 2. message
        int doubleWords = (length + 31) / 32;

        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < doubleWords; i++) {
            setState(9);

            if (indyReadMacRegister((short) (0xE0F + i)) <= 0) {
                LogUtil.log(Log.DEBUG, true, "ProtocolImpinj", "Failed to write read register command for authentication message!");
                setState(0);
                return null;
            }

            startResponseThread(0L);
            result = getResultString() != null ? Integer.parseInt(getResultString()) : -32;
            if (result == -32) {
                LogUtil.log(Log.DEBUG, true, "ProtocolImpinj", "Failed to get the double words of authentication message! result=" + result);
                setState(0);
                return null;
            }

            builder.append(String.format(Locale.US, "%08X", result));
        }

        setState(0);

        LogUtil.log(Log.DEBUG, true, "ProtocolImpinj", "message=" + builder);

        // Trailing 0s
        int remainder = (length + 3) / 4 % 8;
        int trailPaddingDigits = (8 - remainder) % 8;
        String message = builder.substring(0, builder.length() - trailPaddingDigits);
        LogUtil.log(Log.DEBUG, true, "ProtocolImpinj", "message(truncated)=" + message + " trailPaddingDigits=" + trailPaddingDigits);

        priorAuthentication.setMessage(message);

        LogUtil.log(Log.DEBUG, true, "ProtocolImpinj", "authentication: " + priorAuthentication);

        return priorAuthentication;
    }

    public int setPriorAuthentication(String message, int length) {
        LogUtil.log(Log.DEBUG, true, "ProtocolImpinj", "indySetPriorAuthentication() message=" + message + " length=" + length);

        if (!isConnected()) return -7;

        if ((message == null) || (message.length() == 0)) return -3;

        int len = message.length();
        if (length > len * 4) return -3;

        int size;
        if (len % 8 == 0) {
            size = len / 8;
        } else {
            size = (len / 8) + 1;
        }

        if (size > 8) return -3;

        setState(10);

        int[] msgWords = new int[100];
        ArrayUtil.packHexNibblesPadded(msgWords, message.toCharArray());

        int result = indyWriteMacRegister(0xE0D, length);

        int index = 0;
        while (index < size) {
            result = indyWriteMacRegister((short) (0xE0F + index), msgWords[index]);
            if (result <= 0) break;

            index++;
        }

        setState(0);

        return (result > 0 ? 0 : result);
    }

    public int getPriorAuthenticationState() {
        LogUtil.log(Log.DEBUG, true, "ProtocolImpinj", "indyGetPriorAuthenticationState()");
        return settings.getPriorAuthenticationState() ? 1 : 0;
    }

    public int setPriorAuthenticationState(int state) {
        LogUtil.log(Log.DEBUG, true, "ProtocolImpinj", "indySetPriorAuthenticationState() state=" + state);
        settings.setPriorAuthenticationState(state != 0);
        return 0;
    }

    public int authenticate(String message, int length) {
        LogUtil.log(Log.DEBUG, true, "ProtocolImpinj", "indyAuthenticate() message=" + message + " length=" + length);

        if (!isConnected()) return -7;

        if ((message == null) || (message.length() == 0)) return -3;

        int len = message.length();
        if (length > len * 4) return -3;

        int size;
        if (len % 8 == 0) {
            size = len / 8;
        } else {
            size = (len / 8) + 1;
        }

        if (size > 8) return -3;

        setState(20);
        channel.reset();

        commandBuffer.resetValues();
        commandBuffer.setRFCommand(19);

        int[] msgWords = new int[100];
        ArrayUtil.packHexNibblesPadded(msgWords, message.toCharArray());

        int result = indyWriteMacRegister(0xE0D, length);
        if (result > 0) {
            int index = 0;
            while (index < size) {
                result = indyWriteMacRegister((short) (0xE0F + index), msgWords[index]);
                if (result <= 0) break;

                index++;
            }

            if (result > 0) {
                result = indyWriteMacRegister(0xF000, 0x3B);
            }
        }

        return (result > 0 ? 0 : result);
    }

    public int nxpAuthenticate(int tam, String message, int length) {
        LogUtil.log(Log.DEBUG, true, "ProtocolImpinj", "indyNxpAuthenticate() tam=" + tam + " message=" + message + " length=" + length);

        if (!isConnected()) return -7;

        if ((message == null) || (message.length() == 0)) return -3;

        int len = message.length();
        if (length > len * 4) return -3;

        int size;
        if (len % 8 == 0) {
            size = len / 8;
        } else {
            size = (len / 8) + 1;
        }

        if (size > 8) return -3;

        String iChallenge;
        if (tam == RFID.AuthenticationMethod.Tam.TAM1) {
            iChallenge = TagCodecs.TagIdCodec.stripIdPrefix(message);
        } else {
            iChallenge = TagCodecs.SensorIdCodec.stripSensorId(message);
        }

        if (iChallenge == null) return -3;

        setState(20);
        channel.reset();

        commandBuffer.resetValues();
        commandBuffer.setRFCommand(19);
        commandBuffer.setIChallenge(iChallenge);

        int[] msgWords = new int[100];
        ArrayUtil.packHexNibblesPadded(msgWords, message.toCharArray());

        int result = indyWriteMacRegister(0xE0D, length);
        if (result > 0) {
            int index = 0;
            while (index < size) {
                result = indyWriteMacRegister((short) (0xE0F + index), msgWords[index]);
                if (result <= 0) break;

                index++;
            }

            if (result > 0) {
                result = indyWriteMacRegister(0xF000, 0x3B);
            }
        }

        return (result > 0 ? 0 : result);
    }

    public int setAuthenticationParams(int tam, int bank, int ptr, int length) {
        LogUtil.log(Log.DEBUG, true, "ProtocolImpinj", "indyNxpAuthenticate() tam=" + tam + " bank=" + bank + " ptr=" + ptr + " length=" + length);

        if (!isConnected()) return -7;

        if ((tam != RFID.AuthenticationMethod.Tam.TAM1) && (tam != RFID.AuthenticationMethod.Tam.TAM2)) return -3;

        if ((tam == RFID.AuthenticationMethod.Tam.TAM2) && (bank != 1) && (bank != 2) && (bank != 3)) return 11;

        if ((tam == RFID.AuthenticationMethod.Tam.TAM2) && (ptr != 0) && (ptr != 1)) return -3;

        if ((tam == RFID.AuthenticationMethod.Tam.TAM2) && (length != 0) && (length != 1)) return -3;

        setState(20);
        channel.reset();

        commandBuffer.resetValues();
        commandBuffer.setRFCommand(tam == RFID.AuthenticationMethod.Tam.TAM1 ? 140 : 141);

        int result = 0;
        if (tam == RFID.AuthenticationMethod.Tam.TAM2) {
            result = indyWriteMacRegister(0xA02, bank);

            if (result > 0) {
                result = indyWriteMacRegister(0xA03, ptr);
                if (result > 0) {
                    result = indyWriteMacRegister(0xA04, length);
                }
            }
        }

        if (result >= 0) {
            result = indyWriteMacRegister(0xF000, tam == RFID.AuthenticationMethod.Tam.TAM1 ? 0x30 : 0x31);
        }

        return (result > 0 ? 0 : result);
    }

    public int authComm(String message, int length) {
        LogUtil.log(Log.DEBUG, true, "ProtocolImpinj", "indyAuthComm() message=" + message + " length=" + length);

        if ((message == null) || (message.length() == 0)) return -3;

        int len = message.length();
        if (length > len * 4) return -3;

        int size;
        if (len % 8 == 0) {
            size = len / 8;
        } else {
            size = (len / 8) + 1;
        }

        if (size > 8) return -3;

        setState(21);
        channel.reset();

        commandBuffer.resetValues();
        commandBuffer.setRFCommand(21);

        int[] msgWords = new int[100];
        ArrayUtil.packHexNibblesPadded(msgWords, message.toCharArray());

        int result = 0;

        result = indyWriteMacRegister(0xE17, length);
        for (int index = 0; (result > 0) && (index < size); index++) {
            result = indyWriteMacRegister((short) (0xE19 + index), msgWords[index]);
        }
        if (result > 0) {
            result = indyWriteMacRegister(0xF000, 0x3C);
        }

        return (result > 0 ? 0 : result);
    }

    public int secureComm(String message, int length) {
        LogUtil.log(Log.DEBUG, true, "ProtocolImpinj", "indySecureComm() message=" + message + " length=" + length);

        if ((message == null) || (message.length() == 0)) return -3;

        int len = message.length();
        if (length > len * 4) return -3;

        int size;
        if (len % 8 == 0) {
            size = len / 8;
        } else {
            size = (len / 8) + 1;
        }

        if (size > 8) return -3;

        setState(22);
        channel.reset();

        commandBuffer.resetValues();
        commandBuffer.setRFCommand(20);

        int[] msgWords = new int[100];
        ArrayUtil.packHexNibblesPadded(msgWords, message.toCharArray());

        int result = 0;
        result = indyWriteMacRegister(0xE17, length);
        for (int index = 0; (result > 0) && (index < size); index++) {
            result = indyWriteMacRegister((short) (0xE19 + index), msgWords[index]);
        }
        if (result > 0) {
            result = indyWriteMacRegister(0xF000, 0x3D);
        }

        return (result > 0 ? 0 : result);
    }

    public int keyUpdate(int keyId, String message, int length) {
        LogUtil.log(Log.DEBUG, true, "ProtocolImpinj", "indyKeyUpdate() keyId=" + keyId + " message=" + (message == null ? null : "****") + " length=" + length);

        if (!isConnected()) return -7;

        if (!ParamCodec.isByte(keyId)) return -3;

        if ((message == null) || (message.length() == 0)) return -3;

        int len = message.length();
        if ((length > len * 4) || (length > 64 * 4)) return -3;

        int size;
        if (len % 8 == 0) {
            size = len / 8;
        } else {
            size = (len / 8) + 1;
        }

        if (size > 8) return -3;

        setState(23);
        channel.reset();

        commandBuffer.resetValues();
        commandBuffer.setRFCommand(24);

        int[] keyWords = new int[100];
        ArrayUtil.packHexNibblesPadded(keyWords, message.toCharArray());

        int result = indyWriteMacRegister(0xE54, keyId);
        if (result > 0) {
            result = indyWriteMacRegister(0xE17, length);
            if (result > 0) {
                int index = 0;
                while (index < size) {
                    result = indyWriteMacRegister((short) (0xE19 + index), keyWords[index]);
                    if (result < 0) break;

                    index++;
                }

                if (result > 0) {
                    result = indyWriteMacRegister(0xF000, 0x3E);
                }
            }
        }

        return (result > 0 ? 0 : result);
    }

    public int setTagPrivilege(int target, int set, int keyId, int privilege, String accessPassword) {
        LogUtil.log(
                Log.DEBUG,
                true,
                "ProtocolImpinj",
                "indyTagPrivilege() target=" + target
                + " action=" + set
                + " keyId=" + keyId
                + " privilege=" + privilege + "(" + String.format(Locale.US, "0x%04x", privilege) + ")"
                + " accessPassword=" + (accessPassword == null ? null : "****"));

        if (!isConnected()) return -7;

        if ((set != 0) && (set != 1)) return -3;

        if (ParamCodec.ModeWordCodec.encode(target, keyId, privilege) < 0) return -3;

        if ((accessPassword != null) && !RfidUtil.isValidPassword(accessPassword)) {
            return 4;
        }

        setState(24);
        channel.reset();

        commandBuffer.resetValues();
        commandBuffer.setRFCommand(set == 0 ? 25 : 26);

        int result = 0;
        if (accessPassword != null) {
            result = indyWriteMacRegister(0xA06, RfidUtil.makePasswordValue(accessPassword));
        }

        if (result >= 0) {
            result = indyWriteMacRegister(0xE50, privilege);
            if (result > 0) {
                result = indyWriteMacRegister(0xF000, (set == 0 ? 0x3F : 0x40));
            }
        }

        return (result > 0 ? 0 : result);
    }

    public int readBuffer(int offset, int wordCount) {
        LogUtil.log(Log.DEBUG, true, "ProtocolImpinj", "indyReadBuffer() wordPtr=" + offset + " bitCount=" + wordCount);

        if (!isConnected()) return -7;

        if (!ParamCodec.FieldRanges.isValid12Bit(offset)) return -3;

        if (!ParamCodec.FieldRanges.isValidCount(wordCount)) return -3;

        setState(25);
        channel.reset();

        commandBuffer.resetValues();
        commandBuffer.setRFCommand(16);

        int result = indyWriteMacRegister(0xE22, offset);
        if (result > 0) {
            result = indyWriteMacRegister(0xE21, wordCount);
            if (result > 0) {
                result = indyWriteMacRegister(0xF000, 0x47);
            }
        }

        return (result > 0 ? 0 : result);
    }

    public int untraceable(int u, int epcLength, int epc, int tid, int user, int range, String accessPassword) {
        LogUtil.log(
                Log.DEBUG,
                true,
                "ProtocolImpinj",
                "indyUntraceable() u=" + u
                + " epcLength=" + epcLength + "(" + String.format(Locale.US, "0x%03x", epcLength) + ")"
                + " epc=" + epc
                + " tid=" + tid
                + " user=" + user
                + " range=" + range
                + " accessPassword=" + (accessPassword == null ? null : "****"));

        if (!isConnected()) return -7;

        int controlWord = ParamCodec.ControlWordCodec.encode(u, epcLength, epc, tid, user, range);
        if (controlWord < 0) return -3;

        if ((accessPassword != null) && !RfidUtil.isValidPassword(accessPassword)) {
            return 4;
        }

        setState(26);
        channel.reset();

        commandBuffer.resetValues();
        commandBuffer.setRFCommand(22);

        int result = 0;
        if (accessPassword != null) {
            result = indyWriteMacRegister(0xA06, RfidUtil.makePasswordValue(accessPassword));
        }

        if (result >= 0) {
            result = indyWriteMacRegister(0xE51, controlWord);
            if (result > 0) {
                result = indyWriteMacRegister(0xF000, 0x41);
            }
        }

        return (result > 0 ? 0 : result);
    }

    public int fileOpen(int fileNum) {
        LogUtil.log(Log.DEBUG, true, "ProtocolImpinj", "indyFileOpen() fileNum=" + fileNum);

        if (!isConnected()) return -7;

        int packetHeader = ParamCodec.PacketHeaderCodec.encode(fileNum, 0, 0, 0, 0);
        if (packetHeader < 0) return -3;

        setState(27);
        channel.reset();

        commandBuffer.resetValues();
        commandBuffer.setRFCommand(17);

        int result = indyWriteMacRegister(0xE52, packetHeader);
        if (result > 0) {
            result = indyWriteMacRegister(0xF000, 0x42);
        }

        return (result > 0 ? 0 : result);
    }

    public int fileList(int numFiles, int addFiles) {
        LogUtil.log(Log.DEBUG, true, "ProtocolImpinj", "indyFileList() fileNum=" + numFiles + " addFiles=" + addFiles);

        if (!isConnected()) return -7;

        int packetHeader = ParamCodec.PacketHeaderCodec.encode(numFiles, 0, 0, 0, addFiles);
        if (packetHeader < 0) return -3;

        setState(28);
        channel.reset();

        commandBuffer.resetValues();
        commandBuffer.setRFCommand(23);

        int result = indyWriteMacRegister(0xE52, packetHeader);
        if (result > 0) {
            result = indyWriteMacRegister(0xF000, 0x43);
        }

        return (result > 0 ? 0 : result);
    }

    public int filePrivilege(int target, int modified, int readWrite, int fileNum, String accessPassword) {
        LogUtil.log(
                Log.DEBUG,
                true,
                "ProtocolImpinj",
                "indyFilePrivilege() target=" + target
                        + " action=" + modified
                        + " keyId=" + readWrite
                        + " privilege=" + fileNum + "(" + String.format(Locale.US, "0x%01x", fileNum) + ")"
                        + " accessPassword=" + (accessPassword == null ? null : "****"));

        if (!isConnected()) return -7;

        if ((modified != 0) && (modified != 1)) return -3;

        int packetHeader = ParamCodec.PacketHeaderCodec.encode(0, target, fileNum, readWrite, 0);
        if (packetHeader < 0) return -3;

        if ((accessPassword != null) && !RfidUtil.isValidPassword(accessPassword)) {
            return 4;
        }

        setState(29);
        channel.reset();

        commandBuffer.resetValues();
        commandBuffer.setRFCommand(modified == 0 ? 27 : 28);

        int result = 0;
        if (accessPassword != null) {
            result = indyWriteMacRegister(0xA06, RfidUtil.makePasswordValue(accessPassword));
        }

        if (result >= 0) {
            result = indyWriteMacRegister(0xE52, packetHeader);
            if (result > 0) {
                result = indyWriteMacRegister(0xF000, modified == 0 ? 0x44 : 0x45);
            }
        }

        return (result > 0 ? 0 : result);
    }

    public int fileSetup(int fileType, int fileSize, String accessPassword) {
        LogUtil.log(
                Log.DEBUG,
                true,
                "ProtocolImpinj",
                "indyFileSetup() type=" + fileType
                + " size=" + fileSize
                + " accessPassword=" + (accessPassword == null ? null : "****"));

        int packetHeader;

        if (!isConnected()) return -7;

        packetHeader = ParamCodec.CommandWordCodec.encode(fileType, fileSize);
        if (packetHeader < 0) return -3;

        if ((accessPassword != null) && !RfidUtil.isValidPassword(accessPassword)) {
            return 4;
        }

        setState(30);
        channel.reset();

        commandBuffer.resetValues();
        commandBuffer.setRFCommand(29);

        int result = 0;
        if (accessPassword != null) {
            result = indyWriteMacRegister(0xA06, RfidUtil.makePasswordValue(accessPassword));
        }

        if (result >= 0) {
            result = indyWriteMacRegister(0xE53, packetHeader);
            if (result > 0) {
                result = indyWriteMacRegister(0xF000, 0x46);
            }
        }

        return (result > 0 ? 0 : result);
    }

    public int upgradeFirmware(final String path) {
        LogUtil.log(Log.DEBUG, true, "ProtocolImpinj", "indyUpgradeFW");

        if (!isConnected()) return -7;

        File file = new File(path);
        if (!file.exists()) return -13;

        final Thread thread = new Thread() {
            @Override
            public void run() {
                FwUpgrader fwUpdater = new FwUpgrader(ProtocolImpinj.this);

                boolean startResult = fwUpdater.beginUpgrade();
                boolean result = false;

                setRunning(true);

                if (startResult) {
                    sendMessage(15, 0, (Object) null);
                    result = fwUpdater.upgradeFirmware(path);
                } else {
                    sendMessage(15, -1, (Object) null);
                }

                boolean endResult = fwUpdater.endUpgrade();

                setSetting(41, "0");

                setRunning(false);

                LogUtil.log(Log.DEBUG, true, "ProtocolImpinj", "startResult=" + startResult + ", result=" + result + ", endResult=" + endResult);

                if (startResult && result && endResult) {
                    sendMessageDelayed(17, 0, null, 4000L);
                } else {
                    sendMessageDelayed(17, -1, null, 4000L);
                }
            }
        };
        thread.setName("indyUpdateFW");
        thread.start();

        return 0;
    }

    /////////////////////////////
    // Settings
    /////////////////////////////

    public String getSetting(int setting) {
        LogUtil.log(Log.DEBUG, true, "ProtocolImpinj", "indyGetSetting");

        if (!isConnected()) return null;

        commandBuffer.resetValues();
        commandBuffer.setRFCommand(setting);

        String value = "";
        switch (setting) {
            case 43:
                value = String.format(Locale.US, "%d", settings.getHoppingState() ? 1 : 0);
                break;
            case 44:
                value = String.format(Locale.US, "%d", settings.getChannelNumber());
                break;
            case 80:
                value = settings.getAccessPassword();
                break;
            case 81:
                value = settings.getKillPassword();
                break;
            case 82:
                value = String.format(Locale.US, "%d", settings.getInventoryRssiReportState());
                break;
            case 83:
                value = String.format(Locale.US, "%d", settings.getInventorySelectionTarget());
                break;
            case 84:
                value = String.format(Locale.US, "%d", settings.getInventorySessionTarget());
                break;
            case 85:
                value = String.format(Locale.US, "%d", settings.getSession());
                break;
            case 86:
                value = String.format(Locale.US, "%d", settings.getAccessTimeout());
                break;
            case 87:
                value = String.format(Locale.US, "%d", settings.getAccessRetryInterval());
                break;
            case 88:
                value = String.format(Locale.US, "%d", settings.getSelectionMaskState() ? 1 : 0);
                break;
            case 89:
                value = String.format(Locale.US, "%d", settings.getInventoryPhaseReportState());
                break;
            case 90:
                value = String.format(Locale.US, "%d", settings.getInventoryFastIdReportState());
                break;
            case 91:
                value = String.format(Locale.US, "%d", settings.getInventoryChannelReportState());
                break;
            case 92:
                value = String.format(Locale.US, "%d", settings.getInventoryPcReportState());
                break;
            case 93:
                value = String.format(Locale.US, "%d", settings.getInventoryAntennaPortReportState());
                break;
            case 94:
                value = String.format(Locale.US, "%d", settings.getInventoryEpcFilterState());
                break;
            case 95:
                value = String.format(Locale.US, "%d", settings.getInventoryMode());
                break;
        }

        return value;
    }

    public int getOemSetting(int setting) {
        LogUtil.log(Log.DEBUG, true, "ProtocolImpinj", "indyGetOemSetting");

        if (!isConnected()) return -7;

        setState(11);
        commandBuffer.resetValues();
        commandBuffer.setRFCommand(setting);

        int result;
        switch (setting) {
            case 70:
                result = indyReadOemRegister(0x8C);
                break;
            case 71:
                result = indyReadOemRegister(0xAC);
                break;
            case 72:
                result = indyReadOemRegister(0xA4);
                break;
            case 73:
                result = indyReadOemRegister(0x9D);
                break;
            case 74:
                result = indyReadOemRegister(0x9F);
                break;
            case 75:
                result = indyReadOemRegister(0x87);
                break;
            case 76:
                result = indyReadOemRegister(0x88);
                break;
            default:
                return -1;
        }

        if (result <= 0) return -1;

        startResponseThread(0L);

        LogUtil.log(Log.DEBUG, true, "ProtocolImpinj", "end indyGetOemSetting");

        if (getResultString() == null) return -1;

        if (setting == 74) {
            LogUtil.log(Log.DEBUG, true, "ProtocolImpinj", "DRM mode: " + settings.isSecureEnabled() + "(" + String.format(Locale.US, "0x%08x", ArrayUtil.parseDecimalInt(getResultString())) + ")");
            return (settings.isSecureEnabled() ? 1 : 0);
        } else {
            return ArrayUtil.parseDecimalInt(getResultString());
        }
    }


    private static final int STATE_READY_TO_WRITE_PACKET5_TO_GET_REG_SETTING = 9;
    private static final int STATE_READY_TO_WRITE_PACKET5_TO_SET_REG_SETTING = 10;
    private static final int STATE_READY_TO_WRITE_PACKET5_TO_SEND_COMMAND_TYPE13 = 13;
    private static final int STATE_READY_TO_WRITE_PACKET5_TO_SEND_COMMAND_TYPE14 = 14;
    private static final int STATE_READY_TO_WRITE_PACKET5_TO_SEND_COMMAND_TYPE15 = 15;
    private static final int STATE_READY_TO_INVENTORY = 16;
    private static final int STATE_READY_TO_CHANGE_WORD_LOCK = 1100;
    private static final int STATE_READY_TO_CHANGE_BLOCK_LOCK = 1101;
    private static final int STATE_READY_TO_READ_BLOCK_LOCK = 1102;
    private static final int STATE_READY_TO_CHANGE_AREA_GROUP_PASSWORD = 1103;
    private static final int STATE_READY_TO_BURST_WRITE = 1104;
    private static final int STATE_READY_TO_BURST_ERASE = 1105;
    private static final int STATE_READY_TO_CHANGE_AREA_READ_LOCK = 1106;
    private static final int STATE_READY_TO_CHANGE_AREA_WRITE_LOCK = 1107;
    private static final int STATE_READY_TO_CHANGE_AREA_WRITE_LOCK_WITHOUT_PASSWORD = 1108;

    public SelectionCriterias getRegSelSetting(int nRegisterID) {
        LogUtil.log(3, true, "ProtocolImpinj", "indyGetRegSelSetting");

        if (!isConnected()) return null;

        commandBuffer.resetValues();
        commandBuffer.setRFCommand(nRegisterID);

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

        setState(STATE_IDLE);

        commandBuffer.resetValues();
        commandBuffer.setRFCommand(nRegisterID);

        setState(STATE_READY_TO_WRITE_PACKET5_TO_GET_REG_SETTING);

        int bytesWrite = 0;

        switch (nRegisterID) {
            case 34:
                bytesWrite = indyReadMacRegister(0);
                break;

            case 35:
            case 36:
            case 37:

            {
                indyWriteMacRegister(2306, 1);
                bytesWrite = indyReadMacRegister(2307);
            }
            break;

            case 41:
                bytesWrite = indySoftReset();
                break;

            case 42:

            {
                indyWriteMacRegister(2306, 1);
                bytesWrite = indyReadMacRegister(2309);
            }
            break;

            case 55:
                if (nIndex < 0 || nIndex >= 128) break;

                indyWriteMacRegister(1793, nIndex);
                bytesWrite = indyReadMacRegister(1794);
                break;

            case 56:
                if (nIndex < 0 || nIndex >= 128) break;

                indyWriteMacRegister(1793, nIndex);
                bytesWrite = indyReadMacRegister(1795);
                break;

            case 57:
                if (nIndex < 0 || nIndex >= 128) break;

                indyWriteMacRegister(1793, nIndex);
                bytesWrite = indyReadMacRegister(1796);
                break;

            case 58:
                if (nIndex < 0 || nIndex >= 128) break;

                indyWriteMacRegister(1793, nIndex);
                bytesWrite = indyReadMacRegister(1797);
                break;

            case 59:
                if (nIndex < 0 || nIndex >= 128) break;

                indyWriteMacRegister(1793, nIndex);
                bytesWrite = indyReadMacRegister(1798);
                break;

            case 60:
                if (nIndex < 0 || nIndex >= 128) break;

                indyWriteMacRegister(1793, nIndex);
                bytesWrite = indyReadMacRegister(1799);
                break;
        }
        if (bytesWrite <= 0) {
            return -7;
        }

        startResponseThread(0L);

        LogUtil.log(3, true, "ProtocolImpinj", "end indyGetRegSetting");

        if (getResultString() == null) {
            return -1;
        }

        int result = ArrayUtil.parseDecimalInt(getResultString());

        // Reload the settings after a successful soft reset
        if (nRegisterID == 41) {
            if (result == 0) {
                SysUtil2.delay(1000L);
                loadSettingsFromDevice();
            }
        }

        return result;
    }

    public int setSetting(int nRegisterID, String sValue) {
        LogUtil.log(3, true, "ProtocolImpinj", "indySetSetting");

        if (!isConnected()) return -7;

        commandBuffer.resetValues();
        commandBuffer.setRFCommand(nRegisterID);

        int bytesWrite = 0;
        int nValue = ArrayUtil.parseIntOrDefault(sValue, 0);

        switch (nRegisterID) {
            case 80:
                if (sValue.length() == 8) {
                    settings.setAccessPassword(sValue);
                } else {
                    bytesWrite = 4;
                }
                break;
            case 81:
                if (sValue.length() == 8) {
                    settings.setKillPassword(sValue);
                } else {
                    bytesWrite = 4;
                }
                break;
            case 82:
                settings.setInventoryRssiReportState(nValue);
                break;
            case 83:
                settings.setInventorySelectionTarget(nValue);
                break;
            case 84:
                settings.setInventorySessionTarget(nValue);
                break;
            case 85:
                settings.setSession(nValue);
                break;
            case 86:
                settings.setAccessTimeout(nValue);
                break;
            case 87:
                settings.setAccessRetryInterval(nValue);
                break;
            case 88:
                if (sValue.equals("1")) {
                    settings.setSelectionMaskState(true);
                } else if (sValue.equals("0")) {
                    settings.setSelectionMaskState(false);
                }
                break;
            case 89:
                settings.setInventoryPhaseReportState(nValue);
                break;
            case 90:
                settings.setInventoryFastIdReportState(nValue);

                int nLinkType = settings.getImpinjExtensions();

                if (nValue != 0) {
                    nLinkType |= 0x20;
                } else {
                    nLinkType &= ~0x20;
                }

                settings.setImpinjExtensions(nLinkType);
                break;

            case 91:
                settings.setInventoryChannelReportState(nValue);
                break;
            case 92:
                settings.setInventoryPcReportState(nValue);
                break;
            case 93:
                settings.setInventoryAntennaPortReportState(nValue);
                break;
            case 94:
                if (nValue == 0) {
                    knownKeys.clear();
                }
                settings.setInventoryEpcFilterState(nValue);
                break;
            case 95:
                settings.setInventoryMode(nValue);

                setState(STATE_READY_TO_WRITE_PACKET5_TO_SET_REG_SETTING);

                if (nValue != 0) {
                    if (indyWriteMacRegister(1792, 0xFFFF) <= 0) {
                        bytesWrite = -7;
                    }
                } else {
                    if (indyWriteMacRegister(1792, 0x0001) <= 0) {
                        bytesWrite = -7;
                    }
                }
                setState(STATE_IDLE);
                break;
        }

        return bytesWrite;
    }

    public String getRegSettingString(int nRegisterID) {
        LogUtil.log(3, true, "ProtocolImpinj", "indyGetRegSettingInternal");

        if (!isConnected()) return null;

        setState(STATE_READY_TO_WRITE_PACKET5_TO_GET_REG_SETTING);

        int bytesWrite = 0;

        switch (nRegisterID) {
            case 30:
                bytesWrite = indyReadMacRegister(2050);
                break;
            case 31:
                bytesWrite = indyReadMacRegister(2051);
                break;
            case 32:
                bytesWrite = indyReadMacRegister(2049);
                break;
            case 33:
                bytesWrite = indyReadMacRegister(2052);
                break;
            case 45:
                bytesWrite = indyReadMacRegister(2053);
                break;
            case 46:
                bytesWrite = indyReadMacRegister(2054);
                break;
            case 47:
                bytesWrite = indyReadMacRegister(2055);
                break;
            case 48:
                bytesWrite = indyReadMacRegister(2056);
                break;
            case 49:
                bytesWrite = indyReadMacRegister(2057);
                break;
            case 50:
                bytesWrite = indyReadMacRegister(2058);
                break;
            case 51:
                bytesWrite = indyReadMacRegister(2059);
                break;
            case 52:
                bytesWrite = indyReadMacRegister(2060);
                break;
        }
        if (bytesWrite <= 0) return null;

        startResponseThread(0L);

        LogUtil.log(3, true, "ProtocolImpinj", "end indyGetRegSetting");

        if (getResultString() == null) {
            return null;
        }

        return getResultString();
    }

    public int sendCommandType13(byte[] command) {
        setState(STATE_READY_TO_WRITE_PACKET5_TO_SEND_COMMAND_TYPE13);

        if (writePacket(command) <= 0) return -1;

        startResponseThread(0L);

        if (getResultString() == null) {
            return -1;
        }

        return ArrayUtil.parseDecimalInt(getResultString());
    }

    public int sendCommandType14(byte[] command) {
        long timeOut = 400L;

        SysUtil2.delay(20L);

        setState(STATE_READY_TO_WRITE_PACKET5_TO_SEND_COMMAND_TYPE14);

        if (writePacket(command) <= 0) return -1;

        startResponseThread(timeOut);

        if (getResultString() == null) return -1;

        return ArrayUtil.parseDecimalInt(getResultString());
    }

    public int sendCommandType15(byte[] command) {
        setState(STATE_READY_TO_WRITE_PACKET5_TO_SEND_COMMAND_TYPE15);

        if (writePacket(command) <= 0) return -1;

        startResponseThread(0L);

        if (getResultString() == null) {
            return -1;
        }

        return ArrayUtil.parseDecimalInt(getResultString());
    }

    private int sendCommandWithValue(short command, int value) {
        setState(12);

        if (indyWriteOemRegister(command, value) <= 0) return -1;

        startResponseThread(0L);

        if (getResultString() == null) {
            return -1;
        }

        return ArrayUtil.parseDecimalInt(getResultString());
    }

    public int setOemSetting(int nRegisterID, String sValue) {
        LogUtil.log(3, true, "ProtocolImpinj", "indySetOemSetting");

        if (!isConnected()) return -7;

        commandBuffer.resetValues();
        commandBuffer.setRFCommand(nRegisterID);

        int bytesWrite = 0;

        int nValue = ArrayUtil.parseIntOrDefault(sValue, 0);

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
                if (settings.getChipType() != 1) {
                    return -101;
                }

                settings.setSecureEnabled(nValue != 0);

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

        setState(STATE_IDLE);

        commandBuffer.resetValues();
        commandBuffer.setRFCommand(nRegisterID);

        int bytesWrite = 0;

        setState(STATE_READY_TO_WRITE_PACKET5_TO_SET_REG_SETTING);

        switch (nRegisterID) {
            case 39: {
                // Copy user settings to internal settings
                this.copySelectionCriterias(selectionCriteria);
                bytesWrite = setSelectionMask();
            }
        }

        setState(STATE_IDLE);

        if (bytesWrite > 0) return 0;
        else return -1;
    }

    public int setRegSetting(int nRegisterID, int nIndex, String sPresetId, String sChannel, String sPowerLevel, String sAgcGain) {
        LogUtil.log(3, true, "ProtocolImpinj", "indySetRegSetting()");

        if (!isConnected()) return -7;

        setState(STATE_IDLE);

        commandBuffer.resetValues();
        commandBuffer.setRFCommand(nRegisterID);

        int bytesWrite = 0;
        int nPresetID = ArrayUtil.parseIntOrDefault(sPresetId, 0);

        setState(STATE_READY_TO_WRITE_PACKET5_TO_SET_REG_SETTING);

        switch (nRegisterID) {
            case 35: {
                settings.setStartQValue(nPresetID);

                int nSession = ArrayUtil.parseIntOrDefault(sChannel, 0);
                settings.setMaxQValue(nSession);

                int nTarget = ArrayUtil.parseIntOrDefault(sPowerLevel, 0);
                settings.setMinQValue(nTarget);

                bytesWrite = setQvalue(sPresetId, sChannel, sPowerLevel);
            }
            break;
            case 40: {
                makeSelectCondition(nPresetID,
                        sChannel,
                        ArrayUtil.parseDecimalInt(sPowerLevel),
                        ArrayUtil.parseDecimalInt(sAgcGain));

                bytesWrite = removeSelectionMask();
            }
            break;

            case 42: {
                settings.setToggle(nPresetID);
                bytesWrite = configureSearchFlags();
            }
            break;

            case 43: {
                if (sPresetId.equals("1")) {
                    settings.setHoppingState(true);
                } else if (sPresetId.equals("0")) {
                    settings.setHoppingState(false);
                }

                bytesWrite = writeMacChannelEntries(2, true);

                if (bytesWrite == 0) bytesWrite = 1;
            }
            break;

            case 44: {
                settings.setChannelNumber(nPresetID);

                bytesWrite = writeMacChannelEntries(2, true);

                if (bytesWrite == 0) bytesWrite = 1;
            }
            break;

            case 55: {
                int nNumChannels = ArrayUtil.parseIntOrDefault(sChannel, 1);

                if (nIndex >= 0 && nIndex < 128 && nNumChannels > 0 && nIndex + nNumChannels <= 128) {
                    for (int i = 0; i < nNumChannels; i++) {
                        indyWriteMacRegister(1793, nIndex + i);
                        bytesWrite = indyWriteMacRegister(1794, nPresetID);
                    }
                }
            }
            break;
            case 56: {
                int nNumChannels = ArrayUtil.parseIntOrDefault(sChannel, 1);

                if (nIndex >= 0 && nIndex < 128 && nNumChannels > 0 && nIndex + nNumChannels <= 128) {
                    for (int i = 0; i < nNumChannels; i++) {
                        indyWriteMacRegister(1793, nIndex + i);
                        bytesWrite = indyWriteMacRegister(1795, nPresetID);
                    }
                }
            }
            break;

            case 57: {
                int nNumChannels = ArrayUtil.parseIntOrDefault(sChannel, 1);

                if (nIndex >= 0 && nIndex < 128 && nNumChannels > 0 && nIndex + nNumChannels <= 128) {
                    for (int i = 0; i < nNumChannels; i++) {
                        indyWriteMacRegister(1793, nIndex + i);
                        bytesWrite = indyWriteMacRegister(1796, nPresetID);
                    }
                }
            }
            break;

            case 58: {
                int nNumChannels = ArrayUtil.parseIntOrDefault(sChannel, 1);

                if (nIndex >= 0 && nIndex < 128 && nNumChannels > 0 && nIndex + nNumChannels <= 128) {
                    settings.setDwellTime(nPresetID);
                    for (int i = 0; i < nNumChannels; i++) {
                        indyWriteMacRegister(1793, nIndex + i);
                        bytesWrite = indyWriteMacRegister(1797, nPresetID);
                    }
                }
            }
            break;

            case 59: {
                int nNumChannels = ArrayUtil.parseIntOrDefault(sChannel, 1);

                if (nIndex >= 0 && nIndex < 128 && nNumChannels > 0 && nIndex + nNumChannels <= 128) {
                    settings.setPowerLevel(nPresetID);
                    for (int i = 0; i < nNumChannels; i++) {
                        indyWriteMacRegister(1793, nIndex + i);
                        bytesWrite = indyWriteMacRegister(1798, nPresetID);
                    }
                }
            }
            break;

            case 60: {
                int nNumChannels = ArrayUtil.parseIntOrDefault(sChannel, 1);

                if (nIndex >= 0 && nIndex < 128 && nNumChannels > 0 && nIndex + nNumChannels <= 128) {
                    for (int i = 0; i < nNumChannels; i++) {
                        indyWriteMacRegister(1793, nIndex + i);
                        bytesWrite = indyWriteMacRegister(1799, nPresetID);
                    }
                }
            }
            break;
        }

        setState(STATE_IDLE);

        if (bytesWrite > 0) return 0;
        else return -1;
    }

    public int startCarrierWave() {
        setRegSetting(43, 0, Integer.toString(0), null, null, "0");

        resetChannelOrder();

        int nPacketHeader;
        int nLinkProfile = settings.getGlobalBand();
        if (nLinkProfile == 1) {
            nPacketHeader = 336003840;
        } else {
            nPacketHeader = 336003328;
        }

        int i;
        if (nLinkProfile == 5) {
            for (i = 0; i < settings.getMaxChannel(); i++) {
                indyWriteMacRegister(HST_RFTC_FRQCH_SEL, i);
                if (i < 10) {
                    indyWriteMacRegister(HST_RFTC_FRQCH_DESC_PLLDIVMULT, settings.getStartFreq() + settings.getChannelSpacing() * settings.getChannelNumber() | settings.getPllDivideRatio() << 16);
                } else {
                    indyWriteMacRegister(HST_RFTC_FRQCH_DESC_PLLDIVMULT, 3661 + settings.getChannelSpacing() * (settings.getChannelNumber() - 10) | settings.getPllDivideRatio() << 16);
                }
                indyWriteMacRegister(HST_RFTC_FRQCH_DESC_LOWER, nPacketHeader);
                indyWriteMacRegister(HST_RFTC_FRQCH_CFG, 1);
            }
        } else if (nLinkProfile == 8 || nLinkProfile == 9) {
            for (i = 0; i < settings.getMaxChannel(); i++) {
                indyWriteMacRegister(HST_RFTC_FRQCH_SEL, i);
                if (i == 0) {
                    indyWriteMacRegister(HST_RFTC_FRQCH_DESC_PLLDIVMULT, settings.getStartFreq() | settings.getPllDivideRatio() << 16);
                } else if (i == 1) {
                    indyWriteMacRegister(HST_RFTC_FRQCH_DESC_PLLDIVMULT, 0x23dc | settings.getPllDivideRatio() << 16);
                } else if (i == 2) {
                    indyWriteMacRegister(HST_RFTC_FRQCH_DESC_PLLDIVMULT, 0x23e8 | settings.getPllDivideRatio() << 16);
                } else {
                    indyWriteMacRegister(HST_RFTC_FRQCH_DESC_PLLDIVMULT, 9204 + settings.getChannelSpacing() * (settings.getChannelNumber() - 3) | settings.getPllDivideRatio() << 16);
                }
                indyWriteMacRegister(HST_RFTC_FRQCH_DESC_LOWER, nPacketHeader);
                indyWriteMacRegister(HST_RFTC_FRQCH_CFG, 1);
            }
        } else {
            for (i = 0; i < settings.getMaxChannel(); i++) {
                indyWriteMacRegister(HST_RFTC_FRQCH_SEL, i);
                indyWriteMacRegister(HST_RFTC_FRQCH_DESC_PLLDIVMULT, settings.getStartFreq() + settings.getChannelSpacing() * settings.getChannelNumber() | settings.getPllDivideRatio() << 16);
                indyWriteMacRegister(HST_RFTC_FRQCH_DESC_LOWER, nPacketHeader);
                indyWriteMacRegister(HST_RFTC_FRQCH_CFG, 1);
            }
        }

        indyWriteMacRegister(276, settings.getPowerLevel());

        int nCurrentAntenna = nextEnabledAntenna();
        indyWriteMacRegister(275, nCurrentAntenna);

        indyWriteMacRegister(269, 0);
        indyWriteMacRegister(270, 0);
        indyWriteMacRegister(256, 12);
        indyWriteMacRegister(257, 0);

        setRfEnabled(true);

        setState(STATE_READY_TO_INVENTORY);

        return 0;
    }

    public int stopInventory() {
        setRfEnabled(false);
        // Registers 269 and 270 are cleared after RF is turned off, the same values
        // startCarrierWave writes before turning it on.
        indyWriteMacRegister(269, 0);
        indyWriteMacRegister(270, 0);
        setState(STATE_IDLE);
        return 0;
    }

    // Returns the first antenna whose bit is set in the antenna mask
    private int nextEnabledAntenna() {
        int nCurrentAntenna = -1;

        while (true) {
            nCurrentAntenna++;
            if (nCurrentAntenna >= settings.getMaxAntenna()) {
                nCurrentAntenna = 0;
            }

            if ((settings.getAntennaSwitch() & 1 << nCurrentAntenna) != 0) {
                break;
            }
        }

        return nCurrentAntenna;
    }

    private void setRfEnabled(boolean enabled) {
        if (enabled == true) {
            indyWriteMacRegister(0xF000, 0x0017);
        } else {
            indyWriteMacRegister(0xF000, 0x0018);
        }
    }

    // Set simple inventory settings
    public int setSimpleInventory(int bEnable) {
        LogUtil.log(3, true, "ProtocolImpinj", "indySetSimpleInventory");

        if (!isConnected()) return -7;

        // Enable simple inventory
        if (bEnable == 1) {
            setState(STATE_READY_TO_WRITE_PACKET5_TO_SET_REG_SETTING);

            // setQvalue is called directly, not through setRegSetting(35, ...), so the saved user
            // Q, session and target survive for the restore below.
            setQvalue("0", "0", "0");
            setState(STATE_IDLE);

            setRegSetting(42, 0, Integer.toString(1), null, null, "0");

            setState(STATE_READY_TO_WRITE_PACKET5_TO_SET_REG_SETTING);

            configureSearchFlagsDefault();

            setState(STATE_IDLE);
        }
        // Disable simple inventory
        else {
            setState(STATE_READY_TO_WRITE_PACKET5_TO_SET_REG_SETTING);

            setQvalue(Integer.toString(settings.getStartQValue()), Integer.toString(settings.getMaxQValue()), Integer.toString(settings.getMinQValue()));

            setState(STATE_READY_TO_WRITE_PACKET5_TO_SET_REG_SETTING);

            configureSearchFlags();

            setState(STATE_IDLE);
        }

        return 0;
    }

    public int setContinuousCarrier(boolean enable) {
        LogUtil.log(3, true, "ProtocolImpinj", "indyRfmicronEnableContinuousCarrier");

        int nValue = 0;

        if (enable == true) {
            nValue = 0x300;
        }

        if (indyWriteMacRegister(0xA1A, nValue) <= 0) {
            return -1;
        }

        return 0;
    }

    public int fujitsuChangeWordLock(int nByteAddress, String sPassword, String sDataInput) {
        LogUtil.log(3, true, "ProtocolImpinj", "indyFujitsuChangeWordLock");

        int nError = -3;

        if (nByteAddress < 0 || nByteAddress % 2 != 0) return nError;      // Check Data Alignment is WORD

        if (sPassword == null || sPassword.length() != 1) return nError;

        if (!RfidUtil.isValidPassword(sDataInput)) return nError;

        int nDataPassword;

        try {
            nDataPassword = Integer.valueOf(sPassword, 16);
        } catch (Exception e) {
            return nError;
        }

        setState(STATE_READY_TO_CHANGE_WORD_LOCK);

        channel.reset();
        commandBuffer.resetValues();

        commandBuffer.setRFCommand(0x6E);

        int nDataInput = RfidUtil.makePasswordValue(sDataInput);

        // perform fujitsu change word lock
        indyWriteMacRegister(0xA1A, 0xE001);
        indyWriteMacRegister(0xA02, 0x3);
        indyWriteMacRegister(0xA03, nByteAddress);    // set address
        indyWriteMacRegister(0xA09, nDataPassword);
        indyWriteMacRegister(0xA0A, nDataInput);
        indyWriteMacRegister(0xF000, 0x0000002F);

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
            nDataPassword = (int) Long.parseLong(sPassword + sPassword2, 16);
        } catch (Exception e) {
            return nError;
        }

        setState(STATE_READY_TO_CHANGE_BLOCK_LOCK);

        channel.reset();
        commandBuffer.resetValues();

        commandBuffer.setRFCommand(0x6F);

        int nDataInput = RfidUtil.makePasswordValue(sDataInput);

        // perform fujitsu change block lock
        indyWriteMacRegister(0xA1A, 0xE002);
        indyWriteMacRegister(0xA03, nBlockAddress);       // set block address
        indyWriteMacRegister(0xA09, nDataPassword);
        indyWriteMacRegister(0xA0A, nDataInput);
        indyWriteMacRegister(0xF000, 0x0000002F);

        return 0;
    }

    public int fujitsuReadBlockLock(int nBlockAddress) {
        LogUtil.log(3, true, "ProtocolImpinj", "indyFujitsuReadBlockLock");

        int nError = -3;

        // check block index
        if (nBlockAddress < 0 || nBlockAddress > 15) return nError;

        setState(STATE_READY_TO_READ_BLOCK_LOCK);

        channel.reset();
        commandBuffer.resetValues();

        commandBuffer.setRFCommand(0x70);

        // perform fujitsu reading block lock
        indyWriteMacRegister(0xA1A, 0xE003);
        indyWriteMacRegister(0xA03, nBlockAddress);       // set block address
        indyWriteMacRegister(0xF000, 0x0000002F);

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

        setState(STATE_READY_TO_CHANGE_AREA_GROUP_PASSWORD);

        channel.reset();
        commandBuffer.resetValues();

        commandBuffer.setRFCommand(0x71);

        int nDataPassword = RfidUtil.makePasswordValue(sPassword);
        int nDataInput = RfidUtil.makePasswordValue(sDataInput);

        // perform fujitsu change area group password
        indyWriteMacRegister(0xA1A, 0xE004);
        indyWriteMacRegister(0xA03, nAreaGroup);  // set group address
        indyWriteMacRegister(0xA09, nDataPassword);
        indyWriteMacRegister(0xA0A, nDataInput);
        indyWriteMacRegister(0xF000, 0x0000002F);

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

        int nWordCount = nSizeOfData / 4;

        setState(STATE_READY_TO_BURST_WRITE);

        channel.reset();
        commandBuffer.resetValues();

        commandBuffer.setRFCommand(0x72);

        int nCount;

        // perform fujitsu burst write
        indyWriteMacRegister(0xA1A, 0xE005);
        indyWriteMacRegister(0xA02, nAreaGroup);      // set area group
        indyWriteMacRegister(0xA03, nWordAddress);      // set address
        indyWriteMacRegister(0xA04, nWordCount);      // set word Count

        char[] chBuffer = sData.toCharArray();

        int[] aBuffer = new int[100];
        ArrayUtil.packHexNibbles(aBuffer, chBuffer);

        for (nCount = 0; nCount < nWordCount; nCount++) {
            indyWriteMacRegister(0xA09 + nCount, aBuffer[nCount * 2] << 16 | aBuffer[nCount * 2 + 1]);        // set data info
        }

        indyWriteMacRegister(0xF000, 0x0000002F);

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

        setState(STATE_READY_TO_BURST_ERASE);

        channel.reset();
        commandBuffer.resetValues();

        commandBuffer.setRFCommand(0x73);

        // perform fujitsu burst erase area
        indyWriteMacRegister(0xA1A, 0xE006);
        indyWriteMacRegister(0xA02, nAreaGroup);      // set group address
        indyWriteMacRegister(0xA03, nWordAddress);        // set address
        indyWriteMacRegister(0xA04, nWordCount);        // data Count
        indyWriteMacRegister(0xF000, 0x0000002F);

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
            nDataPassword = (int) Long.parseLong(sPassword + sPassword2, 16);
        } catch (Exception e) {
            return nError;
        }

        setState(STATE_READY_TO_CHANGE_AREA_READ_LOCK);

        channel.reset();
        commandBuffer.resetValues();

        commandBuffer.setRFCommand(0x74);

        int nDataInput = RfidUtil.makePasswordValue(sDataInput);

        // perform fujitsu area read lock
        indyWriteMacRegister(0xA1A, 0xE007);
        indyWriteMacRegister(0xA03, nAreaGroup); // set group address
        indyWriteMacRegister(0xA09, nDataPassword);
        indyWriteMacRegister(0xA0A, nDataInput);
        indyWriteMacRegister(0xF000, 0x0000002F);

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
            nDataPassword = (int) Long.parseLong(sPassword + sPassword2, 16);
        } catch (Exception e) {
            return nError;
        }

        setState(STATE_READY_TO_CHANGE_AREA_WRITE_LOCK);

        channel.reset();
        commandBuffer.resetValues();

        commandBuffer.setRFCommand(0x75);

        int nDataInput = RfidUtil.makePasswordValue(sDataInput);

        // perform fujitsu area write lock
        indyWriteMacRegister(0xA1A, 0xE008);
        indyWriteMacRegister(0xA03, nAreaGroup);  // set group address
        indyWriteMacRegister(0xA09, nDataPassword);
        indyWriteMacRegister(0xA0A, nDataInput);
        indyWriteMacRegister(0xF000, 0x0000002F);

        return 0;
    }

    public int fujitsuAreaWriteLockWithoutPassword(int nAreaGroup, String sPassword) {
        LogUtil.log(3, true, "ProtocolImpinj", "indyFujitsuAreaWriteLockWithoutPassword");

        int nError = -3;

        // check area group
        if (nAreaGroup < 0 || nAreaGroup > 15) return nError;

        if (sPassword == null || sPassword.length() != 4) return nError;

        int nDataPassword;

        try {
            nDataPassword = Integer.valueOf(sPassword, 16);
        } catch (Exception e) {
            return nError;
        }

        setState(STATE_READY_TO_CHANGE_AREA_WRITE_LOCK_WITHOUT_PASSWORD);

        channel.reset();
        commandBuffer.resetValues();

        commandBuffer.setRFCommand(0x76);

        // perform fujitsu area write lock without password
        indyWriteMacRegister(0xA1A, 0xE009);
        indyWriteMacRegister(0xA03, nAreaGroup);  // set group address
        indyWriteMacRegister(0xA09, nDataPassword);
        indyWriteMacRegister(0xF000, 0x0000002F);

        return 0;
    }


    private SerialReadThread mSerialReadThread;


    public int getFlagState() {
        return settings.getPowerOnAntennaDetectionEnabledState() ? 1 : 0;
    }

    public int setFlagState(int state) {
        settings.setPowerOnAntennaDetectionEnabledState(state == 1);
        return 0;
    }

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
        int times = readingTimes & 0x7f;
        if (numberOfAntennaPorts > 0 && numberOfAntennaPorts <= 8) {
            int[] values = new int[numberOfAntennaPorts];
            for (int port = 0; port < numberOfAntennaPorts; port++) {
                // select the antenna port and its output power (0.1 dBm)
                indyWriteMacRegister(275, port);
                indyWriteMacRegister(276, settings.getRfPowerMeasurementOutputPower() * 10);
                setState(18);
                commandBuffer.resetValues();
                channel.reset();
                indyWriteMacRegister(61440, 23);
                startResponseThread(0L);
                // configure and start the measurement
                controlFlags |= times << 1;
                indyWriteMacRegister(257, controlFlags);
                indyWriteMacRegister(256, 11);
                setState(18);
                commandBuffer.resetValues();
                channel.reset();
                indyWriteMacRegister(61440, 4);
                startResponseThread(0L);
                setState(18);
                commandBuffer.resetValues();
                channel.reset();
                indyWriteMacRegister(61440, 24);
                startResponseThread(0L);
                values[port] = Math.max((int) indyReadRegister(0, resultRegister), 0);
            }
            return values;
        }
        LogUtil.log(0, true, "ProtocolImpinj",
                new StringBuilder("Invalid number of antenna ports(").append(numberOfAntennaPorts).append(")!").toString());
        return null;
    }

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
        int times = readingTimes & 0x7f;
        if (numberOfAntennaPorts > 0 && numberOfAntennaPorts <= 8) {
            int[] values = new int[numberOfAntennaPorts];
            for (int port = 0; port < numberOfAntennaPorts; port++) {
                // select the antenna port and its output power (0.1 dBm)
                indyWriteMacRegister(275, port);
                indyWriteMacRegister(276, settings.getRfPowerMeasurementOutputPower() * 10);
                setState(18);
                commandBuffer.resetValues();
                channel.reset();
                indyWriteMacRegister(61440, 23);
                startResponseThread(0L);
                // configure and start the measurement
                controlFlags |= times << 1;
                indyWriteMacRegister(257, controlFlags);
                indyWriteMacRegister(256, 11);
                setState(18);
                commandBuffer.resetValues();
                channel.reset();
                indyWriteMacRegister(61440, 4);
                startResponseThread(0L);
                setState(18);
                commandBuffer.resetValues();
                channel.reset();
                indyWriteMacRegister(61440, 24);
                startResponseThread(0L);
                values[port] = Math.max((int) indyReadRegister(0, resultRegister), 0);
            }
            return values;
        }
        LogUtil.log(0, true, "ProtocolImpinj",
                new StringBuilder("Invalid number of antenna ports(").append(numberOfAntennaPorts).append(")!").toString());
        return null;
    }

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
        indyWriteMacRegister(257, controlFlags | readingTimes << 1);
        indyWriteMacRegister(256, 11);
        setState(18);
        commandBuffer.resetValues();
        channel.reset();
        indyWriteMacRegister(61440, 4);
        startResponseThread(0L);
        return (int) indyReadRegister(0, resultRegister);
    }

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
        indyWriteMacRegister(257, controlFlags | readingTimes << 1);
        indyWriteMacRegister(256, 11);
        setState(18);
        commandBuffer.resetValues();
        channel.reset();
        indyWriteMacRegister(61440, 4);
        startResponseThread(0L);
        return (int) indyReadRegister(0, resultRegister);
    }

    public int[] indyGetAntennaInstalledStates(int numberOfAntennaPorts) {
        LogUtil.log(3, true, "ProtocolImpinj",
                new StringBuilder("indyGetAntennaInstalledStates() numberOfAntennaPorts=").append(numberOfAntennaPorts).toString());
        int[] adcValues = indyGetAntennaRelevantAdcValues(1, 10, numberOfAntennaPorts);
        int[] states = new int[numberOfAntennaPorts];
        for (int port = 0; port < numberOfAntennaPorts; port++) {
            if (DeviceUtil.antennaDetectionNotSupported()) {
                states[port] = 1;
            } else {
                // a low ADC value means an antenna is attached
                states[port] = adcValues[port] < 300 ? 1 : 0;
            }
        }
        return states;
    }

    public int getNumberOfAntennaPorts() {
        return settings.getNumberOfAntennaPorts();
    }

    public void setNumberOfAntennaPorts(int value) {
        settings.setNumberOfAntennaPorts(value);
    }

    public int getRfPowerMeasurementFrequency() {
        return settings.getRfPowerMeasurementFrequency();
    }

    public int setRfPowerMeasurementFrequency(int frequency) {
        settings.setRfPowerMeasurementFrequency(frequency);
        return 0;
    }

    public String getProductName() {
        long header = indyReadRegister(1, 55);
        if (header >= 0L && (header >> 8 & 0xffL) == 3L) {
            int wordCount = ((int) (header & 0xffL) - 1) / 2;
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            try {
                byte[] firstBytes = ByteBuffer.allocate(2).putShort((short) (int) (header >> 16 & 0xffffL)).array();
                stream.write(firstBytes, 0, firstBytes.length);
                for (int index = 0; index < wordCount; index++) {
                    long value = indyReadRegister(1, 56 + index);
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
                LogUtil.log(3, true, "ProtocolImpinj", new StringBuilder("productName=").append(name).toString());
                return name;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
        return null;
    }

    public String getManufacturerName() {
        long header = indyReadRegister(1, 15);
        if (header >= 0L && (header >> 8 & 0xffL) == 3L) {
            int wordCount = ((int) (header & 0xffL) - 1) / 2;
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            try {
                byte[] firstBytes = ByteBuffer.allocate(2).putShort((short) (int) (header >> 16 & 0xffffL)).array();
                stream.write(firstBytes, 0, firstBytes.length);
                for (int index = 0; index < wordCount; index++) {
                    long value = indyReadRegister(1, 16 + index);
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

    public String getProductSerialNumber() {
        long header = indyReadRegister(1, 95);
        if (header >= 0L && (header >> 8 & 0xffL) == 3L) {
            int wordCount = ((int) (header & 0xffL) - 1) / 2;
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            try {
                byte[] firstBytes = ByteBuffer.allocate(2).putShort((short) (int) (header >> 16 & 0xffffL)).array();
                stream.write(firstBytes, 0, firstBytes.length);
                for (int index = 0; index < wordCount; index++) {
                    long value = indyReadRegister(1, 96 + index);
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
        return settings.getMacVersion();
    }

    public void setMacVersion(long value) {
        settings.setMacVersion(value);
    }

    public int getRfPowerMeasurementOutputPower() {
        return settings.getRfPowerMeasurementOutputPower();
    }

    public void setRfPowerMeasurementOutputPower(int value) {
        settings.setRfPowerMeasurementOutputPower(value);
    }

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

    private synchronized void startResponseThread(long timeout) {
        LogUtil.log(3, true, "ProtocolImpinj", "startIndyResponseThread");

        stopResponseThread();

        if (timeout == 0) {
            timeout = IndyResponseThread.DEFAULT_TIMEOUT;
        }

        if (getState() != 0) {
            analyzer = new IndyResponseThread(this, timeout);
            analyzer.setName("IndyResponseThread");
            analyzer.start();

            try {
                analyzer.join(timeout + IndyResponseThread.DEFAULT_TIMEOUT / 2);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    private synchronized void stopResponseThread() {
        LogUtil.log(3, true, "ProtocolImpinj", "stopIndyResponseThread");
        if (analyzer != null) {
            analyzer.cancel();
            analyzer = null;
        }
    }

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
                    mSerialReadThread.join();
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            mSerialReadThread.clearCollections();
            mSerialReadThread = null;
        }
    }

    public void sendMessage(int what, int arg1, Object data) {
        try {
            if (data == "") {
                data = null;
            }
            if (handler != null) {
                handler.obtainMessage(what, arg1, 0, data).sendToTarget();
            }
        } catch (NullPointerException e) {
            LogUtil.log(0, true, "ProtocolImpinj", "mHandler is null");
        }
    }

    public void sendMessageDelayed(int what, int arg1, Object data, long delayMillis) {
        LogUtil.log(3, true, "ProtocolImpinj", "sendMessage");
        try {
            if (data == "") {
                data = null;
            }
            if (handler != null) {
                Message message = handler.obtainMessage(what, arg1, 0, data);
                handler.sendMessageDelayed(message, delayMillis);
            }
        } catch (NullPointerException e) {
            LogUtil.log(0, true, "ProtocolImpinj", "mHandler is null");
        }
    }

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

    public boolean restoreDefaults() {
        LogUtil.log(3, true, "ProtocolImpinj", "setSettingsDefault");

        if (!isConnected()) {
            return false;
        }

        if (settings == null)
            return false;

        settings.resetToDefaults();

        deviceSettings.clear();

        setRegSetting(35,
                0,
                Integer.toString(settings.getStartQValue()),
                Integer.toString(settings.getMaxQValue()),
                Integer.toString(settings.getMinQValue()),
                "0");
        SysUtil2.delay(20L);
        setRegSetting(58,
                0,
                Integer.toString(settings.getDwellTime()),
                Integer.toString(16),
                null,
                "0");
        SysUtil2.delay(20L);
        setRegSetting(59,
                0,
                Integer.toString(settings.getPowerLevel()),
                Integer.toString(16),
                null,
                "0");
        SysUtil2.delay(20L);
        setRegSetting(42,
                0,
                Integer.toString(settings.getToggle()),
                null,
                null,
                "0");
        SysUtil2.delay(20L);
        setRegSetting(40,
                0,
                "1",
                null,
                "0",
                "0");

        return true;
    }

    public void setLockEnabled(boolean enabled) {
        settings.setLockEnabled(enabled);
    }

    public boolean loadSettingsFromDevice() {
        LogUtil.log(3, true, "ProtocolImpinj", "loadSettingsFromDevice");

        if (!isConnected()) {
            return false;
        }

        if (settings == null)
            return false;

        getOemSetting(72);
        SysUtil2.delay(20L);
        getOemSetting(71);
        SysUtil2.delay(20L);
        getOemSetting(70);
        SysUtil2.delay(20L);
        getOemSetting(74);
        SysUtil2.delay(20L);
        getRegSetting(35, 0);
        SysUtil2.delay(20L);
        getRegSetting(58, 0);
        SysUtil2.delay(20L);
        getRegSetting(59, 0);
        SysUtil2.delay(20L);
        getRegSetting(42, 0);
        SysUtil2.delay(20L);

        return true;
    }

    /** Waits while the reader is busy and reports a timeout when it does not finish in time. */
    public static class IndyResponseThread extends Thread {

        private static final String TAG = "IndyResponseThread";
        private static final boolean LOG_ENABLED = true;
        protected static final long DEFAULT_TIMEOUT = 200;

        private boolean mIsRunning;
        private long mTimeout;
        private final ProtocolImpinj mProtocol;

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
                if (SystemClock.elapsedRealtime() - startTime <= mTimeout) {
                    continue;
                }
                mProtocol.setResultString(Integer.toString(-32));
                timedOut = true;
                mIsRunning = false;
                LogUtil.log(3, LOG_ENABLED, TAG, "Thread timeout(nElapsed > mTimeout). Cancel loop.");
                break;
            }
            if (timedOut) {
                mProtocol.setState(0);
            }
            LogUtil.log(3, LOG_ENABLED, TAG, "Escape IndyResponseThread loop");
        }
    }


    private static class ReaderMessageHandler extends Handler {
        private final WeakReference<ProtocolImpinj> protocolRef;

        ReaderMessageHandler(ProtocolImpinj protocol) {
            protocolRef = new WeakReference<ProtocolImpinj>(protocol);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            ProtocolImpinj protocol = protocolRef.get();
            if (protocol == null) {
                return;
            }
            int rfCmd = protocol.commandBuffer.getRFCommand();

            switch (msg.what) {
                case MSG_PACKET: {
                    byte[] b = (byte[]) msg.obj;
                    protocol.analyzePacket(b);
                    break;
                }
                case 2: {
                    protocol.stopOperation();
                    break;
                }
                case 3: {
                    if (rfCmd == 14) {
                        break;
                    }

                    // Write the value that matches the current state to register 0xf000
                    switch (protocol.getState()) {
                        case 1:
                            protocol.indyWriteMacRegister(0xf000, 15);
                            break;
                        case 2:
                            protocol.indyWriteMacRegister(0xf000, 16);
                            break;
                        case 3:
                            protocol.indyWriteMacRegister(0xf000, 17);
                            break;
                        case 4:
                            protocol.indyWriteMacRegister(0xf000, 18);
                            break;
                        case 5:
                            protocol.indyWriteMacRegister(0xf000, 19);
                            break;
                        case 6:
                            protocol.indyWriteMacRegister(0xf000, 31);
                            break;
                        case 7:
                            protocol.indyWriteMacRegister(0xf000, 30);
                            break;
                        case 8:
                            protocol.indyWriteMacRegister(0xf000, 46);
                            break;
                        case 20:
                            if (rfCmd == 19) {
                                protocol.indyWriteMacRegister(0xf000, 59);
                            } else if (rfCmd == 140) {
                                protocol.indyWriteMacRegister(0xf000, 48);
                            } else if (rfCmd == 141) {
                                protocol.indyWriteMacRegister(0xf000, 49);
                            }
                            break;
                        case 21:
                            protocol.indyWriteMacRegister(0xf000, 60);
                            break;
                        case 22:
                            protocol.indyWriteMacRegister(0xf000, 61);
                            break;
                        case 23:
                            protocol.indyWriteMacRegister(0xf000, 62);
                            break;
                        case 24:
                            if (rfCmd == 25) {
                                protocol.indyWriteMacRegister(0xf000, 63);
                            } else {
                                protocol.indyWriteMacRegister(0xf000, 64);
                            }
                            break;
                        case 25:
                            protocol.indyWriteMacRegister(0xf000, 71);
                            break;
                        case 26:
                            protocol.indyWriteMacRegister(0xf000, 65);
                            break;
                        case 27:
                            protocol.indyWriteMacRegister(0xf000, 66);
                            break;
                        case 28:
                            protocol.indyWriteMacRegister(0xf000, 67);
                            break;
                        case 29:
                            if (rfCmd == 27) {
                                protocol.indyWriteMacRegister(0xf000, 63);
                            } else {
                                protocol.indyWriteMacRegister(0xf000, 64);
                            }
                            break;
                        case 30:
                            protocol.indyWriteMacRegister(0xf000, 70);
                            break;
                        case 1100:
                        case 1101:
                        case 1102:
                        case 1103:
                        case 1104:
                        case 1105:
                        case 1106:
                        case 1107:
                        case 1108:
                            protocol.indyWriteMacRegister(0xf000, 47);
                            break;
                        case 1200:
                            protocol.indyWriteMacRegister(0xf000, 50);
                            break;
                        case 1300:
                            protocol.indyWriteMacRegister(0xf000, 51);
                            break;
                        default:
                            break;
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    public class SerialReadThread extends Thread {
        private static final String TAG = "SerialReadThread";
        private static final boolean DEBUG = true;

        private boolean looping;

        private static final int MAX_BUFFER_SIZE = 4 * 1024;
        private static final int REGION_GET_PACKET_SIZE = (4 * 12);
        private static final int REGION_SET_PACKET_SIZE = (4 * 8);
        private static final int UPDATE_FW_BEGIN_PACKET_SIZE = (4 * 16);
        private static final int UPDATE_FW_PACKET_SIZE = (4 * 4);
        private static final int UPDATE_FW_END_PACKET_SIZE = (4 * 4);
        private static final int POWER_SET_PACKET_SIZE = (4 * 2);

        private final byte[] readBuffer;

        private static final int MSG_ANALYZE = 4;

        private final int packetTimeoutMs;
        private boolean skippingInvalidPacket;
        private final CopyOnWriteArrayList<byte[]> pendingData;
        private Timer packetTimer;
        private boolean flushing;
        private Timer flushTimer;
        private final ProtocolImpinj reader;
        private PacketAnalyzerThread analyzer;

        public SerialReadThread(ProtocolImpinj reader) {
            if (reader == null) {
                LogUtil.log(0, DEBUG, TAG, "protocol is null");
            }
            this.reader = reader;
            this.packetTimeoutMs = getTimeoutByBuild();
            this.skippingInvalidPacket = false;
            this.flushing = false;
            this.pendingData = new CopyOnWriteArrayList<byte[]>();
            this.analyzer = new PacketAnalyzerThread();
            this.analyzer.setName("PacketAnalyzerThread");
            this.analyzer.setPriority(Thread.MAX_PRIORITY);
            clearCollections();
            readBuffer = new byte[MAX_BUFFER_SIZE];
        }

        public void cancel() {
            LogUtil.log(3, DEBUG, TAG, "cance(): Cancel loop.");
            looping = false;
            if (analyzer != null) {
                try {
                    analyzer.stop3();
                    if (analyzer.isAlive()) {
                        analyzer.join();
                    }
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
                analyzer = null;
            }
        }

        public void resetAnalyzerAbort() {
            if (analyzer != null) {
                analyzer.resetIgnoreAbort();
            }
        }
        @Override
        public void run() {
            int length;
            if (reader == null) {
                LogUtil.log(0, DEBUG, TAG, "mProtocol is null");
                return;
            }

            /* Read flush */
            LogUtil.log(3, DEBUG, TAG, "read buffer flush");
            this.flushing = true;
            startFlushTimeout();
            do {
                if (reader.readPacket(readBuffer) > 0) {
                    startFlushTimeout();
                }
            } while (this.flushing);
            clearCollections();
            LogUtil.log(3, DEBUG, TAG, "Enter SerialReadThread loop");
            if (analyzer != null) {
                looping = true;
                analyzer.start();
            } else {
                LogUtil.log(3, DEBUG, TAG, "PacketAnalyzerThread is null. Cancel loop.");
                looping = false;
            }

            byte[] buf = new byte[4 * 1024];
            while (looping) {
                length = reader.readPacket(readBuffer);
                if (length > 0) {
                    System.arraycopy(readBuffer, 0, buf, 0, length);
                    ArrayUtil.dumpBytes(buf, length);
                    if (handleSerialPacket(buf, length) < 0) {
                        this.skippingInvalidPacket = true;
                        startPacketTimeout();
                        do {
                            if (reader.readPacket(readBuffer) > 0) {
                                startPacketTimeout();
                            }
                        } while (this.skippingInvalidPacket && looping);
                    } else {
                        PacketAnalyzerThread current = analyzer;
                        if (current != null && current.getState() == Thread.State.TERMINATED) {
                            current.run();
                        }
                    }
                }
            }

            clearCollections();
            LogUtil.log(3, DEBUG, TAG, "Escape SerialReadThread loop");
        }

        private int handleSerialPacket(byte[] buffer, int length) {
            int savedDataLength;
            int receivedByteLength;

            cancelPacketTimeout();

            receivedByteLength = length;
            savedDataLength = 0;
            if (this.pendingData.size() > 0) {
                for (byte[] uBuf : pendingData) {
                    savedDataLength += uBuf.length;
                }
                receivedByteLength += savedDataLength;
            }

            byte[] b = new byte[receivedByteLength];
            if (savedDataLength > 0) {
                int offset = 0;

                for (byte[] uBuf : this.pendingData) {
                    System.arraycopy(uBuf, 0, b, offset, uBuf.length);
                    offset += uBuf.length;
                }
                System.arraycopy(buffer, 0, b, savedDataLength, (receivedByteLength - savedDataLength));
                this.pendingData.clear();
            } else {
                System.arraycopy(buffer, 0, b, 0, receivedByteLength);
            }

            LogUtil.log(3, DEBUG, TAG, "handleSerialPacket: " +
                    "length=" + length + ", " +
                    "receivedLength=" + receivedByteLength + ", " +
                    "remainDataLength=" + savedDataLength);

            // cancel() may clear the field from another thread, so it is read once.
            PacketAnalyzerThread current = this.analyzer;
            if (current != null) {
                current.enqueuePacket(MSG_ANALYZE, b);
            }
            return 0;
        }

        public void clearCollections() {
            LogUtil.log(3, DEBUG, TAG, "clearCollections");
            if (pendingData != null) {
                pendingData.clear();
            }
            PacketAnalyzerThread current = analyzer;
            if (current != null) {
                current.clearQueues();
            }
        }

        private void startPacketTimeout() {
            cancelPacketTimeout();

            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    expirePacketTimeout();
                }
            };

            this.packetTimer = new Timer();
            this.packetTimer.schedule(task, this.packetTimeoutMs);
        }

        private void cancelPacketTimeout() {
            if (this.packetTimer != null) {
                this.packetTimer.cancel();
                this.packetTimer = null;
            }
        }

        private void expirePacketTimeout() {
            this.skippingInvalidPacket = false;
            this.pendingData.clear();
        }

        private void startFlushTimeout() {
            cancelFlushTimeout();
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    expireFlushTimeout();
                }
            };
            this.flushTimer = new Timer();
            this.flushTimer.schedule(task, this.packetTimeoutMs);
        }

        private void cancelFlushTimeout() {
            if (this.flushTimer != null) {
                this.flushTimer.cancel();
                this.flushTimer = null;
            }
        }

        private void expireFlushTimeout() {
            this.flushing = false;
            this.pendingData.clear();
        }

        private int getTimeoutByBuild() {
            int timeout = 60;
            if (false == Build.FINGERPRINT.contains("user")) {
                timeout = 500;
            }
            return timeout;
        }

        private class PacketAnalyzerThread extends Thread {
            private final RingBuffer buffer;
            private final CopyOnWriteArrayList<byte[]> partialPackets;
            private final CopyOnWriteArrayList<PacketEntry> packetQueue;

            private boolean running;
            private boolean ignoreAbort;

            public PacketAnalyzerThread() {
                this.buffer = new RingBuffer(2 * 1024);
                this.partialPackets = new CopyOnWriteArrayList<byte[]>();
                this.packetQueue = new CopyOnWriteArrayList<PacketEntry>();
                this.running = false;
                setIgnoreAbort(false);
            }

            public void clearQueues() {
                if (this.partialPackets != null) {
                    this.partialPackets.clear();
                }
                if (this.packetQueue != null) {
                    this.packetQueue.clear();
                }
            }

            public void resetIgnoreAbort() {
                LogUtil.log(3, DEBUG, TAG, "PacketAnalyzerThread resetIgnoreAbort");
                this.ignoreAbort = false;
            }

            private synchronized void setIgnoreAbort(boolean ignore) {
                this.ignoreAbort = ignore;
            }

            private synchronized boolean isIgnoreAbort() {
                return this.ignoreAbort;
            }

            @Override
            public void run() {

                this.running = true;
                LogUtil.log(3, DEBUG, TAG, "PacketAnalyzerThread: enter");

                if (packetQueue == null) {
                    LogUtil.log(3, DEBUG, TAG, "PacketAnalyzerThread: exit due to mPacketQueue == null");
                    return;
                }
                if (packetQueue.size() <= 0) {
                    LogUtil.log(3, DEBUG, TAG, "PacketAnalyzerThread: exit due to mPacketQueue.size() <= 0");
                    return;
                }

                LogUtil.log(3, DEBUG, TAG, "packet size = " + packetQueue.size());

                Iterator<PacketEntry> itr = this.packetQueue.iterator();
                while (this.running && itr.hasNext()) {
                    PacketEntry e = itr.next();
                    if (e.type == MSG_ANALYZE) {
                        parseRfidPacket(e.data);
                    }
                    packetQueue.remove(e);
                }

                LogUtil.log(3, DEBUG, TAG, "PacketAnalyzerThread: exit");
            }

            private void feedBuffer(byte[] data) {
                if ((data == null) || (data.length == 0)) {
                    return;
                }

                this.buffer.write(data);
                int size;
                int state;
                do {
                    size = handleControlResponsePacket(this.buffer);
                    if (size > 0) {
                        this.buffer.discard(size);
                    }
                } while (size > 0);

                state = reader.getState();

                if ((state == 9) || (state == 10)) {
                    handleRegisterResponsePacket(this.buffer);
                }
            }

            private void parseRfidPacket(byte[] b) {
                int receivedByteLength = b.length;
                int remainedRfidDataLength = 0;
                byte[] tmpBuffer = null;

                // Register responses may arrive split; wait until the expected size is reached
                switch (reader.getState()) {
                    case 9:
                    case 10:
                        tmpBuffer = new byte[receivedByteLength];
                        System.arraycopy(b, 0, tmpBuffer, 0, receivedByteLength);
                        this.partialPackets.add(tmpBuffer);
                        int totalReceivedDataLength = 0;
                        for (int index = 0; index < partialPackets.size(); index++) {
                            totalReceivedDataLength += partialPackets.get(index).length;
                        }

                        if (totalReceivedDataLength < POWER_SET_PACKET_SIZE) {
                            LogUtil.log(2, DEBUG, TAG, "parseRfidPacket: length < POWER_SET_PACKET_SIZE");
                            return;
                        }
                        partialPackets.remove(partialPackets.size() -1);
                        break;
                    case 11:
                    case 12:
                        tmpBuffer = new byte[receivedByteLength];
                        System.arraycopy(b, 0, tmpBuffer, 0, receivedByteLength);
                        this.partialPackets.add(tmpBuffer);
                        int receivedDataLength = 0;
                        for (int index = 0; index < partialPackets.size(); index++) {
                            receivedDataLength += partialPackets.get(index).length;
                        }

                        if (reader.getState() == 11) {
                            if (receivedDataLength < REGION_GET_PACKET_SIZE) {
                                LogUtil.log(2, DEBUG, TAG, "parseRfidPacket: length < REGION_GET_PACKET_SIZE");
                                return;
                            }
                            partialPackets.remove(partialPackets.size() -1);
                        } else if (reader.getState() == 12) {
                            if (receivedDataLength < REGION_SET_PACKET_SIZE) {
                                LogUtil.log(2, DEBUG, TAG, "parseRfidPacket: length < REGION_SET_PACKET_SIZE");
                                return;
                            }
                            partialPackets.remove(partialPackets.size() -1);
                        }
                        break;
                    case 13:
                    case 14:
                    case 15:
                        tmpBuffer = new byte[receivedByteLength];
                        System.arraycopy(b, 0, tmpBuffer, 0, receivedByteLength);
                        this.partialPackets.add(tmpBuffer);
                        int len = 0;
                        for (int index = 0; index < partialPackets.size(); index++) {
                            len += partialPackets.get(index).length;
                        }

                        if (reader.getState() == 13) {
                            if (len < UPDATE_FW_BEGIN_PACKET_SIZE) {
                                LogUtil.log(2, DEBUG, TAG, "parseRfidPacket: length < UPDATE_FW_BEGIN_PACKET_SIZE");
                                return;
                            }
                            partialPackets.remove(partialPackets.size() -1);
                        } else if (reader.getState() == 14) {
                            if (len < UPDATE_FW_PACKET_SIZE) {
                                LogUtil.log(2, DEBUG, TAG, "parseRfidPacket: length < UPDATE_FW_PACKET_SIZE");
                                return;
                            }
                            partialPackets.remove(partialPackets.size() -1);
                        } else if (reader.getState() == 15) {
                            if (len < UPDATE_FW_END_PACKET_SIZE) {
                                LogUtil.log(2, DEBUG, TAG, "parseRfidPacket: length < UPDATE_FW_END_PACKET_SIZE");
                                return;
                            }
                            partialPackets.remove(partialPackets.size() -1);
                        }
                        break;
                    default:
                        break;
                }

                if (reader.channel.isFlushRequested()) {
                    LogUtil.log(3, DEBUG, TAG, "Buffer flush is requested. Flush buffer!");
                    reader.channel.setFlushRequested(false);
                    partialPackets.clear();
                }

                if (partialPackets.size() > 0) {
                    for (byte[] uBuf : partialPackets) {
                        remainedRfidDataLength += uBuf.length;
                    }

                    receivedByteLength += remainedRfidDataLength;
                }

                LogUtil.log(3, DEBUG, TAG, "parseRfidPacket: " +
                        "b.length=" + b.length + ", " +
                        "receivedByteLength=" + receivedByteLength + ", " +
                        "remainedRfidDataLength=" + remainedRfidDataLength);

                byte[] result = new byte[receivedByteLength];
                if (remainedRfidDataLength > 0) {
                    int offset = 0;
                    for (byte[] uBuf : partialPackets) {
                        System.arraycopy(uBuf, 0, result, offset, uBuf.length);
                        offset += uBuf.length;
                    }
                    System.arraycopy(b, 0, result, remainedRfidDataLength, (receivedByteLength - remainedRfidDataLength));
                    partialPackets.clear();
                } else {
                    System.arraycopy(b, 0, result, 0, receivedByteLength);
                }


                int pos = 0;
                switch (reader.getState()) {
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                    case 13:
                    case 14:
                    case 15:
                        dispatchPacket(result);
                        break;
                    default:
                        if (reader.channel.isAbortRequested()) {
                            if (receivedByteLength >= 8) {
                                if (HostPackets.ControlResponse.parseAt(result, receivedByteLength - 8) != null) {
                                    LogUtil.log(3, DEBUG, TAG, "Found abort packet.");
                                    reader.channel.setAbortRequested(false);
                                    byte[] newPacket = new byte[8];
                                    System.arraycopy(result, receivedByteLength - 8, newPacket, 0, 8);
                                    dispatchPacket(newPacket);
                                } else {
                                    byte[] subPacket = new byte[7];
                                    System.arraycopy(result, receivedByteLength - 7, subPacket, 0, 7);
                                    partialPackets.add(subPacket);
                                }
                            } else {
                                partialPackets.add(result);
                            }
                            return;
                        }
                        if (receivedByteLength > 5) {
                            LogUtil.log(3, DEBUG, TAG, "parseRfidPacket: check for normal packet.");
                            while (pos < receivedByteLength - 5) {
                                if (reader.channel.isAbortRequested()) {
                                    break;
                                }
                                // Byte 5 holds the payload length in 4-byte words, plus an 8-byte header
                                int packetLen = ArrayUtil.readUInt16At(result, pos + 5);
                                packetLen = (packetLen * 4) + 8;
                                LogUtil.log(3, DEBUG, TAG, "parseRfidPacket: packetLength=" + packetLen);
                                if (packetLen > MAX_BUFFER_SIZE) {
                                    LogUtil.log(1, DEBUG, TAG, "parseRfidPacket: invalid packet length. skip");
                                    if (receivedByteLength - pos >= 8) {
                                        LogUtil.log(3, DEBUG, TAG, "parseRfidPacket: check for impinj packet.");
                                        if (isImpinjAbortPacket(result, pos)) {
                                            break;
                                        } else if (isImpinjIdlePacket(result, pos)) {
                                            break;
                                        } else {
                                            return;
                                        }
                                    } else {
                                        return;
                                    }
                                }
                                if (receivedByteLength < pos + packetLen) {
                                    LogUtil.log(3, DEBUG, TAG, "parseRfidPacket: not enough data. receivedByteLength < (pointer + packetLength)");
                                    break;
                                }
                                byte[] newPacket = new byte[packetLen];
                                System.arraycopy(result, pos, newPacket, 0, packetLen);
                                dispatchPacket(newPacket);
                                pos += packetLen;
                            }
                            if (receivedByteLength - pos >= 8) {
                                LogUtil.log(3, DEBUG, TAG, "parseRfidPacket: check for impinj packet.");
                                if (isImpinjAbortPacket(result, pos)) {
                                    if (isIgnoreAbort()) {
                                        setIgnoreAbort(false);
                                    } else {
                                        byte[] newPacket = new byte[8];
                                        System.arraycopy(result, pos, newPacket, 0, 8);
                                        dispatchPacket(newPacket);
                                    }
                                    pos += 8;
                                } else if (isImpinjIdlePacket(result, pos)) {
                                    pos += 8;
                                }
                            }
                            if (pos < receivedByteLength) {
                                LogUtil.log(3, DEBUG, TAG, "parseRfidPacket: store not processed packet data. len=" + (receivedByteLength - pos));
                                byte[] remain = new byte[receivedByteLength - pos];
                                System.arraycopy(result, pos, remain, 0, (receivedByteLength - pos));
                                partialPackets.add(remain);
                            }
                        } else {
                            partialPackets.add(result);
                        }
                        break;
                }
            }

            private boolean isImpinjAbortPacket(byte[] b, int pos) {
                if ((b[pos] == 0x40) && (b[pos + 1] == 0x03) && (b[pos + 2] == (byte) 0xbf) &&
                        (b[pos + 3] == (byte)0xfc) && (b[pos + 4] == (byte)0xbf) && (b[pos + 5] == (byte)0xfc) &&
                        ((b[pos + 6] == (byte)0xbf) || (b[pos + 6] == (byte)0xbe)) && (b[pos + 7] == (byte)0xfc)) {
                    return true;
                }
                return false;
            }

            private boolean isImpinjIdlePacket(byte[] b, int pos) {
                if ((b[pos] == 0x00) && (b[pos + 1] == 0x00) && (b[pos + 2] == 0x09) &&
                        (b[pos + 3] == 0x00) && (b[pos + 4] == 0x00) && (b[pos + 5] == 0x00) &&
                        (b[pos + 6] == 0x00) && (b[pos + 7] == 0x00)) {
                    return true;
                }
                return false;
            }

            private void dispatchPacket(byte[] b) {
                synchronized (b) {
                    switch (reader.getState()) {
                        case 9:
                        case 10:
                        case 11:
                        case 12:
                        case 13:
                        case 14:
                        case 15:
                            reader.analyzePacket(b);
                            break;
                        default:
                            reader.analyzeOtherPacket(b);
                            break;
                    }
                }
            }

            public synchronized void enqueuePacket(int type, byte[] data) {
                PacketEntry e = new PacketEntry();
                e.type = type;
                e.data = new byte[data.length];
                System.arraycopy(data, 0, e.data, 0, data.length);

                packetQueue.add(e);
            }

            public void stop3() {
                this.running = false;
            }

            private class PacketEntry {
                public int type;
                public byte[] data;
            }
        }
    }

    public static class OperationCounter {
        private static final boolean LOG_ENABLED = true;
        private static final String TAG = "Operations";
        private static final int INITIAL_VALUE = 0;

        private boolean flushRequested;
        private boolean abortRequested;
        private int totalReadCount;
        private int successfulAccessPackets;
        private int backScatteredError;
        private int proErrorCode;
        private int tagErrorCode;
        private long startTime;

        public OperationCounter() {
            LogUtil.log(3, LOG_ENABLED, TAG, "Operations()");

            reset();
        }

        public void reset() {
            LogUtil.log(3, LOG_ENABLED, TAG, "Default()");

            totalReadCount = INITIAL_VALUE;
            tagErrorCode = INITIAL_VALUE;
            proErrorCode = INITIAL_VALUE;
            successfulAccessPackets = INITIAL_VALUE;
            backScatteredError = INITIAL_VALUE;
            abortRequested = false;
            flushRequested = false;
            markStartTime();
        }

        public int getTotalReadCount2() {
            LogUtil.log(3, LOG_ENABLED,
                    TAG, "getTotalReadCount() " + totalReadCount);
            return totalReadCount;
        }

        public int getTagErrorCode2() {
            LogUtil.log(3, LOG_ENABLED,
                    TAG, "getTagErrorCode() " + tagErrorCode);
            return tagErrorCode;
        }

        public int getProErrorCode2() {
            LogUtil.log(3, LOG_ENABLED,
                    TAG, "getProErrorCode() " + proErrorCode);
            return proErrorCode;
        }

        public int getBackScatteredError2() {
            LogUtil.log(3, LOG_ENABLED,
                    TAG, "getBackScatteredError() " + backScatteredError);
            return backScatteredError;
        }

        public int getSuccesfulAccessPackets2() {
            LogUtil.log(3, LOG_ENABLED,
                    TAG, "getSuccesfulAccessPackets() " + successfulAccessPackets);
            return successfulAccessPackets;
        }

        public void setTotalReadCount2(int count) {
            LogUtil.log(3, LOG_ENABLED,
                    TAG, "setTotalReadCount() " + count);
            totalReadCount = count;
        }

        public void setTagErrorCode2(int count) {
            LogUtil.log(3, LOG_ENABLED,
                    TAG, "setTagErrorCode() " + count);
            tagErrorCode = count;
        }

        public void setProErrorCode2(int count) {
            LogUtil.log(3, LOG_ENABLED,
                    TAG, "setProErrorCode() " + count);
            proErrorCode = count;
        }

        public void setBackScatteredError2(int count) {
            LogUtil.log(3, LOG_ENABLED,
                    TAG, "setBackScatteredError() " + count);
            backScatteredError = count;
        }

        public void setSuccessfulAccessPackets2(int count) {
            LogUtil.log(3, LOG_ENABLED,
                    TAG, "setSuccessfulAccessPackets() " + count);
            successfulAccessPackets = count;
        }

        public void incTotalReadCount2() {
            totalReadCount++;
            LogUtil.log(3, LOG_ENABLED,
                    TAG, "incTotalReadCount() " + totalReadCount);
        }

        public void incSuccessfulAccessPackets2() {
            successfulAccessPackets++;
            LogUtil.log(3, LOG_ENABLED,
                    TAG, "incSuccessfulAccessPackets() " + successfulAccessPackets);
        }

        public void markStartTime() {
            LogUtil.log(3, LOG_ENABLED,
                    TAG, "setStartTime()");
            this.startTime = SystemClock.elapsedRealtime();
        }

        public long getElapsedTime2() {
            LogUtil.log(3, LOG_ENABLED,
                    TAG, "getElapsedTime()");
            return (SystemClock.elapsedRealtime() - startTime);
        }

        public boolean isTimeoutExpired2(int timeout) {
            boolean expired = ((timeout > 0) && getElapsedTime2() > (long)timeout);

            LogUtil.log(3, LOG_ENABLED,
                    TAG, "isTimeoutExpired() timeout=" + timeout + " -> " + expired);

            return expired;
        }

        public boolean isNothingHappened2() {
            boolean nothing =
                    (successfulAccessPackets == INITIAL_VALUE) &&
                            (tagErrorCode == INITIAL_VALUE) &&
                            (proErrorCode == INITIAL_VALUE) &&
                            (backScatteredError == INITIAL_VALUE);

            LogUtil.log(3, LOG_ENABLED,
                    TAG, "isNothingHappened() -> " + nothing);

            return nothing;
        }

        public boolean isAbortRequested() {
            return this.abortRequested;
        }

        public void setAbortRequested(boolean abortRequested) {
            this.abortRequested = abortRequested;
        }

        public boolean isFlushRequested() {
            return flushRequested;
        }

        public void setFlushRequested(boolean flushRequested) {
            this.flushRequested = flushRequested;
        }
    }

}
