/*
 * Keeps the reader configuration in memory as three groups of fields: BasicParams,
 * Parameters.RfParams and Parameters.AccessParams, each with its own defaults and resetDefaults
 * method. Settings owns one instance of each group and exposes every field through getter and
 * setter pairs that read or write the group field directly, with no range checks or copying.
 * setDefault resets all three groups. setPersistentDefault resets only BasicParams, and
 * setNonPersistentDefault only the RF and access groups, so a caller can restore one part and keep
 * the other. The channel array, the extended flag and the baud rate are left unchanged by every
 * reset.
 */
package com.jaldetor.lib.rfid.config;

import com.jaldetor.lib.rfid.type.ChannelInfo;
import com.jaldetor.lib.rfid.vendor.chip.impinj.EpcMatch;
import com.jaldetor.lib.util.LogUtil;

public class Settings {
    private static final String LOG_TAG = "Settings";
    private static final boolean DEBUG = false;

    /**
     * Fixed values returned unchanged by getMaxAntenna and getAntennaSwitch; no setter exists, so
     * changing them means editing these constants.
     */
    private static final int MAX_ANTENNA = 1;
    private static final int ANTENNA_SWITCH = 0xFF;

    protected static final int INVALID_VALUE = -1;

    /**
     * Only groups the RF and access blocks and has no fields of its own; Settings reads and writes
     * their private fields directly, which Java permits because all these classes are nested
     * inside Settings.
     */
    public static class Parameters {
        public static class RfParams {
            /**
             * Defaults applied by RfParams.resetDefaults. The start Q of 4 lies inside the 0 to 15
             * min/max range, but once the setters are used nothing in Settings enforces minQ <=
             * startQ <= maxQ.
             */
            private static final int DEFAULT_POWER_LEVEL = 300;
            private static final int DEFAULT_DWELL_TIME = 200;
            private static final int DEFAULT_START_Q = 4;
            private static final int DEFAULT_MIN_Q = 0;
            private static final int DEFAULT_MAX_Q = 15;
            private static final int DEFAULT_TOGGLE = 1;
            private static final int DEFAULT_CHANNEL_NUMBER = 3;
            
            /**
             * Fixed length of channelArray: valid indexes for the channel array accessors are 0 to
             * 49, and clearChannelArray walks exactly this many slots.
             */
            protected static final int CHANNEL_ARRAY_SIZE = 50;

            private int powerLevel;
            private int dwellTime;
            private int startQValue;
            private int minQValue;
            private int maxQValue;
            private int toggle;
            private boolean hoppingEnabled;
            private int channelNumber;
            private int maxChannel;
            private int startFreq;
            private int channelSpacing;
            private int pllDivideRatio;
            /**
             * Allocated once in the constructor and never replaced; resetDefaults does not touch
             * it, so stored channel values survive setDefault until clearChannelArray runs.
             */
            private int[] channelArray;
            /**
             * Assigned only in the constructor, outside resetDefaults, so its value carries across
             * every reset.
             */
            private boolean extendedFlag;
            private boolean selectionMaskEnabled;
            private EpcMatch epcMatch;

            /**
             * The array and the extended flag are set up here instead of in resetDefaults, which
             * is why later resets leave them as they are.
             */
            public RfParams() {
                super();

                this.channelArray = new int[CHANNEL_ARRAY_SIZE];
                this.extendedFlag = false;
                
                resetDefaults();
            }

            /**
             * Restores every RF field except channelArray and extendedFlag; maxChannel, startFreq,
             * channelSpacing and pllDivideRatio go back to 0 and read as 0 until set.
             */
            public void resetDefaults() {
                powerLevel = DEFAULT_POWER_LEVEL;
                dwellTime = DEFAULT_DWELL_TIME;
                startQValue = DEFAULT_START_Q;
                minQValue = DEFAULT_MIN_Q;
                maxQValue = DEFAULT_MAX_Q;
                toggle = DEFAULT_TOGGLE;
                hoppingEnabled = true;
                channelNumber = DEFAULT_CHANNEL_NUMBER;
                maxChannel = 0;
                startFreq = 0;
                channelSpacing = 0;
                pllDivideRatio = 0;
                selectionMaskEnabled = false;
                // A fresh EpcMatch is made on each reset, so an object obtained earlier through
                // getEpcMatch no longer affects the settings once a reset has run.
                epcMatch = new EpcMatch();
            }
        }

