/*
 * Builds ordered lists of two-letter command codes with their values, which query, configure,
 * reboot or update a networked serial device, and turns such a list into one byte message. Every
 * builder starts with the MA code and the MAC address, then the PW code and the ID code, either
 * through buildCommandHeader or written inline. It then appends codes from the static lists,
 * chosen by substring tests on the device name and, for names containing 750, by a firmware check
 * through compareVersions and normalizeVersion. Set builders place the caller's pairs after the
 * header, then the device family's query codes, then the save and reboot codes. encodeCommands is
 * the final step: it writes each code and value in list order. No method keeps state between
 * calls; the only shared data are the static code constants and lists.
 */
package com.jaldetor.lib.remote.vendor.wiznet;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Pair;

import com.jaldetor.lib.util.ArrayUtil;
import com.jaldetor.lib.util.LogUtil;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Every member is static. Each builder returns a new ArrayList that the caller owns and may extend
 * before passing it to encodeCommands.
 */
public class WizCommand {

	private final static String TAG = "WizCommand";
	/**
	 * Passed as the second argument of every LogUtil.log call in this class.
	 */
	private final static boolean DEBUG = true;

	/**
	 * MA and PW always form the first two pairs of every list built here, in that order.
	 * encodeCommands reads CMD_MAC_PREFIX at call time to decide which value to hex-decode, so
	 * changing this field changes both the header code and that test.
	 */
	public static String CMD_MAC_PREFIX = "MA";
	public static String CMD_PW_PREFIX = "PW";

	/**
	 * These fields are not final, but the static arrays below copy their values once, when the
	 * class initializes. Reassigning a field later changes only code that reads the field
	 * directly, not the lists the builders append.
	 */
	public static String CMD_DEV_MAC = "MC";
	public static String CMD_DEV_FW_VER = "VR";
	public static String CMD_DEV_NAME = "MN";
	public static String CMD_DEV_NAME_MAC = "DH";
	public static String CMD_DEV_OP_STATUS = "ST";
	public static String CMD_NET_OP_STATUS_CH1 = "QS";
	public static String CMD_DEV_UART_IF_STR = "UN";
	public static String CMD_DEV_UART_IF_STR_CH1 = "EN";
	public static String CMD_DEV_UART_IF_VAL = "UI";

	public static String CMD_NET_OP_MODE = "OP";
	public static String CMD_NET_OP_MODE_CH1 = "QO";
	public static String CMD_NET_IP_ALLOC = "IM";
	public static String CMD_NET_LOCAL_IP = "LI";
	public static String CMD_NET_SUBNET_MASK = "SM";
	public static String CMD_NET_GATEWAY = "GW";
	public static String CMD_NET_DNS = "DS";
	public static String CMD_NET_LOCAL_PORT = "LP";
	public static String CMD_NET_LOCAL_PORT_CH1 = "QL";
	public static String CMD_NET_REMOTE_HOST = "RH";
	public static String CMD_NET_REMOTE_HOST_CH1 = "QH";
	public static String CMD_NET_REMOTE_PORT = "RP";
	public static String CMD_NET_REMOTE_PORT_CH1_OR_MQTT_PW = "QP";
	public static String CMD_NET_PPPOE_ID = "PI";
	public static String CMD_NET_PPPOE_PW = "PP";
	public static String CMD_NET_DDNS_IDX = "DX";
	public static String CMD_NET_DDNS_PORT = "DP";
	public static String CMD_NET_DDNS_ID = "DI";
	public static String CMD_NET_DDNS_PW = "DW";

	public static String CMD_UART_BAUDRATE = "BR";
	public static String CMD_UART_BAUDRATE_CH1 = "EB";
	public static String CMD_UART_DATA_BITS = "DB";
	public static String CMD_UART_DATA_BITS_CH1 = "ED";
	public static String CMD_UART_PARITIES = "PR";
	public static String CMD_UART_PARITIES_CH1 = "EP";
	public static String CMD_UART_STOP_BITS = "SB";
	public static String CMD_UART_STOP_BITS_CH1 = "ES";
	public static String CMD_UART_FLOW_CONTROL = "FL";
	public static String CMD_UART_FLOW_CONTROL_CH1 = "EF";

	public static String CMD_SDP_OPT_TIME = "PT";
	public static String CMD_SDP_OPT_TIME_CH1 = "NT";
	public static String CMD_SDP_OPT_SIZE = "PS";
	public static String CMD_SDP_OPT_SIZE_CH1 = "NS";
	public static String CMD_SDP_OPT_CHAR = "PD";
	public static String CMD_SDP_OPT_CHAR_CH1 = "ND";

	public static String CMD_OPT_TCP_INACTIVITY_TIMER = "IT";
	public static String CMD_OPT_TCP_INACTIVITY_TIMER_CH1 = "RV";
	public static String CMD_OPT_USE_CON_EN = "CP";
	public static String CMD_OPT_CON_PW = "NP";
	public static String CMD_OPT_SEARCH_ID = "SP";
	public static String CMD_OPT_DBG_MSG = "DG";
	public static String CMD_OPT_TCP_KEEP_ALIVE_EN = "KA";
	public static String CMD_OPT_TCP_KEEP_ALIVE_EN_CH1 = "RA";
	public static String CMD_OPT_TCP_KEEP_ALIVE_1ST_INTERVAL = "KI";
	public static String CMD_OPT_TCP_KEEP_ALIVE_1ST_INTERVAL_CH1 = "RS";
	public static String CMD_OPT_TCP_KEEP_ALIVE_RETRY_INTERVAL = "KE";
	public static String CMD_OPT_TCP_KEEP_ALIVE_RETRY_INTERVAL_CH1 = "RE";
	public static String CMD_OPT_TCP_RECON_INTERVAL = "RI";
	public static String CMD_OPT_TCP_RECON_INTERVAL_CH1 = "RR";
	public static String CMD_OPT_UART_ECHO_BACK = "EC";
	public static String CMD_OPT_PKT_FORMAT = "PO";
	public static String CMD_CMS_EN = "TE";
	public static String CMD_CMS_CODE = "SS";

