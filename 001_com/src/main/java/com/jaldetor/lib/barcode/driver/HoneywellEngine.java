/*
 * Drives a Honeywell 2D scan engine over a serial port, with ProtocolIT5X80 carrying every menu
 * exchange and trigger command on that port. connect() opens the port and protocol, writes a fixed
 * set of data-format settings, then asks for the revision text and records the engine type. If any
 * of these steps fails, it closes both again. The recorded engineType feeds every later menu
 * command builder and parser. It also picks the revision layout and the wait after restoring
 * defaults.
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

public class HoneywellEngine extends com.jaldetor.lib.barcode.driver.BarcodeDevice {

    private static final String LOG_TAG = HoneywellEngine.class.getSimpleName();
    private static final boolean LOG_ENABLED = true;
    private static final String DOT = "."; // menu command terminator


    private final IoChannel port;
    private final ProtocolIT5X80 scanner;

    /**
     * Set only by connect(): NONE until a revision reply is recognized, and reset to NONE when
     * detection fails.
     */
    private HoneywellEngineType engineType = HoneywellEngineType.NONE;

    public HoneywellEngine(String deviceName, int productId, Scan2dEventListener scanner2dEventListener) {
        port = new SerialPort(deviceName, productId);
        scanner = new ProtocolIT5X80(port, scanner2dEventListener);

    }

    @Override
    public void powerOn() {
        // If power-up throws, the error is only logged and the method returns at once, skipping
        // the one-second settle wait, so callers get no failure signal.
        try {
            HWControl.enableBarcodePower(true);
        } catch (Exception e) {
            LogUtil.log(0, LOG_ENABLED, LOG_TAG, "powerOn(): failed to power on the module");
            return;
        }
        SysUtil2.sleep(1000);
    }

    @Override
    public void powerOff() {
        try {
            HWControl.enableBarcodePower(false);
        } catch (Exception e) {
            LogUtil.log(0, LOG_ENABLED, LOG_TAG, "powerOff(): failed to power off the module");
        }
    }

    @Override
    public boolean connect() {
        // An existing connection is reused as it is: no settings are resent and engineType keeps
        // its earlier value.
        if (isConnected()) {
            LogUtil.log(3, LOG_ENABLED, LOG_TAG, "connect(): already connected.");
            return true;
        }

        if (!port.connect()) {
            LogUtil.log(0, LOG_ENABLED, LOG_TAG, "connect(): failed to connect IT5X80 device");
            return false;
        }

        scanner.open();

        // Settings are written before detectEngineType runs, so this exchange is built with
        // whatever engineType already holds, which is NONE on the first connect. Any failure from
        // here on closes the protocol and the port again.
        if (!initDeviceParams()) {
            LogUtil.log(0, LOG_ENABLED, LOG_TAG, "connect(): failed to initialize device parameter");
            disconnect();
            return false;
        }

        SysUtil2.sleep(200);

        engineType = detectEngineType();

        // An unanswered or unrecognized revision query counts as a failed connect.
        if(engineType == HoneywellEngineType.NONE){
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
        // Four settings go out as one menu command: clear existing data formatting, set the prefix
        // and suffix strings, and switch the no-read setting on. The result is setMenu2's combined
        // transport and validation outcome.
        HoneywellParamValue param = new HoneywellParamValue(HoneywellParamName.ClearAllDataFormat);
        HoneywellParamValue param1 = new HoneywellParamValue(HoneywellParamName.AddPrefix, "995C80");
        HoneywellParamValue param2 = new HoneywellParamValue(HoneywellParamName.AddSuffix, "990D0A03");
        HoneywellParamValue param3 = new HoneywellParamValue(HoneywellParamName.NO_READ, true);
        HoneywellParamValueList param12 = new HoneywellParamValueList(new HoneywellParamValue[]{param, param1, param2, param3});
        if (!setMenu2(param12)) {
            return false;
        }
        return true;
    }

    public synchronized boolean isTriggered() {
        return scanner.isComMode();
    }

    public synchronized boolean triggerActivate2() {
        // Com mode is switched on before the activate command goes out and switched back off if
        // sending fails, so a failed send leaves isTriggered false.
        scanner.setComMode(true);
        if (!scanner.sendCommand(HoneywellCommand.TriggerActivate)) {
            scanner.setComMode(false);
            LogUtil.log(0, LOG_ENABLED, LOG_TAG, "triggerActivate(): failed to post trigger activate packet");
            return false;
        }
        return true;
    }

    public synchronized boolean triggerDeactivate2() {
        // The deactivate command is sent only in com mode; otherwise the method returns true
        // without any I/O.
        if (scanner.isComMode()) {
            if (!scanner.sendCommand(HoneywellCommand.TriggerDeactivate)) {
                LogUtil.log(0, LOG_ENABLED, LOG_TAG, "triggerDeactivate(): failed to post trigger deactivate packet");
                return false;
            }
        }
        return true;
    }

    public synchronized boolean setMenu2(HoneywellParamValueList params) {
        // Serializes the list for the current engineType and appends the terminator. False comes
        // back both when the exchange fails and when validate rejects the reply text.
        String setCmd = params.getCommand(engineType) + DOT;
        StringBuilder res = new StringBuilder();
        if (!scanner.transact(HoneywellCommand.Menu, setCmd, res)) {
            LogUtil.log(0, LOG_ENABLED, LOG_TAG, "setMenu(): failed to set menu(" + setCmd + ")");
            return false;
        }
        return params.validate(res.toString());
    }

    public synchronized HoneywellParamValueList getMenu2(HoneywellParamName[] readParams) {
        // Returns null when the exchange fails; otherwise it returns the reply parsed for the
        // current engineType.
        String getCmd = HoneywellParamFormatter.toQuestionList(readParams,engineType) + DOT;

        StringBuilder res = new StringBuilder();
        if (!scanner.transact(HoneywellCommand.Menu, getCmd, res)) {
            LogUtil.log(0, LOG_ENABLED, LOG_TAG, "getMenu(): failed to get menu(" + getCmd + ")");
            return null;
        }

        return HoneywellParamValueList.parseParams(res.toString(),engineType);
    }

    public synchronized HoneywellParamValueList getMenuRange2(HoneywellParamName[] params) {
        // Same as getMenu2, but the command is built with toStarList and the reply is parsed with
        // the extra false argument.
        String getCmd = HoneywellParamFormatter.toStarList(params,engineType) + DOT;

        StringBuilder res = new StringBuilder();
        if (!scanner.transact(HoneywellCommand.Menu, getCmd, res)) {
            LogUtil.log(0, LOG_ENABLED, LOG_TAG, "getMenuRange(): failed to get menu range(" + getCmd + ")");
            return null;
        }

        return HoneywellParamValueList.parseParams(res.toString(), false,engineType);
    }

    public synchronized boolean restoreDefaults() {
        HoneywellParamValueList params = new HoneywellParamValueList();
        params.add(HoneywellParamName.Default);
        if (!setMenu2(params)) {
            LogUtil.log(0, LOG_ENABLED, LOG_TAG, "menuDefault(): failed to default menu");
            return false;
        }
        // The wait after the default command is longer on an IT5x00 (3 s) than on other engines (1
        // s) before the settings are sent again.
        if (engineType == HoneywellEngineType.IT5x00) {
            SysUtil2.sleep(3000);
        } else {
            SysUtil2.sleep(1000);
        }

        // Rewrites the connect-time settings after the reset. A failure here returns false even
        // though the default command itself succeeded.
        if (!initDeviceParams()) {
            LogUtil.log(0, LOG_ENABLED, LOG_TAG, "menuDefault(): failed to initalize device parameter");
            return false;
        }

        return true;
    }

    public synchronized String getRevision2() {
        StringBuilder res = new StringBuilder();
        String getCmd = HoneywellParamName.Revision.getTag() + DOT;
        if (!scanner.transact(HoneywellCommand.Menu, getCmd, res)) {
            LogUtil.log(0, LOG_ENABLED, LOG_TAG, "getRevision(): failed to request revision");
            return "";
        }
        // The reply is split into CRLF lines and needs at least five for either engine, although
        // N3600 reads only the fourth. IT5x00: the fifth line split on ':' gives pieces 2 and 3,
        // so 'a:b:c:d' returns 'c : d'. N3600: the fourth line split on ': ' gives piece 2, so 'a:
        // b: c' returns 'c'. Any other engine type or a shorter reply yields an empty string.
        String[] data = res.toString().split("\r\n");
        if (data.length > 4) {
            LogUtil.log(0, LOG_ENABLED, LOG_TAG, "data[4] : " + data[4]);
            if (engineType == HoneywellEngineType.IT5x00) {
                String[] data_revision = data[4].split(":");
                return String.format("%s : %s", data_revision[2], data_revision[3]);
            }else if (engineType == HoneywellEngineType.N3600) {
                String[] data_revision = data[3].split(": ");
                return data_revision[2];
            }
        }

        return "";
    }

    /**
     * Unlike the menu methods, these two pass straight through to the protocol's character-set
     * getter and setter without synchronization.
     */
    public String getResponse() {
        return scanner.getCharacterSet();
    }

    public boolean sendCommand(String command) {
        return scanner.setCharacterSet(command);
    }

    /**
     * Uses the same revision query as detectEngineType, but only answers whether the reply
     * contains the IT5180 marker.
     */
    private synchronized boolean isIt5x00Engine() {
        StringBuilder res = new StringBuilder();
        String getCmd = HoneywellParamName.Revision.getTag() + DOT;

        if (!scanner.transact(HoneywellCommand.Menu, getCmd, res)) {
            LogUtil.log(0, LOG_ENABLED, LOG_TAG, "isAvailableEngine(): failed to request revision");
            return false;
        }

        if (res.toString().contains("IT5180")) {
            LogUtil.log(2, LOG_ENABLED, LOG_TAG, "isAvailableEngine(): This engine is IT5x00");
            return true;
        }

        LogUtil.log(0, LOG_ENABLED, LOG_TAG, "isAvailableEngine(): This engine is not IT5x00");
        return false;

    }

    /**
     * Classifies the raw revision reply by substring. The IT5180 marker is checked first, so a
     * reply holding both markers yields IT5x00. A failed exchange or a reply with neither marker
     * yields NONE, which connect() treats as failure.
     */
    private synchronized HoneywellEngineType detectEngineType() {
        StringBuilder res = new StringBuilder();
        String getCmd = HoneywellParamName.Revision.getTag() + DOT;

        if (!scanner.transact(HoneywellCommand.Menu, getCmd, res)) {
            LogUtil.log(0, LOG_ENABLED, LOG_TAG, "checkModule(): failed to request revision");
            return HoneywellEngineType.NONE;
        }

        String resString = res.toString();

        if (resString.contains("IT5180")) {
            LogUtil.log(2, LOG_ENABLED, LOG_TAG, "checkModule(): This engine is IT5x00");
            return HoneywellEngineType.IT5x00;
        } else if (resString.contains("N3600")) {
            LogUtil.log(2, LOG_ENABLED, LOG_TAG, "checkModule(): This engine is N3600");
            return HoneywellEngineType.N3600;
        }

        LogUtil.log(0, LOG_ENABLED, LOG_TAG, "This engine is not IT5x00");

        return HoneywellEngineType.NONE;

    }

}
