/*
 * Fills the inherited commandMap, when the class is first initialized, with one entry per device
 * setting command, each an Object array of description, validation regular expression, optional
 * code-to-text lookup table and access flag "RO", "RW" or "WO". The static query methods all read
 * that shared table. Each one first gates on isValidCommand4, then reads one position of the entry
 * array, and swallows any exception so the caller gets its default result. The lookup tables such
 * as opModeMap are inherited too and are filled here before being stored in entries.
 */
package com.jaldetor.lib.remote.vendor.wiznet;

import android.support.annotation.NonNull;
import android.util.Log;

import com.jaldetor.lib.util.LogUtil;

import java.util.HashMap;
import java.util.Objects;
import java.util.regex.Pattern;

/**
 * Holds no instance state; every method indexes the entry arrays by position 0 to 3, so each put
 * must keep the order description, expression, lookup table, access flag.
 */
public class Wiz510SslCommand extends Wiz752CommandBase {
    private static final boolean LOG_ENABLED = true;
    private static final String TAG = "Wiz510SslCommand";

    static {
        // Network Common configuration

        // device information - read only
        // entry layout: description, value validation regular expression, lookup-table, read/write
        commandMap.put(WizCommand.CMD_DEV_MAC, new Object[]{"MAC address", "^([0-9a-fA-F]{2}:){5}([0-9a-fA-F]{2})$", null, "RO"});
        // An empty expression turns validation off: isValidParameter4 returns true for any
        // parameter of such a command, including free-text ones like the alias or passwords.
        commandMap.put(WizCommand.CMD_DEV_FW_VER, new Object[]{"Firmware Version", "", null, "RO"});
        commandMap.put(WizCommand.CMD_DEV_NAME, new Object[]{"Product Name", "", null, "RO"});
        commandMap.put(WizCommand.CMD_DEV_OP_STATUS, new Object[]{"Operation status", "", null, "RO"});
        commandMap.put(WizCommand.CMD_DEV_UART_IF_STR, new Object[]{"UART Interface(Str)", "", null, "RO"});
        commandMap.put(WizCommand.CMD_DEV_UART_IF_VAL, new Object[]{"UART Interface(Code)", "", null, "RO"});

        // Setting password - read/write
        commandMap.put(WizCommand.CMD_SETTING_PW_EN, new Object[]{"Setting Password Enable", "^[0-1]$", null, "RW"});
        commandMap.put(WizCommand.CMD_SETTING_PW, new Object[]{"Setting Password", "", null, "RW"});

        // Device Alias & Grouping - read/write
        commandMap.put(WizCommand.CMD_DEV_ALIAS, new Object[]{"Device Alias", "", null, "RW"});
        commandMap.put(WizCommand.CMD_DEV_GROUP, new Object[]{"Device Group", "", null, "RW"});

        // SSL
        commandMap.put(WizCommand.CMD_ROOT_CA_OPT, new Object[]{"Root CA Option", "^[0-2]$", null, "RW"});
        // Flag entries use ^[0-1]$, so only "0" or "1" pass; "01" or " 1" fail because the whole
        // string must match.
        commandMap.put(WizCommand.CMD_CLOUD_CONN_EN, new Object[]{"Client Certificate Enable", "^[0-1]$", null, "RW"});

        // Network
        opModeMap.put("0", "TCP Client mode");
        // opModeMap becomes the lookup table of CMD_NET_OP_MODE below, whose expression ^[0-6]$
        // admits exactly the seven codes put here, so getParameterDescription with "4" returns
        // "SSL TCP Client mode".
        opModeMap.put("1", "TCP Server mode");
        opModeMap.put("2", "TCP Mixed mode");
        opModeMap.put("3", "UDP mode");
        opModeMap.put("4", "SSL TCP Client mode");
        opModeMap.put("5", "MQTT Client");
        opModeMap.put("6", "MQTTS Client");
        commandMap.put(WizCommand.CMD_NET_OP_MODE, new Object[]{"Network Operation Mode - Extended", "^[0-6]$", opModeMap, "RW"});
        commandMap.put(WizCommand.CMD_MQTT_OPT_USER_NAME, new Object[]{"MQTT Options - User name", "", null, "RW"});
        commandMap.put(WizCommand.CMD_NET_REMOTE_PORT_CH1_OR_MQTT_PW, new Object[]{"MQTT options - Password", "", null, "RW"});
        commandMap.put(WizCommand.CMD_MQTT_OPT_CLIENT_ID, new Object[]{"MQTT options - Client ID", "", null, "RW"});
        // Admits decimal 0 to 65535 without leading zeros, built from ranges 0-9, 10-9999,
        // 10000-59999, 60000-64999, 65000-65499, 65500-65529 and 65530-65535; "65535" passes,
        // "65536" and "080" fail. The same expression guards the ports, timers and intervals
        // below.
        commandMap.put(WizCommand.CMD_MQTT_OPT_KEEP_ALIVE, new Object[]{"MQTT options - Keep Alive", "^([0-9]|[1-9][0-9]{1,3}|[1-5][0-9]{4}|6[0-4][0-9][0-9][0-9]|65[0-4][0-9][0-9]|655[0-2][0-9]|6553[0-5])$", null, "RW"});
        commandMap.put(WizCommand.CMD_MQTT_OPT_PUBLISH_TOPIC, new Object[]{"MQTT options - Publish topic", "", null, "RW"});
        commandMap.put(WizCommand.CMD_MQTT_OPT_SUBSCRIBE_TOPIC0, new Object[]{"MQTT options - Subscribe topic 0", "", null, "RW"});
        commandMap.put(WizCommand.CMD_MQTT_OPT_SUBSCRIBE_TOPIC1, new Object[]{"MQTT options - Subscribe topic 1", "", null, "RW"});
        commandMap.put(WizCommand.CMD_MQTT_OPT_SUBSCRIBE_TOPIC2, new Object[]{"MQTT options - Subscribe topic 2", "", null, "RW"});
        commandMap.put(WizCommand.CMD_CURRENT_FLASH_BANK, new Object[]{"Current Flash Bank", "", null, "RO"});
        commandMap.put(WizCommand.CMD_TCP_TRAN_RETRY_COUNT, new Object[]{"TCP Retransmission Retry count", "^([1-9]|[1-9][0-9]|1[0-9][0-9]|2[0-5][0-5])$", null, "RW"});

        // Lookup codes are strings, so getParameterDescription must be given "1", not an int, to
        // get "DHCP".
        ipAllocMap.put("0", "Static IP");
        ipAllocMap.put("1", "DHCP");
        commandMap.put(WizCommand.CMD_NET_IP_ALLOC, new Object[]{"IP address Allocation Mode", "^[0-1]$", ipAllocMap, "RW"});
        commandMap.put(WizCommand.CMD_NET_LOCAL_IP, new Object[]{"Local IP address", "^(([0-9]|[1-9][0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5])\\.){3}([0-9]|[1-9][0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5])$", null, "RW"});
        commandMap.put(WizCommand.CMD_NET_SUBNET_MASK, new Object[]{"Subnet mask", "^(([0-9]|[1-9][0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5])\\.){3}([0-9]|[1-9][0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5])$", null, "RW"});
        commandMap.put(WizCommand.CMD_NET_GATEWAY, new Object[]{"Gateway address", "^(([0-9]|[1-9][0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5])\\.){3}([0-9]|[1-9][0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5])$", null, "RW"});
        commandMap.put(WizCommand.CMD_NET_DNS, new Object[]{"DNS Server address", "^(([0-9]|[1-9][0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5])\\.){3}([0-9]|[1-9][0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5])$", null, "RW"});
        commandMap.put(WizCommand.CMD_NET_LOCAL_PORT, new Object[]{"Local port number", "^([0-9]|[1-9][0-9]{1,3}|[1-5][0-9]{4}|6[0-4][0-9][0-9][0-9]|65[0-4][0-9][0-9]|655[0-2][0-9]|6553[0-5])$", null, "RW"});
        commandMap.put(WizCommand.CMD_NET_REMOTE_HOST, new Object[]{"Remote Host IP address", "^(([0-9]|[1-9][0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5])\\.){3}([0-9]|[1-9][0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5])$", null, "RW"});
        commandMap.put(WizCommand.CMD_NET_REMOTE_PORT, new Object[]{"Remote Host Port number", "^([0-9]|[1-9][0-9]{1,3}|[1-5][0-9]{4}|6[0-4][0-9][0-9][0-9]|65[0-4][0-9][0-9]|655[0-2][0-9]|6553[0-5])$", null, "RW"});

        // Serial Common configuration - UART - read/write
        baudRateMap.put("1", "600");
        baudRateMap.put("2", "1200");
        baudRateMap.put("3", "1800");
        baudRateMap.put("4", "2400");
        baudRateMap.put("5", "4800");
        baudRateMap.put("6", "9600");
        baudRateMap.put("7", "14400");
        baudRateMap.put("8", "19200");
        baudRateMap.put("9", "28800");
        baudRateMap.put("10", "38400");
        baudRateMap.put("11", "57600");
        baudRateMap.put("12", "115200");
        baudRateMap.put("13", "230400");
        baudRateMap.put("14", "460800");
        // The parameter for this command is the table code, not the rate itself: "12" validates
        // and getParameterDescription maps it to "115200", while "115200" fails the expression.
        commandMap.put(WizCommand.CMD_UART_BAUDRATE, new Object[]{"UART Baud rate", "^([0-9]|1[0-4])$", baudRateMap, "RW"});

        dataBitsMap.put("0", "7-bit");
        dataBitsMap.put("1", "8-bit");
        commandMap.put(WizCommand.CMD_UART_DATA_BITS, new Object[]{"UART Data bit length", "^[0-1]$", dataBitsMap, "RW"});

        parityMap.put("0", "NONE");
        parityMap.put("1", "ODD");
        parityMap.put("2", "EVEN");
        commandMap.put(WizCommand.CMD_UART_PARITIES, new Object[]{"UART Parity bit", "^[0-2]$", parityMap, "RW"});

        stopBitsMap.put("0", "1-bit");
        stopBitsMap.put("1", "2-bit");
        commandMap.put(WizCommand.CMD_UART_STOP_BITS, new Object[]{"UART Stop bit length", "^[0-1]$", stopBitsMap, "RW"});

        flowControlMap.put("0", "NONE");
        flowControlMap.put("1", "XON/XOFF");
        flowControlMap.put("2", "RTS/CTS");
        flowControlMap.put("3", "RTS on TX");
        flowControlMap.put("4", "RTS on TX (invert)");
        commandMap.put(WizCommand.CMD_UART_FLOW_CONTROL, new Object[]{"UART Flow Control", "^[0-4]$", flowControlMap, "RW"});

        // Serial Common configuration - Data Packing options - read/write
        commandMap.put(WizCommand.CMD_SDP_OPT_TIME, new Object[]{"Time Delimiter", "^([0-9]|[1-9][0-9]{1,3}|[1-5][0-9]{4}|6[0-4][0-9][0-9][0-9]|65[0-4][0-9][0-9]|655[0-2][0-9]|6553[0-5])$", null, "RW"});
        // Decimal 0 to 255: "255" passes, "256" and "007" fail.
        commandMap.put(WizCommand.CMD_SDP_OPT_SIZE, new Object[]{"Size Delimiter", "^([0-9]|[1-9][0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5])$", null, "RW"});
        // Exactly two hex digits in either case, such as "0D" or "0d"; a single "D" fails.
        commandMap.put(WizCommand.CMD_SDP_OPT_CHAR, new Object[]{"Char Delimiter", "^([0-9a-fA-F][0-9a-fA-F])$", null, "RW"});

        // Extended Advanced configuration - inactivity - read/write
        commandMap.put(WizCommand.CMD_OPT_TCP_INACTIVITY_TIMER, new Object[]{"Inactivity Timer Value", "^([0-9]|[1-9][0-9]{1,3}|[1-5][0-9]{4}|6[0-4][0-9][0-9][0-9]|65[0-4][0-9][0-9]|655[0-2][0-9]|6553[0-5])$", null, "RW"});

        // Extended Advanced configuration - Password - read/write
        commandMap.put(WizCommand.CMD_OPT_USE_CON_EN, new Object[]{"Connection Password Enable", "^[0-1]$", null, "RW"});
        commandMap.put(WizCommand.CMD_OPT_CON_PW, new Object[]{"Connection Password", "", null, "RW"});
        commandMap.put(WizCommand.CMD_OPT_SEARCH_ID, new Object[]{"Search ID Code", "", null, "RW"});
        // Accepts "0" to "4" but carries no lookup table, so getParameterDescription returns
        // "Invalid command" for it even when the value matches.
        commandMap.put(WizCommand.CMD_OPT_DBG_MSG, new Object[]{"Serial Debug Message Enable", "^[0-4]$", null, "RW"});
        commandMap.put(WizCommand.CMD_OPT_TCP_KEEP_ALIVE_EN, new Object[]{"TCP Keep-alive Enable", "^[0-1]$", null, "RW"});
        commandMap.put(WizCommand.CMD_OPT_TCP_KEEP_ALIVE_1ST_INTERVAL, new Object[]{"TCP Keep-alive Initial Interval", "^([0-9]|[1-9][0-9]{1,3}|[1-5][0-9]{4}|6[0-4][0-9][0-9][0-9]|65[0-4][0-9][0-9]|655[0-2][0-9]|6553[0-5])$", null, "RW"});
        commandMap.put(WizCommand.CMD_OPT_TCP_KEEP_ALIVE_RETRY_INTERVAL, new Object[]{"TCP Keep-alive Retry Interval", "^([0-9]|[1-9][0-9]{1,3}|[1-5][0-9]{4}|6[0-4][0-9][0-9][0-9]|65[0-4][0-9][0-9]|655[0-2][0-9]|6553[0-5])$", null, "RW"});
        commandMap.put(WizCommand.CMD_OPT_TCP_RECON_INTERVAL, new Object[]{"TCP Reconnection Interval", "^([0-9]|[1-9][0-9]{1,3}|[1-5][0-9]{4}|6[0-4][0-9][0-9][0-9]|65[0-4][0-9][0-9]|655[0-2][0-9]|6553[0-5])$", null, "RW"});

        // Extended Advanced configuration - operation - read/write
        commandMap.put(WizCommand.CMD_OPT_UART_ECHO_BACK, new Object[]{"Serial Command Echoback Enable", "^[0-1]$", null, "RW"});
        // Extended Advanced configuration - switch code - read/write
        commandMap.put(WizCommand.CMD_CMS_EN, new Object[]{"Command mode Switch Code Enable", "^[0-1]$", null, "RW"});
        // Exactly six hex digits taken as three pairs, such as "2B2B2B"; five or seven digits
        // fail.
        commandMap.put(WizCommand.CMD_CMS_CODE, new Object[]{"Command mode Switch Code", "^(([0-9a-fA-F][0-9a-fA-F]){3})$", null, "RW"});

        //
        // Control Command - write only
        //
        commandMap.put(WizCommand.CMD_DEVCON_EXIT_CMD_MODE, new Object[]{"Command mode exit", "", null, "WO"});
        // Control commands are flagged "WO", and isWritable4 counts only "RW", so it returns false
        // for them.
        commandMap.put(WizCommand.CMD_DEVCON_SAVE_CONF, new Object[]{"Save Device Setting", "", null, "WO"});
        commandMap.put(WizCommand.CMD_DEVCON_REBOOT, new Object[]{"Device Reboot", "", null, "WO"});
        commandMap.put(WizCommand.CMD_DEVCON_FACTORY_RESET, new Object[]{"Device Factory Reset", "", null, "WO"});

        //
        // for extended gpio
        //

        // extended gpio - user i/o pin direction - read/write
        userIoDirMap.put("0", "Digital Input");
        userIoDirMap.put("1", "Digital Output");
        userIoDirMap.put("2", "Analog Input");
        // The four pin entries share one userIoDirMap instance, so any change to that table shows
        // up in all four descriptions.
        commandMap.put(WizCommand.CMD_EXT_USER_IO_A_DIR, new Object[]{"Type and Direction of User I/O pin A", "^[0-2]$", userIoDirMap, "RW"});
        commandMap.put(WizCommand.CMD_EXT_USER_IO_B_DIR, new Object[]{"Type and Direction of User I/O pin B", "^[0-2]$", userIoDirMap, "RW"});
        commandMap.put(WizCommand.CMD_EXT_USER_IO_C_DIR, new Object[]{"Type and Direction of User I/O pin C", "^[0-2]$", userIoDirMap, "RW"});
        commandMap.put(WizCommand.CMD_EXT_USER_IO_D_DIR, new Object[]{"Type and Direction of User I/O pin D", "^[0-2]$", userIoDirMap, "RW"});

        // extended gpio - user i/o pin value - read/write
        userIoValMap.put("0", "Low");
        userIoValMap.put("1", "High");
        commandMap.put(WizCommand.CMD_EXT_USER_IO_A_VAL, new Object[]{"Status and Value of User I/O pin A", "^[0-1]$", userIoValMap, "RW"});
        commandMap.put(WizCommand.CMD_EXT_USER_IO_B_VAL, new Object[]{"Status and Value of User I/O pin B", "^[0-1]$", userIoValMap, "RW"});
        commandMap.put(WizCommand.CMD_EXT_USER_IO_C_VAL, new Object[]{"Status and Value of User I/O pin C", "^[0-1]$", userIoValMap, "RW"});
        commandMap.put(WizCommand.CMD_EXT_USER_IO_D_VAL, new Object[]{"Status and Value of User I/O pin D", "^[0-1]$", userIoValMap, "RW"});

        // extended gpio - status pin operation mode - read/write
        statusIoModeMap.put("00", "PHY Link Status / TCP Connection Status");
        statusIoModeMap.put("11", "DTR/DSR");
        // Any two binary digits pass, but the table holds only "00" and "11"; for a matching code
        // that is not in the table, such as "01", getParameterDescription returns null instead of
        // its default string.
        commandMap.put(WizCommand.CMD_EXT_STATUS_IO_MODE, new Object[]{"Status pin S0 and S1 Operation Mode Setting", "^([0-1]{2})$", statusIoModeMap, "RW"});

        // extended gpio - status pin status - readonly
        statusIoStateMap.put("0", "PHY Link Up / The device != ready");
        statusIoStateMap.put("1", "PHY Link Down / The device ready for communication");
        // Read-only entry with a real expression: isValidParameter4 can return true for "1", while
        // isWritable4 still returns false.
        commandMap.put(WizCommand.CMD_EXT_STATUS_IO_S0_STATUS, new Object[]{"Status of pin S0 (PHY Link or DTR)", "^[0-1]$", statusIoStateMap, "RO"});
        commandMap.put(WizCommand.CMD_EXT_STATUS_IO_S1_STATUS, new Object[]{"Status of pin S1 (TCP Connection or DST)", "^[0-1]$", statusIoStateMap, "RO"});
    }

