/*
 * Programs an RFID reader radio through MAC and OEM registers: tag-selection slots, Q-algorithm
 * inventory parameters, per-band channel frequency tables, link profile, filter mode and baud
 * rate. Channel setup starts in applyChannelSpaceProfile, which stores channel count, start
 * frequency code, spacing and PLL divide ratio in the shared Settings. shuffleChannels or
 * resetChannelOrder then sets the channel order array, and writeMacChannelEntry writes each entry
 * and records a ChannelInfo table. writeOemChannelEntry repeats that on a worker thread, mirrors
 * the plan into OEM registers and posts messages 12 and 13 around the work. Single OEM register
 * writes go through sendCommand, which prepares state, writes, starts the response thread and
 * parses the reply.
 */
package com.jaldetor.lib.rfid.protocol;

import android.os.Handler;
import android.util.Log;
import com.jaldetor.lib.rfid.helper.BitOps;
import com.jaldetor.lib.rfid.config.MacCommand;
import com.jaldetor.lib.rfid.config.MemValues;
import com.jaldetor.lib.rfid.config.Settings;
import com.jaldetor.lib.rfid.type.ChannelInfo;
import com.jaldetor.lib.rfid.type.ConfigParams;
import com.jaldetor.lib.rfid.type.RFID;
import com.jaldetor.lib.rfid.type.SelectionCriterias;
import com.jaldetor.lib.util.ByteUtil;
import com.jaldetor.lib.util.LogUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

public class Ro900MiProtocol {
	private static final int BYTES_PER_WORD = 4;
	private static final String TAG = "ProtocolIDRO900MI";
	private static final boolean debugEnabled = false;

	public static final int OP_READ = 1;
	public static final int OP_WRITE = 2;
	public static final int OP_LOCK = 3;
	public static final int MAX_ANTENNA_COUNT = 4;
	public static final int CMD_SETTINGS_ACCESS = 5;
	public static final int CMD_LOCK_ACCESS = 6;
	public static final int DEFAULT_RETRY_LIMIT = 7;
	public static final int CMD_MEMORY_ACCESS = 8;
	public static final int OP_SAVE = 9;
	public static final int DEFAULT_PRIORITY = 10;
	public static final int OP_FUJITSU_CHANGE_WORD_LOCK = 200;
	public static final int CMD_AREA_READ_LOCK = 202;
	public static final int CMD_AREA_WRITE_LOCK = 204;

	private Operations inventoryState;
	/**
	 * Shared channel-plan store that several methods read and rewrite: band, channel count, start
	 * frequency, spacing, PLL ratio, the channel order array and the resulting ChannelInfo table.
	 */
	private Settings settings;
	MemValues memValues;
	private MacCommand commandBuilder;
	private ConfigParams deviceInfo;
	private String deviceName;
	/**
	 * Filter list that setSelectionMask2 programs into select slots and that removeSelectionMask2
	 * empties.
	 */
	private SelectionCriterias selectionCriterias;
	private boolean busy2;
	private Poller inventoryThread;
	private IndyResponseThread cycleThread;

