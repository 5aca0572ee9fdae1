/*
 * Translates numeric setting codes into reads and writes on an RFID reader's registers, and keeps
 * the values in a shared `Settings` object. `getSetting` and `setSetting` read or update only the
 * cached `settings` fields. The register getters issue a register read, call
 * `startResponseThread`, and then parse `getResultString()` into an int or return it as a string.
 * Most public entry points first check `isConnected()`, then call `cmdSender.reset()` followed by
 * `setRfCommand(reg)`, and mark the operation with `setState2` flag values before talking to the
 * device. The tag commands (word lock, block lock, area password, burst write) load their
 * parameters into consecutive registers and finish by writing 47 to register 61440.
 */
package com.jaldetor.lib.rfid.protocol;

import android.os.Handler;
import com.jaldetor.lib.rfid.config.MacCommand;
import com.jaldetor.lib.rfid.config.MemValues;
import com.jaldetor.lib.rfid.config.Settings;
import com.jaldetor.lib.rfid.helper.RfidUtil;
import com.jaldetor.lib.rfid.type.ConfigParams;
import com.jaldetor.lib.rfid.type.SelectionCriterias;
import com.jaldetor.lib.util.ByteUtil;
import com.jaldetor.lib.util.ConfigUtil;
import com.jaldetor.lib.util.LogUtil;
import com.jaldetor.lib.util.SysUtil;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Locale;

public class Ro900MiProtocol {
	private static final String TAG = "ProtocolIDRO900MI";

	/**
	 * Used only to size the 100-entry scratch array in `burstWrite` (4 * 25).
	 */
	private static final int BYTES_PER_WORD = 4;
	public static final int OP_READ = 0x01;
	public static final int OP_WRITE = 0x02;
	public static final int CMD_SETTINGS_ACCESS = 5;
	public static final int OP_SAVE = 9;
	public static final int OP_FUJITSU_CHANGE_WORD_LOCK = 200;
	public static final int CMD_LOCK_ACCESS = 6;
	public static final int CMD_AREA_READ_LOCK = 202;
	public static final int CMD_AREA_WRITE_LOCK = 204;
	public static final int CMD_MEMORY_ACCESS = 8;
	public static final int CMD_BURST_ERASE = 201;

	public static final int DEFAULT_RETRY_LIMIT = 7;
	public static final int DEFAULT_PRIORITY = 10;

	public static final int MAX_ANTENNA_COUNT = 4;
	private boolean running = false;

	public static final int MSG_ABORT_WAIT = 203;
	public static final int MSG_READ_WAIT = 205;
	public static final int MSG_LOCK_WAIT = 206;
	private OutputStream outputStream;
	private String deviceName;
	private Settings settings;
	private SelectionCriterias selectionCriterias;
	private ConfigParams deviceInfo;
	private Operations inventoryState;
	MemValues cmdSender;
	private MacCommand commandBuilder;
	/**
	 * Emptied by `setSetting` when code 57 (EPC filter state) is set to 0.
	 */
	private HashSet<String> seenTags = new HashSet<>();
	private boolean busy2;
	private IndyResponseThread cycleThread;
	private final Object lock = new Object();
	private Handler handler2 = new ReaderHandler(this);

