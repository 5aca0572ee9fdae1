/*
 * Puts the reader API on top of a protocol object. connect() creates or rebinds that object with
 * the stored handler, and tryConnect() opens a transport and reads the firmware version.
 * checkFirmwareVersion() then tests the antenna port count against that version, and connect()
 * applies the region-based power limit and per-port register defaults. After that, most methods
 * check their arguments, run the same guards and map onto a numbered register, OEM setting or text
 * setting in the protocol; tag operations first prepare a numbered mode with a configure step and
 * a challenge step. Shared state is the protocol and handler fields plus the static
 * RFID.Power.MAX_POWER, and the expected call order is setHandler(), connect(), then commands,
 * then disconnect() or destroy().
 */
package com.jaldetor.lib.rfid.remote;

import android.content.Context;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.jaldetor.lib.control.HWControl;
import com.jaldetor.lib.rfid.protocol.ProtocolImpinj;
import com.jaldetor.lib.rfid.type.ChannelInfo;
import com.jaldetor.lib.rfid.type.LbtConfiguration;
import com.jaldetor.lib.rfid.type.PriorAuthentication;
import com.jaldetor.lib.rfid.type.PriorChallenge;
import com.jaldetor.lib.rfid.type.RFID;
import com.jaldetor.lib.rfid.type.RfidResult;
import com.jaldetor.lib.rfid.type.SelectionCriterias;
import com.jaldetor.lib.rfid.type.VirtualOemSetting;
import com.jaldetor.lib.rfid.util.RfidUtil;
import com.jaldetor.lib.rfid.vendor.chip.impinj.EpcMatch;
import com.jaldetor.lib.rfid.vendor.chip.impinj.ProtocolScheduler;
import com.jaldetor.lib.rfid.vendor.tag.ids.TagCodecs;
import com.jaldetor.lib.util.ArrayUtil;
import com.jaldetor.lib.util.ConfigUtil;
import com.jaldetor.lib.util.DeviceUtil;
import com.jaldetor.lib.util.DeviceUtil2;
import com.jaldetor.lib.util.LogUtil;
import com.jaldetor.lib.remote.codec.SysUtil2;

import java.net.InetAddress;

/**
 * Reader that drives the module through ProtocolImpinj over a serial port, a USB device or a TCP
 * connection. Almost every command checks in the same order. Argument errors return -3,
 * isBlocked() returns -4, a missing connection returns -7 and isBusy() returns -4, and only then
 * is the protocol called. The protocol object is created in connect() when a handler is set,
 * and it is dropped in destroy().
 */
public class ImpinjReader extends RfidReader {
    /**
     * Log tag passed, with VERBOSE, to every LogUtil.log() call here. Those calls use level 3 for
     * call traces and level 0 for rejected input, failed attempts and the firmware checks.
     */
    private static final String TAG = "ReaderImpinj";
    /**
     * Passed as the second argument of every log call in this class.
     */
    private static final boolean VERBOSE = true;

    /**
     * In this class the field is read only by tryConnect(), which hands it to startUsb() on the
     * USB path.
     */
    private final Context context;
    private final VirtualOemSetting deviceHelper;
    /**
     * Null until connect() runs with a handler set, and null again after destroy().
     * isModuleConnected() treats null as not connected, isBusy() treats it as busy and isBlocked()
     * as not blocked, so commands end up at the -7 code.
     */
    private ProtocolImpinj protocol;
    /**
     * Set only by setHandler(). clearHandler(), disconnect() and destroy() clear it, connect()
     * hands it to the protocol, and tryConnect() hands it back after every attempt whose version
     * read fails.
     */
    private Handler handler;

    /**
     * Transport parameters are fixed at construction. tryConnect() checks them again on each call
     * and uses the first path whose values are usable.
     */
    private final String comPort;
    private final int usbVendorId;
    private final int usbProductId;
    /**
     * Every constructor overwrites this initializer through the master constructor. The
     * context-only and network constructors pass 0, which tryConnect() accepts only if 0 appears
     * in the supported baudrate list.
     */
    private int baudrate = 921600;
    /**
     * Resolved with InetAddress.getByName() in tryConnect(). A null host resolves to the loopback
     * address, so for the serial and USB constructors it is portNumber = -1 that keeps the network
     * path off.
     */
    private final String ipAddress;
    private final int portNumber;
    /**
     * Fixed at construction, and a value of 0 or less is replaced by the platform default. Every
     * per-port method accepts only ports 0 .. antennaPortCount - 1, and connect() sets up exactly
     * that many ports.
     */
    private final int antennaPortCount;
    /**
     * Upper bound of the port range that connect() clears on unsupported devices. It starts at
     * 16, and checkFirmwareVersion() raises it to 128 for firmware from 0x01010000 up to, but not
     * including, 0x20000000. Once raised, it keeps that value for this instance across reconnects.
     */
    private int maxAntennaPorts = 16;

    /**
     * Master constructor; only context is required. null for comPort or ipAddress and -1 for the
     * USB ids or portNumber mark that transport as unused, which tryConnect() uses to pick a
     * path. Nothing is opened here; the connection is made in connect().
     */
    public ImpinjReader(@NonNull Context context, @Nullable String comPort, int usbVendorId, int usbProductId, int baudrate,
                        @Nullable String ipAddress, int portNumber, int antennaPortCount) {
        // The @NonNull annotation is not enforced at run time, so a null context is rejected by
        // hand before any field is set.
        if (context == null) {
            throw new NullPointerException("The instance of Context is null!");
        }

        // Logs the arguments as passed, before defaults apply, so a count of -1 appears here even
        // though the field then gets the platform default.
        LogUtil.log(3, VERBOSE, TAG, "ReaderImpinj() comPort=" + comPort + " usbVendorId=" + String.format("0x%04X", usbVendorId) + " usbProductId=" + String.format("0x%04X", usbProductId) + " baudrate=" + baudrate + " ipAddress=" + ipAddress + " portNumber=" + portNumber + " numberOfAntennaPorts=" + antennaPortCount);

        this.context = context;

        this.deviceHelper = new VirtualOemSetting(context);

        this.comPort = comPort;
        this.usbVendorId = usbVendorId;
        this.usbProductId = usbProductId;
        this.baudrate = baudrate;

        this.ipAddress = ipAddress;
        this.portNumber = portNumber;

        // Example: new ImpinjReader(context) passes -1, so the count comes from
        // DeviceUtil2.getDefaultAntennaPortCount(). A count of 0 is treated the same way.
        this.antennaPortCount = antennaPortCount > 0 ? antennaPortCount : DeviceUtil2.getDefaultAntennaPortCount();
    }

    /**
     * No transport is given. tryConnect() therefore skips the serial, USB and TCP paths and goes
     * straight to serial auto-detect.
     */
    public ImpinjReader(@NonNull Context context) {
        // With -1 for the USB ids and the port number, null for both addresses and 0 for the
        // baudrate, every validity flag in tryConnect() stays false except the resolved loopback
        // address. That address cannot select the network path without a positive port.
        this(context, null, -1, -1, 0, null, -1, -1);
    }

    /**
     * The given port is used only if its name contains "/dev/ttyS" followed by a number and
     * baudrate is in the supported list. Otherwise tryConnect() falls through to auto-detect.
     */
    public ImpinjReader(@NonNull Context context, @NonNull String comPort, int baudrate, int antennaPortCount) {
        // Example: "/dev/ttyS1" with a listed baudrate is opened directly. "/dev/ttySAC0" contains
        // the prefix but fails the numeric parse in tryConnect(), so the reader falls back to
        // auto-detect.
        this(context, comPort, -1, -1, baudrate, null, -1, antennaPortCount);
    }

    /**
     * Both USB ids must be positive and baudrate must be in the supported list. Otherwise
     * tryConnect() falls through to auto-detect.
     */
    public ImpinjReader(@NonNull Context context, int usbVendorId, int usbProductId, int baudrate, int antennaPortCount) {
        // A vendor or product id of 0 counts as unset, the same as -1, because tryConnect()
        // requires both to be greater than 0.
        this(context, null, usbVendorId, usbProductId, baudrate, null, -1, antennaPortCount);
    }

    /**
     * Network constructor. The port arrives as text and is parsed here, so a non-numeric or null
     * string throws NumberFormatException before the reader exists. The baudrate is 0 because the
     * network path never reads it.
     */
    public ImpinjReader(@NonNull Context context, @NonNull String ipAddress, String portNumber, int antennaPortCount) {
        this(context, null, -1, -1, 0, ipAddress, Integer.parseInt(portNumber), antennaPortCount);
    }

    /**
     * Only stores the handler. It reaches the protocol on the next connect(), which either
     * creates the protocol with it or rebinds the existing one.
     */
    @Override
    public void setHandler(@NonNull Handler handler) {
        this.handler = handler;
    }

    /**
     * Only clears the stored handler. An existing protocol keeps the handler it already has, and
     * the next connect() neither creates nor rebinds one. If no protocol exists yet,
     * connect() then returns false.
     */
    @Override
    public void clearHandler() {
        this.handler = null;
    }

    /**
     * Full teardown. It stops the protocol, drops both the handler and the protocol, and switches
     * RFID power off on supported devices. Afterwards every command returns its not-connected code
     * until setHandler() and connect() run again.
     */
    @Override
    public void destroy() {
        LogUtil.log(3, VERBOSE, TAG, "destroy()");

        if (protocol != null) {
            LogUtil.log(3, VERBOSE, TAG, "Protocol is still running! Stop protocol.");
            // This is the same stop() call that disconnect() uses, and it runs before the
            // reference is dropped. Once the field is null, nothing here can reach the protocol
            // again.
            protocol.stop();
        }
        if (handler != null) {
            LogUtil.log(3, VERBOSE, TAG, "Handler is still valid! Delete handler.");
            handler = null;
        }
        protocol = null;

        // Power is switched off only where DeviceUtil.supported() holds. That is the same test
        // under which tryConnect() switches it on during auto-detect.
        if (DeviceUtil.supported()) {
            HWControl.enableRfidPower(false);
        }
    }

    /**
     * Connects and prepares the module. The order matters. The protocol must exist and carry the
     * current handler before tryConnect(), which does nothing without it. The region, power and
     * antenna setup below all need a live connection. Returns true only when the connect succeeded
     * and the region read gave a value of zero or more.
     */
    @Override
    public boolean connect() {
        LogUtil.log(3, VERBOSE, TAG, "connect()");

        // Without a handler, no protocol is created or rebound. If protocol is still null,
        // tryConnect() returns false at once and so does this method.
        if (handler != null) {
            if (protocol == null) {
                // The first connect() creates the protocol. Later calls reuse it, including after
                // disconnect(), because only destroy() drops the reference.
                protocol = new ProtocolImpinj(handler);
            }
            else {
                protocol.setHandler(handler);
            }
            // The port count is pushed on every connect, so the protocol has it before
            // tryConnect() reads the version and before the per-port setup below.
            protocol.setNumberOfAntennaPorts(antennaPortCount);
        }

        // tryConnect() has already called checkFirmwareVersion() on success, so maxAntennaPorts is
        // current for the clearing loop further down.
        if (tryConnect()) {
            // getRegion() below passes through isBusy(), which treats any non-zero state as busy.
            // The region read succeeds only if indyAbort() has brought the state back to 0;
            // otherwise Q is -4 and connect() returns false with the link still open.
            protocol.setState(10000);
            protocol.indyAbort();

            // getRegion() returns the raw OEM setting 71 or a negative error code. A negative
            // value makes this method return false even though the link stays open.
            int Q = getRegion();
            if (Q >= 0) {
                if (Q == 0) {
                    // For a raw region of 0, the first channel entry read back is switched off and
                    // the whole array is written back. getChannelInfo() returns null when blocked,
                    // disconnected or busy, and then the channels are left as they are.
                    ChannelInfo[] channelInfos = getChannelInfo();
                    if (channelInfos != null) {
                        channelInfos[0].mEnabled = false;
                        setChannelInfo(channelInfos);
                    }
                }

                // RFID.Power.MAX_POWER is static, so this limit applies to every reader instance
                // in the process, not just this one. It becomes 24 when the value is 9 and 30
                // otherwise. setRadioPower() and setRfPowerMeasurementOutputPower() reject any power
                // above it.
                if (Q == 9) {
                    RFID.Power.MAX_POWER = 24;

                    // Only port 0 is read and lowered, through the single-argument getRadioPower()
                    // and setRadioPower(); other ports keep what register 59 already holds. The
                    // read value is compared with the limit directly, so a read of 30 is rewritten
                    // as 24.
                    int curPower = getRadioPower();
                    if (curPower > RFID.Power.MAX_POWER) {
                        setRadioPower(RFID.Power.MAX_POWER);
                    }
                }
                else {
                    RFID.Power.MAX_POWER = 30;
                }

                final int antPortNum = this.antennaPortCount;

                LogUtil.log(3, VERBOSE, TAG, "antPortNum=" + antPortNum);

                // When getFlagState() returns 1, each port is enabled only if its installed state
                // reads 1. Otherwise every configured port is enabled. With getFlagState() == 1 and a
                // null state array, every configured port is disabled.
                boolean gpioSupported = (protocol.getFlagState() == 1);
                int[] gpiInstalledState = null;
                if (gpioSupported) {
                    gpiInstalledState = protocol.indyGetAntennaInstalledStates(antPortNum);
                }

                // OEM settings 75 and 76 are written as "0" on every successful connect, before
                // the per-port loop, and their results are not checked.
                protocol.setOemSetting(75, "0");
                protocol.setOemSetting(76, "0");

                // Sets per-port defaults for ports 0 .. antPortNum - 1. Register 55 comes from the
                // installed state, register 57 is set to the port's own index, register 58 to 50
                // and register 60 to 0. Register 58 is the one setDwellTime() writes with a 0 .. 400
                // limit. Register 60 is the one setInventoryCount() writes. Any earlier per-port changes
                // to these registers are overwritten on every connect.
                for (int port = 0; port < antPortNum; port++) {
                    boolean state = !gpioSupported || (gpiInstalledState != null && gpiInstalledState[port] == 1);

                    // Four separate writes per port, each with "1" as the fourth argument. With 4
                    // ports this loop alone sends 16 register writes.
                    protocol.setRegSetting(55, port, (state ? "1" : "0"), "1", null, null);
                    protocol.setRegSetting(57, port, String.valueOf(port), "1", null, null);
                    protocol.setRegSetting(58, port, "50", "1", null, null);
                    protocol.setRegSetting(60, port, "0", "1", null, null);
                }
                // Example: with 4 configured ports and maxAntennaPorts at 16, ports 4 .. 15 get
                // all four registers written as "0". The loop does nothing when the configured
                // count already reaches the limit.
                if (!DeviceUtil.supported()) {
                    for (int port = antPortNum; port < maxAntennaPorts; port++) {
                        protocol.setRegSetting(55, port, "0", "1", null, null);
                        protocol.setRegSetting(57, port, "0", "1", null, null);
                        protocol.setRegSetting(58, port, "0", "1", null, null);
                        protocol.setRegSetting(60, port, "0", "1", null, null);
                    }
                }

                // Returns true even if some register writes above failed, because none of their
                // results is checked.
                return true;
            }
        }

        // Reached when tryConnect() fails or when the region read was negative, for example -4
        // from a busy state.
        return false;
    }

    /**
     * Checks antennaPortCount against the limit for the module firmware and then passes the
     * version to setMacVersion(). version is the decimal text from getRFIDVersion(), parsed with
     * Long.parseLong. For example, version 0x01010000 arrives as "16842752". Every exception is
     * caught and only logged, including the ones thrown here for too many ports and the one from a
     * non-numeric version. In that case setMacVersion() is skipped but the caller still
     * reports a successful connect.
     */
    private void checkFirmwareVersion(String version) {
        try {
            // A non-numeric version throws NumberFormatException here. The catch below logs it the
            // same way as the port-count errors.
            long macVersion = Long.parseLong(version);
            LogUtil.log(0, VERBOSE, TAG, "macVersion: " + String.format("0x%08X", macVersion) + " mAntennaPortCount: " + antennaPortCount);

            // Allowed antenna port count depends on the module's MAC firmware version.
            if (macVersion >= 0x20000000L) {
                if (antennaPortCount > 1) {
                    LogUtil.log(0, VERBOSE, TAG, "The number of antenna port should less than 1(IDRO 900MI module).");
                    throw new Exception("The number of antenna port should less than 1(IDRO 900MI module). The requested number of antenna port is " + antennaPortCount);
                }
            }
            else if (macVersion >= 0x01010000L) {
                // This is raised before the count check, so the port loop in connect() clears
                // registers up to port 127 even when this call then throws.
                maxAntennaPorts = 128;

                if (antennaPortCount > 128) {
                    LogUtil.log(0, VERBOSE, TAG, "The number of antenna port should less than 128(v1.1.0.0 or newer).");
                    throw new Exception("The number of antenna port should less than 128(v1.1.0.0 or newer). The requested number of antenna port is " + antennaPortCount);
                }
            }
            else {
                // Example: version text "16777476" parses to 0x01000104, which falls in the
                // 0x01000102 .. 0x01000104 band where 8 ports are allowed, so a count of 10 throws
                // in the next test.
                if (macVersion >= 0x01000105L && antennaPortCount > 16) {
                    // Only this branch lowers maxAntennaPorts. Older firmware with a smaller count
                    // leaves a 128 set by an earlier connect of this instance in place.
                    maxAntennaPorts = 16;

                    LogUtil.log(0, VERBOSE, TAG, "The number of antenna port should less than 16(v1.0.1.5).");
                    throw new Exception("The number of antenna port should less than 16(v1.0.1.5). The requested number of antenna port is " + antennaPortCount);
                }
                if (macVersion >= 0x01000102L && macVersion < 0x01000105L && antennaPortCount > 8) {
                    LogUtil.log(0, VERBOSE, TAG, "The number of antenna port should less than 8(v1.0.1.2 ~ v1.0.1.4).");
                    throw new Exception("The number of antenna port should less than 8(v1.0.1.2 ~ v1.0.1.4). The requested number of antenna port is " + antennaPortCount);
                }
                // Below 0x01000102 up to 4 ports are allowed, so a count of 5 is rejected.
                if (macVersion < 0x01000102L && antennaPortCount > 4) {
                    LogUtil.log(0, VERBOSE, TAG, "The number of antenna port should less than 4(v1.0.1.1 or older).");
                    throw new Exception("The number of antenna port should less than 4(v1.0.1.1 or older). The requested number of antenna port is " + antennaPortCount);
                }
            }

            // Reached only when no limit was exceeded. This is the only place in the class that
            // passes the version on to the protocol.
            protocol.setMacVersion(macVersion);
        }
        catch (Exception e) {
            LogUtil.log(0, VERBOSE, TAG, e.getMessage());
            e.printStackTrace();
            LogUtil.log(0, VERBOSE, TAG, "Invalid module firmware version: " + version);
        }
    }

