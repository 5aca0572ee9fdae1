/*
 * Keeps an RFID reader's settings in memory in three groups: serial link values (baud rate, global
 * band, link profile), RF values (power, Q values, channel plan, hopping, authentication flags,
 * EPC match) and reader configuration (access timing, report states, passwords, product data,
 * encryption keys). Settings is a facade over these groups. Most accessors log the call through
 * LogUtil and then read or write one field of a nested group, storing the argument as given
 * without range checks. Resets are split by group: resetPersistentDefaults covers the serial
 * group, resetNonPersistentDefaults covers the RF and reader groups, and resetToDefaults covers
 * all three.
 */
package com.jaldetor.lib.rfid.type;

import android.util.Log;

import com.jaldetor.lib.rfid.vendor.chip.impinj.EpcMatch;
import com.jaldetor.lib.util.LogUtil;

import java.util.HashMap;

public class Settings {
    /**
     * Tag passed with every LogUtil call in this class, so all of these messages share one log
     * tag.
     */
    private static final String TAG = "Settings";
    /**
     * Passed as the enable flag to each LogUtil call. Java builds the message strings before the
     * call, so the concatenation happens whatever this flag holds.
     */
    private static final boolean LOG_ENABLED = true;

    /** The maximum number of antenna ports. */
    private static final int MAX_ANTENNA_COUNT = 1;

    /**
     * Returned as is by getAntennaSwitch; nothing in this class changes it.
     */
    private static final int ANTENNA_SWITCH_ALL = 0xFF;

    /**
     * Serial group; only resetPersistentDefaults and resetToDefaults reset it.
     */
    private final SerialSettings serialSettings;
    /**
     * RF group, reset by resetNonPersistentDefaults and resetToDefaults.
     */
    private final ReaderSettings.RfSettings rfSettings;
    /**
     * Reader group, reset together with the RF group.
     */
    private final ReaderSettings.ReaderConfig readerConfig;

    /** MODULE SETTINGS ************************************************************************************************/

    public Settings() {
        LogUtil.log(Log.DEBUG, LOG_ENABLED, TAG, "Settings()");
        // Each group constructor already calls its own reset(), so every field is set before
        // resetToDefaults runs.
        serialSettings = new SerialSettings();
        rfSettings = new ReaderSettings.RfSettings();
        readerConfig = new ReaderSettings.ReaderConfig();
        // Runs all three group resets again through the same path a caller would use, so a fresh
        // object and a reset object end up in the same state.
        resetToDefaults();
    }

    /**
     * Does what resetPersistentDefaults and resetNonPersistentDefaults do together. For example,
     * after setPowerLevel(250) and setGlobalBand(5), this brings power back to 300 and band back
     * to 1.
     */
    public void resetToDefaults() {
        LogUtil.log(Log.DEBUG, LOG_ENABLED, TAG, "setDefault()");
        // SerialSettings.reset leaves baudrate alone, so a baud rate set earlier survives this
        // call.
        serialSettings.reset();
        rfSettings.reset();
        readerConfig.reset();
    }

    /**
     * Resets only the serial group, so RF and reader values stay as they are. After
     * setPowerLevel(250), setGlobalBand(5) and this call, band is 1 and power is still 250.
     */
    public void resetPersistentDefaults() {
        LogUtil.log(Log.DEBUG, LOG_ENABLED, TAG, "setPersistentDefault()");
        serialSettings.reset();
    }

    /**
     * Resets the RF and reader groups and keeps the serial group. After setBaudrate(115200),
     * setPowerLevel(250), setEncryptionKey(2, key) and this call, the baud rate is still 115200,
     * power is 300 and key 2 is gone.
     */
    public void resetNonPersistentDefaults() {
        LogUtil.log(Log.DEBUG, LOG_ENABLED, TAG, "setNonPersistentDefault()");
        rfSettings.reset();
        readerConfig.reset();
    }

    /**
     * The group never assigns a default, so this is 0 until setBaudrate is called; no reset
     * changes it afterwards.
     */
    public int getBaudrate() {
        LogUtil.log(Log.DEBUG, LOG_ENABLED, TAG, "getBaudrate() baudRate=" + serialSettings.baudrate);
        return serialSettings.baudrate;
    }

    /**
     * Stored as given, with no check against any list of rates.
     */
    public void setBaudrate(int baudrate) {
        LogUtil.log(Log.DEBUG, LOG_ENABLED, TAG, "setBaudrate() baudrate=" + baudrate);
        serialSettings.baudrate = baudrate;
    }

    /**
     * 1 after a persistent reset or on a fresh object.
     */
    public int getGlobalBand() {
        LogUtil.log(Log.DEBUG, LOG_ENABLED, TAG, "getGlobalBand() band=" + serialSettings.globalBand);
        return serialSettings.globalBand;
    }

    /**
     * No range check; the value stays until the next persistent or full reset.
     */
    public void setGlobalBand(int band) {
        LogUtil.log(Log.DEBUG, LOG_ENABLED, TAG, "setGlobalBand() band=" + band);
        serialSettings.globalBand = band;
    }

    /**
     * Also 1 after a persistent reset; band and link profile are separate fields and are not
     * checked against each other.
     */
    public int getLinkProfile() {
        LogUtil.log(Log.DEBUG, LOG_ENABLED, TAG, "getLinkProfile() profile=" + serialSettings.linkProfile);
        return serialSettings.linkProfile;
    }

