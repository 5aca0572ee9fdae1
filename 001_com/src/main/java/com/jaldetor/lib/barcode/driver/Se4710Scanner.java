/*
 * Drives an SE4710 imaging engine over SSI, with one SsiProtocol carrying every command over
 * either an internal CSI channel or a serial port. connect() must run its steps in order: open the
 * channel, open the protocol, wake the engine, then read the engine code from the revision reply
 * under a short timeout. It then checks that code and sends the startup parameter set. After that,
 * the synchronized command methods each make one opcode exchange and return whether it succeeded.
 * The decoding flag is kept in the protocol object, and startDecode/stopDecode keep it in step
 * with the opcodes they post.
 */
package com.jaldetor.lib.barcode.driver;

import android.annotation.SuppressLint;

import com.jaldetor.lib.barcode.opticon.SsiProtocol;
import com.jaldetor.lib.barcode.vendor.motorola.SSIOpcode;
import com.jaldetor.lib.barcode.vendor.motorola.param.SSIParamName;
import com.jaldetor.lib.barcode.vendor.motorola.param.SSIParamValue;
import com.jaldetor.lib.barcode.vendor.motorola.param.SSIParamValueList;
import com.jaldetor.lib.barcode.vendor.motorola.type.CodeIdType;
import com.jaldetor.lib.barcode.vendor.motorola.type.DataFormat;
import com.jaldetor.lib.barcode.vendor.motorola.type.PowerMode;
import com.jaldetor.lib.barcode.vendor.motorola.type.SSITriggerMode;
import com.jaldetor.lib.barcode.vendor.motorola.type.TimeoutDuration;
import com.jaldetor.lib.control.HWControl;
import com.jaldetor.lib.event.ScanSSIEventListener;
import com.jaldetor.lib.io.IoChannel;
import com.jaldetor.lib.io.csimotorola.CsiMotorolaChannel;
import com.jaldetor.lib.io.serial.SerialPort;
import com.jaldetor.lib.util.LogUtil;
import com.jaldetor.lib.remote.codec.SysUtil2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class Se4710Scanner extends BarcodeDevice {

    private static final String TAG = Se4710Scanner.class.getSimpleName();
    private static final boolean DEBUG_ENABLED = true;

    /**
     * Compared with port.getType() to decide whether this class switches engine power itself
     * through HWControl.
     */
    public static final int TYPE_INTERNAL = 0;
    public static final int TYPE_EXTERNAL = 1;

    /**
     * Total number of engine-code probes connect() makes; with 1 the loop runs once and never
     * reaches its sleep.
     */
    private static final int RETRY_LIMIT = 1;
    /**
     * Protocol timeout used only while probing the engine code, so a silent engine fails quickly.
     */
    private static final int TIMEOUT_MS = 100;

    /**
     * Opened by connect() and closed by disconnect(), always after the protocol is closed.
     */
    private final IoChannel port;
    private final SsiProtocol ssiProtocol;

    /**
     * Uses a CsiMotorolaChannel; scan events reach the listener through SsiProtocol.
     */
    public Se4710Scanner(ScanSSIEventListener listener) {
        port = new CsiMotorolaChannel();
        ssiProtocol = new SsiProtocol(port, listener);
    }

    /**
     * Uses a serial device at the given baud rate.
     */
    public Se4710Scanner(String deviceID, int baudrate, ScanSSIEventListener listener) {
        port = new SerialPort(deviceID, baudrate);
        ssiProtocol = new SsiProtocol(port, listener);
    }

    @Override
    public void powerOn() {
        // Power is switched only when the channel reports TYPE_INTERNAL; for any other type this
        // method does nothing.
        if (port.getType() == TYPE_INTERNAL) {
            HWControl.enableBarcodePower(true);
        }
    }

    @Override
    public void powerOff() {
        if (port.getType() == TYPE_INTERNAL) {
            HWControl.enableBarcodePower(false);
        }
    }

    @Override
    public boolean connect() {
        // Returns true without waking the engine or reapplying parameters, so a second connect()
        // leaves the current settings untouched.
        if (isConnected()) {
            LogUtil.log(3, DEBUG_ENABLED, TAG, "already connected.");
            return true;
        }

        if (!port.connect()) {
            LogUtil.log(0, DEBUG_ENABLED, TAG, "failed to connect SE4710 device");
            return false;
        }

        // The protocol must be open before wakeUp(), because every command below goes through it.
        ssiProtocol.open();

        if (!wakeUp()) {
            LogUtil.log(0, DEBUG_ENABLED, TAG, "failed to wake up device");
            // Closes the protocol before the port, the same order disconnect() uses.
            ssiProtocol.close();
            port.disconnect();
            return false;
        }

        // probe the engine code with a short timeout, then restore the previous one
        int i = ssiProtocol.getTimeout();
        ssiProtocol.setTimeout(TIMEOUT_MS);

        // j counts attempts left. With RETRY_LIMIT 1, a first failure logs, drops j to 0 and
        // breaks, so the j < 1 test below reports failure. A first success breaks with j still 1.
        int j = RETRY_LIMIT;
        int scannerId;
        while (true) {
            // getScannerId() returns -1 when the request fails and otherwise the raw byte, so only
            // a positive code ends the loop.
            scannerId = getScannerId();
            if (scannerId > 0) {
                break;
            }
            LogUtil.log(3, DEBUG_ENABLED, TAG, "Retry to getEngineCode");
            if (--j < 1) {
                break;
            }
            SysUtil2.sleep(10);
        }

        if (j < 1) {
            LogUtil.log(0, DEBUG_ENABLED, TAG, "failed to getEngineCode");
            ssiProtocol.close();
            port.disconnect();
            return false;
        }

        LogUtil.log(3, DEBUG_ENABLED, TAG, "Engine Code : " + scannerId);
        // Only engine codes 91 and 85 are accepted; any other value disconnects and returns false.
        if (scannerId != 91 && scannerId != 85) {
            LogUtil.log(0, DEBUG_ENABLED, TAG, "this engine(" + scannerId + ") is not SE4710");
            disconnect();
            return false;
        }

        // The saved timeout is restored only after the code is accepted, so initDevice() and later
        // commands run with the original timeout.
        ssiProtocol.setTimeout(i);

        LogUtil.log(3, DEBUG_ENABLED, TAG, "- wait for initializing");
        // If the parameters fail, the link is torn down, so a false result from this point leaves
        // the port disconnected.
        if (!initDevice()) {
            LogUtil.log(0, DEBUG_ENABLED, TAG, "failed to initialize device parameter");
            disconnect();
            return false;
        }

        return true;
    }

    @Override
    public void disconnect() {
        ssiProtocol.close();
        port.disconnect();
    }

    @Override
    public boolean isConnected() {
        return port.isConnected();
    }

    @Override
    public boolean isAvailable() {
        return port.isAvailable();
    }

    /**
     * Waits 100 ms, then sends all ten startup parameters in one PARAM_SEND and returns what
     * sendParams reports. An interrupt only cuts the wait short.
     */
    private boolean initDevice() {
        try {
            Thread.sleep(100L);
        } catch (InterruptedException e) { /* ignored */ }

        return sendParams(new SSIParamValueList(new SSIParamValue[]{
                new SSIParamValue(SSIParamName.PowerMode, PowerMode.Low),
                new SSIParamValue(SSIParamName.TriggerMode, SSITriggerMode.Host),
                new SSIParamValue(SSIParamName.TransmitCodeIDCharacter, CodeIdType.SymbolCodeIdCharacter),
                new SSIParamValue(SSIParamName.DecodeDataPacketFormat, 1),
                new SSIParamValue(SSIParamName.ScanDataTransmissionFormat, DataFormat.Data),
                new SSIParamValue(SSIParamName.SoftwareHandshaking, true),
                new SSIParamValue(SSIParamName.TransmitNoReadMessage, true),
                new SSIParamValue(SSIParamName.DecodeEvent, false),
                new SSIParamValue(SSIParamName.TimeDelayToLowPowerMode, TimeoutDuration._1Sec),
                new SSIParamValue(SSIParamName.AimDuration, 25.5f)
        }));
    }

    /**
     * Each command method is synchronized on this scanner, so exchanges from different threads do
     * not interleave on the shared protocol.
     */
    public synchronized boolean aimOff() {
        return ssiProtocol.sendOpcode(SSIOpcode.AIM_OFF);
    }

    public synchronized boolean aimOn() {
        return ssiProtocol.sendOpcode(SSIOpcode.AIM_ON);
    }

    public synchronized boolean ledOff() {
        return ssiProtocol.sendOpcodeWithData(SSIOpcode.LED_OFF, new byte[] { 0x01 });
    }

    public synchronized boolean ledOn() {
        return ssiProtocol.sendOpcodeWithData(SSIOpcode.LED_ON, new byte[] { 0x01 });
    }

    /**
     * Only the low 8 bits of n are sent; for example, 257 goes out as 1.
     */
    public synchronized boolean beep(int n) {
        return ssiProtocol.sendOpcodeWithData(SSIOpcode.BEEP, new byte[] { (byte)n });
    }

    /**
     * Returns -1 if the revision request fails. Otherwise it returns the unsigned byte right after
     * the fourth space. For the reply "a b c d e", the spaces are at 1, 3, 5 and 7, so the byte at
     * index 8 ('e', 101) is returned.
     */
    private int getScannerId() {
        final String SPACE_STR = " ";
        int scannerId = 0;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        if (!ssiProtocol.requestOpcode(SSIOpcode.REQUEST_REVISION, baos)) {
            LogUtil.log(0, DEBUG_ENABLED, TAG, "failed to request revision");
            scannerId = -1;
        } else {
            byte[] data = baos.toByteArray();

            // the engine code is the byte following the fourth space of the revision reply
            int i1 = indexOfByte(data, SPACE_STR.charAt(0), 0);
            // Each search starts one byte past the previous space, so adjacent spaces are counted
            // separately.
            int i2 = indexOfByte(data, SPACE_STR.charAt(0), i1 + SPACE_STR.length());
            int i3 = indexOfByte(data, SPACE_STR.charAt(0), i2 + SPACE_STR.length());
            int i4 = indexOfByte(data, SPACE_STR.charAt(0), i3 + SPACE_STR.length());
            byte b = data[i4 + SPACE_STR.length()];

            // Masking gives 0 to 255, so a byte 0xC8 reads as 200, not -56.
            scannerId = b & 0xFF;
            LogUtil.log(3, DEBUG_ENABLED, TAG, "scannerId : " + scannerId);
        }

        return scannerId;
    }

    @SuppressLint("DefaultLocale")
    public synchronized String getRevision() {
        final String SPACE_STR = " ";
        String revision = "";
        String boardType = "";

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        if (!ssiProtocol.requestOpcode(SSIOpcode.REQUEST_REVISION, baos)) {
            LogUtil.log(0, DEBUG_ENABLED, TAG, "failed to request revision");
            return "";

        } else {

            byte[] data = baos.toByteArray();

            int i1 = 0;
            int i2 = indexOfByte(data, SPACE_STR.charAt(0), i1);
            // A space at index 0, or no space at all, leaves revision empty.
            if (i2 > 0) {
                revision = new String(data, i1, i2 - i1);
            }
            i1 = i2 + SPACE_STR.length();

            int i3 = indexOfByte(data, SPACE_STR.charAt(0), i1);
            if (i3 > 0) {
                boardType = new String(data, i1, i3 - i1);
            }

            // Unlike getScannerId(), this reads the byte after the second space, not the fourth.
            byte b = data[i3 + SPACE_STR.length()];
            LogUtil.log(3, DEBUG_ENABLED, TAG, "scannerId : " + (b & 0xFF));

            return (new StringBuilder(String.valueOf(revision))).append("-").append(boardType).append(b & 0xff).toString();
        }
    }

    /**
     * Linear scan from offset that returns the first match or -1; value is narrowed to a byte
     * before comparing.
     */
    private int indexOfByte(byte[] data, int value, int offset) {
        int index = -1;
        for (int i=offset; i<data.length; i++) {
            if (data[i] == (byte) value) {
                index = i;
                break;
            }
        }

        return index;
    }

    /**
     * Serialises the whole list into a single PARAM_SEND payload.
     */
    public synchronized boolean sendParams(SSIParamValueList params) {
        return ssiProtocol.sendOpcodeWithData(SSIOpcode.PARAM_SEND, params.toBytes());
    }

    /**
     * Concatenates the encoded names into one PARAM_REQUEST and parses the reply. An empty list is
     * returned both when encoding fails and when the request fails.
     */
    public synchronized SSIParamValueList requestParams(SSIParamName[] paramNames) {
        ByteArrayOutputStream bsIn = new ByteArrayOutputStream();
        ByteArrayOutputStream bsOut = new ByteArrayOutputStream();

        for (SSIParamName paramName : paramNames) {
            LogUtil.log(3, DEBUG_ENABLED, TAG, "name : " + paramName.toString());
            try {
                bsIn.write(paramName.toBytes());
                bsIn.flush();
            } catch (IOException e) {
                LogUtil.log(0, DEBUG_ENABLED, TAG, "failed to write parameter output");
                return new SSIParamValueList();
            }
        }

        if (!ssiProtocol.requestOpcodeWithData(SSIOpcode.PARAM_REQUEST, bsIn.toByteArray(), bsOut)) {
            LogUtil.log(0, DEBUG_ENABLED, TAG, "failed to send PARAM_REQUEST");
            return new SSIParamValueList();
        } else {
            return SSIParamValueList.parseParams(bsOut.toByteArray());
        }
    }

    /**
     * Resets the engine to defaults, then reapplies the initDevice() set so the startup settings
     * are in force again. Returns false if either step fails.
     */
    public synchronized boolean restoreDefaults() {
        if (!ssiProtocol.sendOpcode(SSIOpcode.PARAM_DEFAULTS)) {
            LogUtil.log(0, DEBUG_ENABLED, TAG, "failed to send default parameter");
            return false;
        }
        if (!initDevice()) {
            LogUtil.log(0, DEBUG_ENABLED, TAG, "failed to initialize parameter after default parameter");
            return false;
        }
        return true;
    }

    public synchronized boolean enableScan() {
        return ssiProtocol.sendOpcode(SSIOpcode.SCAN_ENABLE);
    }

    public synchronized boolean disableScan() {
        return ssiProtocol.sendOpcode(SSIOpcode.SCAN_DISABLE);
    }

    public synchronized boolean sleep() {
        return ssiProtocol.sendOpcode(SSIOpcode.SLEEP);
    }

    public synchronized boolean isDecoding() {
        return ssiProtocol.isDecoding();
    }

    /**
     * The decoding flag is set only after the opcode is posted without throwing, so a failed post
     * leaves the flag unchanged.
     */
    public synchronized boolean startDecode() {
        try {
            ssiProtocol.postOpcode(SSIOpcode.START_DECODE);
        } catch (Exception e) {
            LogUtil.log(0, DEBUG_ENABLED, TAG, "failed to send start decode");
            return false;
        }
        ssiProtocol.setDecoding(true);
        return true;
    }

    /**
     * Returns true without sending anything when no decode is in progress. The flag is cleared
     * before posting, so it stays false even if posting throws.
     */
    public synchronized boolean stopDecode() {
        if (ssiProtocol.isDecoding()) {
            ssiProtocol.setDecoding(false);
            try {
                ssiProtocol.postOpcode(SSIOpcode.STOP_DECODE);
            } catch (Exception e) {
                LogUtil.log(0, DEBUG_ENABLED, TAG, "failed to send stop decode");
                return false;
            }
        }
        return true;
    }

    /**
     * Sends a single zero byte through sendRaw, not as an opcode. connect() does this before its
     * first opcode exchange.
     */
    public synchronized boolean wakeUp() {
        return ssiProtocol.sendRaw(new byte[1]);
    }

    /**
     * These two methods are not synchronized, unlike the command methods, and pass straight
     * through to the protocol.
     */
    public String getScannerInfo() {
        return ssiProtocol.getScannerInfo();
    }

    public boolean sendCommand(String command) {
        return ssiProtocol.sendCommand(command);
    }
}
