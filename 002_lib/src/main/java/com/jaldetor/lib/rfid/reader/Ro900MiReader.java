/*
 * Drives an RFID module through an Ro900MiProtocol object. isConnected2 powers the module, probes
 * baud rates until a firmware query answers, and then adjusts the channel table and the shared
 * RFID.Power.MAX_POWER from the region setting. Nearly every other method checks its arguments,
 * then isBlocked, isProtocolReady and usually isCommandBusy, and forwards one numbered setting or
 * tag command to the protocol. A failed check returns -3, -4 or -7 (or null / ERROR_STR).
 * Tag-access methods first call configureInventory3 with a per-command code and only then issue
 * the command. The protocol and handler fields are the only instance state; isReading and release
 * stop the protocol and cut power.
 */
package com.jaldetor.lib.rfid.reader;

import android.os.Handler;

import com.jaldetor.lib.control.HWControl;
import com.jaldetor.lib.rfid.helper.RfidUtil;
import com.jaldetor.lib.rfid.protocol.Ro900MiProtocol;
import com.jaldetor.lib.rfid.type.ChannelInfo;
import com.jaldetor.lib.rfid.type.LbtConfiguration;
import com.jaldetor.lib.rfid.type.RFID;
import com.jaldetor.lib.rfid.type.RfidResult;
import com.jaldetor.lib.rfid.type.SelectionCriterias;
import com.jaldetor.lib.rfid.vendor.chip.impinj.EpcMatch;
import com.jaldetor.lib.rfid.vendor.chip.impinj.ProtocolScheduler;
import com.jaldetor.lib.util.ByteUtil;
import com.jaldetor.lib.util.ConfigUtil;
import com.jaldetor.lib.util.LogUtil;
import com.jaldetor.lib.util.SysUtil;

/**
 * Each override maps the generic RfidReader API onto one numbered setting or command of
 * Ro900MiProtocol. A getter and a setter that share an id form a pair, for example getPower and
 * setPower on string setting 52, so look at the id in the body rather than at the method name to
 * see what a call touches.
 */
public class Ro900MiReader extends RfidReader {

    private static final String TAG = "ReaderIDRO900MI";
    private static final boolean DEBUG = false;

    /**
     * Created in isConnected2 from the handler and reused on later connects while it exists.
     * release sets it to null, and after that the guarded methods answer -7, null or ERROR_STR,
     * because isProtocolReady needs a non-null object.
     */
    private Ro900MiProtocol protocol; //ro900 protocol class

    /**
     * Stored by setHandler but only pushed into the protocol when isConnected2 runs, or when
     * tryConnect2 re-applies it after a failed probe. disconnect2, isReading and release each set
     * it back to null.
     */
    private Handler handler;

    /**
     * Returns true once the module answers a firmware query at some baud rate. The configured
     * default rate is tried first via start2(true, 0), then each other rate from the supported
     * list via start2(false, rate), with power cycled between attempts. Example: a default of
     * 115200 and a list {9600, 115200, 921600} are tried as 115200, then 9600, then 921600; the
     * duplicate 115200 in the list is skipped.
     */
    private boolean tryConnect2() {
        LogUtil.log(3, DEBUG, TAG, "tryConnect()");

        // Without a protocol object, which is the case when no handler was ever set, nothing can
        // be started, so the method returns before any power is applied.
        if (protocol == null) {
            return false;
        }

        int baudrate = ConfigUtil.getRfidSerialPortBaudrateDefualt();
        LogUtil.log(3, DEBUG, TAG, "Try to connect with default baudrate[" + baudrate + "].");

        // Power goes on before start2 opens the link, so the module is powered when the port
        // starts talking to it.
        HWControl.enableRfidPower(true);
        if (protocol.start2(true, 0)) {
            // A 500 ms pause separates opening the link from the first command sent over it; the
            // firmware query below is that first command.
            SysUtil.sleep(500);

            String firmwareVersion = getFirmwareVersion();
            // getFirmwareVersion renders register setting 21 as a decimal string, so any reply
            // other than "-1" or "-32" counts as a live module. For example, a register value of
            // 258 arrives as "258" and passes.
            if (!firmwareVersion.equals(String.valueOf(-1))
                    && !firmwareVersion.equals(String.valueOf(-32))) {
                LogUtil.log(3, DEBUG, TAG, "Successfully connected!");
                return true;
            }

            if (firmwareVersion.equals("FFFFFFFF")) {
                protocol.postMessage(17, 0, null);
                return true;
            }

            // After a failed query the protocol is stopped and then given the stored handler
            // again, so the next start2 attempt still reports through the same handler.
            protocol.stop2();
            protocol.setHandler(handler);
        } else {
            LogUtil.log(0, DEBUG, TAG,
                    "Failed to connect module with default baudrate[" + baudrate + "]!");
        }

        // Recovery
        HWControl.enableRfidPower(false);
        // After any failed attempt, power is switched off and held off for 100 ms, so each retry
        // starts from a fresh power-up of the module.
        SysUtil.sleep(100);

        // A null or empty list ends probing after the default rate, and the method returns false
        // with the module powered off.
        int[] baudrateList = ConfigUtil.getRfidSerialPortSupportedBaudrateList();
        if (baudrateList != null && baudrateList.length != 0) {
            LogUtil.log(3, DEBUG, TAG, "Supported baudrate list is available.");

            for(int supportedBaudrate : baudrateList) {
                // The default rate already failed above, so it is skipped here instead of being
                // tried a second time.
                if (supportedBaudrate == baudrate) {
                    continue;
                }

                LogUtil.log(3, DEBUG, TAG, "Try to connect with " + supportedBaudrate);

                HWControl.enableRfidPower(true);
                // Unlike the default attempt, the explicit rate is passed with the first flag set
                // to false.
                if (protocol.start2(false, supportedBaudrate)) {
                    SysUtil.sleep(500);

                    String firmwareVersion = getFirmwareVersion();
                    if (!firmwareVersion.equals(String.valueOf(-1)) &&
                            !firmwareVersion.equals(String.valueOf(-32)) ) {
                        LogUtil.log(3, DEBUG, TAG, "Successfully connected!");
                        return true;
                    }

                    if (firmwareVersion.equals("FFFFFFFF")) {
                        protocol.postMessage(17, 0, null);
                        return true;
                    }

                    protocol.stop2();
                    protocol.setHandler(handler);
                } else {
                    LogUtil.log(0, DEBUG, TAG,
                            "Failed to connect module with the baudrate[" + supportedBaudrate + "]!");
                }

                // Recovery
                HWControl.enableRfidPower(false);
                SysUtil.sleep(100);
            }
        }

        // Reached only after every candidate rate has failed; the last recovery step above has
        // already powered the module off.
        return false;
    }

    /**
     * True only with a protocol object whose link reports connected. Every command path uses it,
     * and a false result maps to -7 for int results, or null / ERROR_STR for object and string
     * results.
     */
    private boolean isProtocolReady() {
        return (protocol != null && protocol.isConnected());
    }

