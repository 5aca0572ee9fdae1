package com.jaldetor.lib.rfid.protocol;

import android.os.Handler;
import com.jaldetor.lib.io.IoChannel;
import com.jaldetor.lib.rfid.type.ChannelInfo;
import com.jaldetor.lib.rfid.type.LbtConfiguration;
import com.jaldetor.lib.rfid.type.Settings;
import com.jaldetor.lib.rfid.vendor.chip.impinj.MacCommands;
import com.jaldetor.lib.rfid.vendor.chip.impinj.ProtocolScheduler;
import com.jaldetor.lib.util.LogUtil;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Register-level access to the MAC for the channel table, protocol scheduler and LBT settings.
 * Writes are made in state 10 and reads in state 9. After each read request,
 * startResponseThread(0L) runs before getResultString() supplies the value as a decimal string.
 * Setters here return 0 on success, -1 on a failed write and -3 on a rejected argument.
 */
public class ProtocolImpinj {

	private static final String TAG = "ProtocolImpinj";
	
    // Register.HST_RFTC_FRQCH_SEL
    private static final int HST_RFTC_FRQCH_SEL = 0x0C01;
    // Register.HST_RFTC_FRQCH_CFG
    private static final int HST_RFTC_FRQCH_CFG = 0x0C02;
    // Register.HST_RFTC_FRQCH_DESC_PLLDIVMULT
    private static final int HST_RFTC_FRQCH_DESC_PLLDIVMULT = 0x0C03;
    // Register.HST_RFTC_FRQCH_DESC_LOWER
    private static final int HST_RFTC_FRQCH_DESC_LOWER = 0x0C04;
    // Register.HST_PROTSCH_FTIME
    private static final int HST_PROTSCH_FTIME = 0x0303;    
    // Register.HST_PROTSCH_LBTCFG
    private static final int HST_PROTSCH_LBTCFG = 0x0301;  
    // Register.HST_PROTSCH_TXTIME_ON
    private static final int HST_PROTSCH_TXTIME_ON = 0x0306;
    // Register.HST_PROTSCH_TXTIME_OFF
    private static final int HST_PROTSCH_TXTIME_OFF = 0x0307;
    // Register.HST_PROTSCH_TXTIME_ON_OVHD
    private static final int HST_PROTSCH_TXTIME_ON_OVHD = 0x030C;
    // Register.HST_PROTSCH_TXTIME_OFF_OVHD
    private static final int HST_PROTSCH_TXTIME_OFF_OVHD = 0x030D;
    // Register.HST_PROTSCH_ADJCW
    private static final int HST_PROTSCH_ADJCW = 0x030A;   
    // Register.HST_PROTSCH_LBTRSSI
    private static final int HST_PROTSCH_LBTRSSI = 0x030E;  
    // Register.HST_REGULATORY_REGION
    private static final int HST_REGULATORY_REGION = 0x0300;
    
	private int mode;
	private Handler handler;
	private final ReaderMessageHandler eventDispatcher = new ReaderMessageHandler(this);
	private IoChannel connection;
	private InputStream inputStream;
	private final Settings settings;
	private final MacCommands impinjChip;
	private final Object lock = new Object();
	