        /**
         * Covers access, inventory-report and session options; every field here, including
         * channelInfos and both flags, is restored by resetDefaults.
         */
        public static class AccessParams {
            private static final int DEFAULT_RETRY_INTERVAL = 100;
            private static final int DEFAULT_TIMEOUT = 3000;
            /**
             * After a reset, both the access password and the kill password take this same string.
             */
            private static final String DEFAULT_PASSWORD = "00000000";
            private static final int DEFAULT_SELECTION_TARGET = 0;
            private static final int DEFAULT_SESSION_TARGET = 0;
            private static final int DEFAULT_RSSI_REPORT = 1;
            private static final int DEFAULT_PHASE_REPORT = 0;
            private static final int DEFAULT_FAST_ID_REPORT = 0;
            private static final int DEFAULT_CHANNEL_REPORT = 0;
            private static final int DEFAULT_EPC_FILTER_REPORT = 0;
            private static final int DEFAULT_SESSION = 0;
            private int retryInterval;
            private int timeout;
            private String accessPassword;
            private String killPassword;
            private int inventorySelectionTarget;
            private int inventorySessionTarget;
            private int inventoryRssiReportState;
            private int inventoryPhaseReportState;
            private int inventoryFastIdReportState;
            private int inventoryChannelReportState;
            private int inventoryEpcFilterState;
            private int session;
            /**
             * Null after each reset until setChannelInfos stores an array, so readers of
             * getChannelInfos must handle null.
             */
            private ChannelInfo[] channelInfos;
            private boolean reportEnabled;
            private boolean filterEnabled;

            public AccessParams() {
                super();
                
                resetDefaults();
            }

            public void resetDefaults() {
                retryInterval = DEFAULT_RETRY_INTERVAL;
                timeout = DEFAULT_TIMEOUT;
                accessPassword = DEFAULT_PASSWORD;
                killPassword = DEFAULT_PASSWORD;
                inventorySelectionTarget = DEFAULT_SELECTION_TARGET;
                inventorySessionTarget = DEFAULT_SESSION_TARGET;
                inventoryRssiReportState = DEFAULT_RSSI_REPORT;
                inventoryPhaseReportState = DEFAULT_PHASE_REPORT;
                inventoryFastIdReportState = DEFAULT_FAST_ID_REPORT;
                inventoryChannelReportState = DEFAULT_CHANNEL_REPORT;
                inventoryEpcFilterState = DEFAULT_EPC_FILTER_REPORT;
                session = DEFAULT_SESSION;
                channelInfos = null;
                reportEnabled = false;
                filterEnabled = false;
            }
        }
    }

    /**
     * Link-level options; setPersistentDefault restores these on their own.
     */
    public static class BasicParams {
        private static final int DEFAULT_GLOBAL_BAND = 1;
        private static final int DEFAULT_LINK_PROFILE = 1;

        /**
         * Not assigned by resetDefaults, so a new object starts with Java's default 0, and any
         * value set later survives both setDefault and setPersistentDefault.
         */
        private int baudRate;
        private int globalBand;
        private int linkProfile;

        public BasicParams() {
            super();

            resetDefaults();
        }

        public void resetDefaults() {
            globalBand = DEFAULT_GLOBAL_BAND;
            linkProfile = DEFAULT_LINK_PROFILE;
        }
    }

    private BasicParams basicParams;

    private Parameters.RfParams rfParams;
    /**
     * The three group objects are created once in the constructor and never replaced; resets
     * change their fields in place.
     */
    private Parameters.AccessParams accessParams;