    /**
     * Opens the link on the first transport whose parameters are valid, in this order: serial
     * port, USB device, TCP address, then serial auto-detect. Returns false at once when protocol
     * is null, so setHandler() and connect() must have created it. After opening, each path
     * waits 500 ms and reads the version. The text "-1" or "-32" counts as no valid version, and
     * the link is then stopped and the handler set again before the next attempt.
     */
    private boolean tryConnect() {
        LogUtil.log(3, VERBOSE, TAG, "tryConnect()");

        if (protocol != null) {
            boolean validComPort = false;
            boolean validVid = false;
            boolean validPid = false;
            boolean validBaudrate = false;
            boolean validIpAddress = false;
            boolean validPortNumber = false;

            try {
                // getByName(null) gives the loopback address, so this flag is true even without an
                // address. A host that cannot be resolved throws and leaves it false.
                InetAddress address = InetAddress.getByName(ipAddress);
                if (address != null) {
                    validIpAddress = true;
                }
            }
            catch (Exception e) {
            }

            // The serial, USB and context-only constructors pass -1, so for them this stays false
            // and the network path is never chosen.
            validPortNumber = (portNumber > 0);

            if (comPort != null) {
                if (comPort.contains("/dev/ttyS")) {
                    validComPort = true;

                    try {
                        // The parsed number is not used; the parse only proves that the text after
                        // the prefix is an integer. For example, "/dev/ttyS3" gives "3", and
                        // anything non-numeric sets the flag back to false.
                        int port = Integer.parseInt(comPort.replace("/dev/ttyS", ""));
                    }
                    catch (Exception e) {
                        validComPort = false;
                    }
                }
            }
            // The two USB ids are tested separately, and both must be greater than 0 for the USB
            // path.
            validVid = (usbVendorId > 0);

            if (usbProductId > 0) {
                validPid = true;
            }

            // The baudrate must match one entry in the supported list exactly. A constructor that
            // passed 0 leaves the flag false unless the list contains 0.
            for (int br : ConfigUtil.getRfidSerialPortSupportedBaudrateList()) {
                if (baudrate == br) {
                    validBaudrate = true;
                    break;
                }
            }

            LogUtil.log(3, VERBOSE, TAG, "tryConnect() validComPort=" + validComPort + " validVid=" + validVid + " validPid=" + validPid + " validBaudrate=" + validBaudrate + " validIpAddress=" + validIpAddress + " validPortNumber=" + validPortNumber);

            // The paths are exclusive. Once a path's parameters are valid, a failure on that path
            // ends with false, and neither a later path nor auto-detect is tried.
            if (validComPort && validBaudrate) {
                LogUtil.log(3, VERBOSE, TAG, "Try to connect with given port and baudrate[" + comPort + ", " + baudrate + "].");

                // Opens the named port at the given rate with false as the second argument. The
                // auto-detect attempts below pass a null port instead.
                if (protocol.startSerial(comPort, false, baudrate)) {
                    // The 500 ms pause comes before the first command on every path.
                    // getRFIDVersion() then needs the protocol connected and idle, or it returns
                    // RfidResult.ERROR_STR.
                    SysUtil2.sleep(500);

                    String version = getRFIDVersion();
                    // getRFIDVersion() renders the register value as decimal text, so "-1" and "-32"
                    // are treated as failed reads rather than firmware versions. Any other text
                    // goes to checkFirmwareVersion(), and the connect reports success whatever
                    // that check finds.
                    if (!version.equals(String.valueOf(-1)) && !version.equals(String.valueOf(-32))) {
                        checkFirmwareVersion(version);
                        LogUtil.log(3, VERBOSE, TAG, "Successfully connected!");

                        return true;
                    }
                    else {
                        if (version.equals("FFFFFFFF")) {
                            protocol.sendMessage(18, 0, null);
                            return true;
                        }
                        else {
                            protocol.stop();
                            protocol.setHandler(handler);
                        }
                    }
                }
                else {
                    LogUtil.log(0, VERBOSE, TAG, "Failed to connect module with the given port and baudrate[" + comPort + ", " + baudrate + "].");
                }
            }
            else if (validVid && validPid && validBaudrate) {
                LogUtil.log(3, VERBOSE, TAG, "Try to connect with given device and baudrate[" + String.format("0x%04X:0x%04X", usbVendorId, usbProductId) + ", " + baudrate + "].");

                // The USB path needs the context and the same baudrate check as the serial path.
                if (protocol.startUsb(context, usbVendorId, usbProductId, baudrate)) {
                    SysUtil2.sleep(500);

                    String version = getRFIDVersion();
                    if (!version.equals(String.valueOf(-1)) && !version.equals(String.valueOf(-32))) {
                        checkFirmwareVersion(version);
                        LogUtil.log(3, VERBOSE, TAG, "Successfully connected!");

                        return true;
                    }
                    else {
                        if (version.equals("FFFFFFFF")) {
                            protocol.sendMessage(18, 0, null);
                            return true;
                        }
                        else {
                            protocol.stop();
                            protocol.setHandler(handler);
                        }
                    }
                }
                else {
                    LogUtil.log(0, VERBOSE, TAG, "Failed to connect module with the given device and baudrate[" + String.format("0x%04X:0x%04X", usbVendorId, usbProductId) + ", " + baudrate + "].");
                }
            }
            else if (validIpAddress && validPortNumber) {
                LogUtil.log(3, VERBOSE, TAG, "Try to connect with given ip address and port number[" + ipAddress + ", " + portNumber + "].");

                // No baudrate is passed on the network path; the third argument is false, as in
                // the serial call.
                if (protocol.startEthernet(ipAddress, portNumber, false)) {
                    SysUtil2.sleep(500);

                    String version = getRFIDVersion();
                    if (!version.equals(String.valueOf(-1)) && !version.equals(String.valueOf(-32))) {
                        checkFirmwareVersion(version);
                        LogUtil.log(3, VERBOSE, TAG, "Successfully connected!");

                        return true;
                    }
                    else {
                        if (version.equals("FFFFFFFF")) {
                            protocol.sendMessage(18, 0, null);
                            return true;
                        }
                        else {
                            protocol.stop();
                            protocol.setHandler(handler);
                        }
                    }
                }
                else {
                    LogUtil.log(0, VERBOSE, TAG, "Failed to connect module with the given ip address and port number[" + ipAddress + ", " + portNumber + "].");
                }
            }
            else {
                // The default rate is used here only for the log lines and for skipping that rate
                // in the retry loop. The first attempt passes a null port, true and a rate of 0.
                int defaultBaudrate = ConfigUtil.getRfidSerialPortBaudrateDefualt();
                LogUtil.log(3, VERBOSE, TAG, "Try to connect with default baudrate[" + defaultBaudrate + "].");

                // Power is switched on for each attempt on supported devices and switched off
                // again after a failed one.
                if (DeviceUtil.supported()) {
                    HWControl.enableRfidPower(true);
                }

                if (protocol.startSerial(null, true, 0)) {
                    SysUtil2.sleep(500);

                    String version = getRFIDVersion();
                    if (!version.equals(String.valueOf(-1)) && !version.equals(String.valueOf(-32))) {
                        checkFirmwareVersion(version);
                        LogUtil.log(3, VERBOSE, TAG, "Successfully connected!");

                        return true;
                    }
                    else {
                        if (version.equals("FFFFFFFF")) {
                            protocol.sendMessage(18, 0, null);
                            return true;
                        }
                        else {
                            protocol.stop();
                            protocol.setHandler(handler);
                        }
                    }
                }
                else {
                    LogUtil.log(0, VERBOSE, TAG, "Failed to connect module with default baudrate[" + defaultBaudrate + "]!");
                }

                // Power is cut and 100 ms pass before the next attempt, so on supported devices
                // each rate starts from a fresh power-on.
                if (DeviceUtil.supported()) {
                    HWControl.enableRfidPower(false);
                }

                SysUtil2.sleep(100);

                // Example: a list of {115200, 921600} with a default of 921600 leaves only 115200
                // for the loop. A null or empty list ends the search with false.
                int[] supportedBaudrateList = ConfigUtil.getRfidSerialPortSupportedBaudrateList();
                if (supportedBaudrateList == null || supportedBaudrateList.length == 0) {
                    return false;
                }

                LogUtil.log(3, VERBOSE, TAG, "Supported baudrate list is available.");

                for (int br : supportedBaudrateList) {
                    if (br != defaultBaudrate) {
                        LogUtil.log(3, VERBOSE, TAG, "Try to connect with " + br);

                        if (DeviceUtil.supported()) {
                            HWControl.enableRfidPower(true);
                        }

                        // Each remaining rate is tried with a null port and false as the second
                        // argument, unlike the true used for the first auto-detect attempt.
                        if (protocol.startSerial(null, false, br)) {
                            SysUtil2.sleep(500);

                            String version = getRFIDVersion();
                            if (!version.equals(String.valueOf(-1)) && !version.equals(String.valueOf(-32))) {
                                checkFirmwareVersion(version);
                                LogUtil.log(3, VERBOSE, TAG, "Successfully connected!");

                                return true;
                            }
                            else {
                                if (version.equals("FFFFFFFF")) {
                                    protocol.sendMessage(18, 0, null);
                                    return true;
                                }
                                else {
                                    protocol.stop();
                                    protocol.setHandler(handler);
                                }
                            }
                        }
                        else {
                            LogUtil.log(0, VERBOSE, TAG, "Failed to connect module with the baudrate[" + br + "]!");
                        }

                        if (DeviceUtil.supported()) {
                            HWControl.enableRfidPower(false);
                        }

                        SysUtil2.sleep(100);
                    }
                }
            }
        }

        // Also reached when protocol is null, which is the case when connect() has never run with
        // a handler set.
        return false;
    }

    /**
     * Closes the link, clears the handler and switches RFID power off, but keeps the protocol
     * object. A later setHandler() and connect() therefore reuse it. Returns true only if a
     * connection was open; otherwise it does nothing and returns false.
     */
    @Override
    public boolean disconnect() {
        LogUtil.log(3, VERBOSE, TAG, "disconnect()");

        // When the link is already down nothing happens at all, including the power switch, and
        // false is returned.
        if (isModuleConnected()) {
            if (protocol != null) {
                // The protocol reference is kept, so a later connect() reuses it after a new
                // setHandler().
                protocol.stop();
            }
            if (handler != null) {
                handler = null;
            }
            if (DeviceUtil.supported()) {
                HWControl.enableRfidPower(false);
            }

            return true;
        }

        return false;
    }

    /**
     * True only when the three command guards would all pass: not blocked, connected and idle. A
     * busy state is logged through isBusy().
     */
    @Override
    public boolean isConnected() {
        if (!isBlocked() && isModuleConnected() && !isBusy()) {
            return true;
        }

        return false;
    }

    /**
     * Reports busy state without logging. No protocol means not busy here, whereas isBusy()
     * treats that case as busy.
     */
    @Override
    public boolean isOperationRunning() {
        if (protocol != null) {
            if (protocol.getState() != 0) {
                return true;
            }

            return false;
        }

        return false;
    }

    /**
     * Skips the blocked and busy checks, so it can interrupt a running operation. Only a missing
     * link gives -7; otherwise the protocol's result is returned unchanged.
     */
    @Override
    public int stopOperation() {
        LogUtil.log(3, VERBOSE, TAG, "stopOperation()");

        if (isModuleConnected()) {
            return protocol.stopOperation();
        }

        return -7;
    }

    /**
     * Reads setting 87 as text. There is no busy check, so it answers during an operation. Empty
     * text gives -1, and any other text goes through ArrayUtil.parseDecimalInt(), so "300" becomes
     * 300.
     */
    @Override
    public int getAccessRetryInterval() {
        LogUtil.log(3, VERBOSE, TAG, "getAccessRetryInterval()");

        if (isBlocked()) {
            return -4;
        }
        if (!isModuleConnected()) {
            return -7;
        }

        String ret = protocol.getSetting(87);
        if ("".equals(ret)) {
            return -1;
        }

        return ArrayUtil.parseDecimalInt(ret);
    }

    /**
     * Writes setting 87 as decimal text with no range check, so 250 is sent as "250". There is no
     * busy check either.
     */
    @Override
    public int setAccessRetryInterval(int retryInterval) {
        LogUtil.log(3, VERBOSE, TAG, "setAccessRetryInterval() retryInterval=" + retryInterval);

        if (isBlocked()) {
            return -4;
        }
        if (!isModuleConnected()) {
            return -7;
        }

        return protocol.setSetting(87, Integer.toString(retryInterval));
    }

    /**
     * Same pattern as getAccessRetryInterval() for setting 86.
     */
    @Override
    public int getAccessTimeout() {
        LogUtil.log(3, VERBOSE, TAG, "getAccessTimeout()");

        if (isBlocked()) {
            return -4;
        }
        if (!isModuleConnected()) {
            return -7;
        }

        String ret = protocol.getSetting(86);
        if ("".equals(ret)) {
            return -1;
        }

        return ArrayUtil.parseDecimalInt(ret);
    }

    /**
     * Writes setting 86 as decimal text with no range check and no busy check, the partner of
     * getAccessTimeout().
     */
    @Override
    public int setAccessTimeout(int accessTimeout) {
        LogUtil.log(3, VERBOSE, TAG, "setAccessRetryInterval() accessTimeout=" + accessTimeout);

        if (isBlocked()) {
            return -4;
        }
        if (!isModuleConnected()) {
            return -7;
        }

        return protocol.setSetting(86, Integer.toString(accessTimeout));
    }

    /**
     * Port 0 shorthand for getRadioPower(port).
     */
    @Override
    public int getRadioPower() {
        LogUtil.log(3, VERBOSE, TAG, "getRadioPower()");

        return getRadioPower(0);
    }

    /**
     * Reads register 59 for one port; setRadioPower(port, power) writes the same register.
     */
    @Override
    public int getRadioPower(int port) {
        LogUtil.log(3, VERBOSE, TAG, "getRadioPower() port=" + port);

        // Example: with 4 ports, port 4 gives -3 before any other check, so a bad port wins over a
        // missing connection.
        if (port < 0 || port >= antennaPortCount) {
            LogUtil.log(0, VERBOSE, TAG, "Invalid antenna port number!");
            return -3;
        }
        if (isBlocked()) {
            return -4;
        }
        if (!isModuleConnected()) {
            return -7;
        }
        if (isBusy()) {
            return -4;
        }

        return protocol.getRegSetting(59, port);
    }

    /**
     * Port 0 shorthand for setRadioPower(port, power).
     */
    @Override
    public int setRadioPower(int power) {
        LogUtil.log(3, VERBOSE, TAG, "setRadioPower()");

        return setRadioPower(0, power);
    }

    /**
     * Power must be 5 .. RFID.Power.MAX_POWER, a limit that connect() sets to 24 or 30.
     * Example: 20 is sent as "200", while 25 is rejected once the limit is 24. The fourth argument
     * here is antennaPortCount, where most other per-port writes pass "1".
     */
    @Override
    public int setRadioPower(int port, int power) {
        LogUtil.log(3, VERBOSE, TAG, "setRadioPower() port=" + port + " power=" + power);

        if (port < 0 || port >= antennaPortCount) {
            LogUtil.log(0, VERBOSE, TAG, "Invalid antenna port number!");
            return -3;
        }
        if (power > RFID.Power.MAX_POWER || power < 5) {
            LogUtil.log(0, VERBOSE, TAG, "Invalid power value!");
            return -3;
        }
        if (isBlocked()) {
            return -4;
        }
        if (!isModuleConnected()) {
            return -7;
        }
        if (isBusy()) {
            return -4;
        }

        // The module takes the power in 0.1 dBm units.
        return protocol.setRegSetting(59, port, Integer.toString(power * 10), Integer.toString(antennaPortCount), null, null);
    }

    /**
     * Reads OEM setting 70, which setRfMode() writes.
     */
    @Override
    public int getRfMode() {
        LogUtil.log(3, VERBOSE, TAG, "getRfMode()");

        if (isBlocked()) {
            return -4;
        }
        if (!isModuleConnected()) {
            return -7;
        }
        if (isBusy()) {
            return -4;
        }

        return protocol.getOemSetting(70);
    }

    /**
     * Accepts 0 .. 3. The current mode is read first and the write is skipped when it already
     * matches, in which case 0 is returned.
     */
    @Override
    public int setRfMode(int mode) {
        LogUtil.log(3, VERBOSE, TAG, "setRfMode() mode=" + mode);

        if (mode > 3 || mode < 0) {
            LogUtil.log(0, VERBOSE, TAG, "Range: " + "RFID.Mode.DSB_ASK_1" + " ~ " + "RFID.Mode.DSB_ASK_2");
            return -3;
        }
        if (isBlocked()) {
            return -4;
        }
        if (!isModuleConnected()) {
            return -7;
        }
        if (isBusy()) {
            return -4;
        }

        // A failed read gives a negative value, which never matches 0 .. 3, so the write still
        // goes ahead.
        int prevMode = protocol.getOemSetting(70);
        if (prevMode != mode) {
            return protocol.setOemSetting(70, Integer.toString(mode));
        }

        return 0;
    }

    /**
     * Reads OEM setting 74, which setDrmModeState() writes with 0 or 1.
     */
    @Override
    public int getDrmModeState() {
        LogUtil.log(3, VERBOSE, TAG, "getDrmModeState()");

        if (isBlocked()) {
            return -4;
        }
        if (!isModuleConnected()) {
            return -7;
        }
        if (isBusy()) {
            return -4;
        }

        return protocol.getOemSetting(74);
    }

    /**
     * Accepts only 0 or 1. Unlike setRfMode(), it writes OEM setting 74 without reading it first.
     */
    @Override
    public int setDrmModeState(int state) {
        LogUtil.log(3, VERBOSE, TAG, "setDrmModeState() state=" + state);

        if (state > 1 || state < 0) {
            LogUtil.log(0, VERBOSE, TAG, "Range: RFID.ON or RFID.OFF");
            return -3;
        }
        if (isBlocked()) {
            return -4;
        }
        if (!isModuleConnected()) {
            return -7;
        }
        if (isBusy()) {
            return -4;
        }

        return protocol.setOemSetting(74, Integer.toString(state));
    }

    /**
     * Registers 35, 36 and 37 are read by three separate getters, while setSingulation() writes all
     * three values in one call through register 35.
     */
    @Override
    public int getSingulation() {
        LogUtil.log(3, VERBOSE, TAG, "getSingulation()");

        if (isBlocked()) {
            return -4;
        }
        if (!isModuleConnected()) {
            return -7;
        }
        if (isBusy()) {
            return -4;
        }

        return protocol.getRegSetting(35, 0);
    }

    /**
     * Reads register 36 for port 0, behind the same guards as getSingulation().
     */
    @Override
    public int getMinSingulation() {
        LogUtil.log(3, VERBOSE, TAG, "getMinSingulation()");

        if (isBlocked()) {
            return -4;
        }
        if (!isModuleConnected()) {
            return -7;
        }
        if (isBusy()) {
            return -4;
        }

        return protocol.getRegSetting(36, 0);
    }

    /**
     * Reads register 37 for port 0, behind the same guards as getSingulation().
     */
    @Override
    public int getMaxSingulation() {
        LogUtil.log(3, VERBOSE, TAG, "getMaxSingulation()");

        if (isBlocked()) {
            return -4;
        }
        if (!isModuleConnected()) {
            return -7;
        }
        if (isBusy()) {
            return -4;
        }

        return protocol.getRegSetting(37, 0);
    }

    /**
     * Writes the three values in one register 35 write with "0" as the last argument. Example: (4,
     * 2, 0) has its maximum taken as 15, passes both tests and is sent as "4", "2", "15".
     */
    @Override
    public int setSingulation(int singulation, int minSingulation, int maxSingulation) {
        LogUtil.log(3, VERBOSE, TAG, "setSingulation() singulation=" + singulation + " minSingulation=" + minSingulation + " maxSingulation=" + maxSingulation);

        // A maximum of 0 stands for 15, the top of the range, so callers may leave it unset.
        if (maxSingulation == 0) {
            maxSingulation = 15;
        }
        // The ordering test runs first, so (5, 6, 10) is rejected even though each value lies in 0
        // .. 15.
        if (singulation < minSingulation || singulation > maxSingulation) {
            LogUtil.log(0, VERBOSE, TAG, "Range: RFID.Singulation.MIN_SINGULATION ~ RFID.Singulation.MAX_SINGULATION");
            return -3;
        }
        // The maximum has no lower bound here, but a negative one always fails the ordering test
        // above, because the singulation must then be negative too and is rejected here.
        if (singulation > 15 || singulation < 0 || minSingulation > 15 || minSingulation < 0 || maxSingulation > 15) {
            LogUtil.log(0, VERBOSE, TAG, "Range: RFID.Singulation.MIN_SINGULATION ~ RFID.Singulation.MAX_SINGULATION");
            return -3;
        }
        if (isBlocked()) {
            return -4;
        }
        if (!isModuleConnected()) {
            return -7;
        }
        if (isBusy()) {
            return -4;
        }

        return protocol.setRegSetting(35, 0, Integer.toString(singulation), Integer.toString(minSingulation), Integer.toString(maxSingulation), "0");
    }

    /**
     * restoreDefaults() reports only success or failure, which maps to 0 or -1. The per-port
     * defaults that connect() writes are not written again here.
     */
    @Override
    public int resetSettings() {
        LogUtil.log(3, VERBOSE, TAG, "resetSettings()");

        if (isBlocked()) {
            return -4;
        }
        if (!isModuleConnected()) {
            return -7;
        }
        if (isBusy()) {
            return -4;
        }

        if (protocol.restoreDefaults()) {
            return 0;
        }

        return -1;
    }

    /**
     * Converts the raw OEM setting 71 through getRegionType(), and an error from the read is
     * passed along unchanged. getRegion() returns the same setting unconverted, which is the form
     * connect() compares with 0 and 9.
     */
    @Override
    public int getRegulatoryRegion() {
        LogUtil.log(3, VERBOSE, TAG, "getRegulatoryRegion()");

        if (isBlocked()) {
            return -4;
        }
        if (!isModuleConnected()) {
            return -7;
        }
        if (isBusy()) {
            return -4;
        }

        return protocol.getRegionType(protocol.getOemSetting(71));
    }