    public void setLinkProfile(int profile) {
        LogUtil.log(Log.DEBUG, LOG_ENABLED, TAG, "setLinkProfile() profile=" + profile);
        serialSettings.linkProfile = profile;
    }

    /** RFID READER SETTINGS *******************************************************************************************/

    public int getAccessRetryInterval() {
        // 100 after reset; no unit conversion takes place here.
        LogUtil.log(Log.DEBUG, LOG_ENABLED, TAG, "getAccessRetryInterval() interval=" + readerConfig.accessRetryInterval);
        return readerConfig.accessRetryInterval;
    }

    /**
     * Any int is accepted, including zero or negative values.
     */
    public void setAccessRetryInterval(int interval) {
        LogUtil.log(Log.DEBUG, LOG_ENABLED, TAG, "setAccessRetryInterval() interval=" + interval);
        readerConfig.accessRetryInterval = interval;
    }

    /**
     * 3000 after reset, set independently of the retry interval.
     */
    public int getAccessTimeout() {
        LogUtil.log(Log.DEBUG, LOG_ENABLED, TAG, "getAccessTimeout() timeout=" + readerConfig.accessTimeout);
        return readerConfig.accessTimeout;
    }

    /**
     * No relation to the retry interval is enforced, so the timeout may be set below it.
     */
    public void setAccessTimeout(int timeout) {
        LogUtil.log(Log.DEBUG, LOG_ENABLED, TAG, "setAccessTimeout() timeout=" + timeout);
        readerConfig.accessTimeout = timeout;
    }

    public String getAccessPassword() {
        // Only the call is logged, never the password text, unlike most getters here, which log
        // their value.
        LogUtil.log(Log.DEBUG, LOG_ENABLED, TAG, "getAccessPassword()");
        return readerConfig.accessPassword;
    }

    /**
     * The string reference is stored as given; a null passed here comes back as null from
     * getAccessPassword until the next non-persistent reset.
     */
    public void setAccessPassword(String password) {
        LogUtil.log(Log.DEBUG, LOG_ENABLED, TAG, "setAccessPassword()");
        readerConfig.accessPassword = password;
    }

    public String getKillPassword() {
        // Kill and access passwords are separate fields that reset to the same class default; the
        // log text here repeats the access-password wording.
        LogUtil.log(Log.DEBUG, LOG_ENABLED, TAG, "getAccessPassword()");
        return readerConfig.killPassword;
    }

    public void setKillPassword(String password) {
        LogUtil.log(Log.DEBUG, LOG_ENABLED, TAG, "setAccessPassword()");
        readerConfig.killPassword = password;
    }

    public int getInventoryRssiReportState() {
        // 1 after reset, while the phase, FastID and channel report states reset to 0.
        LogUtil.log(Log.DEBUG, LOG_ENABLED, TAG, "getInventoryRssiReportState() state=" + readerConfig.rssiReportState);
        return readerConfig.rssiReportState;
    }

    /**
     * Stored as an int, not a boolean, so values other than 0 and 1 are kept unchanged.
     */
    public void setInventoryRssiReportState(int state) {
        LogUtil.log(Log.DEBUG, LOG_ENABLED, TAG, "setInventoryRssiReportState() state=" + state);
        readerConfig.rssiReportState = state;
    }

    public int getInventoryPhaseReportState() {
        // 0 after reset.
        LogUtil.log(Log.DEBUG, LOG_ENABLED, TAG, "getInventoryPhaseReportState(): state=" + readerConfig.phaseReportState);
        return readerConfig.phaseReportState;
    }

    public void setInventoryPhaseReportState(int state) {
        LogUtil.log(Log.DEBUG, LOG_ENABLED, TAG, "setInventoryPhaseReportState() state=" + state);
        readerConfig.phaseReportState = state;
    }

    public int getInventoryFastIdReportState() {
        // 0 after reset.
        LogUtil.log(Log.DEBUG, LOG_ENABLED, TAG, "getInventoryFastIdReportState() state=" + readerConfig.fastIdReportState);
        return readerConfig.fastIdReportState;
    }

    public void setInventoryFastIdReportState(int state) {
        LogUtil.log(Log.DEBUG, LOG_ENABLED, TAG, "setInventoryFastIdReportState() state=" + state);
        readerConfig.fastIdReportState = state;
    }

    public int getInventoryChannelReportState() {
        // 0 after reset.
        LogUtil.log(Log.DEBUG, LOG_ENABLED, TAG, "getInventoryChannelReportState() state=" + readerConfig.channelReportState);
        return readerConfig.channelReportState;
    }

    public void setInventoryChannelReportState(int state) {
        LogUtil.log(Log.DEBUG, LOG_ENABLED, TAG, "setInventoryChannelReportState() state=" + state);
        readerConfig.channelReportState = state;
    }

    public int getInventoryPcReportState() {
        // Resets to 1, like the RSSI report state.
        LogUtil.log(Log.DEBUG, LOG_ENABLED, TAG, "getInventoryPcReportState() state=" + readerConfig.pcReportState);
        return readerConfig.pcReportState;
    }

    public void setInventoryPcReportState(int state) {
        LogUtil.log(Log.DEBUG, LOG_ENABLED, TAG, "setInventoryPcReportState() state=" + state);
        readerConfig.pcReportState = state;
    }