    /**
     * Each group constructor already applies its own defaults, and setDefault then runs the same
     * resets again, so the end state is identical to a plain setDefault.
     */
    public Settings() {
        LogUtil.log(3, DEBUG, LOG_TAG, "Settings()");

        basicParams = new BasicParams();
        rfParams = new Parameters.RfParams();
        accessParams = new Parameters.AccessParams();

        setDefault();
    }

    /**
     * Same effect as calling setPersistentDefault and then setNonPersistentDefault.
     */
    public void setDefault() {
        LogUtil.log(3, DEBUG, LOG_TAG, "setDefault()");

        basicParams.resetDefaults();

        rfParams.resetDefaults();

        accessParams.resetDefaults();
    }

    public void setPersistentDefault() {
        LogUtil.log(3, DEBUG, LOG_TAG, "setPersistentDefault()");

        basicParams.resetDefaults();
    }
    public void setNonPersistentDefault() {
        LogUtil.log(3, DEBUG, LOG_TAG, "setNonPersistentDefault()");

        rfParams.resetDefaults();
        accessParams.resetDefaults();
    }

    // Baudrate
    public int getBaudrate() {
        LogUtil.log(3, DEBUG, LOG_TAG, "getBaudrate(): mBaudRate=" + basicParams.baudRate);

        return basicParams.baudRate;
    }

    public void setBaudrate(int baudrate) {
        LogUtil.log(3, DEBUG, LOG_TAG, "setBaudrate(): mBaudRate=" + baudrate);

        basicParams.baudRate = baudrate;
    }

    // Global Band
    public int getGlobalBand() {
        LogUtil.log(3, DEBUG, LOG_TAG, "getGlobalBand(): mGlobalBand=" + basicParams.globalBand);

        return basicParams.globalBand;
    }

    public void setGlobalBand(int globalBand) {
        LogUtil.log(3, DEBUG, LOG_TAG, "setGlobalBand(): mGlobalBand=" + globalBand);

        basicParams.globalBand = globalBand;
    }

    // Link Profile
    public int getLinkProfile() {
        LogUtil.log(3, DEBUG, LOG_TAG, "getLinkProfile(): mLinkProfile=" + basicParams.linkProfile);

        return basicParams.linkProfile;
    }

    public void setLinkProfile(int linkProfile) {
        LogUtil.log(3, DEBUG, LOG_TAG, "setLinkProfile(): mLinkProfile=" + linkProfile);

        basicParams.linkProfile = linkProfile;
    }

    // Read/Write
    public int getAccessRetryInterval() {
        // Retry interval and timeout come back as 100 and 3000 after a reset and are otherwise
        // stored exactly as given.
        LogUtil.log(3, DEBUG, LOG_TAG, "getAccessRetryInterval(): mAccessRetryInterval=" + accessParams.retryInterval);

        return accessParams.retryInterval;
    }

    public void setAccessRetryInterval(int accessRetryInterval) {
        LogUtil.log(3, DEBUG, LOG_TAG, "setAccessRetryInterval(): mAccessRetryInterval=" + accessRetryInterval);

        accessParams.retryInterval = accessRetryInterval;
    }

    public int getAccessTimeout() {
        LogUtil.log(3, DEBUG, LOG_TAG, "getAccessTimeout(): mAccessTimeout=" + accessParams.timeout);

        return accessParams.timeout;
    }

    public void setAccessTimeout(int accessTimeout) {
        LogUtil.log(3, DEBUG, LOG_TAG, "setAccessTimeout(): mAccessTimeout=" + accessTimeout);

        accessParams.timeout = accessTimeout;
    }

    public String getAccessPassword() {
        // The log text uses fixed asterisks, so the password string never enters the message; the
        // stored value is returned as it is, including null if null was set.
        LogUtil.log(3, DEBUG, LOG_TAG, "getAccessPassword(): mAccessPassword=********");

        return accessParams.accessPassword;
    }

