/*
 * Describes the settings that a serial-to-Ethernet device accepts as short text command codes, and
 * answers questions about them without contacting the device. A static initializer fills the
 * inherited commandTable, keyed by command code, with arrays holding a description, a parameter
 * regex, an optional map from code to name, and an access flag. It also fills the inherited name
 * maps that several of those arrays share. The static helpers read only that table: isValidCommand
 * gates the others, isValidParameter adds the regex check, getParameterDescription builds on
 * isValidParameter to turn a value into its name, and isWritable reads the access flag. The
 * helpers other than isValidCommand catch exceptions and report false or the text "Invalid
 * command" instead of throwing.
 */
package com.jaldetor.lib.remote.vendor.wiznet;

import android.support.annotation.NonNull;

import com.jaldetor.lib.util.LogUtil;

import java.util.HashMap;
import java.util.Objects;
import java.util.regex.Pattern;

/**
 * Holds no instance state; all data lives in inherited static maps and is written once, when this
 * class is initialized. Calling any of its static helpers triggers that initialization, so the
 * entries below exist before the first lookup.
 */
public class Wiz2000Command extends Wiz752CommandBase {
    /**
     * Used as the tag for every LogUtil.log call below.
     */
    private static final String TAG = Wiz2000Command.class.getSimpleName();
    /**
     * DEBUG is a compile-time true, so both guarded blocks below always add their read-only
     * diagnostic entries. Setting it to false drops those entries, and isValidCommand then rejects
     * their codes.
     */
    private static final boolean DEBUG = true;