	/**
	 * Programs one select slot per criterion: 0x800 takes the slot index, 0x801 to 0x804 take
	 * enable, target and action, bank, bit offset and bit length, and the mask bytes go out from
	 * 0x805. The sum returned leaves out the 0x805 mask write and the slot-clearing writes.
	 * Nothing is written when the list is null or empty.
	 */
	private int setSelectionMask2() {
		int result = 0;
		if(selectionCriterias != null && selectionCriterias.getCriteria() != null && selectionCriterias.getCriteria().size() > 0) {
			LogUtil.log(Log.DEBUG, debugEnabled, TAG, "setSelectionMask() size=" + selectionCriterias.size());

			int i = 0;
			for(SelectionCriterias.Criteria criteria : selectionCriterias.getCriteria()) {
				LogUtil.log(Log.DEBUG, debugEnabled, TAG, criteria.toString());
				// Slot index i is written ahead of the parameter writes and written again after
				// the mask, and only that second write advances i.
				result += writeMacRegister(0x800, i);
				result += writeMacRegister(0x801, BitOps.selectEnable() | BitOps.selectTarget(criteria.getTarget()) | BitOps.selectAction(criteria.getAction()) | BitOps.selectTruncate(0));
				result += writeMacRegister(0x802, BitOps.maskBank(criteria.getBank()) | BitOps.maskBankFlags(0));
				result += writeMacRegister(0x803, criteria.getOffset());
				result += writeMacRegister(0x804, BitOps.maskLength(criteria.getLength()) | BitOps.maskLengthFlags(0));
				writeMacRegisterMask((short)0x805, criteria.getByteAlignedLength(), criteria.getMask());
				result += writeMacRegister(0x800, i++);
			}

			// disable the remaining selection slots
			while(i < 8) {
				// Slots from the criteria count up to 7 get 0 in 0x801, so with 3 criteria slots 3
				// to 7 are cleared; with 8 or more criteria this loop does not run.
				writeMacRegister(0x800, i);
				writeMacRegister(0x801, 0);
				i++;
			}
		}
		return result;
	}
	
	/**
	 * Empties the in-memory criteria, then zeroes 0x801 for all eight slots from 7 down to 0; the
	 * result is the sum of all 16 write results.
	 */
	private int removeSelectionMask2() {
		LogUtil.log(Log.DEBUG, debugEnabled, TAG, "removeSelectionMask()");
		int result = 0;
		if(selectionCriterias != null) {
			selectionCriterias.getCriteria().clear();
		}

		for(int i = 7; i >= 0; i--) {
			result += writeMacRegister(0x800, i);
			result += writeMacRegister(0x801, 0);
		}
		return result;
	}

	/**
	 * value0 feeds the start Q, value8 the minimum Q and value4 the maximum Q, each through
	 * ByteUtil.toInt. The other fields are fixed: algorithm 1, threshold multiplier 4, all flags 0
	 * and 0x902 set to 1. Returns the summed write results.
	 */
	private int setQvalue2(String value0, String value8, String value4) {
		LogUtil.log(Log.DEBUG, debugEnabled, TAG, "setQvalue()");
		int result = writeMacRegister(0x901, BitOps.inventoryAlgorithm(1) | BitOps.inventoryMatchRepeat(0) | BitOps.inventoryTagSelect(0));
		result += writeMacRegister(0x902, 1);
		result += writeMacRegister(0x903, BitOps.startQ(ByteUtil.toInt(value0)) | BitOps.maxQ(ByteUtil.toInt(value4)) | BitOps.minQ(ByteUtil.toInt(value8)) | BitOps.thresholdMultiplier(4)
				| BitOps.qFlags(0));
		result += writeMacRegister(0x904, BitOps.toggleTarget(0) | BitOps.runTillZero(0));
		result += writeMacRegister(0x906, 0);
		result += writeMacRegister(0x707, 0);
		return result;
	}

	/**
	 * Sends the reboot frame built by commandBuilder and returns writePacket5's result, or 0 when
	 * the builder gives null or an empty frame; no response is awaited.
	 */
	private int softReset() {
		LogUtil.log(Log.DEBUG, debugEnabled, TAG, "indySoftReset()");

		int result = 0;
		byte[] command;
		if((command = commandBuilder.getRadioRebootData()) != null && command.length > 0) {
			result = writePacket5(command);
		}
		return result;
	}

	/**
	 * Unlike softReset, the result is mapped: a positive write result gives 0, and anything else,
	 * a missing frame included, gives -7.
	 */
	private int cancel2() {
		LogUtil.log(Log.DEBUG, debugEnabled, TAG, "indyCancel()");

		int result = 0;
		byte[] command;
		if((command = commandBuilder.getRadioCancelOperationData()) != null && command.length > 0) {
			result = writePacket5(command);
		}
		return result > 0 ? 0 : -7;
	}

