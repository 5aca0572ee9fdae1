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
import com.jaldetor.lib.util.ArrayUtil;
import com.jaldetor.lib.util.LogUtil;
import com.jaldetor.lib.remote.codec.SysUtil2;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;

/**
 * Drives the reader over a serial, USB or Ethernet IoChannel. Callers set a state, and the
 * response parsers fill in a result string and usually put the state back to STATE_IDLE.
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
    public static final int STATE_ACCESS = 0x2;
    public static final int STATE_WRITE = 0x3;

    /**
     * Result Code for public api.
     */
    public static final int STATUS_OK = 0x1;
    public static final int STATUS_BUSY = 0x2;
    public static final int STATUS_ERROR = 0x3;
    public static final int STATUS_TIMEOUT = 0x4;

    private final EventListener eventDispatcher = new EventListener(this);

    private IoChannel connection = null;
    private InputStream inputStream = null;
    private OutputStream outputStream = null;

    /**
     * 상태
     */
    private int mode;

    private final Channel channel;
    private final Settings settings;
    private final MemValues commandBuffer;
    private final MacCommands impinjChip;
    private final TagInfo deviceSettings;

    private Handler handler = null;

    private boolean busy;

    private ImpinjFirmwareUpdater firmwareUpdater;

    private final HashSet<String> knownKeys = new HashSet<String>();

    private String buffer;

    private SelectionCriterias selectionCriterias;

    private IndyResponseThread analyzer = null;

    private final Object lock = new Object();

    public ProtocolImpinj(Handler handler) {
        if (LOG_ENABLED) {
            LogUtil.log(3, true, TAG, "ProtocolImpinj()");
        }

        this.mode = STATE_IDLE;
        this.setRunning(false);

        this.commandBuffer = new MemValues();
        this.channel = new Channel();
        this.impinjChip = new MacCommands();
        this.settings = new Settings();
        this.deviceSettings = new TagInfo();

        this.handler = handler;

        // The mode is STATE_IDLE at this point, so this call stores nothing and the buffer stays
        // null until a non-idle state writes it.
        this.setResultString("-1");
    }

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
        if (LOG_ENABLED) {
            LogUtil.log(3, true, TAG, "start() port=" + port + " useDefaultBaudrate="
                    + isAutoBaudrate + " providedBaudrate=" + requestedBaudrate);
        }

        // A new SerialPort is built only when no channel exists. An existing channel of any kind
        // is reused and reconnected, and the port and baud arguments are then ignored.
        if (this.connection == null) {
            String portDevice;
            int baudrate;

            // A configured baud rate takes priority, and -1 means none is configured.
            baudrate = ConfigUtil.getRfidSerialPortBaudrate();

            if (baudrate == -1) {
                baudrate = (isAutoBaudrate) ? ConfigUtil.getRfidSerialPortBaudrateDefualt() : requestedBaudrate;
            }

            // A null port falls back to the configured serial port.
            portDevice = (port != null) ? port : ConfigUtil.getRfidSerialPort();

            this.connection = new SerialPort(portDevice, baudrate);
        }

        if (!connection.connect()) {
            LogUtil.log(0, true, TAG, "Failed to open Serial(" + port + ")");
            return false;
        } else {
            this.inputStream = this.connection.getInputStream();
            this.outputStream = this.connection.getOutputStream();
        }

        // The streams must be set before the read thread starts. The call returns only after a
        // further 100 ms pause.
        this.startReadThread();
        SysUtil2.delay2(100);

        return true;
    }

    /*
     * @param context
     * @param vid
     * @param pid
     * @param baudrate
     */
    public boolean startUsb(Context context, int vid, int pid, int baudrate) {
        if (LOG_ENABLED) {
            LogUtil.log(3, true, TAG, "start() usbVid=" + vid + " usbPid=" + pid + " baudrate=" + baudrate);
        }

        if (this.connection == null) {
            // A baud rate missing from the supported list falls back to 115200.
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
        SysUtil2.delay2(100);

        return true;
    }

    /*
     * @param ipAddress ip address
     * @param portNumber port number
     * @param isUdpMode use UDP protocol
     * @return connectionStatus(boolean)
     */
    public boolean startEthernet(String ipAddress, int portNumber, boolean isUdpMode) {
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
        SysUtil2.delay2(100);

        return true;
    }

    /*
     * @return
     */
    public boolean stop() {
        if (LOG_ENABLED) {
            LogUtil.log(3, true, TAG, "stop()");
        }

        // The response thread is stopped before the read thread, and only then is the channel
        // closed.
        this.stopResponseThread();
        this.stopReadThread();

        if (this.connection != null) {
            this.connection.disconnect();
            this.connection = null;
        }

        this.inputStream = null;
        this.outputStream = null;

        // stop() also drops the handler, so setHandler must be called again after a restart.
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

        // Always reopens the configured serial port, whatever channel type was in use before.
        this.connection = new SerialPort(ConfigUtil.getRfidSerialPort(), ConfigUtil.getRfidSerialPortBaudrate());

        if (!connection.connect()) {
            LogUtil.log(0, true, TAG, "Serial Open Error");
            return false;
        } else {
            this.inputStream = this.connection.getInputStream();
            this.outputStream = this.connection.getOutputStream();
        }

        this.startReadThread();
        SysUtil2.delay2(100);

        return true;
    }

    /**
     * @return connection
     */
    public IoChannel getConnection() {
        return this.connection;
    }

    public boolean isConnected() {
        if (this.connection != null && this.connection.isConnected()) {
            return true;
        }
        return false;
    }

    private void setResultString(String ret) {
        if (LOG_ENABLED) {
            LogUtil.log(3, true, TAG, "setResultString(): state=" + this.getState() + ", ret=" + ret);
        }

        // Results are stored only while the state is not STATE_IDLE. For that reason every parser
        // records its result before calling setState(STATE_IDLE), and swapping that order would
        // drop the result.
        if (this.getState() != STATE_IDLE) {
            this.buffer = ret;
        }
    }

    private String getResultString() {
        return buffer;
    }

    /**
     * The PC byte shifted right by 3 is the EPC length in words, doubled to get bytes, for example
     * 0x30 gives 6 words, which is 12 bytes.
     */
    private int computeEpcLength(byte pcByte) {
        int length = (pcByte >> 3) * 2;
        LogUtil.log(3, true, TAG, "epcLength=" + length);
        return length;
    }

    /**
     * Returns null for null or empty input. With PC reporting off, the first two bytes are
     * dropped, so a 2-byte input yields "".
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
     * Produces two uppercase hex digits per byte and returns null for null or empty input.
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
     * Returns -7 when not connected and -2 for null or empty input. Otherwise it returns the
     * packet length, or -1 when the output stream was null on all 10 attempts.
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

        // Locks on this array instance, so only concurrent writes of the same array are
        // serialized.
        synchronized (packets) {
            for (int i = 0; i < maxRetries; i++) {
                if (outputStream != null) {
                    try {
                        // The write runs on its own thread and is joined right away, so the call
                        // stays synchronous for the caller.
                        final Thread thread = new Thread(new Runnable() {
                            public void run() {
                                try {
                                    // An IOException here is caught inside the thread, so the
                                    // attempt that reaches the join still sets writesize and ends
                                    // the loop.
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
     * Copies into the caller's array, which must hold up to 1024 bytes on type 3 links or all
     * available bytes otherwise. Returns -7 when not connected, 0 when nothing was read or on
     * IOException, and the byte count otherwise.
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
                    // Other links only read what available() reports and return 0 at once when it
                    // reports nothing.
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
        if (LOG_ENABLED) {
            LogUtil.log(3, true, TAG, "setState() state=" + state);
        }

        // The lock guards only the mode, and busy is read and written without it.
        synchronized (lock) {
            this.mode = state;
        }
    }

    /**
     * @return mode
     */
    public int getState() {
        synchronized (lock) {
            return this.mode;
        }
    }

    /**
     * @return busy
     */
    public boolean isRunning() {
        return this.busy;
    }

    /*
     * @param value
     */
    private void setRunning(boolean value) {
        this.busy = value;
    }

    /**
     * Needs at least 8 buffered bytes that start with 0x40 or 0x00. Otherwise nothing is consumed
     * and 0 is returned. Once read, the 8 bytes count as handled whether or not a pattern below
     * matches.
     */
    private int handleControlResponsePacket(RingBuffer packetStream) {
        if (LOG_ENABLED) {
            LogUtil.log(3, true, TAG, "handleControlResponsePacket()");
        }

        if (packetStream == null) {
            return 0;
        }

        if (packetStream.getCount() < 8) {
            return 0;
        }

        if (packetStream.peek() != 0x40 && packetStream.peek() != 0x00) {
            return 0;
        }

        byte[] packet = new byte[8];
        packetStream.read(packet);

        if (packet[0] == 0x40) {
            // Soft reset status response
            if (packet[1] == 0x02 && packet[2] == (byte) 0xBF && packet[3] == (byte) 0xFD
                    && packet[4] == (byte) 0xBF && packet[5] == (byte) 0xFD && packet[7] == (byte) 0xFD) {
                // When the address at offset 3 is 64959, the 16-bit value at offset 7 decides the
                // result: 64959 gives "0", 64958 gives "-1", and any other value leaves the result
                // unchanged.
                commandBuffer.set(ArrayUtil.getUInt16(packet, 3), ArrayUtil.getInt32(packet, 7), 0);
                if (commandBuffer.getAddress() == 64959) {
                    commandBuffer.setValue(ArrayUtil.getUInt16(packet, 7));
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

    /**
     * Consumes 8 bytes before any check, so a packet rejected below has still been taken from the
     * stream. The result is reset to "-1" first, so unmatched addresses report "-1".
     */
    private int handleRegisterResponsePacket(RingBuffer packetStream) {
        if (LOG_ENABLED) {
            LogUtil.log(3, true, TAG, "handleRegisterResponsePacket()");
        }

        if (packetStream == null) {
            return 0;
        }

        if (packetStream.getCount() < 8) {
            return 0;
        }

        byte[] packet = new byte[8];
        packetStream.read(packet);

        setResultString("-1");

        // Rejects the packet only when both of the first two bytes are nonzero.
        if (packet[0] != 0 && packet[1] != 0) {
            return 0;
        }

        LogUtil.log(3, true, TAG, "RS_READ_REGISTER");

        int address = ArrayUtil.getUInt16(packet, 3);
        int data = ArrayUtil.getInt32(packet, 7);
        this.commandBuffer.set(address, data, 0);

        switch (this.commandBuffer.getAddress()) {
            case 0: {
                // An int32 of -1 is shown as "FFFFFFFF". Any other value is reported in decimal
                // only when bytes 0 to 3 are all zero, and is "-1" otherwise.
                String text = Integer.toString(ArrayUtil.getInt32(packet, 7), 10);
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
                int value = ArrayUtil.getInt32(packet, 7);
                if (value != -1) {
                    // A value of -1 keeps the cached dwell time, and the cached value is what gets
                    // reported.
                    settings.setDwellTime(value);
                }
                setResultString(Integer.toString(settings.getDwellTime()));
                break;
            }
            case 1798: {
                int value = ArrayUtil.getInt32(packet, 7);
                if (value != -1) {
                    // Power is cached as read and reported divided by 10, for example 300 becomes
                    // "30".
                    settings.setPower(value);
                }
                setResultString(Integer.toString(settings.getPower() / 10));
                break;
            }
            case 2049:
            case 2050:
            case 2051:
            case 2052:
            case 2919:
            case 2920:
            case 2927:
                // These registers are reported as signed decimal.
                setResultString(Integer.toString(ArrayUtil.getInt32(packet, 7)));
                break;
            case 2053:
            case 2054:
            case 2055:
            case 2056:
            case 2057:
            case 2058:
            case 2059:
            case 2060: {
                // Bytes 4 to 7 become 8 hex digits, for example 00 00 12 AB gives "000012AB".
                StringBuilder builder = new StringBuilder();
                for (int i = 4; i < 8; i++) {
                    builder.append(String.format("%02X", packet[i] & 0xff));
                }
                setResultString(builder.toString());
                break;
            }
            case 2307: {
                // Three 4-bit query fields packed in one register
                int value = ArrayUtil.getInt32(packet, 7);
                if (value != -1) {
                    // Example: value 0x231 gives target 1, sel 3 and session 2.
                    settings.setQueryTarget(value & 0xf);
                    settings.setQuerySel(value >> 4 & 0xf);
                    settings.setQuerySession(value >> 8 & 0xf);
                }
                // The pending command picks which field is reported. Other commands leave the
                // result "-1". Every branch still returns to STATE_IDLE before the early return.
                switch (this.commandBuffer.getCommand()) {
                    case 35:
                        setResultString(Integer.toString(settings.getQueryTarget()));
                        setState(STATE_IDLE);
                        return 8;
                    case 36:
                        setResultString(Integer.toString(settings.getQuerySession()));
                        setState(STATE_IDLE);
                        return 8;
                    case 37:
                        setResultString(Integer.toString(settings.getQuerySel()));
                        setState(STATE_IDLE);
                        return 8;
                    default:
                        setState(STATE_IDLE);
                        return 8;
                }
            }
            case 2309: {
                int value = ArrayUtil.getInt32(packet, 7);
                if (value != -1) {
                    settings.setQAlgorithm(value);
                }
                setResultString(Integer.toString(settings.getQAlgorithm()));
                break;
            }
            case 64959:
                this.commandBuffer.setValue(ArrayUtil.getUInt16(packet, 7));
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

        // This runs only after the result has been set, because results are dropped once the state
        // is idle.
        setState(STATE_IDLE);

        return 8;
    }

    /**
     * Dispatches on the current state (9 and 11 to 15) and always returns 0. Any other state
     * ignores the packet and leaves the state unchanged. Each handled state returns to STATE_IDLE
     * even when the packet is too short, and the result then stays "-1".
     */
    private int analyzePacket(byte[] packet) {
        if (LOG_ENABLED) {
            LogUtil.log(3, true, TAG, "analyzePacket()");
        }

        int result = 0;
        int state = getState();

        // "-1" is the no-result marker, so a short or unmatched packet leaves it in place.
        setResultString("-1");

        switch (state) {
            case 9:
                LogUtil.log(3, true, TAG, "RS_READ_REGISTER");
                if (packet.length >= 8) {
                    if (packet[0] == 0x40) {
                        LogUtil.log(3, true, TAG, "Control Response Packet");
                        if (packet[1] == 0x02 && packet[2] == (byte) 0xBF && packet[3] == (byte) 0xFD
                                && packet[4] == (byte) 0xBF && packet[5] == (byte) 0xFD && packet[7] == (byte) 0xFD) {
                            LogUtil.log(3, true, TAG, "Soft Reset Response Packet");
                            this.commandBuffer.set(ArrayUtil.getUInt16(packet, 3), ArrayUtil.getInt32(packet, 7), 0);
                            if (this.commandBuffer.getAddress() == 64959) {
                                this.commandBuffer.setValue(ArrayUtil.getUInt16(packet, 7));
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
                        this.commandBuffer.set(ArrayUtil.getUInt16(packet, 3), ArrayUtil.getInt32(packet, 7), 0);
                        switch (this.commandBuffer.getAddress()) {
                            case 0: {
                                String text = Integer.toString(ArrayUtil.getInt32(packet, 7), 10);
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
                                int value = ArrayUtil.getInt32(packet, 7);
                                if (value != -1) {
                                    settings.setDwellTime(value);
                                }
                                setResultString(Integer.toString(settings.getDwellTime()));
                                break;
                            }
                            case 1798: {
                                int value = ArrayUtil.getInt32(packet, 7);
                                if (value != -1) {
                                    settings.setPower(value);
                                }
                                setResultString(Integer.toString(settings.getPower() / 10));
                                break;
                            }
                            case 2049:
                            case 2050:
                            case 2051:
                            case 2052:
                            case 2919:
                            case 2920:
                            case 2927:
                                setResultString(Integer.toString(ArrayUtil.getInt32(packet, 7)));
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
                                // This loop runs to packet.length, so packets longer than 8 bytes
                                // add more hex digits.
                                for (int i = 4; i < packet.length; i++) {
                                    builder.append(String.format("%02X", packet[i] & 0xff));
                                }
                                setResultString(builder.toString());
                                break;
                            }
                            case 2307: {
                                int value = ArrayUtil.getInt32(packet, 7);
                                if (value != -1) {
                                    settings.setQueryTarget(value & 0xf);
                                    settings.setQuerySel(value >> 4 & 0xf);
                                    settings.setQuerySession(value >> 8 & 0xf);
                                }
                                if (this.commandBuffer.getCommand() == 35) {
                                    setResultString(Integer.toString(settings.getQueryTarget()));
                                    break;
                                }
                                if (this.commandBuffer.getCommand() == 36) {
                                    setResultString(Integer.toString(settings.getQuerySession()));
                                    break;
                                }
                                if (this.commandBuffer.getCommand() == 37) {
                                    setResultString(Integer.toString(settings.getQuerySel()));
                                }
                                break;
                            }
                            case 2309: {
                                int value = ArrayUtil.getInt32(packet, 7);
                                if (value != -1) {
                                    settings.setQAlgorithm(value);
                                }
                                setResultString(Integer.toString(settings.getQAlgorithm()));
                                break;
                            }
                            case 64959:
                                this.commandBuffer.setValue(ArrayUtil.getUInt16(packet, 7));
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
                    }
                }
                setState(STATE_IDLE);
                break;
            case 11:
                LogUtil.log(3, true, TAG, "RS_READ_OEMDATA");
                if (packet.length >= 48) {
                    // Address, value and status come from offsets 27, 31 and 47, which is why at
                    // least 48 bytes are required.
                    this.commandBuffer.set(ArrayUtil.getInt32(packet, 27), ArrayUtil.getInt32(packet, 31),
                            ArrayUtil.getInt32(packet, 47));
                    switch (this.commandBuffer.getAddress()) {
                        case 140:
                            // The model code is the value shifted right by 8, for example 0x1234
                            // gives 0x12 (18).
                            settings.setModelCode(this.commandBuffer.getValue() >> 8);
                            setResultString(Integer.toString(settings.getModelCode()));
                            break;
                        case 159:
                            // The flag counts as enabled when bit 8 is clear, for example 0x0100
                            // disables it.
                            settings.setOemFlagEnabled((this.commandBuffer.getValue() >> 8 & 1) == 0);
                            setResultString(Integer.toString(this.commandBuffer.getValue()));
                            break;
                        case 164:
                            settings.setOemConfig(this.commandBuffer.getValue());
                            setResultString(Integer.toString(settings.getOemConfig()));
                            break;
                        case 172: {
                            settings.setRegion(this.commandBuffer.getValue());
                            // The region is stored before its parameters are applied, and the
                            // stored value is what gets reported.
                            setRegionParameters(settings.getRegion());
                            setResultString(Integer.toString(settings.getRegion()));
                            break;
                        }
                        default:
                            setResultString(Integer.toString(this.commandBuffer.getValue()));
                            break;
                    }
                }
                setState(STATE_IDLE);
                break;
            case 12:
                LogUtil.log(3, true, TAG, "RS_WRITE_OEMDATA");
                if (packet.length >= 32) {
                    // The status is kept, but the result is "0" for any packet of at least 32
                    // bytes whatever that status is.
                    this.commandBuffer.setStatus(ArrayUtil.getInt32(packet, 31));
                    setResultString(Integer.toString(0));
                }
                setState(STATE_IDLE);
                break;
            case 13:
                LogUtil.log(3, true, TAG, "RS_UPDATE_FW_BEGIN");
                if (packet.length >= 64) {
                    // Only a status byte of 14 at offset 60 counts as success.
                    this.commandBuffer.setStatus(packet[60]);
                    if (this.commandBuffer.getStatus() == 14) {
                        setResultString(Integer.toString(0));
                    }
                }
                setState(STATE_IDLE);
                break;
            case 14:
                LogUtil.log(3, true, TAG, "RS_UPDATE_FW");
                if (packet.length >= 16) {
                    // A status byte of 0 at offset 12 counts as success.
                    this.commandBuffer.setStatus(packet[12]);
                    if (this.commandBuffer.getStatus() == 0) {
                        setResultString(Integer.toString(0));
                    }
                }
                setState(STATE_IDLE);
                break;
            case 15:
                LogUtil.log(3, true, TAG, "RS_UPDATE_FW_END");
                if (packet.length >= 16) {
                    this.commandBuffer.setStatus(packet[12]);
                    // Status 9 or 10 at offset 12 counts as success.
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

}