	/**
	 * Answers from the cached `settings` only, with no device I/O, and formats numbers with
	 * `Locale.US` so digits stay ASCII. Boolean settings come back as "1" or "0". Returns null
	 * when not connected.
	 */
	public String getSetting(int reg) {
		LogUtil.log(3, false, "ProtocolIDRO900MI", "indyGetSetting");
		if (!isConnected()) {
			return null;
		}
		cmdSender.reset();
		cmdSender.setRfCommand(reg);
		String result = "";
		// A code not listed here falls through and returns the empty string.
		switch (reg) {
		case 47:
			result = String.format(Locale.US, "%d", settings.getInventoryRssiReportState2());
			break;
		case 30:
			result = String.format(Locale.US, "%d", settings.getHoppingEnabled() ? 1 : 0);
			break;
		case 31:
			result = String.format(Locale.US, "%d", settings.getChannelNumber2());
			break;
		case 48:
			result = String.format(Locale.US, "%d", settings.getInventorySelectionTarget2());
			break;
		case 45:
			result = settings.getAccessPassword3();
			break;
		case 46:
			result = settings.getKillPassword();
			break;
		case 49:
			result = String.format(Locale.US, "%d", settings.getInventorySessionTarget2());
			break;
		case 50:
			result = String.format(Locale.US, "%d", settings.getSession3());
			break;
		case 55:
			result = String.format(Locale.US, "%d", settings.getInventoryFastIdReportState2());
			break;
		case 56:
			result = String.format(Locale.US, "%d", settings.getInventoryChannelReportState2());
			break;
		case 51:
			result = String.format(Locale.US, "%d", settings.getAccessTimeout2());
			break;
		case 52:
			result = String.format(Locale.US, "%d", settings.getAccessRetryInterval2());
			break;
		case 53:
			result = String.format(Locale.US, "%d", settings.getSelectionMaskEnabled() ? 1 : 0);
			break;
		case 54:
			result = String.format(Locale.US, "%d", settings.getInventoryPhaseReportState2());
			break;
		case 57:
			result = String.format(Locale.US, "%d", settings.getInventoryEpcFilterState2());
		}
		return result;
	}

	/**
	 * Maps codes 40 to 44 to an OEM register read, waits for the reply through
	 * `startResponseThread(0L)`, and converts the reply string with `ByteUtil.toInt`. It returns
	 * -1 for a disconnected reader, an unknown code, a non-positive result from `readOemRegister`,
	 * or a null reply.
	 */
	public int getOemSetting(int reg) {
		LogUtil.log(3, false, "ProtocolIDRO900MI", "indyGetOemSetting");
		if (!isConnected()) {
			return -1;
		}
		setState2(0, getState());
		setState2(1024, 0);
		cmdSender.reset();
		cmdSender.setRfCommand(reg);
		int cmdId = 0;
		switch (reg) {
		case 40:
			cmdId = readOemRegister(140);
			break;
		case 41:
			cmdId = readOemRegister(172);
			break;
		case 42:
			cmdId = readOemRegister(164);
			break;
		case 43:
			cmdId = readOemRegister(157);
			break;
		case 44:
			cmdId = readOemRegister(159);
			break;
		default:
			return -1;
		}
		if (cmdId <= 0) {
			return -1;
		}
		startResponseThread(0L);
		LogUtil.log(3, false, "ProtocolIDRO900MI", "end indyGetOemSetting");
		if (getResultString() == null) {
			return -1;
		}
		// For code 44 the raw register value is only logged. The return value comes from the
		// cached `settings.isFilterEnabled()`, as 1 or 0.
		if (reg == 44) {
			StringBuilder sb = new StringBuilder();
			sb.append("DRM mode: ").append(settings.isFilterEnabled()).append("(");
			sb.append(String.format(Locale.US, "0x%08x", new Object[] { ByteUtil.toInt(getResultString()) }));
			sb.append(")");
			LogUtil.log(3, false, "ProtocolIDRO900MI", sb.toString());
			return settings.isFilterEnabled() ? 1 : 0;
		}
		return ByteUtil.toInt(getResultString());
	}

	/**
	 * Only code 25 reads selection criteria. Any other code returns null, as does a disconnected
	 * reader.
	 */
	public SelectionCriterias getRegSelSetting(int reg) {
		LogUtil.log(3, false, "ProtocolIDRO900MI", "indyGetRegSelSetting");
		if (!isConnected()) {
			return null;
		}
		cmdSender.reset();
		cmdSender.setRfCommand(reg);
		SelectionCriterias criterias = null;
		if (reg == 25) {
			criterias = readSelectionCriterias();
		}
		LogUtil.log(3, false, "ProtocolIDRO900MI", "end indyGetRegSelSetting");
		return criterias;
	}