	/**
	 * Calls startResponseThread(3000L) whether or not a frame went out, then parses
	 * getResultString(), giving -1 when it is null.
	 */
	private int abort() {
		LogUtil.log(Log.DEBUG, debugEnabled, TAG, "indyAbort()");

		byte[] command;
		if((command = commandBuilder.getRadioAbortOperationData()) != null && command.length > 0) {
			writePacket5(command);
		}

		startResponseThread(3000L);
		return getResultString() == null ? -1 : ByteUtil.toInt(getResultString());
	}

	/**
	 * The low 15 bits of a random int, divided by 0x8000, give a fraction from 0.0 up to but
	 * not including 1.0, which is then scaled by |max|. A negative max maps this onto |max| down
	 * to just above -|max|. For max = -4 and a fraction of 0.25, the result is 4 - 2 = 2.
	 */
	private double randomInRange(double max) {
		double i = ((double)(new Random().nextInt() & 0x7fff) / (double)0x8000) * Math.abs(max);
		if(max < 0) {
			i = Math.abs(max) - (i * 2);
		}
		return i;
	}

	/**
	 * Returns 0 at once. The real outcome arrives later as message 13, whose argument carries the
	 * result, after message 12 has marked the start.
	 */
	private int writeOemChannelEntry() {
		LogUtil.log(Log.DEBUG, debugEnabled, TAG, "indyWriteOemChannelEntry()");
		Thread thread = new Thread() {
			@Override
			public void run() {
				setRunning(true);
				postMessage(12, 0, null);

				int result;
				// Code 2 makes writeMacChannelEntry write 50 MAC entries regardless of the band's
				// channel count; on failure running is cleared and message 13 carries -1.
				if((result = writeMacChannelEntry(2, true)) != 0) {
					LogUtil.log(0, debugEnabled, TAG, "Failed to write MAC channel entry. result=" + result);
					setRunning(false);
					postMessage(13, -1, null);
					return;
				}

				int band = settings.getGlobalBand2();
				// Bands for which toLegacyCode gives 1 get 0x14070300 and all others 0x14070100;
				// this word goes into the third register of each entry within the channel count.
				int legacyCode = toLegacyCode(band) == 1 ? 0x14070300 : 0x14070100;
				// each channel entry occupies three OEM registers starting at 188
				for(int i = 0, val = 0; i < 50; i++) {
					// Entries past the band's channel count get 1 in their first register only.
					// Entries within it get 3, then the frequency word, then the legacy word. A
					// nonzero sendCommand result stops this loop but not the steps after it.
					if(i < settings.getMaxChannel2()) {
						if(sendCommand((short)(188 + i * 3), 3) != 0) {
							break;
						}
	
						// Frequency word: the low 16 bits hold the channel's frequency code and
						// bits 16 and up the PLL ratio. Band 5 (start 0xe1b, spacing 2, ratio 24)
						// uses start plus spacing times order value below 10, then restarts from
						// 0xe4d, so value 12 gives 2*2+0xe4d = 0xe51, ORed with 24<<16.
						if(band == 5) {
							if(settings.getChannelArrayValue2(i) < 10) {
								val = settings.getStartFreq2() + settings.getChannelSpacing2() * settings.getChannelArrayValue2(i) | settings.getPllDivideRatio2() << 16;
							} else {
								val = settings.getChannelSpacing2() * (settings.getChannelArrayValue2(i) - 10) + 0xe4d | settings.getPllDivideRatio2() << 16;
							}
						} else if(band == 8 || band == 9) {
							// Bands 8 and 9 take order values 0, 1 and 2 as fixed codes (start,
							// 0x23dc, 0x23e8) and count on from 0x23f4 for 3 and up; with spacing
							// 2, value 5 gives 0x23f8.
							if(settings.getChannelArrayValue2(i) < 3) {
								if(settings.getChannelArrayValue2(i) == 0) {
									val = settings.getStartFreq2() | settings.getPllDivideRatio2() << 16;
								} else if(settings.getChannelArrayValue2(i) == 1) {
									val = settings.getPllDivideRatio2() << 16 | 0x23dc;
								} else if(settings.getChannelArrayValue2(i) == 2) {
									val = settings.getPllDivideRatio2() << 16 | 0x23e8;
								}
							} else {
								val = settings.getChannelSpacing2() * (settings.getChannelArrayValue2(i) - 3) + 0x23f4 | settings.getPllDivideRatio2() << 16;
							}
						} else {
							val = settings.getStartFreq2() + settings.getChannelSpacing2() * settings.getChannelArrayValue2(i) | settings.getPllDivideRatio2() << 16;
						}

						if(sendCommand((short)(189 + i * 3), val) != 0) {
							break;
						}

						if(sendCommand((short)(190 + i * 3), legacyCode) != 0) {
							break;
						}
					} else {
						if(sendCommand((short)(188 + i * 3), 1) != 0) {
							break;
						}
					}
				}

				// The band goes to OEM register 172. Only a nonzero result triggers
				// getOemSetting(41), and this result, not the loop's, is what message 13 reports.
				if((result = sendCommand((short)172, settings.getGlobalBand2())) != 0) {
					getOemSetting(41);
				}
				setRunning(false);

				// Band 9 caps RFID.Power.MAX_POWER at 24 and rewrites register setting 0xF as 240
				// when it reads above 24; every other band sets the cap to 30.
				if(band == 9) {
					RFID.Power.MAX_POWER = 24;
					if(getRegSetting(0xF) > 24) {
						setRegSetting(0xF, Integer.toString(240), null, null, "0");
					}
				} else {
					RFID.Power.MAX_POWER = 30;
				}
				postMessage(13, result, null);
			}
		};
		thread.setName("indyWriteOemChannelEntry");
		thread.start();
		return 0;
	}