    public int getInventoryEpcFilterState() {
        // 0 after reset.
        LogUtil.log(Log.DEBUG, LOG_ENABLED, TAG, "getInventoryEpcFilterState() state=" + readerConfig.epcFilterState);
        return readerConfig.epcFilterState;
    }

    public void setInventoryEpcFilterState(int state) {
        LogUtil.log(Log.DEBUG, LOG_ENABLED, TAG, "setInventoryEpcFilterState() state=" + state);
        readerConfig.epcFilterState = state;
    }

    public int getInventoryMode() {
        // Resets to 1.
        LogUtil.log(Log.DEBUG, LOG_ENABLED, TAG, "getInventoryMode() mode=" + readerConfig.inventoryMode);
        return readerConfig.inventoryMode;
    }

    public void setInventoryMode(int mode) {
        LogUtil.log(Log.DEBUG, LOG_ENABLED, TAG, "setInventoryMode() mode=" + mode);
        readerConfig.inventoryMode = mode;
    }

    public int getInventoryAntennaPortReportState() {
        // 0 after reset.
        LogUtil.log(Log.DEBUG, LOG_ENABLED, TAG, "getInventoryAntennaPortReportState() state=" + readerConfig.antennaPortReportState);
        return readerConfig.antennaPortReportState;
    }

    public void setInventoryAntennaPortReportState(int state) {
        LogUtil.log(Log.DEBUG, LOG_ENABLED, TAG, "setInventoryAntennaPortReportState() state=" + state);
        readerConfig.antennaPortReportState = state;
    }

    public int getSession() {
        // 0 after reset; independent of the session target below.
        LogUtil.log(Log.DEBUG, LOG_ENABLED, TAG, "getSession() session="+ readerConfig.session);
        return readerConfig.session;
    }

    public void setSession(int session) {
        LogUtil.log(Log.DEBUG, LOG_ENABLED, TAG, "setSession() session="+ session);
        readerConfig.session = session;
    }

    public int getInventorySelectionTarget() {
        // Selection and session targets both reset to 0 and are stored separately.
        LogUtil.log(Log.DEBUG, LOG_ENABLED, TAG, "getInventorySelectionTarget() target="+ readerConfig.selectionTarget);
        return readerConfig.selectionTarget;
    }

    public void setInventorySelectionTarget(int target) {
        LogUtil.log(Log.DEBUG, LOG_ENABLED, TAG, "setInventorySelectionTarget() target="+ target);
        readerConfig.selectionTarget = target;
    }

    public int getInventorySessionTarget() {
        LogUtil.log(Log.DEBUG, LOG_ENABLED, TAG, "getInventorySessionTarget() target="+ readerConfig.sessionTarget);
        return readerConfig.sessionTarget;
    }

    public void setInventorySessionTarget(int target) {
        LogUtil.log(Log.DEBUG, LOG_ENABLED, TAG, "setInventorySessionTarget() target="+ target);
        readerConfig.sessionTarget = target;
    }

    public int getPowerLevel() {
        // 300 after reset. The value is not checked against any hardware limit here.
        LogUtil.log(Log.DEBUG, LOG_ENABLED, TAG,  "getPowerLevel() level=" + rfSettings.powerLevel);
        return rfSettings.powerLevel;
    }

    public void setPowerLevel(int level) {
        LogUtil.log(Log.DEBUG, LOG_ENABLED, TAG,  "setPowerLevel() level=" + level);
        rfSettings.powerLevel = level;
    }

    public int getStartQValue() {
        // After reset the Q values are start 4, min 0 and max 15.
        LogUtil.log(Log.DEBUG, LOG_ENABLED, TAG,  "getStartQValue() value=" + rfSettings.startQValue);
        return rfSettings.startQValue;
    }

    /**
     * Each Q setter writes one field only. Nothing here keeps start between min and max:
     * setMinQValue(5) right after a reset leaves start at 4.
     */
    public void setStartQValue(int value) {
        LogUtil.log(Log.DEBUG, LOG_ENABLED, TAG,  "setStartQValue() value=" + value);
        rfSettings.startQValue = value;
    }

    public int getMinQValue() {
        LogUtil.log(Log.DEBUG, LOG_ENABLED, TAG,  "getMinQValue() value=" + rfSettings.minQValue);
        return rfSettings.minQValue;
    }

    public void setMinQValue(int value) {
        LogUtil.log(Log.DEBUG, LOG_ENABLED, TAG,  "setMinQValue() value=" + value);
        rfSettings.minQValue = value;
    }

    public int getMaxQValue() {
        LogUtil.log(Log.DEBUG, LOG_ENABLED, TAG,  "getMaxQValue() value=" + rfSettings.maxQValue);
        return rfSettings.maxQValue;
    }

    public void setMaxQValue(int value) {
        LogUtil.log(Log.DEBUG, LOG_ENABLED, TAG,  "setMaxQValue() value=" + value);
        rfSettings.maxQValue = value;
    }

    public boolean getHoppingState() {
        // True after reset; it is the only flag in the RF group that resets to true.
        LogUtil.log(Log.DEBUG, LOG_ENABLED, TAG,  "getHoppingState() state=" + rfSettings.hoppingState);
        return rfSettings.hoppingState;
    }

    public void setHoppingState(boolean state) {
        LogUtil.log(Log.DEBUG, LOG_ENABLED, TAG,  "setHoppingState(): state=" + state);
        rfSettings.hoppingState = state;
    }