    public static boolean isValidCommand4(@NonNull String command) {
        LogUtil.log(Log.DEBUG, LOG_ENABLED, TAG, "isValidCommand() command: " + command);
        return command != null && commandMap.containsKey(command);
    }

    /**
     * Returns true only when the command is registered and the parameter matches its entry's
     * expression, or that expression is empty; every other case, including thrown exceptions,
     * leaves matched false.
     */
    public static boolean isValidParameter4(@NonNull String command, @NonNull String parameter) {
        LogUtil.log(Log.DEBUG, LOG_ENABLED, TAG, "isValidParameter() command: " + command + " parameters: " + parameter);
        boolean matched = false;

        try {
            if (isValidCommand4(command)) {
                // Position 1 holds the expression; requireNonNull throws only if a null value was
                // stored under the key, and the catch below turns that into false.
                final String pattern = (String) Objects.requireNonNull((Object[]) commandMap.get(command))[1];
                // Compiled again on every call, including for the empty expression that is skipped
                // on the next line.
                Pattern p = Pattern.compile(pattern);
                // The empty-expression test short-circuits before the matcher runs; matches()
                // already demands a whole-string match, so the ^ and $ anchors add nothing to the
                // result.
                matched = "".equals(pattern) || p.matcher(parameter).matches();
                LogUtil.log(Log.DEBUG, LOG_ENABLED, TAG, "matched: " + matched);
            } else {
                LogUtil.log(1, LOG_ENABLED, TAG, "isValidParameter() Invalid command!");
            }
        } catch (Exception ignored) {
        }

        // A null parameter makes matcher() throw a NullPointerException, which is swallowed, so it
        // yields false like an invalid value.
        return matched;
    }