	/**
	 * Maps a band to four Settings values: channel count, start frequency code, spacing in code
	 * steps and PLL divide ratio, with several bands sharing a row by fall-through. Any band
	 * outside 0 to 30 returns -1 and leaves Settings untouched. writeMacChannelEntry turns a code
	 * into code*6000/ratio, so profile 2's 0xe1b = 3611 at ratio 24 gives 902750.
	 */
	private int applyChannelSpaceProfile(int profile) {
		switch(profile) {
			case 0:
				settings.setMaxChannel2(6);
				settings.setStartFreq2(0x23d5);
				settings.setChannelSpacing2(6);
				settings.setPllDivideRatio2(60);
				break;
			case 1:
			case 13:
			case 15:
			case 19:
				settings.setMaxChannel2(4);
				settings.setStartFreq2(0x21d1);
				settings.setChannelSpacing2(6);
				settings.setPllDivideRatio2(60);
				break;
			case 2:
				settings.setMaxChannel2(50);
				settings.setStartFreq2(0xe1b);
				settings.setChannelSpacing2(2);
				settings.setPllDivideRatio2(24);
				break;
			case 3:
				settings.setMaxChannel2(16);
				settings.setStartFreq2(0x1cc5);
				settings.setChannelSpacing2(2);
				settings.setPllDivideRatio2(48);
				break;
			case 4:
				settings.setMaxChannel2(4);
				settings.setStartFreq2(0xe75);
				settings.setChannelSpacing2(2);
				settings.setPllDivideRatio2(24);
				break;
			case 5:
				settings.setMaxChannel2(35);
				settings.setStartFreq2(0xe1b);
				settings.setChannelSpacing2(2);
				settings.setPllDivideRatio2(24);
				break;
			case 6:
			case 12:
				settings.setMaxChannel2(4);
				settings.setStartFreq2(0xe6d);
				settings.setChannelSpacing2(2);
				settings.setPllDivideRatio2(24);
				break;
			case 7:
				settings.setMaxChannel2(12);
				settings.setStartFreq2(0xe61);
				settings.setChannelSpacing2(2);
				settings.setPllDivideRatio2(24);
				break;
			case 8:
				settings.setMaxChannel2(6);
				settings.setStartFreq2(0x23d0);
				settings.setChannelSpacing2(2);
				settings.setPllDivideRatio2(60);
				break;
			case 9:
				settings.setMaxChannel2(19);
				settings.setStartFreq2(0x23d0);
				settings.setChannelSpacing2(2);
				settings.setPllDivideRatio2(60);
				break;
			case 10:
			case 22:
			case 25:
			case 28:
				settings.setMaxChannel2(10);
				settings.setStartFreq2(0xe61);
				settings.setChannelSpacing2(2);
				settings.setPllDivideRatio2(24);
				break;
			case 11:
				settings.setMaxChannel2(4);
				settings.setStartFreq2(0x21cb);
				settings.setChannelSpacing2(6);
				settings.setPllDivideRatio2(60);
				break;
			case 14:
				settings.setMaxChannel2(1);
				settings.setStartFreq2(0xe51);
				settings.setChannelSpacing2(2);
				settings.setPllDivideRatio2(24);
				break;
			case 16:
				settings.setMaxChannel2(8);
				settings.setStartFreq2(0xe5d);
				settings.setChannelSpacing2(2);
				settings.setPllDivideRatio2(24);
				break;
			case 17:
				settings.setMaxChannel2(2);
				settings.setStartFreq2(0x21e5);
				settings.setChannelSpacing2(2);
				settings.setPllDivideRatio2(60);
				break;
			case 18:
				settings.setMaxChannel2(11);
				settings.setStartFreq2(0xe69);
				settings.setChannelSpacing2(2);
				settings.setPllDivideRatio2(24);
				break;
			case 20:
				settings.setMaxChannel2(25);
				settings.setStartFreq2(0xe4d);
				settings.setChannelSpacing2(2);
				settings.setPllDivideRatio2(24);
				break;
			case 21:
				settings.setMaxChannel2(4);
				settings.setStartFreq2(0xe59);
				settings.setChannelSpacing2(2);
				settings.setPllDivideRatio2(24);
				break;
			case 23:
				settings.setMaxChannel2(17);
				settings.setStartFreq2(0x23c4);
				settings.setChannelSpacing2(2);
				settings.setPllDivideRatio2(60);
				break;
			case 24:
			case 27:
				settings.setMaxChannel2(12);
				settings.setStartFreq2(0xe69);
				settings.setChannelSpacing2(2);
				settings.setPllDivideRatio2(24);
				break;
			case 26:
				settings.setMaxChannel2(22);
				settings.setStartFreq2(0xe51);
				settings.setChannelSpacing2(2);
				settings.setPllDivideRatio2(24);
				break;
			case 29:
				settings.setMaxChannel2(3);
				settings.setStartFreq2(0x21d7);
				settings.setChannelSpacing2(6);
				settings.setPllDivideRatio2(60);
				break;
			case 30:
				settings.setMaxChannel2(12);
				settings.setStartFreq2(0xe4d);
				settings.setChannelSpacing2(2);
				settings.setPllDivideRatio2(24);
				break;
			default:
				return -1;
		}
		return 0;
	}

