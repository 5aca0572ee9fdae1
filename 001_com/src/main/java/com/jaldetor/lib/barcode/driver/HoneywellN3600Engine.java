/*
 * Drives a serial 2D scan engine that connect() accepts only when its revision reply names N3600.
 * Every menu command is built and parsed for HoneywellEngineType.N3600, whatever is attached.
 * connect() opens the port and protocol, writes fixed data-format settings, then runs the revision
 * check and closes both on rejection. Triggering toggles the protocol's com mode, which
 * isTriggered reports, and synchronized methods keep menu exchanges from interleaving.
 */
package com.jaldetor.lib.barcode.driver;

import com.jaldetor.lib.barcode.opticon.ProtocolIT5X80;
import com.jaldetor.lib.barcode.vendor.honeywell.HoneywellCommand;
import com.jaldetor.lib.barcode.vendor.honeywell.param.HoneywellEngineType;
import com.jaldetor.lib.barcode.vendor.honeywell.param.HoneywellParamFormatter;
import com.jaldetor.lib.barcode.vendor.honeywell.param.HoneywellParamName;
import com.jaldetor.lib.barcode.vendor.honeywell.param.HoneywellParamValue;
import com.jaldetor.lib.barcode.vendor.honeywell.param.HoneywellParamValueList;
import com.jaldetor.lib.control.HWControl;
import com.jaldetor.lib.event.Scan2dEventListener;
import com.jaldetor.lib.io.IoChannel;
import com.jaldetor.lib.io.serial.SerialPort;
import com.jaldetor.lib.util.LogUtil;
import com.jaldetor.lib.remote.codec.SysUtil2;

public class HoneywellN3600Engine extends com.jaldetor.lib.barcode.driver.BarcodeDevice {

    private static final String LOG_TAG = HoneywellN3600Engine.class.getSimpleName();
    private static final boolean LOG_ENABLED = true;
    private static final String DOT = "."; // menu command terminator


    private final IoChannel port;
    private final ProtocolIT5X80 scanner;


    public HoneywellN3600Engine(String deviceName, int productId, Scan2dEventListener scanner2dEventListener) {
        port = new SerialPort(deviceName, productId);
        scanner = new ProtocolIT5X80(port, scanner2dEventListener);

    }

    @Override
    public void powerOn() {
        // A failed power-up is only logged and skips the one-second wait, so the caller gets no
        // failure signal.
        try {
            HWControl.enableBarcodePower(true);
        } catch (Exception e) {
            LogUtil.log(0, LOG_ENABLED, LOG_TAG, "failed to power on 2D module");
            return;
        }
        SysUtil2.sleep(1000);
    }


    @Override
    public void powerOff() {
        try {
            HWControl.enableBarcodePower(false);
        } catch (Exception e) {
            LogUtil.log(0, LOG_ENABLED, LOG_TAG, "failed to power off 2D module");
        }
    }


    @Override
    public boolean connect() {
        // Returns true on an existing connection without resending settings or checking the engine
        // again.
        if (isConnected()) {
            LogUtil.log(3, LOG_ENABLED, LOG_TAG, "already connected.");
            return true;
        }

        if (!port.connect()) {
            LogUtil.log(0, LOG_ENABLED, LOG_TAG, "failed to connect IT5X80 device");
            return false;
        }

        scanner.open();

        // initDeviceParams returns true in every case, so errors in the settings exchange show up
        // only in the log.
        if (!initDeviceParams()) {
            LogUtil.log(0, LOG_ENABLED, LOG_TAG, "failed to initialize device parameter");
            disconnect();
            return false;
        }

        SysUtil2.sleep(200);

        // The engine check runs after the settings exchange. A reply without the N3600 marker
        // closes the protocol and the port and fails the connect.
        if (!isN3600Engine()) {
            disconnect();
            return false;
        }
        return true;

    }