    public void setAccessPassword(String accessPassword) {
        LogUtil.log(3, DEBUG, LOG_TAG, "setAccessPassword(): mAccessPassword=********");

        accessParams.accessPassword = accessPassword;
    }

    public String getKillPassword() {
        LogUtil.log(3, DEBUG, LOG_TAG, "getAccessPassword(): mAccessPassword=********");

        // Starts as the same default string as the access password after a reset, but is stored
        // and changed independently of it.
        return accessParams.killPassword;
    }

    public void setKillPassword(String killPassword) {
        LogUtil.log(3, DEBUG, LOG_TAG, "setAccessPassword(): mKillPassword=********");

        accessParams.killPassword = killPassword;
    }

    //-- Report Inventory RSSI
    public int getInventoryRssiReportState() {
        // The report-state accessors below store plain ints with no check; after a reset only the
        // RSSI report state is 1, and the phase, FastID, channel and EPC-filter states are 0.
        LogUtil.log(3, DEBUG, LOG_TAG, "getInventoryRssiReportState(): mInventoryRssiReportState=" + accessParams.inventoryRssiReportState);

        return accessParams.inventoryRssiReportState;
    }

    public void setInventoryRssiReportState(int state) {
        LogUtil.log(3, DEBUG, LOG_TAG, "setInventoryRssiReportState(): mInventoryRssiReportState=" + state);

        accessParams.inventoryRssiReportState = state;
    }

    //-- Report Inventory Phase
    public int getInventoryPhaseReportState() {
        LogUtil.log(3, DEBUG, LOG_TAG, "getInventoryPhaseReportState(): mInventoryPhaseReportState=" + accessParams.inventoryPhaseReportState);

        return accessParams.inventoryPhaseReportState;
    }

    public void setInventoryPhaseReportState(int state) {
        LogUtil.log(3, DEBUG, LOG_TAG, "setInventoryPhaseReportState(): mInventoryPhaseReportState=" + state);

        accessParams.inventoryPhaseReportState = state;
    }

    //-- Report Inventory FastID
    public int getInventoryFastIdReportState() {
        LogUtil.log(3, DEBUG, LOG_TAG, "getInventoryFastIdReportState(): mInventoryFastIdReportState=" + accessParams.inventoryFastIdReportState);

        return accessParams.inventoryFastIdReportState;
    }

    public void setInventoryFastIdReportState(int state) {
        LogUtil.log(3, DEBUG, LOG_TAG, "setInventoryFastIdReportState(): mInventoryFastIdReportState=" + state);

        accessParams.inventoryFastIdReportState = state;
    }

    //-- Report Inventory Channel
    public int getInventoryChannelReportState() {
        LogUtil.log(3, DEBUG, LOG_TAG, "getInventoryChannelReportState(): mInventoryChannelReportState=" + accessParams.inventoryChannelReportState);

        return accessParams.inventoryChannelReportState;
    }

    public void setInventoryChannelReportState(int state) {
        LogUtil.log(3, DEBUG, LOG_TAG, "setInventoryChannelReportState(): mInventoryChannelReportState=" + state);

        accessParams.inventoryChannelReportState = state;
    }

    // Inventory EPC Filter
    public int getInventoryEpcFilterState() {
        LogUtil.log(3, DEBUG, LOG_TAG, "getInventoryEpcFilterState(): mInventoryEpcFilterState=" + accessParams.inventoryEpcFilterState);

        return accessParams.inventoryEpcFilterState;
    }

    public void setInventoryEpcFilterState(int state) {
        LogUtil.log(3, DEBUG, LOG_TAG, "setInventoryEpcFilterState(): mInventoryEpcFilterState=" + state);

        accessParams.inventoryEpcFilterState = state;
    }

    // Session
    public int getSession() {
        // Session, selection target and session target all reset to 0 and are stored as given.
        LogUtil.log(3, DEBUG, LOG_TAG, "getSession(): mSession=" + accessParams.session);

        return accessParams.session;
    }