    public int getChannelNumber() {
        // Resets to 3 even though maxChannel resets to 0, so the two are not kept consistent here.
        LogUtil.log(Log.DEBUG, LOG_ENABLED, TAG,  "getChannelNumber() number=" + rfSettings.channelNumber);
        return rfSettings.channelNumber;
    }

    public void setChannelNumber(int number) {
        LogUtil.log(Log.DEBUG, LOG_ENABLED, TAG,  "setChannelNumber() number=" + number);
        rfSettings.channelNumber = number;
    }

    public int getMaxChannel() {
        // 0 after reset, like the start frequency, channel spacing and PLL divide ratio.
        LogUtil.log(Log.DEBUG, LOG_ENABLED, TAG,  "getMaxChannel() channel=" + rfSettings.maxChannel);
        return rfSettings.maxChannel;
    }

    public void setMaxChannel(int channel) {
        LogUtil.log(Log.DEBUG, LOG_ENABLED, TAG,  "setMaxChannel() channel=" + channel);
        rfSettings.maxChannel = channel;
    }

    public int getStartFreq() {
        // Stored as a plain int; the unit depends on the caller.
        LogUtil.log(Log.DEBUG, LOG_ENABLED, TAG,  "getStartFreq() frequency=" + rfSettings.startFreq);
        return rfSettings.startFreq;
    }

    public void setStartFreq(int frequency) {
        LogUtil.log(Log.DEBUG, LOG_ENABLED, TAG,  "setStartFreq() frequency=" + frequency);
        rfSettings.startFreq = frequency;
    }

    public int getChannelSpacing() {
        LogUtil.log(Log.DEBUG, LOG_ENABLED, TAG,  "getChannelSpacing() spacing=" + rfSettings.channelSpacing);
        return rfSettings.channelSpacing;
    }

    public void setChannelSpacing(int spacing) {
        LogUtil.log(Log.DEBUG, LOG_ENABLED, TAG,  "setChannelSpacing() spacing=" + spacing);
        rfSettings.channelSpacing = spacing;
    }

    public int getPllDivideRatio() {
        // 0 after reset.
        LogUtil.log(Log.DEBUG, LOG_ENABLED, TAG,  "getPllDivideRatio() ratio=" + rfSettings.pllDivideRatio);
        return rfSettings.pllDivideRatio;
    }

    public void setPllDivideRatio(int ratio) {
        LogUtil.log(Log.DEBUG, LOG_ENABLED, TAG,  "setPllDivideRatio() ratio=" + ratio);
        rfSettings.pllDivideRatio = ratio;
    }

    public int getChannelArrayValue(int channel) {
        // The index must be 0..49; anything else throws ArrayIndexOutOfBoundsException while the
        // log message is being built, before the return is reached.
        LogUtil.log(Log.DEBUG, LOG_ENABLED, TAG,  "getChannelArrayValue() channel[" + channel + "]=" + rfSettings.channelArray[channel]);
        return rfSettings.channelArray[channel];
    }

    public void setChannelArrayValue(int channel, int value) {
        // Same 0..49 bound. The value survives every reset, because the RF reset does not touch
        // channelArray.
        LogUtil.log(Log.DEBUG, LOG_ENABLED, TAG,  "setChannelArrayValue() channel[" + channel + "]=" + value);
        rfSettings.channelArray[channel] = value;
    }

    public void clearChannelArray() {
        LogUtil.log(Log.DEBUG, LOG_ENABLED, TAG,  "clearChannelArray()");
        // Zeroes all 50 entries whatever maxChannel or channelNumber say; this is the only path
        // that clears the array.
        for (int channel = 0; channel < ReaderSettings.RfSettings.MAX_CHANNEL_ARRAY_SIZE; channel++) {
            rfSettings.channelArray[channel] = 0;
        }
    }

    public int getToggle() {
        // 1 after reset.
        LogUtil.log(Log.DEBUG, LOG_ENABLED, TAG,  "getToggle() toggle=" + rfSettings.toggle);
        return rfSettings.toggle;
    }

    public void setToggle(int toggle) {
        LogUtil.log(Log.DEBUG, LOG_ENABLED, TAG,  "setToggle() toggle=" + toggle);
        rfSettings.toggle = toggle;
    }

    public int getDwellTime() {
        // 200 after reset.
        LogUtil.log(Log.DEBUG, LOG_ENABLED, TAG,  "getDwellTime() dwell=" + rfSettings.dwellTime);
        return rfSettings.dwellTime;
    }

    public void setDwellTime(int dwell) {
        LogUtil.log(Log.DEBUG, LOG_ENABLED, TAG,  "setDwellTime() dwell=" + dwell);
        rfSettings.dwellTime = dwell;
    }

    public int getMaxAntenna() {
        // A constant with no setter, so setNumberOfAntennaPorts has no effect on it.
        LogUtil.log(Log.DEBUG, LOG_ENABLED, TAG,  "getMaxAntenna() " + MAX_ANTENNA_COUNT);
        return MAX_ANTENNA_COUNT;
    }

    public int getAntennaSwitch() {
        // The same constant each call; nothing in this class changes it.
        LogUtil.log(Log.DEBUG, LOG_ENABLED, TAG,  "getAntennaSwitch() " + ANTENNA_SWITCH_ALL);
        return ANTENNA_SWITCH_ALL;
    }