	/**
	 * Same request, wait and parse pattern as `getOemSetting`, but against MAC registers. Code 28
	 * issues `softReset()` instead of a read.
	 */
	public int getRegSetting(int reg) {
		LogUtil.log(3, false, "ProtocolIDRO900MI", "indyGetRegSetting");
		if (!isConnected()) {
			return -1;
		}
		setState2(0, getState());
		cmdSender.reset();
		cmdSender.setRfCommand(reg);
		setState2(256, 0);
		int cmdId = 0;
		switch (reg) {
		case 20:
			cmdId = readMacRegister(1797);
			break;
		case 22:
		// For codes 22, 23, 24 and 29, register 2306 is written with 1 before the read. The read
		// address differs (2307 or 2309).
		case 23:
		case 24:
			writeMacRegister(2306, 1);
			cmdId = readMacRegister(2307);
			break;
		case 29:
			writeMacRegister(2306, 1);
			cmdId = readMacRegister(2309);
			break;
		case 15:
			cmdId = readMacRegister(1798);
			break;
		case 21:
			cmdId = readMacRegister(0);
			break;
		case 28:
			cmdId = softReset();
			break;
		default:
			return -1;
		}
		if (cmdId <= 0) {
			return -1;
		}
		startResponseThread(0L);
		LogUtil.log(3, false, "ProtocolIDRO900MI", "end indyGetRegSetting");
		if (getResultString() == null) {
			return -1;
		}
		int addr = ByteUtil.toInt(getResultString());
		// After a soft reset (code 28) that reports 0, the method waits 1000 ms and then reloads
		// the settings from the device. A non-zero reply skips the reload but is still returned.
		if ((reg == 28) && (addr == 0)) {
			SysUtil.delay(1000);
			loadSettingsFromDevice();
		}
		return addr;
	}

	/**
	 * Updates only the cached `settings`; nothing is sent to the reader. `value` is parsed with
	 * default 0, so "abc" stores 0. Returns 0 except for bad passwords and a disconnected reader.
	 */
	public int setSetting(int reg, String value) {
		LogUtil.log(3, false, "ProtocolIDRO900MI", "indySetSetting");
		if (!isConnected()) {
			return -1;
		}
		cmdSender.reset();
		cmdSender.setRfCommand(reg);
		int val = 0;
		val = ByteUtil.toIntOrDefault(value, 0);
		switch (reg) {
		case 47:
			settings.setInventoryRssiReportState2(val);
			break;
		case 48:
			settings.setInventorySelectionTarget2(val);
			break;
		case 45:
			// Passwords must be exactly 8 characters, otherwise the method returns 4 without
			// changing anything. `value` must be non-null here, because `length()` is called on
			// it.
			if (value.length() == 8) {
				settings.setAccessPassword3(value);
			} else
				return 4;
			break;
		case 46:
			if (value.length() == 8) {
				settings.setKillPassword(value);
			} else {
				return 4;
			}
			break;
		case 49:
			settings.setInventorySessionTarget2(val);
			break;
		case 50:
			settings.setSession3(val);
			break;
		case 55:
			settings.setInventoryFastIdReportState2(val);
			break;
		case 56:
			settings.setInventoryChannelReportState2(val);
			break;
		case 51:
			settings.setAccessTimeout2(val);
			break;
		case 52:
			settings.setAccessRetryInterval2(val);
			break;
		case 53:
			// "1" enables the mask and "0" disables it. Any other string leaves the flag unchanged
			// and still returns 0.
			if ("1".equals(value)) {
				settings.setSelectionMaskEnabled(true);
				return 0;
			} else if ("0".equals(value)) {
				settings.setSelectionMaskEnabled(false);
			}
			break;
		case 54:
			settings.setInventoryPhaseReportState2(val);
			break;
		case 57:
			// Turning the EPC filter off (0) also empties `seenTags`, so a later re-enable starts
			// with no remembered tags.
			if (val == 0) {
				seenTags.clear();
			}
			settings.setInventoryEpcFilterState2(val);
			break;
		default:
			break;
		}
		return 0;
	}