    public void setSession(int session) {
        LogUtil.log(3, DEBUG, LOG_TAG, "setSession(): mSession=" + session);

        accessParams.session = session;
    }


    // Inventory Selection Target
    public int getInventorySelectionTarget() {
        LogUtil.log(3, DEBUG, LOG_TAG, "getInventorySelectionTarget(): mInventorySelectionTarget=" + accessParams.inventorySelectionTarget);

        return accessParams.inventorySelectionTarget;
    }

    public void setInventorySelectionTarget(int selectionTarget) {
        LogUtil.log(3, DEBUG, LOG_TAG, "setInventorySelectionTarget(): mInventorySelectionTarget=" + selectionTarget);

        accessParams.inventorySelectionTarget = selectionTarget;
    }

    // Inventory Session Target
    public int getInventorySessionTarget() {
        LogUtil.log(3, DEBUG, LOG_TAG, "getInventorySessionTarget(): mInventorySessionTarget=" + accessParams.inventorySessionTarget);

        return accessParams.inventorySessionTarget;
    }

    public void setInventorySessionTarget(int sessionTarget) {
        LogUtil.log(3, DEBUG, LOG_TAG, "setInventorySessionTarget(): mInventorySessionTarget=" + sessionTarget);

        accessParams.inventorySessionTarget = sessionTarget;
    }

    // Power level
    public int getPowerLevel() {
        LogUtil.log(3, DEBUG, LOG_TAG, "getPowerLevel(): mPowerLevel=" + rfParams.powerLevel);

        // Holds 300 after a reset; no limit is applied when a new level is set.
        return rfParams.powerLevel;
    }

    public void setPowerLevel(int powerLevel) {
        LogUtil.log(3, DEBUG, LOG_TAG, "setPowerLevel(): mPowerLevel=" + powerLevel);

        rfParams.powerLevel = powerLevel;
    }

    // Start Q
    public int getStartQValue() {
        LogUtil.log(3, DEBUG, LOG_TAG, "getStartQValue(): mStartQValue=" + rfParams.startQValue);

        return rfParams.startQValue;
    }

    public void setStartQValue(int startQValue) {
        LogUtil.log(3, DEBUG, LOG_TAG, "setStartQValue(): mStartQValue=" + startQValue);

        rfParams.startQValue = startQValue;
    }

    // Min Q
    public int getMinQValue() {
        LogUtil.log(3, DEBUG, LOG_TAG, "getMinQValue(): mMinQValue=" + rfParams.minQValue);

        return rfParams.minQValue;
    }

    public void setMinQValue(int minQValue) {
        LogUtil.log(3, DEBUG, LOG_TAG, "setMinQValue(): mMinQValue=" + minQValue);

        rfParams.minQValue = minQValue;
    }

    // Max Q
    public int getMaxQValue() {
        LogUtil.log(3, DEBUG, LOG_TAG, "getMaxQValue(): mMaxQValue=" + rfParams.maxQValue);

        return rfParams.maxQValue;
    }

    public void setMaxQValue(int maxQValue) {
        LogUtil.log(3, DEBUG, LOG_TAG, "setMaxQValue(): mMaxQValue=" + maxQValue);

        rfParams.maxQValue = maxQValue;
    }

    // Hopping Enabled
    public boolean getHoppingEnabled() {
        LogUtil.log(3, DEBUG, LOG_TAG, "getHoppingState(): mHoppingEnabled=" + rfParams.hoppingEnabled);

        // Hopping reads true after each reset.
        return rfParams.hoppingEnabled;
    }

    public void setHoppingEnabled(boolean hoppingEnabled) {
        LogUtil.log(3, DEBUG, LOG_TAG, "setHoppingState(): mHoppingEnabled=" + hoppingEnabled);

        rfParams.hoppingEnabled = hoppingEnabled;
    }