    public boolean getSelectionMaskState() {
        // False after reset, as are the four authentication-related flags below.
        LogUtil.log(Log.DEBUG, LOG_ENABLED, TAG,  "getSelectionMaskState() state=" + rfSettings.selectionMaskState);
        return rfSettings.selectionMaskState;
    }

    public void setSelectionMaskState(boolean state) {
        LogUtil.log(Log.DEBUG, LOG_ENABLED, TAG,  "setSelectionMaskState() state=" + state);
        rfSettings.selectionMaskState = state;
    }

    public int getImpinjExtensions() {
        // 0 after reset. The setter's log text uses the crypto suite wording.
        LogUtil.log(Log.DEBUG, LOG_ENABLED, TAG,  "getImpinjExtensions() extensions=" + rfSettings.impinjExtensions);
        return rfSettings.impinjExtensions;
    }

    public void setImpinjExtensions(int extensions) {
        LogUtil.log(Log.DEBUG, LOG_ENABLED, TAG,  "setCryptoSuiteIndex() extensions=" + extensions);
        rfSettings.impinjExtensions = extensions;
    }

    public int getCryptoSuiteIndex() {
        // 0 after reset, stored independently of the extensions value.
        LogUtil.log(Log.DEBUG, LOG_ENABLED, TAG,  "getCryptoSuiteIndex() csi=" + rfSettings.cryptoSuiteIndex);
        return rfSettings.cryptoSuiteIndex;
    }

    public void setCryptoSuiteIndex(int csi) {
        LogUtil.log(Log.DEBUG, LOG_ENABLED, TAG,  "setCryptoSuiteIndex() csi=" + csi);
        rfSettings.cryptoSuiteIndex = csi;
    }

    public boolean getPriorChallengeState() {
        // False after reset.
        LogUtil.log(Log.DEBUG, LOG_ENABLED, TAG,  "getPriorChallengeState() state=" + rfSettings.priorChallengeState);
        return rfSettings.priorChallengeState;
    }

    public void setPriorChallengeState(boolean state) {
        LogUtil.log(Log.DEBUG, LOG_ENABLED, TAG,  "setPriorChallengeState() state=" + state);
        rfSettings.priorChallengeState = state;
    }

    public boolean getPriorAuthenticationState() {
        // False after reset.
        LogUtil.log(Log.DEBUG, LOG_ENABLED, TAG,  "getPriorAuthenticationState() state=" + rfSettings.priorAuthenticationState);
        return rfSettings.priorAuthenticationState;
    }

    public void setPriorAuthenticationState(boolean state) {
        LogUtil.log(Log.DEBUG, LOG_ENABLED, TAG,  "setPriorAuthenticationState() state=" + state);
        rfSettings.priorAuthenticationState = state;
    }

    public boolean getChallengeImmediateState() {
        // False after reset.
        LogUtil.log(Log.DEBUG, LOG_ENABLED, TAG,  "getChallengeImmediateState() state=" + rfSettings.challengeImmediateState);
        return rfSettings.challengeImmediateState;
    }

    public void setChallengeImmediateState(boolean state) {
        LogUtil.log(Log.DEBUG, LOG_ENABLED, TAG,  "setChallengeImmediateState() state=" + state);
        rfSettings.challengeImmediateState = state;
    }

    public boolean getAuthenticationIntermediateState() {
        // False after reset.
        LogUtil.log(Log.DEBUG, LOG_ENABLED, TAG,  "getAuthenticationIntermediateState() state=" + rfSettings.authenticationIntermediateState);
        return rfSettings.authenticationIntermediateState;
    }

    public void setAuthenticationIntermediateState(boolean state) {
        LogUtil.log(Log.DEBUG, LOG_ENABLED, TAG,  "setAuthenticationIntermediateState() state=" + state);
        rfSettings.authenticationIntermediateState = state;
    }

    public EpcMatch getEpcMatch() {
        // The log line calls toString on the stored match, so a null stored through setEpcMatch
        // makes this getter throw NullPointerException. Reset puts a new EpcMatch in place, so a
        // reference taken before a reset is no longer the stored one afterwards.
        LogUtil.log(Log.DEBUG, LOG_ENABLED, TAG,  "getEpcMatch() epcMatch=" + rfSettings.epcMatch.toString());
        return rfSettings.epcMatch;
    }

    public void setEpcMatch(EpcMatch epcMatch) {
        // The given reference itself is stored, so later changes made through the caller's
        // reference are seen by getEpcMatch.
        LogUtil.log(Log.DEBUG, LOG_ENABLED, TAG,  "setEpcMatch() epcMatch=" + epcMatch);
        rfSettings.epcMatch = epcMatch;
    }

    public ChannelInfo[] getChannelInfos() {
        // Returns the field itself, not a copy, and it is null after reset. This accessor and the
        // lock and secure accessors below do not log.
        return readerConfig.channelInfos;
    }

    public void setChannelInfos(ChannelInfo[] channelInfos) {
        // Stores the caller's array reference; null is accepted and is also the reset value.
        readerConfig.channelInfos = channelInfos;
    }

    public boolean isLockEnabled() {
        // False after reset.
        return readerConfig.lockEnabled;
    }

    public void setLockEnabled(boolean enabled) {
        readerConfig.lockEnabled = enabled;
    }

    public boolean isSecureEnabled() {
        // False after reset and set separately from the lock flag.
        return readerConfig.secureEnabled;
    }

    public void setSecureEnabled(boolean enabled) {
        readerConfig.secureEnabled = enabled;
    }

