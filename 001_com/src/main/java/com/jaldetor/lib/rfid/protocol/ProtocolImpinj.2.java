package com.jaldetor.lib.rfid.protocol;

import android.os.Handler;
import com.jaldetor.lib.io.IoChannel;
import com.jaldetor.lib.rfid.type.ChannelInfo;
import com.jaldetor.lib.rfid.type.MemValues;
import com.jaldetor.lib.rfid.type.RfidResult;
import com.jaldetor.lib.rfid.type.Settings;
import com.jaldetor.lib.rfid.util.BitUtil;
import com.jaldetor.lib.rfid.vendor.chip.impinj.Impinj;
import com.jaldetor.lib.rfid.vendor.chip.impinj.MacCommands;
import com.jaldetor.lib.rfid.vendor.protocol.ParamCodec;
import com.jaldetor.lib.util.ArrayUtil;
import com.jaldetor.lib.util.DeviceUtil2;
import com.jaldetor.lib.util.ArrayUtil;
import com.jaldetor.lib.util.LogUtil;
import com.jaldetor.lib.remote.codec.SysUtil2;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Locale;

/**
 * Reader protocol for Impinj based RFID modules.
 */
public class ProtocolImpinj {

	public static final int STATE_IDLE = 0;

	private final ReaderMessageHandler eventDispatcher = new ReaderMessageHandler(this);

	private IoChannel connection;

	private Handler handler;

	private OutputStream outputStream;

    private int mode;
	private final Channel channel;

	private final Settings settings;

	private final MemValues commandBuffer;
	private final MacCommands macCommands;


	private final HashSet<String> mInventoryTags = new HashSet<String>();