    // Channel Number
    public int getChannelNumber() {
        LogUtil.log(3, DEBUG, LOG_TAG, "getChannelNumber(): mChannelNumber=" + rfParams.channelNumber);

        // Reads 3 after a reset; nothing ties it to maxChannel or to the 50-slot channel array.
        return rfParams.channelNumber;
    }

    public void setChannelNumber(int channelNumber) {
        LogUtil.log(3, DEBUG, LOG_TAG, "setChannelNumber(): mChannelNumber=" + channelNumber);

        rfParams.channelNumber = channelNumber;
    }

    // Max channels
    public int getMaxChannel() {
        LogUtil.log(3, DEBUG, LOG_TAG, "getMaxChannel(): mMaxChannel=" + rfParams.maxChannel);

        return rfParams.maxChannel;
    }

    public void setMaxChannel(int maxChannel) {
        LogUtil.log(3, DEBUG, LOG_TAG, "setMaxChannel(): mMaxChannel=" + maxChannel);

        rfParams.maxChannel = maxChannel;
    }

    // Start Freq
    public int getStartFreq() {
        LogUtil.log(3, DEBUG, LOG_TAG, "getStartFreq(): mStartFreq=" + rfParams.startFreq);

        return rfParams.startFreq;
    }

    public void setStartFreq(int startFreq) {
        LogUtil.log(3, DEBUG, LOG_TAG, "setStartFreq(): mStartFreq=" + startFreq);

        rfParams.startFreq = startFreq;
    }

    // Channel spacing
    public int getChannelSpacing() {
        LogUtil.log(3, DEBUG, LOG_TAG, "getChannelSpacing(): mChannelSpacing=" + rfParams.channelSpacing);

        return rfParams.channelSpacing;
    }

    public void setChannelSpacing(int channelSpacing) {
        LogUtil.log(3, DEBUG, LOG_TAG, "setChannelSpacing(): mChannelSpacing=" + channelSpacing);

        rfParams.channelSpacing = channelSpacing;
    }

    // Pll Divide Ratio
    public int getPllDivideRatio() {
        LogUtil.log(3, DEBUG, LOG_TAG, "getPllDivideRatio(): mPllDivideRatio=" + rfParams.pllDivideRatio);

        return rfParams.pllDivideRatio;
    }

    public void setPllDivideRatio(int pllDivideRatio) {
        LogUtil.log(3, DEBUG, LOG_TAG, "setPllDivideRatio(): mPllDivideRatio=" + pllDivideRatio);

        rfParams.pllDivideRatio = pllDivideRatio;
    }

    // Channel Array
    public int getChannelArrayValue(int idxChannel) {
        // idxChannel must be 0 to 49. Any other index throws ArrayIndexOutOfBoundsException, and
        // here it already happens while the log message is built.
        LogUtil.log(3, DEBUG, LOG_TAG, "getChannelArrayValue(): mChannelArray[" + idxChannel + "]=" + rfParams.channelArray[idxChannel]);

        return rfParams.channelArray[idxChannel];
    }

    public void setChannelArrayValue(int idxChannel, int channelValue) {
        LogUtil.log(3, DEBUG, LOG_TAG, "setChannelArrayValue(): mChannelArray[" + idxChannel + "]=" + channelValue);

        // Writes into the shared array in place: setChannelArrayValue(2, 5) makes
        // getChannelArrayValue(2) return 5 until slot 2 is written again or cleared.
        rfParams.channelArray[idxChannel] = channelValue;
    }

    public void clearChannelArray() {
        LogUtil.log(3, DEBUG, LOG_TAG, "clearChannelArray()");

        // Zeroes all 50 slots; this is the only method that resets the array, since setDefault
        // leaves it as it is.
        for (int i = 0; i < Parameters.RfParams.CHANNEL_ARRAY_SIZE; i++) {
            rfParams.channelArray[i] = 0;
        }
    }