	/**
	 * SV followed by RT closes every set list. RT alone follows the header in buildResetCommand,
	 * and FR alone follows it in buildFactoryResetCommand.
	 */
	public static String CMD_DEVCON_EXIT_CMD_MODE = "EX";
	public static String CMD_DEVCON_SAVE_CONF = "SV";
	public static String CMD_DEVCON_REBOOT = "RT";
	public static String CMD_DEVCON_FACTORY_RESET = "FR";

	public static String CMD_EXT_USER_IO_A_DIR = "CA";
	public static String CMD_EXT_USER_IO_B_DIR = "CB";
	public static String CMD_EXT_USER_IO_C_DIR = "CC";
	public static String CMD_EXT_USER_IO_D_DIR = "CD";
	public static String CMD_EXT_USER_IO_A_VAL = "GA";
	public static String CMD_EXT_USER_IO_B_VAL = "GB";
	public static String CMD_EXT_USER_IO_C_VAL = "GC";
	public static String CMD_EXT_USER_IO_D_VAL = "GD";

	public static String CMD_EXT_STATUS_IO_MODE = "SC";
	public static String CMD_EXT_STATUS_IO_S0_STATUS = "S0";
	public static String CMD_EXT_STATUS_IO_E0_STATUS = "E0";
	public static String CMD_EXT_STATUS_IO_S1_STATUS = "S1";
	public static String CMD_EXT_STATUS_IO_E1_STATUS = "E1";
	public static String CMD_TCP_TRAN_RETRY_COUNT = "TR";

	public static String CMD_MODBUS_OPT_CH0 = "MB";
	public static String CMD_SSLTLS_1_2_EN = "SE";
	public static String CMD_CLOUD_CONN_EN = "CE";
	public static String CMD_NET_TIME_SERVER_DOMAIN0 = "N0";
	public static String CMD_NET_TIME_SERVER_DOMAIN1 = "N1";
	public static String CMD_NET_TIME_SERVER_DOMAIN2 = "N2";
	public static String CMD_LOCAL_PORT_FIX_CH0 = "LF";
	public static String CMD_SETTING_PW_EN = "AE";
	public static String CMD_SETTING_PW = "AP";
	public static String CMD_CLOUD_SERVICE_TYPE = "CT";
	public static String CMD_DEV_ALIAS = "AL";
	public static String CMD_DEV_GROUP = "GR";
	public static String CMD_TCP_CONN_AUTO_MSG = "AM";
	public static String CMD_CLOUD_MONITOR_EN = "CM";
	public static String CMD_CLOUD_MONITOR_SLAVE_CH1_ID = "C0";
	public static String CMD_CLOUD_MONITOR_SLAVE_CH2_ID = "C1";
	public static String CMD_CLOUD_MONITOR_SLAVE_CH3_ID = "C2";
	public static String CMD_CLOUD_MONITOR_SLAVE_CH4_ID = "C3";

	public static String CMD_MQTT_OPT_USER_NAME = "QU";
	public static String CMD_MQTT_OPT_CLIENT_ID = "QC";
	public static String CMD_MQTT_OPT_KEEP_ALIVE = "QK";
	public static String CMD_MQTT_OPT_PUBLISH_TOPIC = "PU";
	public static String CMD_MQTT_OPT_SUBSCRIBE_TOPIC0 = "U0";
	public static String CMD_MQTT_OPT_SUBSCRIBE_TOPIC1 = "U1";
	public static String CMD_MQTT_OPT_SUBSCRIBE_TOPIC2 = "U2";
	public static String CMD_ROOT_CA_OPT = "RC";

	public static String CMD_CURRENT_FLASH_BANK = "BA";

	public static String CMD_NUMBER_OF_ANTENNA_PORTS = "PN";

	/**
	 * Used only by the two-argument buildSearchCommand, which sends this fixed set to any device
	 * without looking at its name or version.
	 */
	private final static String[] SEARCH_COMMANDS = {
		CMD_DEV_MAC,
		CMD_DEV_FW_VER,
		CMD_DEV_NAME,
		CMD_DEV_OP_STATUS,
		CMD_NET_IP_ALLOC,
		CMD_NET_OP_MODE,
		CMD_NET_LOCAL_IP,
		CMD_NET_LOCAL_PORT,
		CMD_NET_SUBNET_MASK,
		CMD_NET_GATEWAY,
		CMD_NET_DNS,
		CMD_NET_REMOTE_HOST,
		CMD_NET_REMOTE_PORT,
		CMD_UART_BAUDRATE,
		CMD_UART_DATA_BITS,
		CMD_UART_PARITIES,
		CMD_UART_STOP_BITS,
		CMD_UART_FLOW_CONTROL,
		CMD_NUMBER_OF_ANTENNA_PORTS
	};