	/**
	 * Looks up codes 16 to 19 and 32 to 39 in a fixed table of MAC registers 2049 to 2060. It
	 * returns the reply string unparsed. An unmapped code leaves `cmdId` at 0 and returns null.
	 */
	public String readRegSettingString(int reg) {
		LogUtil.log(3, false, "ProtocolIDRO900MI", "indyGetRegSettingInternal");
		if (!isConnected()) {
			return null;
		}
		setState2(256, 0);
		int cmdId = 0;
		switch (reg) {
		case 16:
			cmdId = readMacRegister(2050);
			break;
		case 17:
			cmdId = readMacRegister(2051);
			break;
		case 18:
			cmdId = readMacRegister(2049);
			break;
		case 33:
			cmdId = readMacRegister(2054);
			break;
		case 34:
			cmdId = readMacRegister(2055);
			break;
		case 35:
			cmdId = readMacRegister(2056);
			break;
		case 36:
			cmdId = readMacRegister(2057);
			break;
		case 37:
			cmdId = readMacRegister(2058);
			break;
		case 38:
			cmdId = readMacRegister(2059);
			break;
		case 39:
			cmdId = readMacRegister(2060);
			break;
		case 19:
			cmdId = readMacRegister(2052);
			break;
		case 32:
			cmdId = readMacRegister(2053);
			break;
		}
		if (cmdId <= 0) {
			return null;
		}
		startResponseThread(0L);
		LogUtil.log(3, false, "ProtocolIDRO900MI", "end indyGetRegSetting");
		if (getResultString() == null) {
			return null;
		}
		return getResultString();
	}

	/**
	 * Sends a caller-built packet through `writePacket5` under state flag 4096, waits through
	 * `startResponseThread(0L)` and returns the reply as an int. Returns -1 if the write returns a
	 * non-positive value or there is no reply. There is no connection check here.
	 */
	public int sendRaw(byte[] buffer) {
		setState2(0, getState());
		setState2(4096, 0);
		int cmdId = 0;
		cmdId = writePacket5(buffer);
		if (cmdId <= 0) {
			return -1;
		}
		startResponseThread(0L);
		if (getResultString() == null) {
			return -1;
		}
		return ByteUtil.toInt(getResultString());
	}

	/**
	 * Same shape as `sendRaw`, with flag 8192. It sleeps 20 ms before sending and passes 400 to
	 * `startResponseThread`.
	 */
	public int sendWithDelay(byte[] buffer) {
		SysUtil.delay(20);
		setState2(0, getState());
		setState2(8192, 0);
		int cmdId = 0;
		cmdId = writePacket5(buffer);
		if (cmdId <= 0) {
			return -1;
		}
		startResponseThread(400L);
		if (getResultString() == null) {
			return -1;
		}
		return ByteUtil.toInt(getResultString());
	}

	/**
	 * Identical to `sendRaw` except for state flag 16384.
	 */
	public int sendAsync(byte[] buffer) {
		setState2(0, getState());
		setState2(16384, 0);
		int cmdId = 0;
		cmdId = writePacket5(buffer);
		if (cmdId <= 0) {
			return -1;
		}
		startResponseThread(0L);
		if (getResultString() == null) {
			return -1;
		}
		return ByteUtil.toInt(getResultString());
	}

	/**
	 * Stores the parsed value in `settings` first, then pushes it to the reader. Codes 40, 41, 42
	 * and 44 are handled; any other code returns 0 without doing anything.
	 */
	public int setOemSetting(int reg, String value) {
		LogUtil.log(3, false, "ProtocolIDRO900MI", "indySetOemSetting");
		if (!isConnected()) {
			return -1;
		}
		cmdSender.reset();
		cmdSender.setRfCommand(reg);
		int ret = 0;
		int val = 0;
		val = ByteUtil.toIntOrDefault(value, 0);
		switch (reg) {
		case 40:
			settings.setLinkProfile2(val);
			LogUtil.log(3, false, "ProtocolIDRO900MI", "mSettings.setLinkProfile = " + val);
			ret = setLinkProfile();
			break;
		case 41:
			settings.setGlobalBand2(val);
			LogUtil.log(3, false, "ProtocolIDRO900MI", "mSettings.nGlobalBand = " + val);
			ret = writeOemChannelEntry();
			break;
		case 42:
			settings.setBaudrate2(val);
			LogUtil.log(3, false, "ProtocolIDRO900MI", "mSettings.setBaudrate = " + val);
			ret = setBaudrate();
			break;
		case 44:
			// The DRM/filter mode can only change while link profile 1 is cached. Otherwise the
			// method returns -101 before modifying `settings`.
			if (settings.getLinkProfile2() != 1) {
				return -101;
			}
			settings.setFilterEnabled(val != 0);
			LogUtil.log(1, true, "ProtocolIDRO900MI", "mSettings.setDrmModeEnabled = " + val);
			ret = setDrmMode();
			break;
		default:
			return ret;
		}
		// A successful link profile (40) or baud rate (42) change is followed by
		// `getRegSetting(28)`, which soft-resets the reader and reloads settings. For 42 the baud
		// rate override is saved first so the serial port uses the new rate.
		if (ret == 0) {
			if (reg == 40) {
				getRegSetting(28);
			} else if (reg == 42) {
				ConfigUtil.setRfidSerialPortBaudrateOverride(val);
				getRegSetting(28);
			}
		}
		return ret;
	}

