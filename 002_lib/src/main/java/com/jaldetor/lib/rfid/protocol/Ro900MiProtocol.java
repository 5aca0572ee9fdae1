/*
 * Drives a serial-attached RFID reader module. It opens the port, writes command packets with
 * retries, drains whatever bytes are available, and turns response packets into a result string. A
 * pending request is marked by setting a bit in state through setState2. A parser then decodes the
 * response into cmdSender and settings, publishes a string through setResultString2 and clears
 * that bit. setResultString2 ignores writes while state is zero, so results are stored only while
 * some request flag is set. Each parser first resets the result to "-1", so an unrecognized or
 * too-short response ends the request with "-1".
 */
package com.jaldetor.lib.rfid.protocol;

import android.os.Handler;
import android.util.Log;

import com.jaldetor.lib.io.serial.SerialPort;
import com.jaldetor.lib.rfid.config.MacCommand;
import com.jaldetor.lib.rfid.config.MemValues;
import com.jaldetor.lib.rfid.config.Settings;
import com.jaldetor.lib.rfid.type.ConfigParams;
import com.jaldetor.lib.rfid.type.SelectionCriterias;
import com.jaldetor.lib.rfid.type.StreamBuffer;
import com.jaldetor.lib.transport.Transport;
import com.jaldetor.lib.util.ByteUtil;
import com.jaldetor.lib.util.ConfigUtil;
import com.jaldetor.lib.util.HexUtil;
import com.jaldetor.lib.util.LogUtil;
import com.jaldetor.lib.util.SysUtil;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;

/**
 * Protocol handler for the RO900MI RFID module: serial connection handling,
 * raw packet reading and writing, and the analysis of response packets.
 */
public class Ro900MiProtocol {
    private static final String TAG = "ProtocolIDRO900MI";
    private static final boolean debugEnabled = false;
    private final static int BYTES_PER_WORD = 4;
    public static final int OP_READ = 1;
    public static final int OP_WRITE = 2;
    public static final int OP_LOCK = 3;
    public static final int MAX_ANTENNA_COUNT = 4;

    public static final int CMD_SETTINGS_ACCESS = 5;
    public static final int CMD_LOCK_ACCESS = 6;
    public static final int DEFAULT_RETRY_LIMIT = 7;
    public static final int CMD_MEMORY_ACCESS = 8;
    public static final int OP_SAVE = 9;
    public static final int DEFAULT_PRIORITY = 10;

    public static final int OP_READ_TID = 200;

    public static final int CMD_READ_OEMDATA = 201;

    public static final int CMD_WRITE_OEMDATA = 202;

    public static final int CMD_MEM_R = 203;

    public static final int CMD_MEM_W = 204;

    public static final int CMD_UPDATE_FW_BEGIN = 205;

    public static final int CMD_UPDATE_FW = 206;

    public static final int CMD_UPDATE_FW_END = 207;

    public static final int CMD_UPDATE_FW_COMPLETE = 208;

    public static final int NO_ERROR = 0;
    public static final int RESULT_ERROR = 1;
    public static final int RESULT_BUSY = 2;
    public static final int RESULT_TIMEOUT = 3;
    public static final int RESULT_RETRY = 4;
    public static final int RESULT_NONE = 6;

    /**
     * Bitmask of pending request kinds; the parsers here test and clear 256, 1024, 2048, 4096,
     * 8192 and 16384, and setState2 changes it under lock.
     */
    private int state = 0;

    private Handler handler;
    private Transport serialConnection;
    private InputStream inputStream;
    private OutputStream outputStream;
    private Operations inventoryState;

    private Settings settings;
    /**
     * Holds the address, value and status decoded from the most recent response; each parser
     * overwrites it and then branches on its address.
     */
    MemValues cmdSender;
    private MacCommand commandBuilder;
    private ConfigParams deviceInfo;
    /**
     * Holds the published result string read by getResultString; it stays null until a result is
     * stored while state is nonzero.
     */
    private String deviceName;
    private SelectionCriterias selectionCriterias;
    private boolean busy = false;
    /**
     * When true, toHexStringSkipHeader drops the first two bytes of its input.
     */
    private boolean running = false;
    private boolean busy2;
    private Poller inventoryThread;
    private IndyResponseThread cycleThread;
    private HashSet<String> seenTags = new HashSet<String>();
    /**
     * Monitor for the read-modify-write of state in setState2.
     */
    private final Object lock = new Object();
    private Handler handler2 = new ReaderHandler(this);