	private int analyzeOtherPacket2(byte[] packet) {
		LogUtil.log(3, true, "ProtocolImpinj", "analyzeOtherPacket()");

		int packetType;
		// Snapshot taken before processCmdPackets runs, because handling an inventory packet can
		// call stopOperation and change the state. The -3 branch below reads the current state
		// instead.
		int readerState = getState();

		// Each packet starts with the result string set to "-1". Only begin, end and abort packets
		// set it back to "0".
		setResultString("-1");

		LogUtil.log(3, true, "ProtocolImpinj", "OTHER");

		packetType = processCmdPackets(packet);

		LogUtil.log(3, true, "ProtocolImpinj", "packetType: " + packetType + " readerState: " + getCommandName(readerState));

		switch (packetType) {

			case -3:
				// 1: inventory state
				if (getState() != 1) {
					setState2(STATE_IDLE);
				}
				break;

			case 1: {
				// During inventory, an end packet posts message 3 after the access retry interval
				// and reports no result.
				if (readerState == 1) {
					eventDispatcher.sendEmptyMessageDelayed(3, settings.getAccessRetryInterval());
					break;
				}

				int eventId = convertAdcType(commandBuffer.getRFCommand());
				boolean noRetry = false;

				// These RF commands go straight to idle with no retry and no result event.
				switch (commandBuffer.getRFCommand()) {
					case 1162:
					case 1163:
					case 1164:
					case 1166:
					case 1167:
					case 1168:
					case 1169:
					case 1171:
					case 1172:
					case 1174:
					case 1179:
					case 1180:
					case 1181:
					case 1182:
					case 1183:
					case 1184:
					case 1187:
					case 1121:
					case 1122:
						noRetry = true;
						break;

					default:
						break;
				}

				if (noRetry) {
					setState2(STATE_IDLE);
					break;
				}

				// When retry is enabled, a timed-out access is reported as -32. Otherwise message
				// 3 is posted again after the retry interval.
				if (channel.isAccessRetryEnabled()) {
					if (channel.isAccessTimedOut(settings.getAccessTimeout())) {
						setState2(STATE_IDLE);
						sendMessage(eventId, -32, null);
					} else {
						eventDispatcher.sendEmptyMessageDelayed(3, settings.getAccessRetryInterval());
					}
					break;
				}

				setState2(STATE_IDLE);
				switch (eventId) {
					case 3:
					case 8:
					case 20:
					case 21:
					case 23:
					case 24:
					case 25:
					case 27:
					case 28:
					case 29:
					case 30:
					case 31:
					case 32:
					case 33:
					case 102:
					case 120:
						// This group has already reported successes as tag-access events, so only
						// a failure is reported here. A backscatter error takes priority over a
						// MAC access error, and a zero code becomes -1 or -32.
						if (channel.getSuccessCount() <= 0) {
							if (channel.getErrorCount() > 0) {
								sendMessage(eventId, channel.getBackscatterError() == 0 ? -1 : RfidResult.getResultFromBackScatterError(channel.getBackscatterError()), null);
							} else {
								sendMessage(eventId, channel.getMacAccessError() == 0 ? -32 : RfidResult.getResultFromMacAccessError(channel.getMacAccessError()), null);
							}
						}
						break;

					case 4:
					case 5:
					case 6:
					case 7:
					case 9:
					case 10:
					case 11:
					case 12:
					case 26:
					case 100:
					case 101:
					case 103:
					case 104:
					case 105:
					case 106:
					case 107:
					case 108:
						// This group reports 0 on any success, and otherwise uses the same error
						// order as above.
						if (channel.getSuccessCount() > 0) {
							sendMessage(eventId, 0, null);
							break;
						}

						if (channel.getErrorCount() > 0) {
							sendMessage(eventId, channel.getBackscatterError() == 0 ? -1 : RfidResult.getResultFromBackScatterError(channel.getBackscatterError()), null);
							break;
						}

						sendMessage(eventId, channel.getMacAccessError() == 0 ? -32 : RfidResult.getResultFromMacAccessError(channel.getMacAccessError()), null);
						break;

					default:
						break;
				}
				break;
			}

			case 0x0FF0:
				// Starts inventory only while bit 0 of the earlier state is clear.
				if ((readerState & 1) == 0) {
					startInventory();
				}
				break;

			case 0x0FF1:
				stopOperation();
				break;

			case 0xFCBF:
				setResultString("0");
				setState2(STATE_IDLE);

				// Only an abort during RF command 2 clears the duplicate filter and sends message
				// 2.
				if (commandBuffer.getRFCommand() == 2) {
					mInventoryTags.clear();
					sendMessage(2, 0, null);
				}
				break;

			default:
				break;
		}

		return packetType;
	}