	public ChannelInfo[] readChannelEntries() {
    	LogUtil.log(3, true, TAG, "indyReadChannelEntry()");

        // When the maximum channel count is not yet known, getOemSetting(71) is asked for it and
        // the count is read again. If it is still not positive, the method returns null.
        int maxChannel2 = settings.getMaxChannel2();
        if (maxChannel2 <= 0) {
            getOemSetting(71);
            maxChannel2 = settings.getMaxChannel2();
        }

        if (maxChannel2 > 0) {
            ChannelInfo[] channels = new ChannelInfo[maxChannel2];
            for (int i = 0; i < maxChannel2; i++) {
            	LogUtil.log(3, true, TAG, "Channel " + i);

                int result;
                // Set to Local Register Write State
                setState2(10);
                result = indyWriteMacRegister2(HST_RFTC_FRQCH_SEL, i);
                if (result > 0) {
                	ChannelInfo ci = new ChannelInfo();

                    // Set to Local Register Read State and Read value
                    setState2(9);

                    result = indyReadMacRegister2(HST_RFTC_FRQCH_DESC_PLLDIVMULT);
                    if (result > 0) {
                        startResponseThread(0L);

                        int temp = 0;
                        String data = getResultString() != null ? getResultString() : "0";
                        temp = Integer.parseInt(data);
                        // Only the low 16 bits of the descriptor hold the multiplier; the rest is
                        // masked off before scaling. Example: low half 1000 and divide ratio 50
                        // give 1000 * 6000 / 50 = 120000. Integer division truncates, and a null
                        // result string counts as "0", so the frequency becomes 0.
                        temp = (temp & 0xFFFF) * 100 * 60 / settings.getPllDivideRatio2();
                        ci.mFrequency = String.valueOf(temp);

                        LogUtil.log(3, true, TAG, "Freq: " + ci.mFrequency);
                    } else {
                    	LogUtil.log(0, true, TAG, "Failed to read HST_RFTC_FRQCH_DESC_PLLDIVMULT.");
                    }

                    // Set to Local Register Read State and Read value
                    setState2(9);
                    result = indyReadMacRegister2(HST_RFTC_FRQCH_CFG);
                    if (result > 0) {
                        startResponseThread(0L);

                        // Only the exact string "1" counts as enabled; null or any other value
                        // means disabled.
                        ci.mEnabled = getResultString() != null && getResultString().equals("1");

                        LogUtil.log(3, true, TAG, "enabled: " + ci.mEnabled);
                    } else {
                    	LogUtil.log(0, true, TAG, "Failed to write " + "HST_RFTC_FRQCH_CFG.");
                    }

                    channels[i] = ci;
                } else {
                	LogUtil.log(0, true, TAG, "Failed to write " + "HST_RFTC_FRQCH_SEL.");
                	// A failed select still yields a non-null placeholder, so the array passed to
                	// sortChannelsByFrequency never holds null slots. mEntryNumber is set below
                	// for every slot either way.
                	channels[i] = new ChannelInfo();
                    channels[i].mFrequency = "N/A";
                    channels[i].mEnabled = false;
                }
                
                channels[i].mEntryNumber = i;
            }

            return sortChannelsByFrequency(channels);
        }

        LogUtil.log(0, true, TAG, "Invalid the number of max channel.");
        return null;
    }

    public int writeChannelEntries(ChannelInfo[] channels) {
    	LogUtil.log(3, true, TAG, "indyWriteChannelEntry");

		int i;
		int result = 0;

		if (channels == null) {
			return -1;
		}

		if (channels.length > 0) {
        	// Set to Local Register Write State
        	setState2(10);
        	for (i = 0; i < channels.length; i++) {
            	// select the channel
    			result = indyWriteMacRegister2(HST_RFTC_FRQCH_SEL, channels[i].mEntryNumber);
    			if (result > 0) {
    				int enabled;
    				// The test is on the array position i, not on mEntryNumber. With the lock off
    				// and global band 0, whatever entry comes first in the array is always written
    				// as disabled.
    				if ((!settings.isLockEnabled()) && (settings.getGlobalBand2() == 0) && (i == 0)) {
    	        		enabled = 0;
    	        	} else {
    	        		enabled = channels[i].mEnabled ? 1 : 0;
    	        	}
    	        	result = indyWriteMacRegister2(HST_RFTC_FRQCH_CFG, enabled);
    	        	if (result <= 0) {
    					LogUtil.log(0, true, TAG, "Failed to write " + "HST_RFTC_FRQCH_CFG.");
    					break;
    	        	}
    			} else {
    				LogUtil.log(0, true, TAG, "Failed to write " + "HST_RFTC_FRQCH_SEL.");
    				break;
    			}
        	}
        	// Set to Operating state
        	setState2(0);

			// A completed loop leaves result > 0, which maps to 0, while a break leaves result <=
			// 0, which maps to -1. A null array returns -1 and an empty one returns -3.
			if (result > 0) {
				result = 0;
			} else {
				result = -1;
			}
		} else {
			LogUtil.log(0, true, TAG, "No vaild channel information.");
			result = -3;
		}

		return result;
	}
    