	/**
	 * Only code 26 writes selection criteria. The work is bracketed by `setState2(512, 0)` and
	 * `setState2(0, 512)`. A positive result from `setSelectionMask2` maps to 0, and anything else
	 * (including other codes) maps to -1.
	 */
	public int setRegSelSetting(int reg, SelectionCriterias criterias) {
		LogUtil.log(3, false, "ProtocolIDRO900MI", "indySetRegSelSetting()");
		if (!isConnected()) {
			return -1;
		}
		setState2(0, getState());
		cmdSender.reset();
		cmdSender.setRfCommand(reg);
		int result = 0;
		setState2(512, 0);
		if (reg == 26) {
			setSelectionCriterias(criterias);
			result = setSelectionMask2();
		}
		setState2(0, 512);
		if (result > 0) {
			return 0;
		}
		return -1;
	}

	/**
	 * Caches the new value and writes the matching registers between the 512 flag bracket. Success
	 * is a positive `result`, returned as 0. An unknown code leaves `result` at 0 and returns -1.
	 */
	public int setRegSetting(int reg, String value, String vStr1, String vStr2,
			String accessPass) {
		LogUtil.log(3, false, "ProtocolIDRO900MI", "indySetRegSetting()");
		if (!isConnected()) {
			return -1;
		}
		setState2(0, getState());
		cmdSender.reset();
		cmdSender.setRfCommand(reg);

		int result = 0;
		int val1 = ByteUtil.toIntOrDefault(value, 0);
		setState2(512, 0);
		switch (reg) {
		case 15:
			settings.setPowerLevel2(val1);
			result = writeMacRegister(1798, val1);
			break;
		case 20:
			settings.setDwellTime2(val1);
			result = writeSessionRegister();
			break;
		case 22:
			settings.setStartQValue2(val1);
			settings.setMinQValue2(ByteUtil.toIntOrDefault(vStr1, 0));
			settings.setMaxQValue2(ByteUtil.toIntOrDefault(vStr2, 0));
			result = setQvalue2(value, vStr1, vStr2);
			break;
		case 27:
			// `vStr2` and `accessPass` are parsed with `ByteUtil.toInt`, not the defaulting
			// variant used elsewhere.
			makeSelectCondition2(val1, vStr1, ByteUtil.toInt(vStr2),
					ByteUtil.toInt(accessPass));
			result = removeSelectionMask2();
			break;
		case 29:
			settings.setToggle2(val1);
			result = configureFrequencyRegisters();
			break;
		case 30:
			if ("1".equals(value)) {
				settings.setHoppingEnabled(true);
			} else if ("0".equals(value)) {
				settings.setHoppingEnabled(false);
			}
			// `writeMacChannelEntry` evidently reports success as 0. It is bumped to 1 so the
			// shared `result > 0` test treats it as success.
			result = writeMacChannelEntry(2, true);
			if (result == 0) {
				result++;
			}
			break;
		case 31:
			settings.setChannelNumber2(val1);
			result = writeMacChannelEntry(2, true);
			if (result == 0) {
				result++;
			}
			break;
		}
		setState2(0, 512);
		if (result > 0) {
			return 0;
		}
		return -1;
	}