    public String getEncryptionKey(int index) {
        // HashMap lookup with the index boxed to Integer; an index never set, or dropped by a
        // reset, gives null. The log records only the index, never the key text.
        String key = readerConfig.encryptionKeys.get(index);
        LogUtil.log(Log.DEBUG, LOG_ENABLED, TAG, "getEncryptionKey() index=" + index);
        return key;
    }

    public void setEncryptionKey(int index, String key) {
        LogUtil.log(Log.DEBUG, LOG_ENABLED, TAG, "setEncryptionKey() index=" + index);
        // put replaces any key already stored under this index; a null key string is accepted and
        // then reads back as null.
        readerConfig.encryptionKeys.put(index, key);
    }

    public String getProductName() {
        // Empty string, not null, after reset, as are the manufacturer name and serial number.
        LogUtil.log(Log.DEBUG, LOG_ENABLED, TAG, "getProductName() product=" + readerConfig.productName);
        return readerConfig.productName;
    }

    public void setProductName(String productName) {
        // Stored as given, so null is possible here even though reset uses an empty string.
        LogUtil.log(Log.DEBUG, LOG_ENABLED, TAG, "setProductName() name=" + productName);
        readerConfig.productName = productName;
    }

    public String getManufacturerName() {
        LogUtil.log(Log.DEBUG, LOG_ENABLED, TAG, "getManufacturerName() manufacturer=" + readerConfig.manufacturerName);
        return readerConfig.manufacturerName;
    }

    public void setManufacturerName(String manufacturerName) {
        LogUtil.log(Log.DEBUG, LOG_ENABLED, TAG, "setManufacturerName() manufacturer=" + manufacturerName);
        readerConfig.manufacturerName = manufacturerName;
    }

    public String getProductSn() {
        // Empty after reset.
        LogUtil.log(Log.DEBUG, LOG_ENABLED, TAG, "getProductSn() sn=" + readerConfig.productSn);
        return readerConfig.productSn;
    }

    public void setProductSn(String productSn) {
        LogUtil.log(Log.DEBUG, LOG_ENABLED, TAG, "setProductSn() sn=" + productSn);
        readerConfig.productSn = productSn;
    }

    public long getMacVersion() {
        // Held as a long and 0 after reset.
        LogUtil.log(Log.DEBUG, LOG_ENABLED, TAG, "getMacVersion() version=" + readerConfig.macVersion);
        return readerConfig.macVersion;
    }

    public void setMacVersion(long version) {
        LogUtil.log(Log.DEBUG, LOG_ENABLED, TAG, "setMacVersion() version=" + version);
        readerConfig.macVersion = version;
    }

    public int getRfPowerMeasurementFrequency() {
        // Reset assigns this literal directly rather than through a named default constant.
        LogUtil.log(Log.DEBUG, LOG_ENABLED, TAG, "getRfPowerMeasurementFrequency() frequency=" + readerConfig.rfPowerMeasurementFrequency);
        return readerConfig.rfPowerMeasurementFrequency;
    }

    public void setRfPowerMeasurementFrequency(int frequency) {
        LogUtil.log(Log.DEBUG, LOG_ENABLED, TAG, "setRfPowerMeasurementFrequency() frequency=" + frequency);
        readerConfig.rfPowerMeasurementFrequency = frequency;
    }

    public int getRfPowerMeasurementOutputPower() {
        // 10 after reset, assigned as a literal.
        LogUtil.log(Log.DEBUG, LOG_ENABLED, TAG, "getRfPowerMeasurementOutputPower() power=" + readerConfig.rfPowerMeasurementOutputPower);
        return readerConfig.rfPowerMeasurementOutputPower;
    }

    public void setRfPowerMeasurementOutputPower(int power) {
        LogUtil.log(Log.DEBUG, LOG_ENABLED, TAG, "setRfPowerMeasurementOutputPower() power=" + power);
        readerConfig.rfPowerMeasurementOutputPower = power;
    }

    public boolean getPowerOnAntennaDetectionEnabledState(){
        // False after reset.
        LogUtil.log(Log.DEBUG, LOG_ENABLED, TAG,"getPowerOnAntennaDetectionEnabledState() enabled=" + readerConfig.powerOnAntennaDetectionEnabled);
        return readerConfig.powerOnAntennaDetectionEnabled;
    }

    public void setPowerOnAntennaDetectionEnabledState(boolean enabled){
        LogUtil.log(Log.DEBUG, LOG_ENABLED, TAG,"setPowerOnAntennaDetectionEnabledState() enabled=" + enabled);
        readerConfig.powerOnAntennaDetectionEnabled = enabled;
    }

    /**
     * A settable value, 1 after reset. It is kept apart from getMaxAntenna, which always returns
     * 1.
     */
    public int getNumberOfAntennaPorts() {
        // Logged and returned as stored; no check ties it to getMaxAntenna.
        LogUtil.log(Log.DEBUG, LOG_ENABLED, TAG, "getNumberOfAntennaPorts() numberOfAntennaPorts=" + readerConfig.numberOfAntennaPorts);
        return readerConfig.numberOfAntennaPorts;
    }

    public void setNumberOfAntennaPorts(int numberOfAntennaPorts){
        LogUtil.log(Log.DEBUG, LOG_ENABLED, TAG, "setNumberOfAntennaPorts() numberOfAntennaPorts=" + numberOfAntennaPorts);
        readerConfig.numberOfAntennaPorts = numberOfAntennaPorts;
    }