    @Override
    public void disconnect() {
        scanner.close();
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

    private boolean initDeviceParams() {
        // Sends the clear-format, prefix, suffix and no-read settings as one command, then queries
        // EnterDataFormat. Neither result is checked or returned.
        HoneywellParamValue param = new HoneywellParamValue(HoneywellParamName.ClearAllDataFormat);
        HoneywellParamValue param1 = new HoneywellParamValue(HoneywellParamName.AddPrefix, "995C80");
        HoneywellParamValue param2 = new HoneywellParamValue(HoneywellParamName.AddSuffix, "990D0A03");
        HoneywellParamValue param3 = new HoneywellParamValue(HoneywellParamName.NO_READ, true);
        HoneywellParamValueList param12 = new HoneywellParamValueList(new HoneywellParamValue[]{param, param1, param2, param3});
        setMenu(param12);

        getMenu(new HoneywellParamName[]{HoneywellParamName.EnterDataFormat});
        return true;
    }

    public synchronized boolean isTriggered() {
        return scanner.isComMode();
    }

    public synchronized boolean triggerActivate() {
        // Com mode is set before sending and rolled back if the send fails, so a failed activation
        // leaves isTriggered false.
        scanner.setComMode(true);
        if (!scanner.sendCommand(HoneywellCommand.TriggerActivate)) {
            scanner.setComMode(false);
            LogUtil.log(0, LOG_ENABLED, LOG_TAG, "failed to post trigger activate packet");
            return false;
        }
        return true;
    }

    public synchronized boolean triggerDeactivate() {
        // Com mode is cleared before the deactivate command is sent, so it stays cleared even if
        // the send fails. Outside com mode nothing is sent and true is returned.
        if (scanner.isComMode()) {
            scanner.setComMode(false);
            if (!scanner.sendCommand(HoneywellCommand.TriggerDeactivate)) {
                LogUtil.log(0, LOG_ENABLED, LOG_TAG, "failed to post trigger deactivate packet");
                return false;
            }
        }
        return true;
    }

    public synchronized boolean setMenu(HoneywellParamValueList params) {
        // The engine type is fixed to N3600 here. False means either the exchange failed or
        // validate rejected the reply text.
        String setCmd = params.getCommand(HoneywellEngineType.N3600) + DOT;
        StringBuilder res = new StringBuilder();
        if (!scanner.transact(HoneywellCommand.Menu, setCmd, res)) {
            LogUtil.log(0, LOG_ENABLED, LOG_TAG, "failed to set menu(" + setCmd + ")");
            return false;
        }
        return params.validate(res.toString());
    }

    public synchronized HoneywellParamValueList getMenu(HoneywellParamName[] readParams) {
        // Returns null when the exchange fails; otherwise it returns the reply parsed for N3600.
        String getCmd = HoneywellParamFormatter.toQuestionList(readParams,HoneywellEngineType.N3600) + DOT;

        StringBuilder res = new StringBuilder();
        if (!scanner.transact(HoneywellCommand.Menu, getCmd, res)) {
            LogUtil.log(0, LOG_ENABLED, LOG_TAG, "failed to get menu(" + getCmd + ")");
            return null;
        }

        return HoneywellParamValueList.parseParams(res.toString(),HoneywellEngineType.N3600);
    }

    public synchronized HoneywellParamValueList getMenuRange(HoneywellParamName[] params) {
        // Builds a star-list query and parses the reply with the extra false argument, unlike
        // getMenu.
        String getCmd = HoneywellParamFormatter.toStarList(params,HoneywellEngineType.N3600) + DOT;

        StringBuilder res = new StringBuilder();
        if (!scanner.transact(HoneywellCommand.Menu, getCmd, res)) {
            LogUtil.log(0, LOG_ENABLED, LOG_TAG, "failed to get menu range(" + getCmd + ")");
            return null;
        }

        return HoneywellParamValueList.parseParams(res.toString(), false,HoneywellEngineType.N3600);
    }

    public synchronized boolean restoreDefaults() {
        HoneywellParamValueList params = new HoneywellParamValueList();
        params.add(HoneywellParamName.Default);
        if (!setMenu(params)) {
            LogUtil.log(0, LOG_ENABLED, LOG_TAG, "failed to default menu");
            return false;
        }
        // Waits a fixed one second after the default command, then writes the connect-time
        // settings again.
        SysUtil2.sleep(1000);

        if (!initDeviceParams()) {
            LogUtil.log(0, LOG_ENABLED, LOG_TAG, "failed to initalize device parameter");
            return false;
        }

        return true;
    }

    public synchronized String getRevision() {
        StringBuilder res = new StringBuilder();
        String getCmd = HoneywellParamName.Revision.getTag() + DOT;
        if (!scanner.transact(HoneywellCommand.Menu, getCmd, res)) {
            LogUtil.log(0, LOG_ENABLED, LOG_TAG, "failed to request revision");
            return "";
        }
        // Needs at least four CRLF lines. The fourth line is split on ': ' and its third piece is
        // returned, so 'a: b: c' gives 'c'. A shorter reply or a failed exchange gives an empty
        // string.
        String[] data = res.toString().split("\r\n");
        if (data.length > 3) {
                String[] data_revision = data[3].split(": ");
                return data_revision[2];

        }

        return "";
    }

    /**
     * These two are unsynchronized pass-throughs to the protocol's character-set getter and
     * setter.
     */
    public String getResponse() {
        return scanner.getCharacterSet();
    }

    public boolean sendCommand(String command) {
        return scanner.setCharacterSet(command);
    }

    /**
     * Sends the revision query and accepts the engine only when the raw reply contains N3600. A
     * failed exchange also returns false.
     */
    private synchronized boolean isN3600Engine() {
        StringBuilder res = new StringBuilder();
        String getCmd = HoneywellParamName.Revision.getTag() + DOT;

        if (!scanner.transact(HoneywellCommand.Menu, getCmd, res)) {
            LogUtil.log(0, LOG_ENABLED, LOG_TAG, "failed to request revision");
            return false;
        }

        if (res.toString().contains("N3600")) {
            LogUtil.log(2, LOG_ENABLED, LOG_TAG, "This engine is N3600");
            return true;
        }

        LogUtil.log(0, LOG_ENABLED, LOG_TAG, "This engine is not N3600");
        return false;

    }

}