	/**
	 * Shared base list for the one-port, two-port and WIZ2000 branches of both search and set
	 * builders. Its order here is the order in which the codes are written by encodeCommands.
	 */
	private final static String[] ONE_PORT_SEARCH_COMMANDS = {
		CMD_DEV_MAC,
		CMD_DEV_FW_VER,
		CMD_DEV_NAME,
		CMD_DEV_UART_IF_STR,
		CMD_DEV_OP_STATUS,
		CMD_NET_IP_ALLOC,
		CMD_NET_OP_MODE,
		CMD_OPT_USE_CON_EN,
		CMD_OPT_PKT_FORMAT,
		CMD_OPT_DBG_MSG,
		CMD_OPT_TCP_KEEP_ALIVE_EN,
		CMD_OPT_TCP_KEEP_ALIVE_1ST_INTERVAL,
		CMD_OPT_TCP_KEEP_ALIVE_RETRY_INTERVAL,
		CMD_OPT_TCP_RECON_INTERVAL,
		CMD_NET_LOCAL_IP,
		CMD_NET_SUBNET_MASK,
		CMD_NET_GATEWAY,
		CMD_NET_DNS,
		CMD_NET_PPPOE_ID,
		CMD_NET_PPPOE_PW,
		CMD_NET_DDNS_IDX,
		CMD_NET_DDNS_PORT,
		CMD_NET_DDNS_ID,
		CMD_NET_DDNS_PW,
		CMD_DEV_NAME_MAC,
		CMD_NET_LOCAL_PORT,
		CMD_NET_REMOTE_PORT,
		CMD_NET_REMOTE_HOST,
		CMD_UART_BAUDRATE,
		CMD_UART_DATA_BITS,
		CMD_UART_PARITIES,
		CMD_UART_STOP_BITS,
		CMD_UART_FLOW_CONTROL,
		CMD_OPT_TCP_INACTIVITY_TIMER,
		CMD_SDP_OPT_TIME,
		CMD_SDP_OPT_SIZE,
		CMD_SDP_OPT_CHAR,
		CMD_CMS_EN,
		CMD_CMS_CODE,
		CMD_OPT_CON_PW,
		CMD_OPT_SEARCH_ID,
		CMD_NUMBER_OF_ANTENNA_PORTS
	};

	/**
	 * Always appended directly before EXT_STATUS_MODE_COMMANDS. This happens for WIZ2000 names,
	 * and for names containing 750 when the firmware is 1.2.0 or later.
	 */
	private final static String[] EXT_STATUS_STATE_COMMANDS = {
		CMD_EXT_STATUS_IO_S0_STATUS,
		CMD_EXT_STATUS_IO_S1_STATUS,
	};

	private final static String[] EXT_STATUS_MODE_COMMANDS = {
		CMD_EXT_STATUS_IO_MODE,
		CMD_TCP_TRAN_RETRY_COUNT,
	};

	/**
	 * Appended after the full one-port list for two-port names. These are the per-channel
	 * counterparts of codes in ONE_PORT_SEARCH_COMMANDS, plus the E0 and E1 status codes.
	 */
	private final static String[] TWO_PORT_COMMANDS = {
		CMD_NET_OP_STATUS_CH1,
		CMD_NET_OP_MODE_CH1,
		CMD_NET_REMOTE_HOST_CH1,
		CMD_NET_REMOTE_PORT_CH1_OR_MQTT_PW,
		CMD_NET_LOCAL_PORT_CH1,
		CMD_OPT_TCP_INACTIVITY_TIMER_CH1,
		CMD_OPT_TCP_KEEP_ALIVE_EN_CH1,
		CMD_OPT_TCP_KEEP_ALIVE_RETRY_INTERVAL_CH1,
		CMD_OPT_TCP_RECON_INTERVAL_CH1,
		CMD_DEV_UART_IF_STR_CH1,
		CMD_OPT_TCP_KEEP_ALIVE_1ST_INTERVAL_CH1,
		CMD_UART_BAUDRATE_CH1,
		CMD_UART_DATA_BITS_CH1,
		CMD_UART_PARITIES_CH1,
		CMD_UART_STOP_BITS_CH1,
		CMD_UART_FLOW_CONTROL_CH1,
		CMD_EXT_STATUS_IO_E0_STATUS,
		CMD_EXT_STATUS_IO_E1_STATUS,
		CMD_SDP_OPT_TIME_CH1,
		CMD_SDP_OPT_SIZE_CH1,
		CMD_SDP_OPT_CHAR_CH1
	};

	/**
	 * Read only by buildGetGpioCommand, which sends the four direction codes before the four value
	 * codes.
	 */
	private final static String[] GPIO_COMMANDS = {
		CMD_EXT_USER_IO_A_DIR,
		CMD_EXT_USER_IO_B_DIR,
		CMD_EXT_USER_IO_C_DIR,
		CMD_EXT_USER_IO_D_DIR,
		CMD_EXT_USER_IO_A_VAL,
		CMD_EXT_USER_IO_B_VAL,
		CMD_EXT_USER_IO_C_VAL,
		CMD_EXT_USER_IO_D_VAL,
	};

	/**
	 * Appended last for WIZ2000 names, after the one-port list and both extended-status lists. It
	 * includes the raw code "UP", which has no named constant.
	 */
	private final static String[] WIZ2000_COMMANDS = {
		CMD_MODBUS_OPT_CH0,
		CMD_SSLTLS_1_2_EN,
		CMD_CLOUD_CONN_EN,
		CMD_NET_TIME_SERVER_DOMAIN0,
		CMD_NET_TIME_SERVER_DOMAIN1,
		CMD_NET_TIME_SERVER_DOMAIN2,
		CMD_LOCAL_PORT_FIX_CH0,
		CMD_SETTING_PW_EN,
		CMD_SETTING_PW,
		CMD_CLOUD_SERVICE_TYPE,
		CMD_DEV_ALIAS,
		CMD_DEV_GROUP,
		CMD_TCP_CONN_AUTO_MSG,
		CMD_CLOUD_MONITOR_EN,
		CMD_CLOUD_MONITOR_SLAVE_CH1_ID,
		CMD_CLOUD_MONITOR_SLAVE_CH2_ID,
		CMD_CLOUD_MONITOR_SLAVE_CH3_ID,
		CMD_CLOUD_MONITOR_SLAVE_CH4_ID,
		"UP",
	};