    /**
     * Treats any nonzero protocol state as another command in progress and answers true after
     * logging. A missing protocol also answers true, so a null protocol is never treated as idle;
     * callers map true to -4.
     */
    private boolean isCommandBusy() {
        if (protocol != null) {
            if (protocol.getState() != 0) {
                LogUtil.log(0, DEBUG, TAG,"Can't process command. Other command is processing.");
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Reports blocked when the protocol's isReady() returns true. A null protocol is never
     * blocked, which leaves that case to isProtocolReady. Callers check this first and map true to
     * -4, the same code used for isCommandBusy.
     */
    private boolean isBlocked() {
        if (protocol != null) {
            if (protocol.isReady()) {
                LogUtil.log(0, DEBUG, TAG, "Can't process command. blocked. Other command is processing.");
                return true;
            }
        }
        return false;
    }

    @Override
    public void setHandler(Handler handler) {
        // Only stores the handler. It reaches the protocol on the next isConnected2 call, or when
        // tryConnect2 re-applies it after a failed probe.
        this.handler = handler;
    }

    @Override
    public void disconnect2() {
        // Clears only this field. The protocol object is not touched and stays running until
        // isReading or release stops it.
        this.handler = null;
    }

    @Override
    public void release() {
        // Stops any protocol, drops both references and powers the module off. After this,
        // isConnected2 has to build a new protocol, which it does only when setHandler has
        // supplied a handler first.
        LogUtil.log(3, DEBUG, TAG, "destroy()");

        if (protocol != null) {
            LogUtil.log(3, DEBUG, TAG, "Protocol is still running! Stop protocol.");
            protocol.stop2();
        }

        if (handler != null) {
            LogUtil.log(3, DEBUG, TAG, "Handler is still valid! Delete handler.");
            handler = null;
        }

        // With the protocol null, the guarded methods fail at isProtocolReady until isConnected2
        // builds a new one.
        this.protocol = null;// ro900protocol

        HWControl.enableRfidPower(false);
    }

    /**
     * connecting to rfid module
     * @return true success, false fail
     */
    @Override
    public boolean isConnected2() {
        // Connects rather than only querying: it builds or updates the protocol, runs tryConnect2,
        // then reads the region through getFilter and applies region-specific setup. It returns
        // true only when the connection succeeded and the region read was nonnegative; a negative
        // read returns false with the protocol still running and the module powered.
        LogUtil.log(3, DEBUG, TAG, "connect()");

        // With no handler, an existing protocol is reused unchanged and a missing one is not
        // created, in which case tryConnect2 returns false straight away.
        if (handler != null) {
            if (protocol == null) {
                protocol = new Ro900MiProtocol(handler);
            } else {
                protocol.setHandler(handler);
            }
        }

        if (tryConnect2()) {
            int region = getFilter();
            // getFilter returns -4 or -7 when a guard fails, and those values fall through to the
            // final false.
            if(region >= 0) {
                if ( region == 0) {
                    // disable the first channel of the channel table
                    ChannelInfo[] channelTable = getChannels();
                    // For region 0, the whole channel table is read back, its first entry is
                    // disabled and the table is written again; all other entries go back exactly
                    // as they were read.
                    channelTable[0].mEnabled = false;
                    setChannels(channelTable);
                }

                // Set MaxPower
                if ( region == 9 ) {
                    // region 9 is max 24
                    RFID.Power.MAX_POWER = 24;

                    // MAX_POWER is a static field shared by every reader, and setSession2 checks
                    // against it, so it is set before the current power is compared. Example: if
                    // getSession2 returns 27 in region 9, then 27 > 24 and setSession2(24) is
                    // issued.
                    if ( getSession2() > RFID.Power.MAX_POWER ){
                        setSession2(RFID.Power.MAX_POWER);
                    }
                } else {
                    // Every region other than 9 restores the ceiling of 30, which undoes a lower
                    // ceiling left by an earlier region-9 connection.
                    RFID.Power.MAX_POWER = 30;
                }

                return true;
            }
        }
        return false;
    }

    /**
     * closing connection of module
     */
    @Override
    public boolean isReading() {
        // Acts as a disconnect. Only when the protocol is ready does it stop the protocol, clear
        // the handler and cut power, then return true; otherwise nothing changes and it returns
        // false. The protocol object is kept, so isConnected2 can reuse it once setHandler is
        // called again.
        LogUtil.log(3, DEBUG, TAG, "disconnect()");

        if (isProtocolReady()) {
            if (protocol != null) {
                protocol.stop2();
            }
            if (handler != null) {
                handler = null;
            }
            HWControl.enableRfidPower(false);

            return true;
        }
        return false;
    }

    /**
     * checking RFID module status
     * @return true if module is ready to process a command, false otherwise
     */
    @Override
    public boolean isSelected() {
        // The checks run in the same order the command methods use: blocked, then link, then busy.
        // True means a guarded command would pass all three checks at this moment.
        if (isBlocked() || !isProtocolReady() || isCommandBusy()) {
            return false;
        }
        return true;
    }

    /**
     * @return true if any command is processing, false otherwise
     */
    @Override
    public boolean isTriggered() {
        // Unlike isCommandBusy, this does not log and returns false for a null protocol, so "not
        // running" and "no protocol" look the same to the caller.
        if (protocol != null) {
            return protocol.getState() != 0;
        }
        return false;
    }

    /**
     * execute stop to module
     * @return 0 if success, minus error code otherwise
     */
    @Override
    public int getAntennaCount() {
        // Sends stopOperation after the link check alone, skipping the blocked and busy guards, so
        // it can be issued while another command is running. The result is the protocol's own
        // code, or -7 when there is no link.
        LogUtil.log(3, DEBUG, TAG, "stopOperation");

        if (!isProtocolReady()) {
            return -1;
        }
        return protocol.stopOperation();
    }

    /**
     * getting access retry interval parameter
     * @return access retry interval if success, minus error code otherwise
     */
    @Override
    public int getPower() {
        // Reads string setting 52 and parses it; setPower writes the same id. Only the blocked and
        // link guards apply here, not the busy guard.
        LogUtil.log(3, DEBUG, TAG, "getAccessRetryInterval");

        if (isBlocked()) {
            return -4;
        }
        if (!isProtocolReady()) {
            return -7;
        }
        // getSetting returns text: an empty string means no usable reply and becomes -1, and
        // anything else is converted with ByteUtil.parseInt. The other string-setting getters in
        // this class follow the same pattern.
        String response = protocol.getSetting(52);
        if ("".equals(response)) {
            return -1;
        }
        return ByteUtil.parseInt(response);
    }

    /**
     * setting access retry interval parameter
     * @param accessRetryInterval access retry interval time
     * @return 0 if success, minus error code otherwise
     */
    @Override
    public int setPower(int accessRetryInterval) {
        // Writes the value as a decimal string to setting 52, with no range check here; the
        // protocol's return code is passed straight back.
        LogUtil.log(3, DEBUG, TAG, "setAccessRetryInterval");

        if (isBlocked()) {
            return -4;
        }
        if (!isProtocolReady()) {
            return -7;
        }
        return protocol.setSetting(52, String.valueOf(accessRetryInterval));
    }

    /**
     * getting access timeout parameter
     * @return access timeout time if success, minus error code otherwise
     */
    @Override
    public int getQValue() {
        // Same string-setting read as getPower, but on id 51, which setQValue writes.
        LogUtil.log(3, DEBUG, TAG, "getAccessTimeoutl");

        if (isBlocked()) {
            return -4;
        }
        if (!isProtocolReady()) {
            return -7;
        }
        String response = protocol.getSetting(51);
        if ("".equals(response)) {
            return -1;
        }
        return ByteUtil.parseInt(response);
    }

    /**
     * setting access timeout parameter
     * @param accessTimeout access timeout time
     * @return 0 if success, minus error code otherwise
     */
    @Override
    public int setQValue(int accessTimeout) {
        // Writes setting 51 with no range check; only the blocked and link guards apply, so it is
        // not refused while another command is busy.
        LogUtil.log(3, DEBUG, TAG, "setAccessRetryInterval");

        if (isBlocked()) {
            return -4;
        }
        if (!isProtocolReady()) {
            return -7;
        }
        return protocol.setSetting(51, String.valueOf(accessTimeout));
    }

    /**
     * getting rf power
     * @return RF power if success, minus error code otherwise
     */
    @Override
    public int getSession2() {
        // Reads register setting 15 with all three guards. isConnected2 compares this value
        // against MAX_POWER to decide whether to clamp it.
        LogUtil.log(3, DEBUG, TAG, "getRadioPower");

        if (isBlocked()) {
            return -4;
        }
        if (!isProtocolReady()) {
            return -7;
        }
        if (isCommandBusy()) {
            return -4;
        }
        return protocol.getRegSetting(15);
    }

    /**
     * setting rf power
     * @param power output power
     * @return 0 if success, minus error code otherwise
     */
    @Override
    public int setSession2(int power) {
        LogUtil.log(3, DEBUG, TAG, "setRadioPower");

        // The valid range is 5 up to the current RFID.Power.MAX_POWER, which isConnected2 sets to
        // 24 or 30 depending on the region. The argument check runs before any guard, so an
        // out-of-range value returns -3 even when disconnected.
        if (power > RFID.Power.MAX_POWER || power < 5) {
            LogUtil.log(0, DEBUG, TAG, "Invalid power value!");
            return -3;
        }
        if (isBlocked()) {
            return -4;
        }
        if (!isProtocolReady()) {
            return -7;
        }
        if (isCommandBusy()) {
            return -4;
        }
        // The value is sent multiplied by ten, with null second and third fields and a trailing
        // "0"; for example, power 20 goes out as "200".
        return protocol.setRegSetting(15, Integer.toString(power * 10), null, null, "0");
    }

    /**
     * getting RFID module's string RFID operation mode
     * @return rf mode if success, minus error code otherwise
     */
    @Override
    public int getInventoryRound() {
        // Reads OEM setting 40, the id that setInventoryRound writes.
        LogUtil.log(3, DEBUG, TAG, "getRfMode");

        if (isBlocked()) {
            return -4;
        }
        if (!isProtocolReady()) {
            return -7;
        }
        if (isCommandBusy()) {
            return -4;
        }
        return protocol.getOemSetting(40);
    }

    /**
     * setting RFID module's string RFID operation mode
     * @param mode RFID mode (0 ~ 3)
     * @return 0 if success, minus error code otherwise
     */
    @Override
    public int setInventoryRound(int mode) {
        LogUtil.log(3, DEBUG, TAG, "setRfMode");

        // Accepts 0 to 3 inclusive; anything else returns -3 before the module is contacted.
        if (mode > 3 || mode < 0) {
            LogUtil.log(0, DEBUG, TAG, "Range: RFID.Mode.DSB_ASK_1 ~ RFID.Mode.DSB_ASK_2");
            return -3;
        }
        if (isBlocked()) {
            return -4;
        }
        if (!isProtocolReady()) {
            return -7;
        }
        if (isCommandBusy()) {
            return -4;
        }

        // The current value is read first, and the write is skipped with 0 returned when it
        // already matches. A failed read gives a negative value, which never equals a valid mode,
        // so that case falls through to the write.
        int currentMode = protocol.getOemSetting(40);
        if (currentMode == mode) {
            return 0;
        }
        return protocol.setOemSetting(40, String.valueOf(mode));
    }

    /**
     * getting dense reader mode
     * @return 1 if dense reader mode enabled, 0 if disabled, minus error code otherwise
     */
    @Override
    /* mode : 0 = drm mode disable 1 = drm mode enable */
    public int getMode() {
        // Reads OEM setting 44; setMode writes the same id with 0 or 1.
        LogUtil.log(3, DEBUG, TAG, "getDrmModeState()");
        if (isBlocked()) {
            return -4;
        }
        if (!isProtocolReady()) {
            return -7;
        }
        if (isCommandBusy()) {
            return -4;
        }
        return protocol.getOemSetting(44);
    }

    /**
     * setting dense reader mode
     * @param drmMode dense reader mode
     * @return 0 if success, minus error code otherwise
     */
    @Override
    public int setMode(int drmMode) {
        LogUtil.log(3, DEBUG, TAG, "setDrmModeState() state=" + drmMode);

        // Only 0 and 1 pass; any other value returns -3 before any module access.
        if (drmMode > 1 || drmMode < 0) {
            LogUtil.log(0, DEBUG, TAG, "Range: RFID.ON or RFID.OFF");
            return -3;
        }
        if (isBlocked()) {
            return -4;
        }
        if (!isProtocolReady()) {
            return -7;
        }
        if (isCommandBusy()) {
            return -4;
        }
        return protocol.setOemSetting(44, String.valueOf(drmMode));
    }

    /**
     * getting RFID module's singulation parameter
     * @return singulation if succes, minus error code otherwise
     */
    @Override
    public int getMaxPower() {
        // Reads register setting 22, the id that configure writes with three values.
        LogUtil.log(3, DEBUG, TAG, "getSingulation");

        if (isBlocked()) {
            return -4;
        }
        if (!isProtocolReady()) {
            return -7;
        }
        if (isCommandBusy()) {
            return -4;
        }
        return protocol.getRegSetting(22);
    }

    /**
     * getting RFID module's singulation parameter
     * @return singulation if succes, minus error code otherwise
     */
    @Override
    public int getMinPower() {
        // Reads register setting 23 with the usual three guards; no method in this class writes
        // this id.
        LogUtil.log(3, DEBUG, TAG, "getSingulation");

        if (isBlocked()) {
            return -4;
        }
        if (!isProtocolReady()) {
            return -7;
        }
        if (isCommandBusy()) {
            return -4;
        }
        return protocol.getRegSetting(23);
    }

    /**
     * getting RFID module's singulation parameter
     * @return singulation if succes, minus error code otherwise
     */
    @Override
    public int getRegionCode() {
        // Reads register setting 24 with the usual three guards; no method in this class writes
        // this id.
        LogUtil.log(3, DEBUG, TAG, "getSingulation");

        if (isBlocked()) {
            return -4;
        }
        if (!isProtocolReady()) {
            return -7;
        }
        if (isCommandBusy()) {
            return -4;
        }
        return protocol.getRegSetting(24);
    }

    /**
     * setting RFID module's singulation parameter
     * @param qStart RFID module q start value
     * @param qMin RFID module q min value
     * @param qMax RFID module q max value
     * @return 0 if success, minus error code otherwise
     */
    @Override
    public int configure(int qStart, int qMin, int qMax) {
        // Writes three values, each between 0 and 15, to register setting 22 in the order start,
        // min, max, followed by the trailing "0".
        LogUtil.log(3, DEBUG, TAG, "setSingulation");

        // A qMax of 0 is replaced by 15, so configure(4, 0, 0) is sent as 4, 0, 15.
        if (qMax == 0) {
            qMax = 15;
        }

        // After that default, the check requires 0 <= qMin <= qStart <= qMax <= 15. For example,
        // configure(5, 6, 10) fails because qStart is below qMin, and returns -3.
        if (qStart < qMin || qStart > qMax || qStart < 0 ||
                qStart > 15 || qMin > qMax || qMin > 15 ||
                qMin < 0 || qMax > 15 ||
                qMax < 0) {
            LogUtil.log(0, DEBUG, TAG, "Range: RFID.Singulation.MIN_SINGULATION ~ RFID.Singulation.MAX_SINGULATION");
            return -3;
        }
        if (isBlocked()) {
            return -4;
        }
        if (!isProtocolReady()) {
            return -7;
        }
        if (isCommandBusy()) {
            return -4;
        }
        return protocol.setRegSetting(22, String.valueOf(qStart), String.valueOf(qMin), String.valueOf(qMax), "0");
    }

    /**
     * execute resetting of some parameters to default of module
     * @return 0 if success, minus error code otherwise
     */
    @Override
    public int getLinkProfile() {
        // Calls setSettingsDefault and turns its boolean into 0 for true or -1 for false.
        LogUtil.log(3, DEBUG, TAG, "resetSettings");

        if (isBlocked()) {
            return -4;
        }
        if (!isProtocolReady()) {
            return -7;
        }
        if (isCommandBusy()) {
            return -4;
        }
        if (protocol.setSettingsDefault()) {
            return 0;
        }
        return -1;
    }

    /**
     * getting RFID module's regulatory region
     * @return regulatory region if success, minus error code otherwise
     */
    @Override
    public int getAntenna() {
        // Reads OEM region setting 41 and maps it through getCategory. The raw read is handed to
        // getCategory even when it is a negative error value.
        LogUtil.log(3, DEBUG, TAG, "getRegulatoryRegion");

        if (isBlocked()) {
            return -4;
        }
        if (!isProtocolReady()) {
            return -7;
        }
        if (isCommandBusy()) {
            return -4;
        }

        int region = protocol.getOemSetting(41);
        return protocol.getCategory(region);
    }

    /**
     * getting RFID module's current selected region
     * @return region number if success, minus error code otherwise
     */
    @Override
    public int getFilter() {
        // Returns raw OEM setting 41; isConnected2 treats any nonnegative result as a valid
        // region.
        LogUtil.log(3, DEBUG, TAG, "getRegion");

        if (isBlocked()) {
            return -4;
        }
        if (!isProtocolReady()) {
            return -7;
        }
        if (isCommandBusy()) {
            return -4;
        }
        return protocol.getOemSetting(41);
    }

    /**
     * setting RFID module's region
     * @param region RFID module region
     * @return 0 if success, minus error code otherwise
     */
    @Override
    public int setFilter(int region) {
        LogUtil.log(3, DEBUG, TAG, "setRegion");

        // Accepts 0 to 30 inclusive.
        if (region > 30 || region < 0) {
            LogUtil.log(0, DEBUG, TAG, "Range: RFID.Region.KOREA ~ RFID.Region.ALGERIA");
            return -3;
        }
        if (isBlocked()) {
            return -4;
        }
        if (!isProtocolReady()) {
            return -7;
        }
        if (isCommandBusy()) {
            return -4;
        }

        // When the module already holds this region, no write is made: messages 12 and 13 are
        // posted through the protocol and 0 is returned. Otherwise the new value is written.
        int currentRegion = protocol.getOemSetting(41);
        if (currentRegion == region) {
            protocol.postMessage(12, 0, null);
            protocol.postMessage(13, 0, null);
            return 0;
        }
        return protocol.setOemSetting(41, String.valueOf(region));
    }

    /**
     * getting RFID module's current session
     * @return session number if success, minus error code otherwise
     */
    @Override
    public int getLastError() {
        // Reads string setting 50, the id that setAccessPassword2 writes.
        LogUtil.log(3, DEBUG, TAG, "getSession");

        if (isBlocked()) {
            return -4;
        }
        if (!isProtocolReady()) {
            return -7;
        }
        String response = protocol.getSetting(50);
        if ("".equals(response)) {
            return -1;
        }
        return ByteUtil.parseInt(response);
    }

    /**
     * setting the RFID module's session
     * @param session session number
     * @return 0 if success, minus error code otherwise
     */
    @Override
    public int setAccessPassword2(int session) {
        LogUtil.log(3, DEBUG, TAG, "setSession");

        // Accepts 0 to 3. Only the blocked and link guards follow; there is no busy guard on this
        // write.
        if (session > 3 || session < 0) {
            LogUtil.log(0, DEBUG, TAG, "Range: RFID.Session.SESSION_S0 ~ RFID.Session.SESSION_S3");
            return -3;
        }
        if (isBlocked()) {
            return -4;
        }
        if (!isProtocolReady()) {
            return -7;
        }
        return protocol.setSetting(50, String.valueOf(session));
    }

    /**
     * getting toggle value
     * @return toggle value if success, minus error code otherwise
     */
    @Override
    public int getNumTags() {
        // Reads register setting 29, the id that setKillPassword2 writes.
        LogUtil.log(3, DEBUG, TAG, "getToggle");
        if (isBlocked()) {
            return -4;
        }
        if (!isProtocolReady()) {
            return -7;
        }
        if (isCommandBusy()) {
            return -4;
        }
        return protocol.getRegSetting(29);
    }

    /**
     * setting toggle value
     * @param toggle toggle state
     * @return 0 if success, minus error code otherwise
     */
    @Override
    public int  setKillPassword2(int toggle) {
        LogUtil.log(3, DEBUG, TAG, "setToggle");

        // Accepts 0 or 1. The value is written with null middle fields, like the other
        // single-value register writes.
        if (toggle > 1 || toggle < 0) {
            LogUtil.log(0, DEBUG, TAG, "Range: RFID.ON or RFID.OFF");
            return -3;
        }
        if (isBlocked()) {
            return -4;
        }
        if (!isProtocolReady()) {
            return -7;
        }
        if (isCommandBusy()) {
            return -4;
        }
        return protocol.setRegSetting(29, String.valueOf(toggle), null, null, "0");
    }

    /**
     * removing selection mask
     * @return 0 if success, minus error code otherwise
     */
    @Override
    public int getBank() {
        // Writes register setting 27 with "0" in the first and third fields and null in the
        // second, so this call changes module state rather than reading it.
        LogUtil.log(3, DEBUG, TAG, "removeSelectionMask");

        if (isBlocked()) {
            return -4;
        }
        if (!isProtocolReady()) {
            return -7;
        }
        if (isCommandBusy()) {
            return -4;
        }

        return protocol.setRegSetting(27, String.valueOf(0), null, String.valueOf(0), "0");
    }

    /**
     * setting selection mask
     * @param criterias selection criterias
     * @return 0 if success, minus error code otherwise
     */
    @Override
    public int setSelectionCriterias(SelectionCriterias criterias) {
        LogUtil.log(3, DEBUG, TAG, "setSelectionMask");

        // Accepts 1 to 8 criteria. Short-circuit evaluation rejects a null object before
        // getCriteria() is called.
        if (criterias == null ||
            criterias.getCriteria().size() < 1 ||
            criterias.getCriteria().size() > 8) {
            LogUtil.log(0, DEBUG, TAG,
                    "selectionCriteria is null or selectionCriteria's size < SelectionCriterias.CRITERIA_MIN_COUNT or" +
                    "size > SelectionCriterias.CRITERIA_MAX_COUNT");
            return -3;
        }
        if (isBlocked()) {
            return -4;
        }
        if (!isProtocolReady()) {
            return -7;
        }
        if (isCommandBusy()) {
            return -4;
        }

        // Writes id 26, while getSelectionCriterias reads id 25.
        return protocol.setRegSelSetting(26, criterias);
    }

    /**
     * getting selection mask
     * @return selection criterias if success, null otherwise
     */
    @Override
    public SelectionCriterias getSelectionCriterias() {
        // Every guard failure returns null, so a caller cannot tell a blocked module from a busy
        // or disconnected one.
        LogUtil.log(3, DEBUG, TAG, "getSelectionMask");
        if (isBlocked()) {
            return null;
        }
        if (!isProtocolReady()) {
            return null;
        }
        if (isCommandBusy()) {
            return null;
        }

        return protocol.getRegSelSetting(25);
    }

    /**
     * rebooting RFID module
     * @return 0 if success, minus error code otherwise
     */
    @Override
    public int getTxLevel() {
        // Reads register setting 28 with the usual three guards.
        LogUtil.log(3, DEBUG, TAG, "reboot()");

        if (isBlocked()) {
            return -4;
        }
        if (!isProtocolReady()) {
            return -7;
        }
        if (isCommandBusy()) {
            return -4;
        }
        return protocol.getRegSetting(28);
    }

    /**
     * getting RFID module's dwell time value
     * @return dwell time
     */
    @Override
    public int getEpcLength() {
        // Reads register setting 20, the id that setEpcLength writes.
        LogUtil.log(3, DEBUG, TAG, "getDwellTime()");

        if (isBlocked()) {
            return -4;
        }
        if (!isProtocolReady()) {
            return -7;
        }
        if (isCommandBusy()) {
            return -4;
        }
        return protocol.getRegSetting(20);
    }


    /**
     * setting RFID module's dwell time value
     * @param pc dwell time
     * @return 0 if success, minus error code otherwise
     */
    @Override
    public int setEpcLength(int pc) {
        LogUtil.log(3, DEBUG, TAG, "getDwellTime()");

        // Accepts 100 to 400 inclusive; for example, 99 and 401 both return -3.
        if (pc > 400 || pc < 100) {
            LogUtil.log(0, DEBUG, TAG, "Range = RFID.Dwell.MIN_DWELL ~ RFID.Dwell.MAX_DWELL");
            return -3;
        }
        if (isBlocked()) {
            return -4;
        }
        if (!isProtocolReady()) {
            return -7;
        }
        if (isCommandBusy()) {
            return -4;
        }

        return protocol.setRegSetting(20, String.valueOf(pc), null, null, "0");
    }

    /**
     * getting RFID module's firmware version
     * @return version if success, RfidResult.ERROR_STR otherwise
     */
    @Override
    public String getFirmwareVersion() {
        // Returns register setting 21 as a decimal string, so a negative error from getRegSetting
        // shows up as a string such as "-1". Guard failures return RfidResult.ERROR_STR instead.
        // tryConnect2 uses this method as its check that the module is alive.
        LogUtil.log(3, DEBUG, TAG, "getRFIDVersion()");

        if (isBlocked()) {
            return RfidResult.ERROR_STR;
        }
        if (!isProtocolReady()) {
            return RfidResult.ERROR_STR;
        }
        if (isCommandBusy()) {
            return RfidResult.ERROR_STR;
        }
        return Integer.toString(protocol.getRegSetting(21));
    }

    /**
     * updating RFID module's firmware
     * @param path firmware file path
     * @return 0 if success, minus error code otherwise
     */
    @Override
    public int setFirmwareName(String path) {
        LogUtil.log(3, DEBUG, TAG, "updateRFIDFirmware()");

        // Only a null path is rejected here; the path is handed to upgradeFirmware as given.
        if (path == null) {
            return -3;
        }
        if (isBlocked()) {
            return -4;
        }
        if (!isProtocolReady()) {
            return -7;
        }
        if (isCommandBusy()) {
            return -4;
        }
        return protocol.upgradeFirmware(path);
    }

    /**
     * getting inventory selection target value
     * @return inventory selection target value if success, minus error code otherwise
     */
    @Override
    public int getAccessPassword2() {
        // Reads string setting 48, the id that setMemoryBank writes.
        LogUtil.log(3, DEBUG, TAG, "getInventorySelectionTarget()");

        if (isBlocked()) {
            return -4;
        }
        if (!isProtocolReady()) {
            return -7;
        }
        String response = protocol.getSetting(48);
        if ("".equals(response)) {
            return -1;
        }
        return ByteUtil.parseInt(response);
    }

    /**
     * setting inventory selection target value
     * @param value inventory selection target value (0 ~ 2)
     * @return 0 if success, minus error code otherwise
     */
    @Override
    public int setMemoryBank(int value) {
        LogUtil.log(3, DEBUG, TAG, "setInventorySelectionTarget()");

        // Accepts 0, 1 or 2.
        if (value < 0 || value > 2) {
            LogUtil.log(0, DEBUG, TAG, "Invalid inventory selection target value.");
            return -3;
        }
        if (isBlocked()) {
            return -4;
        }
        if (!isProtocolReady()) {
            return -7;
        }
        return protocol.setSetting(48, String.valueOf(value));
    }

    /**
     * getting inventory session target value
     * @return inventory session target value if success, minus error code otherwise
     */
    @Override
    public int getKillPassword2() {
        // Reads string setting 49, the id that setWordCount writes.
        LogUtil.log(3, DEBUG, TAG, "getInventorySessionTarget()");

        if (isBlocked()) {
            return -4;
        }
        if (!isProtocolReady()) {
            return -7;
        }
        String response = protocol.getSetting(49);
        if ("".equals(response)) {
            return -1;
        }
        return ByteUtil.parseInt(response);
    }

    /**
     * setting inventory session target value
     * @param value inventory session target value (0 ~ 1)
     * @return 0 if success, minus error code otherwise
     */
    @Override
    public int setWordCount(int value) {
        LogUtil.log(3, DEBUG, TAG, "setInventorySessionTarget()");

        // Accepts 0 or 1.
        if (value < 0 || value > 1) {
            LogUtil.log(0, DEBUG, TAG, "Invalid inventory session target value.");
            return -3;
        }
        if (isBlocked()) {
            return -4;
        }
        if (!isProtocolReady()) {
            return -7;
        }
        return protocol.setSetting(49, String.valueOf(value));
    }

    /**
     * execute inventory command
     * @return 0 or positive number if success, minus error code otherwise
     */
    @Override
    public int startInventory2(boolean tid, boolean userMemory, boolean rssi) {
        // Prepares inventory with configureInventory3(userMemory, 1), then starts it with the TID
        // and RSSI flags. If preparation returns false, the start is never sent and -1 is
        // returned.
        LogUtil.log(3, DEBUG, TAG,"startInventory()");

        if (isBlocked()) {
            return -4;
        }
        if (!isProtocolReady()) {
            return -7;
        }
        if (isCommandBusy()) {
            return -4;
        }
        // userMemory fills the first argument of configureInventory3 here, the slot where the
        // tag-access methods pass their selectEnable flag.
        if (protocol.configureInventory3(userMemory, 1) == false) {
            return -1;
        }
        return protocol.startInventoryWithOptions(tid, rssi);
    }

    /**
     * execute block write command in selected tag mode
     * @param bank tag memory bank
     * @param address word pointer
     * @param description write value
     * @param password access password
     * @return 0 or positive number if success, minus error code otherwise
     */
    @Override
    public int startRead(int bank, int address, String description, String password, boolean selectEnable) {
        // Runs protocol.blockWrite after configureInventory3 with code 7. Bank and password are
        // checked by RfidUtil first, while address and description go through unchecked.
        LogUtil.log(3, DEBUG, TAG,"blockWrite()");

        if (!RfidUtil.checkBank2(bank)) {
            return -3;
        }
        if (!RfidUtil.checkPassword2(password)) {
            return -3;
        }
        if (isBlocked()) {
            return -4;
        }
        if (!isProtocolReady()) {
            return -7;
        }
        if (isCommandBusy()) {
            return -4;
        }
        // Each tag command passes its own code to configureInventory3 and proceeds only when that
        // returns true; this one uses 7 and is followed by blockWrite.
        if (protocol.configureInventory3(selectEnable, 7) == false) {
            return -1;
        }
        return protocol.blockWrite(bank, address, description, password);
    }

    /**
     * execute block permalock command in selected tag mode
     * @param bank tag memory bank
     * @param ptr word pointer
     * @param password access password
     * @return 0 or positive number if success, minus error code otherwise
     */
    @Override
    public int startWrite(int bank, int ptr, int mask, int action, String data, String password, boolean selectEnable) {
        // Uses code 9, then blockPermaLock with bank, pointer, mask, action, data and password;
        // only bank and password are validated in this method.
        LogUtil.log(3, DEBUG, TAG, "blockPermalock()");

        if (!RfidUtil.checkBank2(bank)) {
            return -3;
        }
        if (!RfidUtil.checkPassword2(password)) {
            return -3;
        }
        if (isBlocked()) {
            return -4;
        }
        if (!isProtocolReady()) {
            return -7;
        }
        if (isCommandBusy()) {
            return -4;
        }
        if (protocol.configureInventory3(selectEnable, 9) == false) {
            return -1;
        }
        return protocol.blockPermaLock(bank, ptr, mask, action, data, password);
    }

    /**
     * execute block erase command in selected tag mode
     * @param bank tag memory bank
     * @param ptr word pointer
     * @param wordCount word count
     * @param password access password
     * @return 0 or positive number if success, minus error code otherwise
     */
    @Override
    public int startLock(int bank, int ptr, int wordCount, String password, boolean selectEnable) {
        // Uses code 8, then blockErase of wordCount words starting at ptr in the given bank.
        LogUtil.log(3, DEBUG, TAG, "blockErase()");

        if (!RfidUtil.checkBank2(bank)) {
            return -3;
        }
        if (!RfidUtil.checkPassword2(password)) {
            return -3;
        }
        if (isBlocked()) {
            return -4;
        }
        if (!isProtocolReady()) {
            return -7;
        }
        if (isCommandBusy()) {
            return -4;
        }
        if (protocol.configureInventory3(selectEnable, 8) == false) {
            return -1;
        }
        return protocol.blockErase(bank, ptr, wordCount, password);
    }

    /**
     * execute kill tag command in selected tag mode
     * @param killPassword kill access password
     * @param password access password
     * @return 0 or positive number if success, minus error code otherwise
     */
    @Override
    public int startKill(String killPassword, String password, boolean selectEnable) {
        // Validates both passwords, then uses code 5 followed by kill. When configure fails, it
        // logs a hint to set a selection before returning -1.
        LogUtil.log(3, DEBUG, TAG, "kill()");

        if (!RfidUtil.checkPassword2(killPassword)) {
            return -3;
        }
        if (!RfidUtil.checkPassword2(password)) {
            return -3;
        }
        if (isBlocked()) {
            return -4;
        }
        if (!isProtocolReady()) {
            return -7;
        }
        if (isCommandBusy()) {
            return -4;
        }

        if (protocol.configureInventory3(selectEnable, 5) == false) {
            LogUtil.log(0, DEBUG, TAG,"Please, Set selection");
            return -1;
        }
        return protocol.kill(killPassword, password);
    }

    /**
     * execute lock tag command in selected tag mode
     * @param mask lock target mask
     * @param action lock action mask
     * @param password access password
     * @return 0 or positive number if success, minus error code otherwise
     */
    @Override
    public int startSelect(String mask, String action, String password, boolean selectEnable) {
        // Runs lock after code 6. Mask and action must each be non-null and exactly four
        // characters long; for example, "0011" passes, while "011" or null returns -3.
        LogUtil.log(3, DEBUG, TAG, "lock()");

        if (mask == null || mask.length() != 4) {
            LogUtil.log(0, DEBUG, TAG, "Mask error. Correct length = RFID.LOCK_MASK_LENGTH");
            return -3;
        }
        if (action == null || action.length() != 4) {
            LogUtil.log(0, DEBUG, TAG, "Action error. Correct length = RFID.LOCK_ACTION_LENGTH");
            return -3;
        }
        if (!RfidUtil.checkPassword2(password)) {
            return -3;
        }
        if (isBlocked()) {
            return -4;
        }
        if (!isProtocolReady()) {
            return -7;
        }
        if (isCommandBusy()) {
            return -4;
        }
        if (protocol.configureInventory3(selectEnable, 6) == false) {
            return -1;
        }
        return protocol.lock(mask, action, password);
    }

    /**
     * execute read tag command in selected tag mode
     * @param bank tag memory bank
     * @param ptr word pointer
     * @param wordCount word count
     * @param password access password
     * @return 0 or positive number if success, minus error code otherwise
     */
    @Override
    public int stopRead(int bank, int ptr, int wordCount, String password, boolean selectEnable) {
        // Uses code 3, then read of wordCount words starting at ptr in the given bank.
        LogUtil.log(3, DEBUG, TAG,"read()");

        if (!RfidUtil.checkBank2(bank)) {
            return -3;
        }
        if (!RfidUtil.checkPassword2(password)) {
            return -3;
        }
        if (isBlocked()) {
            return -4;
        }
        if (!isProtocolReady()) {
            return -7;
        }
        if (isCommandBusy()) {
            return -4;
        }
        if (!protocol.configureInventory3(selectEnable, 3)) {
            return -1;
        }
        return protocol.read(bank, ptr, wordCount, password);
    }

    /**
     * execute write tag command in selected tag mode
     * @param bank tag memory bank
     * @param ptr word pointer
     * @param data write value
     * @param password access password
     * @return 0 or positive number if success, minus error code otherwise
     */
    @Override
    public int stopWrite(int bank, int ptr, String data, String password, boolean selectEnable) {
        // Uses code 4, then write; the same code 4 is also passed as write's last argument.
        LogUtil.log(3, DEBUG, TAG, "write()");

        if (!RfidUtil.checkBank2(bank)) {
            return -3;
        }
        if (!RfidUtil.checkPassword2(password)) {
            return -3;
        }
        if (isBlocked()) {
            return -4;
        }
        if (!isProtocolReady()) {
            return -7;
        }
        if (isCommandBusy()) {
            return -4;
        }
        if (protocol.configureInventory3(selectEnable, 4) == false) {
            return -1;
        }
        return protocol.write(bank, ptr, data, password, 4);
    }

    /**
     * writing access password of the tag in selected tag mode
     * @param killPassword new access password
     * @param password access password
     * @return 0 or positive number if success, minus error code otherwise
     */
    @Override
    public int stopKill(String killPassword, String password, boolean selectEnable) {
        // Writes the new value to bank 0 at word 2 through write, with code 10 used both for
        // configureInventory3 and as write's last argument. Only the current password goes through
        // checkPassword2.
        LogUtil.log(3, DEBUG, TAG, "writeAccessPassword()");

        if (!RfidUtil.checkPassword2(password)) {
            return -3;
        }
        if (isBlocked()) {
            return -4;
        }
        if (!isProtocolReady()) {
            return -7;
        }
        if (isCommandBusy()) {
            return -4;
        }
        if (protocol.configureInventory3(selectEnable, 10) == false) {
            return -1;
        }
        return protocol.write(0, 2, killPassword, password,
                10);
    }

    /**
     * writing kill password of the tag in selected tag mode
     * @param lockPassword new kill password
     * @param password access password
     * @return 0 or positive number if success, minus error code otherwise
     */
    @Override
    public int stopLock(String lockPassword, String password, boolean selectEnable) {
        // Same sequence as stopKill, but at bank 0 word 0 with code 11 in both places.
        LogUtil.log(3, DEBUG, TAG, "writeKillPassword()");

        if (!RfidUtil.checkPassword2(password)) {
            return -3;
        }
        if (isBlocked()) {
            return -4;
        }
        if (!isProtocolReady()) {
            return -7;
        }
        if (isCommandBusy()) {
            return -4;
        }
        if (protocol.configureInventory3(selectEnable, 11) == false) {
            return -1;
        }
        return protocol.write(0, 0, lockPassword, password,
                11);
    }

    /**
     * getting baudrate
     * @return baudrate if success, minus error code otherwise
     */
    @Override
    public int getTimeout() {
        // Reads OEM setting 42, the id that setTimeout writes.
        LogUtil.log(3, DEBUG, TAG, "getBaudrate()");
        if (isBlocked()) {
            return -4;
        }
        if (!isProtocolReady()) {
            return -7;
        }
        if (isCommandBusy()) {
            return -4;
        }
        return protocol.getOemSetting(42);
    }

    /**
     * setting baudrate
     * @param timeout baudrate, one of the supported baudrates
     * @return 0 if success, minus error code otherwise
     */
    @Override
    public int setTimeout(int timeout) {
        LogUtil.log(3, DEBUG, TAG,"setBaudrate()");

        // The value must appear in the configured supported list, the same list tryConnect2
        // probes. A null list rejects every value, so setTimeout(115200) returns -3 when no list
        // is configured.
        int[] baudrateList = ConfigUtil.getRfidSerialPortSupportedBaudrateList();

        boolean isValid = false;
        if (baudrateList != null) {
            for(int validCandidate : baudrateList) {
                if (validCandidate == timeout) {
                    isValid = true;
                    break;
                }
            }
        }

        if (!isValid) {
            return -3;
        }

        if (isBlocked()) {
            return -4;
        }
        if (!isProtocolReady()) {
            return -7;
        }
        if (isCommandBusy()) {
            return -4;
        }

        return protocol.setOemSetting(42, String.valueOf(timeout));
    }

    /**
     * getting channel information
     * @return channel information if success, null otherwise
     */
    @Override
    public ChannelInfo[] getChannels() {
        // Returns the table from readChannelTable, or null on any guard failure; isConnected2
        // indexes the result directly.
        LogUtil.log(3, DEBUG, TAG, "getChanneInfo()");

        if (isBlocked()) {
            return null;
        }
        if (!isProtocolReady()) {
            return null;
        }
        if (isCommandBusy()) {
            return null;
        }
        return protocol.readChannelTable();
    }

    /**
     * setting channel information
     * @param config channel information
     * @return 0 if success, minus error code otherwise
     */
    @Override
    public int setChannels(ChannelInfo[] config) {
        LogUtil.log(3, DEBUG, TAG, "setChannelInfo()");

        // A null table returns -1 here, not the -3 used for other bad arguments.
        if (config == null) {
            return -1;
        }
        if (isBlocked()) {
            return -4;
        }
        if (!isProtocolReady()) {
            return -7;
        }
        if (isCommandBusy()) {
            return -4;
        }
        return protocol.writeChannelTable(config);
    }

    /**
     * getting hopping state
     * @return hopping state if success, minus error code otherwise
     */
    @Override
    public int getAutoMode() {
        // Only the link guard applies. It reads string setting 30 and parses it, while setAutoMode
        // writes id 30 through setRegSetting.
        LogUtil.log(3, DEBUG, TAG, "getHoppingState()");
        if (!isProtocolReady()) {
            return -7;
        }
        String response = protocol.getSetting(30);
        if ("".equals(response)) {
            return -1;
        }
        return ByteUtil.parseInt(response);
    }

    /**
     * setting hopping state
     * @param autoMode hopping state
     * @return 0 if success, minus error code otherwise
     */
    @Override
    public int setAutoMode(int autoMode) {
        LogUtil.log(3, DEBUG, TAG, "setHoppingState()");

        // Accepts 0 or 1, then checks link and busy; there is no blocked guard here.
        if (autoMode > 1 || autoMode < 0) {
            LogUtil.log(0, DEBUG, TAG, "toggle range = ON or OFF");
            return -3;
        }
        if (!isProtocolReady()) {
            return -7;
        }
        if (isCommandBusy()) {
            return -4;
        }
        return protocol.setRegSetting(30, String.valueOf(autoMode), null, null, "0");
    }

    /**
     * getting hopping channel
     * @return hopping channel if success, minus error code otherwise
     */
    @Override
    public int getSensitivity() {
        // Reads string setting 31 with the link guard only; setSensitivity writes register setting
        // 31.
        LogUtil.log(3, DEBUG, TAG, "getHoppingChannel()");

        if (!isProtocolReady()) {
            return -7;
        }
        String response = protocol.getSetting(31);
        if ("".equals(response)) {
            return -1;
        }
        return ByteUtil.parseInt(response);
    }

    /**
     * setting hopping channel
     * @param sensitivity hopping channel (0 ~ 49)
     * @return 0 if success, minus error code otherwise
     */
    @Override
    public int setSensitivity(int sensitivity) {
        LogUtil.log(3, DEBUG, TAG, "setHoppingChannel()");

        // Accepts 0 to 49 inclusive; 50 returns -3.
        if (sensitivity > 49 || sensitivity < 0) {
            LogUtil.log(0, DEBUG, TAG,"HoppingChannel range = 0 ~ 49");
            return -3;
        }
        if (!isProtocolReady()) {
            return -7;
        }
        if (isCommandBusy()) {
            return -4;
        }
        return protocol.setRegSetting(31, String.valueOf(sensitivity), null, null, "0");
    }

    /**
     * starting carrier wave
     * @return 0 if success, minus error code otherwise
     */
    @Override
    public int getStartupMode() {
        // Calls configureInventory2 after the link and busy checks and reports 0 whatever that
        // call does; there is no blocked guard.
        LogUtil.log(3, DEBUG, TAG, "startCarrierWave()");

        if (!isProtocolReady()) {
            return -7;
        }
        if (isCommandBusy()) {
            return -4;
        }
        protocol.configureInventory2();
        return 0;
    }

    /**
     * stopping carrier wave
     * @return 0 if success, minus error code otherwise
     */
    @Override
    public int getShutdownMode() {
        // Refuses with -1 while the protocol state is exactly 32768; for any other state,
        // including other busy states, it calls stopInventory and returns 0.
        LogUtil.log(3, DEBUG, TAG, "stopCarrierWave()");

        if (!isProtocolReady()) {
            return -7;
        }
        if (protocol.getState() == 32768) {
            return -1;
        }

        protocol.stopInventory();
        return 0;
    }

    /**
     * getting access password
     * @return string password if success, RfidResult.ERROR_STR otherwise
     */
    @Override
    public String getReaderName() {
        // Returns string setting 45 as-is, or ERROR_STR when there is no link or the reply is
        // empty; only the link guard applies.
        LogUtil.log(3, DEBUG, TAG, "getAccessPassword()");

        if (!isProtocolReady()) {
            return RfidResult.ERROR_STR;
        }
        String response = protocol.getSetting(45);
        if ("".equals(response)) {
            return RfidResult.ERROR_STR;
        }
        return response;
    }

    /**
     * setting access password
     * @param password rfid password
     * @return 0 if success, minus error code otherwise
     */
    @Override
    public int setReaderName(String password) {
        // Passes the string to setting 45 without any format or null check in this method.
        LogUtil.log(3, DEBUG, TAG,"setAccessPassword()");

        if (!isProtocolReady()) {
            return -7;
        }
        return protocol.setSetting(45, password);
    }

    /**
     * getting kill password
     * @return kill password if success, RfidResult.ERROR_STR otherwise
     */
    @Override
    public String getSerialNumber() {
        // Same read as getReaderName, on setting 46.
        LogUtil.log(3, DEBUG, TAG,"getKillPassword()");

        if (!isProtocolReady()) {
            return RfidResult.ERROR_STR;
        }
        String response = protocol.getSetting(46);
        if ("".equals(response)) {
            return RfidResult.ERROR_STR;
        }
        return response;
    }

    /**
     * setting kill password
     * @param serial kill password
     * @return 0 if success, minus error code otherwise
     */
    @Override
    public int setSerialNumber(String serial) {
        // Writes setting 46 after the link check only.
        LogUtil.log(3, DEBUG, TAG, "setKillPassword()");

        if (!isProtocolReady()) {
            return -7;
        }
        return protocol.setSetting(46, serial);
    }

        /*
         *
         * Get&Set Impinj protocol
         *
         */

    @Override
    public ProtocolScheduler getProtocolScheduler() {
        // Object-returning getter: null on any guard failure, otherwise whatever
        // getProtocolScheduler returns from the protocol.
        LogUtil.log(3, DEBUG, TAG, "getProtocolSchedulerConfiguration()");
        if (isBlocked()) {
            return null;
        }
        if (!isProtocolReady()) {
            return null;
        }
        if (isCommandBusy()) {
            return null;
        }
        return protocol.getProtocolScheduler();
    }

    @Override
    public int getTxOnTimeValue() {
        // This getter and the setters and getters below each forward to one protocol call after
        // the three guards, with no range checks here; it pairs with setTxOnTime.
        LogUtil.log(3, DEBUG, TAG, "getTxOnTime()");

        if (isBlocked()) {
            return -4;
        }
        if (!isProtocolReady()) {
            return -7;
        }
        if (isCommandBusy()) {
            return -4;
        }
        return protocol.getTxOnTime();
    }

    @Override
    public int setTxOnTime(int on) {
        LogUtil.log(3, DEBUG, TAG, "setTxOnTime()");

        if (isBlocked()) {
            return -4;
        }
        if (!isProtocolReady()) {
            return -7;
        }
        if (isCommandBusy()) {
            return -4;
        }
        return protocol.setTxOnTime(on);
    }

    @Override
    public int getDwellTime2() {
        // Forwards to getTxOffTime; setDwellTime below writes the matching setTxOffTime.
        LogUtil.log(3, DEBUG, TAG, "getTxOffTime()");

        if (isBlocked()) {
            return -4;
        }
        if (!isProtocolReady()) {
            return -7;
        }
        if (isCommandBusy()) {
            return -4;
        }
        return protocol.getTxOffTime();
    }

    @Override
    public int setDwellTime(int off) {
        LogUtil.log(3, DEBUG, TAG, "setTxOffTime()");

        if (isBlocked()) {
            return -4;
        }
        if (!isProtocolReady()) {
            return -7;
        }
        if (isCommandBusy()) {
            return -4;
        }
        return protocol.setTxOffTime(off);
    }

    @Override
    public int getHopTime() {
        // Forwards to getTxOnOverheadTime; setHopTime below writes the matching value.
        LogUtil.log(3, DEBUG, TAG, "getTxOnOverheadTime()");

        if (isBlocked()) {
            return -4;
        }
        if (!isProtocolReady()) {
            return -7;
        }
        if (isCommandBusy()) {
            return -4;
        }
        return protocol.getTxOnOverheadTime();
    }

    @Override
    public int setHopTime(int txOnOverheadTime) {
        LogUtil.log(3, DEBUG, TAG, "setTxOnOverheadTime()");

        if (isBlocked()) {
            return -4;
        }
        if (!isProtocolReady()) {
            return -7;
        }
        if (isCommandBusy()) {
            return -4;
        }
        return protocol.setTxOnOverheadTime(txOnOverheadTime);
    }

    @Override
    public int getBeep() {
        // Forwards to getTxOffOverheadTime; setBeep below writes the matching value.
        LogUtil.log(3, DEBUG, TAG, "getTxOffOverheadTime()");

        if (isBlocked()) {
            return -4;
        }
        if (!isProtocolReady()) {
            return -7;
        }
        if (isCommandBusy()) {
            return -4;
        }
        return protocol.getTxOffOverheadTime();
    }

    @Override
    public int setBeep(int txOffOverheadTime) {
        LogUtil.log(3, DEBUG, TAG, "setTxOffOverheadTime()");

        if (isBlocked()) {
            return -4;
        }
        if (!isProtocolReady()) {
            return -7;
        }
        if (isCommandBusy()) {
            return -4;
        }
        return protocol.setTxOffOverheadTime(txOffOverheadTime);
    }

    @Override
    public int getVolume() {
        // Forwards to getAdjustCarrierTime; setVolume below writes the matching value.
        LogUtil.log(3, DEBUG, TAG, "getAdjustCarrierTime()");

        if (isBlocked()) {
            return -4;
        }
        if (!isProtocolReady()) {
            return -7;
        }
        if (isCommandBusy()) {
            return -4;
        }
        return protocol.getAdjustCarrierTime();
    }

    @Override
    public int setVolume(int adjustCarrierTime) {
        LogUtil.log(3, DEBUG, TAG, "setAdjustCarrierTime()");

        if (isBlocked()) {
            return -4;
        }
        if (!isProtocolReady()) {
            return -7;
        }
        if (isCommandBusy()) {
            return -4;
        }
        return protocol.setAdjustCarrierTime(adjustCarrierTime);
    }

    @Override
    public int getBatteryLevel() {
        // Forwards to getLbtFallbackTime; setBatteryThreshold below writes the matching value.
        LogUtil.log(3, DEBUG, TAG, "getLbtFallbackTime()");

        if (isBlocked()) {
            return -4;
        }
        if (!isProtocolReady()) {
            return -7;
        }
        if (isCommandBusy()) {
            return -4;
        }
        return protocol.getLbtFallbackTime();
    }

    @Override
    public int setBatteryThreshold(int lbtFallbackTime) {
        LogUtil.log(3, DEBUG, TAG, "setLbtFallbackTime()");

        if (isBlocked()) {
            return -4;
        }
        if (!isProtocolReady()) {
            return -7;
        }
        if (isCommandBusy()) {
            return -4;
        }
        return protocol.setLbtFallbackTime(lbtFallbackTime);
    }

    @Override
    public int getTemperature() {
        // Forwards to getInventoryCount; setSleepTime below writes the matching value.
        LogUtil.log(3, DEBUG, TAG, "getInventoryCount()");

        if (isBlocked()) {
            return -4;
        }
        if (!isProtocolReady()) {
            return -7;
        }
        if (isCommandBusy()) {
            return -4;
        }
        return protocol.getInventoryCount();
    }

    @Override
    public int setSleepTime(int inventoryCount) {
        LogUtil.log(3, DEBUG, TAG, "setInventoryCount()");

        if (isBlocked()) {
            return -4;
        }
        if (!isProtocolReady()) {
            return -7;
        }
        if (isCommandBusy()) {
            return -4;
        }
        return protocol.setInventoryCount(inventoryCount);
    }

    @Override
    public LbtConfiguration getLbtConfiguration2() {
        // Returns getLbtInfo from the protocol, or null when any guard fails.
        LogUtil.log(3, DEBUG, TAG, "getLbtConfiguration()");

        if (isBlocked()) {
            return null;
        }
        if (!isProtocolReady()) {
            return null;
        }
        if (isCommandBusy()) {
            return null;
        }
        return protocol.getLbtInfo();
    }

    @Override
    public int setLbtConfiguration2(LbtConfiguration config) {
        LogUtil.log(3, DEBUG, TAG, "setLbtConfiguration()");

        // A null configuration returns -1 before any guard is checked.
        if (config == null) {
            return -1;
        }
        if (isBlocked()) {
            return -4;
        }
        if (!isProtocolReady()) {
            return -7;
        }
        if (isCommandBusy()) {
            return -4;
        }
        return protocol.setLbtInfo(config);
    }

    @Override
    public int getAntennaPower() {
        // Reads string setting 53 with the link guard only.
        LogUtil.log(3, DEBUG, TAG, "getSelectionMaskState()");
        if (!isProtocolReady()) {
            return -7;
        }
        String response = protocol.getSetting(53);
        if ("".equals(response)) {
            return -1;
        }
        return ByteUtil.parseInt(response);
    }

    @Override
    public int setAntennaPower(int selection) {
        LogUtil.log(3, DEBUG, TAG, "setSelectionMaskState()");

        // Accepts 0 or 1, then checks link and busy but not blocked.
        if (selection > 1 || selection < 0) {
            LogUtil.log(0, DEBUG, TAG, "selection range = ON or OFF");
            return -3;
        }
        if (!isProtocolReady()) {
            return -7;
        }
        if (isCommandBusy()) {
            return -4;
        }
        return protocol.setSetting(53, String.valueOf(selection));
    }

    @Override
    public EpcMatch getEpcMatch2() {
        LogUtil.log(3, DEBUG, TAG, "getEpcMatch()");
        if (isBlocked()) {
            return null;
        }
        if (!isProtocolReady()) {
            return null;
        }
        if (isCommandBusy()) {
            return null;
        }
        return protocol.getEpcMatch();
    }

    @Override
    public int setEpcMatch2(EpcMatch epcMatch) {
        LogUtil.log(3, DEBUG, TAG, "setEpcMatch()");
        if (isBlocked()) {
            return -4;
        }
        if (!isProtocolReady()) {
            return -7;
        }
        if (isCommandBusy()) {
            return -4;
        }

        // A null match clears the stored match instead of being rejected, so setEpcMatch2(null) is
        // how a match is removed.
        if (epcMatch != null) {
            return protocol.setEpcMatch(epcMatch);
        }
        return protocol.clearEpcMatch();
    }

        /*
         *
         * Rfmicron
         *
         */

    @Override
    public int setFilterEnabled(boolean enable) {
        LogUtil.log(3, DEBUG, TAG, "Rfmicron_enableContinuousCarrier() enabled=" + enable);

        if (isBlocked()) {
            return -4;
        }
        if (!isProtocolReady()) {
            return -7;
        }
        if (isCommandBusy()) {
            return -4;
        }
        // Passes the flag to setContinuousCarrier after the three guards.
        return protocol.setContinuousCarrier(enable);
    }

        /*
         *
         * Fujitsu
         *
         */

    @Override
    public int changeWordLock(int pageWordPtr, String mask, String password, boolean selectEnable) {
        // The methods from here through areaWriteLockWithoutPassword share one pattern: the three
        // guards, configureInventory3 with a code from 200 to 208, then a single protocol call.
        // Their arguments are not validated in this class. This one uses code 200.
        LogUtil.log(3, DEBUG, TAG, "Fujitsu_changeWordLock() " +
                "wordPtr=" + pageWordPtr + ", payload=" + mask + ", password=" + password
                + ", enableSelection=" + selectEnable);

        if (isBlocked()) {
            return -4;
        }
        if (!isProtocolReady()) {
            return -7;
        }
        if (isCommandBusy()) {
            return -4;
        }

        if (protocol.configureInventory3(selectEnable, 200) == false) {
            return -1;
        }
        return protocol.changeWordLock(pageWordPtr, mask, password);
    }

    @Override
    public int changeBlockLock(int pageBlockPtr, String mask, String action, String password, boolean selectEnable) {
        LogUtil.log(3, DEBUG, TAG, "Fujitsu_changeBlockLock() " +
                "blockGroupPtr=" + pageBlockPtr + ", mask=" + mask + ", action=" + action
                + ", password=" + password + ", enableSelection=" + selectEnable);

        if (isBlocked()) {
            return -4;
        }
        if (!isProtocolReady()) {
            return -7;
        }
        if (isCommandBusy()) {
            return -4;
        }

        // Code 201, then changeBlockLock with pointer, mask, action and password.
        if (protocol.configureInventory3(selectEnable, 201) == false) {
            return -1;
        }
        return protocol.changeBlockLock(pageBlockPtr, mask, action, password);
    }

    @Override
    public int readBlockLock(int pageWordPtr, boolean selectEnable) {
        LogUtil.log(3, DEBUG, TAG, "Fujitsu_readBlockLock() " +
                "blockGroupPtr=" + pageWordPtr + ", enableSelection=" + selectEnable);

        if (isBlocked()) {
            return -4;
        }
        if (!isProtocolReady()) {
            return -7;
        }
        if (isCommandBusy()) {
            return -4;
        }

        // Code 202, then readBlockLock at the given pointer.
        if (protocol.configureInventory3(selectEnable, 202) == false) {
            return -1;
        }
        return protocol.readBlockLock(pageWordPtr);
    }

    @Override
    public int changeAreaPassword(int pageBlockPtr, String length, String password, boolean selectEnable) {
        LogUtil.log(3, DEBUG, TAG, "Fujitsu_changeAreaOrBlockGroupPassword() " +
                "blockGroupPtr=" + pageBlockPtr + ", newPassword=" + length + ", password=" + password
                + ", enableSelection=" + selectEnable);

        if (isBlocked()) {
            return -4;
        }
        if (!isProtocolReady()) {
            return -7;
        }
        if (isCommandBusy()) {
            return -4;
        }

        if (protocol.configureInventory3(selectEnable, 203) == false) {
            return -1;
        }
        // The length argument is logged as newPassword and passed second to
        // changeAreaGroupPassword; this follows code 203.
        return protocol.changeAreaGroupPassword(pageBlockPtr, length, password);
    }

    @Override
    public int burstWrite(int address, int length, String data, boolean selectEnable) {
        LogUtil.log(3, DEBUG, TAG, "Fujitsu_burstWrite() " +
                "bank=" + address + ", wordPtr=" + length + ", data=" + data + ", enableSelection=" + selectEnable);

        if (isBlocked()) {
            return -4;
        }
        if (!isProtocolReady()) {
            return -7;
        }
        if (isCommandBusy()) {
            return -4;
        }

        // Code 204, then burstWrite with the two ints and the data string in the order received.
        if (protocol.configureInventory3(selectEnable, 204) == false) {
            return -1;
        }
        return protocol.burstWrite(address, length, data);
    }

    @Override
    public int burstErase(int address, int length, int count, boolean selectEnable) {
        LogUtil.log(3, DEBUG, TAG, "Fujitsu_burstErase() " +
                "bank=" + address + ", wordPtr=" + length + ", count=" + count + ", enableSelection=" + selectEnable);

        if (isBlocked()) {
            return -4;
        }
        if (!isProtocolReady()) {
            return -7;
        }
        if (isCommandBusy()) {
            return -4;
        }

        // Code 205, then indyFujitsuBurstErase.
        if (protocol.configureInventory3(selectEnable, 205) == false) {
            return -1;
        }
        return protocol.indyFujitsuBurstErase(address, length, count);
    }

    @Override
    public int areaReadLock(int areaGroupPtr, String mask, String action, String password, boolean selectEnable) {
        LogUtil.log(3, DEBUG, TAG, "Fujitsu_areaReadLock() " +
                "areaGroupPtr=" + areaGroupPtr + ", mask=" + mask + ", action=" + action + ", password=" + password
                + ", enableSelection=" + selectEnable);

        if (isBlocked()) {
            return -4;
        }
        if (!isProtocolReady()) {
            return -7;
        }
        if (isCommandBusy()) {
            return -4;
        }

        // Code 206, then indyFujitsuAreaReadLock.
        if (protocol.configureInventory3(selectEnable, 206) == false) {
            return -1;
        }
        return protocol.indyFujitsuAreaReadLock(areaGroupPtr, mask, action, password);
    }

    @Override
    public int areaWriteLock(int areaGroupPtr, String mask, String action, String password, boolean selectEnable) {
        LogUtil.log(3, DEBUG, TAG, "Fujitsu_areaWriteLock() " +
                "areaGroupPtr=" + areaGroupPtr + ", mask=" + mask + ", action=" + action + ", password=" + password
                + ", enableSelection=" + selectEnable);

        if (isBlocked()) {
            return -4;
        }
        if (!isProtocolReady()) {
            return -7;
        }
        if (isCommandBusy()) {
            return -4;
        }
        // Code 207, then indyFujitsuAreaWriteLock.
        if (protocol.configureInventory3(selectEnable, 207) == false) {
            return -1;
        }
        return protocol.indyFujitsuAreaWriteLock(areaGroupPtr, mask, action, password);
    }

    @Override
    public int areaWriteLockWithoutPassword(int areaGroupPtr, String action, boolean selectEnable) {
        LogUtil.log(3, DEBUG, TAG, "Fujitsu_areaWriteLockWithoutPassword() " +
                "areaGroupPtr=" + areaGroupPtr + ", action=" + action + ", enableSelection=" + selectEnable);

        if (isBlocked()) {
            return -4;
        }
        if (!isProtocolReady()) {
            return -7;
        }
        if (isCommandBusy()) {
            return -4;
        }
        // Code 208, then indyFujitsuAreaWriteLockWithoutPassword, which takes no password.
        if (protocol.configureInventory3(selectEnable, 208) == false) {
            return -1;
        }
        return protocol.indyFujitsuAreaWriteLockWithoutPassword(areaGroupPtr, action);
    }

        /*
         *
         * Longjing
         *
         */

    @Override
    public int ledTagSelect(int period, boolean selectEnable) {
        LogUtil.log(3, DEBUG, TAG, "Longjing_ledTagSelect() period=" + period + ", enableSelection=" + selectEnable);

        // period must be between 1 and 50 inclusive; code 300 then prepares the ledTagSelect
        // command.
        if (period < 1 ||
                period > 50) {
            LogUtil.log(0, DEBUG, TAG,
                    "Range: RFID.LedTriggerPeriod.MIN_PERIOD(1) or RFID.LedTriggerPeriod.MAX_PERIOD(50)");
            return -3;
        }
        if (isBlocked()) {
            return -4;
        }
        if (!isProtocolReady()) {
            return -7;
        }
        if (isCommandBusy()) {
            return -4;
        }
        if (protocol.configureInventory3(selectEnable, 300) == false) {
            return -1;
        }
        return protocol.ledTagSelect(period);
    }

    @Override
    public int getRssi() {
        LogUtil.log(3, DEBUG, TAG, "getInventoryRssiReportState()");

        if (isBlocked()) {
            return -4;
        }
        if (!isProtocolReady()) {
            return -7;
        }
        // Reads string setting 47. Unlike the earlier string getters, a null reply is also treated
        // as -1 here.
        String response = protocol.getSetting(47);

        if ( response != null && !"".equals(response)) {
            return ByteUtil.parseInt(response);
        }
        return -1;
    }

    @Override
    public int setRssiThreshold(int state) {
        LogUtil.log(3, DEBUG, TAG, "setInventoryRssiReportState() state=" + state);

        if (state > 1 || state < 0) {
            LogUtil.log(0, DEBUG, TAG, "Range: RFID.ON or RFID.OFF");
            return -3;
        }
        if (isBlocked()) {
            return -4;
        }
        if (!isProtocolReady()) {
            return -7;
        }
        // Accepts 0 or 1 and applies the blocked and link guards only, with no busy guard; the
        // same holds for the setters on 54 to 57 below.
        return protocol.setSetting(47, String.valueOf(state));
    }

    @Override
    public int getPhase() {
        LogUtil.log(3, DEBUG, TAG, "getInventoryPhaseReportState()");

        if (isBlocked()) {
            return -4;
        }
        if (!isProtocolReady()) {
            return -7;
        }
        // Same null-tolerant read on string setting 54, which setPhase writes.
        String response = protocol.getSetting(54);
        if ( response != null && !"".equals(response)) {
            return ByteUtil.parseInt(response);
        }
        return -1;
    }

    @Override
    public int setPhase(int state) {
        LogUtil.log(3, DEBUG, TAG, "setInventoryPhaseReportState() state=" + state);

        if (state > 1 || state < 0) {
            LogUtil.log(0, DEBUG, TAG, "Range: RFID.ON or RFID.OFF");
            return -3;
        }
        if (isBlocked()) {
            return -4;
        }
        if (!isProtocolReady()) {
            return -7;
        }
        return protocol.setSetting(54, String.valueOf(state));
    }

    @Override
    public int getFrequencyHop() {
        LogUtil.log(3, DEBUG, TAG, "getInventoryFastIdReportState()");

        if (isBlocked()) {
            return -4;
        }
        if (!isProtocolReady()) {
            return -7;
        }
        // Same null-tolerant read on string setting 55, which setFrequencyHop writes.
        String response = protocol.getSetting(55);
        if ( response != null && !"".equals(response)) {
            return ByteUtil.parseInt(response);
        }
        return -1;
    }

    @Override
    public int setFrequencyHop(int state) {
        LogUtil.log(3, DEBUG, TAG, "setInventoryFastIdReportState() state=" + state);

        if (state > 1 || state < 0) {
            LogUtil.log(0, DEBUG, TAG, "Range: RFID.ON or RFID.OFF");
            return -3;
        }
        if (isBlocked()) {
            return -4;
        }
        if (!isProtocolReady()) {
            return -7;
        }
        return protocol.setSetting(55, String.valueOf(state));
    }

    @Override
    public int getRetryCount() {
        LogUtil.log(3, DEBUG, TAG, "getInventoryChannelReportState()");

        if (isBlocked()) {
            return -4;
        }
        if (!isProtocolReady()) {
            return -7;
        }
        // Same null-tolerant read on string setting 56, which setRetryCount writes.
        String response = protocol.getSetting(56);
        if ( response != null && !"".equals(response)) {
            return ByteUtil.parseInt(response);
        }
        return -1;
    }

    @Override
    public int setRetryCount(int state) {
        LogUtil.log(3, DEBUG, TAG, "setInventoryChannelReportState() state=" + state);

        if (state > 1 || state < 0) {
            LogUtil.log(0, DEBUG, TAG, "Range: RFID.ON or RFID.OFF");
            return -3;
        }
        if (isBlocked()) {
            return -4;
        }
        if (!isProtocolReady()) {
            return -7;
        }
        return protocol.setSetting(56, String.valueOf(state));
    }

    @Override
    public int getTagFocus() {
        LogUtil.log(3, DEBUG, TAG, "getInventoryEpcFilterState()");

        if (isBlocked()) {
            return -4;
        }
        if (!isProtocolReady()) {
            return -7;
        }
        // Same null-tolerant read on string setting 57, which setTagFocus writes.
        String response = protocol.getSetting(57);
        if ( response != null && !"".equals(response)) {
            return ByteUtil.parseInt(response);
        }
        return -1;
    }

    @Override
    public int setTagFocus(int state) {
        LogUtil.log(3, DEBUG, TAG, "setInventoryEpcFilterState() state=" + state);

        if (state > 1 || state < 0) {
            LogUtil.log(0, DEBUG, TAG, "Range: RFID.ON or RFID.OFF");
            return -3;
        }
        if (isBlocked()) {
            return -4;
        }
        if (!isProtocolReady()) {
            return -7;
        }
        return protocol.setSetting(57, String.valueOf(state));
    }

    @Override
    public int getScanDelay() {
        LogUtil.log(3, DEBUG, TAG, "loadRemoteInventoryData()");

        // Returns -101 without contacting the module, whatever the connection state.
        return -101;
    }

    @Override
    public int setAutoReport(boolean enable) {
        LogUtil.log(3, DEBUG, TAG, "enableCertificationMode() enabled=" + enable);
        // Only a missing protocol is guarded here; it returns -7. Otherwise the flag is set and
        // the result is 0.
        if (protocol == null) {
            return -7;
        }
        // isReading stops the protocol but keeps the field, so this still returns 0 after
        // isReading; it returns -7 only after release, or before the first isConnected2.
        protocol.setSettingsFlag(enable);

        return 0;
    }

    @Override
    public int configureTiming(int type, int address) {
        // Reads a raw register of the given type and address through readRegister. The address is
        // logged as eight hex digits; for example, 4096 appears as 0x00001000.
        LogUtil.log(3, DEBUG, TAG, "readRegister() " +
                "type=" + type + ", address=" + String.format("0x%08x", address) );

        if (isBlocked()) {
            return -4;
        }
        if (!isProtocolReady()) {
            return -7;
        }
        if (isCommandBusy()) {
            return -4;
        }

        return protocol.readRegister(type, address);
    }

    @Override
    public int configureLimits(int type, int address, int data2) {
        // Writes data2 to the raw register with no checks on address or value in this method, so
        // the caller picks both directly.
        LogUtil.log(3, DEBUG, TAG, "writeRegister() " +
                "type=" + type + ", address=" + String.format("0x%08x", address) +
                ", value=" + String.format("0x%08x", data2));

        if (isBlocked()) {
            return -4;
        }
        if (!isProtocolReady()) {
            return -7;
        }
        if (isCommandBusy()) {
            return -4;
        }

        return protocol.writeRegister(type, address, data2);
    }
}