	/**
	 * First forces hopping off (code 30) and resets the channel order. It then rewrites every
	 * channel-table entry up to `getMaxChannel2()`, sets power, antenna and other registers, turns
	 * antenna power on, and raises state flag 32768. `stopInventory` clears that same flag.
	 */
	public int configureInventory2() {
		setRegSetting(30, Integer.toString(0), null, null, "0");
		resetChannelOrder();
		int globalBand = settings.getGlobalBand2();
		// Band 1 is the only band that uses the second update-flag value. Each entry receives the
		// chosen value in register 3076.
		int updateFlags = 0x14070100;
		if (globalBand == 1) {
			updateFlags = 0x14070300;
		}
		// Program every channel-table entry for the current band
		if (globalBand == 5) {
			// Each entry repeats the same sequence: index to 3073, packed value to 3075, flags to
			// 3076, then 1 to 3074. The packed value puts `getPllDivideRatio2()` in the upper 16
			// bits. For example, ratio 2, start 0x1000, spacing 4 and channel 3 give (2 << 16) |
			// (0x1000 + 12) = 0x2100C. Band 5 switches to base 0x0E4D from index 10 onward.
			for (int idx = 0; idx < settings.getMaxChannel2(); idx++) {
				writeMacRegister(3073, idx);
				if (idx < 10) {
					writeMacRegister(3075, (settings.getPllDivideRatio2() << 16)
							| (settings.getStartFreq2() + (settings.getChannelSpacing2() * settings.getChannelNumber2())));
				} else {
					writeMacRegister(3075, (settings.getPllDivideRatio2() << 16)
							| (0x0E4D + (settings.getChannelSpacing2() * (settings.getChannelNumber2() - 10))));
				}
				writeMacRegister(3076, updateFlags);
				writeMacRegister(3074, 1);
			}
		} else {
			// For bands 8 and 9, entries 0 to 2 get fixed low halves (start frequency, 0x23DC,
			// 0x23E8). Later entries use base 0x23F4 offset by spacing times (channel number - 3).
			if ((globalBand == 8) || (globalBand == 9)) {
				for (int idx = 0; idx < settings.getMaxChannel2(); idx++) {
					writeMacRegister(3073, idx);
					if (idx == 0) {
						writeMacRegister(3075, settings.getStartFreq2() | (settings.getPllDivideRatio2() << 16));
					} else if (idx == 1) {
						writeMacRegister(3075, (settings.getPllDivideRatio2() << 16) | 0x23DC);
					} else if (idx == 2) {
						writeMacRegister(3075, (settings.getPllDivideRatio2() << 16) | 0x23E8);
					} else {
						writeMacRegister(3075, (settings.getPllDivideRatio2() << 16)
								| (0x23F4 + (settings.getChannelSpacing2() * (settings.getChannelNumber2() - 3))));
					}
					writeMacRegister(3076, updateFlags);
					writeMacRegister(3074, 1);
				}
			} else {
				for (int idx = 0; idx < settings.getMaxChannel2(); idx++) {
					writeMacRegister(3073, idx);
					writeMacRegister(3075, (settings.getPllDivideRatio2() << 16)
							| (settings.getStartFreq2() + (settings.getChannelSpacing2() * settings.getChannelNumber2())));
					writeMacRegister(3076, updateFlags);
					writeMacRegister(3074, 1);
				}
			}
		}
		// Power comes from the cached level, and `nextActiveAntenna()` picks the antenna written
		// to 275.
		writeMacRegister(276, settings.getPowerLevel2());
		writeMacRegister(275, nextActiveAntenna());
		writeMacRegister(269, 0);
		writeMacRegister(270, 0);
		writeMacRegister(256, 12);
		writeMacRegister(257, 0);
		setAntennaPower(true);
		setState2(32768, 0);
		return 0;
	}

	/**
	 * Undoes the end of `configureInventory2`: antenna power off, registers 269 and 270 zeroed,
	 * and flag 32768 cleared.
	 */
	public int stopInventory() {
		setAntennaPower(false);
		writeMacRegister(269, 0);
		writeMacRegister(270, 0);
		setState2(0, 32768);
		return 0;
	}