	/**
	 * Sorts by parsed mFrequency, ascending, with the literal "N/A" ranked as -1 so those entries
	 * come first; any other non-numeric string makes Integer.valueOf throw. Arrays.asList wraps
	 * the input, so the caller's array is reordered in place as well.
	 */
	private ChannelInfo[] sortChannelsByFrequency(ChannelInfo[] channelInfos) {
		if(channelInfos == null) {
			return null;
		}

		Comparator<ChannelInfo> comparator = new Comparator<ChannelInfo>() {
			public int compare(ChannelInfo info1, ChannelInfo info2) {
				int freq1 = info1.mFrequency.equals("N/A") ? -1 : Integer.valueOf(info1.mFrequency);
				int freq2 = info2.mFrequency.equals("N/A") ? -1 : Integer.valueOf(info2.mFrequency);
				if(freq1 < freq2) {
					return -1;
				} else if(freq1 == freq2) {
					return 0;
				} else {
					return 1;
				}
			}
		};

		List list = Arrays.asList(channelInfos);
		Collections.sort(list, comparator);
		return (ChannelInfo[])list.toArray(new ChannelInfo[list.size()]);
	}

	/**
	 * Slot i of the new array holds the entry at order value i. Slots from getMaxChannel2 onward
	 * stay null. The input must hold at least that many entries, and every order value must be a
	 * valid index into it.
	 */
	private ChannelInfo[] reorderChannels(ChannelInfo[] channelInfos) {
		if(channelInfos == null) {
			return null;
		}

		ChannelInfo[] infos = new ChannelInfo[channelInfos.length];
		for(int i = 0; i < settings.getMaxChannel2(); i++) {
			infos[i] = channelInfos[settings.getChannelArrayValue2(i)];
		}
		return infos;
	}

