/*
 * Declares, as abstract methods only, the full control surface of an RFID reader that a concrete
 * subclass implements: connection and lifecycle, radio and inventory settings, tag memory and
 * security commands, vendor-prefixed tag commands, diagnostic readings, module identity and raw
 * register access. The class holds no state and no code, so every rule about accepted values and
 * the meaning of results lives in the subclass. Settings mostly come as get/set pairs that take
 * and return plain ints. setHandler is the only method that takes an android Handler.
 */
package com.jaldetor.lib.rfid.remote;

import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.jaldetor.lib.rfid.type.ChannelInfo;
import com.jaldetor.lib.rfid.type.LbtConfiguration;
import com.jaldetor.lib.rfid.type.PriorAuthentication;
import com.jaldetor.lib.rfid.type.PriorChallenge;
import com.jaldetor.lib.rfid.type.SelectionCriterias;
import com.jaldetor.lib.rfid.vendor.chip.impinj.EpcMatch;
import com.jaldetor.lib.rfid.vendor.chip.impinj.ProtocolScheduler;

public abstract class RfidReader {

    /**
     * These four are the only methods here that return boolean; the commands and setters below
     * mostly return int instead.
     */
    public abstract boolean connect();
    public abstract boolean disconnect();
    public abstract boolean isConnected();
    public abstract boolean isOperationRunning();

    public abstract int stopOperation();
    /**
     * setAccessRetryInterval and setAccessTimeout, like the other int setters here, take and
     * return a plain int, so only the subclass sets the valid range of each value.
     */
    public abstract int getAccessRetryInterval();
    public abstract int setAccessRetryInterval(int option);

    public abstract int getAccessTimeout();
    public abstract int setAccessTimeout(int option);

    public abstract int getBaudrate();

    public abstract int setBaudrate(int option);

    public abstract int getRadioPower();

    /**
     * getRadioPower has a second overload that takes one more int, as does setRadioPower, where
     * the extra int is named address; the same two-level shape repeats for dwell time and
     * inventory count below.
     */
    public abstract int getRadioPower(int option);

    public abstract int setRadioPower(int option);
    public abstract int setRadioPower(int option, int address);

    public abstract int getRfMode();

    public abstract int setRfMode(int option);

    public abstract int getDrmModeState();

    public abstract int setDrmModeState(int option);

    /**
     * There are two region getters, getRegulatoryRegion and getRegion, but only getRegion has a
     * matching setter, setRegion.
     */
    public abstract int getRegulatoryRegion();

    public abstract int getRegion();

    public abstract int setRegion(int option);

    /**
     * Clearing the mask goes through this no-argument call, because setSelectionMask is annotated
     * to refuse null.
     */
    public abstract int removeSelectionMask();

    /**
     * setSelectionMask requires non-null criteria, while getSelectionMask may return null, so callers that
     * read it back check for null.
     */
    public abstract int setSelectionMask(@NonNull SelectionCriterias option);

    @Nullable
    public abstract SelectionCriterias getSelectionMask();

    public abstract int resetSettings();

    public abstract int reboot();

    /**
     * getRFIDVersion is annotated never to return null, unlike getAccessPassword, getKillPassword
     * and the module identity getters, which carry no nullness annotation.
     */
    @NonNull
    public abstract String getRFIDVersion();

    public abstract int updateRFIDFirmware(@NonNull String option);

    /**
     * The singulation value has separate current, min and max getters, but setSingulation takes
     * three ints in a single call.
     */
    public abstract int getSingulation();
    public abstract int getMinSingulation();
    public abstract int getMaxSingulation();

    public abstract int setSingulation(int option, int option1, int option2);

    public abstract int getSession();
    public abstract int setSession(int option);

    public abstract int getToggle();
    public abstract int setToggle(int option);

    public abstract int getDwellTime();

    public abstract int getDwellTime(int option);
    public abstract int setDwellTime(int option);
    public abstract int setDwellTime(int option, int address);