    private int writeMacChannelEntries(int channelSpace, boolean customChanl) {
    	LogUtil.log(3, true, TAG, "indyWriteMacChannelEntry()+");

		int i, intValue1, result;
		
		int band = settings.getGlobalBand2();
		// A global band of -1 is treated as unset and replaced with band 1 before the region
		// parameters are applied.
		if (band == -1) {
			settings.setGlobalBand2(1);
			band = settings.getGlobalBand2();
		}

		result = setRegionParameters(band);
		if (result != 0) {
			return -1;
		}

		// The channel array values read below are taken after this call, so the programmed table
		// follows the shuffled order.
		shuffleChannels();

		if (channelSpace != 0) {
			int maxChannel;
        	// A channel space of 2 always programs 50 entries, and any other nonzero value
        	// programs the configured maximum. A channel space of 0 is rejected with -1.
        	if (channelSpace == 2) {
        		maxChannel = 50;
            } else {
            	maxChannel = settings.getMaxChannel2();
            }
        	// The lower descriptor value written for every entry depends only on whether the
        	// band's region code is 1.
        	intValue1 = (convertRegionCode(band) == 1) ? 336003840 : 336003328;
        	
        	ArrayList<ChannelInfo> channels = new ArrayList<ChannelInfo>();

        	if (settings.getHoppingState2()) {        		
            	// send the list of channel numbers.
            	for (i = 0; i < maxChannel; i++) {
                	// set channel selection register
        			result = indyWriteMacRegister2(HST_RFTC_FRQCH_SEL, i);
    				if (result > 0) {
    					int freq = 0;
            			if (band == 5) {
                			// Set the frequency table.
                			if (settings.getChannelArrayValue2(i) < 10) {
                				// Write the hop table.
                				freq = (settings.getPllDivideRatio2() << 16) | (settings.getStartFreq2() + (settings.getChannelSpacing2() * settings .getChannelArrayValue2(i)));
                				result = indyWriteMacRegister2(HST_RFTC_FRQCH_DESC_PLLDIVMULT, freq);
                				if (result <= 0) {
                					break;
                				}
                    			} else {
                    				// For band 5, array values from 10 up restart from base 3661
                    				// with the same spacing. Example: value 12 with spacing 4
                    				// gives 3661 + 8 = 3669.
                    				freq = (settings.getPllDivideRatio2() << 16) | (3661 + (settings.getChannelSpacing2() * (settings.getChannelArrayValue2(i) - 10)));
                    				result = indyWriteMacRegister2(HST_RFTC_FRQCH_DESC_PLLDIVMULT, freq);
                    				if (result <= 0) {
                    					break;
                    				}
                            	}
                			} else if ((band == 8) || (band == 9)) {
                				// Set the frequency table.
                				if (settings.getChannelArrayValue2(i) < 3) {
                					if (settings.getChannelArrayValue2(i) == 0) {
                						freq = (settings.getPllDivideRatio2() << 16) | settings.getStartFreq2();
                						result = indyWriteMacRegister2(HST_RFTC_FRQCH_DESC_PLLDIVMULT, freq);
                						if (result <= 0) {
                							break;
                						}
                					} else if (settings.getChannelArrayValue2(i) == 1) {
                						freq = ((settings.getPllDivideRatio2() << 16) | 0x23DC);
                						result = indyWriteMacRegister2(HST_RFTC_FRQCH_DESC_PLLDIVMULT, freq);
                						if (result <= 0) {
                							break;
                						}
                					} else if (settings.getChannelArrayValue2(i) == 2) {
                						freq = ((settings.getPllDivideRatio2() << 16) | 0x23E8);
                						result = indyWriteMacRegister2(HST_RFTC_FRQCH_DESC_PLLDIVMULT, freq);
                						if (result <= 0) {
                							break;
                						}
                					}
                				} else {
                					// Here + binds tighter than |, so the offset 9204 + spacing *
                					// (value - 3) is summed first and then ORed into the low half.
                					// Example: spacing 4, value 5 gives 9212 in the low 16 bits.
                					freq = (settings.getPllDivideRatio2() << 16) | 9204
                							+ (settings.getChannelSpacing2() * (settings.getChannelArrayValue2(i) - 3));
                					result = indyWriteMacRegister2(HST_RFTC_FRQCH_DESC_PLLDIVMULT, freq);
                					if (result <= 0) {
                						break;
                					}
                				}
                			} else {
                				freq = (settings.getPllDivideRatio2() << 16) | (settings.getStartFreq2() + (settings.getChannelSpacing2() * settings.getChannelArrayValue2(i)));
    	    					result = indyWriteMacRegister2(HST_RFTC_FRQCH_DESC_PLLDIVMULT, freq);
    	    					if (result <= 0) {
    	    						break;
    	    					}
                			}
                        	
                            result = indyWriteMacRegister2(HST_RFTC_FRQCH_DESC_LOWER, intValue1);
                    		if (result <= 0) {
                    			break;
                    		}

                    		// Set the enable/disable state for user's selected frequency
                    		int enabled = (customChanl == true && i < settings.getMaxChannel2()) ? 1 : 0;
                    		
                    		// With the lock off and global band 0, the entry carrying array value
                    		// 0 is always disabled, whatever the rule above chose.
                    		if ((settings.getGlobalBand2() == 0) && (settings.getChannelArrayValue2(i) == 0) && (settings.isLockEnabled() == false)) {
                    			enabled = 0;
                	    	}
                    		
                    		result = indyWriteMacRegister2(HST_RFTC_FRQCH_CFG, enabled);
                    		if (result <= 0) {
                    			break;
                    		}
                    		
                    		ChannelInfo channel = new ChannelInfo();
                    		channel.mEntryNumber = i;
                    		channel.mEnabled = (customChanl == true && i < settings.getMaxChannel2()) ? true : false;
                    		channel.mFrequency = String.valueOf(freq * 100 * 60 / settings.getPllDivideRatio2());
                    		
                    		channels.add(channel);
                    	} else {
                    		break;
                    	}
            	}
        	} else {
            	for (i = 0; i < maxChannel; i++) {
                	// set channel selection register
					result = indyWriteMacRegister2(HST_RFTC_FRQCH_SEL, i);
    				if (result > 0) {
    					int freq = 0;
            			if (band == 5) {
                			// Set the frequency table.
                			if (i < 10) {
                				// Write the hop table.
                				freq = (settings.getPllDivideRatio2() << 16) | (settings.getStartFreq2() + (settings.getChannelSpacing2() * i));
                				result = indyWriteMacRegister2(HST_RFTC_FRQCH_DESC_PLLDIVMULT, freq);
                				if (result <= 0) {
                					break;
                				}
                    			} else {
                    				freq = (settings.getPllDivideRatio2() << 16) | (3661 + (settings.getChannelSpacing2() * (i - 10)));
                    				result = indyWriteMacRegister2(HST_RFTC_FRQCH_DESC_PLLDIVMULT, freq);
                    				if (result <= 0) {
                    					break;
                    				}
                            	}
                			} else if ((band == 8) || (band == 9)) {
                				// Set the frequency table.
                				if (settings.getChannelArrayValue2(i) < 3) {
                					if (settings.getChannelArrayValue2(i) == 0) {
                						freq = ((settings.getPllDivideRatio2() << 16) | settings.getStartFreq2());
                						result = indyWriteMacRegister2(HST_RFTC_FRQCH_DESC_PLLDIVMULT, freq);
                						if (result <= 0) {
                							break;
                						}
                					} else if (settings.getChannelArrayValue2(i) == 1) {
                						freq = ((settings.getPllDivideRatio2() << 16) | 0x23DC);
                						result = indyWriteMacRegister2(HST_RFTC_FRQCH_DESC_PLLDIVMULT, freq);
                						if (result <= 0) {
                							break;
                						}
                					} else if (settings.getChannelArrayValue2(i) == 2) {
                						freq = ((settings.getPllDivideRatio2() << 16) | 0x23E8);
                						result = indyWriteMacRegister2(HST_RFTC_FRQCH_DESC_PLLDIVMULT, freq);
                						if (result <= 0) {
                							break;
                						}
                					}
                				} else {
                    				freq = (settings.getPllDivideRatio2() << 16) | 9204
                							+ (settings.getChannelSpacing2() * (settings.getChannelArrayValue2(i) - 3));
                					result = indyWriteMacRegister2(HST_RFTC_FRQCH_DESC_PLLDIVMULT, freq);
                					if (result <= 0) {
                						break;
                					}
                				}
                			} else {
                				freq = (settings.getPllDivideRatio2() << 16) | (settings.getStartFreq2() + (settings.getChannelSpacing2() * i));
    	    					result = indyWriteMacRegister2(HST_RFTC_FRQCH_DESC_PLLDIVMULT, freq);
    	    					if (result <= 0) {
    	    						break;
    	    					}
                			}
                			
                            result = indyWriteMacRegister2(HST_RFTC_FRQCH_DESC_LOWER, intValue1);
                    		if (result <= 0) {
                    			break;
                    		}
                    		
                    		// Set the enable/disable state for user's selected frequency
                    		int enabled = (settings.getChannelArrayValue2(i) == settings.getChannelNumber2() ? 1 : 0);
                    		
                    		if ((settings.getGlobalBand2() == 0) && (settings.getChannelArrayValue2(i) == 0) && (settings.isLockEnabled() == false)) {
                    			enabled = 0;
                	    	}
                    		
                    		result = indyWriteMacRegister2(HST_RFTC_FRQCH_CFG, enabled);
                    		if (result <= 0) {
                    			break;
                    		}
                    		
                    		ChannelInfo channel = new ChannelInfo();
                    		channel.mEntryNumber = i;
                    		channel.mEnabled = settings.getChannelArrayValue2(i) == settings.getChannelNumber2() ? true : false;
                    		channel.mFrequency = String.valueOf(freq * 100 * 60 / settings.getPllDivideRatio2());
                    		
                    		channels.add(channel);
                    	} else {
                    		break;
                    	}
            	}
        	}
        	
        	// Every failed write breaks out with result <= 0, and this returns -1 before the
        	// channel list is stored. Settings keep their previous channel infos on failure. With
        	// zero entries the loop never runs, result is still the 0 from setRegionParameters,
        	// and this also returns -1.
        	if (result <= 0) {
        		LogUtil.log(0, true, TAG, "Failed to write MAC channel entry. result=" + result);
        		return -1;
        	}
        	
        	settings.setChannelInfos(channels.toArray(new ChannelInfo[0]));
        	
        	return 0;
		}

		LogUtil.log(0, true, TAG, "Invalid channel space value.");
		return -1;
    }
    