    /**
     * The reader chip type. Only type 1 accepts the DRM setting; nothing changes it, so it stays 1.
     */
    public int getChipType() {
        // There is no setter, so only ReaderConfig.reset assigns it.
        LogUtil.log(Log.DEBUG, LOG_ENABLED, TAG, "getChipType() chipType=" + readerConfig.chipType);
        return readerConfig.chipType;
    }

    public int getContinuousMode() {
        // 0 after reset.
        LogUtil.log(Log.DEBUG, LOG_ENABLED, TAG, "getContinuousMode() mode=" + readerConfig.continuousMode);
        return readerConfig.continuousMode;
    }

    public void setContinuousMode(int mode) {
        LogUtil.log(Log.DEBUG, LOG_ENABLED, TAG, "setContinuousMode() mode=" + mode);
        readerConfig.continuousMode = mode;
    }

    public void setRefreshTagMemory(int refresh) {
        // Write-only through this class: there is no getter for it here, and reset puts it back to
        // 0.
        LogUtil.log(Log.DEBUG, LOG_ENABLED, TAG, "setRefreshTagMemory() refresh=" + refresh);
        readerConfig.refreshTagMemory = refresh;
    }

    public int getQAlgorithm() {
        // 0 after reset; the setter stores whatever register value the caller passes.
        LogUtil.log(Log.DEBUG, LOG_ENABLED, TAG, "getQAlgorithm() value=" + readerConfig.qAlgorithm);
        return readerConfig.qAlgorithm;
    }

    public void setQAlgorithm(int value) {
        LogUtil.log(Log.DEBUG, LOG_ENABLED, TAG, "setQAlgorithm() value=" + value);
        readerConfig.qAlgorithm = value;
    }


    /**
     * Serial group; its fields are private but reachable from Settings because the class is nested
     * in it.
     */
    public static class SerialSettings {
        /**
         * Band and link profile are the only serial fields with defaults.
         */
        private static final int DEFAULT_GLOBAL_BAND = 1;
        private static final int DEFAULT_LINK_PROFILE = 1;

        /**
         * Left out of reset(), so it starts at the Java default of 0 and afterwards changes only
         * through setBaudrate.
         */
        private int baudrate;
        private int globalBand;
        private int linkProfile;

        public SerialSettings() {
            reset();
        }

        /**
         * Restores band and link profile only; baudrate keeps its value.
         */
        public void reset() {
            globalBand = DEFAULT_GLOBAL_BAND;
            linkProfile = DEFAULT_LINK_PROFILE;
        }
    }

    /**
     * Holds no state of its own; it only groups the RF and reader-config classes.
     */
    public static class ReaderSettings {
        /**
         * RF group; its reset is what resetNonPersistentDefaults and resetToDefaults call for
         * these values.
         */
        public static class RfSettings {
            private static final int DEFAULT_POWER_LEVEL = 300;
            private static final int DEFAULT_DWELL_TIME = 200;
            private static final int DEFAULT_START_Q_VALUE = 4;
            private static final int DEFAULT_MIN_Q_VALUE = 0;
            private static final int DEFAULT_MAX_Q_VALUE = 15;
            private static final int DEFAULT_TOGGLE = 1;
            private static final int DEFAULT_CHANNEL_NUMBER = 3;

            /**
             * Bounds channel indices to 0..49 for the array accessors and clearChannelArray.
             */
            protected static final int MAX_CHANNEL_ARRAY_SIZE = 50;

            /**
             * Reset assigns every field from here through pllDivideRatio.
             */
            private int powerLevel;
            private int dwellTime;
            private int startQValue;
            private int minQValue;
            private int maxQValue;
            private int toggle;
            private int channelNumber;
            private int maxChannel;
            private int startFreq;
            private int channelSpacing;
            private int pllDivideRatio;
            /**
             * Allocated once and never touched by reset(), so channel values survive every reset;
             * only clearChannelArray zeroes them.
             */
            private final int[] channelArray = new int[MAX_CHANNEL_ARRAY_SIZE];
            /**
             * Reset assigns all six flags.
             */
            private boolean hoppingState;
            private boolean selectionMaskState;
            private boolean priorChallengeState;
            private boolean priorAuthenticationState;
            private boolean challengeImmediateState;
            private boolean authenticationIntermediateState;
            private int cryptoSuiteIndex;
            private int impinjExtensions;
            /**
             * Replaced by a new instance on each reset instead of being cleared in place.
             */
            private EpcMatch epcMatch;

            public RfSettings() {
                reset();
            }

            public void reset() {
                // A new EpcMatch is created so that no filter set before the reset carries over.
                epcMatch = new EpcMatch();

                powerLevel = DEFAULT_POWER_LEVEL;
                dwellTime = DEFAULT_DWELL_TIME;
                startQValue = DEFAULT_START_Q_VALUE;
                minQValue = DEFAULT_MIN_Q_VALUE;
                maxQValue = DEFAULT_MAX_Q_VALUE;
                toggle = DEFAULT_TOGGLE;

                // The channel number resets to 3 while the channel-plan fields below reset to 0.
                channelNumber = DEFAULT_CHANNEL_NUMBER;
                maxChannel = 0;
                startFreq = 0;
                channelSpacing = 0;
                pllDivideRatio = 0;

                // Both reset to 0 together with the other authentication-related settings.
                cryptoSuiteIndex = 0;
                impinjExtensions = 0;

                // Hopping is on and all other flags are off after reset.
                hoppingState = true;
                selectionMaskState = false;
                priorChallengeState = false;
                priorAuthenticationState = false;
                challengeImmediateState = false;
                authenticationIntermediateState = false;
            }
        }