    public abstract int getInventorySelectionTarget();

    public abstract int setInventorySelectionTarget(int option);

    public abstract int getInventorySessionTarget();

    public abstract int setInventorySessionTarget(int option);

    /**
     * Each ReportState pair from here through the antenna port pair reads and writes one int
     * setting, and the subclass defines its accepted values.
     */
    public abstract int getInventoryRssiReportState();
    public abstract int setInventoryRssiReportState(int option);

    public abstract int getInventoryPhaseReportState();
    public abstract int setInventoryPhaseReportState(int option);

    public abstract int getInventoryFastIdReportState();
    public abstract int setInventoryFastIdReportState(int option);

    public abstract int getInventoryChannelReportState();

    public abstract int setInventoryChannelReportState(int option);

    public abstract int getInventoryPcReportState();
    public abstract int setInventoryPcReportState(int option);
    public abstract int getInventoryAntennaPortReportState();
    public abstract int setInventoryAntennaPortReportState(int option);

    public abstract int getInventoryEpcFilterState();
    public abstract int setInventoryEpcFilterState(int option);

    public abstract int getInventoryMode();
    public abstract int setInventoryMode(int option);

    /**
     * The kept form takes no arguments; the deprecated overload adds three booleans, following the
     * rule stated on blockWrite below.
     */
    public abstract int startInventory();
    @Deprecated
    public abstract int startInventory(boolean option, boolean option1, boolean option2);

    /**
     * blockWrite, blockPermalock and blockErase each keep one non-deprecated signature, with two
     * deprecated ones that add parameters at the end.
     */
    public abstract int blockWrite(int targetId, int option, @NonNull String option1, int action);
    /**
     * Each deprecated overload in this class extends a kept signature with extra String or boolean
     * parameters. New callers use the kept form with the shorter list, here blockWrite(int, int,
     * String, int).
     */
    @Deprecated
    public abstract int blockWrite(int targetId, int option, @NonNull String option1, int action, @NonNull String data);
    @Deprecated
    public abstract int blockWrite(int option, int option1, @NonNull String option2, int option3, @NonNull String option4, boolean option5);
    public abstract int blockPermalock(int option, int option1, int option2, int option3, @NonNull String option4);
    @Deprecated
    public abstract int blockPermalock(int option, int option1, int option2, int option3, @NonNull String option4, @NonNull String option5);
    @Deprecated
    public abstract int blockPermalock(int option, int option1, int option2, int option3, @NonNull String option4, @NonNull String option5, boolean option6);
    public abstract int blockErase(int option, int option1, int option2);
    @Deprecated
    public abstract int blockErase(int option, int option1, int option2, @NonNull String option3);
    @Deprecated
    public abstract int blockErase(int option, int option1, int option2, @NonNull String option3, boolean option4);
    /**
     * kill() takes no arguments, while both deprecated kill overloads take two Strings. lock,
     * read, write and the two password writers follow the same layout of one kept form plus two
     * deprecated forms.
     */
    public abstract int kill();

    @Deprecated
    public abstract int kill(@NonNull String option, @NonNull String option1);
    @Deprecated
    public abstract int kill(@NonNull String option, @NonNull String option1, boolean option2);
    public abstract int lock(@NonNull String option, @NonNull String option1);
    @Deprecated
    public abstract int lock(@NonNull String option, @NonNull String option1, @NonNull String option2);
    @Deprecated
    public abstract int lock(@NonNull String option, @NonNull String option1, @NonNull String option2, boolean option3);
    public abstract int read(int option, int option1, int option2);