    public ProtocolScheduler getProtocolSchedulerInfo() {
    	LogUtil.log(3, true, TAG, "indyGetProtocolSchedulerInfo()");

    	int regulatoryRegion;
    	int lbtConfig;
    	int fallbackTime;
    	int txOnTime;
    	int txOffTime;
    	int adjustCarrierConfig;
    	int txOnOverheadTime;
    	int txOffOverheadTime;
    	int lbtRssi; 	

        // Each register read is preceded by state 9 again, as in every other read path. The first
        // read that fails, returns no string or yields -1 makes the whole result null, so a
        // partial scheduler object is never returned.
        setState2(9);

        if (indyReadMacRegister2(HST_REGULATORY_REGION) != 0) {
            startResponseThread(0L);
            
            // A register that genuinely holds -1 cannot be told apart from a missing result and is
            // reported as a failure.
            regulatoryRegion = (getResultString() != null) ? Integer.parseInt(getResultString()) : -1;
            if (regulatoryRegion == -1) {
            	LogUtil.log(0, true, TAG, "Failed to read " + "HST_REGULATORY_REGION.");
            	return null;
            }
        } else {
        	LogUtil.log(0, true, TAG, "Failed to read " + "HST_REGULATORY_REGION.");
        	return null;
        }

        setState2(9);
        
        if (indyReadMacRegister2(HST_PROTSCH_LBTCFG) != 0) {
            startResponseThread(0L);

            lbtConfig = (getResultString() != null) ? Integer.parseInt(getResultString()) : -1;
        	if (lbtConfig == -1) {
        		LogUtil.log(0, true, TAG, "Failed to read " + "HST_PROTSCH_LBTCFG.");
            	return null;
            }
        } else {
        	LogUtil.log(0, true, TAG, "Failed to read " + "HST_PROTSCH_LBTCFG.");
        	return null;
        }

        setState2(9);
        
        if (indyReadMacRegister2(HST_PROTSCH_FTIME) != 0) {
            startResponseThread(0L);

            fallbackTime = (getResultString() != null) ? Integer.parseInt(getResultString()) : -1;
            if (fallbackTime == -1) {
            	LogUtil.log(0, true, TAG, "Failed to read " + "HST_PROTSCH_FTIME.");
            	return null;
            }
        } else {
        	LogUtil.log(0, true, TAG, "Failed to read " + "HST_PROTSCH_FTIME.");
        	return null;
        }

        setState2(9);
        
        if (indyReadMacRegister2(HST_PROTSCH_TXTIME_ON) != 0) {
            startResponseThread(0L);
            
            txOnTime = (getResultString() != null) ? Integer.parseInt(getResultString()) : -1;
            if (txOnTime == -1) {
            	LogUtil.log(0, true, TAG, "Failed to read " + "HST_PROTSCH_TXTIME_ON.");
            	return null;
            }
        } else {
        	LogUtil.log(0, true, TAG, "Failed to read " + "HST_PROTSCH_TXTIME_ON.");
        	return null;
        }

        setState2(9);

        if (indyReadMacRegister2(HST_PROTSCH_TXTIME_OFF) != 0) {
            startResponseThread(0L);

            txOffTime = (getResultString() != null) ? Integer.parseInt(getResultString()) : -1;
            if (txOffTime == -1) {
            	LogUtil.log(0, true, TAG, "Failed to read " + "HST_PROTSCH_TXTIME_OFF.");
            	return null;
            }
        } else {
        	LogUtil.log(0, true, TAG, "Failed to read " + "HST_PROTSCH_TXTIME_OFF.");
        	return null;
        }

        setState2(9);

        if (indyReadMacRegister2(HST_PROTSCH_ADJCW) != 0) {
            startResponseThread(0L);

            adjustCarrierConfig = (getResultString() != null) ? Integer.parseInt(getResultString()) : -1;
            if (adjustCarrierConfig == -1) {
            	LogUtil.log(0, true, TAG, "Failed to read " + "HST_PROTSCH_ADJCW.");
            	return null;
            }
        } else {
        	LogUtil.log(0, true, TAG, "Failed to read " + "HST_PROTSCH_ADJCW.");
        	return null;
        }

        setState2(9);

        if (indyReadMacRegister2(HST_PROTSCH_TXTIME_ON_OVHD) != 0) {
            startResponseThread(0L);

            txOnOverheadTime = (getResultString() != null) ? Integer.parseInt(getResultString()) : -1;
            if (txOnOverheadTime == -1) {
            	LogUtil.log(0, true, TAG, "Failed to read " + "HST_PROTSCH_TXTIME_ON_OVHD.");
            	return null;
            }
        } else {
        	LogUtil.log(0, true, TAG, "Failed to read " + "HST_PROTSCH_TXTIME_ON_OVHD.");
        	return null;
        }

        setState2(9);

        if (indyReadMacRegister2(HST_PROTSCH_TXTIME_OFF_OVHD) != 0) {
            startResponseThread(0L);

            txOffOverheadTime = (getResultString() != null) ? Integer.parseInt(getResultString()) : -1;
            if (txOffOverheadTime == -1) {
            	LogUtil.log(0, true, TAG, "Failed to read " + "HST_PROTSCH_TXTIME_OFF_OVHD.");
            	return null;
            }
        } else {
        	LogUtil.log(0, true, TAG, "Failed to read " + "HST_PROTSCH_TXTIME_OFF_OVHD.");
        	return null;
        }

        setState2(9);

        if (indyReadMacRegister2(HST_PROTSCH_LBTRSSI) != 0) {
            startResponseThread(0L);
            
            lbtRssi = (getResultString() != null) ? Integer.parseInt(getResultString()) : -1;
            if (lbtRssi == -1) {
            	LogUtil.log(0, true, TAG, "Failed to read " + "HST_PROTSCH_LBTRSSI.");
            	return null;
            }
        } else {
        	LogUtil.log(0, true, TAG, "Failed to read " + "HST_PROTSCH_LBTRSSI.");
        	return null;
        }

        ProtocolScheduler ps = new ProtocolScheduler();
        
        ps.mRegulatoryRegion = regulatoryRegion;
        ps.mLbtConfiguration = lbtConfig;
        ps.mFallbackTime = fallbackTime;
        ps.mTxOnTime = txOnTime;
        ps.mTxOffTime = txOffTime;
        ps.mAdjustCarrierConfiguration = adjustCarrierConfig;
        ps.mTxOnOverheadTime = txOnOverheadTime;
        ps.mTxOffOverheadTime = txOffOverheadTime;
        ps.mLbtRssi = lbtRssi;

        return ps;
	}