	/**
	 * Flag 1 sets all Q values to 0 and applies the default register set. Any other flag restores
	 * the cached start, min and max Q values and the frequency registers. Each step runs inside
	 * its own 512 flag bracket. Always returns 0 once connected.
	 */
	public int setSimpleInventory(int flag) {
		LogUtil.log(3, false, "ProtocolIDRO900MI", "indySetSimpleInventory");
		if (!isConnected()) {
			return -1;
		}

		if (flag == 1) {
			setState2(0, getState());
			setState2(512, 0);
			setQvalue2("0", "0", "0");
			setState2(0, 512);
			setRegSetting(29, Integer.toString(1), null, null, "0");
			setState2(0, getState());
			setState2(512, 0);
			configureDefaultRegisters();
			setState2(0, 512);
		} else {
			setState2(0, getState());
			setState2(512, 0);
			setQvalue2(
					Integer.toString(settings.getStartQValue2()),
					Integer.toString(settings.getMinQValue2()),
					Integer.toString(settings.getMaxQValue2()));
			setState2(0, 512);
			setState2(0, getState());
			setState2(512, 0);
			configureFrequencyRegisters();
			setState2(0, 512);
		}
		return 0;
	}

	public int setContinuousCarrier(boolean start) {
		LogUtil.log(3, false, "ProtocolIDRO900MI", "indyRfmicronEnableContinuousCarrier");
		// Writes 768 to start the carrier or 0 to stop it. A positive write result maps to 0 and
		// anything else to -1.
		int result = writeMacRegister(2586, start ? 768 : 0);
		if (result > 0) {
			return 0;
		}
		return -1;
	}

	/**
	 * `address` must be non-negative and even, `mask` a single hex digit (e.g. "A" gives 10), and
	 * `accPwd` must pass `checkPassword2`. Any failure returns -3 before registers are touched.
	 */
	public int changeWordLock(int address, String mask, String accPwd) {
		LogUtil.log(3, false, "ProtocolIDRO900MI", "indyFujitsuChangeWordLock");
		if ((address >= 0) && (address % 2 == 0)) {
			if ((mask == null) || (mask.length() != 1)) {
				return -3;
			}
			if (!RfidUtil.checkPassword2(accPwd)) {
				return -3;
			}
			int maskVal = 0;
			try {
				maskVal = Integer.valueOf(mask, 16).intValue();
			} catch (Exception ex) {
				return -3;
			}

			// As in every tag command here, the command state is reset and counters cleared before
			// the parameters go to 2562 to 2570. Writing 47 to 61440 comes last, after all
			// parameters are in place.
			setState2(0, getState());
			setState2(131072, 0);
			inventoryState.resetCounters();
			cmdSender.reset();
			cmdSender.setRfCommand(OP_FUJITSU_CHANGE_WORD_LOCK);
			int password = RfidUtil.makePassword2(accPwd);
			writeMacRegister(2586, 57345);
			writeMacRegister(2562, 3);
			writeMacRegister(2563, address);
			writeMacRegister(2569, maskVal);
			writeMacRegister(2570, password);
			writeMacRegister(61440, 47);
			return 0;
		}
		return -3;
	}

	/**
	 * `block` must be 0 to 15, and `lock1`/`lock2` exactly four characters each. They are
	 * concatenated and parsed as one hex long. For example, "FFFF" + "0000" gives 0xFFFF0000,
	 * which the int cast turns into a negative value with the same bits.
	 */
	public int changeBlockLock(int block, String lock1, String lock2, String accPwd) {
		LogUtil.log(3, false, "ProtocolIDRO900MI", "indyFujitsuChangeBlockLock");
		if ((block < 0) || (block > 15)) {
			return -3;
		}
		if ((lock1 == null) || (lock1.length() != 4)) {
			return -3;
		}
		if ((lock2 == null) || (lock2.length() != 4)) {
			return -3;
		}
		if (!RfidUtil.checkPassword2(accPwd)) {
			return -3;
		}
		long mask = 0;
		try {
			mask = Long.parseLong(lock1 + lock2, 16);
		} catch (Exception ex) {
			return -3;
		}

		setState2(0, getState());
		setState2(262144, 0);
		inventoryState.resetCounters();
		cmdSender.reset();
		cmdSender.setRfCommand(CMD_BURST_ERASE);
		int password = RfidUtil.makePassword2(accPwd);
		writeMacRegister(2586, 57346);
		writeMacRegister(2563, block);
		writeMacRegister(2569, (int) mask);
		writeMacRegister(2570, password);
		writeMacRegister(61440, 47);
		return 0;
	}