    @Deprecated
    public abstract int read(int option, int option1, int option2, @NonNull String option3);
    @Deprecated
    public abstract int read(int option, int option1, int option2, @NonNull String option3, boolean option4);
    public abstract int write(int option, int option1, @NonNull String option2);
    @Deprecated
    public abstract int write(int option, int option1, @NonNull String option2, @NonNull String option3);
    @Deprecated
    public abstract int write(int option, int option1, @NonNull String option2, @NonNull String option3, boolean option4);
    /**
     * writeAccessPassword and writeKillPassword are separate from setAccessPassword and
     * setKillPassword further down: the write methods have deprecated overloads, and the set
     * methods pair with getAccessPassword and getKillPassword.
     */
    public abstract int writeAccessPassword(@NonNull String option);
    @Deprecated
    public abstract int writeAccessPassword(@NonNull String option, @NonNull String option1);
    @Deprecated
    public abstract int writeAccessPassword(@NonNull String option, @NonNull String option1, boolean option2);
    public abstract int writeKillPassword(@NonNull String option);
    @Deprecated
    public abstract int writeKillPassword(@NonNull String option, @NonNull String option1);
    @Deprecated
    public abstract int writeKillPassword(@NonNull String option, @NonNull String option1, boolean option2);

    /**
     * The channel table may come back null, but setChannelInfo needs a non-null array.
     */
    @Nullable
    public abstract ChannelInfo[] getChannelInfo();

    public abstract int setChannelInfo(@NonNull ChannelInfo[] option);

    /**
     * getAccessPassword and getKillPassword return String with no nullness annotation, while their
     * setters require non-null input. RfidUtil.isValidPassword can check the eight-hex-character
     * form.
     */
    public abstract String getAccessPassword();

    public abstract int setAccessPassword(@NonNull String option);

    public abstract String getKillPassword();

    public abstract int setKillPassword(@NonNull String option);

    /**
     * Transmit timing is split into on time, off time and their two overhead times, each a
     * separate int get/set pair, followed by the carrier adjust pair and the LBT fallback pair.
     */
    public abstract int getTxOnTime();

    public abstract int setTxOnTime(int option);

    public abstract int getTxOffTime();

    public abstract int setTxOffTime(int option);

    public abstract int getTxOnOverheadTime();

    public abstract int setTxOnOverheadTime(int option);

    public abstract int getTxOffOverheadTime();
    public abstract int setTxOffOverheadTime(int option);

    public abstract int getAdjustCarrierTime();

    public abstract int setAdjustCarrierTime(int option);

    public abstract int getLbtFallbackTime();
    public abstract int setLbtFallbackTime(int option);

    public abstract int getInventoryCount();

    public abstract int getInventoryCount(int option);

    public abstract int setInventoryCount(int option);
    public abstract int setInventoryCount(int option, int option1);

    /**
     * This may return null, while setLbtConfiguration refuses a null configuration.
     */
    @Nullable
    public abstract LbtConfiguration getLbtConfiguration();

    public abstract int setLbtConfiguration(@NonNull LbtConfiguration option);

    /**
     * The selection mask state is a separate int pair, kept apart from the SelectionCriterias
     * object handled by setSelectionMask and getSelectionMask.
     */
    public abstract int getSelectionMaskState();
    public abstract int setSelectionMaskState(int option);

    /**
     * Unlike the other object setters here, setEpcMatch accepts null.
     */
    @Nullable
    public abstract EpcMatch getEpcMatch();

    public abstract int setEpcMatch(@Nullable EpcMatch option);

    /**
     * getAntennaPortCount sits beside getNumberOfAntennaPorts near the end of the class, and the
     * contract does not tie the two together.
     */
    public abstract int getAntennaPortCount();
    public abstract int getAntennaPortState(int option);

    public abstract int setAntennaPortState(int option, int option1);

    /**
     * RfidUtil.isValidKey takes a crypto suite int and a key String, the same shapes that
     * getCryptoSuite and setEncryptionKey use here.
     */
    public abstract int getCryptoSuite();
    public abstract int setCryptoSuite(int option);

    /**
     * getEncryptionKey may return null. setEncryptionKey's String has no nullness annotation, so the contract sets
     * no rule for passing null there.
     */
    @Nullable
    public abstract String getEncryptionKey(int option);