	public int getTxOnTime() {
		 LogUtil.log(3, true, TAG, "indyGetTxOnTime()");

		 int txOnTime;
		 
	     // Set to Local Register Read State
	     setState2(9);

	     if (indyReadMacRegister2(HST_PROTSCH_TXTIME_ON) != 0) {
	          startResponseThread(0L);

	          // There are two failure values here: -1 when the read request fails, and -32 when no
	          // result string arrives. The -32 is logged but still returned to the caller.
	          txOnTime = (getResultString() != null) ? Integer.parseInt(getResultString()) : -32;
		} else {
			LogUtil.log(0, true, TAG, "Failed to read " + "HST_PROTSCH_TXTIME_ON.");
        	return -1;
        }
        
        if (txOnTime == -32) {
        	LogUtil.log(0, true, TAG, "Failed to read " + "HST_PROTSCH_TXTIME_ON.");
		}

		return txOnTime;
	}
	
	public int setTxOnTime(int txOnTime) {
		LogUtil.log(3, true, TAG, "indySetTxOnTime()");

		// Only 0..0x7FFF is accepted, and anything else returns -3 before any state change. The
		// 0x7FFF mask below therefore never alters an accepted value.
		if ((txOnTime < 0) || (txOnTime > 0x7FFF)) {
			return -3;
	     }

        // Set to Local Register Write State
        setState2(10);
        int result = indyWriteMacRegister2(HST_PROTSCH_TXTIME_ON, txOnTime & 0x7FFF);
        
        // Set to Operating state
        setState2(0);
        
        if (result <= 0) {
        	return -1;
		}

		return 0;
	}