	/**
	 * The WIZ510SSL branch is the only device branch that does not start from
	 * ONE_PORT_SEARCH_COMMANDS; this list stands alone. It holds QP, which TWO_PORT_COMMANDS also
	 * contains.
	 */
	private final static String[] WIZ510SSL_COMMANDS = {
		CMD_DEV_MAC,
		CMD_DEV_FW_VER,
		CMD_DEV_NAME,
		CMD_NET_IP_ALLOC,
		CMD_NET_OP_MODE,
		CMD_OPT_USE_CON_EN,
		CMD_OPT_DBG_MSG,
		CMD_OPT_TCP_KEEP_ALIVE_EN,
		CMD_OPT_TCP_KEEP_ALIVE_1ST_INTERVAL,
		CMD_OPT_TCP_KEEP_ALIVE_RETRY_INTERVAL,
		CMD_OPT_TCP_RECON_INTERVAL,
		CMD_NET_LOCAL_IP,
		CMD_NET_SUBNET_MASK,
		CMD_NET_GATEWAY,
		CMD_NET_DNS,
		CMD_DEV_NAME_MAC,
		CMD_NET_LOCAL_PORT,
		CMD_NET_REMOTE_PORT,
		CMD_NET_REMOTE_HOST,
		CMD_UART_BAUDRATE,
		CMD_UART_DATA_BITS,
		CMD_UART_PARITIES,
		CMD_UART_STOP_BITS,
		CMD_UART_FLOW_CONTROL,
		CMD_OPT_TCP_INACTIVITY_TIMER,
		CMD_SDP_OPT_TIME,
		CMD_SDP_OPT_SIZE,
		CMD_SDP_OPT_CHAR,
		CMD_CMS_EN,
		CMD_CMS_CODE,
		CMD_OPT_CON_PW,
		CMD_OPT_SEARCH_ID,
		CMD_DEV_UART_IF_STR,
		CMD_DEV_OP_STATUS,
		CMD_OPT_UART_ECHO_BACK,
		CMD_EXT_STATUS_IO_MODE,
		CMD_TCP_TRAN_RETRY_COUNT,
		CMD_MQTT_OPT_USER_NAME,
		CMD_NET_REMOTE_PORT_CH1_OR_MQTT_PW,
		CMD_MQTT_OPT_CLIENT_ID,
		CMD_MQTT_OPT_KEEP_ALIVE,
		CMD_MQTT_OPT_PUBLISH_TOPIC,
		CMD_MQTT_OPT_SUBSCRIBE_TOPIC0,
		CMD_MQTT_OPT_SUBSCRIBE_TOPIC1,
		CMD_MQTT_OPT_SUBSCRIBE_TOPIC2,
		CMD_NET_OP_MODE_CH1,
		CMD_ROOT_CA_OPT,
		CMD_CLOUD_CONN_EN,
		CMD_CURRENT_FLASH_BANK,
	};

	/**
	 * Strips trailing groups made of a dot, one or more zeros, a dot and one letter d, e or v, so
	 * that such suffixed versions compare equal to the plain number. For example, "1.2.0.d"
	 * becomes "1.2", while "1.2.3" is returned unchanged.
	 */
	private static @NonNull String normalizeVersion(@NonNull String version) {
		// The @NonNull annotation does not stop a null at run time, so this guard covers direct
		// calls. compareVersions rejects nulls before it gets here.
		if (version == null)
			return "0";

		// The trailing * lets several such groups be removed at once. Only text anchored at the
		// end is touched, so a suffix in the middle of the string stays and later fails
		// Long.parseLong.
		Pattern pattern = Pattern.compile("(\\.0+\\.[dev])*$");
		Matcher matcher = pattern.matcher(version);
		return matcher.replaceAll("");
	}

	/**
	 * Compares two versions part by part after normalizeVersion, splitting on dots, and returns a
	 * negative, zero or positive number, so callers only test the sign. Missing parts count as 0.
	 * A null argument, or a part that is not a plain integer, makes the result 0, the same as equal.
	 */
	private static int compareVersions(@NonNull String version1, @NonNull String version2) {
		if (version1 == null || version2 == null)
			return 0;
		try {
			// Splitting "1.2" yields two parts and "1.2.0" yields three. The loop runs to the
			// longer length, so these two compare equal.
			String[] parts1 = normalizeVersion(version1).split("\\.");
			String[] parts2 = normalizeVersion(version2).split("\\.");
			for (int i = 0; i < Math.max(parts1.length, parts2.length); i++) {
				// Parts are compared as numbers, not text. "1.10" against "1.2" compares 10 with
				// 2, so the first version is the greater one.
				long number1 = i < parts1.length ? Long.parseLong(parts1[i]) : 0;
				long number2 = i < parts2.length ? Long.parseLong(parts2[i]) : 0;
				// The first differing part decides the sign, and later parts are never read. "2.0"
				// against "1.9.9" returns 1 at the first part.
				if (number1 != number2)
					return number1 < number2 ? -1 : 1;
			}
			return 0;
		} catch (Exception ex) {
			return 0;
		}
	}