    /**
     * Shares the busy check with the other guarded reads. That is why a non-zero protocol state
     * during connect() makes this read fail with -4.
     */
    @Override
    public int getRegion() {
        LogUtil.log(3, VERBOSE, TAG, "getRegion()");

        if (isBlocked()) {
            return -4;
        }
        if (!isModuleConnected()) {
            return -7;
        }
        if (isBusy()) {
            return -4;
        }

        return protocol.getOemSetting(71);
    }

    /**
     * Region must be 0 .. 30. When the value already matches, messages 13 and 14 are sent instead
     * of a write and 0 is returned. The static power limit that connect() derives from this
     * setting is not recomputed here.
     */
    @Override
    public int setRegion(int region) {
        LogUtil.log(3, VERBOSE, TAG, "setRegion() region=" + region);

        if (region > 30 || region < 0) {
            LogUtil.log(0, VERBOSE, TAG, "Range: RFID.Region.KOREA ~ RFID.Region.ALGERIA");
            return -3;
        }
        if (isBlocked()) {
            return -4;
        }
        if (!isModuleConnected()) {
            return -7;
        }
        if (isBusy()) {
            return -4;
        }

        // A failed read gives a negative value, which never equals 0 .. 30, so the write then goes
        // ahead.
        int prevRegion = protocol.getOemSetting(71);
        if (prevRegion == region) {
            protocol.sendMessage(13, 0, null);
            protocol.sendMessage(14, 0, null);
            return 0;
        }

        return protocol.setOemSetting(71, Integer.toString(region));
    }

    /**
     * Reads setting 85, which setSession() writes with 0 .. 3.
     */
    @Override
    public int getSession() {
        // Reads setting 85 as text with no busy check. Empty text gives -1.
        LogUtil.log(3, VERBOSE, TAG, "getSession()");

        if (isBlocked()) {
            return -4;
        }
        if (!isModuleConnected()) {
            return -7;
        }

        String ret = protocol.getSetting(85);
        if ("".equals(ret)) {
            return -1;
        }

        return ArrayUtil.parseDecimalInt(ret);
    }

    /**
     * Accepts 0 .. 3, so 4 gives -3. Like the other setting writes, it has no busy check.
     */
    @Override
    public int setSession(int session) {
        LogUtil.log(3, VERBOSE, TAG, "setSession() session=" + session);

        if (session > 3 || session < 0) {
            LogUtil.log(0, VERBOSE, TAG, "Range: RFID.Session.SESSION_S0 ~ RFID.Session.SESSION_S3");
            return -3;
        }
        if (isBlocked()) {
            return -4;
        }
        if (!isModuleConnected()) {
            return -7;
        }

        return protocol.setSetting(85, Integer.toString(session));
    }

    /**
     * Reads register 42, which setToggle() writes with 0 or 1.
     */
    @Override
    public int getToggle() {
        LogUtil.log(3, VERBOSE, TAG, "getToggle()");

        if (isBlocked()) {
            return -4;
        }
        if (!isModuleConnected()) {
            return -7;
        }
        if (isBusy()) {
            return -4;
        }

        return protocol.getRegSetting(42, 0);
    }

    /**
     * Accepts only 0 or 1 and writes register 42 for port 0 with "0" as the last argument, the
     * same form the hopping writes use.
     */
    @Override
    public int setToggle(int toggle) {
        LogUtil.log(3, VERBOSE, TAG, "setToggle() toggle=" + toggle);

        if (toggle > 1 || toggle < 0) {
            LogUtil.log(0, VERBOSE, TAG, "Range: RFID.ON or RFID.OFF");
            return -3;
        }
        if (isBlocked()) {
            return -4;
        }
        if (!isModuleConnected()) {
            return -7;
        }
        if (isBusy()) {
            return -4;
        }

        return protocol.setRegSetting(42, 0, Integer.toString(toggle), null, null, "0");
    }

    /**
     * Clears the selection by writing zeros through register 40. setSelectionMask() writes register 39
     * and getSelectionMask() reads register 38.
     */
    @Override
    public int removeSelectionMask() {
        LogUtil.log(3, VERBOSE, TAG, "removeSelectionMask()");

        if (isBlocked()) {
            return -4;
        }
        if (!isModuleConnected()) {
            return -7;
        }
        if (isBusy()) {
            return -4;
        }

        return protocol.setRegSetting(40, 0, "0", null, "0", "0");
    }

    /**
     * Needs between 1 and 8 criteria. The null test comes first in the short-circuit, so
     * getCriteria() is never called on null. A mask with 9 criteria gives -3.
     */
    @Override
    public int setSelectionMask(@NonNull SelectionCriterias selectionCriteria) {
        LogUtil.log(3, VERBOSE, TAG, "setSelectionMask() selectionCriteria=" + selectionCriteria);

        if (selectionCriteria == null || (selectionCriteria.getCriteria().size() < 1 || selectionCriteria.getCriteria().size() > 8)) {
            LogUtil.log(0, VERBOSE, TAG, "selectionCriteria is null or selectionCriteria's size < SelectionCriterias.CRITERIA_MIN_COUNT orsize > SelectionCriterias.CRITERIA_MAX_COUNT");
            return -3;
        }
        if (isBlocked()) {
            return -4;
        }
        if (!isModuleConnected()) {
            return -7;
        }
        if (isBusy()) {
            return -4;
        }

        return protocol.setRegSelSetting(39, selectionCriteria);
    }

    /**
     * Every guard failure gives null, so a caller cannot tell a blocked reader from a busy or
     * disconnected one.
     */
    @Override
    public SelectionCriterias getSelectionMask() {
        LogUtil.log(3, VERBOSE, TAG, "getSelectionMask()");

        if (isBlocked()) {
            return null;
        }
        if (!isModuleConnected()) {
            return null;
        }
        if (isBusy()) {
            return null;
        }

        return protocol.getRegSelSetting(38);
    }

    /**
     * Runs as a read of register 41 for port 0, and the value of that read is returned as the
     * result.
     */
    @Override
    public int reboot() {
        LogUtil.log(3, VERBOSE, TAG, "reboot()");

        if (isBlocked()) {
            return -4;
        }
        if (!isModuleConnected()) {
            return -7;
        }
        if (isBusy()) {
            return -4;
        }

        return protocol.getRegSetting(41, 0);
    }

    /**
     * Port 0 shorthand for getDwellTime(port), which reads register 58.
     */
    @Override
    public int getDwellTime() {
        LogUtil.log(3, VERBOSE, TAG, "getDwellTime()");

        return getDwellTime(0);
    }

    /**
     * Reads register 58. connect() resets it to 50 for every port, and setTxOnTime() or
     * setTxOffTime() may rewrite it for port 0.
     */
    @Override
    public int getDwellTime(int port) {
        LogUtil.log(3, VERBOSE, TAG, "getDwellTime() port=" + port);

        if (port < 0 || port >= antennaPortCount) {
            LogUtil.log(0, VERBOSE, TAG, "Invalid antenna port number!");
            return -3;
        }
        if (isBlocked()) {
            return -4;
        }
        if (!isModuleConnected()) {
            return -7;
        }
        if (isBusy()) {
            return -4;
        }

        return protocol.getRegSetting(58, port);
    }

    /**
     * Port 0 shorthand for setDwellTime(port, dwell).
     */
    @Override
    public int setDwellTime(int dwell) {
        LogUtil.log(3, VERBOSE, TAG, "setDwellTime() dwell=" + dwell);

        return setDwellTime(0, dwell);
    }

    /**
     * Dwell must be 0 .. 400. On DeviceUtil-supported devices the fourth argument is the antenna
     * port count; elsewhere it is "1". setTxOnTime() and setTxOffTime() also overwrite register 58 for
     * port 0, and connect() resets it to 50 for every port on connect.
     */
    @Override
    public int setDwellTime(int port, int dwell) {
        LogUtil.log(3, VERBOSE, TAG, "setDwellTime() port=" + port + " dwell=" + dwell);

        if (port < 0 || port >= antennaPortCount) {
            LogUtil.log(0, VERBOSE, TAG, "Invalid antenna port number!");
            return -3;
        }
        if (dwell > 400 || dwell < 0) {
            LogUtil.log(0, VERBOSE, TAG, "Range = RFID.Dwell.MIN_DWELL ~ RFID.Dwell.MAX_DWELL");
            return -3;
        }
        if (isBlocked()) {
            return -4;
        }
        if (!isModuleConnected()) {
            return -7;
        }
        if (isBusy()) {
            return -4;
        }

        String pwr = "1";
        if (DeviceUtil.supported()) {
            pwr = Integer.toString(antennaPortCount);
        }

        return protocol.setRegSetting(58, port, Integer.toString(dwell), pwr, null, "0");
    }

    /**
     * Returns register 34 as decimal text, or RfidResult.ERROR_STR when blocked, disconnected or
     * busy. tryConnect() and checkFirmwareVersion() rely on this decimal form.
     */
    @Override
    @NonNull
    public String getRFIDVersion() {
        LogUtil.log(3, VERBOSE, TAG, "getRFIDVersion()");

        if (isBlocked()) {
            return RfidResult.ERROR_STR;
        }
        if (!isModuleConnected()) {
            return RfidResult.ERROR_STR;
        }
        if (isBusy()) {
            return RfidResult.ERROR_STR;
        }

        return Integer.toString(protocol.getRegSetting(34, 0));
    }

    /**
     * A null path gives -3 before any guard. Otherwise the path goes unchanged to
     * upgradeFirmware(), whose result is returned.
     */
    @Override
    public int updateRFIDFirmware(@NonNull String filePath) {
        LogUtil.log(3, VERBOSE, TAG, "updateRFIDFirmware() filePath=" + filePath);

        if (filePath == null) {
            return -3;
        }
        if (isBlocked()) {
            return -4;
        }
        if (!isModuleConnected()) {
            return -7;
        }
        if (isBusy()) {
            return -4;
        }

        return protocol.upgradeFirmware(filePath);
    }

    /**
     * Reads setting 83 with no busy check. Empty text gives -1.
     */
    @Override
    public int getInventorySelectionTarget() {
        LogUtil.log(3, VERBOSE, TAG, "getInventorySelectionTarget()");

        if (isBlocked()) {
            return -4;
        }
        if (!isModuleConnected()) {
            return -7;
        }

        String ret = protocol.getSetting(83);
        if ("".equals(ret)) {
            return -1;
        }

        return ArrayUtil.parseDecimalInt(ret);
    }

    /**
     * Accepts 0 .. 2, so 3 gives -3, and writes setting 83 as decimal text.
     */
    @Override
    public int setInventorySelectionTarget(int invSelectionTarget) {
        LogUtil.log(3, VERBOSE, TAG, "setInventorySelectionTarget() invSelectionTarget=" + invSelectionTarget);

        if (invSelectionTarget < 0 || invSelectionTarget > 2) {
            LogUtil.log(0, VERBOSE, TAG, "Invalid inventory selection target value.");
            return -3;
        }
        if (isBlocked()) {
            return -4;
        }
        if (!isModuleConnected()) {
            return -7;
        }

        return protocol.setSetting(83, Integer.toString(invSelectionTarget));
    }

    /**
     * Reads setting 84 with no busy check. Empty text gives -1.
     */
    @Override
    public int getInventorySessionTarget() {
        LogUtil.log(3, VERBOSE, TAG, "getInventorySessionTarget()");

        if (isBlocked()) {
            return -4;
        }
        if (!isModuleConnected()) {
            return -7;
        }

        String ret = protocol.getSetting(84);
        if ("".equals(ret)) {
            return -1;
        }

        return ArrayUtil.parseDecimalInt(ret);
    }

    /**
     * Accepts only 0 or 1 and writes setting 84.
     */
    @Override
    public int setInventorySessionTarget(int invSessionTarget) {
        LogUtil.log(3, VERBOSE, TAG, "setInventorySessionTarget() invSessionTarget=" + invSessionTarget);

        if (invSessionTarget > 1 || invSessionTarget < 0) {
            LogUtil.log(0, VERBOSE, TAG, "Invalid inventory session target value.");
            return -3;
        }
        if (isBlocked()) {
            return -4;
        }
        if (!isModuleConnected()) {
            return -7;
        }

        return protocol.setSetting(84, Integer.toString(invSessionTarget));
    }

    /**
     * Reads setting 82. Here null as well as empty text gives -1, whereas the access getters test
     * only for empty text.
     */
    @Override
    public int getInventoryRssiReportState() {
        LogUtil.log(3, VERBOSE, TAG, "getInventoryRssiReportState()");

        if (isBlocked()) {
            return -4;
        }
        if (!isModuleConnected()) {
            return -7;
        }

        String ret = protocol.getSetting(82);
        if (ret == null || "".equals(ret)) {
            return -1;
        }

        return ArrayUtil.parseDecimalInt(ret);
    }

    /**
     * Accepts only 0 or 1 and writes setting 82 with no busy check.
     */
    @Override
    public int setInventoryRssiReportState(int state) {
        LogUtil.log(3, VERBOSE, TAG, "setInventoryRssiReportState() state=" + state);

        if (state > 1 || state < 0) {
            LogUtil.log(0, VERBOSE, TAG, "Range: RFID.ON or RFID.OFF");
            return -3;
        }
        if (isBlocked()) {
            return -4;
        }
        if (!isModuleConnected()) {
            return -7;
        }

        return protocol.setSetting(82, Integer.toString(state));
    }

    /**
     * Reads setting 89. Null or empty text gives -1.
     */
    @Override
    public int getInventoryPhaseReportState() {
        LogUtil.log(3, VERBOSE, TAG, "getInventoryPhaseReportState()");

        if (isBlocked()) {
            return -4;
        }
        if (!isModuleConnected()) {
            return -7;
        }

        String ret = protocol.getSetting(89);
        if (ret == null || "".equals(ret)) {
            return -1;
        }

        return ArrayUtil.parseDecimalInt(ret);
    }

    /**
     * Accepts only 0 or 1 and writes setting 89.
     */
    @Override
    public int setInventoryPhaseReportState(int state) {
        LogUtil.log(3, VERBOSE, TAG, "setInventoryPhaseReportState() state=" + state);

        if (state > 1 || state < 0) {
            LogUtil.log(0, VERBOSE, TAG, "Range: RFID.ON or RFID.OFF");
            return -3;
        }
        if (isBlocked()) {
            return -4;
        }
        if (!isModuleConnected()) {
            return -7;
        }

        return protocol.setSetting(89, Integer.toString(state));
    }

    /**
     * Reads setting 90. Null or empty text gives -1.
     */
    @Override
    public int getInventoryFastIdReportState() {
        LogUtil.log(3, VERBOSE, TAG, "getInventoryFastIdReportState()");

        if (isBlocked()) {
            return -4;
        }
        if (!isModuleConnected()) {
            return -7;
        }

        String ret = protocol.getSetting(90);
        if (ret == null || "".equals(ret)) {
            return -1;
        }

        return ArrayUtil.parseDecimalInt(ret);
    }

    /**
     * Accepts only 0 or 1 and writes setting 90.
     */
    @Override
    public int setInventoryFastIdReportState(int state) {
        LogUtil.log(3, VERBOSE, TAG, "setInventoryFastIdReportState() state=" + state);

        if (state > 1 || state < 0) {
            LogUtil.log(0, VERBOSE, TAG, "Range: RFID.ON or RFID.OFF");
            return -3;
        }
        if (isBlocked()) {
            return -4;
        }
        if (!isModuleConnected()) {
            return -7;
        }

        return protocol.setSetting(90, Integer.toString(state));
    }

    /**
     * Reads setting 91. Null or empty text gives -1.
     */
    @Override
    public int getInventoryChannelReportState() {
        LogUtil.log(3, VERBOSE, TAG, "getInventoryChannelReportState()");

        if (isBlocked()) {
            return -4;
        }
        if (!isModuleConnected()) {
            return -7;
        }

        String ret = protocol.getSetting(91);
        if (ret == null || "".equals(ret)) {
            return -1;
        }

        return ArrayUtil.parseDecimalInt(ret);
    }

    /**
     * Accepts only 0 or 1 and writes setting 91.
     */
    @Override
    public int setInventoryChannelReportState(int state) {
        LogUtil.log(3, VERBOSE, TAG, "setInventoryChannelReportState() state=" + state);

        if (state > 1 || state < 0) {
            LogUtil.log(0, VERBOSE, TAG, "Range: RFID.ON or RFID.OFF");
            return -3;
        }
        if (isBlocked()) {
            return -4;
        }
        if (!isModuleConnected()) {
            return -7;
        }

        return protocol.setSetting(91, Integer.toString(state));
    }

    /**
     * Reads setting 92. Null or empty text gives -1.
     */
    @Override
    public int getInventoryPcReportState() {
        LogUtil.log(3, VERBOSE, TAG, "getInventoryPcReportState()");

        if (isBlocked()) {
            return -4;
        }
        if (!isModuleConnected()) {
            return -7;
        }

        String ret = protocol.getSetting(92);
        if (ret == null || "".equals(ret)) {
            return -1;
        }

        return ArrayUtil.parseDecimalInt(ret);
    }

    /**
     * Accepts only 0 or 1 and writes setting 92.
     */
    @Override
    public int setInventoryPcReportState(int state) {
        LogUtil.log(3, VERBOSE, TAG, "setInventoryPcReportState() state=" + state);

        if (state > 1 || state < 0) {
            LogUtil.log(0, VERBOSE, TAG, "Range: RFID.ON or RFID.OFF");
            return -3;
        }
        if (isBlocked()) {
            return -4;
        }
        if (!isModuleConnected()) {
            return -7;
        }

        return protocol.setSetting(92, Integer.toString(state));
    }

    /**
     * Reads setting 93. Null or empty text gives -1.
     */
    @Override
    public int getInventoryAntennaPortReportState() {
        LogUtil.log(3, VERBOSE, TAG, "getInventoryAntennaPortReportState()");

        if (isBlocked()) {
            return -4;
        }
        if (!isModuleConnected()) {
            return -7;
        }

        String ret = protocol.getSetting(93);
        if (ret == null || "".equals(ret)) {
            return -1;
        }

        return ArrayUtil.parseDecimalInt(ret);
    }

    /**
     * Accepts only 0 or 1 and writes setting 93.
     */
    @Override
    public int setInventoryAntennaPortReportState(int state) {
        LogUtil.log(3, VERBOSE, TAG, "setInventoryAntennaPortReportState() state=" + state);

        if (state > 1 || state < 0) {
            LogUtil.log(0, VERBOSE, TAG, "Range: RFID.ON or RFID.OFF");
            return -3;
        }
        if (isBlocked()) {
            return -4;
        }
        if (!isModuleConnected()) {
            return -7;
        }

        return protocol.setSetting(93, Integer.toString(state));
    }

    /**
     * Reads setting 94. Null or empty text gives -1.
     */
    @Override
    public int getInventoryEpcFilterState() {
        LogUtil.log(3, VERBOSE, TAG, "getInventoryEpcFilterState()");

        if (isBlocked()) {
            return -4;
        }
        if (!isModuleConnected()) {
            return -7;
        }

        String ret = protocol.getSetting(94);
        if (ret == null || "".equals(ret)) {
            return -1;
        }

        return ArrayUtil.parseDecimalInt(ret);
    }

    /**
     * Accepts only 0 or 1 and writes setting 94.
     */
    @Override
    public int setInventoryEpcFilterState(int state) {
        LogUtil.log(3, VERBOSE, TAG, "setInventoryEpcFilterState() state=" + state);

        if (state > 1 || state < 0) {
            LogUtil.log(0, VERBOSE, TAG, "Range: RFID.ON or RFID.OFF");
            return -3;
        }
        if (isBlocked()) {
            return -4;
        }
        if (!isModuleConnected()) {
            return -7;
        }

        return protocol.setSetting(94, Integer.toString(state));
    }

    /**
     * Reads setting 95. Null or empty text gives -1.
     */
    @Override
    public int getInventoryMode() {
        LogUtil.log(3, VERBOSE, TAG, "getInventoryMode()");

        if (isBlocked()) {
            return -4;
        }
        if (!isModuleConnected()) {
            return -7;
        }

        String ret = protocol.getSetting(95);
        if (ret == null || "".equals(ret)) {
            return -1;
        }

        return ArrayUtil.parseDecimalInt(ret);
    }