	/**
	 * Returns the packet type, or -3 for a type not listed here.
	 */
	private int processCmdPackets(byte[] buffer) {
		Impinj.RadioResponse response = new Impinj.RadioResponse(buffer);

		LogUtil.log(3, true, "ProtocolImpinj", "processCmdPackets: version=" + response.status + ", flags=" + String.format("0x%02X", response.mode) + ", type=" + response.address + ", length=" + response.value);

		switch (response.address) {

			/***************************************************************************/
			/* RF packets                                                              */
			/***************************************************************************/
			case 0:
				LogUtil.log(3, true, "ProtocolImpinj", "RFID_PACKET_TYPE_COMMAND_BEGIN");
				// The offsets 11 and 15 are read only for logging.
				if (buffer.length >= 16) {
					int cmd = ArrayUtil.getInt(buffer, 11);
					int ms = ArrayUtil.getInt(buffer, 15);
					LogUtil.log(3, true, "ProtocolImpinj", "cmd=" + cmd + ", ms=" + ms);
				}
				setResultString("0");
				break;
			case 1:
				LogUtil.log(3, true, "ProtocolImpinj", "RFID_PACKET_TYPE_COMMAND_END");
				if (buffer.length >= 16) {
					int ms = ArrayUtil.getInt(buffer, 11);
					int status = ArrayUtil.getInt(buffer, 15);
					LogUtil.log(3, true, "ProtocolImpinj", "ms=" + ms + ", status=" + status);
				}
				setResultString("0");
				break;
			case 2:
				LogUtil.log(3, true, "ProtocolImpinj", "RFID_PACKET_TYPE_ANTENNA_CYCLE_BEGIN");
				break;
			case 3:
				LogUtil.log(3, true, "ProtocolImpinj", "RFID_PACKET_TYPE_ANTENNA_BEGIN");
				break;
			case 4:
				LogUtil.log(3, true, "ProtocolImpinj", "RFID_PACKET_TYPE_18K6C_INVENTORY_ROUND_BEGIN");
				break;
			case 5:
				LogUtil.log(3, true, "ProtocolImpinj", "RFID_PACKET_TYPE_18K6C_INVENTORY");

				// The packet length is in 32-bit words, and 3 words are header. A length of 10
				// gives 28 data bytes.
				int dataLength = (response.value - 3) * 4;
				// Skipped when there is no payload, when mode bit 0 is set, or when the reader is
				// not in state 1.
				if (dataLength > 0 && ((response.mode & 0x01) == 0) && (getState() == 1)) {
					channel.incrementInventoryCount();
					// In mode 0 only the first tag of the run is reported. Mode 1 reports every
					// tag.
					if (settings.getInventoryMode() == 1 || channel.getInventoryCount() <= 1) {
						// Bits 6-7 of mode give the pad byte count at the end of the data: 28
						// bytes with 2 pad bytes leaves 26.
						int epcDataLength = dataLength - ((response.mode >> 6) & 0x3);
						byte[] epcData = new byte[epcDataLength - 2];
						boolean existFastId = (response.mode & 0x04) != 0;
						// The FastID data takes 12 bytes after the EPC.
						int epcLength = existFastId ? epcDataLength - 2 - 12 : epcDataLength - 2;

						// The tag data starts at byte 20. Besides the pad bytes, the last 2 bytes,
						// and the 12 FastID bytes when present, are left out of the ID.
						System.arraycopy(buffer, 20, epcData, 0, epcLength);

						StringBuilder tagIdSb = new StringBuilder(formatHexSkippingHeader(epcData));
						String tagId = tagIdSb.toString();

						boolean sendInventoryMsg = true;

						if (settings.getInventoryEpcFilterState() != 0) {
							// With the filter on, a tag ID already in the set is not reported
							// again until the set is cleared by a stop or an abort.
							sendInventoryMsg = !mInventoryTags.contains(tagId);
						}

						if (sendInventoryMsg) {
							mInventoryTags.add(tagId);

							if (settings.getInventoryRssiReportState() != 0) {
								tagIdSb.append(";rssi:");
								// Signed 16-bit little-endian value in tenths. Bytes 0x9C, 0xFF
								// give -100, reported as -10.0.
								short rssi = (short) (((buffer[17] & 0xff) << 8) | (buffer[16] & 0xff));
								float fRssi = rssi / 10f;
								tagIdSb.append(String.format(Locale.US, "%.1f", fRssi));
							}

							if (settings.getInventoryFastIdReportState() != 0 && existFastId) {
								tagIdSb.append(";fastID:");

								StringBuilder fastIdBuilder = new StringBuilder();
								int startIndex = 20 + epcLength + 2;
								for (int i = 0; i < 12; i++) {
									fastIdBuilder.append(String.format(Locale.US, "%02X", buffer[startIndex + i]));
								}
								tagIdSb.append(fastIdBuilder.toString());
							}

							if (settings.getInventoryPhaseReportState() != 0) {
								tagIdSb.append(";phase:");
								// 7-bit phase value scaled to degrees.
								float phasef = (360 * (buffer[18] & 0x7f)) >> 7;
								tagIdSb.append(String.format(Locale.US, "%.1f", phasef));
							}

							if (settings.getInventoryChannelReportState() != 0) {
								ChannelInfo[] channels = settings.getChannelInfos();
								if (channels != null) {
									// The whole byte 19 is compared with the entry number, so the
									// antenna bits read below also take part in the match.
									byte channelEntryNumber = buffer[19];
									for (ChannelInfo channelInfo : channels) {
										if (channelInfo.mEntryNumber == channelEntryNumber) {
											String channelFreqStr = channelInfo.mFrequency;
											if (channelFreqStr.length() >= 6) {
												// Frequency strings of at least 6 digits get a point
												// after the third: "920250" becomes "920.250 MHz".
												// Shorter strings add nothing.
												channelFreqStr = channelFreqStr.substring(0, 3) + "." + channelFreqStr.substring(3) + " MHz";
												tagIdSb.append(";channel:" + channelFreqStr);
											}
										}
									}
								}
							}

							if (settings.getInventoryAntennaPortReportState() != 0) {
								tagIdSb.append(";antenna:");
								// Bits 6-7 of byte 19 give ports 0-3. With mode bit 5 set, an
								// offset from byte 15 is added: multiples of 4 up to 124 for
								// device time 0x01010000 and later, otherwise 0, 4, 8 or 12.
								int basePort = (buffer[19] >> 6) & 0x03;
								int antennaPort = basePort;

								boolean inventoryAntennaRetag = (response.mode & 0x20) != 0;
								if (inventoryAntennaRetag) {
									int moreAntennaOffset = 0;
									if (getDeviceTime() >= 0x01010000L) {
										moreAntennaOffset = (buffer[15] >> 1) & 0x7c;
									} else {
										moreAntennaOffset = (buffer[15] >> 4) & 0x0C;
									}
									antennaPort = antennaPort + moreAntennaOffset;
									LogUtil.log(3, true, "ProtocolImpinj", "antenna: " + moreAntennaOffset + ", " + basePort + ", " + antennaPort);
								}

								tagIdSb.append(antennaPort);
							}

							// Report the tag with its optional data.
							sendMessage(1, 0, tagIdSb.toString());
						}
					}

					// Single-tag mode stops after the first counted tag and clears the filter set.
					if (settings.getInventoryMode() == 0 && channel.getInventoryCount() >= 1 && getState() == 1) {
						stopOperation();
						sendMessage(2, 0, null);
						mInventoryTags.clear();
					}
				}
				break;
			case 6:
				LogUtil.log(3, true, "ProtocolImpinj", "RF_PACKET_TYPE_18K6C_TAG_ACCESS");

				int parameters = (response.mode >> 6) & 0x3;
				// A command byte of 0 means the command is the 16-bit word at offset 19.
				int command = buffer[12] & 0xFF;
				if (command == 0) {
					command = ArrayUtil.getWord(buffer, 19);
				}

				channel.setBackscatterError(buffer[13] & 0xFF);
				channel.setMacAccessError(ArrayUtil.getWord(buffer, 15));

				// Mode bit 1 marks a backscatter error and bit 0 a MAC access error. Either one
				// stops processing here. An error is recorded only while no access has succeeded.
				if ((response.mode & 0x02) > 0) {
					if (channel.getSuccessCount() == 0) {
						channel.setErrorCount(1);
					}
					break;
				} else if ((response.mode & 0x01) > 0) {
					if (channel.getSuccessCount() == 0) {
						channel.setMacAccessError(channel.getMacAccessError());
					}
					break;
				} else {
					channel.incrementSuccessCount();
				}

				// The length is in words, minus the 12 header bytes and the pad count. A length of
				// 5 with no pad gives 8 bytes.
				dataLength = response.value * 4 - 12 - parameters;

				LogUtil.log(3, true, "ProtocolImpinj", "command=" + command + "(" + String.format(Locale.US, "0x%04x", command) + "), header.length=" + response.value + ", dataLength=" + dataLength + ", pad=" + parameters + ", data=" + ArrayUtil.toHexString(buffer, 20, dataLength));

				switch (command) {
					case 0x30:
					case 0x31:
					case 0xD5:
						// Only the first successful access of a command is reported. Later
						// successes only raise the count.
						if (dataLength > 0 && channel.getSuccessCount() == 1) {
							byte[] tagid = new byte[dataLength];
							System.arraycopy(buffer, 20, tagid, 0, dataLength);
							String tagidStr = toHexString(tagid);
							if (tagidStr != null) {
								if (command == 0xD5) {
									tagidStr = tagidStr.concat(commandBuffer.getExtraData());
								}
								sendMessage(23, 0, tagidStr);
							}
						}
						break;

					case 0x33:
						// 0x33 is reported only when exactly 4 data bytes are present.
						if (dataLength == 4 && channel.getSuccessCount() == 1) {
							byte[] tagid = new byte[dataLength];
							System.arraycopy(buffer, 20, tagid, 0, dataLength);
							String tagidStr = toHexString(tagid);
							if (tagidStr != null) {
								sendMessage(3, 0, tagidStr);
							}
						}
						break;

					case 0xC2:
						if (dataLength > 0 && channel.getSuccessCount() == 1) {
							byte[] rnData = new byte[dataLength];
							System.arraycopy(buffer, 20, rnData, 0, dataLength);
							String rnStr = toHexString(rnData);
							if (rnStr != null) {
								// The event is chosen by the reader state: 1102 reports as 102, 8
								// reports as 8, and any other state as 3.
								switch (getState()) {
									case 1102:
										sendMessage(102, 0, rnStr);
										break;

									case 8:
										sendMessage(8, 0, rnStr);
										break;

									default:
										sendMessage(3, 0, rnStr);
										break;

								}
							}
						}
						break;

					case 0xC9:
						if (dataLength > 0 && channel.getSuccessCount() == 1) {
							byte[] rnData = new byte[dataLength];
							System.arraycopy(buffer, 20, rnData, 0, dataLength);
							String rnStr = toHexString(rnData);
							if (rnStr != null) {
								sendMessage(8, 0, rnStr);
							}
						}
						break;

					case 0xD2:
						if (dataLength > 0 && channel.getSuccessCount() == 1) {
							byte[] rnData = new byte[dataLength];
							System.arraycopy(buffer, 20, rnData, 0, dataLength);
							String rnStr = toHexString(rnData);
							if (rnStr != null) {
								sendMessage(20, 0, rnStr);
							}
						}
						break;

					case 0xD3:
						if (dataLength > 0 && channel.getSuccessCount() == 1) {
							byte[] rnData = new byte[dataLength];
							System.arraycopy(buffer, 20, rnData, 0, dataLength);
							String rnStr = toHexString(rnData);
							if (rnStr != null) {
								sendMessage(21, 0, rnStr);
							}
						}
						break;

					case 0xD6:
						if (dataLength > 0 && channel.getSuccessCount() == 1) {
							byte[] rnData = new byte[dataLength];
							System.arraycopy(buffer, 20, rnData, 0, dataLength);
							String rnStr = toHexString(rnData);
							if (rnStr != null) {
								sendMessage(24, 0, rnStr);
							}
						}
						break;

					case 0xD7:
						if (dataLength > 0 && channel.getSuccessCount() == 1) {
							byte[] rnData = new byte[dataLength];
							System.arraycopy(buffer, 20, rnData, 0, dataLength);
							String rnStr = toHexString(rnData);
							if (rnStr != null) {
								sendMessage(25, 0, rnStr);
							}
						}
						break;

					case 0xE201:
						if (dataLength > 0 && channel.getSuccessCount() == 1) {
							byte[] rnData = new byte[dataLength];
							System.arraycopy(buffer, 20, rnData, 0, dataLength);
							String rnStr = toHexString(rnData);
							if (rnStr != null) {
								sendMessage(27, 0, rnStr);
							}
						}
						break;

					case 0xE202:
						if (dataLength > 0 && channel.getSuccessCount() == 1) {
							byte[] rnData = new byte[dataLength];
							System.arraycopy(buffer, 20, rnData, 0, dataLength);
							String rnStr = toHexString(rnData);
							if (rnStr != null) {
								sendMessage(28, 0, rnStr);
							}
						}
						break;

					case 0xE203:
						if (dataLength > 0 && channel.getSuccessCount() == 1) {
							byte[] rnData = new byte[dataLength];
							System.arraycopy(buffer, 20, rnData, 0, dataLength);
							String rnStr = toHexString(rnData);
							if (rnStr != null) {
								// RF command 25 reports as event 29, and any other command as 30.
								// The 0xE204 case below does the same with 27, 31 and 32.
								int eventId = (commandBuffer.getRFCommand() == 25) ? 29 : 30;
								sendMessage(eventId, 0, rnStr);
							}
						}
						break;

					case 0xE204:
						if (dataLength > 0 && channel.getSuccessCount() == 1) {
							byte[] rnData = new byte[dataLength];
							System.arraycopy(buffer, 20, rnData, 0, dataLength);
							String rnStr = toHexString(rnData);
							if (rnStr != null) {
								int eventId = (commandBuffer.getRFCommand() == 27) ? 31 : 32;
								sendMessage(eventId, 0, rnStr);
							}
						}
						break;

					case 0xE205:
						if (dataLength > 0 && channel.getSuccessCount() == 1) {
							byte[] rnData = new byte[dataLength];
							System.arraycopy(buffer, 20, rnData, 0, dataLength);
							String rnStr = toHexString(rnData);
							if (rnStr != null) {
								sendMessage(33, 0, rnStr);
							}
						}
						break;

					default:
						break;
				}
				break;

			case 7:
				LogUtil.log(3, true, "ProtocolImpinj", "RF_PACKET_TYPE_ANTENNA_CYCLE_END");
				break;
			case 8:
				LogUtil.log(3, true, "ProtocolImpinj", "RF_PACKET_TYPE_ANTENNA_END");
				break;
			case 9:
				LogUtil.log(3, true, "ProtocolImpinj", "RF_PACKET_TYPE_18K6C_INVENTORY_ROUND_END");
				break;
			case 10:
				LogUtil.log(3, true, "ProtocolImpinj", "RF_PACKET_TYPE_INVENTORY_CYCLE_BEGIN");
				break;
			case 11:
				LogUtil.log(3, true, "ProtocolImpinj", "RF_PACKET_TYPE_INVENTORY_CYCLE_END");
				break;
			case 12:
				LogUtil.log(3, true, "ProtocolImpinj", "RF_PACKET_TYPE_CARRIER_INFO");
				break;
			case 14:
				LogUtil.log(3, true, "ProtocolImpinj", "RF_PACKET_TYPE_COMMAND_ACTIVE");
				break;


			/***************************************************************************/
			/* User HOST commands                                                      */
			/***************************************************************************/
			case 0x0901:
				LogUtil.log(3, true, "ProtocolImpinj", "HST_INV_CFG");
				break;
			case 0x0FF0:
				LogUtil.log(3, true, "ProtocolImpinj", "RFID_PACKET_TYPE_18K6C_INVENTORY_START");
				break;
			case 0x0FF1:
				LogUtil.log(3, true, "ProtocolImpinj", "RFID_PACKET_TYPE_STOP_OPERATION");
				break;
			case 0xFCBF:
				LogUtil.log(3, true, "ProtocolImpinj", "RF_PACKET_TYPE_ABORT_OPERATION");
				break;

			default:
				LogUtil.log(3, true, "ProtocolImpinj", "Unknown packet type! => " + response.address);
				return -3;
		}

		return response.address;
	}