    // Each entry: {description, parameter regex ("" accepts any value), value names or null, access ("RO", "RW", "WO")}
    static {
        // The MAC regex requires six colon-separated hex pairs: "0A:1B:2C:3D:4E:5F" matches, while
        // the dash form "0A-1B-2C-3D-4E-5F" fails. The entry is "RO", so isWritable returns false
        // for it.
        commandTable.put(CMD_DEV_MAC, new Object[]{"MAC address", "^([0-9a-fA-F]{2}:){5}([0-9a-fA-F]{2})$", null, "RO"});
        commandTable.put(CMD_DEV_FW_VER, new Object[]{"Firmware Version", "", null, "RO"});
        commandTable.put(CMD_DEV_NAME, new Object[]{"Product Name", "", null, "RO"});

        if (DEBUG) {
            commandTable.put(CMD_DEV_OP_STATUS, new Object[]{"Operation status for channel 0", "", null, "RO"});
            commandTable.put(CMD_NET_OP_STATUS_CH1, new Object[]{"Operation status for channel 1", "", null, "RO"});
            commandTable.put(CMD_DEV_UART_IF_STR, new Object[]{"UART Interface(Str) for channel 0", "", null, "RO"});
            commandTable.put(CMD_DEV_UART_IF_STR_CH1, new Object[]{"UART Interface(Str) for channel 1", "", null, "RO"});
            commandTable.put(CMD_DEV_UART_IF_VAL, new Object[]{"UART Interface(Code) for channel 0", "", null, "RO"});
        }

        // Putting a key again replaces its earlier entry. This retry-count entry is put a second
        // time further down with the same contents, so lookups see one unchanged entry.
        commandTable.put(CMD_TCP_TRAN_RETRY_COUNT, new Object[]{"TCP Retransmission Retry count", "^([1-9]|[1-9][0-9]|1[0-9][0-9]|2[0-5][0-5])$", null, "RW"});

        // Name maps key on the raw parameter text. getParameterDescription returns
        // names.get(parameter), so a value gets a readable name only if its exact text is a key
        // here.
        modbusModeNames.put("0", "Serial to Ethernet");
        modbusModeNames.put("1", "Modbus RTU to TCP converter");
        modbusModeNames.put("2", "Modbus ASCII to TCP converter");
        commandTable.put(CMD_MODBUS_OPT_CH0, new Object[]{"Modbus options for channel 0", "^[0-2]$", modbusModeNames, "RW"});
        // The channel 0 and channel 1 entries share one map object, so a mode added to it shows up
        // in the names reported for both commands.
        commandTable.put("MM", new Object[]{"Modbus options for channel 1", "^[0-2]$", modbusModeNames, "RW"});


        // "^[0-1]$" flags accept exactly one character, "0" or "1". Values such as "01" or " 1"
        // fail the whole-string match.
        commandTable.put(CMD_SSLTLS_1_2_EN, new Object[]{"SSL/TLS 1.2 enable", "^[0-1]$", null, "RW"});
        commandTable.put(CMD_CLOUD_CONN_EN, new Object[]{"Cloud connection enable", "^[0-1]$", null, "RW"});
        // An empty regex makes isValidParameter accept any value, even empty text, so no format is
        // checked here for server names, passwords, aliases or IDs.
        commandTable.put(CMD_NET_TIME_SERVER_DOMAIN0, new Object[]{"Network Time server domain 0", "", null, "RW"});
        commandTable.put(CMD_NET_TIME_SERVER_DOMAIN1, new Object[]{"Network Time server domain 1", "", null, "RW"});
        commandTable.put(CMD_NET_TIME_SERVER_DOMAIN2, new Object[]{"Network Time server domain 2", "", null, "RW"});
        commandTable.put(CMD_LOCAL_PORT_FIX_CH0, new Object[]{"Local Port Fix for channel 0 (TCP client only)", "^[0-1]$", null, "RW"});
        // "QF"
        commandTable.put("QF", new Object[]{"Local Port Fix for channel 1 (TCP client only)", "^[0-1]$", null, "RW"});
        commandTable.put(CMD_SETTING_PW_EN, new Object[]{"Setting Password Enable", "^[0-1]$", null, "RW"});
        commandTable.put(CMD_SETTING_PW, new Object[]{"Setting Password", "", null, "RW"});
        commandTable.put(CMD_DEV_ALIAS, new Object[]{"Device Alias", "", null, "RW"});
        commandTable.put(CMD_DEV_GROUP, new Object[]{"Device Group", "", null, "RW"});
        tcpAutoMsgNames.put("0", "None");
        tcpAutoMsgNames.put("1", "Device Name");
        tcpAutoMsgNames.put("2", "Mac Address");
        tcpAutoMsgNames.put("3", "IP Address");
        tcpAutoMsgNames.put("4", "Device ID(type+mac)");
        tcpAutoMsgNames.put("5", "Device Alias");
        tcpAutoMsgNames.put("6", "Device Group");
        // The seven keys above line up with "^[0-6]$", so every value that passes the regex, for
        // example "4", resolves to a name ("Device ID(type+mac)").
        commandTable.put(CMD_TCP_CONN_AUTO_MSG, new Object[]{"TCP Connection Auto Message", "^[0-6]$", tcpAutoMsgNames, "RW"});

        // "CS"
        commandTable.put("CS", new Object[]{"Cloud Monitor Update Interval", "^([1-9][0-9]|[1-9][0-9][0-9]|[1-2][0-9][0-9][0-9]|3[0-6]00)$", null, "RW"});
        commandTable.put(CMD_CLOUD_MONITOR_EN, new Object[]{"Cloud Monitor Enable", "^[0-4]$", null, "RW"});
        commandTable.put(CMD_CLOUD_MONITOR_SLAVE_CH1_ID, new Object[]{"Cloud Monitor Slave Channel 1 ID", "", null, "RW"});
        commandTable.put(CMD_CLOUD_MONITOR_SLAVE_CH2_ID, new Object[]{"Cloud Monitor Slave Channel 2 ID", "", null, "RW"});
        commandTable.put(CMD_CLOUD_MONITOR_SLAVE_CH3_ID, new Object[]{"Cloud Monitor Slave Channel 3 ID", "", null, "RW"});
        commandTable.put(CMD_CLOUD_MONITOR_SLAVE_CH4_ID, new Object[]{"Cloud Monitor Slave Channel 4 ID", "", null, "RW"});

        if (DEBUG) {
            commandTable.put("EI", new Object[]{"UART Interface(Code) for channel 1", "", null, "RO"});
        }

        netOpModeNames.put("0", "TCP Client mode");
        netOpModeNames.put("1", "TCP Server mode");
        netOpModeNames.put("2", "TCP Mixed mode");
        netOpModeNames.put("3", "UDP mode");
        commandTable.put(CMD_NET_OP_MODE, new Object[]{"Network Operation Mode for channel 0", "^[0-3]$", netOpModeNames, "RW"});
        commandTable.put(CMD_NET_OP_MODE_CH1, new Object[]{"Network Operation Mode for channel 1", "^[0-3]$", netOpModeNames, "RW"});

        // Same key and contents as the retry-count entry above; the map keeps a single entry for
        // it.
        commandTable.put(CMD_TCP_TRAN_RETRY_COUNT, new Object[]{"TCP Retransmission Retry count", "^([1-9]|[1-9][0-9]|1[0-9][0-9]|2[0-5][0-5])$", null, "RW"});


        ipAllocNames.put("0", "Static IP");
        ipAllocNames.put("1", "DHCP");
        // Example: isValidParameter(CMD_NET_IP_ALLOC, "1") is true, and getParameterDescription
        // returns "DHCP" for it.
        commandTable.put(WizCommand.CMD_NET_IP_ALLOC, new Object[]{"IP address Allocation Mode", "^[0-1]$", ipAllocNames, "RW"});

        commandTable.put(CMD_NET_LOCAL_IP, new Object[]{"Local IP address","^(([0-9]|[1-9][0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5])\\.){3}([0-9]|[1-9][0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5])$", null, "RW"});
        commandTable.put(CMD_NET_SUBNET_MASK, new Object[]{"Subnet mask","^(([0-9]|[1-9][0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5])\\.){3}([0-9]|[1-9][0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5])$", null, "RW"});
        commandTable.put(CMD_NET_GATEWAY, new Object[]{"Gateway address","^(([0-9]|[1-9][0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5])\\.){3}([0-9]|[1-9][0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5])$", null, "RW"});
        commandTable.put(CMD_NET_DNS, new Object[]{"DNS Server address","^(([0-9]|[1-9][0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5])\\.){3}([0-9]|[1-9][0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5])$", null, "RW"});

        // This pattern covers 0 to 65535 with no leading zeros, and the timer and interval entries
        // below reuse it. "65535" matches through 6553[0-5]; "65536" fails every branch; "080"
        // fails because every multi-digit branch starts with 1 to 9.
        commandTable.put(CMD_NET_LOCAL_PORT, new Object[]{"Local port number for channel 0","^([0-9]|[1-9][0-9]{1,3}|[1-5][0-9]{4}|6[0-4][0-9][0-9][0-9]|65[0-4][0-9][0-9]|655[0-2][0-9]|6553[0-5])$", null, "RW"});
        commandTable.put(CMD_NET_LOCAL_PORT_CH1, new Object[]{"Local port number for channel 1","^([0-9]|[1-9][0-9]{1,3}|[1-5][0-9]{4}|6[0-4][0-9][0-9][0-9]|65[0-4][0-9][0-9]|655[0-2][0-9]|6553[0-5])$", null, "RW"});;

        commandTable.put(CMD_NET_REMOTE_HOST, new Object[]{"Remote Host IP address for channel 0","^(([0-9]|[1-9][0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5])\\.){3}([0-9]|[1-9][0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5])$", null, "RW"});
        commandTable.put(CMD_NET_REMOTE_HOST_CH1, new Object[]{"Remote Host IP address for channel 1","^(([0-9]|[1-9][0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5])\\.){3}([0-9]|[1-9][0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5])$", null, "RW"});

        commandTable.put(CMD_NET_REMOTE_PORT, new Object[]{"Remote Host Port number for channel 0","^([0-9]|[1-9][0-9]{1,3}|[1-5][0-9]{4}|6[0-4][0-9][0-9][0-9]|65[0-4][0-9][0-9]|655[0-2][0-9]|6553[0-5])$", null, "RW"});
        commandTable.put(CMD_NET_REMOTE_PORT_CH1_OR_MQTT_PW, new Object[]{"Remote Host Port number for channel 1","^([0-9]|[1-9][0-9]{1,3}|[1-5][0-9]{4}|6[0-4][0-9][0-9][0-9]|65[0-4][0-9][0-9]|655[0-2][0-9]|6553[0-5])$", null, "RW"});


        uartBaudRateNames.put("1", "600");
        uartBaudRateNames.put("2", "1200");
        uartBaudRateNames.put("3", "1800");
        uartBaudRateNames.put("4", "2400");
        uartBaudRateNames.put("5", "4800");
        uartBaudRateNames.put("6", "9600");
        uartBaudRateNames.put("7", "14400");
        uartBaudRateNames.put("8", "19200");
        uartBaudRateNames.put("9", "28800");
        uartBaudRateNames.put("10", "38400");
        uartBaudRateNames.put("11", "57600");
        uartBaudRateNames.put("12", "115200");
        uartBaudRateNames.put("13", "230400");
        // Both baud entries accept the value as decimal text. "12" passes and resolves to
        // "115200", while "14" fails "1[0-3]" and "012" fails because of the anchors.
        commandTable.put(CMD_UART_BAUDRATE, new Object[]{"UART channel 0 Baud rate", "^([0-9]|1[0-3])$", uartBaudRateNames, "RW"});
        commandTable.put(CMD_UART_BAUDRATE_CH1, new Object[]{"UART channel 1 Baud rate", "^([0-9]|1[0-3])$", uartBaudRateNames, "RW"});

        uartDataBitsNames.put("0", "7-bit");
        uartDataBitsNames.put("1", "8-bit");
        commandTable.put(CMD_UART_DATA_BITS, new Object[]{"UART channel 0 Data bit length", "^[0-1]$", uartDataBitsNames, "RW"});
        commandTable.put(CMD_UART_DATA_BITS_CH1, new Object[]{"UART channel 1 Data bit length", "^[0-1]$", uartDataBitsNames, "RW"});

        uartParityNames.put("0", "NONE");
        uartParityNames.put("1", "ODD");
        uartParityNames.put("2", "EVEN");
        commandTable.put(CMD_UART_PARITIES, new Object[]{"UART channel 0 Parity bit", "^[0-2]$", uartParityNames, "RW"});
        commandTable.put(CMD_UART_PARITIES_CH1, new Object[]{"UART channel 1 Parity bit", "^[0-2]$", uartParityNames, "RW"});

        uartStopBitsNames.put("0", "1-bit");
        uartStopBitsNames.put("1", "2-bit");
        commandTable.put(CMD_UART_STOP_BITS, new Object[]{"UART channel 0 Stop bit length", "^[0-1]$", uartStopBitsNames, "RW"});
        commandTable.put(CMD_UART_STOP_BITS_CH1, new Object[]{"UART channel 1 Stop bit length", "^[0-1]$", uartStopBitsNames, "RW"});

        uartFlowControlNames.put("0", "NONE");
        uartFlowControlNames.put("1", "XON/XOFF");
        uartFlowControlNames.put("2", "RTS/CTS");
        commandTable.put(CMD_UART_FLOW_CONTROL, new Object[]{"UART channel 0 Flow Control", "^[0-2]$", uartFlowControlNames, "RW"});
        commandTable.put(CMD_UART_FLOW_CONTROL_CH1, new Object[]{"UART channel 1 Flow Control", "^[0-2]$", uartFlowControlNames, "RW"});

        commandTable.put(CMD_SDP_OPT_TIME, new Object[]{"Time Delimiter for channel 0",	"^([0-9]|[1-9][0-9]{1,3}|[1-5][0-9]{4}|6[0-4][0-9][0-9][0-9]|65[0-4][0-9][0-9]|655[0-2][0-9]|6553[0-5])$", null, "RW"});
        commandTable.put(CMD_SDP_OPT_TIME_CH1, new Object[]{"Time Delimiter for channel 1",	"^([0-9]|[1-9][0-9]{1,3}|[1-5][0-9]{4}|6[0-4][0-9][0-9][0-9]|65[0-4][0-9][0-9]|655[0-2][0-9]|6553[0-5])$", null, "RW"});;

        // The size delimiter uses the same 0 to 255 form as one IP octet, so "255" passes and
        // "256" fails.
        commandTable.put(CMD_SDP_OPT_SIZE, new Object[]{"Size Delimiter for channel 0",	"^([0-9]|[1-9][0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5])$", null, "RW"});
        commandTable.put(CMD_SDP_OPT_SIZE_CH1, new Object[]{"Size Delimiter for channel 1",	"^([0-9]|[1-9][0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5])$", null, "RW"});;

        // The character delimiter must be exactly two hex digits, in either case, such as "0D" or
        // "0a". A single digit such as "D" fails.
        commandTable.put(CMD_SDP_OPT_CHAR, new Object[]{"Char Delimiter for channel 0",	"^([0-9a-fA-F][0-9a-fA-F])$", null, "RW"});
        commandTable.put(CMD_SDP_OPT_CHAR_CH1, new Object[]{"Char Delimiter for channel 1",	"^([0-9a-fA-F][0-9a-fA-F])$", null, "RW"});

        commandTable.put(CMD_OPT_TCP_INACTIVITY_TIMER, new Object[]{"Inactivity Timer Value for channel 0",	"^([0-9]|[1-9][0-9]{1,3}|[1-5][0-9]{4}|6[0-4][0-9][0-9][0-9]|65[0-4][0-9][0-9]|655[0-2][0-9]|6553[0-5])$", null, "RW"});
        commandTable.put(CMD_OPT_TCP_INACTIVITY_TIMER_CH1, new Object[]{"Inactivity Timer Value for channel 1",	"^([0-9]|[1-9][0-9]{1,3}|[1-5][0-9]{4}|6[0-4][0-9][0-9][0-9]|65[0-4][0-9][0-9]|655[0-2][0-9]|6553[0-5])$", null, "RW"});;
        commandTable.put(CMD_OPT_USE_CON_EN, new Object[]{"Connection Password Enable", "^[0-1]$", null, "RW"});
        commandTable.put(CMD_OPT_CON_PW, new Object[]{"Connection Password", "", null, "RW"});;
        commandTable.put(CMD_OPT_SEARCH_ID, new Object[]{"Search ID Code", "", null, "RW"});;
        commandTable.put(CMD_OPT_DBG_MSG, new Object[]{"Serial Debug Message Enable","^[0-4]$", null, "RW"});
        commandTable.put(CMD_OPT_TCP_KEEP_ALIVE_EN, new Object[]{"TCP Keep-alive Enable for channel 0", "^[0-1]$", null, "RW"});
        commandTable.put(CMD_OPT_TCP_KEEP_ALIVE_EN_CH1, new Object[]{"TCP Keep-alive Enable for channel 1", "^[0-1]$", null, "RW"});;
        commandTable.put(CMD_OPT_TCP_KEEP_ALIVE_1ST_INTERVAL, new Object[]{"TCP Keep-alive Initial Interval for channel 0", "^([0-9]|[1-9][0-9]{1,3}|[1-5][0-9]{4}|6[0-4][0-9][0-9][0-9]|65[0-4][0-9][0-9]|655[0-2][0-9]|6553[0-5])$", null, "RW"});
        commandTable.put(CMD_OPT_TCP_KEEP_ALIVE_1ST_INTERVAL_CH1, new Object[]{"TCP Keep-alive Initial Interval for channel 1", "^([0-9]|[1-9][0-9]{1,3}|[1-5][0-9]{4}|6[0-4][0-9][0-9][0-9]|65[0-4][0-9][0-9]|655[0-2][0-9]|6553[0-5])$", null, "RW"});;
        commandTable.put(CMD_OPT_TCP_KEEP_ALIVE_RETRY_INTERVAL, new Object[]{"TCP Keep-alive Retry Interval for channel 0", "^([0-9]|[1-9][0-9]{1,3}|[1-5][0-9]{4}|6[0-4][0-9][0-9][0-9]|65[0-4][0-9][0-9]|655[0-2][0-9]|6553[0-5])$", null, "RW"});;
        commandTable.put(CMD_OPT_TCP_KEEP_ALIVE_RETRY_INTERVAL_CH1, new Object[]{"TCP Keep-alive Retry Interval for channel 1", "^([0-9]|[1-9][0-9]{1,3}|[1-5][0-9]{4}|6[0-4][0-9][0-9][0-9]|65[0-4][0-9][0-9]|655[0-2][0-9]|6553[0-5])$", null, "RW"});;

        commandTable.put(CMD_OPT_TCP_RECON_INTERVAL, new Object[]{"TCP Reconnection Interval for channel 0",	"^([0-9]|[1-9][0-9]{1,3}|[1-5][0-9]{4}|6[0-4][0-9][0-9][0-9]|65[0-4][0-9][0-9]|655[0-2][0-9]|6553[0-5])$", null, "RW"});
        commandTable.put(CMD_OPT_TCP_RECON_INTERVAL_CH1, new Object[]{"TCP Reconnection Interval for channel 1",	"^([0-9]|[1-9][0-9]{1,3}|[1-5][0-9]{4}|6[0-4][0-9][0-9][0-9]|65[0-4][0-9][0-9]|655[0-2][0-9]|6553[0-5])$", null, "RW"});;
        commandTable.put(CMD_OPT_UART_ECHO_BACK, new Object[]{"Serial Command Echoback Enable", "^[0-1]$", null, "RW"});;
        commandTable.put(CMD_CMS_EN, new Object[]{"Command mode Switch Code Enable", "^[0-1]$", null, "RW"});;

        // The switch code is three hex bytes, each with a high digit from 0 to 7. "2B2B2B"
        // matches; "2B2B" (two bytes) and "802B2B" fail.
        commandTable.put(CMD_CMS_CODE, new Object[]{"Command mode Switch Code", "^(([0-7][0-9a-fA-F]){3})$", null, "RW"});;

        // "WO" entries carry an empty regex and no names. isWritable compares only against "RW",
        // so it returns false for these just as it does for "RO".
        commandTable.put(CMD_DEVCON_EXIT_CMD_MODE, new Object[]{"Command mode exit", "", null, "WO"});;
        commandTable.put(CMD_DEVCON_SAVE_CONF, new Object[]{"Save Device Setting", "", null, "WO"});;
        commandTable.put(CMD_DEVCON_REBOOT, new Object[]{"Device Reboot", "", null, "WO"});;
        commandTable.put(CMD_DEVCON_FACTORY_RESET, new Object[]{"Device Factory Reset", "", null, "WO"});;

        // Each of the three direction codes has a name, so any value that passes "^[0-2]$"
        // resolves, for example "2" to "Analog Input".
        userIoDirNames.put("0", "Digital Input");
        userIoDirNames.put("1", "Digital Output");
        userIoDirNames.put("2", "Analog Input");
        commandTable.put(CMD_EXT_USER_IO_A_DIR, new Object[]{"Type and Direction of User I/O pin A",	"^[0-2]$",	userIoDirNames,	"RW"});
        commandTable.put(CMD_EXT_USER_IO_B_DIR, new Object[]{"Type and Direction of User I/O pin B",	"^[0-2]$",	userIoDirNames,	"RW"});
        commandTable.put(CMD_EXT_USER_IO_C_DIR, new Object[]{"Type and Direction of User I/O pin C",	"^[0-2]$",	userIoDirNames,	"RW"});
        commandTable.put(CMD_EXT_USER_IO_D_DIR, new Object[]{"Type and Direction of User I/O pin D",	"^[0-2]$",	userIoDirNames,	"RW"});

        userIoValueNames.put("0", "Low");
        userIoValueNames.put("1", "High");
        commandTable.put(CMD_EXT_USER_IO_A_VAL, new Object[]{"Status and Value of User I/O pin A", "^[0-1]$", userIoValueNames, "RW"});
        commandTable.put(CMD_EXT_USER_IO_B_VAL, new Object[]{"Status and Value of User I/O pin B", "^[0-1]$", userIoValueNames, "RW"});
        commandTable.put(CMD_EXT_USER_IO_C_VAL, new Object[]{"Status and Value of User I/O pin C", "^[0-1]$", userIoValueNames, "RW"});
        commandTable.put(CMD_EXT_USER_IO_D_VAL, new Object[]{"Status and Value of User I/O pin D", "^[0-1]$", userIoValueNames, "RW"});

        // These keys are two-character codes checked by "^([0-1]{2})$". Only "00" and "11" have
        // names here; the regex also lets "01" and "10" through, and for those names.get returns
        // null.
        statusIoModeNames.put("00", "PHY Link Status / TCP Connection Status");
        statusIoModeNames.put("11", "DTR/DSR");
        commandTable.put(CMD_EXT_STATUS_IO_MODE, new Object[]{"Status pin S0 and S1 Operation Mode Setting", "^([0-1]{2})$", statusIoModeNames, "RW"});

        statusPinNames.put("0", "PHY Link Up / The device != ready");
        statusPinNames.put("1", "PHY Link Down / The device ready for communication");
        // The status pins are read-only but still carry a regex and names, so
        // getParameterDescription can turn a reported "1" into text while isWritable returns
        // false.
        commandTable.put(CMD_EXT_STATUS_IO_S0_STATUS, new Object[]{"Status of pin S0 (PHY Link or DTR)", "^[0-1]$", statusPinNames, "RO"});
        commandTable.put(CMD_EXT_STATUS_IO_S1_STATUS, new Object[]{"Status of pin S1 (TCP Connection or DST)", "^[0-1]$", statusPinNames, "RO"});
        commandTable.put(CMD_EXT_STATUS_IO_E0_STATUS, new Object[]{"Status of pin E0 (PHY Link or DTR)", "^[0-1]$", statusPinNames, "RO"});
        commandTable.put(CMD_EXT_STATUS_IO_E1_STATUS, new Object[]{"Status of pin E1 (TCP Connection or DST)", "^[0-1]$", statusPinNames, "RO"});

    }