    /**
     * Accepts only 0 or 1 and writes setting 95 with no busy check.
     */
    @Override
    public int setInventoryMode(int mode) {
        LogUtil.log(3, VERBOSE, TAG, "setInventoryMode() mode=" + mode);

        if (mode > 1 || mode < 0) {
            LogUtil.log(0, VERBOSE, TAG, "Range: RFID.InventoryMode.MULTI or RFID.InventoryMode.SINGLE");
            return -3;
        }
        if (isBlocked()) {
            return -4;
        }
        if (!isModuleConnected()) {
            return -7;
        }

        return protocol.setSetting(95, Integer.toString(mode));
    }

    /**
     * Starts an inventory with mode 1. Every tag command follows the same three steps with one
     * mode number. First configureInventory() or configureInventorySelection() prepares the mode.
     * Then configureChallenge() runs for the same mode. Finally the command itself is sent. A
     * false configure step gives -1, and any non-zero challenge result is returned unchanged.
     */
    @Override
    public int startInventory() {
        LogUtil.log(3, VERBOSE, TAG, "startInventory()");

        if (isBlocked()) {
            return -4;
        }
        if (!isModuleConnected()) {
            return -7;
        }
        if (isBusy()) {
            return -4;
        }

        if (!protocol.configureInventory(1)) {
            return -1;
        }

        int ret = protocol.configureChallenge(1);
        if (ret != 0) {
            return ret;
        }

        return protocol.startInventory();
    }

    /**
     * Same steps as startInventory(), but the caller chooses selection use, continuous mode and PC
     * inclusion.
     */
    @Override
    @Deprecated
    public int startInventory(boolean continuousMode, boolean enableSelection, boolean includePc) {
        LogUtil.log(3, VERBOSE, TAG, "startInventory() continuousMode=" + continuousMode + " enableSelection=" + enableSelection + " includePc=" + includePc);

        if (isBlocked()) {
            return -4;
        }
        if (!isModuleConnected()) {
            return -7;
        }
        if (isBusy()) {
            return -4;
        }

        // Only enableSelection reaches the configure step. continuousMode and includePc go only to
        // the final start call.
        if (!protocol.configureInventorySelection(1, enableSelection)) {
            return -1;
        }

        int ret = protocol.configureChallenge(1);
        if (ret != 0) {
            return ret;
        }

        return protocol.startInventoryFiltered(continuousMode, includePc);
    }

    /**
     * Uses mode 7 through configureInventoryWriteMode(), which also receives the retry count 0 ..
     * 2, and sends no password (null). A count of 3 gives -3.
     */
    @Override
    public int blockWrite(int bank, int wordPtr, @NonNull String data, int accessRetryCount) {
        LogUtil.log(3, VERBOSE, TAG, "blockWrite() bank=" + bank + " offset=" + wordPtr + " data=" + data + " mode=" + accessRetryCount);

        if (!RfidUtil.isValidBank(bank)) {
            return -3;
        }
        if (accessRetryCount < 0 || accessRetryCount > 2) {
            return -3;
        }
        if (isBlocked()) {
            return -4;
        }
        if (!isModuleConnected()) {
            return -7;
        }
        if (isBusy()) {
            return -4;
        }

        if (!protocol.configureInventoryWriteMode(7, accessRetryCount)) {
            return -1;
        }

        int ret = protocol.configureChallenge(7);
        if (ret != 0) {
            return ret;
        }

        return protocol.blockWrite(bank, wordPtr, data, null);
    }

    /**
     * The bank is checked first, then the password, then the retry count; each failure gives -3.
     */
    @Override
    @Deprecated
    public int blockWrite(int bank, int wordPtr, @NonNull String data, int accessRetryCount, @NonNull String accessPassword) {
        LogUtil.log(3, VERBOSE, TAG, "blockWrite() bank=" + bank + " offset=" + wordPtr + " data=" + data + " mode=" + accessRetryCount + " accessPassword=****");

        if (!RfidUtil.isValidBank(bank)) {
            return -3;
        }
        if (!RfidUtil.isValidPassword(accessPassword)) {
            return -3;
        }
        if (accessRetryCount < 0 || accessRetryCount > 2) {
            return -3;
        }
        if (isBlocked()) {
            return -4;
        }
        if (!isModuleConnected()) {
            return -7;
        }
        if (isBusy()) {
            return -4;
        }

        if (!protocol.configureInventoryWriteMode(7, accessRetryCount)) {
            return -1;
        }

        int ret = protocol.configureChallenge(7);
        if (ret != 0) {
            return ret;
        }

        return protocol.blockWrite(bank, wordPtr, data, accessPassword);
    }

    /**
     * This is the only write overload that passes both the retry count and the selection flag,
     * through configureInventoryWriteModeSelection().
     */
    @Override
    @Deprecated
    public int blockWrite(int bank, int wordPtr, @NonNull String data, int accessRetryCount, @NonNull String accessPassword, boolean enableSelection) {
        LogUtil.log(3, VERBOSE, TAG, "blockWrite() bank=" + bank + " offset=" + wordPtr + " data=" + data + " mode=" + accessRetryCount + " accessPassword=****" + " enableSelection=" + enableSelection);

        if (!RfidUtil.isValidBank(bank)) {
            return -3;
        }
        if (!RfidUtil.isValidPassword(accessPassword)) {
            return -3;
        }
        if (accessRetryCount < 0 || accessRetryCount > 2) {
            return -3;
        }
        if (isBlocked()) {
            return -4;
        }
        if (!isModuleConnected()) {
            return -7;
        }
        if (isBusy()) {
            return -4;
        }

        if (!protocol.configureInventoryWriteModeSelection(7, accessRetryCount, enableSelection)) {
            return -1;
        }

        int ret = protocol.configureChallenge(7);
        if (ret != 0) {
            return ret;
        }

        return protocol.blockWrite(bank, wordPtr, data, accessPassword);
    }

    /**
     * An action of 0 runs mode 9, and any other action runs mode 10. The mask, pointer and range
     * are not checked here, and no password is sent.
     */
    @Override
    public int blockPermalock(int bank, int blockPtr, int blockRange, int action, @NonNull String mask) {
        LogUtil.log(3, VERBOSE, TAG, "blockPermalock() bank=" + bank + " blockPtr=" + blockPtr + " blockRange=" + blockRange + " action=" + action + " mask=" + mask);

        if (!RfidUtil.isValidBank(bank)) {
            return -3;
        }
        if (isBlocked()) {
            return -4;
        }
        if (!isModuleConnected()) {
            return -7;
        }
        if (isBusy()) {
            return -4;
        }

        // Example: action 1 selects mode 10 for both configure steps, and the action itself still
        // goes to blockPermaLock().
        int inventoryMode = (action == 0) ? 9 : 10;

        if (!protocol.configureInventory(inventoryMode)) {
            return -1;
        }

        int ret = protocol.configureChallenge(inventoryMode);
        if (ret != 0) {
            return ret;
        }

        return protocol.blockPermaLock(bank, blockPtr, blockRange, action, mask, null);
    }

    /**
     * Same as the password-less overload, but the password must pass RfidUtil.isValidPassword()
     * first.
     */
    @Override
    @Deprecated
    public int blockPermalock(int bank, int blockPtr, int blockRange, int action, @NonNull String mask, @NonNull String accessPassword) {
        LogUtil.log(3, VERBOSE, TAG, "blockPermalock() bank=" + bank + " blockPtr=" + blockPtr + " blockRange=" + blockRange + " action=" + action + " mask=" + mask + " accessPassword=****");

        if (!RfidUtil.isValidBank(bank)) {
            return -3;
        }
        if (!RfidUtil.isValidPassword(accessPassword)) {
            return -3;
        }
        if (isBlocked()) {
            return -4;
        }
        if (!isModuleConnected()) {
            return -7;
        }
        if (isBusy()) {
            return -4;
        }

        int inventoryMode = (action == 0) ? 9 : 10;

        if (!protocol.configureInventory(inventoryMode)) {
            return -1;
        }

        int ret = protocol.configureChallenge(inventoryMode);
        if (ret != 0) {
            return ret;
        }

        return protocol.blockPermaLock(bank, blockPtr, blockRange, action, mask, accessPassword);
    }

    /**
     * Uses configureInventorySelection() so the caller decides whether selection applies to mode 9
     * or 10.
     */
    @Override
    @Deprecated
    public int blockPermalock(int bank, int blockPtr, int blockRange, int action, @NonNull String mask, @NonNull String accessPassword, boolean enableSelection) {
        LogUtil.log(3, VERBOSE, TAG, "blockPermalock() bank=" + bank + " blockPtr=" + blockPtr + " blockRange=" + blockRange + " action=" + action + " mask=" + mask + " accessPassword=****" + " enableSelection=" + enableSelection);

        if (!RfidUtil.isValidBank(bank)) {
            return -3;
        }
        if (!RfidUtil.isValidPassword(accessPassword)) {
            return -3;
        }
        if (isBlocked()) {
            return -4;
        }
        if (!isModuleConnected()) {
            return -7;
        }
        if (isBusy()) {
            return -4;
        }

        int inventoryMode = (action == 0) ? 9 : 10;

        if (!protocol.configureInventorySelection(inventoryMode, enableSelection)) {
            return -1;
        }

        int ret = protocol.configureChallenge(inventoryMode);
        if (ret != 0) {
            return ret;
        }

        return protocol.blockPermaLock(bank, blockPtr, blockRange, action, mask, accessPassword);
    }

    /**
     * Block erase using mode 8; the overloads that take a password are blockErase().
     */
    @Override
    public int blockErase(int bank, int wordPtr, int range) {
        LogUtil.log(3, VERBOSE, TAG, "blockErase() bank=" + bank + " offset=" + wordPtr + " count=" + range);

        if (!RfidUtil.isValidBank(bank)) {
            return -3;
        }
        if (isBlocked()) {
            return -4;
        }
        if (!isModuleConnected()) {
            return -7;
        }
        if (isBusy()) {
            return -4;
        }

        if (!protocol.configureInventory(8)) {
            return -1;
        }

        int ret = protocol.configureChallenge(8);
        if (ret != 0) {
            return ret;
        }

        return protocol.blockErase(bank, wordPtr, range, null);
    }

    /**
     * Mode 8 with a password that is checked before the guards.
     */
    @Override
    @Deprecated
    public int blockErase(int bank, int wordPtr, int range, @NonNull String accessPassword) {
        LogUtil.log(3, VERBOSE, TAG, "blockErase() bank=" + bank + " offset=" + wordPtr + " count=" + range + "accessPassword=****");

        if (!RfidUtil.isValidBank(bank)) {
            return -3;
        }
        if (!RfidUtil.isValidPassword(accessPassword)) {
            return -3;
        }
        if (isBlocked()) {
            return -4;
        }
        if (!isModuleConnected()) {
            return -7;
        }
        if (isBusy()) {
            return -4;
        }

        if (!protocol.configureInventory(8)) {
            return -1;
        }

        int ret = protocol.configureChallenge(8);
        if (ret != 0) {
            return ret;
        }

        return protocol.blockErase(bank, wordPtr, range, accessPassword);
    }

    /**
     * Mode 8 with a password and a selection flag handed to configureInventorySelection().
     */
    @Override
    @Deprecated
    public int blockErase(int bank, int wordPtr, int range, @NonNull String accessPassword, boolean enableSelection) {
        LogUtil.log(3, VERBOSE, TAG, "blockErase() bank=" + bank + " offset=" + wordPtr + " count=" + range + " accessPassword=****" + " enableSelection=" + enableSelection);

        if (!RfidUtil.isValidBank(bank)) {
            return -3;
        }
        if (!RfidUtil.isValidPassword(accessPassword)) {
            return -3;
        }
        if (isBlocked()) {
            return -4;
        }
        if (!isModuleConnected()) {
            return -7;
        }
        if (isBusy()) {
            return -4;
        }

        if (!protocol.configureInventorySelection(8, enableSelection)) {
            return -1;
        }

        int ret = protocol.configureChallenge(8);
        if (ret != 0) {
            return ret;
        }

        return protocol.blockErase(bank, wordPtr, range, accessPassword);
    }

    /**
     * Kill using mode 5 with no passwords. The kill() overloads pass both passwords, and each
     * must pass RfidUtil.isValidPassword().
     */
    @Override
    public int kill() {
        LogUtil.log(3, VERBOSE, TAG, "kill()");

        if (isBlocked()) {
            return -4;
        }
        if (!isModuleConnected()) {
            return -7;
        }
        if (isBusy()) {
            return -4;
        }

        if (!protocol.configureInventory(5)) {
            return -1;
        }

        int ret = protocol.configureChallenge(5);
        if (ret != 0) {
            return ret;
        }

        return protocol.killTag(null, null);
    }

    /**
     * The kill password is checked before the access password, and both failures give -3.
     */
    @Override
    @Deprecated
    public int kill(@NonNull String killPassword, @NonNull String accessPassword) {
        LogUtil.log(3, VERBOSE, TAG, "kill() killPassword=****" + " accessPassword=****");

        if (!RfidUtil.isValidPassword(killPassword)) {
            return -3;
        }
        if (!RfidUtil.isValidPassword(accessPassword)) {
            return -3;
        }
        if (isBlocked()) {
            return -4;
        }
        if (!isModuleConnected()) {
            return -7;
        }
        if (isBusy()) {
            return -4;
        }

        if (!protocol.configureInventory(5)) {
            return -1;
        }

        int ret = protocol.configureChallenge(5);
        if (ret != 0) {
            return ret;
        }

        return protocol.killTag(killPassword, accessPassword);
    }

    /**
     * Same checks as the two-password kill(), with the selection flag going into the mode 5
     * configure step.
     */
    @Override
    @Deprecated
    public int kill(@NonNull String killPassword, @NonNull String accessPassword, boolean enableSelection) {
        LogUtil.log(3, VERBOSE, TAG, "kill() killPassword=****" + " accessPassword=****");

        if (!RfidUtil.isValidPassword(killPassword)) {
            return -3;
        }
        if (!RfidUtil.isValidPassword(accessPassword)) {
            return -3;
        }
        if (isBlocked()) {
            return -4;
        }
        if (!isModuleConnected()) {
            return -7;
        }
        if (isBusy()) {
            return -4;
        }

        if (!protocol.configureInventorySelection(5, enableSelection)) {
            return -1;
        }

        int ret = protocol.configureChallenge(5);
        if (ret != 0) {
            return ret;
        }

        return protocol.killTag(killPassword, accessPassword);
    }

    /**
     * Mask and action must each be exactly 4 characters long; only their length is checked here.
     * The command runs in mode 6 without a password.
     */
    @Override
    public int lock(@NonNull String lockMask, @NonNull String action) {
        LogUtil.log(3, VERBOSE, TAG, "lock() lockMask=" + lockMask + " action=" + action);

        if (lockMask == null || lockMask.length() != 4) {
            LogUtil.log(0, VERBOSE, TAG, "Mask error. Correct length = RFID.LOCK_MASK_LENGTH");
            return -3;
        }
        if (action == null || action.length() != 4) {
            LogUtil.log(0, VERBOSE, TAG, "Action error. Correct length = RFID.LOCK_ACTION_LENGTH");
            return -3;
        }
        if (isBlocked()) {
            return -4;
        }
        if (!isModuleConnected()) {
            return -7;
        }
        if (isBusy()) {
            return -4;
        }

        if (!protocol.configureInventory(6)) {
            return -1;
        }

        int ret = protocol.configureChallenge(6);
        if (ret != 0) {
            return ret;
        }

        return protocol.lockMemory(lockMask, action, null);
    }

    /**
     * Adds the password check after the two length checks, still in mode 6.
     */
    @Override
    @Deprecated
    public int lock(@NonNull String lockMask, @NonNull String action, @NonNull String accessPassword) {
        LogUtil.log(3, VERBOSE, TAG, "lock() lockMask=" + lockMask + " action=" + action + " accessPassword=****");

        if (lockMask == null || lockMask.length() != 4) {
            LogUtil.log(0, VERBOSE, TAG, "Mask error. Correct length = RFID.LOCK_MASK_LENGTH");
            return -3;
        }
        if (action == null || action.length() != 4) {
            LogUtil.log(0, VERBOSE, TAG, "Action error. Correct length = RFID.LOCK_ACTION_LENGTH");
            return -3;
        }
        if (!RfidUtil.isValidPassword(accessPassword)) {
            return -3;
        }
        if (isBlocked()) {
            return -4;
        }
        if (!isModuleConnected()) {
            return -7;
        }
        if (isBusy()) {
            return -4;
        }

        if (!protocol.configureInventory(6)) {
            return -1;
        }

        int ret = protocol.configureChallenge(6);
        if (ret != 0) {
            return ret;
        }

        return protocol.lockMemory(lockMask, action, accessPassword);
    }

    /**
     * Mode 6 with a password and a selection flag handed to configureInventorySelection().
     */
    @Override
    @Deprecated
    public int lock(@NonNull String lockMask, @NonNull String action, @NonNull String accessPassword, boolean enableSelection) {
        LogUtil.log(3, VERBOSE, TAG, "lock() lockMask=" + lockMask + " action=" + action + " accessPassword=****" + " enableSelection=" + enableSelection);

        if (lockMask == null || lockMask.length() != 4) {
            LogUtil.log(0, VERBOSE, TAG, "Mask error. Correct length = RFID.LOCK_MASK_LENGTH");
            return -3;
        }
        if (action == null || action.length() != 4) {
            LogUtil.log(0, VERBOSE, TAG, "Action error. Correct length = RFID.LOCK_ACTION_LENGTH");
            return -3;
        }
        if (!RfidUtil.isValidPassword(accessPassword)) {
            return -3;
        }
        if (isBlocked()) {
            return -4;
        }
        if (!isModuleConnected()) {
            return -7;
        }
        if (isBusy()) {
            return -4;
        }

        if (!protocol.configureInventorySelection(6, enableSelection)) {
            return -1;
        }

        int ret = protocol.configureChallenge(6);
        if (ret != 0) {
            return ret;
        }

        return protocol.lockMemory(lockMask, action, accessPassword);
    }

    /**
     * Memory read using mode 3. The overloads that take a password are read().
     */
    @Override
    public int read(int bank, int wordPtr, int range) {
        LogUtil.log(3, VERBOSE, TAG, "read() bank=" + bank + " startLocation=" + wordPtr + " length=" + range);

        if (!RfidUtil.isValidBank(bank)) {
            return -3;
        }
        if (isBlocked()) {
            return -4;
        }
        if (!isModuleConnected()) {
            return -7;
        }
        if (isBusy()) {
            return -4;
        }

        if (!protocol.configureInventory(3)) {
            return -1;
        }

        int ret = protocol.configureChallenge(3);
        if (ret != 0) {
            return ret;
        }

        return protocol.readMemory(bank, wordPtr, range, null);
    }

    /**
     * Mode 3 with a password that is checked before the guards.
     */
    @Override
    @Deprecated
    public int read(int bank, int wordPtr, int range, @NonNull String accessPassword) {
        LogUtil.log(3, VERBOSE, TAG, "read() bank=" + bank + " startLocation=" + wordPtr + " length=" + range + " accessPassword=****");

        if (!RfidUtil.isValidBank(bank)) {
            return -3;
        }
        if (!RfidUtil.isValidPassword(accessPassword)) {
            return -3;
        }
        if (isBlocked()) {
            return -4;
        }
        if (!isModuleConnected()) {
            return -7;
        }
        if (isBusy()) {
            return -4;
        }

        if (!protocol.configureInventory(3)) {
            return -1;
        }

        int ret = protocol.configureChallenge(3);
        if (ret != 0) {
            return ret;
        }

        return protocol.readMemory(bank, wordPtr, range, accessPassword);
    }

    /**
     * Mode 3 with a password and a selection flag for the configure step.
     */
    @Override
    @Deprecated
    public int read(int bank, int wordPtr, int range, @NonNull String accessPassword, boolean enableSelection) {
        LogUtil.log(3, VERBOSE, TAG, "read() bank=" + bank + " startLocation=" + wordPtr + " length=" + range + " accessPassword=****" + " enableSelection=" + enableSelection);

        if (!RfidUtil.isValidBank(bank)) {
            return -3;
        }
        if (!RfidUtil.isValidPassword(accessPassword)) {
            return -3;
        }
        if (isBlocked()) {
            return -4;
        }
        if (!isModuleConnected()) {
            return -7;
        }
        if (isBusy()) {
            return -4;
        }

        if (!protocol.configureInventorySelection(3, enableSelection)) {
            return -1;
        }

        int ret = protocol.configureChallenge(3);
        if (ret != 0) {
            return ret;
        }

        return protocol.readMemory(bank, wordPtr, range, accessPassword);
    }