        /**
         * Reader group; reset clears the encryption-key map and sets channelInfos to null along
         * with the scalar defaults.
         */
        public static class ReaderConfig {
            /**
             * Shared default for both access and kill passwords.
             */
            private static final String DEFAULT_PASSWORD = "00000000";

            private static final int DEFAULT_ACCESS_RETRY_INTERVAL = 100;
            private static final int DEFAULT_ACCESS_TIMEOUT = 3000;
            private static final int DEFAULT_SELECTION_TARGET = 0;
            private static final int DEFAULT_SESSION_TARGET = 0;
            private static final int DEFAULT_RSSI_REPORT_STATE = 1;
            private static final int DEFAULT_PHASE_REPORT_STATE = 0;
            private static final int DEFAULT_FAST_ID_REPORT_STATE = 0;
            private static final int DEFAULT_CHANNEL_REPORT_STATE = 0;
            /**
             * Written in hex but used as a plain int; the inventory mode default is written the
             * same way.
             */
            private static final int DEFAULT_PC_REPORT_STATE = 0x01;
            private static final int DEFAULT_EPC_FILTER_STATE = 0;
            private static final int DEFAULT_INVENTORY_MODE = 0x01;
            private static final int DEFAULT_ANTENNA_PORT_REPORT_STATE = 0;
            private static final int DEFAULT_SESSION = 0;

            /**
             * Only the reset values are known here; no units or ranges are enforced for these
             * fields.
             */
            private int accessRetryInterval;
            private int accessTimeout;
            private String accessPassword;
            private String killPassword;
            private int selectionTarget;
            private int sessionTarget;
            private int rssiReportState;
            private int phaseReportState;
            private int fastIdReportState;
            private int channelReportState;
            private int pcReportState;
            private int epcFilterState;
            private int inventoryMode;
            private int antennaPortReportState;
            private int session;
            private int rfPowerMeasurementFrequency;
            private int rfPowerMeasurementOutputPower;
            private int numberOfAntennaPorts;
            /**
             * Has a getter but no setter.
             */
            private int chipType;
            private int continuousMode;
            private int refreshTagMemory;
            private int qAlgorithm;

            private boolean lockEnabled;
            private boolean secureEnabled;
            private boolean powerOnAntennaDetectionEnabled;
            /**
             * May be null; reset sets it to null and no default array is created.
             */
            private ChannelInfo[] channelInfos;
            /**
             * Final map, cleared in place by reset(). Every key set through setEncryptionKey is
             * dropped by resetToDefaults and resetNonPersistentDefaults.
             */
            private final HashMap<Integer, String> encryptionKeys = new HashMap<>();

            /**
             * The three strings reset to empty, not null.
             */
            private String productName;
            private String manufacturerName;
            private String productSn;
            /**
             * Long, unlike the int fields around it.
             */
            private long macVersion;

            public ReaderConfig() {
                reset();
            }

            public void reset() {
                // Assigns every field from its constant or literal default; the field order here
                // has no effect on the result.
                accessRetryInterval = DEFAULT_ACCESS_RETRY_INTERVAL;
                accessTimeout = DEFAULT_ACCESS_TIMEOUT;
                accessPassword = DEFAULT_PASSWORD;
                killPassword = DEFAULT_PASSWORD;

                selectionTarget = DEFAULT_SELECTION_TARGET;
                sessionTarget = DEFAULT_SESSION_TARGET;

                rssiReportState = DEFAULT_RSSI_REPORT_STATE;
                phaseReportState = DEFAULT_PHASE_REPORT_STATE;
                fastIdReportState = DEFAULT_FAST_ID_REPORT_STATE;
                channelReportState = DEFAULT_CHANNEL_REPORT_STATE;
                pcReportState = DEFAULT_PC_REPORT_STATE;
                epcFilterState = DEFAULT_EPC_FILTER_STATE;
                inventoryMode = DEFAULT_INVENTORY_MODE;
                antennaPortReportState = DEFAULT_ANTENNA_PORT_REPORT_STATE;

                session = DEFAULT_SESSION;

                // Dropped instead of emptied, so callers of getChannelInfos must handle null after
                // any non-persistent reset.
                channelInfos = null;

                lockEnabled = false;
                secureEnabled = false;
                // Cleared in place; the final map keeps its identity while all entries go.
                encryptionKeys.clear();

                // Reset to empty strings so that callers reading these see text rather than null.
                productName = "";
                manufacturerName = "";
                productSn = "";
                macVersion = 0;

                // Plain literals: measurement frequency 91525 and output power 10.
                rfPowerMeasurementFrequency = 91525;
                rfPowerMeasurementOutputPower = 10;
                powerOnAntennaDetectionEnabled = false;

                // Matches the value getMaxAntenna returns, but only until setNumberOfAntennaPorts
                // changes it.
                numberOfAntennaPorts = 1;

                // Assigned only here, since no setter exists.
                chipType = 1;
                // Inventory starts in single mode without refreshing tag memory. The Q algorithm
                // holds the last register value read, 0 until then.
                continuousMode = 0;
                refreshTagMemory = 0;
                qAlgorithm = 0;
            }
        }
    }
}