    /**
     * Returns position 0 of the entry, or "Invalid command" both for an unregistered command and
     * for any exception, so callers cannot tell those cases apart by the result.
     */
    public static String getCommandDescription4(@NonNull String command) {
        String description = "Invalid command";
        LogUtil.log(Log.DEBUG, LOG_ENABLED, TAG, "getCommandDescription() command: " + command);

        try {
            if (isValidCommand4(command)) {
                description = ((String) Objects.requireNonNull((Object[]) commandMap.get(command))[0]);
                LogUtil.log(Log.DEBUG, LOG_ENABLED, TAG, "description: " + description);
            } else {
                LogUtil.log(1, LOG_ENABLED, TAG, "getCommandDescription() Invalid command!");
            }
        } catch (Exception ignored) {
        }

        return description;
    }

    /**
     * Produces text only when the parameter passes isValidParameter4 and the entry has a lookup
     * table; otherwise "Invalid command" is returned, even for a valid value of a command without
     * a table.
     */
    public static String getParameterDescription(@NonNull String command, @NonNull String parameter) {
        LogUtil.log(Log.DEBUG, LOG_ENABLED, TAG, "getCommandDescription() command: " + command + " parameter: " + parameter);
        String description = "Invalid command";

        try {
            if (isValidParameter4(command, parameter)) {
                // Position 2 holds the lookup table, null for entries without one.
                Object options = Objects.requireNonNull((Object[]) commandMap.get(command))[2];
                if (options != null) {
                    // The raw HashMap cast means a table of another Map type would throw
                    // ClassCastException, caught below to leave the default string; a missing key
                    // yields null.
                    description = (String) ((HashMap) options).get(parameter);
                }
            }
        } catch (Exception ignored) {
        }

        return description;
    }

    /**
     * Relies on isValidCommand4 first, so an unregistered command gives false without reading any
     * entry.
     */
    public static boolean isWritable4(@NonNull String command) {
        LogUtil.log(Log.DEBUG, LOG_ENABLED, TAG, "isWritable() command: " + command);
        boolean writable = false;

        try {
            if (isValidCommand4(command)) {
                // Compares with "RW" exactly, so "RO", "WO" and a null flag all give false; equals
                // on the literal avoids a NullPointerException on a null flag.
                writable = "RW".equals((String) Objects.requireNonNull((Object[]) commandMap.get(command))[3]);
            }
        } catch (Exception ignored) {
        }

        return writable;
    }
}