	private void notifyChannels(ChannelInfo[] channelInfos) {
	}

	/**
	 * Fills the order array with a random permutation of 0..max-1 by rejection. Each draw
	 * truncates randomInRange(max) to 0..max-1, and a value already used at an earlier slot is
	 * redrawn by stepping i back. With 4 channels, draws 2, 2, 0, 3, 1 give the order 2, 0, 3, 1.
	 */
	private void shuffleChannels() {
		settings.clearChannelArray2();
		for(int i = 0; i < settings.getMaxChannel2(); i++) {
			int random = (int)randomInRange(settings.getMaxChannel2());
			boolean same = false;
			for(int j = 0; j < i; j++) {
				if(settings.getChannelArrayValue2(j) == random) {
					same = true;
					break;
				}
			}

			if(same) {
				i--;
				continue;
			}
			settings.setChannelArrayValue2(i, random);
		}
	}

	/**
	 * Identity order: slot i holds i for each channel of the current profile.
	 */
	private void resetChannelOrder() {
		settings.clearChannelArray2();
		for(int i = 0; i < settings.getMaxChannel2(); i++) {
			settings.setChannelArrayValue2(i, i);
		}
	}

	/**
	 * Loads the band's profile, sets the channel order, then writes one MAC entry per index. 0xC01
	 * selects the entry, 0xC03 takes the frequency word, 0xC04 the legacy word and 0xC02 the
	 * enable flag. A band of -1 is first replaced by 1. Any write result of 0 or less stops the
	 * loop and gives -1; otherwise the ChannelInfo list is stored and 0 returned.
	 */
	private int writeMacChannelEntry(int code, boolean report) {
		int result = 0;

		LogUtil.log(Log.DEBUG, debugEnabled, TAG, "indyWriteMacChannelEntry()+");

		int band;
		if((band = settings.getGlobalBand2()) == -1) {
			settings.setGlobalBand2(1);
			band = settings.getGlobalBand2();
		}

		if(applyChannelSpaceProfile(band) != 0) {
			return -1;
		}

		// With hopping on, the shuffle runs before code is checked; with hopping off, the order is
		// reset. A rejected code 0 still leaves the channel order rewritten.
		if(settings.getHoppingEnabled()) {
			shuffleChannels();
		} else {
			resetChannelOrder();
		}

		int maxChannel;
		// Code 0 is rejected. Code 2 forces 50 entries, so entries past the band's channel count
		// are written too, and any other code uses the band's channel count.
		if(code == 0) {
			LogUtil.log(0, debugEnabled, TAG, "Invalid channel space value.");
			return -1;
		} else if(code == 2) {
			maxChannel = 50;
		} else {
			maxChannel = settings.getMaxChannel2();
		}

		int legacyCode = toLegacyCode(band) == 1 ? 0x14070300 : 0x14070100;
		List<ChannelInfo> list = new ArrayList<ChannelInfo>();
		// With hopping, each frequency follows the shuffled order value at its index.
		if(settings.getHoppingEnabled()) {
			for(int i = 0, val = 0; i < maxChannel; i++) {
				if((result = writeMacRegister(0xC01, i)) <= 0) {
					break;
				} else {
					if(band == 5) {
						if(settings.getChannelArrayValue2(i) < 10) {
							val = settings.getStartFreq2() + settings.getChannelSpacing2() * settings.getChannelArrayValue2(i) | settings.getPllDivideRatio2() << 16;
							if((result = writeMacRegister(0xC03, val)) <= 0) {
								break;
							}
						} else {
							val = settings.getChannelSpacing2() * (settings.getChannelArrayValue2(i) - 10) + 0xe4d | settings.getPllDivideRatio2() << 16;
							if((result = writeMacRegister(0xC03, val)) <= 0) {
								break;
							}
						}
					} else if(band == 8 || band == 9) {
						if(settings.getChannelArrayValue2(i) < 3) {
							if(settings.getChannelArrayValue2(i) == 0) {
								val = settings.getStartFreq2() | settings.getPllDivideRatio2() << 16;
								if((result = writeMacRegister(0xC03, val)) <= 0) {
									break;
								}
							} else if(settings.getChannelArrayValue2(i) == 1) {
								val = settings.getPllDivideRatio2() << 16 | 0x23dc;
								if((result = writeMacRegister(0xC03, val)) <= 0) {
									break;
								}
							} else if(settings.getChannelArrayValue2(i) == 2) {
								val = settings.getPllDivideRatio2() << 16 | 0x23e8;
								if((result = writeMacRegister(0xC03, val)) <= 0) {
									break;
								}
							}
						} else {
							val = settings.getChannelSpacing2() * (settings.getChannelArrayValue2(i) - 3) + 0x23f4 | settings.getPllDivideRatio2() << 16;
							if((result = writeMacRegister(0xC03, val)) <= 0) {
								break;
							}
						}
					} else {
						// Default
						val = settings.getStartFreq2() + (settings.getChannelSpacing2() * settings.getChannelArrayValue2(i)) | settings.getPllDivideRatio2() << 16;
						if((result = writeMacRegister(0xC03, val)) <= 0) {
							break;
						}
					}

					if((result = writeMacRegister(0xC04, legacyCode)) <= 0) {
						break;
					}

					// Enabled only when report is true and the entry is within the channel count;
					// band 0 with order value 0 stays disabled unless isReportEnabled.
					boolean enabled = report && (i < settings.getMaxChannel2()) ? true : false;
					if((settings.getGlobalBand2() == 0) && (settings.getChannelArrayValue2(i) == 0) && !settings.isReportEnabled()) {
						enabled = false;
					}
					if((result = writeMacRegister(0xC02, enabled ? 1 : 0)) <= 0) {
						break;
					}

					ChannelInfo info = new ChannelInfo();
					info.mEntryNumber = i;
					info.mEnabled = report && (i < settings.getMaxChannel2()) ? true : false;
					// Frequency string is the low 16 bits times 6000 divided by the PLL ratio:
					// band 8 (start 0x23d0 = 9168, ratio 60) gives 9168*6000/60 = 916800 for order
					// value 0.
					info.mFrequency = String.valueOf(((val & 0xffff) * 100 * 60) / settings.getPllDivideRatio2());
					list.add(info);
				}
			}
		} else {
			// Fixed channel: for band 5 and the default case the frequency comes from the loop
			// index, not the order value; identity order makes them match within the channel
			// count. Only the entry whose order value equals getChannelNumber2 is enabled, and
			// never band 0's value 0.
			for(int i = 0, val = 0; i < maxChannel; i++) {
				if((result = writeMacRegister(0xC01, i)) <= 0) {
					break;
				} else {
					if(band == 5) {
						if(i < 10) {
							val = settings.getStartFreq2() + settings.getChannelSpacing2() * i | settings.getPllDivideRatio2() << 16;
							if((result = writeMacRegister(0xC03, val)) <= 0) {
								break;
							}
						} else {
							val = settings.getChannelSpacing2() * (i - 10) + 0xe4d | settings.getPllDivideRatio2() << 16;
							if((result = writeMacRegister(0xC03, val)) <= 0) {
								break;
							}
						}
					} else if(band == 8 || band == 9) {
						if(settings.getChannelArrayValue2(i) < 3) {
							if(settings.getChannelArrayValue2(i) == 0) {
								val = settings.getStartFreq2() | settings.getPllDivideRatio2() << 16;
								if((result = writeMacRegister(0xC03, val)) <= 0) {
									break;
								}
							} else if(settings.getChannelArrayValue2(i) == 1) {
								val = settings.getPllDivideRatio2() << 16 | 0x23dc;
								if((result = writeMacRegister(0xC03, val)) <= 0) {
									break;
								}
							} else if(settings.getChannelArrayValue2(i) == 2) {
								val = settings.getPllDivideRatio2() << 16 | 0x23e8;
								if((result = writeMacRegister(0xC03, val)) <= 0) {
									break;
								}
							}
						} else {
							val = settings.getChannelSpacing2() * (settings.getChannelArrayValue2(i) - 3) + 0x23f4 | settings.getPllDivideRatio2() << 16;
							if((result = writeMacRegister(0xC03, val)) <= 0) {
								break;
							}
						}
					} else {
						// Default
						val = settings.getStartFreq2() + (settings.getChannelSpacing2() * i) | settings.getPllDivideRatio2() << 16;
						if((result = writeMacRegister(0xC03, val)) <= 0) {
							break;
						}
					}

					if((result = writeMacRegister(0xC04, legacyCode)) <= 0) {
						break;
					}

					boolean enabled = false;
					if(settings.getChannelArrayValue2(i) == settings.getChannelNumber2()) {
						enabled = true;
					}
					if((settings.getGlobalBand2() == 0) && (settings.getChannelArrayValue2(i) == 0)) {
						enabled = false;
					}
					if((result = writeMacRegister(0xC02, enabled ? 1 : 0)) <= 0) {
						break;
					}

					ChannelInfo info = new ChannelInfo();
					info.mEntryNumber = i;
					info.mEnabled = (settings.getChannelArrayValue2(i) == settings.getChannelNumber2()) ? true : false;
					info.mFrequency = String.valueOf(((val & 0xffff) * 100 * 60) / settings.getPllDivideRatio2());
					list.add(info);
				}
			}
		}

		if(result <= 0) {
			LogUtil.log(0, debugEnabled, TAG, "Failed to write MAC channel entry. result=" + result);
			return -1;
		}

		// Entries are stored in write order, so with hopping the table follows the shuffled order
		// rather than ascending frequency.
		settings.setChannelInfos((ChannelInfo[])list.toArray(new ChannelInfo[list.size()]));
		return 0;
	}