	/**
	 * Returns a fresh two-pair list, MA with the MAC address and then PW with the ID code, or null
	 * if either argument is null. The two-argument buildSearchCommand and buildGetGpioCommand use
	 * this form, which never adds a setting password.
	 */
	private static @Nullable ArrayList<Pair<String, String>> buildCommandHeader(
		@NonNull String macAddress, @NonNull String idCode
	) {
		LogUtil.log(3, DEBUG, TAG, "buildCommandHeader() macAddress=" + macAddress + " idCode=" + idCode);

		if (macAddress == null) {
			LogUtil.log(0, DEBUG, TAG, "MAC address is null!");
			return null;
		}

		if (idCode == null) {
			LogUtil.log(0, DEBUG, TAG, "ID code is null!");
			return null;
		}

		ArrayList<Pair<String, String>> commands = new ArrayList<>();
		commands.add(Pair.create(CMD_MAC_PREFIX, macAddress));
		commands.add(Pair.create(CMD_PW_PREFIX, idCode));
		return commands;
	}

	/**
	 * Used by the set, reset, factory reset, app boot mode and firmware update builders. For names
	 * containing WIZ2000, it adds a third AP pair holding setPassword as given.
	 */
	private static @Nullable ArrayList<Pair<String, String>> buildCommandHeader(
		@NonNull String macAddress, @NonNull String idCode,
		@Nullable String deviceName, @Nullable String setPassword
	) {
		// idCode and setPassword are logged only as "****" or null, never as their values.
		LogUtil.log(3, DEBUG, TAG, "buildCommandHeader() macAddress=" + macAddress + " idCode=" + (idCode != null ? "****" : null) + " deviceName=" + deviceName + " setPassword=" + (setPassword != null ? "****" : null));

		if (macAddress == null) {
			LogUtil.log(0, DEBUG, TAG, "MAC address is null!");
			return null;
		}

		if (idCode == null) {
			LogUtil.log(0, DEBUG, TAG, "ID code is null!");
			return null;
		}

		ArrayList<Pair<String, String>> commands = new ArrayList<>();
		commands.add(Pair.create(CMD_MAC_PREFIX, macAddress));
		commands.add(Pair.create(CMD_PW_PREFIX, idCode));

		// WIZ2000 devices also take the setting password in the header
		if (deviceName != null && deviceName.contains("WIZ2000")) {
			// setPassword is stored even when null. encodeCommands calls getBytes on every value,
			// so a null here makes it return null for the whole list.
			commands.add(Pair.create(CMD_SETTING_PW, setPassword));
		}

		return commands;
	}

	/**
	 * Builds the header plus every code in SEARCH_COMMANDS, each with an empty value. It returns
	 * null only when macAddress or idCode is null.
	 */
	public static @Nullable ArrayList<Pair<String, String>> buildSearchCommand(
		@NonNull String macAddress, @NonNull String idCode
	) {
		LogUtil.log(3, DEBUG, TAG, "buildSearchCommand() macAddress=" + macAddress + " idCode=" + idCode);

		if (macAddress == null) {
			LogUtil.log(0, DEBUG, TAG, "MAC address is null!");
			return null;
		}

		if (idCode == null) {
			LogUtil.log(0, DEBUG, TAG, "ID code is null!");
			return null;
		}

		ArrayList<Pair<String, String>> commands = buildCommandHeader(macAddress, idCode);
		if (commands == null) {
			LogUtil.log(0, DEBUG, TAG, "Command header is null!");
			return null;
		}

		for (String cmd : SEARCH_COMMANDS)
			commands.add(Pair.create(cmd, ""));
		return commands;
	}

	/**
	 * Builds the MA and PW header inline rather than through buildCommandHeader, so a search never
	 * carries the AP setting password, even for WIZ2000 names.
	 */
	public static @Nullable ArrayList<Pair<String, String>> buildSearchCommand(
		@NonNull String macAddress, @NonNull String idCode,
		@Nullable String deviceName, @Nullable String version
	) {
		LogUtil.log(3, DEBUG, TAG, "buildSearchCommand() macAddress=" + macAddress + " idCode=" + idCode + " deviceName=" + deviceName + " version=" + version);

		if (macAddress == null) {
			LogUtil.log(0, DEBUG, TAG, "MAC address is null!");
			return null;
		}

		if (idCode == null) {
			LogUtil.log(0, DEBUG, TAG, "ID code is null!");
			return null;
		}

		ArrayList<Pair<String, String>> commands = new ArrayList<>();
		commands.add(Pair.create(CMD_MAC_PREFIX, macAddress));
		commands.add(Pair.create(CMD_PW_PREFIX, idCode));

		// The do/while(false) runs once and works as a block that break can leave. The first
		// matching test wins and skips the rest, so the order of the tests decides which lists a
		// name gets. A null name leaves only the header.
		do {
			if (deviceName == null)
				break;

			// isOnePortDevice and isTwoPortDevice are defined in WizDevice. A name that passes the
			// one-port test never reaches the two-port, WIZ2000 or WIZ510SSL tests, whatever else
			// it contains.
			if (WizDevice.isOnePortDevice(deviceName) || deviceName.contains("750")) {
				for (String cmd : ONE_PORT_SEARCH_COMMANDS)
					commands.add(Pair.create(cmd, ""));

				// compareVersions("1.2.0", version) <= 0 holds when version is 1.2.0 or later.
				// "1.3.1" gives -1 and "1.2.0" gives 0, so both pass; "1.1.9" gives 1 and fails. A
				// null or unparsable version also gives 0 and therefore passes.
				if (deviceName.contains("750") && compareVersions("1.2.0", version) <= 0) {
					for (String cmd : EXT_STATUS_STATE_COMMANDS)
						commands.add(Pair.create(cmd, ""));
					for (String cmd : EXT_STATUS_MODE_COMMANDS)
						commands.add(Pair.create(cmd, ""));
				}

				break;
			}

			// Two-port names get the one-port list followed by TWO_PORT_COMMANDS. They never get
			// the extended-status lists, whatever their version.
			if (WizDevice.isTwoPortDevice(deviceName) || deviceName.contains("752")) {
				for (String cmd : ONE_PORT_SEARCH_COMMANDS)
					commands.add(Pair.create(cmd, ""));

				for (String cmd : TWO_PORT_COMMANDS)
					commands.add(Pair.create(cmd, ""));

				break;
			}

			// For WIZ2000 names the order is: one-port codes, extended-status state codes,
			// extended-status mode codes, then WIZ2000_COMMANDS.
			if (deviceName.contains("WIZ2000")) {
				for (String cmd : ONE_PORT_SEARCH_COMMANDS)
					commands.add(Pair.create(cmd, ""));

				for (String cmd : EXT_STATUS_STATE_COMMANDS)
					commands.add(Pair.create(cmd, ""));

				for (String cmd : EXT_STATUS_MODE_COMMANDS)
					commands.add(Pair.create(cmd, ""));

				for (String cmd : WIZ2000_COMMANDS)
					commands.add(Pair.create(cmd, ""));

				break;
			}

			if (deviceName.contains("WIZ510SSL")) {
				for (String cmd : WIZ510SSL_COMMANDS)
					commands.add(Pair.create(cmd, ""));

				break;
			}
		} while (false);

		// A name that matches none of the tests returns just the two header pairs, not null.
		return commands;
	}