    /**
     * Returns true only when the code is a key of commandTable. A null code returns false before
     * the map is touched, and matching follows String equality, so "mm" does not find "MM".
     */
    public static boolean isValidCommand(@NonNull String command) {
        LogUtil.log(3, true, TAG, "isValidCommand() command: " + command);
        if (command == null || !commandTable.containsKey(command))
            return false;

        return true;
    }

    /**
     * Checks the code first, then matches the whole parameter against the entry's regex. Example:
     * CMD_UART_PARITIES with "2" gives true and with "3" gives false; an unknown code gives false
     * and logs at level 1.
     */
    public static boolean isValidParameter(@NonNull String command, @NonNull String parameter) {
        LogUtil.log(3, true, TAG, "isValidParameter() command: " + command + " parameters: " + parameter);

        try {
            if (!isValidCommand(command)) {
                LogUtil.log(1, true, TAG, "isValidParameter() Invalid command!");
                return false;
            }

            // Index 1 of the entry array is the regex. requireNonNull turns a key mapped to null
            // into an exception, which the catch below converts to false.
            String regPatternString = (String)Objects.requireNonNull(commandTable.get(command))[1];
            // The pattern is compiled on every call. An empty regex compiles to a pattern that
            // matches only empty text, which is why the next line tests for it separately in order
            // to accept any value.
            Pattern pattern = Pattern.compile(regPatternString);
            // The empty-regex test short-circuits before matcher is called, so a null parameter is
            // accepted for such commands. With a non-empty regex, a null parameter throws inside
            // the try and ends as false.
            boolean matched = "".equals(regPatternString) || pattern.matcher(parameter).matches();
            LogUtil.log(3, true, TAG, "matched: " + matched);
            return matched;

        } catch (Exception e) {
            // Do nothing
        }

        // Reached only after an exception, such as a null parameter or a malformed regex.
        return false;
    }