	/**
	 * Writes 1 in the low byte and the profile number from bit 8 up to OEM register 140. On
	 * success, any profile other than 1 also writes 17895696 to register 159, the value setDrmMode
	 * uses with the filter off. Returns the first failing result or the last write's result.
	 */
	private int setLinkProfile() {
		LogUtil.log(Log.DEBUG, debugEnabled, TAG, "indySetLinkProfile");
		int result;
		if((result = sendCommand((short)140, 1 | settings.getLinkProfile2() << 8)) == 0) {
			if(settings.getLinkProfile2() != 1) {
				return sendCommand((short)159, 17895696);
			}
		}
		return result;
	}

	private int setDrmMode() {
		LogUtil.log(Log.DEBUG, debugEnabled, TAG, "indySetDrmMode");
		// The filter-on value is the filter-off value minus 256, that is, the same word with bit 8
		// cleared.
		return settings.isFilterEnabled() ? sendCommand((short)159, 17895440) : sendCommand((short)159, 17895696);
	}

	/**
	 * Passes the stored baud rate setting unchanged to OEM register 164; the result is
	 * sendCommand's.
	 */
	private int setBaudrate() {
		LogUtil.log(Log.DEBUG, debugEnabled, TAG, "indySetBaudrate");
		return sendCommand((short)164, settings.getBaudrate2());
	}

	/**
	 * Each OEM register write in this class goes through here: setState2(0, getState()) and
	 * setState2(2048, 0) run before the write, then the response thread starts with 0L and the
	 * reply string is parsed as an int. Returns -1 when the write sends nothing or no result
	 * string exists, so callers take 0 as success and anything else as failure.
	 */
	private int sendCommand(short address, int value) {
		setState2(0, getState());
		setState2(2048, 0);
		if(writeOemRegister(address, value) <= 0) {
			return -1;
		}
		startResponseThread(0L);
		return getResultString() == null ? -1 : ByteUtil.toInt(getResultString());
	}

	/**
	 * Built while the object is constructed, holding a back-reference to this protocol instance.
	 */
	private Handler handler2 = new ReaderHandler(this);
}