    /**
     * Mode 4. The last writeMemory() argument repeats the mode number, just as the password
     * writers pass 11 and 12.
     */
    @Override
    public int write(int bank, int wordPtr, @NonNull String data) {
        LogUtil.log(3, VERBOSE, TAG, "write() bank=" + bank + " startLocation=" + wordPtr + " data=" + data);

        if (!RfidUtil.isValidBank(bank)) {
            return -3;
        }
        if (isBlocked()) {
            return -4;
        }
        if (!isModuleConnected()) {
            return -7;
        }
        if (isBusy()) {
            return -4;
        }

        if (!protocol.configureInventory(4)) {
            return -1;
        }

        int ret = protocol.configureChallenge(4);
        if (ret != 0) {
            return ret;
        }

        return protocol.writeMemory(bank, wordPtr, data, null, 4);
    }

    /**
     * Mode 4 with a password that is checked before the guards.
     */
    @Override
    @Deprecated
    public int write(int bank, int wordPtr, @NonNull String data, @NonNull String accessPassword) {
        LogUtil.log(3, VERBOSE, TAG, "write() bank=" + bank + " startLocation=" + wordPtr + " data=" + data + " accessPassword=****");

        if (!RfidUtil.isValidBank(bank)) {
            return -3;
        }
        if (!RfidUtil.isValidPassword(accessPassword)) {
            return -3;
        }
        if (isBlocked()) {
            return -4;
        }
        if (!isModuleConnected()) {
            return -7;
        }
        if (isBusy()) {
            return -4;
        }

        if (!protocol.configureInventory(4)) {
            return -1;
        }

        int ret = protocol.configureChallenge(4);
        if (ret != 0) {
            return ret;
        }

        return protocol.writeMemory(bank, wordPtr, data, accessPassword, 4);
    }

    /**
     * Mode 4 with a password and a selection flag.
     */
    @Override
    @Deprecated
    public int write(int bank, int wordPtr, @NonNull String data, @NonNull String accessPassword, boolean enableSelection) {
        LogUtil.log(3, VERBOSE, TAG, "write() bank=" + bank + " startLocation=" + wordPtr + " data=" + data + " accessPassword=****");

        if (!RfidUtil.isValidBank(bank)) {
            return -3;
        }
        if (!RfidUtil.isValidPassword(accessPassword)) {
            return -3;
        }
        if (isBlocked()) {
            return -4;
        }
        if (!isModuleConnected()) {
            return -7;
        }
        if (isBusy()) {
            return -4;
        }

        if (!protocol.configureInventorySelection(4, enableSelection)) {
            return -1;
        }

        int ret = protocol.configureChallenge(4);
        if (ret != 0) {
            return ret;
        }

        return protocol.writeMemory(bank, wordPtr, data, accessPassword, 4);
    }

    /**
     * Mode 11, writing bank 0 from word 2. The new value in data is not validated here.
     */
    @Override
    public int writeAccessPassword(@NonNull String data) {
        LogUtil.log(3, VERBOSE, TAG, "writeAccessPassword() data=****");

        if (isBlocked()) {
            return -4;
        }
        if (!isModuleConnected()) {
            return -7;
        }
        if (isBusy()) {
            return -4;
        }

        if (!protocol.configureInventory(11)) {
            return -1;
        }

        int ret = protocol.configureChallenge(11);
        if (ret != 0) {
            return ret;
        }

        return protocol.writeMemory(0, 2, data, null, 11);
    }

    /**
     * Only the current password is validated, not the new value.
     */
    @Override
    @Deprecated
    public int writeAccessPassword(@NonNull String data, @NonNull String accessPassword) {
        LogUtil.log(3, VERBOSE, TAG, "writeAccessPassword() data=****" + " accessPassword=****");

        if (!RfidUtil.isValidPassword(accessPassword)) {
            return -3;
        }
        if (isBlocked()) {
            return -4;
        }
        if (!isModuleConnected()) {
            return -7;
        }
        if (isBusy()) {
            return -4;
        }

        if (!protocol.configureInventory(11)) {
            return -1;
        }

        int ret = protocol.configureChallenge(11);
        if (ret != 0) {
            return ret;
        }

        return protocol.writeMemory(0, 2, data, accessPassword, 11);
    }

    /**
     * Mode 11 with a selection flag; the new value is still not validated.
     */
    @Override
    @Deprecated
    public int writeAccessPassword(@NonNull String data, @NonNull String accessPassword, boolean enableSelection) {
        LogUtil.log(3, VERBOSE, TAG, "writeAccessPassword() data=****" + " accessPassword=****" + " enableSelection=" + enableSelection);

        if (!RfidUtil.isValidPassword(accessPassword)) {
            return -3;
        }
        if (isBlocked()) {
            return -4;
        }
        if (!isModuleConnected()) {
            return -7;
        }
        if (isBusy()) {
            return -4;
        }

        if (!protocol.configureInventorySelection(11, enableSelection)) {
            return -1;
        }

        int ret = protocol.configureChallenge(11);
        if (ret != 0) {
            return ret;
        }

        return protocol.writeMemory(0, 2, data, accessPassword, 11);
    }

    /**
     * Mode 12, writing bank 0 from word 0. The new value is not validated here.
     */
    @Override
    public int writeKillPassword(@NonNull String data) {
        LogUtil.log(3, VERBOSE, TAG, "writeKillPassword() data=****");

        if (isBlocked()) {
            return -4;
        }
        if (!isModuleConnected()) {
            return -7;
        }
        if (isBusy()) {
            return -4;
        }

        if (!protocol.configureInventory(12)) {
            return -1;
        }

        int ret = protocol.configureChallenge(12);
        if (ret != 0) {
            return ret;
        }

        return protocol.writeMemory(0, 0, data, null, 12);
    }

    /**
     * Only the current password is validated, not the new value.
     */
    @Override
    @Deprecated
    public int writeKillPassword(@NonNull String data, @NonNull String accessPassword) {
        LogUtil.log(3, VERBOSE, TAG, "writeKillPassword() data=****" + " accessPassword=****");

        if (!RfidUtil.isValidPassword(accessPassword)) {
            return -3;
        }
        if (isBlocked()) {
            return -4;
        }
        if (!isModuleConnected()) {
            return -7;
        }
        if (isBusy()) {
            return -4;
        }

        if (!protocol.configureInventory(12)) {
            return -1;
        }

        int ret = protocol.configureChallenge(12);
        if (ret != 0) {
            return ret;
        }

        return protocol.writeMemory(0, 0, data, accessPassword, 12);
    }

    /**
     * Mode 12 with a selection flag; the new value is still not validated.
     */
    @Override
    @Deprecated
    public int writeKillPassword(@NonNull String data, @NonNull String accessPassword, boolean enableSelection) {
        LogUtil.log(3, VERBOSE, TAG, "writeKillPassword() data=****" + " accessPassword=****" + " enableSelection=" + enableSelection);

        if (!RfidUtil.isValidPassword(accessPassword)) {
            return -3;
        }
        if (isBlocked()) {
            return -4;
        }
        if (!isModuleConnected()) {
            return -7;
        }
        if (isBusy()) {
            return -4;
        }

        if (!protocol.configureInventorySelection(12, enableSelection)) {
            return -1;
        }

        int ret = protocol.configureChallenge(12);
        if (ret != 0) {
            return ret;
        }

        return protocol.writeMemory(0, 0, data, accessPassword, 12);
    }

    /**
     * Reads OEM setting 72, which setBaudrate() writes.
     */
    @Override
    public int getBaudrate() {
        LogUtil.log(3, VERBOSE, TAG, "getBaudrate()");

        if (isBlocked()) {
            return -4;
        }
        if (!isModuleConnected()) {
            return -7;
        }
        if (isBusy()) {
            return -4;
        }

        return protocol.getOemSetting(72);
    }

    /**
     * The rate must appear in the supported list. Only the module setting changes; the baudrate
     * field that tryConnect() uses keeps its constructor value.
     */
    @Override
    public int setBaudrate(int baudrate) {
        LogUtil.log(3, VERBOSE, TAG, "setBaudrate()");

        boolean validBaudrate = false;
        for (int br : ConfigUtil.getRfidSerialPortSupportedBaudrateList()) {
            if (br == baudrate) {
                validBaudrate = true;
                break;
            }
        }
        if (!validBaudrate) {
            return -3;
        }

        if (isBlocked()) {
            return -4;
        }
        if (!isModuleConnected()) {
            return -7;
        }
        if (isBusy()) {
            return -4;
        }

        return protocol.setOemSetting(72, Integer.toString(baudrate));
    }

    /**
     * Gives null on any guard failure. connect() relies on that null to leave the channels alone.
     */
    @Override
    @Nullable
    public ChannelInfo[] getChannelInfo() {
        LogUtil.log(3, VERBOSE, TAG, "getChanneInfo()");

        if (isBlocked()) {
            return null;
        }
        if (!isModuleConnected()) {
            return null;
        }
        if (isBusy()) {
            return null;
        }

        return protocol.readChannelEntries();
    }

    /**
     * The array is handed over whole; its length and entries are not checked here.
     */
    @Override
    public int setChannelInfo(@NonNull ChannelInfo[] channelInfo) {
        LogUtil.log(3, VERBOSE, TAG, "setChannelInfo()");

        if (channelInfo == null) {
            return -3;
        }
        if (isBlocked()) {
            return -4;
        }
        if (!isModuleConnected()) {
            return -7;
        }
        if (isBusy()) {
            return -4;
        }

        return protocol.writeChannelEntries(channelInfo);
    }

    /**
     * Only the connection is checked, so it also answers while blocked or busy. Empty text from
     * setting 80 becomes RfidResult.ERROR_STR.
     */
    @Override
    @NonNull
    public String getAccessPassword() {
        LogUtil.log(3, VERBOSE, TAG, "getAccessPassword()");

        if (!isModuleConnected()) {
            return RfidResult.ERROR_STR;
        }

        String ret = protocol.getSetting(80);
        if ("".equals(ret)) {
            return RfidResult.ERROR_STR;
        }

        return ret;
    }

    /**
     * Passes the value unchecked to setting 80. Unlike the tag commands that take a password, no
     * isValidPassword() test applies.
     */
    @Override
    public int setAccessPassword(@NonNull String value) {
        LogUtil.log(3, VERBOSE, TAG, "setAccessPassword()");

        if (!isModuleConnected()) {
            return -7;
        }

        return protocol.setSetting(80, value);
    }

    /**
     * Same pattern as getAccessPassword() for setting 81.
     */
    @Override
    @NonNull
    public String getKillPassword() {
        LogUtil.log(3, VERBOSE, TAG, "getKillPassword()");

        if (!isModuleConnected()) {
            return RfidResult.ERROR_STR;
        }

        String ret = protocol.getSetting(81);
        if ("".equals(ret)) {
            return RfidResult.ERROR_STR;
        }

        return ret;
    }

    /**
     * Passes the value unchecked to setting 81, with only the connection checked.
     */
    @Override
    public int setKillPassword(@NonNull String value) {
        LogUtil.log(3, VERBOSE, TAG, "setKillPassword()");

        if (!isModuleConnected()) {
            return -7;
        }

        return protocol.setSetting(81, value);
    }

    /**
     * Gives null on any guard failure, otherwise the protocol's scheduler object.
     */
    @Override
    @Nullable
    public ProtocolScheduler getProtocolSchedulerConfiguration() {
        LogUtil.log(3, VERBOSE, TAG, "getProtocolSchedulerConfiguration()");

        if (isBlocked()) {
            return null;
        }
        if (!isModuleConnected()) {
            return null;
        }
        if (isBusy()) {
            return null;
        }

        return protocol.getProtocolSchedulerInfo();
    }

    /**
     * The on time comes straight from the protocol, behind the usual guards.
     */
    @Override
    public int getTxOnTime() {
        LogUtil.log(3, VERBOSE, TAG, "getTxOnTime()");

        if (isBlocked()) {
            return -4;
        }
        if (!isModuleConnected()) {
            return -7;
        }
        if (isBusy()) {
            return -4;
        }

        return protocol.getTxOnTime();
    }

    /**
     * Returns the result of the on-time write alone. The follow-up dwell write for port 0 runs
     * only on success on supported devices, and its result is ignored.
     */
    @Override
    public int setTxOnTime(int txOnTime) {
        LogUtil.log(3, VERBOSE, TAG, "setTxOnTime()");

        if (isBlocked()) {
            return -4;
        }
        if (!isModuleConnected()) {
            return -7;
        }
        if (isBusy()) {
            return -4;
        }

        int ret = protocol.setTxOnTime(txOnTime);
        if (ret == 0) {
            if (DeviceUtil.supported()) {
                // A negative off time means the read failed, and then the dwell is left alone.
                // Example: on 200 with off 100 writes "300".
                int offTime = protocol.getTxOffTime();
                if (offTime >= 0) {
                    // Keep the antenna dwell time equal to on time plus off time.
                    protocol.setRegSetting(58, 0, Integer.toString(txOnTime + offTime), Integer.toString(antennaPortCount), null, null);
                }
            }
        }

        return ret;
    }

    /**
     * The off time comes straight from the protocol, behind the usual guards.
     */
    @Override
    public int getTxOffTime() {
        LogUtil.log(3, VERBOSE, TAG, "getTxOffTime()");

        if (isBlocked()) {
            return -4;
        }
        if (!isModuleConnected()) {
            return -7;
        }
        if (isBusy()) {
            return -4;
        }

        return protocol.getTxOffTime();
    }

    @Override
    public int setTxOffTime(int txOffTime) {
        LogUtil.log(3, VERBOSE, TAG, "setTxOffTime()");

        if (isBlocked()) {
            return -4;
        }
        if (!isModuleConnected()) {
            return -7;
        }
        if (isBusy()) {
            return -4;
        }

        // Mirrors setTxOnTime(). On success on DeviceUtil-supported devices, the on time is read
        // back, and register 58 for port 0 becomes on time plus off time, for example 380 + 20 =
        // 400.
        int ret = protocol.setTxOffTime(txOffTime);
        if (ret == 0) {
            if (DeviceUtil.supported()) {
                int onTime = protocol.getTxOnTime();
                if (onTime >= 0) {
                    protocol.setRegSetting(58, 0, Integer.toString(onTime + txOffTime), Integer.toString(antennaPortCount), null, null);
                }
            }
        }

        return ret;
    }

    /**
     * This getter and the setters that follow down to setLbtFallbackTime() delegate directly after the
     * usual checks. Their values are not range-checked here.
     */
    @Override
    public int getTxOnOverheadTime() {
        LogUtil.log(3, VERBOSE, TAG, "getTxOnOverheadTime()");

        if (isBlocked()) {
            return -4;
        }
        if (!isModuleConnected()) {
            return -7;
        }
        if (isBusy()) {
            return -4;
        }

        return protocol.getTxOnOverheadTime();
    }

    /**
     * The overhead value goes to the protocol unchanged.
     */
    @Override
    public int setTxOnOverheadTime(int overhead) {
        LogUtil.log(3, VERBOSE, TAG, "setTxOnOverheadTime()");

        if (isBlocked()) {
            return -4;
        }
        if (!isModuleConnected()) {
            return -7;
        }
        if (isBusy()) {
            return -4;
        }

        return protocol.setTxOnOverheadTime(overhead);
    }

    /**
     * Read straight from the protocol behind the usual guards.
     */
    @Override
    public int getTxOffOverheadTime() {
        LogUtil.log(3, VERBOSE, TAG, "getTxOffOverheadTime()");

        if (isBlocked()) {
            return -4;
        }
        if (!isModuleConnected()) {
            return -7;
        }
        if (isBusy()) {
            return -4;
        }

        return protocol.getTxOffOverheadTime();
    }

    /**
     * The overhead value goes to the protocol unchanged.
     */
    @Override
    public int setTxOffOverheadTime(int overhead) {
        LogUtil.log(3, VERBOSE, TAG, "setTxOffOverheadTime()");

        if (isBlocked()) {
            return -4;
        }
        if (!isModuleConnected()) {
            return -7;
        }
        if (isBusy()) {
            return -4;
        }

        return protocol.setTxOffOverheadTime(overhead);
    }

    /**
     * Read straight from the protocol behind the usual guards.
     */
    @Override
    public int getAdjustCarrierTime() {
        LogUtil.log(3, VERBOSE, TAG, "getAdjustCarrierTime()");

        if (isBlocked()) {
            return -4;
        }
        if (!isModuleConnected()) {
            return -7;
        }
        if (isBusy()) {
            return -4;
        }

        return protocol.getAdjustCarrierTime();
    }

    /**
     * The adjust time goes to the protocol unchanged.
     */
    @Override
    public int setAdjustCarrierTime(int adjustTime) {
        LogUtil.log(3, VERBOSE, TAG, "setAdjustCarrierTime()");

        if (isBlocked()) {
            return -4;
        }
        if (!isModuleConnected()) {
            return -7;
        }
        if (isBusy()) {
            return -4;
        }

        return protocol.setAdjustCarrierTime(adjustTime);
    }

    /**
     * Read straight from the protocol behind the usual guards.
     */
    @Override
    public int getLbtFallbackTime() {
        LogUtil.log(3, VERBOSE, TAG, "getLbtFallbackTime()");

        if (isBlocked()) {
            return -4;
        }
        if (!isModuleConnected()) {
            return -7;
        }
        if (isBusy()) {
            return -4;
        }

        return protocol.getLbtFallbackTime();
    }

    /**
     * The fallback time goes to the protocol unchanged.
     */
    @Override
    public int setLbtFallbackTime(int fallbackTime) {
        LogUtil.log(3, VERBOSE, TAG, "setLbtFallbackTime()");

        if (isBlocked()) {
            return -4;
        }
        if (!isModuleConnected()) {
            return -7;
        }
        if (isBusy()) {
            return -4;
        }

        return protocol.setLbtFallbackTime(fallbackTime);
    }

    /**
     * Port 0 shorthand for getInventoryCount(port), which reads register 60.
     */
    @Override
    public int getInventoryCount() {
        LogUtil.log(3, VERBOSE, TAG, "getInventoryCount()");

        return getInventoryCount(0);
    }

    /**
     * Reads register 60, which connect() resets to 0 for every port.
     */
    @Override
    public int getInventoryCount(int port) {
        LogUtil.log(3, VERBOSE, TAG, "getInventoryCount() port=" + port);

        if (port < 0 || port >= antennaPortCount) {
            LogUtil.log(0, VERBOSE, TAG, "Invalid antenna port number!");
            return -3;
        }
        if (isBlocked()) {
            return -4;
        }
        if (!isModuleConnected()) {
            return -7;
        }
        if (isBusy()) {
            return -4;
        }

        return protocol.getRegSetting(60, port);
    }

    /**
     * Port 0 shorthand for setInventoryCount(port, count).
     */
    @Override
    public int setInventoryCount(int count) {
        LogUtil.log(3, VERBOSE, TAG, "setInventoryCount()");

        return setInventoryCount(0, count);
    }

    /**
     * Writes register 60, which connect() resets to 0 for every port on connect. count is not
     * range-checked.
     */
    @Override
    public int setInventoryCount(int port, int count) {
        LogUtil.log(3, VERBOSE, TAG, "setInventoryCount() port=" + port);

        if (port < 0 || port >= antennaPortCount) {
            LogUtil.log(0, VERBOSE, TAG, "Invalid antenna port number!");
            return -3;
        }
        if (isBlocked()) {
            return -4;
        }
        if (!isModuleConnected()) {
            return -7;
        }
        if (isBusy()) {
            return -4;
        }

        return protocol.setRegSetting(60, port, Integer.toString(count), "1", null, null);
    }

    /**
     * Gives null on any guard failure, otherwise the protocol's configuration object.
     */
    @Override
    @Nullable
    public LbtConfiguration getLbtConfiguration() {
        LogUtil.log(3, VERBOSE, TAG, "getLbtConfiguration()");

        if (isBlocked()) {
            return null;
        }
        if (!isModuleConnected()) {
            return null;
        }
        if (isBusy()) {
            return null;
        }

        return protocol.getLbtInfo();
    }