	public int getTxOffTime() {
		 LogUtil.log(3, true, TAG, "indyGetTxOffTime()");

		 int txOffTime;

		 setState2(9);

	     if (indyReadMacRegister2(HST_PROTSCH_TXTIME_OFF) != 0) {
	    	  startResponseThread(0L);

	          txOffTime = (getResultString() != null) ? Integer.parseInt(getResultString()) : -32;
		} else {
			LogUtil.log(0, true, TAG, "Failed to read " + "HST_PROTSCH_TXTIME_OFF.");
        	return -1;
        }
        
        if (txOffTime == -32) {
        	LogUtil.log(0, true, TAG, "Failed to read " + "HST_PROTSCH_TXTIME_OFF.");
		}

		return txOffTime;
	}
	
	public int setTxOffTime(int txOffTime) {
		LogUtil.log(3, true, TAG, "indySetTxOffTime()");

		if ((txOffTime < 0) || (txOffTime > 0x7FFF)) {
			return -3;
	     }

        // Set to Local Register Write State
        setState2(10);
        int result = indyWriteMacRegister2(HST_PROTSCH_TXTIME_OFF, txOffTime & 0x7FFF);
        
        // Set to Operating state
        setState2(0);
        
        if (result <= 0) {
        	return -1;
		}

		return 0;
	}