	/*************************************************************************************
	 * Handling register Read/Write.
	 ****************************************************************************/

	private int indyReadOemRegister2(int wAddress) {
		LogUtil.log(3, true, "ProtocolImpinj", "indyReadOemRegister() address=" + Integer.toHexString(wAddress));

		int result = 0;

		// Write the OEM register address.
		result += indyWriteMacRegister2(0x0500, wAddress);

		// Invoke OEM register read.
		result += indyWriteMacRegister2(0xF000, 3);

		return result;
	}

	/**
	 * Address, value and the invoke command 2 must be sent in this order. The 30 ms wait follows
	 * the invoke before the next register access.
	 */
	private int indyWriteOemRegister2(int wAddress, int dwValue) {
		LogUtil.log(3, true, "ProtocolImpinj", "indyWriteOemRegister() address=" + String.format(Locale.US, "0x%04x", wAddress) + ", dwValue=" + String.format(Locale.US, "0x%08x", dwValue));

		int result = 0;

		// Write register address to OEM register address.
		result += indyWriteMacRegister2(0x0500, wAddress);

		// Write new value to OEM register value.
		result += indyWriteMacRegister2(0x0501, dwValue);

		// Invoke OEM register write.
		result += indyWriteMacRegister2(0xF000, 2);

		// Wait 30 ms after the register write.
		SysUtil2.delay2(30L);

		return result;
	}