    public Ro900MiProtocol(Handler h) {
        LogUtil.log(Log.DEBUG, debugEnabled, TAG, "ProtocolIDRO900MI()");

        this.state = 0;
        // setRunning writes busy2, not running, so running keeps its false initializer.
        setRunning(false);

        this.cmdSender = new MemValues();
        this.inventoryState = new Operations();
        this.commandBuilder = new MacCommand();
        this.settings = new Settings();
        this.deviceInfo = new ConfigParams();

        handler = h;
        // state was zeroed just above, so this call stores nothing and deviceName starts out null.
        setResultString2("-1");
    }

    /**
     * Reopen the serial port connection.
     *
     * @return true if the connection was re-established successfully.
     */
    private boolean reconnectInterface2() {
        LogUtil.log(Log.DEBUG, debugEnabled, TAG, "reconnectInterface()");

        // Both threads are stopped before the port is closed and the streams replaced, so neither
        // keeps using a stream that is being torn down.
        stopResponseThread();
        stopReadThread();

        if (serialConnection != null) {
            serialConnection.disconnect();
            serialConnection = null;
        }
        // The streams are cleared first so that, if connect fails below, writePacket5 and
        // readPacket find null streams and do no I/O.
        inputStream = null;
        outputStream = null;
        // Port path and baud rate are read from ConfigUtil on every reconnect, so a changed
        // setting takes effect on the next call.
        serialConnection = new SerialPort(ConfigUtil.getRfidSerialPort(), ConfigUtil.getRfidSerialPortBaudrate());
        if (!serialConnection.connect()) {
            LogUtil.log(0, debugEnabled, TAG, "Serial Open Error");
            return false;
        }

        inputStream = serialConnection.getInputStream();
        outputStream = serialConnection.getOutputStream();

        // The read thread is started only after both streams are assigned, and the 100 ms pause
        // gives it time to start before the caller sends anything.
        startReadThread();
        SysUtil.delay(100L);

        return true;
    }

    /**
     * Store the result string observed at the protocol layer, only while a request is pending.
     */
    private void setResultString2(String ret) {
        LogUtil.log(Log.DEBUG, debugEnabled, TAG, "setResultString(): state=" + getState() + ", ret=" + ret);

        // Example: with state 256 pending, setResultString2("30") makes getResultString return
        // "30". With state 0, the call is dropped and the previous value remains.
        if (getState() != 0) {
            deviceName = ret;
        }
    }

    /**
     * Get the current result string.
     */
    private String getResultString() {
        return deviceName;
    }

    /**
     * Calculate the EPC length (bytes) from the PC header value.
     */
    private int computeEpcLength(byte pc) {
        // EPC Length = Length(5bit) * 2
        int epcLength = (pc >> 3) * 2;
        // The 5-bit length field sits in the top bits of the PC byte and counts 16-bit words.
        // Example: pc 0x30 gives 0x30 >> 3 = 6 words, so 12 bytes.
        LogUtil.log(Log.DEBUG, debugEnabled, TAG, "epcLength=" + epcLength);
        return epcLength;
    }

    /**
     * Hex-encodes the array as two uppercase digits per byte and returns null for a null or empty
     * array. Example: {0x30, 0x00, 0xE2, 0x80} gives "E280" while running is true and "3000E280"
     * otherwise.
     */
    private String toHexStringSkipHeader(byte[] bytes) {
        if (bytes == null || bytes.length == 0)
            return null;

        StringBuilder s = new StringBuilder();

        // Only the running flag decides whether two leading header bytes are skipped. For arrays
        // shorter than two bytes, an empty string results.
        int index = ((running) ? 2 : 0);

        for (; index < bytes.length; index++) {
            s.append(String.format("%02X", bytes[index]));
        }
        return s.toString();
    }

    /**
     * Same encoding without any skipping. Example: {0x0A, 0xFF} gives "0AFF".
     */
    private String toHexString(byte[] bytes) {
        if (bytes == null || bytes.length == 0)
            return null;

        StringBuilder s = new StringBuilder();
        for (int index = 0; index < bytes.length; index++) {
            s.append(String.format("%02X", bytes[index]));
        }
        return s.toString();
    }