    public abstract int setEncryptionKey(int option, String option1);

    /**
     * This may return null even though setPriorChallenge requires a non-null value. The same
     * holds for getPriorAuthentication and setPriorAuthentication.
     */
    @Nullable
    public abstract PriorChallenge getPriorChallenge();

    public abstract int setPriorChallenge(@NonNull PriorChallenge option);

    /**
     * Prior challenge and prior authentication each have an object pair and a separate int state
     * pair, the same object-and-state split that the selection mask uses.
     */
    public abstract int getPriorChallengeState();
    public abstract int setPriorChallengeState(int option);
    @Nullable
    public abstract PriorAuthentication getPriorAuthentication();
    public abstract int setPriorAuthentication(@NonNull PriorAuthentication option);

    public abstract int getPriorAuthenticationState();
    public abstract int setPriorAuthenticationState(int option);
    /**
     * The calls from authenticate through fileSetup are single commands with int results and no
     * matching getters. Every String argument among them is annotated non-null.
     */
    public abstract int authenticate(@NonNull String option, int option1);

    public abstract int authComm(@NonNull String option, int option1);
    public abstract int secureComm(@NonNull String option, int option1);
    public abstract int keyUpdate(int option, @NonNull String option1, int option2);
    public abstract int tagPrivilege(int option, int option1, int option2, int option3);
    public abstract int readBuffer(int option, int option1);
    public abstract int untraceable(int option, int option1, int option2, int option3, int option4, int option5);
    public abstract int fileOpen(int option);
    public abstract int fileList(int option, int option1);
    public abstract int filePrivilege(int option, int option1, int option2, int option3);
    public abstract int fileSetup(int option, int option1);
    /**
     * In the vendor-prefixed group, each deprecated overload differs from its kept form by one
     * trailing boolean. The first method of the group and the final five have no deprecated form.
     */
    public abstract int Rfmicron_enableContinuousCarrier(boolean option);

    public abstract int Fujitsu_changeWordLock(int option, @NonNull String option1, @NonNull String option2);
    @Deprecated
    public abstract int Fujitsu_changeWordLock(int option, @NonNull String option1, @NonNull String option2, boolean option3);
    public abstract int Fujitsu_changeBlockLock(int option, @NonNull String option1, @NonNull String option2, @NonNull String option3);
    @Deprecated
    public abstract int Fujitsu_changeBlockLock(int option, @NonNull String option1, @NonNull String option2, @NonNull String option3, boolean option4);
    public abstract int Fujitsu_readBlockLock(int option);
    @Deprecated
    public abstract int Fujitsu_readBlockLock(int option, boolean option1);

    public abstract int Fujitsu_changeAreaOrBlockGroupPassword(int option, @NonNull String option1, @NonNull String option2);
    @Deprecated
    public abstract int Fujitsu_changeAreaOrBlockGroupPassword(int option, @NonNull String option1, @NonNull String option2, boolean option3);
    public abstract int Fujitsu_burstWrite(int option, int option1, @NonNull String option2);
    @Deprecated
    public abstract int Fujitsu_burstWrite(int option, int option1, @NonNull String option2, boolean option3);
    public abstract int Fujitsu_burstErase(int option, int option1, int option2);
    @Deprecated
    public abstract int Fujitsu_burstErase(int option, int option1, int option2, boolean option3);
    public abstract int Fujitsu_areaReadLock(int option, @NonNull String option1, @NonNull String option2, @NonNull String option3);
    @Deprecated
    public abstract int Fujitsu_areaReadLock(int option, @NonNull String option1, @NonNull String option2, @NonNull String option3, boolean option4);
    public abstract int Fujitsu_areaWriteLock(int option, @NonNull String option1, @NonNull String option2, @NonNull String option3);
    @Deprecated
    public abstract int Fujitsu_areaWriteLock(int option, @NonNull String option1, @NonNull String option2, @NonNull String option3, boolean option4);
    public abstract int Fujitsu_areaWriteLockWithoutPassword(int option, @NonNull String option1);
    @Deprecated
    public abstract int Fujitsu_areaWriteLockWithoutPassword(int option, @NonNull String option1, boolean option2);
    public abstract int Longjing_ledTagSelect(int option);
    @Deprecated
    public abstract int Longjing_ledTagSelect(int option, boolean option1);