	/**
	 * Writes a MAC register.
	 *
	 * @param address The target register address.
	 * @param value   The register value.
	 * @return The result of sending the packet, or 0 when no packet was built.
	 */
	private int indyWriteMacRegister2(int address, int value) {
		LogUtil.log(3, true, "ProtocolImpinj", "indyWriteMacRegister() address=" + String.format(Locale.US, "0x%04x", address) + ", dwValue=" + String.format(Locale.US, "0x%08x", value));

		int result = 0;

		byte[] packet = macCommands.buildWriteMacRegister(address, value);
		// An empty or null packet sends nothing and yields 0.
		if (packet != null && packet.length > 0)
			result += writePacket5(packet);

		return result;
	}

	private int indyReadMacRegister2(int address) {
		LogUtil.log(3, true, "ProtocolImpinj", "indyReadMacRegister() address=" + String.format(Locale.US, "0x%04x", address));

		int result = 0;

		// Read MAC register.
		byte[] packet = macCommands.buildReadMacRegister(address);
		if ((packet != null) && (packet.length > 0)) {
			result += writePacket5(packet);
		}

		return result;
	}

	private void indyWriteMacRegisterMask2(short address, int bits, String maskStr) {
		LogUtil.log(3, true, "ProtocolImpinj", "indyWriteMacRegisterMask() address=" + Integer.toHexString(address));

		byte[] mask = ArrayUtil.toByteArray(maskStr);
		// Rounds bits up to whole bytes: 20 bits read 3 mask bytes. maskStr must decode to at
		// least that many bytes.
		int byteCount = (bits + 8 - 1) / 8;
		int level = 0;
		int value = 0;
		int index = 0;

		while (byteCount > 0) {
			value = 0;
			level = 0;
			int count = Math.min(byteCount, 4);
			byteCount -= count;

			while (count > 0) {
				// Packs up to four mask bytes little-endian, so the first byte becomes the low
				// byte of the word. Each word goes to the next consecutive register, starting at
				// address.
				value |= (mask[index++] & 0xff) << level;
				count--;
				level += 8;
			}

			if (byteCount <= 0 && bits % 8 > 0) {
				// When bits is not a multiple of 8, the last word is masked so that bits past the
				// requested length are not written.
				value &= ~((-1 << (32 - (8 - bits % 8))) >> (32 - (level - bits % 8)));
			}

			indyWriteMacRegister2(address++, value);
		}
	}