	/**
	 * Builds the header plus the eight GPIO codes with empty values. It returns null only for a
	 * null MAC address or ID code.
	 */
	public static @Nullable ArrayList<Pair<String, String>> buildGetGpioCommand(
		@NonNull String macAddress, @NonNull String idCode
	) {
		LogUtil.log(3, DEBUG, TAG, "buildGetGpioCommand() macAddress=" + macAddress + " idCode=" + idCode);

		if (macAddress == null) {
			LogUtil.log(0, DEBUG, TAG, "MAC address is null!");
			return null;
		}

		if (idCode == null) {
			LogUtil.log(0, DEBUG, TAG, "ID code is null!");
			return null;
		}

		ArrayList<Pair<String, String>> commands = buildCommandHeader(macAddress, idCode);
		if (commands == null) {
			LogUtil.log(0, DEBUG, TAG, "Command header is null!");
			return null;
		}

		for (String cmd : GPIO_COMMANDS)
			commands.add(Pair.create(cmd, ""));

		return commands;
	}

	/**
	 * Pairs commands.get(i) with parameters.get(i). parameters must have at least as many entries
	 * as commands; a shorter list throws IndexOutOfBoundsException, and extra parameters are
	 * ignored. The result is: header, caller's pairs, family query codes, then SV and RT.
	 */
	public static @Nullable ArrayList<Pair<String, String>> buildSetCommand(
		@NonNull String macAddress, @NonNull String idCode, @Nullable String setPassword,
		@NonNull ArrayList<String> commands, @NonNull ArrayList<String> parameters,
		@Nullable String deviceName, @Nullable String firmwareVersion
	) {
		LogUtil.log(
			3, DEBUG, TAG,
			"buildSetCommand() macAddress=" + macAddress +
			" idCode=" + (idCode != null ? "****" : null) + " setPassword=" + (setPassword != null ? "****" : null) +
			" commands=" + commands + " deviceName=" + deviceName +
			" parameterCount=" + (parameters != null ? parameters.size() : null) + " version=" + firmwareVersion
		);

		if (macAddress == null) {
			LogUtil.log(0, DEBUG, TAG, "MAC address is null!");
			return null;
		}

		if (idCode == null) {
			LogUtil.log(0, DEBUG, TAG, "ID code is null!");
			return null;
		}

		if (commands == null) {
			LogUtil.log(0, DEBUG, TAG, "Commands are null!");
			return null;
		}

		if (parameters == null) {
			LogUtil.log(0, DEBUG, TAG, "Parameters are null!");
			return null;
		}

		// The four-argument header adds AP with setPassword for WIZ2000 names, so the setting
		// password comes before the caller's pairs.
		ArrayList<Pair<String, String>> cmdList = buildCommandHeader(macAddress, idCode, deviceName, setPassword);
		if (cmdList == null) {
			LogUtil.log(0, DEBUG, TAG, "Command header is null!");
			return null;
		}

		// Values are copied as given. A null parameter is not caught here and causes
		// encodeCommands to return null.
		for (int i = 0; i < commands.size(); i++)
			cmdList.add(Pair.create(commands.get(i), parameters.get(i)));

		// Uses the same name tests, order and version rule as the four-argument
		// buildSearchCommand. The query codes always follow the caller's pairs in the list.
		do {
			if (deviceName == null)
				break;

			if (WizDevice.isOnePortDevice(deviceName) || deviceName.contains("750")) {
				for (String cmd : ONE_PORT_SEARCH_COMMANDS)
					cmdList.add(Pair.create(cmd, ""));

				// firmwareVersion may be null, and then compareVersions returns 0, so names
				// containing 750 get the extended-status codes.
				if (deviceName.contains("750") && compareVersions("1.2.0", firmwareVersion) <= 0) {
					for (String cmd : EXT_STATUS_STATE_COMMANDS)
						cmdList.add(Pair.create(cmd, ""));
					for (String cmd : EXT_STATUS_MODE_COMMANDS)
						cmdList.add(Pair.create(cmd, ""));
				}

				break;
			}

			if (WizDevice.isTwoPortDevice(deviceName) || deviceName.contains("752")) {
				for (String cmd : ONE_PORT_SEARCH_COMMANDS)
					cmdList.add(Pair.create(cmd, ""));

				for (String cmd : TWO_PORT_COMMANDS)
					cmdList.add(Pair.create(cmd, ""));

				break;
			}

			if (deviceName.contains("WIZ2000")) {
				for (String cmd : ONE_PORT_SEARCH_COMMANDS)
					cmdList.add(Pair.create(cmd, ""));

				for (String cmd : EXT_STATUS_STATE_COMMANDS)
					cmdList.add(Pair.create(cmd, ""));

				for (String cmd : EXT_STATUS_MODE_COMMANDS)
					cmdList.add(Pair.create(cmd, ""));

				for (String cmd : WIZ2000_COMMANDS)
					cmdList.add(Pair.create(cmd, ""));

				break;
			}

			if (deviceName.contains("WIZ510SSL")) {
				for (String cmd : WIZ510SSL_COMMANDS)
					cmdList.add(Pair.create(cmd, ""));

				break;
			}
		} while (false);

		// SV and RT are appended after every branch, including a null or unmatched device name, so
		// they are always the last two pairs, save before reboot.
		cmdList.add(Pair.create(CMD_DEVCON_SAVE_CONF, ""));
		cmdList.add(Pair.create(CMD_DEVCON_REBOOT, ""));
		return cmdList;
	}