	public int getTxOnOverheadTime() {
		 LogUtil.log(3, true, TAG, "indyGetTxOnOverheadTime()");

		 int txOnOverheadTime;

		 // Set to Local Register Read State
		 setState2(9);

	     if (indyReadMacRegister2(HST_PROTSCH_TXTIME_ON_OVHD) != 0) {
	          startResponseThread(0L);

	          txOnOverheadTime = (getResultString() != null) ? Integer.parseInt(getResultString()) : -32;
		} else {
			LogUtil.log(0, true, TAG, "Failed to read " + "HST_PROTSCH_TXTIME_ON_OVHD.");
        	return -1;
        }
        
        if (txOnOverheadTime == -32) {
        	LogUtil.log(0, true, TAG, "Failed to read " + "HST_PROTSCH_TXTIME_ON_OVHD.");
		}

		return txOnOverheadTime;
	}
	
	public int setTxOnOverheadTime(int txOnOverheadTime) {
		LogUtil.log(3, true, TAG, "indySetTxOnOverheadTime()");

		if ((txOnOverheadTime < 0) || (txOnOverheadTime > 0x7FFF)) {
			return -3;
	     }

        // Set to Local Register Write State
        setState2(10);
        int result = indyWriteMacRegister2(HST_PROTSCH_TXTIME_ON_OVHD, txOnOverheadTime & 0x7FFF);
        
        // Set to Operating state
        setState2(0);
        
        if (result <= 0) {
        	return -1;
		}

		return 0;
	}

	public int getTxOffOverheadTime() {
		 LogUtil.log(3, true, TAG, "indyGetTxOffOverheadTime()");

		 int txOffOverheadTime;

		 // Set to Local Register Read State
		 setState2(9);

	     if (indyReadMacRegister2(HST_PROTSCH_TXTIME_OFF_OVHD) != 0) {
	          startResponseThread(0L);
	         
	          txOffOverheadTime = (getResultString() != null) ? Integer.parseInt(getResultString()) : -32;
		} else {
			LogUtil.log(0, true, TAG, "Failed to read " + "HST_PROTSCH_TXTIME_OFF_OVHD.");
        	return -1;
        }
        
        if (txOffOverheadTime == -32) {
        	LogUtil.log(0, true, TAG, "Failed to read " + "HST_PROTSCH_TXTIME_OFF_OVHD.");
		}

		return txOffOverheadTime;
	}

	public int setTxOffOverheadTime(int txOffOverheadTime) {
		LogUtil.log(3, true, TAG, "indySetTxOffOverheadTime()");

		if ((txOffOverheadTime < 0) || (txOffOverheadTime > 0x7FFF)) {
			return -3;
	     }

        // Set to Local Register Write State
        setState2(10);
        int result = indyWriteMacRegister2(HST_PROTSCH_TXTIME_OFF_OVHD, txOffOverheadTime & 0x7FFF);
        
        // Set to Operating state
        setState2(0);
        
        if (result <= 0) {
        	return -1;
		}

		return 0;
	}

	public int getAdjustCarrierTime() {
		 LogUtil.log(3, true, TAG, "indyGetAdjustCarrierTime()");

		 int adjustCarrierTime;

		 // Set to Local Register Read State
		 setState2(9);

	     if (indyReadMacRegister2(HST_PROTSCH_ADJCW) != 0) {
	          startResponseThread(0L);
	         
	          adjustCarrierTime = (getResultString() != null) ? Integer.parseInt(getResultString()) : -32;
		} else {
			LogUtil.log(0, true, TAG, "Failed to read " + "HST_PROTSCH_ADJCW.");
        	return -1;
        }
        
        if (adjustCarrierTime == -32) {
        	LogUtil.log(0, true, TAG, "Failed to read " + "HST_PROTSCH_ADJCW.");
		}

		return adjustCarrierTime;
	}

	public int setAdjustCarrierTime(int adjustCarrierConfig) {
		LogUtil.log(3, true, TAG, "indySetAdjustCarrierTime()");

		// Set to Local Register Write State
        setState2(10);
		
		// There is no range check here; only the low 8 bits are written. Example: 0x1FF is written
		// as 0xFF.
		int result = indyWriteMacRegister2(HST_PROTSCH_ADJCW, adjustCarrierConfig & 0xFF);
		
	   // Set to Operating state
       setState2(0);
       
       if (result <= 0) {
       	return -1;
		}

		return 0;
	}

	public int getLbtFallbackTime() {
		 LogUtil.log(3, true, TAG, "indyGetLbtFallbackTime()");

		 int lbtFallbackTime;

		 // Set to Local Register Read State
	     setState2(9);

	     if (indyReadMacRegister2(HST_PROTSCH_FTIME) != 0) {
	          startResponseThread(0L);
	         
	          lbtFallbackTime = (getResultString() != null) ? Integer.parseInt(getResultString()) : -32;
		} else {
			LogUtil.log(0, true, TAG, "Failed to read " + "HST_PROTSCH_FTIME.");
        	return -1;
        }
        
        if (lbtFallbackTime == -32) {
        	LogUtil.log(0, true, TAG, "Failed to read " + "HST_PROTSCH_FTIME.");
		}

		return lbtFallbackTime;
	}