	/**
	 * Reads a MAC or OEM register.
	 *
	 * @param type    Specifies type of register. (MAC=0, OEM=1)
	 * @param wOffset Register address
	 * @return The read value, -3 for an invalid type or -1 on failure.
	 */
	public long indyReadRegister2(int type, int wOffset) {
		LogUtil.log(3, true, "ProtocolImpinj", "indyReadRegister() type=" + type + " address=" + Integer.toHexString(wOffset));

		long result = 0;
		int retValue;

		// Types other than 0 and 1 return -3 without touching the reader.
		if ((type != 0) && (type != 1)) {
			result = -3;
		} else {

			// The state goes back to idle before RF command 1000 is set up. State 9 (MAC) or 11
			// (OEM) then marks which reply is expected.
			setState2(STATE_IDLE);

			commandBuffer.resetValues();
			commandBuffer.setRFCommand2(1000);

			if (type == 0) {
				setState2(9);
				retValue = indyReadMacRegister2(wOffset);
			} else {
				setState2(11);
				retValue = indyReadOemRegister2(wOffset);
			}

			if (retValue > 0) {

				// The read value is taken from the result string set while the response is
				// processed. A null string gives -1.
				waitForResponse(0L);

				if (getResultString() != null) {
					result = ArrayUtil.toLong(getResultString());
					LogUtil.log(3, true, "ProtocolImpinj", "indyReadRegister() readValue=" + result);
				} else {
					result = -1;
				}

			} else {
				result = -1;
			}
		}

		return result;
	}