    /**
     * A null configuration gives -3 before the guards; the object is passed on unchanged.
     */
    @Override
    public int setLbtConfiguration(@NonNull LbtConfiguration lbtConfiguration) {
        LogUtil.log(3, VERBOSE, TAG, "setLbtConfiguration() lbtConfiguration=" + lbtConfiguration);

        if (lbtConfiguration == null) {
            return -3;
        }
        if (isBlocked()) {
            return -4;
        }
        if (!isModuleConnected()) {
            return -7;
        }
        if (isBusy()) {
            return -4;
        }

        return protocol.setLbtInfo(lbtConfiguration);
    }

    /**
     * Only the connection is checked, so it answers while blocked or busy. Setting 88 as empty
     * text gives -1.
     */
    @Override
    public int getSelectionMaskState() {
        LogUtil.log(3, VERBOSE, TAG, "getSelectionMaskState()");

        if (!isModuleConnected()) {
            return -7;
        }

        String ret = protocol.getSetting(88);
        if ("".equals(ret)) {
            return -1;
        }

        return ArrayUtil.parseDecimalInt(ret);
    }

    /**
     * Accepts only 0 or 1. It checks the connection and busy state but not isBlocked(), and writes
     * setting 88.
     */
    @Override
    public int setSelectionMaskState(int selection) {
        LogUtil.log(3, VERBOSE, TAG, "setSelectionMaskState() selection=" + selection);

        if (selection > 1 || selection < 0) {
            LogUtil.log(0, VERBOSE, TAG, "selection range = ON or OFF");
            return -3;
        }
        if (!isModuleConnected()) {
            return -7;
        }
        if (isBusy()) {
            return -4;
        }

        return protocol.setSetting(88, Integer.toString(selection));
    }

    /**
     * Gives null on any guard failure, otherwise the protocol's current match.
     */
    @Override
    @Nullable
    public EpcMatch getEpcMatch() {
        LogUtil.log(3, VERBOSE, TAG, "getEpcMatch()");

        if (isBlocked()) {
            return null;
        }
        if (!isModuleConnected()) {
            return null;
        }
        if (isBusy()) {
            return null;
        }

        return protocol.getEpcMatch();
    }

    /**
     * Null is allowed here and clears the match through clearEpcMatch(). A non-null match is
     * written through setEpcMatch().
     */
    @Override
    public int setEpcMatch(@Nullable EpcMatch epcMatch) {
        LogUtil.log(3, VERBOSE, TAG, "setEpcMatch() epcMatch=" + (epcMatch != null ? epcMatch.toString() : "null"));

        if (isBlocked()) {
            return -4;
        }
        if (!isModuleConnected()) {
            return -7;
        }
        if (isBusy()) {
            return -4;
        }

        if (epcMatch != null) {
            return protocol.setEpcMatch(epcMatch);
        }

        return protocol.clearEpcMatch();
    }

    /**
     * Returns the count fixed at construction without asking the module; getNumberOfAntennaPorts() asks the
     * protocol instead.
     */
    @Override
    public int getAntennaPortCount() {
        LogUtil.log(3, VERBOSE, TAG, "getAntennaPortCount()");

        return antennaPortCount;
    }

    /**
     * Reads register 55 for one port, the register connect() sets from the installed state.
     */
    @Override
    public int getAntennaPortState(int port) {
        LogUtil.log(3, VERBOSE, TAG, "getAntennaPortState() port=" + port);

        if (port < 0 || port >= antennaPortCount) {
            LogUtil.log(0, VERBOSE, TAG, "Invalid antenna port number!");
            return -3;
        }
        if (isBlocked()) {
            return -4;
        }
        if (!isModuleConnected()) {
            return -7;
        }
        if (isBusy()) {
            return -4;
        }

        return protocol.getRegSetting(55, port);
    }

    /**
     * Writes 0 or 1 to register 55. The next connect() replaces it with the value derived from
     * the installed state.
     */
    @Override
    public int setAntennaPortState(int port, int state) {
        LogUtil.log(3, VERBOSE, TAG, "setAntennaPortState() port=" + port + " state=" + state);

        if (port < 0 || port >= antennaPortCount) {
            LogUtil.log(0, VERBOSE, TAG, "Invalid antenna port number!");
            return -3;
        }
        if (state > 1 || state < 0) {
            LogUtil.log(0, VERBOSE, TAG, "Range: RFID.ON or RFID.OFF");
            return -3;
        }
        if (isBlocked()) {
            return -4;
        }
        if (!isModuleConnected()) {
            return -7;
        }
        if (isBusy()) {
            return -4;
        }

        return protocol.setRegSetting(55, port, ((state == 1) ? "1" : "0"), "1", null, null);
    }

    /**
     * Only the usual three guards, with no vendor-mode test, unlike the vendor commands that
     * follow.
     */
    @Override
    public int Rfmicron_enableContinuousCarrier(boolean enabled) {
        LogUtil.log(3, VERBOSE, TAG, "Rfmicron_enableContinuousCarrier() enabled=" + enabled);

        if (isBlocked()) {
            return -4;
        }
        if (!isModuleConnected()) {
            return -7;
        }
        if (isBusy()) {
            return -4;
        }

        return protocol.setContinuousCarrier(enabled);
    }

    /**
     * The vendor commands from here through Emmicron_getSensorData() run only in vendor command mode and
     * return -101 otherwise. Each uses its own mode number, 110 .. 118, 120 or 130, for both
     * configure steps.
     */
    @Override
    public int Fujitsu_changeWordLock(int wordPtr, @NonNull String password, @NonNull String mask) {
        LogUtil.log(3, VERBOSE, TAG, "Fujitsu_changeWordLock() wordPtr=" + wordPtr + ", payload=" + password + ", password=****");

        if (!DeviceUtil2.isVendorCommandMode()) {
            return -101;
        }
        if (isBlocked()) {
            return -4;
        }
        if (!isModuleConnected()) {
            return -7;
        }
        if (isBusy()) {
            return -4;
        }

        if (!protocol.configureInventory(110)) {
            return -1;
        }

        int ret = protocol.configureChallenge(110);
        if (ret != 0) {
            return ret;
        }

        return protocol.fujitsuChangeWordLock(wordPtr, password, mask);
    }

    /**
     * Selection variant of the same mode 110 command.
     */
    @Override
    public int Fujitsu_changeWordLock(int wordPtr, @NonNull String password, @NonNull String mask, boolean enableSelection) {
        LogUtil.log(3, VERBOSE, TAG, "Fujitsu_changeWordLock() wordPtr=" + wordPtr + ", payload=" + password + ", password=****" + ", enableSelection=" + enableSelection);

        if (!DeviceUtil2.isVendorCommandMode()) {
            return -101;
        }
        if (isBlocked()) {
            return -4;
        }
        if (!isModuleConnected()) {
            return -7;
        }
        if (isBusy()) {
            return -4;
        }

        if (!protocol.configureInventorySelection(110, enableSelection)) {
            return -1;
        }

        int ret = protocol.configureChallenge(110);
        if (ret != 0) {
            return ret;
        }

        return protocol.fujitsuChangeWordLock(wordPtr, password, mask);
    }

    /**
     * Mode 111. None of the three strings is checked here.
     */
    @Override
    public int Fujitsu_changeBlockLock(int startBlock, @NonNull String payload, @NonNull String layout, @NonNull String password) {
        LogUtil.log(3, VERBOSE, TAG, "Fujitsu_changeBlockLock() blockGroupPtr=" + startBlock + ", mask=" + payload + ", action=" + layout + ", password=****");

        if (!DeviceUtil2.isVendorCommandMode()) {
            return -101;
        }
        if (isBlocked()) {
            return -4;
        }
        if (!isModuleConnected()) {
            return -7;
        }
        if (isBusy()) {
            return -4;
        }

        if (!protocol.configureInventory(111)) {
            return -1;
        }

        int ret = protocol.configureChallenge(111);
        if (ret != 0) {
            return ret;
        }

        return protocol.fujitsuChangeBlockLock(startBlock, payload, layout, password);
    }

    /**
     * Selection variant of the same mode 111 command.
     */
    @Override
    public int Fujitsu_changeBlockLock(int startBlock, @NonNull String payload, @NonNull String layout, @NonNull String password, boolean enableSelection) {
        LogUtil.log(3, VERBOSE, TAG, "Fujitsu_changeBlockLock() blockGroupPtr=" + startBlock + ", mask=" + payload + ", action=" + layout + ", password=****" + ", enableSelection=" + enableSelection);

        if (!DeviceUtil2.isVendorCommandMode()) {
            return -101;
        }
        if (isBlocked()) {
            return -4;
        }
        if (!isModuleConnected()) {
            return -7;
        }
        if (isBusy()) {
            return -4;
        }

        if (!protocol.configureInventorySelection(111, enableSelection)) {
            return -1;
        }

        int ret = protocol.configureChallenge(111);
        if (ret != 0) {
            return ret;
        }

        return protocol.fujitsuChangeBlockLock(startBlock, payload, layout, password);
    }

    /**
     * Mode 112 with only the start block.
     */
    @Override
    public int Fujitsu_readBlockLock(int startBlock) {
        LogUtil.log(3, VERBOSE, TAG, "Fujitsu_readBlockLock() blockGroupPtr=" + startBlock);

        if (!DeviceUtil2.isVendorCommandMode()) {
            return -101;
        }
        if (isBlocked()) {
            return -4;
        }
        if (!isModuleConnected()) {
            return -7;
        }
        if (isBusy()) {
            return -4;
        }

        if (!protocol.configureInventory(112)) {
            return -1;
        }

        int ret = protocol.configureChallenge(112);
        if (ret != 0) {
            return ret;
        }

        return protocol.fujitsuReadBlockLock(startBlock);
    }

    /**
     * Selection variant of the same mode 112 command.
     */
    @Override
    public int Fujitsu_readBlockLock(int startBlock, boolean enableSelection) {
        LogUtil.log(3, VERBOSE, TAG, "Fujitsu_readBlockLock() blockGroupPtr=" + startBlock + ", enableSelection=" + enableSelection);

        if (!DeviceUtil2.isVendorCommandMode()) {
            return -101;
        }
        if (isBlocked()) {
            return -4;
        }
        if (!isModuleConnected()) {
            return -7;
        }
        if (isBusy()) {
            return -4;
        }

        if (!protocol.configureInventorySelection(112, enableSelection)) {
            return -1;
        }

        int ret = protocol.configureChallenge(112);
        if (ret != 0) {
            return ret;
        }

        return protocol.fujitsuReadBlockLock(startBlock);
    }

    /**
     * Mode 113; the mask and layout are passed unchecked.
     */
    @Override
    public int Fujitsu_changeAreaOrBlockGroupPassword(int startBlock, @NonNull String mask, @NonNull String layout) {
        LogUtil.log(3, VERBOSE, TAG, "Fujitsu_changeAreaOrBlockGroupPassword() blockGroupPtr=" + startBlock + ", newPassword=****" + ", password=****");

        if (!DeviceUtil2.isVendorCommandMode()) {
            return -101;
        }
        if (isBlocked()) {
            return -4;
        }
        if (!isModuleConnected()) {
            return -7;
        }
        if (isBusy()) {
            return -4;
        }

        if (!protocol.configureInventory(113)) {
            return -1;
        }

        int ret = protocol.configureChallenge(113);
        if (ret != 0) {
            return ret;
        }

        return protocol.fujitsuChangeAreaGroupPassword(startBlock, mask, layout);
    }

    /**
     * Selection variant of the same mode 113 command.
     */
    @Override
    public int Fujitsu_changeAreaOrBlockGroupPassword(int startBlock, @NonNull String mask, @NonNull String layout, boolean enableSelection) {
        LogUtil.log(3, VERBOSE, TAG, "Fujitsu_changeAreaOrBlockGroupPassword() blockGroupPtr=" + startBlock + ", newPassword=****" + ", password=****" + ", enableSelection=" + enableSelection);

        if (!DeviceUtil2.isVendorCommandMode()) {
            return -101;
        }
        if (isBlocked()) {
            return -4;
        }
        if (!isModuleConnected()) {
            return -7;
        }
        if (isBusy()) {
            return -4;
        }

        if (!protocol.configureInventorySelection(113, enableSelection)) {
            return -1;
        }

        int ret = protocol.configureChallenge(113);
        if (ret != 0) {
            return ret;
        }

        return protocol.fujitsuChangeAreaGroupPassword(startBlock, mask, layout);
    }

    /**
     * Mode 114; the string is passed unchecked as the data to write.
     */
    @Override
    public int Fujitsu_burstWrite(int bank, int wordPtr, @NonNull String password) {
        LogUtil.log(3, VERBOSE, TAG, "Fujitsu_burstWrite() bank=" + bank + ", wordPtr=" + wordPtr + ", data=" + password);

        if (!DeviceUtil2.isVendorCommandMode()) {
            return -101;
        }
        if (isBlocked()) {
            return -4;
        }
        if (!isModuleConnected()) {
            return -7;
        }
        if (isBusy()) {
            return -4;
        }

        if (!protocol.configureInventory(114)) {
            return -1;
        }

        int ret = protocol.configureChallenge(114);
        if (ret != 0) {
            return ret;
        }

        return protocol.fujitsuBurstWrite(bank, wordPtr, password);
    }

    /**
     * Selection variant of the same mode 114 command.
     */
    @Override
    public int Fujitsu_burstWrite(int bank, int wordPtr, @NonNull String password, boolean enableSelection) {
        LogUtil.log(3, VERBOSE, TAG, "Fujitsu_burstWrite() bank=" + bank + ", wordPtr=" + wordPtr + ", data=" + password + ", enableSelection=" + enableSelection);

        if (!DeviceUtil2.isVendorCommandMode()) {
            return -101;
        }
        if (isBlocked()) {
            return -4;
        }
        if (!isModuleConnected()) {
            return -7;
        }
        if (isBusy()) {
            return -4;
        }

        if (!protocol.configureInventorySelection(114, enableSelection)) {
            return -1;
        }

        int ret = protocol.configureChallenge(114);
        if (ret != 0) {
            return ret;
        }

        return protocol.fujitsuBurstWrite(bank, wordPtr, password);
    }

    /**
     * Mode 115; the count is not range-checked.
     */
    @Override
    public int Fujitsu_burstErase(int bank, int wordPtr, int count) {
        LogUtil.log(3, VERBOSE, TAG, "Fujitsu_burstErase() bank=" + bank + ", wordPtr=" + wordPtr + ", count=" + count);

        if (!DeviceUtil2.isVendorCommandMode()) {
            return -101;
        }
        if (isBlocked()) {
            return -4;
        }
        if (!isModuleConnected()) {
            return -7;
        }
        if (isBusy()) {
            return -4;
        }

        if (!protocol.configureInventory(115)) {
            return -1;
        }

        int ret = protocol.configureChallenge(115);
        if (ret != 0) {
            return ret;
        }

        return protocol.fujitsuBurstErase(bank, wordPtr, count);
    }

    /**
     * Selection variant of the same mode 115 command.
     */
    @Override
    public int Fujitsu_burstErase(int bank, int wordPtr, int count, boolean enableSelection) {
        LogUtil.log(3, VERBOSE, TAG, "Fujitsu_burstErase() bank=" + bank + ", wordPtr=" + wordPtr + ", count=" + count + ", enableSelection=" + enableSelection);

        if (!DeviceUtil2.isVendorCommandMode()) {
            return -101;
        }
        if (isBlocked()) {
            return -4;
        }
        if (!isModuleConnected()) {
            return -7;
        }
        if (isBusy()) {
            return -4;
        }

        if (!protocol.configureInventorySelection(115, enableSelection)) {
            return -1;
        }

        int ret = protocol.configureChallenge(115);
        if (ret != 0) {
            return ret;
        }

        return protocol.fujitsuBurstErase(bank, wordPtr, count);
    }

    /**
     * Mode 116; all three strings are passed unchecked.
     */
    @Override
    public int Fujitsu_areaReadLock(int startBlock, @NonNull String payload, @NonNull String layout, @NonNull String password) {
        LogUtil.log(3, VERBOSE, TAG, "Fujitsu_areaReadLock() areaGroupPtr=" + startBlock + ", mask=" + payload + ", action=" + layout + ", password=****");

        if (!DeviceUtil2.isVendorCommandMode()) {
            return -101;
        }
        if (isBlocked()) {
            return -4;
        }
        if (!isModuleConnected()) {
            return -7;
        }
        if (isBusy()) {
            return -4;
        }

        if (!protocol.configureInventory(116)) {
            return -1;
        }

        int ret = protocol.configureChallenge(116);
        if (ret != 0) {
            return ret;
        }

        return protocol.fujitsuAreaReadLock(startBlock, payload, layout, password);
    }

    /**
     * Selection variant of the same mode 116 command.
     */
    @Override
    public int Fujitsu_areaReadLock(int startBlock, @NonNull String payload, @NonNull String layout, @NonNull String password, boolean enableSelection) {
        LogUtil.log(3, VERBOSE, TAG, "Fujitsu_areaReadLock() areaGroupPtr=" + startBlock + ", mask=" + payload + ", action=" + layout + ", password=****" + ", enableSelection=" + enableSelection);

        if (!DeviceUtil2.isVendorCommandMode()) {
            return -101;
        }
        if (isBlocked()) {
            return -4;
        }
        if (!isModuleConnected()) {
            return -7;
        }
        if (isBusy()) {
            return -4;
        }

        if (!protocol.configureInventorySelection(116, enableSelection)) {
            return -1;
        }

        int ret = protocol.configureChallenge(116);
        if (ret != 0) {
            return ret;
        }

        return protocol.fujitsuAreaReadLock(startBlock, payload, layout, password);
    }

    /**
     * Mode 117; all three strings are passed unchecked.
     */
    @Override
    public int Fujitsu_areaWriteLock(int startBlock, @NonNull String payload, @NonNull String layout, @NonNull String password) {
        LogUtil.log(3, VERBOSE, TAG, "Fujitsu_areaWriteLock() areaGroupPtr=" + startBlock + ", mask=" + payload + ", action=" + layout + ", password=****");

        if (!DeviceUtil2.isVendorCommandMode()) {
            return -101;
        }
        if (isBlocked()) {
            return -4;
        }
        if (!isModuleConnected()) {
            return -7;
        }
        if (isBusy()) {
            return -4;
        }

        if (!protocol.configureInventory(117)) {
            return -1;
        }

        int ret = protocol.configureChallenge(117);
        if (ret != 0) {
            return ret;
        }

        return protocol.fujitsuAreaWriteLock(startBlock, payload, layout, password);
    }

    /**
     * Selection variant of the same mode 117 command.
     */
    @Override
    public int Fujitsu_areaWriteLock(int startBlock, @NonNull String payload, @NonNull String layout, @NonNull String password, boolean enableSelection) {
        LogUtil.log(3, VERBOSE, TAG, "Fujitsu_areaWriteLock() areaGroupPtr=" + startBlock + ", mask=" + payload + ", action=" + layout + ", password=****" + ", enableSelection=" + enableSelection);

        if (!DeviceUtil2.isVendorCommandMode()) {
            return -101;
        }
        if (isBlocked()) {
            return -4;
        }
        if (!isModuleConnected()) {
            return -7;
        }
        if (isBusy()) {
            return -4;
        }

        if (!protocol.configureInventorySelection(117, enableSelection)) {
            return -1;
        }

        int ret = protocol.configureChallenge(117);
        if (ret != 0) {
            return ret;
        }

        return protocol.fujitsuAreaWriteLock(startBlock, payload, layout, password);
    }

    /**
     * Mode 118 with only a layout and no password.
     */
    @Override
    public int Fujitsu_areaWriteLockWithoutPassword(int startBlock, @NonNull String layout) {
        LogUtil.log(3, VERBOSE, TAG, "Fujitsu_areaWriteLockWithoutPassword() areaGroupPtr=" + startBlock + ", action=" + layout);

        if (!DeviceUtil2.isVendorCommandMode()) {
            return -101;
        }
        if (isBlocked()) {
            return -4;
        }
        if (!isModuleConnected()) {
            return -7;
        }
        if (isBusy()) {
            return -4;
        }

        if (!protocol.configureInventory(118)) {
            return -1;
        }

        int ret = protocol.configureChallenge(118);
        if (ret != 0) {
            return ret;
        }

        return protocol.fujitsuAreaWriteLockWithoutPassword(startBlock, layout);
    }