    /**
     * Returns index 0 of the entry. Unknown codes and any exception both give the text "Invalid
     * command", which a caller can tell apart from a real description only by comparing strings.
     */
    public static String getCommandDescription(@NonNull String command) {
        LogUtil.log(3, true, TAG, "getCommandDescription() command: " + command);
        try {
            if (!isValidCommand(command)) {
                LogUtil.log(1, true, TAG, "getCommandDescription() Invalid command!");
                return "Invalid command";
            }

            String description = (String)Objects.requireNonNull(commandTable.get(command))[0];
            LogUtil.log(3, true, TAG, "description: " + description);
            return description;

        } catch (Exception e) {
            return "Invalid command";
        }
    }

    /**
     * Turns a value into its readable name through index 2. Example: CMD_UART_PARITIES with "2"
     * passes "^[0-2]$" and returns "EVEN". A command without a name map, such as CMD_SSLTLS_1_2_EN
     * with "1", returns "Invalid command" even though the value is valid, and a value that passes
     * the regex but has no key returns null.
     */
    public static String getParameterDescription(@NonNull String command, @NonNull String parameter) {
        LogUtil.log(3, true, TAG, "getCommandDescription() command: " + command + " parameter: " + parameter);
        try {
            // Reuses isValidParameter, so an unknown command and a value that fails the regex give
            // the same result text.
            if (!isValidParameter(command, parameter))
                return "Invalid command";

            // Unchecked cast of index 2. A value of another type there throws ClassCastException,
            // and the catch returns the fallback text.
            HashMap<String, String> names = (HashMap<String, String>)Objects.requireNonNull(commandTable.get(command))[2];
            if (names == null) return "Invalid command";

            return names.get(parameter);

        } catch (Exception e) {
            // do nothing
        }

        return "Invalid command";
    }

    /**
     * True only for entries whose index 3 is exactly "RW". "RO" and "WO" entries, unknown codes
     * and exceptions all give false. Example: CMD_UART_BAUDRATE gives true, while CMD_DEV_MAC and
     * CMD_DEVCON_REBOOT give false.
     */
    public static boolean isWritable(@NonNull String command) {
        LogUtil.log(3, true, TAG, "isWritable() command: " + command);

        try {
            if (!isValidCommand(command)) {
                return false;
            }

            // Calling equals on the literal means a null access flag gives false instead of
            // throwing.
            return "RW".equals((String)Objects.requireNonNull(commandTable.get(command))[3]);

        } catch (Exception e) {

        }

        return false;
    }

}