	/**
	 * @param type    Specifies type of register. (MAC=0, OEM=1)
	 * @param wOffset Register address
	 * @param value   The value to write
	 */
	public int indyWriteRegister2(int type, int wOffset, int value) {
		LogUtil.log(3, true, "ProtocolImpinj", "indyWriteRegister() type=" + type + " address=" + Integer.toHexString(wOffset) + " value=" + value);

		int result = 0;
		int retValue;

		if ((type != 0) && (type != 1)) {
			result = -3;
		} else {

			// Writes use state 10 (MAC) or 12 (OEM) only while sending. They do not wait for a
			// response, and the result is the send result.
			setState2(STATE_IDLE);
			commandBuffer.resetValues();
			commandBuffer.setRFCommand2(1001);

			if (type == 0) {
				setState2(10);
				retValue = indyWriteMacRegister2(wOffset, value);
			} else {
				setState2(12);
				retValue = indyWriteOemRegister2(wOffset, value);
			}

			setState2(STATE_IDLE);

			result = retValue;
		}

		return result;
	}

	/************************************************************************************
	 * Inventory related.
	 ***********************************************************************************/

	private int configureSearchFlags() {
		// Writes 1 to 0x0902 before the search flags are written to 0x0905.
		int result = indyWriteMacRegister2(0x0902, 1);

		boolean use2ndSelect = settings.getToggle3() != 0;
		// The unitMask bit is set only when toggle3 is non-zero. The default variant below always
		// sets it.
		int wValue = (use2ndSelect ? BitUtil.unitMask() : 0) | BitUtil.extractBits31At1(0);

		result += indyWriteMacRegister2(0x0905, wValue);

		return result;
	}