    /**
     * Selection variant of the same mode 118 command.
     */
    @Override
    public int Fujitsu_areaWriteLockWithoutPassword(int startBlock, @NonNull String layout, boolean enableSelection) {
        LogUtil.log(3, VERBOSE, TAG, "Fujitsu_areaWriteLockWithoutPassword() areaGroupPtr=" + startBlock + ", action=" + layout + ", enableSelection=" + enableSelection);

        if (!DeviceUtil2.isVendorCommandMode()) {
            return -101;
        }
        if (isBlocked()) {
            return -4;
        }
        if (!isModuleConnected()) {
            return -7;
        }
        if (isBusy()) {
            return -4;
        }

        if (!protocol.configureInventorySelection(118, enableSelection)) {
            return -1;
        }

        int ret = protocol.configureChallenge(118);
        if (ret != 0) {
            return ret;
        }

        return protocol.fujitsuAreaWriteLockWithoutPassword(startBlock, layout);
    }

    /**
     * The period must be 1 .. 50, checked after the vendor-mode test, so outside vendor mode even
     * 0 gives -101. The command uses mode 120.
     */
    @Override
    public int Longjing_ledTagSelect(int triggerPeriod) {
        LogUtil.log(3, VERBOSE, TAG, "Longjing_ledTagSelect() period=" + triggerPeriod);

        if (!DeviceUtil2.isVendorCommandMode()) {
            return -101;
        }
        if (triggerPeriod < 1 || triggerPeriod > 50) {
            LogUtil.log(0, VERBOSE, TAG, "Range: " + "RFID.LedTriggerPeriod.MIN_PERIOD(1)" + " or " + "RFID.LedTriggerPeriod.MAX_PERIOD(50)");
            return -3;
        }
        if (isBlocked()) {
            return -4;
        }
        if (!isModuleConnected()) {
            return -7;
        }
        if (isBusy()) {
            return -4;
        }

        if (!protocol.configureInventory(120)) {
            return -1;
        }

        int ret = protocol.configureChallenge(120);
        if (ret != 0) {
            return ret;
        }

        return protocol.selectLedTag(triggerPeriod);
    }

    /**
     * Same range check as the one-argument version, with the selection flag going into the mode
     * 120 configure step.
     */
    @Override
    @Deprecated
    public int Longjing_ledTagSelect(int triggerPeriod, boolean enableSelection) {
        LogUtil.log(3, VERBOSE, TAG, "Longjing_ledTagSelect() period=" + triggerPeriod + ", enableSelection=" + enableSelection);

        if (!DeviceUtil2.isVendorCommandMode()) {
            return -101;
        }
        if (triggerPeriod < 1 || triggerPeriod > 50) {
            LogUtil.log(0, VERBOSE, TAG, "Range: " + "RFID.LedTriggerPeriod.MIN_PERIOD(1)" + " or " + "RFID.LedTriggerPeriod.MAX_PERIOD(50)");
            return -3;
        }
        if (isBlocked()) {
            return -4;
        }
        if (!isModuleConnected()) {
            return -7;
        }
        if (isBusy()) {
            return -4;
        }

        if (!protocol.configureInventorySelection(120, enableSelection)) {
            return -1;
        }

        int ret = protocol.configureChallenge(120);
        if (ret != 0) {
            return ret;
        }

        return protocol.selectLedTag(triggerPeriod);
    }

    /**
     * Mode 130 with no arguments. The sensor data is not returned here; only the protocol's result
     * code is.
     */
    @Override
    public int Emmicron_getSensorData() {
        LogUtil.log(3, VERBOSE, TAG, "Emmicron_getSensorData()");

        if (!DeviceUtil2.isVendorCommandMode()) {
            return -101;
        }
        if (isBlocked()) {
            return -4;
        }
        if (!isModuleConnected()) {
            return -7;
        }
        if (isBusy()) {
            return -4;
        }

        if (!protocol.configureInventory(130)) {
            return -1;
        }

        int ret = protocol.configureChallenge(130);
        if (ret != 0) {
            return ret;
        }

        return protocol.getEmmicroSensorData();
    }

    /**
     * Selection variant of the same mode 130 command.
     */
    @Override
    @Deprecated
    public int Emmicron_getSensorData(boolean enableSelection) {
        LogUtil.log(3, VERBOSE, TAG, "Emmicron_getSensorData() enableSelection=" + enableSelection);

        if (!DeviceUtil2.isVendorCommandMode()) {
            return -101;
        }
        if (isBlocked()) {
            return -4;
        }
        if (!isModuleConnected()) {
            return -7;
        }
        if (isBusy()) {
            return -4;
        }

        if (!protocol.configureInventorySelection(130, enableSelection)) {
            return -1;
        }

        int ret = protocol.configureChallenge(130);
        if (ret != 0) {
            return ret;
        }

        return protocol.getEmmicroSensorData();
    }

    /**
     * Always -101, before any guard or connection check.
     */
    @Override
    public int loadRemoteInventoryData() {
        LogUtil.log(3, VERBOSE, TAG, "loadRemoteInventoryData()");

        return -101;
    }

    /**
     * Always -101, before any guard or connection check.
     */
    @Override
    public int getRemoteInventoryBeepUniqueTagOnlyState() {
        LogUtil.log(3, VERBOSE, TAG, "getRemoteInventoryBeepUniqueTagOnlyState()");

        return -101;
    }

    /**
     * Always -101, and the state is ignored.
     */
    @Override
    public int setRemoteInventoryBeepUniqueTagOnlyState(int state) {
        LogUtil.log(3, VERBOSE, TAG, "setRemoteInventoryBeepUniqueTagOnlyState() state=" + state);

        return -101;
    }

    /**
     * The vendor-mode test is reversed here: this group gives -101 when vendor command mode is on.
     * There is no busy check.
     */
    @Override
    public int getCryptoSuite() {
        LogUtil.log(3, VERBOSE, TAG, "getCryptoSuite()");

        if (DeviceUtil2.isVendorCommandMode()) {
            return -101;
        }
        if (isBlocked()) {
            return -4;
        }
        if (!isModuleConnected()) {
            return -7;
        }

        return protocol.getCryptoSuite();
    }

    /**
     * The suite goes to the protocol unchecked, with the same reversed vendor-mode test.
     */
    @Override
    public int setCryptoSuite(int suite) {
        LogUtil.log(3, VERBOSE, TAG, "setCryptoSuite() csi=" + suite);

        if (DeviceUtil2.isVendorCommandMode()) {
            return -101;
        }
        if (isBlocked()) {
            return -4;
        }
        if (!isModuleConnected()) {
            return -7;
        }

        return protocol.setCryptoSuite(suite);
    }

    /**
     * No vendor-mode test at all, unlike the crypto suite methods. Gives null when blocked or
     * disconnected.
     */
    @Override
    @Nullable
    public String getEncryptionKey(int csi) {
        LogUtil.log(3, VERBOSE, TAG, "getEncryptionKey() index=" + csi);

        if (isBlocked()) {
            return null;
        }
        if (!isModuleConnected()) {
            return null;
        }

        return protocol.getEncryptionKey(csi);
    }

    /**
     * No vendor-mode test and no busy check; the key goes to the protocol unchecked.
     */
    @Override
    public int setEncryptionKey(int csi, String encryptionKey) {
        LogUtil.log(3, VERBOSE, TAG, "setEncryptionKey() index=" + csi + " key=****");

        if (isBlocked()) {
            return -4;
        }
        if (!isModuleConnected()) {
            return -7;
        }

        return protocol.setEncryptionKey(csi, encryptionKey);
    }

    /**
     * Gives null in vendor command mode as well as on a guard failure.
     */
    @Override
    @Nullable
    public PriorChallenge getPriorChallenge() {
        LogUtil.log(3, VERBOSE, TAG, "getPriorChallenge()");

        if (DeviceUtil2.isVendorCommandMode()) {
            return null;
        }
        if (isBlocked()) {
            return null;
        }
        if (!isModuleConnected()) {
            return null;
        }

        return protocol.getPriorChallenge();
    }

    /**
     * The null test comes after the connection checks, so a null challenge on a disconnected
     * reader gives -7, not -3.
     */
    @Override
    public int setPriorChallenge(@NonNull PriorChallenge priorChallenge) {
        LogUtil.log(3, VERBOSE, TAG, "setPriorChallenge() challenge=" + (priorChallenge != null ? priorChallenge.toString() : null));

        if (DeviceUtil2.isVendorCommandMode()) {
            return -101;
        }
        if (isBlocked()) {
            return -4;
        }
        if (!isModuleConnected()) {
            return -7;
        }
        if (priorChallenge == null) {
            return -3;
        }

        return protocol.setPriorChallenge(priorChallenge.getMessage(), priorChallenge.getLength(), priorChallenge.getImmediate());
    }

    /**
     * Gives -101 in vendor command mode; there is no busy check.
     */
    @Override
    public int getPriorChallengeState() {
        LogUtil.log(3, VERBOSE, TAG, "getPriorChallengeState()");

        if (DeviceUtil2.isVendorCommandMode()) {
            return -101;
        }
        if (isBlocked()) {
            return -4;
        }
        if (!isModuleConnected()) {
            return -7;
        }

        return protocol.getPriorChallengeState();
    }

    /**
     * The range test comes before the vendor-mode test here, so 2 gives -3 even in vendor mode.
     */
    @Override
    public int setPriorChallengeState(int state) {
        LogUtil.log(3, VERBOSE, TAG, "setPriorChallengeState() state=" + state);

        if (state > 1 || state < 0) {
            LogUtil.log(0, VERBOSE, TAG, "Range: RFID.ON or RFID.OFF");
            return -3;
        }
        if (DeviceUtil2.isVendorCommandMode()) {
            return -101;
        }
        if (isBlocked()) {
            return -4;
        }
        if (!isModuleConnected()) {
            return -7;
        }

        return protocol.setPriorChallengeState(state);
    }

    /**
     * Gives null in vendor command mode as well as on a guard failure.
     */
    @Override
    @Nullable
    public PriorAuthentication getPriorAuthentication() {
        LogUtil.log(3, VERBOSE, TAG, "getPriorAuthentication()");

        if (DeviceUtil2.isVendorCommandMode()) {
            return null;
        }
        if (isBlocked()) {
            return null;
        }
        if (!isModuleConnected()) {
            return null;
        }

        return protocol.getPriorAuthentication();
    }

    /**
     * As with setPriorChallenge(), null is detected only after the connection checks. Only the
     * message and length are sent.
     */
    @Override
    public int setPriorAuthentication(@NonNull PriorAuthentication priorAuthentication) {
        LogUtil.log(3, VERBOSE, TAG, "setPriorAuthentication() authentication=" + (priorAuthentication != null ? priorAuthentication.toString() : null));

        if (DeviceUtil2.isVendorCommandMode()) {
            return -101;
        }
        if (isBlocked()) {
            return -4;
        }
        if (!isModuleConnected()) {
            return -7;
        }
        if (priorAuthentication == null) {
            return -3;
        }

        return protocol.setPriorAuthentication(priorAuthentication.getMessage(), priorAuthentication.getLength());
    }

    /**
     * Gives -101 in vendor command mode; there is no busy check.
     */
    @Override
    public int getPriorAuthenticationState() {
        LogUtil.log(3, VERBOSE, TAG, "getPriorAuthenticationState()");

        if (DeviceUtil2.isVendorCommandMode()) {
            return -101;
        }
        if (isBlocked()) {
            return -4;
        }
        if (!isModuleConnected()) {
            return -7;
        }

        return protocol.getPriorAuthenticationState();
    }

    /**
     * The range test comes first, then the vendor-mode test, then the guards.
     */
    @Override
    public int setPriorAuthenticationState(int state) {
        LogUtil.log(3, VERBOSE, TAG, "setPriorAuthenticationState()");

        if (state > 1 || state < 0) {
            LogUtil.log(0, VERBOSE, TAG, "Range: RFID.ON or RFID.OFF");
            return -3;
        }
        if (DeviceUtil2.isVendorCommandMode()) {
            return -101;
        }
        if (isBlocked()) {
            return -4;
        }
        if (!isModuleConnected()) {
            return -7;
        }

        return protocol.setPriorAuthenticationState(state);
    }

    /**
     * Authenticate using mode 19. This group, including modes 20 to 29 below, has no isBusy()
     * check.
     */
    @Override
    public int authenticate(@NonNull String challenge, int csi) {
        LogUtil.log(3, VERBOSE, TAG, "authenticate() message=" + challenge + " length=" + csi);

        if (DeviceUtil2.isVendorCommandMode()) {
            return -101;
        }
        if (isBlocked()) {
            return -4;
        }
        if (!isModuleConnected()) {
            return -7;
        }

        if (!protocol.configureInventory(19)) {
            return -1;
        }

        int ret = protocol.configureChallenge(19);
        if (ret != 0) {
            return ret;
        }

        return protocol.authenticate(challenge, csi);
    }

    /**
     * Mode 21; the challenge and csi are passed unchecked.
     */
    @Override
    public int authComm(@NonNull String challenge, int csi) {
        LogUtil.log(3, VERBOSE, TAG, "authComm() message=" + challenge + " length=" + csi);

        if (DeviceUtil2.isVendorCommandMode()) {
            return -101;
        }
        if (isBlocked()) {
            return -4;
        }
        if (!isModuleConnected()) {
            return -7;
        }

        if (!protocol.configureInventory(21)) {
            return -1;
        }

        int ret = protocol.configureChallenge(21);
        if (ret != 0) {
            return ret;
        }

        return protocol.authComm(challenge, csi);
    }

    /**
     * Mode 20; the challenge and csi are passed unchecked.
     */
    @Override
    public int secureComm(@NonNull String challenge, int csi) {
        LogUtil.log(3, VERBOSE, TAG, "secureComm() message=" + challenge + " length=" + csi);

        if (DeviceUtil2.isVendorCommandMode()) {
            return -101;
        }
        if (isBlocked()) {
            return -4;
        }
        if (!isModuleConnected()) {
            return -7;
        }

        if (!protocol.configureInventory(20)) {
            return -1;
        }

        int ret = protocol.configureChallenge(20);
        if (ret != 0) {
            return ret;
        }

        return protocol.secureComm(challenge, csi);
    }

    /**
     * Mode 24; the key id, message and length are passed unchecked.
     */
    @Override
    public int keyUpdate(int key, @NonNull String message, int length) {
        LogUtil.log(3, VERBOSE, TAG, "keyUpdate() keyId=" + key + " message=" + message + " length");

        if (DeviceUtil2.isVendorCommandMode()) {
            return -101;
        }
        if (isBlocked()) {
            return -4;
        }
        if (!isModuleConnected()) {
            return -7;
        }

        if (!protocol.configureInventory(24)) {
            return -1;
        }

        int ret = protocol.configureChallenge(24);
        if (ret != 0) {
            return ret;
        }

        return protocol.keyUpdate(key, message, length);
    }

    /**
     * The second argument chooses the mode: 0 runs mode 25 and anything else mode 26. All four
     * values and a trailing null go to setTagPrivilege().
     */
    @Override
    public int tagPrivilege(int i1, int i2, int i3, int i4) {
        LogUtil.log(3, VERBOSE, TAG, "tagPrivilege() target=" + i1 + " action=" + i2 + " keyId=" + i3 + " privilege=" + i4);

        if (DeviceUtil2.isVendorCommandMode()) {
            return -101;
        }
        if (isBlocked()) {
            return -4;
        }
        if (!isModuleConnected()) {
            return -7;
        }

        int messageType = (i2 == 0) ? 25 : 26;

        if (!protocol.configureInventory(messageType)) {
            return -1;
        }

        int ret = protocol.configureChallenge(messageType);
        if (ret != 0) {
            return ret;
        }

        return protocol.setTagPrivilege(i1, i2, i3, i4, null);
    }

    /**
     * Mode 16, with the pointer and range passed unchecked.
     */
    @Override
    public int readBuffer(int blockPtr, int blockRange) {
        LogUtil.log(3, VERBOSE, TAG, "readBuffer() wordPtr=" + blockPtr + " bitCount=" + blockRange);

        if (DeviceUtil2.isVendorCommandMode()) {
            return -101;
        }
        if (isBlocked()) {
            return -4;
        }
        if (!isModuleConnected()) {
            return -7;
        }

        if (!protocol.configureInventory(16)) {
            return -1;
        }

        int ret = protocol.configureChallenge(16);
        if (ret != 0) {
            return ret;
        }

        return protocol.readBuffer(blockPtr, blockRange);
    }

    /**
     * Mode 22; the six values and a trailing null go to the protocol unchecked.
     */
    @Override
    public int untraceable(int i1, int i2, int i3, int i4, int i5, int i6) {
        LogUtil.log(3, VERBOSE, TAG, "untraceable() u=" + i1 + " epcLength=" + i2 + " epc=" + i3 + " tid=" + i4 + " user=" + i5 + " range=" + i6);

        if (DeviceUtil2.isVendorCommandMode()) {
            return -101;
        }
        if (isBlocked()) {
            return -4;
        }
        if (!isModuleConnected()) {
            return -7;
        }

        if (!protocol.configureInventory(22)) {
            return -1;
        }

        int ret = protocol.configureChallenge(22);
        if (ret != 0) {
            return ret;
        }

        return protocol.untraceable(i1, i2, i3, i4, i5, i6, null);
    }

    /**
     * Mode 17 with only the file number.
     */
    @Override
    public int fileOpen(int fileNum) {
        LogUtil.log(3, VERBOSE, TAG, "fileOpen() fileNum=" + fileNum);

        if (DeviceUtil2.isVendorCommandMode()) {
            return -101;
        }
        if (isBlocked()) {
            return -4;
        }
        if (!isModuleConnected()) {
            return -7;
        }

        if (!protocol.configureInventory(17)) {
            return -1;
        }

        int ret = protocol.configureChallenge(17);
        if (ret != 0) {
            return ret;
        }

        return protocol.fileOpen(fileNum);
    }

    /**
     * Mode 23; both values are passed unchecked.
     */
    @Override
    public int fileList(int fileNum, int mlen) {
        LogUtil.log(3, VERBOSE, TAG, "fileList() fileNum=" + fileNum + " addFiles=" + mlen);

        if (DeviceUtil2.isVendorCommandMode()) {
            return -101;
        }
        if (isBlocked()) {
            return -4;
        }
        if (!isModuleConnected()) {
            return -7;
        }

        if (!protocol.configureInventory(23)) {
            return -1;
        }

        int ret = protocol.configureChallenge(23);
        if (ret != 0) {
            return ret;
        }

        return protocol.fileList(fileNum, mlen);
    }

    /**
     * Like tagPrivilege(): a second argument of 0 runs mode 27, and any other value runs mode 28.
     */
    @Override
    public int filePrivilege(int i1, int i2, int i3, int i4) {
        LogUtil.log(3, VERBOSE, TAG, "filePrivilege() target=" + i1 + " action=" + i2 + " keyId=" + i3 + " privilege=" + i4);

        if (DeviceUtil2.isVendorCommandMode()) {
            return -101;
        }
        if (isBlocked()) {
            return -4;
        }
        if (!isModuleConnected()) {
            return -7;
        }

        int messageType = (i2 == 0) ? 27 : 28;

        if (!protocol.configureInventory(messageType)) {
            return -1;
        }

        int ret = protocol.configureChallenge(messageType);
        if (ret != 0) {
            return ret;
        }

        return protocol.filePrivilege(i1, i2, i3, i4, null);
    }

    /**
     * Mode 29; both values and a trailing null go to fileSetup().
     */
    @Override
    public int fileSetup(int i1, int i2) {
        LogUtil.log(3, VERBOSE, TAG, "fileSetup() type=" + i1 + " size=" + i2);

        if (DeviceUtil2.isVendorCommandMode()) {
            return -101;
        }
        if (isBlocked()) {
            return -4;
        }
        if (!isModuleConnected()) {
            return -7;
        }

        if (!protocol.configureInventory(29)) {
            return -1;
        }

        int ret = protocol.configureChallenge(29);
        if (ret != 0) {
            return ret;
        }

        return protocol.fileSetup(i1, i2, null);
    }

    /**
     * The mode must be TAM1 or TAM2, and the string named wordPtr is the data written. It goes to
     * bank 3 at word 192 for TAM1 or 208 for TAM2, through the mode 4 write steps.
     */
    @Override
    public int Nxp_writeAuthenticationKey(int mode, @NonNull String wordPtr) {
        LogUtil.log(3, VERBOSE, TAG, "Nxp_writeAuthenticationKey() tam=" + mode + " key=****");

        if (mode != RFID.AuthenticationMethod.Tam.TAM1 && mode != RFID.AuthenticationMethod.Tam.TAM2) {
            LogUtil.log(0, VERBOSE, TAG, "Range: " + "RFID.AuthenticationMethod.Tam.TAM1" + " or " + "RFID.AuthenticationMethod.Tam.TAM2");
            return -3;
        }
        if (wordPtr == null) {
            return -3;
        }
        if (isBlocked()) {
            return -4;
        }
        if (!isModuleConnected()) {
            return -7;
        }

        if (!protocol.configureInventory(4)) {
            return -1;
        }

        int ret = protocol.configureChallenge(4);
        if (ret != 0) {
            return ret;
        }

        return protocol.writeMemory(3, ((mode == RFID.AuthenticationMethod.Tam.TAM1) ? 192 : 208), wordPtr, null, 4);
    }