    /**
     * Write a command packet to the serial port.
     *
     * @return number of bytes written or negative error code.
     */
    private int writePacket5(byte[] pkt) {
        LogUtil.log(Log.DEBUG, debugEnabled, TAG, "writePacket()");
        // Returns -1 when not connected, -2 for a null or empty packet, and otherwise the packet
        // length on success.
        if (!isConnected()) return -1;

        if (pkt == null || pkt.length <= 0) return -2;

        int bytesWritten = -1;
        final int MAX_TRY = 10;
        int retry = 0;
        // Locking on the packet array serializes only writers that pass the same array instance.
        synchronized (pkt) {
            // Up to ten attempts. An IOException or a null stream leaves bytesWritten at -1, so
            // the loop tries again. After ten failures, -1 is returned.
            for (retry = 0; retry < MAX_TRY; retry++) {
                if (outputStream != null) {
                    try {
                        outputStream.write(pkt);
                        bytesWritten = pkt.length;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                if (bytesWritten > 0) break;
            }

            // The packet is logged after the loop whether or not any attempt succeeded.
            HexUtil.logPacket(pkt, pkt.length);
        }
        return bytesWritten;
    }

    /**
     * Read a packet from the serial port.
     *
     * @param buff temporary buffer to retrieve data into.
     * @return number of bytes read or 0 if no data is available.
     */
    private int readPacket(byte[] buff) {
        // Returns -1 when not connected, 0 (NO_ERROR) when nothing is waiting, and otherwise the
        // number of bytes copied into buff.
        if (!isConnected()) return -1;

        if (inputStream != null) {
            byte[] receivedData = null;
            try {
                // available() does not block, so this call returns at once with whatever has
                // arrived; a temporary array of exactly that size is filled.
                final int av = inputStream.available();
                if (av > 0) {
                    receivedData = new byte[av];
                    inputStream.read(receivedData);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (receivedData != null && receivedData.length > 0) {
                // buff must be at least as long as the bytes available, or arraycopy throws
                // IndexOutOfBoundsException.
                System.arraycopy(receivedData, 0, buff, 0, receivedData.length);
                return receivedData.length;
            }
        }
        // An IOException ends up here too, so a read error looks the same as an idle line.
        return NO_ERROR;
    }

    /**
     * Update internal state flags.
     */
    final void setState2(int setFlags, int clearFlags) {
        LogUtil.log(Log.DEBUG, debugEnabled, TAG, "setState() " + describeOperation(clearFlags) + " -> " + describeOperation(setFlags));

        // Bits are set before they are cleared, so a bit named in both arguments ends up cleared.
        // Zero or negative arguments are ignored. Example: state 0x0100 with setState2(0, 256)
        // becomes 0.
        synchronized (lock) {
            if (setFlags > 0) {
                this.state |= setFlags;
            }

            if (clearFlags > 0) {
                this.state &= ~clearFlags;
            }
        }

        LogUtil.log(Log.DEBUG, debugEnabled, TAG, "setState=" + describeOperation(this.state));
    }

    /**
     * Mark the protocol as running or not.
     */
    private void setRunning(boolean running) {
        // Despite the method name, only busy2 changes; running and busy are untouched.
        this.busy2 = running;
    }

    // Control response packet
    /**
     * Handle control command response and derive status information.
     *
     * @param fifoBuff response buffer queue.
     * @return number of bytes consumed.
     */
    private int handleControlResponsePacket2(StreamBuffer fifoBuff) {
        LogUtil.log(Log.DEBUG, debugEnabled, TAG, "handleControlResponsePacket()");
        if (fifoBuff == null) return 0;

        // With fewer than eight bytes queued, 0 is returned and nothing is taken, so the packet
        // can be parsed once more data has arrived.
        if (fifoBuff.getCount() < 8) {
            return 0;
        }
        // Only packets whose first byte is 0x40 or 0x00 are handled here; any other lead byte
        // returns 0.
        if (fifoBuff.peekByte() != (byte)0x40 && fifoBuff.peekByte() != (byte)0x00) {
            return 0;
        }

        byte[] buffer = new byte[8];
        // peek copies the first eight bytes without removing them. The returned 8 reports how many
        // bytes this packet occupies.
        fifoBuff.peek(buffer);

        if (buffer[0] == (byte)0x40) {
            // This exact byte pattern is the soft-reset reply. Offset 6 is not part of the match.
            if (buffer[1] == (byte)0x02 && buffer[2] == (byte)0xBF && buffer[3] == (byte)0xFD &&
                    buffer[4] == (byte)0xBF && buffer[5] == (byte)0xFD && buffer[7] == (byte)0xFD) {
                // Address is the unsigned 16-bit field at offset 3 and value the 32-bit field at
                // offset 7; the third argument is 0.
                cmdSender.setAllValues(
                        ByteUtil.readUInt16(buffer, 3),
                        ByteUtil.readInt32(buffer, 7), 0);
                // soft reset response
                if (cmdSender.getAddress() == 64959) {
                    // For address 64959 the value is re-read as 16 bits. 64959 publishes "0",
                    // 64958 publishes "-1", and any other value leaves the result unchanged.
                    cmdSender.setValue(ByteUtil.readUInt16(buffer, 7));
                    if (cmdSender.getValue() == 64959) {
                        setResultString2(Integer.toString(0));
                    } else {
                        if (cmdSender.getValue() == 64958) {
                            setResultString2(Integer.toString(-1));
                        }
                    }
                }
            } else if (!(buffer[1] == (byte)0x03 && buffer[2] == (byte)0xBF
                    && buffer[3] == (byte)0xFD && buffer[4] == (byte)0xBF
                    && buffer[5] == (byte)0xFC && buffer[7] == (byte)0xFC)) {
                // These two recognised patterns, and the all-zero register pattern below, change
                // nothing. They still return 8 so the packet is passed over.
                if (buffer[1] == (byte)0x07 && buffer[2] == (byte)0xBF
                    && buffer[3] == (byte)0xFD && buffer[4] == (byte)0xBF
                    && buffer[5] == (byte)0xF8) {
                    // no state change for this response
                }
            }
        } else if (buffer[0] == (byte)0x00 && buffer[1] == (byte)0x00 && buffer[2] == (byte)0x09 && buffer[3] == (byte)0x00 && buffer[4] == (byte)0x00 && buffer[5] == (byte)0x00 && buffer[6] == (byte)0x00) {
            // no state change for this response
        }

        LogUtil.log(Log.DEBUG, debugEnabled, TAG, "Control Resoponse Packet: " + HexUtil.toHexString(buffer, 8));
        // Eight is returned for every eight-byte packet led by 0x40 or 0x00, matched or not.
        return 8;
    }

    // Register response packet
    /**
     * Process packets that respond to register read requests.
     *
     * @param fifoBuff response buffer queue.
     * @return number of bytes consumed.
     */
    private int handleRegisterResponsePacket2(StreamBuffer fifoBuff) {
        LogUtil.log(Log.DEBUG, debugEnabled, TAG, "handleRegisterResponsePacket()");

        if (fifoBuff == null) return 0;

        if (fifoBuff.getCount() < 8) {
            return 0;
        }

        byte[] buffer = new byte[8];
        fifoBuff.peek(buffer);

        // The result is set to "-1" first, so any address or command with no branch below reports
        // "-1". The reset happens even when the packet is then rejected.
        setResultString2("-1");

        // The packet is rejected with 0 only when both leading bytes are nonzero; a packet with
        // either of them zero is parsed.
        if (buffer[0] != 0 && buffer[1] != 0) return 0;

        LogUtil.log(Log.DEBUG, debugEnabled, TAG, "RS_READ_REGISTER");
        cmdSender.setAllValues(
                ByteUtil.readUInt16(buffer, 3),
                ByteUtil.readInt32(buffer, 7), 0);
        // The same address-to-result mapping is repeated in the register branch of analyzePacket2,
        // so a change must be made in both places.
        if (cmdSender.getAddress() == 1798) {
            int rx = ByteUtil.readInt32(buffer, 7);
            // A raw value of -1 leaves the stored setting unchanged; the result is still built
            // from whatever settings holds.
            if (rx != -1) {
                settings.setPowerLevel2(rx);
            }
            int ret = settings.getPllDivideRatio2();
            // The result is getPllDivideRatio2 divided with integer division. Example: 915
            // publishes "91".
            setResultString2(Integer.toString(ret / 10));
        } else if (cmdSender.getAddress() == 2309) {
            int rx = ByteUtil.readInt32(buffer, 7);
            if (rx != -1) {
                settings.setToggle2(rx);
            }
            int toggle = settings.getToggle2();
            setResultString2(Integer.toString(toggle));
        } else if (cmdSender.getAddress() == 2307) {
            int rx = ByteUtil.readInt32(buffer, 7);
            if (rx != -1) {
                // Three Q values share one register, four bits each. Example: rx 0x1F4 gives start
                // Q 4, max Q 15 and min Q 1.
                settings.setStartQValue2(rx & 0x0F);
                settings.setMaxQValue2((rx >> 4) & 0x0F);
                settings.setMinQValue2((rx >> 8) & 0x0F);
            }

            // The command held in cmdSender picks which Q value is published. Commands other than
            // 22, 23 and 24 leave "-1".
            if (cmdSender.getRfCommand() == 22) {
                int startQ = settings.getStartQValue2();
                setResultString2(Integer.toString(startQ));
            } else if (cmdSender.getRfCommand() == 23) {
                int minQ = settings.getMinQValue2();
                setResultString2(Integer.toString(minQ));
            } else if (cmdSender.getRfCommand() == 24) {
                int maxQ = settings.getMaxQValue2();
                setResultString2(Integer.toString(maxQ));
            }
        } else if (cmdSender.getAddress() == 1797) {
            int rx = ByteUtil.readInt32(buffer, 7);
            if (rx != -1) {
                settings.setDwellTime2(rx);
            }
            setResultString2(Integer.toString(settings.getDwellTime3()));
        } else if (cmdSender.getAddress() == 0) {
            // A raw -1 publishes "FFFFFFFF". Otherwise any nonzero byte among offsets 0 to 3
            // publishes "-1", and only an all-zero header publishes the decimal value.
            String rx1 = Integer.toString(ByteUtil.readInt32(buffer, 7), 10);
            if ("-1".equals(rx1)) {
                setResultString2("FFFFFFFF");
            } else {
                if (buffer[0] != 0 || buffer[1] != 0 || buffer[2] != 0 || buffer[3] != 0) {
                    setResultString2("-1");
                } else {
                    setResultString2(rx1);
                }
            }
        } else if (cmdSender.getAddress() == 2919) {
            // Addresses 2919, 2920 and 2927 publish the signed 32-bit value at offset 7 in
            // decimal.
            setResultString2(Integer.toString(ByteUtil.readInt32(buffer, 7)));
        } else if (cmdSender.getAddress() == 2920) {
            setResultString2(Integer.toString(ByteUtil.readInt32(buffer, 7)));
        } else if (cmdSender.getAddress() == 2927) {
            setResultString2(Integer.toString(ByteUtil.readInt32(buffer, 7)));
        } else if (cmdSender.getAddress() == 64959) {
            cmdSender.setValue(ByteUtil.readUInt16(buffer, 7));
            if (cmdSender.getValue() == 64959) {
                setResultString2(Integer.toString(0));
            } else if (cmdSender.getValue() == 64958) {
                setResultString2(Integer.toString(-1));
            }
        } else {
            if (cmdSender.getAddress() == 2049) {
                // Masking an int with 0xFFFFFFFF leaves it unchanged, so values at or above 2^31
                // print as negative decimals.
                int setPA_PF = ByteUtil.readInt32(buffer, 7) & 0xFFFFFFFF;
                setResultString2(Integer.toString(setPA_PF));
            } else if (cmdSender.getAddress() == 2050) {
                int setPA_PF = ByteUtil.readInt32(buffer, 7) & 0xFFFFFFFF;
                setResultString2(Integer.toString(setPA_PF));
            } else if (cmdSender.getAddress() == 2051) {
                int setPA_PF = ByteUtil.readInt32(buffer, 7) & 0xFFFFFFFF;
                setResultString2(Integer.toString(setPA_PF));
            } else if (cmdSender.getAddress() == 2052) {
                int setPA_PF = ByteUtil.readInt32(buffer, 7) & 0xFFFFFFFF;
                setResultString2(Integer.toString(setPA_PF));
            } else if (cmdSender.getAddress() == 2053 ||
                    cmdSender.getAddress() == 2054 ||
                    cmdSender.getAddress() == 2055 ||
                    cmdSender.getAddress() == 2056 ||
                    cmdSender.getAddress() == 2057 ||
                    cmdSender.getAddress() == 2058 ||
                    cmdSender.getAddress() == 2059 ||
                    cmdSender.getAddress() == 2060){
                // Addresses 2053 to 2060 publish bytes 4 to 7 as eight hex digits. Example: 01 02
                // 0A FF gives "01020AFF".
                final StringBuilder str = new StringBuilder();
                for (int i = 4; i < 8; i++) {
                    str.append(String.format("%02X", buffer[i] & 0xFF));
                }
                setResultString2(str.toString());
            } else {
                // Any other address publishes the decoded value in decimal.
                setResultString2(Integer.toString(cmdSender.getValue()));
            }
        }

        // The register-read flag is cleared only after a result has been stored, because
        // setResultString2 drops writes once state is back to zero.
        setState2(0, 256);
        return 8;
    }

    /**
     * Parse the response to the pending command and update local state.
     */
    private int analyzePacket2(byte[] buffer) {
        LogUtil.log(Log.DEBUG, debugEnabled, TAG, "analyzePacket()");
        int ret = 0;

        // Dispatch compares the whole state for equality, so if two request bits are set at once
        // no branch matches and nothing is cleared.
        int currentState = getState();

        // The default "-1" is stored while the request bit is still set, so it reaches deviceName
        // and is what a short or unmatched response leaves behind.
        setResultString2("-1");

        if (currentState == 256) {
            LogUtil.log(Log.DEBUG, debugEnabled, TAG, "RS_READ_REGISTER");
            if (buffer.length >= 8) {
                // Unlike handleControlResponsePacket2, only the soft-reset pattern is decoded
                // here; other 0x40 packets are just logged.
                if (buffer[0] == (byte)0x40) { // Control Response Packet
                    LogUtil.log(Log.DEBUG, debugEnabled, TAG, "Control Response Packet");

                    if (!(buffer[1] == (byte)0x02 && buffer[2] == (byte)0xBF
                            && buffer[3] == (byte)0xFD && buffer[4] == (byte)0xBF
                            && buffer[5] == (byte)0xFD && buffer[7] == (byte)0xFD)) {
                        LogUtil.log(Log.DEBUG, debugEnabled, TAG, "Other Response Packet");
                    } else { // Soft Reset Response Packet
                        LogUtil.log(Log.DEBUG, debugEnabled, TAG, "Soft Reset Response Packet");

                        cmdSender.setAllValues(
                                ByteUtil.readUInt16(buffer, 3),
                                ByteUtil.readInt32(buffer, 7), 0);
                        if (cmdSender.getAddress() == 64959) {
                            cmdSender.setValue(ByteUtil.readUInt16(buffer, 7));
                            if (cmdSender.getValue() == 64959) {
                                setResultString2(Integer.toString(0));
                            } else {
                                if (cmdSender.getValue() == 64958) {
                                    setResultString2(Integer.toString(-1));
                                }
                            }
                        }
                    }
                } else if (buffer[0] == (byte)0x00 && buffer[1] == (byte)0x00) { // Register Response Packet
                    // Register replies need both leading bytes to be zero here, which is stricter
                    // than the check in handleRegisterResponsePacket2.
                    cmdSender.setAllValues(
                            ByteUtil.readUInt16(buffer, 3),
                            ByteUtil.readInt32(buffer, 7), 0);
                    if (cmdSender.getAddress() == 1798) {
                        int rx = ByteUtil.readInt32(buffer, 7);
                        if (rx != -1) {
                            settings.setPowerLevel2(rx);
                        }
                        int ret1 = settings.getPllDivideRatio2();
                        setResultString2(Integer.toString(ret1 / 10));
                    } else if (cmdSender.getAddress() == 2309) {
                        int rx = ByteUtil.readInt32(buffer, 7);
                        if (rx != -1) {
                            settings.setToggle2(rx);
                        }

                        int toggle = settings.getToggle2();
                        setResultString2(Integer.toString(toggle));
                    } else if (cmdSender.getAddress() == 2307) {
                        int rx = ByteUtil.readInt32(buffer, 7);
                        if (rx != -1) {
                            settings.setStartQValue2(rx & 0x0F);
                            settings.setMaxQValue2((rx >> 4) & 0x0F);
                            settings.setMinQValue2((rx >> 8) & 0x0F);
                        }

                        if (cmdSender.getRfCommand() == 22) {
                            int startQ = settings.getStartQValue2();
                            setResultString2(Integer.toString(startQ));
                        } else if (cmdSender.getRfCommand() == 23) {
                            int minQ = settings.getMinQValue2();
                            setResultString2(Integer.toString(minQ));
                        } else if (cmdSender.getRfCommand() == 24) {
                            int maxQ = settings.getMaxQValue2();
                            setResultString2(Integer.toString(maxQ));
                        }
                    } else if (cmdSender.getAddress() == 1797) {
                        int rx = ByteUtil.readInt32(buffer, 7);
                        if (rx != -1) {
                            settings.setDwellTime2(rx);
                        }
                        setResultString2(Integer.toString(settings.getDwellTime3()));
                    } else if (cmdSender.getAddress() == 0) {
                        String rx1 = Integer.toString(ByteUtil.readInt32(buffer, 7), 10);
                        if ("-1".equals(rx1)) {
                            setResultString2("FFFFFFFF");
                        } else {
                            if (buffer[0] != 0 || buffer[1] != 0 || buffer[2] != 0 || buffer[3] != 0) {
                                setResultString2("-1");
                            } else {
                                setResultString2(rx1);
                            }
                        }
                    } else if (cmdSender.getAddress() == 2919) {
                        setResultString2(Integer.toString(ByteUtil.readInt32(buffer, 7)));
                    } else if (cmdSender.getAddress() == 2920) {
                        setResultString2(Integer.toString(ByteUtil.readInt32(buffer, 7)));
                    } else if (cmdSender.getAddress() == 2927) {
                        setResultString2(Integer.toString(ByteUtil.readInt32(buffer, 7)));
                    } else if (cmdSender.getAddress() == 64959) {
                        cmdSender.setValue(ByteUtil.readUInt16(buffer, 7));
                        if (cmdSender.getValue() == 64959) {
                            setResultString2(Integer.toString(0));
                        } else if (cmdSender.getValue() == 64958) {
                            setResultString2(Integer.toString(-1));
                        }
                    } else {
                        if (cmdSender.getAddress() == 2049) {
                            int setPA_PF = ByteUtil.readInt32(buffer, 7) & 0xFFFFFFFF;
                            setResultString2(Integer.toString(setPA_PF));
                        } else if (cmdSender.getAddress() == 2050) {
                            int setPA_PF = ByteUtil.readInt32(buffer, 7) & 0xFFFFFFFF;
                            setResultString2(Integer.toString(setPA_PF));
                        } else if (cmdSender.getAddress() == 2051) {
                            int setPA_PF = ByteUtil.readInt32(buffer, 7) & 0xFFFFFFFF;
                            setResultString2(Integer.toString(setPA_PF));
                        } else if (cmdSender.getAddress() == 2052) {
                            int setPA_PF = ByteUtil.readInt32(buffer, 7) & 0xFFFFFFFF;
                            setResultString2(Integer.toString(setPA_PF));
                        } else if (cmdSender.getAddress() == 2053 ||
                                cmdSender.getAddress() == 2054 ||
                                cmdSender.getAddress() == 2055 ||
                                cmdSender.getAddress() == 2056 ||
                                cmdSender.getAddress() == 2057 ||
                                cmdSender.getAddress() == 2058 ||
                                cmdSender.getAddress() == 2059 ||
                                cmdSender.getAddress() == 2060) {
                            final StringBuilder str = new StringBuilder();
                            // This loop runs to buffer.length rather than to byte 8, so a longer
                            // buffer adds two hex digits per extra byte.
                            for (int i = 4; i < buffer.length; i++) {
                                str.append(String.format("%02X", buffer[i] & 0xFF));
                            }
                            setResultString2(str.toString());
                        } else {
                            setResultString2(Integer.toString(cmdSender.getValue()));
                        }
                    }
                }
            }
            // The register flag is cleared whether or not the buffer held eight bytes.
            setState2(0, 256);
        } else if (currentState == 1024) {
            LogUtil.log(Log.DEBUG, debugEnabled, TAG, "RS_READ_OEMDATA");

            // OEM data replies need at least 48 bytes. Address, value and third field are 32-bit
            // reads at offsets 27, 31 and 47.
            if (buffer.length >= 48) {
                cmdSender.setAllValues(
                        ByteUtil.readInt32(buffer, 27),
                        ByteUtil.readInt32(buffer, 31),
                        ByteUtil.readInt32(buffer, 47));
                if (cmdSender.getAddress() == 172) {
                    settings.setGlobalBand2(cmdSender.getValue());
                    // The new band is stored first, then applyChannelSpaceProfile receives it, and
                    // then it is published.
                    applyChannelSpaceProfile(settings.getGlobalBand2());
                    setResultString2(Integer.toString(settings.getGlobalBand2()));
                } else if (cmdSender.getAddress() == 140) {
                    // Link profile is taken from the value's bits above bit 7. Example: value
                    // 0x0305 gives profile 3.
                    settings.setLinkProfile2(cmdSender.getValue() >> 8);
                    setResultString2(Integer.toString(settings.getLinkProfile2()));
                } else if (cmdSender.getAddress() == 159) {
                    // Bit 8 of the value being zero sets the filter enabled. Example: 0x0100
                    // disables it and 0x0000 enables it.
                    settings.setFilterEnabled((((cmdSender.getValue() >> 8) & 0x01) == 0x00));
                    setResultString2(Integer.toString(cmdSender.getValue()));
                } else if (cmdSender.getAddress() == 164) {
                    settings.setBaudrate2(cmdSender.getValue());
                    setResultString2(Integer.toString(settings.getBaudrate2()));
                } else if (cmdSender.getAddress() == 157 ||
                        cmdSender.getAddress() == 181 ||
                        cmdSender.getAddress() == 139) {
                    // Addresses 157, 181 and 139 publish the raw value; any other OEM address
                    // leaves "-1".
                    setResultString2(Integer.toString(cmdSender.getValue()));
                }
            }

            // Every branch clears its own flag even when the buffer is too short, so a short reply
            // ends the request with "-1".
            setState2(0, 1024);
        } else if (currentState == 2048) {
            LogUtil.log(Log.DEBUG, debugEnabled, TAG, "RS_WRITE_OEMDATA");

            // A write acknowledgment of at least 32 bytes records the status at offset 31 and
            // publishes "0" whatever that status is.
            if (buffer.length >= 32) {
                cmdSender.setStatus(ByteUtil.readInt32(buffer, 31));
                setResultString2(Integer.toString(0));
            }
            setState2(0, 2048);
        } else if (currentState == 4096) {
            LogUtil.log(Log.DEBUG, debugEnabled, TAG, "RS_UPDATE_FW_BEGIN");
            if (buffer.length >= 64) {
                // The begin-update reply is judged by the single byte at offset 60; only 0x0E
                // publishes "0".
                cmdSender.setStatus(buffer[60]);
                if (cmdSender.getStatus() == (byte)0x0E) {
                    setResultString2(Integer.toString(0));
                }
            }

            setState2(0, 4096);
        } else if (currentState == 8192) {
            LogUtil.log(Log.DEBUG, debugEnabled, TAG, "RS_UPDATE_FW");
            // The update-chunk reply is judged by the byte at offset 12; only 0x00 publishes "0".
            if (buffer.length >= 16) {
                cmdSender.setStatus(buffer[12]);
                if (cmdSender.getStatus() == (byte)0x00) {
                    setResultString2(Integer.toString(0));
                }
            }

            setState2(0, 8192);
        } else if (currentState == 16384) {
            LogUtil.log(Log.DEBUG, debugEnabled, TAG, "RS_UPDATE_FW_END");
            if (buffer.length >= 16) {
                cmdSender.setStatus(buffer[12]);
                // The end-update reply accepts either 0x0A or 0x09 at offset 12 as success.
                if (cmdSender.getStatus() == (byte)0x0A || cmdSender.getStatus() == (byte)0x09) {
                    setResultString2(Integer.toString(0));
                }
            }

            setState2(0, 16384);
        }

        // ret is never reassigned, so analyzePacket2 always returns 0. The outcome is only visible
        // through getResultString.
        return ret;
    }
}