	private int configureSearchFlagsDefault() {
		int result = indyWriteMacRegister2(0x0902, 1);

		int wValue = BitUtil.unitMask() | BitUtil.extractBits31At1(0);

		result += indyWriteMacRegister2(0x0905, wValue);

		return result;
	}

	/*************************************************************************************
	 * Challenge
	 ************************************************************************************/

	public int configureChallenge2(int cmd) {
		LogUtil.log(3, true, "ProtocolImpinj", "configureChallenge() cmd=" + cmd);

		// Returns 0 without sending anything when challenge is unsupported.
		if (DeviceUtil2.isChallengeUnsupported()) {
			return 0;
		}

		int result = 0;

		int csi = settings.getCryptoSuiteIndex2();
		boolean ap = settings.getPriorAuthenticationState2();
		boolean cp = settings.getPriorChallengeState2();

		LogUtil.log(3, true, "ProtocolImpinj", "csi=" + csi + " enableAuthentication=" + ap + " enableChallenge=" + cp);

		int csi_field;

		csi_field = ParamCodec.CryptoSuiteCodec.encode(csi, ap, cp);

		// An encoding failure gives -101 and nothing is sent.
		if (csi_field < 0) {
			result = -101;
		} else {
			result = indyWriteMacRegister2(0x0E00, csi_field);
			// Each step runs only after the previous one succeeds: the crypto-suite register
			// write, then the challenge command, then authentication.
			if (result > 0) {
				result = configureChallengeCmd(cmd);
				if (result == 0) {
					result = configureAuthentication2(cmd);
				}
			}

			// A positive send count becomes 0. Zero and negative codes pass through unchanged.
			result = result > 0 ? 0 : result;
		}

		return result;
	}
}