	public int setLbtFallbackTime(int ftime) {
		LogUtil.log(3, true, TAG, "indySetLbtFallbackTime()");

		// Set to Local Register Write State
        setState2(10);
        
        // The value goes to the register unmasked and unchecked.
        int result = indyWriteMacRegister2(HST_PROTSCH_FTIME, ftime);
        
        // Set to Operating state
        setState2(0);
        
        if (result <= 0) {
        	return -1;
		}

		return 0;
	}

	public LbtConfiguration getLbtInfo() {
		LogUtil.log(3, true, TAG, "indyGetLbtInfo()");

        // Set to Local Register Read State
		setState2(9);
        
        if (indyReadMacRegister2(HST_PROTSCH_LBTCFG) > 0) {
        	startResponseThread(0L);

        	// A null result string becomes -1, and this method then returns null. Integer.parseInt
        	// throws NumberFormatException on a non-numeric string.
        	int lbtCfg = (getResultString() != null) ? Integer.parseInt(getResultString()) : -1;
            if (lbtCfg != -1) {
            	LbtConfiguration lbt = new LbtConfiguration();
            	
            	// Bits 0-1 map 1 to mode 1 and 3 to mode 2; 0 and 2 both give mode 0. Example:
            	// 0x73 gives mode 2, channels 3 (bits 4-5) and gain 0, because bit 6 is set and
            	// reads inverted.
            	int mode = lbtCfg & 3;
            	if (mode == 1) {
        			mode = 1;
        		} else if (mode == 3) {
        			mode = 2;
				} else {
					mode = 0;
				}
            	lbt.mMode = mode;

            	int channel = (lbtCfg >> 4) & 3;
            	lbt.mChanns = channel;
            	
            	int gain = ((lbtCfg >> 6) & 1) > 0 ? 0 : 1;
            	lbt.mGain = gain;
            	
            	// Set to Local Register Read State
        		setState2(9);
        		// A failed or null RSSI read leaves mRssiThreshold at its default, and the
        		// configuration is still returned. Only the low 8 bits of the value are kept.
        		if (indyReadMacRegister2(HST_PROTSCH_LBTRSSI) > 0) {
        			startResponseThread(0L);

        			int value = (getResultString() != null) ? Integer.parseInt(getResultString()) : -1;
                    if (value != -1) {
                    	value &= 0xFF;
                    	lbt.mRssiThreshold = value;
                    }
        		} else {
        			LogUtil.log(0, true, TAG, "Failed to read " + "HST_PROTSCH_LBTCFG.");
        		}

                return lbt;
            }
        } else {
        	LogUtil.log(0, true, TAG, "Failed to read " + "HST_PROTSCH_LBTRSSI.");
        }

        return null;
	}

	public int setLbtInfo(LbtConfiguration config) {
		LogUtil.log(3, true, TAG, "indySetLbtInfo()");

		if (config == null) {
			return -3;
		}

		// All checks come before setState2(10), so rejected input returns -3 without touching the
		// chip state. mRssiThreshold is not range-checked.
		if ((config.mMode < 0) || (config.mMode > 2)) {
			return -3;
		}

		if ((config.mChanns < 0) || (config.mChanns > 2)) {
			return -3;
		}

		if ((config.mGain < 0) || (config.mGain > 1)) {
			return -3;
		}

		// Set to Local Register Write State
        setState2(10);
        
        int result;
        int value;
        
        // This builds the inverse of getLbtInfo. Gain is stored inverted in bit 6, channels in
        // bits 4-5 and mode in bits 0-1, with mode 0 leaving bits 0-1 clear. Example: gain 0,
        // channels 2, mode 2 give 0x40 | 0x20 | 3 = 0x63.
        value = config.mGain > 0 ? 0 : 1;
        value <<= 6;
        int mode = value;
        
        value = config.mChanns;
        value <<= 4;
        mode |= value;

        switch (config.mMode) {
			case 1:
				mode |= 1;
				break;
			case 2:
				mode |= 3;
				break;
		}

        result = indyWriteMacRegister2(HST_PROTSCH_LBTCFG, mode);
        if (result > 0) {
        	// The RSSI threshold is written only if the configuration write succeeded; one failure
        	// means the register is skipped entirely.
        	result = indyWriteMacRegister2(HST_PROTSCH_LBTRSSI, config.mRssiThreshold);
		}
        
        // Set to Operating state
        setState2(0);
        
        if (result <= 0) {
        	return -1;
		}

		return 0;
	}
}