	/**
	 * Same as the list-based buildSetCommand, but takes ready-made pairs, so it has no length
	 * matching to check. The caller's list is not modified; its pairs are added to a new list.
	 */
	public static @Nullable ArrayList<Pair<String, String>> buildSetCommand(
		@NonNull String macAddress, @NonNull String idCode, @Nullable String setPassword,
		@NonNull ArrayList<Pair<String, String>> cmdParamPairs,
		@Nullable String deviceName, @Nullable String firmwareVersion
	) {
		LogUtil.log(
			3, DEBUG, TAG,
			"buildSetCommand() macAddress=" + macAddress +
			" idCode=" + (idCode != null ? "****" : null) + " setPassword=" + (setPassword != null ? "****" : null) +
			" commandCount=" + (cmdParamPairs != null ? cmdParamPairs.size() : null) + " deviceName=" + deviceName +
			" version=" + firmwareVersion
		);

		if (macAddress == null) {
			LogUtil.log(0, DEBUG, TAG, "MAC address is null!");
			return null;
		}

		if (idCode == null) {
			LogUtil.log(0, DEBUG, TAG, "ID code is null!");
			return null;
		}

		if (cmdParamPairs == null) {
			LogUtil.log(0, DEBUG, TAG, "Commands are null!");
			return null;
		}

		ArrayList<Pair<String, String>> cmdList = buildCommandHeader(macAddress, idCode, deviceName, setPassword);
		if (cmdList == null) {
			LogUtil.log(0, DEBUG, TAG, "Command header is null!");
			return null;
		}

		// ArrayList.addAll keeps the caller's order and copies the Pair references, so the
		// caller's pairs sit between the header and the query codes.
		cmdList.addAll(cmdParamPairs);

		// Same name tests and order as in the other set and search builders. A change to device
		// selection has to be made in all three places to keep them consistent.
		do {
			if (deviceName == null)
				break;

			if (WizDevice.isOnePortDevice(deviceName) || deviceName.contains("750")) {
				for (String cmd : ONE_PORT_SEARCH_COMMANDS)
					cmdList.add(Pair.create(cmd, ""));

				if (deviceName.contains("750") && compareVersions("1.2.0", firmwareVersion) <= 0) {
					for (String cmd : EXT_STATUS_STATE_COMMANDS)
						cmdList.add(Pair.create(cmd, ""));
					for (String cmd : EXT_STATUS_MODE_COMMANDS)
						cmdList.add(Pair.create(cmd, ""));
				}

				break;
			}

			if (WizDevice.isTwoPortDevice(deviceName) || deviceName.contains("752")) {
				for (String cmd : ONE_PORT_SEARCH_COMMANDS)
					cmdList.add(Pair.create(cmd, ""));

				for (String cmd : TWO_PORT_COMMANDS)
					cmdList.add(Pair.create(cmd, ""));

				break;
			}

			if (deviceName.contains("WIZ2000")) {
				for (String cmd : ONE_PORT_SEARCH_COMMANDS)
					cmdList.add(Pair.create(cmd, ""));

				for (String cmd : EXT_STATUS_STATE_COMMANDS)
					cmdList.add(Pair.create(cmd, ""));

				for (String cmd : EXT_STATUS_MODE_COMMANDS)
					cmdList.add(Pair.create(cmd, ""));

				for (String cmd : WIZ2000_COMMANDS)
					cmdList.add(Pair.create(cmd, ""));

				break;
			}

			if (deviceName.contains("WIZ510SSL")) {
				for (String cmd : WIZ510SSL_COMMANDS)
					cmdList.add(Pair.create(cmd, ""));

				break;
			}
		} while (false);

		// The save and reboot codes close the list in every case, as in the list-based overload.
		cmdList.add(Pair.create(CMD_DEVCON_SAVE_CONF, ""));
		cmdList.add(Pair.create(CMD_DEVCON_REBOOT, ""));
		return cmdList;
	}

	/**
	 * Builds the header, including AP for WIZ2000 names, followed only by RT. It does not add SV.
	 */
	public static @Nullable ArrayList<Pair<String, String>> buildResetCommand(
		@NonNull String macAddress, @NonNull String idCode,
		@Nullable String setPassword, @Nullable String deviceName
	) {
		LogUtil.log(
			3, DEBUG, TAG,
			"buildResetCommand() macAddress=" + macAddress +
			" idCode=" + idCode + " setPassword=" + (setPassword != null ? "****" : null) + " deviceName=" + deviceName
		);

		if (macAddress == null) {
			LogUtil.log(0, DEBUG, TAG, "MAC address is null!");
			return null;
		}

		if (idCode == null) {
			LogUtil.log(0, DEBUG, TAG, "ID code is null!");
			return null;
		}

		ArrayList<Pair<String, String>> cmdList = buildCommandHeader(macAddress, idCode, deviceName, setPassword);
		if (cmdList == null) {
			LogUtil.log(0, DEBUG, TAG, "Command header is null!");
			return null;
		}

		cmdList.add(Pair.create(CMD_DEVCON_REBOOT, ""));
		return cmdList;
	}