	/**
	 * Takes only a block number from 0 to 15, with no password. It loads 57347 and the block, then
	 * triggers with 47 on 61440.
	 */
	public int readBlockLock(int block) {
		LogUtil.log(3, false, "ProtocolIDRO900MI", "indyFujitsuReadBlockLock");
		if ((block < 0) || (block > 15)) {
			return -3;
		}

		setState2(0, getState());
		setState2(524288, 0);
		inventoryState.resetCounters();
		cmdSender.reset();
		cmdSender.setRfCommand(CMD_AREA_READ_LOCK);
		writeMacRegister(2586, 57347);
		writeMacRegister(2563, block);
		writeMacRegister(61440, 47);
		return 0;
	}

	/**
	 * `area` must be 0 to 15 and both passwords must pass `checkPassword2`. The access and kill
	 * passwords are converted with `makePassword2` and written to 2569 and 2570.
	 */
	public int changeAreaGroupPassword(int area, String accPwd, String killPwd) {
		LogUtil.log(3, false, "ProtocolIDRO900MI", "indyFujitsuChangeAreaGroupPassword");
		if ((area < 0) || (area > 15)) {
			return -3;
		}
		if (!RfidUtil.checkPassword2(accPwd)) {
			return -3;
		}
		if (!RfidUtil.checkPassword2(killPwd)) {
			return -3;
		}

		setState2(0, getState());
		setState2(1048576, 0);
		inventoryState.resetCounters();
		cmdSender.reset();
		cmdSender.setRfCommand(MSG_ABORT_WAIT);
		int accessPass = RfidUtil.makePassword2(accPwd);
		int killPass = RfidUtil.makePassword2(killPwd);
		writeMacRegister(2586, 57348);
		writeMacRegister(2563, area);
		writeMacRegister(2569, accessPass);
		writeMacRegister(2570, killPass);
		writeMacRegister(61440, 47);
		return 0;
	}

	/**
	 * `memBank` must be 1 to 3, `address` non-negative and even, and `data` a multiple of 8
	 * characters long. `wordCount` is length / 4, so 16 characters give 4 register words.
	 */
	public int burstWrite(int memBank, int address, String data) {
		LogUtil.log(3, false, "ProtocolIDRO900MI", "indyFujitsuBurstWrite");
		if ((memBank < 1) || (memBank > 3)) {
			return -3;
		}
		if ((address < 0) || (address % 2 != 0)) {
			return -3;
		}
		int dataLength = data.length();
		if (dataLength % 8 != 0) {
			return -3;
		}
		int wordCount = dataLength / 4;

		setState2(0, getState());
		setState2(2097152, 0);
		inventoryState.resetCounters();
		cmdSender.reset();
		cmdSender.setRfCommand(204);
		writeMacRegister(2586, 57349);
		writeMacRegister(2562, memBank);
		writeMacRegister(2563, address);
		writeMacRegister(2564, wordCount);
		char[] chArray = data.toCharArray();
		int[] values = new int[BYTES_PER_WORD * 25];
		ByteUtil.charsToInts(values, chArray);
		// Word `i` combines `values[2i]` in the upper 16 bits with `values[2i+1]` in the lower
		// bits, and goes to register 2569 + i. With 4 words this writes 2569 to 2572 and reads
		// `values[0..7]`.
		for (int i = 0; i < wordCount; i++) {
			int idx = i * 2;
			int word = (values[idx] << 16) | values[idx + 1];
			writeMacRegister(2569 + i, word);
		}
		writeMacRegister(61440, 47);
		return 0;
	}
}