    public abstract int Emmicron_getSensorData();
    @Deprecated
    public abstract int Emmicron_getSensorData(boolean option);
    public abstract int Nxp_writeAuthenticationKey(int option, @NonNull String option1);
    public abstract int Nxp_readAuthenticationKey(int option);
    public abstract int Nxp_activateAuthenticationKey(int option);
    public abstract int Nxp_authenticateTam1();

    public abstract int Nxp_authenticateTam2(int option, int option1, int option2);

    public abstract int loadRemoteInventoryData();
    public abstract int getRemoteInventoryBeepUniqueTagOnlyState();
    public abstract int setRemoteInventoryBeepUniqueTagOnlyState(int option);
    /**
     * Hopping state and hopping channel are separate int pairs.
     */
    public abstract int getHoppingState();

    public abstract int setHoppingState(int option);

    public abstract int getHoppingChannel();

    public abstract int setHoppingChannel(int option);

    /**
     * startCarrierWave and stopCarrierWave form a no-argument pair, separate from the
     * vendor-prefixed continuous-carrier call above, which takes a boolean.
     */
    public abstract int startCarrierWave();

    public abstract int stopCarrierWave();

    /**
     * This may return null and, unlike the other object getters, has no setter in this class.
     */
    @Nullable
    public abstract ProtocolScheduler getProtocolSchedulerConfiguration();

    public abstract int enableCertificationMode(boolean option);

    /**
     * Apart from getAntennaInstalledStates, these array getters come in AdcValues and
     * MeasurementValues pairs, and none of them carries a nullness annotation.
     */
    public abstract int[] getAntennaInstalledStates();
    public abstract int[] getForwardRfPowerAdcValues();
    public abstract int[] getForwardRfPowerMeasurementValues();
    public abstract int[] getReverseRfPowerAdcValues();
    public abstract int[] getReverseRfPowerMeasurementValues();
    public abstract int[] getAntennaSenseResistanceAdcValues();
    public abstract int[] getAntennaSenseResistanceMeasurementValues();

    public abstract int getAmbientTemperatureAdcValue();
    public abstract int getAmbientTemperatureMeasurementValue();
    public abstract int getPaTemperatureAdcValue();
    public abstract int getPaTemperatureMeasurementValue();
    public abstract int getTransceiverTemperatureAdcValue();
    public abstract int getTransceiverTemperatureMeasurementValue();
    public abstract int getPaCurrentMeasurementValue();
    /**
     * The measurement frequency and the measurement output power are the only diagnostic values
     * with setters.
     */
    public abstract int getRfPowerMeasurementFrequency();
    public abstract int setRfPowerMeasurementFrequency(int option);
    public abstract int getRfPowerMeasurementOutputPower();
    public abstract int setRfPowerMeasurementOutputPower(int option);

    public abstract String getModuleName();

    public abstract String getModuleManufacturer();
    public abstract String getModuleSn();

    public abstract int getNumberOfAntennaPorts();

    /**
     * clearHandler, destroy and setHandler are the only void methods here, so a subclass reports
     * no result from them. The Handler parameter of setHandler has no nullness annotation.
     */
    public abstract void clearHandler();

    public abstract void destroy();

    public abstract void setHandler(Handler handler);

    /**
     * readRegister is the only method here that returns long, so it can carry a value wider than
     * int; writeRegister takes three ints and returns int.
     */
    public abstract long readRegister(int option, int option1);
    public abstract int writeRegister(int option, int option1, int option2);

}