	/**
	 * Builds the header, including AP for WIZ2000 names, followed only by FR with an empty value.
	 */
	public static @Nullable ArrayList<Pair<String, String>> buildFactoryResetCommand(
		@NonNull String macAddress, @NonNull String idCode,
		@Nullable String setPassword, @Nullable String deviceName
	) {
		LogUtil.log(
			3, DEBUG, TAG,
			"buildFactoryResetCommand() macAddress=" + macAddress +
			" idCode=" + idCode + " setPassword=" + (setPassword != null ? "****" : null) +
			" deviceName=" + deviceName
		);

		if (macAddress == null) {
			LogUtil.log(0, DEBUG, TAG, "MAC address is null!");
			return null;
		}

		if (idCode == null) {
			LogUtil.log(0, DEBUG, TAG, "ID code is null!");
			return null;
		}

		ArrayList<Pair<String, String>> cmdList = buildCommandHeader(macAddress, idCode, deviceName, setPassword);
		if (cmdList == null) {
			LogUtil.log(0, DEBUG, TAG, "Command header is null!");
			return null;
		}

		cmdList.add(Pair.create(CMD_DEVCON_FACTORY_RESET, ""));
		return cmdList;
	}

	/**
	 * Builds the header, including AP for WIZ2000 names, followed by the raw code "AB" with an
	 * empty value. "AB" has no named constant.
	 */
	public static @Nullable ArrayList<Pair<String, String>> buildAppBootModeCommand(
		@NonNull String macAddress, @NonNull String idCode,
		@Nullable String setPassword, @Nullable String deviceName
	) {
		LogUtil.log(
			3, DEBUG, TAG,
			"buildAppBootModeCommand() macAddress=" + macAddress +
			" idCode=" + idCode + " setPassword=" + (setPassword != null ? "****" : null) +
			" deviceName=" + deviceName
		);

		if (macAddress == null) {
			LogUtil.log(0, DEBUG, TAG, "MAC address is null!");
			return null;
		}

		if (idCode == null) {
			LogUtil.log(0, DEBUG, TAG, "ID code is null!");
			return null;
		}

		ArrayList<Pair<String, String>> cmdList = buildCommandHeader(macAddress, idCode, deviceName, setPassword);
		if (cmdList == null) {
			LogUtil.log(0, DEBUG, TAG, "Command header is null!");
			return null;
		}

		cmdList.add(Pair.create("AB", ""));
		return cmdList;
	}

	/**
	 * Builds the header, including AP for WIZ2000 names, followed by FW carrying the file length
	 * as decimal text. For example, 131072 becomes "131072"; zero and negative lengths pass
	 * through unchanged.
	 */
	public static @Nullable ArrayList<Pair<String, String>> buildFirmwareUpdateCommand(
		@NonNull String macAddress, @NonNull String idCode,
		@Nullable String setPassword, @Nullable String deviceName,
		long fileLength
	) {
		LogUtil.log(
			3, DEBUG, TAG,
			"buildFirmwareUpdateCommand() macAddress=" + macAddress +
			" idCode=" + idCode + " setPassword=" + (setPassword != null ? "****" : null) +
			" deviceName=" + deviceName + " firmwareSize=" + fileLength
		);

		if (macAddress == null) {
			LogUtil.log(0, DEBUG, TAG, "MAC address is null!");
			return null;
		}

		if (idCode == null) {
			LogUtil.log(0, DEBUG, TAG, "ID code is null!");
			return null;
		}

		ArrayList<Pair<String, String>> cmdList = buildCommandHeader(macAddress, idCode, deviceName, setPassword);
		if (cmdList == null) {
			LogUtil.log(0, DEBUG, TAG, "Command header is null!");
			return null;
		}

		cmdList.add(Pair.create("FW", String.valueOf(fileLength)));
		return cmdList;
	}

	/**
	 * Writes each pair in list order as the code bytes, then the value bytes, then CRLF unless the
	 * value already contains one. An empty list yields an empty array; a null list, or any
	 * exception along the way, yields null, with no partial output.
	 */
	public static @Nullable byte[] encodeCommands(@NonNull ArrayList<Pair<String, String>> commands) {
		if (commands == null)
			return null;

		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			for (Pair<String, String> cmd : commands) {
				// String.getBytes() with no argument uses the platform default charset, for both
				// the code and any value that is not the MA value.
				baos.write(((String) cmd.first).getBytes());
				// the MAC address is sent as raw bytes, not as text
				if (CMD_MAC_PREFIX.equals(cmd.first))
					baos.write(ArrayUtil.hexToBytes(((String) cmd.second).replaceAll(":", "")));
				else
					baos.write(((String) cmd.second).getBytes());
				// The test looks for CRLF anywhere in the value, not only at its end. "a\r\n" is
				// not terminated a second time, and "a\r\nb" gets no terminator after the b.
				if (!((String) cmd.second).contains("\r\n"))
					baos.write("\r\n".getBytes());
			}
			return baos.toByteArray();
		} catch (Exception ex) {
			// The stack trace is printed and the bytes written so far are dropped, so callers see
			// only the null return value.
			ex.printStackTrace();
			return null;
		}
	}
}