    /**
     * Reads 8 words from bank 3 at word 192 for TAM1 or 208 for TAM2, using the mode 3 read steps.
     */
    @Override
    public int Nxp_readAuthenticationKey(int mode) {
        LogUtil.log(3, VERBOSE, TAG, "Nxp_readAuthenticationKey() tam=" + mode);

        if (mode != RFID.AuthenticationMethod.Tam.TAM1 && mode != RFID.AuthenticationMethod.Tam.TAM2) {
            LogUtil.log(0, VERBOSE, TAG, "Range: " + "RFID.AuthenticationMethod.Tam.TAM1" + " or " + "RFID.AuthenticationMethod.Tam.TAM2");
            return -3;
        }
        if (isBlocked()) {
            return -4;
        }
        if (!isModuleConnected()) {
            return -7;
        }

        if (!protocol.configureInventory(3)) {
            return -1;
        }

        int ret = protocol.configureChallenge(3);
        if (ret != 0) {
            return ret;
        }

        return protocol.readMemory(3, ((mode == RFID.AuthenticationMethod.Tam.TAM1) ? 192 : 208), 8, null);
    }

    /**
     * Writes the fixed text "e200" to bank 3 at word 200 for TAM1 or 216 for TAM2, through the
     * mode 4 write steps.
     */
    @Override
    public int Nxp_activateAuthenticationKey(int mode) {
        LogUtil.log(3, VERBOSE, TAG, "Nxp_activateAuthenticationKey() tam=" + mode);

        if (mode != RFID.AuthenticationMethod.Tam.TAM1 && mode != RFID.AuthenticationMethod.Tam.TAM2) {
            LogUtil.log(0, VERBOSE, TAG, "Range: " + "RFID.AuthenticationMethod.Tam.TAM1" + " or " + "RFID.AuthenticationMethod.Tam.TAM2");
            return -3;
        }
        if (isBlocked()) {
            return -4;
        }
        if (!isModuleConnected()) {
            return -7;
        }

        if (!protocol.configureInventory(4)) {
            return -1;
        }

        int ret = protocol.configureChallenge(4);
        if (ret != 0) {
            return ret;
        }

        return protocol.writeMemory(3, ((mode == RFID.AuthenticationMethod.Tam.TAM1) ? 200 : 216), "e200", null, 4);
    }

    /**
     * Uses mode 140 with configureChallengeWithCsi(..., 0) instead of configureChallenge(), and
     * has no busy check. In vendor command mode only setAuthenticationParams() runs and its result
     * is returned. Otherwise the ID codec's hex string is sent as the message.
     */
    @Override
    public int Nxp_authenticateTam1() {
        LogUtil.log(3, VERBOSE, TAG, "Nxp_authenticateTam1()");

        if (isBlocked()) {
            return -4;
        }
        if (!isModuleConnected()) {
            return -7;
        }

        if (!protocol.configureInventory(140)) {
            return -1;
        }

        int ret = protocol.configureChallengeWithCsi(140, 0);
        if (ret != 0) {
            return ret;
        }

        if (DeviceUtil2.isVendorCommandMode()) {
            return protocol.setAuthenticationParams(RFID.AuthenticationMethod.Tam.TAM1, 0, 0, 0);
        }

        String data = TagCodecs.TagIdCodec.buildIdHex();

        // Message length is given in bits (4 bits per hex digit).
        return protocol.nxpAuthenticate(RFID.AuthenticationMethod.Tam.TAM1, data, (data.length() * 4));
    }

    /**
     * Mode 141 with configureChallengeWithCsi(..., 0) and no busy check. In vendor command mode
     * the three values go to setAuthenticationParams() instead of a message.
     */
    @Override
    public int Nxp_authenticateTam2(int sizePtr, int startLocation, int blockIndex) {
        LogUtil.log(3, VERBOSE, TAG, "Nxp_authenticateTam2() bank=" + sizePtr + " ptr=" + startLocation + " length=" + blockIndex);

        if (isBlocked()) {
            return -4;
        }
        if (!isModuleConnected()) {
            return -7;
        }

        if (!protocol.configureInventory(141)) {
            return -1;
        }

        int ret = protocol.configureChallengeWithCsi(141, 0);
        if (ret != 0) {
            return ret;
        }

        if (DeviceUtil2.isVendorCommandMode()) {
            return protocol.setAuthenticationParams(RFID.AuthenticationMethod.Tam.TAM2, sizePtr, startLocation, blockIndex);
        }

        String data = TagCodecs.SensorIdCodec.buildSensorIdHex(sizePtr, startLocation, blockIndex);
        // An empty codec result gives -3. Otherwise the length is sent in bits, so 32 hex digits
        // give 128.
        if (data.length() > 0) {
            return protocol.nxpAuthenticate(RFID.AuthenticationMethod.Tam.TAM2, data, (data.length() * 4));
        }

        return -3;
    }

    /**
     * Only the connection is checked. The value is read as setting 43, and empty text gives -1.
     */
    @Override
    public int getHoppingState() {
        LogUtil.log(3, VERBOSE, TAG, "getHoppingState()");

        if (!isModuleConnected()) {
            return -7;
        }

        String ret = protocol.getSetting(43);
        if ("".equals(ret)) {
            return -1;
        }

        return ArrayUtil.parseDecimalInt(ret);
    }

    /**
     * Accepts only 0 or 1. It checks the connection and busy state but not isBlocked(), and writes
     * register 43 for port 0.
     */
    @Override
    public int setHoppingState(int toggle) {
        LogUtil.log(3, VERBOSE, TAG, "setHoppingState()");

        if (toggle > 1 || toggle < 0) {
            LogUtil.log(0, VERBOSE, TAG, "toggle range = ON or OFF");
            return -3;
        }
        if (!isModuleConnected()) {
            return -7;
        }
        if (isBusy()) {
            return -4;
        }

        return protocol.setRegSetting(43, 0, Integer.toString(toggle), null, null, "0");
    }

    /**
     * Only the connection is checked. The value is read as setting 44, and empty text gives -1.
     */
    @Override
    public int getHoppingChannel() {
        LogUtil.log(3, VERBOSE, TAG, "getHoppingChannel()");

        if (!isModuleConnected()) {
            return -7;
        }

        String ret = protocol.getSetting(44);
        if ("".equals(ret)) {
            return -1;
        }

        return ArrayUtil.parseDecimalInt(ret);
    }

    /**
     * Accepts channels 0 .. 49, so 50 gives -3, and writes register 44 for port 0. There is no
     * isBlocked() check.
     */
    @Override
    public int setHoppingChannel(int channel) {
        LogUtil.log(3, VERBOSE, TAG, "setHoppingChannel()");

        if (channel > 49 || channel < 0) {
            LogUtil.log(0, VERBOSE, TAG, "HoppingChannel range = 0 ~ 49");
            return -3;
        }
        if (!isModuleConnected()) {
            return -7;
        }
        if (isBusy()) {
            return -4;
        }

        return protocol.setRegSetting(44, 0, Integer.toString(channel), null, null, "0");
    }

    /**
     * Returns 0 whatever the protocol's startCarrierWave() does.
     */
    @Override
    public int startCarrierWave() {
        LogUtil.log(3, VERBOSE, TAG, "startCarrierWave()");

        if (!isModuleConnected()) {
            return -7;
        }
        if (isBusy()) {
            return -4;
        }

        protocol.startCarrierWave();

        return 0;
    }

    /**
     * Has no busy check, so it can run while the carrier is on (protocol state 16, RS_CARRIER_ON).
     * Any other state gives -1 without stopping; state 16 calls stopInventory() and returns 0.
     */
    @Override
    public int stopCarrierWave() {
        LogUtil.log(3, VERBOSE, TAG, "stopCarrierWave()");

        if (!isModuleConnected()) {
            return -7;
        }
        if (protocol.getState() != 16) {
            return -1;
        }

        protocol.stopInventory();

        return 0;
    }

    /**
     * Calls the protocol directly; without a protocol, before connect() or after destroy, it
     * returns -7. Otherwise it returns 0.
     */
    @Override
    public int enableCertificationMode(boolean enabled) {
        LogUtil.log(3, VERBOSE, TAG, "enableCertificationMode() enabled=" + enabled);

        if (protocol == null) {
            return -7;
        }
        protocol.setLockEnabled(enabled);

        return 0;
    }

    /**
     * The same protocol call connect() makes, but with no getFlagState() test. Gives null when
     * disconnected or busy.
     */
    @Override
    public int[] getAntennaInstalledStates() {
        LogUtil.log(3, VERBOSE, TAG, "getAntennaInstalledStates()");

        if (!isModuleConnected()) {
            return null;
        }
        if (isBusy()) {
            return null;
        }

        return protocol.indyGetAntennaInstalledStates(antennaPortCount);
    }

    /**
     * getForwardRfPowerAdcValues() to getAntennaSenseResistanceMeasurementValues() pass types 0,
     * 1 and 2 with the same argument 10. The ADC and measurement variants differ only in which
     * protocol method they call.
     */
    @Override
    public int[] getForwardRfPowerAdcValues() {
        LogUtil.log(3, VERBOSE, TAG, "getForwardRfPowerAdcValues()");

        if (!isModuleConnected()) {
            return null;
        }
        if (isBusy()) {
            return null;
        }

        return protocol.indyGetAntennaRelevantAdcValues(0, 10, antennaPortCount);
    }

    @Override
    public int[] getForwardRfPowerMeasurementValues() {
        LogUtil.log(3, VERBOSE, TAG, "getForwardRfPowerMeasurementValues()");

        if (!isModuleConnected()) {
            return null;
        }
        if (isBusy()) {
            return null;
        }

        return protocol.indyGetAntennaRelevantMeasurementValues(0, 10, antennaPortCount);
    }

    @Override
    public int[] getReverseRfPowerAdcValues() {
        LogUtil.log(3, VERBOSE, TAG, "getReverseRfPowerAdcValues()");

        if (!isModuleConnected()) {
            return null;
        }
        if (isBusy()) {
            return null;
        }

        return protocol.indyGetAntennaRelevantAdcValues(1, 10, antennaPortCount);
    }

    @Override
    public int[] getReverseRfPowerMeasurementValues() {
        LogUtil.log(3, VERBOSE, TAG, "getReverseRfPowerMeasurementValues()");

        if (!isModuleConnected()) {
            return null;
        }
        if (isBusy()) {
            return null;
        }

        return protocol.indyGetAntennaRelevantMeasurementValues(1, 10, antennaPortCount);
    }

    @Override
    public int[] getAntennaSenseResistanceAdcValues() {
        LogUtil.log(3, VERBOSE, TAG, "getAntennaSenseResistanceAdcValues()");

        if (!isModuleConnected()) {
            return null;
        }
        if (isBusy()) {
            return null;
        }

        return protocol.indyGetAntennaRelevantAdcValues(2, 10, antennaPortCount);
    }

    @Override
    public int[] getAntennaSenseResistanceMeasurementValues() {
        LogUtil.log(3, VERBOSE, TAG, "getAntennaSenseResistanceMeasurementValues()");

        if (!isModuleConnected()) {
            return null;
        }
        if (isBusy()) {
            return null;
        }

        return protocol.indyGetAntennaRelevantMeasurementValues(2, 10, antennaPortCount);
    }

    /**
     * getAmbientTemperatureAdcValue() to getPaCurrentMeasurementValue() pass types 0 .. 3 with
     * argument 10, and return -7 or -4 on the usual guard failures.
     */
    @Override
    public int getAmbientTemperatureAdcValue() {
        LogUtil.log(3, VERBOSE, TAG, "getAmbientTemperatureAdcValue()");

        if (!isModuleConnected()) {
            return -7;
        }
        if (isBusy()) {
            return -4;
        }

        return protocol.indyGetRfRelevantAdcValue(0, 10);
    }

    @Override
    public int getAmbientTemperatureMeasurementValue() {
        LogUtil.log(3, VERBOSE, TAG, "getAmbientTemperatureMeasurementValue()");

        if (!isModuleConnected()) {
            return -7;
        }
        if (isBusy()) {
            return -4;
        }

        return protocol.indyGetRfRelevantMeasurementValue(0, 10);
    }

    @Override
    public int getPaTemperatureAdcValue() {
        LogUtil.log(3, VERBOSE, TAG, "getPaTemperatureAdcValue()");

        if (!isModuleConnected()) {
            return -7;
        }
        if (isBusy()) {
            return -4;
        }

        return protocol.indyGetRfRelevantAdcValue(1, 10);
    }

    @Override
    public int getPaTemperatureMeasurementValue() {
        LogUtil.log(3, VERBOSE, TAG, "getPaTemperatureMeasurementValue()");

        if (!isModuleConnected()) {
            return -7;
        }
        if (isBusy()) {
            return -4;
        }

        return protocol.indyGetRfRelevantMeasurementValue(1, 10);
    }

    @Override
    public int getTransceiverTemperatureAdcValue() {
        LogUtil.log(3, VERBOSE, TAG, "getTransceiverTemperatureAdcValue()");

        if (!isModuleConnected()) {
            return -7;
        }
        if (isBusy()) {
            return -4;
        }

        return protocol.indyGetRfRelevantAdcValue(2, 10);
    }

    @Override
    public int getTransceiverTemperatureMeasurementValue() {
        LogUtil.log(3, VERBOSE, TAG, "getTransceiverTemperatureMeasurementValue()");

        if (!isModuleConnected()) {
            return -7;
        }
        if (isBusy()) {
            return -4;
        }

        return protocol.indyGetRfRelevantMeasurementValue(2, 10);
    }

    @Override
    public int getPaCurrentMeasurementValue() {
        LogUtil.log(3, VERBOSE, TAG, "getPaCurrentMeasurementValue()");

        if (!isModuleConnected()) {
            return -7;
        }
        if (isBusy()) {
            return -4;
        }

        return protocol.indyGetRfRelevantMeasurementValue(3, 10);
    }

    /**
     * Only the connection and busy checks, with no isBlocked() test.
     */
    @Override
    public int getRfPowerMeasurementFrequency() {
        LogUtil.log(3, VERBOSE, TAG, "getRfPowerMeasurementFrequency()");

        if (!isModuleConnected()) {
            return -7;
        }
        if (isBusy()) {
            return -4;
        }

        return protocol.getRfPowerMeasurementFrequency();
    }

    /**
     * Accepts 800000 .. 1000000, checked after the connection and busy checks, and passes it to
     * setDwellTime().
     */
    @Override
    public int setRfPowerMeasurementFrequency(int mode) {
        LogUtil.log(3, VERBOSE, TAG, "setRfPowerMeasurementFrequency() frequency=" + mode);

        if (!isModuleConnected()) {
            return -7;
        }
        if (isBusy()) {
            return -4;
        }

        if (mode > 1000000 || mode < 800000) {
            LogUtil.log(0, VERBOSE, TAG, "Invalid power value!");
            return -3;
        }

        // The protocol's result is returned unchanged, unlike setRfPowerMeasurementOutputPower(),
        // which always returns 0.
        return protocol.setRfPowerMeasurementFrequency(mode);
    }

    /**
     * Only the connection and busy checks; the value comes straight from the protocol.
     */
    @Override
    public int getRfPowerMeasurementOutputPower() {
        LogUtil.log(3, VERBOSE, TAG, "getRfPowerMeasurementOutputPower()");

        if (!isModuleConnected()) {
            return -7;
        }
        if (isBusy()) {
            return -4;
        }

        return protocol.getRfPowerMeasurementOutputPower();
    }

    /**
     * Uses the same power range as setRadioPower(port, power). The protocol result is ignored and 0 is always
     * returned.
     */
    @Override
    public int setRfPowerMeasurementOutputPower(int power) {
        LogUtil.log(3, VERBOSE, TAG, "setRfPowerMeasurementOutputPower() power=" + power);

        if (!isModuleConnected()) {
            return -7;
        }
        if (isBusy()) {
            return -4;
        }

        if (power > RFID.Power.MAX_POWER || power < 5) {
            LogUtil.log(0, VERBOSE, TAG, "Invalid power value!");
            return -3;
        }

        protocol.setRfPowerMeasurementOutputPower(power);

        return 0;
    }

    /**
     * Gives RfidResult.ERROR_STR when disconnected or busy. There is no isBlocked() check.
     */
    @Override
    public String getModuleName() {
        LogUtil.log(3, VERBOSE, TAG, "getModuleName()");

        if (!isModuleConnected()) {
            return RfidResult.ERROR_STR;
        }
        if (isBusy()) {
            return RfidResult.ERROR_STR;
        }

        return protocol.getProductName();
    }

    /**
     * Same guards and failure text as getModuleName().
     */
    @Override
    public String getModuleManufacturer() {
        LogUtil.log(3, VERBOSE, TAG, "getModuleManufacturer()");

        if (!isModuleConnected()) {
            return RfidResult.ERROR_STR;
        }
        if (isBusy()) {
            return RfidResult.ERROR_STR;
        }

        return protocol.getManufacturerName();
    }

    /**
     * Same guards and failure text as getModuleName().
     */
    @Override
    public String getModuleSn() {
        LogUtil.log(3, VERBOSE, TAG, "getModuleSn()");

        if (!isModuleConnected()) {
            return RfidResult.ERROR_STR;
        }
        if (isBusy()) {
            return RfidResult.ERROR_STR;
        }

        return protocol.getProductSerialNumber();
    }

    /**
     * Gives 0, not a negative code, when disconnected or busy. Unlike getAntennaPortCount(), it
     * asks the protocol.
     */
    @Override
    public int getNumberOfAntennaPorts() {
        LogUtil.log(3, VERBOSE, TAG, "getNumberOfAntennaPorts()");

        if (!isModuleConnected()) {
            return 0;
        }
        if (isBusy()) {
            return 0;
        }

        return protocol.getNumberOfAntennaPorts();
    }

    /**
     * Returns long, so the guard codes are -4L and -7L. The type and address go to the protocol
     * unchecked.
     */
    @Override
    public long readRegister(int i1, int i2) {
        LogUtil.log(3, VERBOSE, TAG, "readRegister() type=" + i1 + ", address=" + String.format("0x%08x", i2));

        if (isBlocked()) {
            return -4L;
        }
        if (!isModuleConnected()) {
            return -7L;
        }
        if (isBusy()) {
            return -4L;
        }

        return protocol.indyReadRegister(i1, i2);
    }

    /**
     * The type, address and value go to the protocol unchecked.
     */
    @Override
    public int writeRegister(int i1, int i2, int i3) {
        LogUtil.log(3, VERBOSE, TAG, "writeRegister() type=" + i1 + ", address=" + String.format("0x%08x", i2) + ", value=" + String.format("0x%08x", i3));

        if (isBlocked()) {
            return -4;
        }
        if (!isModuleConnected()) {
            return -7;
        }
        if (isBusy()) {
            return -4;
        }

        return protocol.indyWriteRegister(i1, i2, i3);
    }

    /**
     * Both conditions are needed: a protocol that exists but reports no connection, as after
     * disconnect(), counts as not connected.
     */
    private boolean isModuleConnected() {
        if (protocol != null) {
            if (protocol.isConnected()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Any non-zero protocol state counts as busy and is logged. A null protocol also counts as
     * busy, the opposite of isOperationRunning().
     */
    private boolean isBusy() {
        if (protocol != null) {
            if (protocol.getState() != 0) {
                LogUtil.log(0, VERBOSE, TAG, "Can't process command. Other command is processing.");
                return true;
            }

            return false;
        }

        return true;
    }

    /**
     * Reads protocol.isRunning(), a different signal from the state that isBusy() reads. A null
     * protocol counts as not blocked, so callers go on to the -7 connection check.
     */
    private boolean isBlocked() {
        if (protocol != null) {
            if (protocol.isRunning()) {
                LogUtil.log(0, VERBOSE, TAG, "Can't process command. blocked. Other command is processing.");
                return true;
            }
        }

        return false;
    }
}
