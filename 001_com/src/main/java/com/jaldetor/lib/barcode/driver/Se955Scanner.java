/*
 * Drives an SE955 scan engine over a serial SSI link, with one SsiProtocol carrying every command.
 * connect() opens the port and protocol, wakes the engine and reads its engine code from the
 * revision reply, accepting only 153. It then sends the startup parameters and waits 200 ms. Power
 * goes through HWControl with a settle delay after switching on. The synchronized command methods
 * each make one opcode exchange, and startDecode/stopDecode keep the protocol's decoding flag in
 * step with the opcodes they post.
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
import com.jaldetor.lib.barcode.vendor.motorola.type.SSIInverseType;
import com.jaldetor.lib.barcode.vendor.motorola.type.SSITriggerMode;
import com.jaldetor.lib.control.HWControl;
import com.jaldetor.lib.event.ScanSSIEventListener;
import com.jaldetor.lib.io.IoChannel;
import com.jaldetor.lib.io.serial.SerialPort;
import com.jaldetor.lib.util.LogUtil;
import com.jaldetor.lib.remote.codec.SysUtil2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class Se955Scanner extends BarcodeDevice {

    private static final String TAG = Se955Scanner.class.getSimpleName();
    private static final boolean DEBUG_ENABLED = true;

    /**
     * Opened by connect() and closed by disconnect(), after the protocol is closed.
     */
    private final IoChannel port;
    private final SsiProtocol ssiProtocol;

    /**
     * Scan events reach the listener through SsiProtocol.
     */
    public Se955Scanner(String deviceID, int baudrate, ScanSSIEventListener listener) {
        port = new SerialPort(deviceID, baudrate);
        ssiProtocol = new SsiProtocol(port, listener);
    }

    @Override
    public void powerOn() {
        // Power errors are only logged. On failure the method returns at once and skips the settle
        // delay.
        try {
            HWControl.enableBarcodePower(true);
        } catch (Exception e) {
            LogUtil.log(0, DEBUG_ENABLED, TAG, "failed to power on 1D module");
            return;
        }
        // Gives the engine 200 ms after power-up before the caller goes on.
        SysUtil2.sleep(200);
    }

    @Override
    public void powerOff() {
        // Unlike powerOn(), there is no wait after switching off.
        try {
            HWControl.enableBarcodePower(false);
        } catch (Exception e) {
            LogUtil.log(0, DEBUG_ENABLED, TAG, "failed to power off 1D module");
        }
    }

    @Override
    public boolean connect() {
        // Returns true without waking the engine or reapplying parameters.
        if (isConnected()) {
            LogUtil.log(3, DEBUG_ENABLED, TAG, "already connected.");
            return true;

        } else {

            if (!port.connect()) {
                LogUtil.log(0, DEBUG_ENABLED, TAG, "failed to connect SE955 device");
                return false;

            } else {
                // The protocol must be open before wakeUp(), because every later step goes through
                // it.
                ssiProtocol.open();

                if (!wakeUp()) {
                    LogUtil.log(0, DEBUG_ENABLED, TAG, "failed to wake up device");
                    // disconnect() closes the protocol, then the port.
                    disconnect();
                    return false;

                } else {
                    // A failed revision request yields -1, which also fails this test, so one
                    // comparison rejects both a failed request and a wrong engine.
                    int iScannerID = getScannerId();
                    if (iScannerID != 153) {
                        LogUtil.log(0, DEBUG_ENABLED, TAG, "this engine("
                                + iScannerID + ") is not SE955");
                        disconnect();
                        return false;
                    }
                    if (!initDevice()) {
                        LogUtil.log(0, DEBUG_ENABLED, TAG, "failed to initialize device parameter");
                        disconnect();
                        return false;

                    } else {
                        // Pauses a further 200 ms after the parameters are sent before reporting
                        // success.
                        SysUtil2.sleep(200L);
                        return true;
                    }
                }
            }
        }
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
     * Waits 100 ms, then sends all ten parameters in one PARAM_SEND. Unlike the SE4710 set, this
     * uses continuous power mode and sets Inverse_1D to InverseOnly. An interrupt only cuts the
     * wait short.
     */
    private boolean initDevice() {
        try {
            Thread.sleep(100L);
        }catch (InterruptedException e) {
        }
        return sendParams(new SSIParamValueList(new SSIParamValue[] {
                new SSIParamValue(SSIParamName.PowerMode, PowerMode.Continuous),
                new SSIParamValue(SSIParamName.TriggerMode, SSITriggerMode.Host),
                new SSIParamValue(SSIParamName.TransmitCodeIDCharacter, CodeIdType.SymbolCodeIdCharacter),
                new SSIParamValue(SSIParamName.DecodeDataPacketFormat, Integer.valueOf(1)),
                new SSIParamValue(SSIParamName.ScanDataTransmissionFormat, DataFormat.Data),
                new SSIParamValue(SSIParamName.SoftwareHandshaking, Boolean.valueOf(true)),
                new SSIParamValue(SSIParamName.TransmitNoReadMessage, Boolean.valueOf(true)),
                new SSIParamValue(SSIParamName.AimDuration, Float.valueOf(25.5f)),
                new SSIParamValue(SSIParamName.DecodeEvent, Boolean.valueOf(false)),
                new SSIParamValue(SSIParamName.Inverse_1D, SSIInverseType.InverseOnly)
        }));
    }

    /**
     * Synchronized, like the other command methods, so exchanges on the shared protocol do not
     * interleave.
     */
    public synchronized boolean aimOff() {
        return ssiProtocol.sendOpcode(SSIOpcode.AIM_OFF);
    }

    public synchronized boolean aimOn() {
        return ssiProtocol.sendOpcode(SSIOpcode.AIM_ON);
    }

    public synchronized boolean ledOff() {
        return ssiProtocol.sendOpcodeWithData(SSIOpcode.LED_OFF, new byte[]{1});
    }

    public synchronized boolean ledOn() {
        return ssiProtocol.sendOpcodeWithData(SSIOpcode.LED_ON, new byte[]{1});
    }

    /**
     * Only the low 8 bits of n are sent; for example, 258 goes out as 2.
     */
    public synchronized boolean beep(int n) {
        return ssiProtocol.sendOpcodeWithData(SSIOpcode.BEEP, new byte[]{(byte)n});
    }

    /**
     * Returns -1 if the request fails. Otherwise it returns the unsigned byte after the second
     * space of the revision reply; revision and board type are parsed only for the log. For the
     * reply "AB CD " followed by byte 0x0A, the result is 10.
     */
    private int getScannerId() {
        final String SPACE_STR = " ";
        int scannerId = 0;
        String revision = "";
        String c = "";
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        if (!ssiProtocol.requestOpcode(SSIOpcode.REQUEST_REVISION, baos)) {
            LogUtil.log(0, DEBUG_ENABLED, TAG, "failed to request revision");
            scannerId = -1;

        }else {
            byte[] ackData = baos.toByteArray();
            int i1 = 0;
            int i2 = indexOfByte(ackData, SPACE_STR.charAt(0), i1);
            // A space at index 0, or no space at all, leaves the revision empty.
            if (i2 > 0) {
                revision = new String(ackData, i1, i2 - i1);
            }
            i1 = i2 + SPACE_STR.length();

            int i3 = indexOfByte(ackData, SPACE_STR.charAt(0), i1);
            if (i3 > 0) {
                c = new String(ackData, i1, i3 - i1);
            }
            byte b = ackData[i3 + SPACE_STR.length()];
            // Masking keeps the result in 0 to 255, so a byte 0xC8 gives 200.
            scannerId = b & 0xFF;

            LogUtil.log(3, DEBUG_ENABLED, TAG, "scannerId: " + scannerId
                    + ", revision: " + revision + ", boardType: " + c);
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

            byte[] ackData = baos.toByteArray();

            int i1 = 0;
            int i2 = indexOfByte(ackData, SPACE_STR.charAt(0), i1);
            if (i2 > 0) {
                revision = new String(ackData, i1, i2 - i1);
            }
            i1 = i2 + SPACE_STR.length();

            int i3 = indexOfByte(ackData, SPACE_STR.charAt(0), i1);
            if (i3 > 0) {
                boardType = new String(ackData, i1, i3 - i1);
            }

            byte b = ackData[i3 + SPACE_STR.length()];

            return (new StringBuilder(String.valueOf(revision))).append("-").append(boardType)
                    .append(b & 0xff).toString();
        }
    }

    /**
     * Returns the index of the first byte equal to element, which is narrowed to a byte, searching
     * from startIdx; returns -1 if none matches.
     */
    private int indexOfByte(byte[] arr, int element, int startIdx) {
        for (int index = startIdx; index < arr.length; index++) {
            if (arr[index] == (byte)element)
                return index;
        }
        return -1;
    }

    /**
     * Serialises the whole list into a single PARAM_SEND payload.
     */
    public synchronized boolean sendParams(SSIParamValueList params) {
        return ssiProtocol.sendOpcodeWithData(SSIOpcode.PARAM_SEND, params.toBytes());
    }

    /**
     * Concatenates the encoded names into one PARAM_REQUEST. An empty list is returned both when
     * encoding fails and when the request fails.
     */
    public synchronized SSIParamValueList requestParams(SSIParamName[] paramNames) {
        ByteArrayOutputStream bsIn = new ByteArrayOutputStream();
        ByteArrayOutputStream bsOut = new ByteArrayOutputStream();

        for (SSIParamName paramName : paramNames) {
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
     * Restores defaults, then reapplies the initDevice() set so the startup settings hold again.
     */
    public synchronized boolean restoreDefaults() {
        if (!ssiProtocol.sendOpcode(SSIOpcode.PARAM_DEFAULTS)) {
            LogUtil.log(0, DEBUG_ENABLED, TAG, "failed to send default parameter");
            return false;
        }
        if (!initDevice()) {
            LogUtil.log(0, DEBUG_ENABLED, TAG, "failed to initialize parameter after default parameter");
            return false;
        }else {
            return true;
        }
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
     * Sets the decoding flag only after the post succeeds without throwing.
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
     * Returns true without sending anything when not decoding. The flag is cleared first, so it
     * stays false even if posting throws.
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
     * Sends a single zero byte through sendRaw, not as an opcode. connect() does this before any
     * opcode exchange.
     */
    public synchronized boolean wakeUp() {
        return ssiProtocol.sendRaw(new byte[1]);
    }

    /**
     * Not synchronized; passes straight through to the protocol.
     */
    public String getScannerInfo() {
        return ssiProtocol.getScannerInfo();
    }

    public boolean sendCommand(String command) {
        return ssiProtocol.sendCommand(command);
    }
}