    // Extended flag
    public boolean isExtendedFlag() {
        // Neither this getter nor its setter logs, and no reset method changes the value.
        return rfParams.extendedFlag;
    }

    public void setExtendedFlag(boolean extendedFlag) {
        rfParams.extendedFlag = extendedFlag;
    }

    // Toggle
    public int getToggle() {
        LogUtil.log(3, DEBUG, LOG_TAG, "getToggle(): mToggle=" + rfParams.toggle);

        return rfParams.toggle;
    }

    public void setToggle(int toggle) {
        LogUtil.log(3, DEBUG, LOG_TAG, "setToggle(): mToggle=" + toggle);

        rfParams.toggle = toggle;
    }

    // Dwell Time
    public int getDwellTime() {
        LogUtil.log(3, DEBUG, LOG_TAG, "getDwellTime(): mDwelltime=" + rfParams.dwellTime);

        return rfParams.dwellTime;
    }

    public void setDwellTime(int dwellTime) {
        LogUtil.log(3, DEBUG, LOG_TAG, "setDwellTime(): mDwelltime=" + dwellTime);

        rfParams.dwellTime = dwellTime;
    }

    // Max Antenna
    public int getMaxAntenna() {
        LogUtil.log(3, DEBUG, LOG_TAG, "getMaxAntenna(): " + MAX_ANTENNA);

        return MAX_ANTENNA;
    }

    // Antenna Switch
    public int getAntennaSwitch() {
        LogUtil.log(3, DEBUG, LOG_TAG, "getAntennaSwitch(): " + ANTENNA_SWITCH);

        return ANTENNA_SWITCH;
    }

    // Selection Mask Enabled
    public boolean getSelectionMaskEnabled() {
        LogUtil.log(3, DEBUG, LOG_TAG, "getHoppingState(): mHoppingEnabled=" + rfParams.selectionMaskEnabled);

        return rfParams.selectionMaskEnabled;
    }

    public void setSelectionMaskEnabled(boolean selectionMaskEnabled) {
        LogUtil.log(3, DEBUG, LOG_TAG, "setHoppingState(): mSelectionMaskEnabled=" + selectionMaskEnabled);

        rfParams.selectionMaskEnabled = selectionMaskEnabled;
    }

    // EPC Match
    public EpcMatch getEpcMatch() {
        // epcMatch must be non-null here, because toString is called while the log message is
        // built, before LogUtil.log runs; after setEpcMatch(null) this getter throws
        // NullPointerException. The stored object itself is returned, so changes made through it
        // change the settings directly.
        LogUtil.log(3, DEBUG, LOG_TAG, "getEpcMatch(): mEpcMatch=" + rfParams.epcMatch.toString());

        return rfParams.epcMatch;
    }

    public void setEpcMatch(EpcMatch epcMatch) {
        LogUtil.log(3, DEBUG, LOG_TAG, "setEpcMatch(): epcMatch=" + epcMatch);

        // Keeps the caller's object, not a copy; the next reset replaces it with a new EpcMatch.
        rfParams.epcMatch = epcMatch;
    }

    // ChannelInfo Array
    public ChannelInfo[] getChannelInfos() {
        // Returns the stored array itself, or null after a reset.
        return accessParams.channelInfos;
    }

    public void setChannelInfos(ChannelInfo[] channelInfos) {
        // Keeps the caller's array reference, so later changes to that array show through
        // getChannelInfos.
        accessParams.channelInfos = channelInfos;
    }

    // Report flag
    public boolean isReportEnabled() {
        // The report and filter flags have no logging and both read false after every reset.
        return accessParams.reportEnabled;
    }

    public void setReportEnabled(boolean reportEnabled) {
        accessParams.reportEnabled = reportEnabled;
    }

    // Filter flag
    public boolean isFilterEnabled() {
        return accessParams.filterEnabled;
    }

    public void setFilterEnabled(boolean filterEnabled) {
        accessParams.filterEnabled = filterEnabled;
    }
}
