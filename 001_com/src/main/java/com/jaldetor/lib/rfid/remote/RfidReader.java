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

    public abstract boolean isScanning();
    public abstract boolean isConnected2();
    public abstract boolean isEnabled();
    public abstract boolean isBusy();

    public abstract int getState();
    public abstract int getStatus();
    /**
     * Like most setters here, this returns an int that callers should check. The shown contract
     * leaves its meaning to the implementation.
     */
    public abstract int setState(int option);

    public abstract int getMode();
    public abstract int setMode(int option);

    public abstract int getRegion2();

    public abstract int setRegion2(int option);

    public abstract int getChannel();

    public abstract int setChannel(int option);

    public abstract int setAntennaPort(int option);
    public abstract int configure(int option, int address);

    public abstract int getAntenna();

    public abstract int setAntenna(int option);

    public abstract int getSession2();

    public abstract int setSession2(int option);

    public abstract int getTarget();

    public abstract int getQValue();

    public abstract int setTarget(int option);

    public abstract int getToggle2();

    /**
     * setSelection requires non-null criteria, while getSelection may return null, so callers that
     * read it back check for null.
     */
    public abstract int setSelection(@NonNull SelectionCriterias option);

    @Nullable
    public abstract SelectionCriterias getSelection();

    public abstract int getPowerLevel();

    public abstract int getFrequency();

    @NonNull
    public abstract String getVersion();

    public abstract int setName(@NonNull String option);

    public abstract int getTimeout();
    public abstract int getRetryCount();
    public abstract int getDwellTime2();

    public abstract int setTiming(int option, int option1, int option2);

    public abstract int getMaxPower();
    public abstract int setDwellTime2(int option);

    public abstract int getMinPower();
    public abstract int setMaxPower(int option);

    public abstract int getReadCount();

    public abstract int setReadCount(int option);
    public abstract int setRetryCount(int option);
    public abstract int setRange(int option, int address);

    public abstract int getWriteCount();

    public abstract int setWriteCount(int option);

    public abstract int getLockCount();

    public abstract int setLockCount(int option);

    public abstract int getKillCount();
    public abstract int setKillCount(int option);

    public abstract int getBlockCount();
    public abstract int setBlockCount(int option);

    public abstract int getBlockSize();
    public abstract int setBlockSize(int option);

    public abstract int getOffset();

    public abstract int setOffset(int option);

    public abstract int getLength();
    public abstract int setLength(int option);
    public abstract int getMask();
    public abstract int setMask(int option);

    public abstract int getPattern();
    public abstract int setPattern(int option);

    public abstract int getAction();
    public abstract int setAction(int option);

    public abstract int getFlags();
    @Deprecated
    public abstract int setFlags(boolean option, boolean option1, boolean option2);

    public abstract int setFilter(int targetId, int option, @NonNull String option1, int action);
    /**
     * Each deprecated overload in this class extends a kept signature with extra String or boolean
     * parameters. New callers use the kept form with the shorter list, here setFilter(int, int,
     * String, int).
     */
    @Deprecated
    public abstract int setFilter(int targetId, int option, @NonNull String option1, int action, @NonNull String data);
    @Deprecated
    public abstract int setFilter(int option, int option1, @NonNull String option2, int option3, @NonNull String option4, boolean option5);
    public abstract int setEpcFilter(int option, int option1, int option2, int option3, @NonNull String option4);
    @Deprecated
    public abstract int setEpcFilter(int option, int option1, int option2, int option3, @NonNull String option4, @NonNull String option5);
    @Deprecated
    public abstract int setEpcFilter(int option, int option1, int option2, int option3, @NonNull String option4, @NonNull String option5, boolean option6);
    public abstract int setAccessMask(int option, int option1, int option2);
    @Deprecated
    public abstract int setPasswordAccess(int option, int option1, int option2, @NonNull String option3);
    @Deprecated
    public abstract int setPasswordAccess(int option, int option1, int option2, @NonNull String option3, boolean option4);
    public abstract int getAuthMode();

    @Deprecated
    public abstract int setKey(@NonNull String option, @NonNull String option1);
    @Deprecated
    public abstract int setKey(@NonNull String option, @NonNull String option1, boolean option2);
    public abstract int setPasswordKey(@NonNull String option, @NonNull String option1);
    @Deprecated
    public abstract int setKeys(@NonNull String option, @NonNull String option1, @NonNull String option2);
    @Deprecated
    public abstract int setKeys(@NonNull String option, @NonNull String option1, @NonNull String option2, boolean option3);
    public abstract int setLockMask(int option, int option1, int option2);

    @Deprecated
    public abstract int setLockPassword(int option, int option1, int option2, @NonNull String option3);
    @Deprecated
    public abstract int setLockPassword(int option, int option1, int option2, @NonNull String option3, boolean option4);
    public abstract int setTagData(int option, int option1, @NonNull String option2);
    @Deprecated
    public abstract int setTagData(int option, int option1, @NonNull String option2, @NonNull String option3);
    @Deprecated
    public abstract int setTagData(int option, int option1, @NonNull String option2, @NonNull String option3, boolean option4);
    public abstract int setEpc(@NonNull String option);
    @Deprecated
    public abstract int setUserData(@NonNull String option, @NonNull String option1);
    @Deprecated
    public abstract int setUserData(@NonNull String option, @NonNull String option1, boolean option2);
    public abstract int setTid(@NonNull String option);
    @Deprecated
    public abstract int setPassword(@NonNull String option, @NonNull String option1);
    @Deprecated
    public abstract int setPassword(@NonNull String option, @NonNull String option1, boolean option2);

    /**
     * The channel table may come back null, but setChannelTable needs a non-null array.
     */
    @Nullable
    public abstract ChannelInfo[] getChannelTable();

    public abstract int setChannelTable(@NonNull ChannelInfo[] option);

    public abstract String getFirmwareVersion();

    public abstract int setFirmwareName(@NonNull String option);

    public abstract String getSerialNumber();

    public abstract int setSerialNumber(@NonNull String option);

    public abstract int getTxPower();

    public abstract int setTxPower(int option);

    public abstract int getTxOffTime();

    public abstract int setRxGain(int option);

    public abstract int getInventoryRounds();

    public abstract int setInventoryRounds(int option);

    public abstract int getQueryDelay();
    public abstract int setQueryDelay(int option);

    public abstract int getReportMode();

    public abstract int setReportMode(int option);

    public abstract int getTagCount();
    public abstract int setTagCount(int option);

    public abstract int getMaxTags();

    public abstract int getMaxTags(int option);

    public abstract int setHopTable(int option);
    public abstract int setHopTime(int option, int option1);

    /**
     * This may return null, while setLbtConfig refuses a null configuration.
     */
    @Nullable
    public abstract LbtConfiguration getLbtConfig();

    public abstract int setLbtConfig(@NonNull LbtConfiguration option);

    public abstract int getLbtEnabled();
    public abstract int setLbtEnabled(int option);

    /**
     * Unlike the other object setters here, setEpcMatch2 accepts null.
     */
    @Nullable
    public abstract EpcMatch getEpcMatch2();

    public abstract int setEpcMatch2(@Nullable EpcMatch option);

    public abstract int getAntennaCount();
    public abstract int setAntennaCount(int option);

    public abstract int setSpeed(int option, int option1);

    public abstract int getBaudRate();
    public abstract int setBaudRate(int option);

    /**
     * getParam may return null. setParam's String has no nullness annotation, so the contract sets
     * no rule for passing null there.
     */
    @Nullable
    public abstract String getParam(int option);

    public abstract int setParam(int option, String option1);

    /**
     * This may return null even though setPriorChallenge2 requires a non-null value. The same
     * holds for getPriorAuth and setPriorAuth.
     */
    @Nullable
    public abstract PriorChallenge getPriorChallenge2();

    public abstract int setPriorChallenge2(@NonNull PriorChallenge option);

    public abstract int getPriorCount();
    public abstract int setPriorCount(int option);
    @Nullable
    public abstract PriorAuthentication getPriorAuth();
    public abstract int setPriorAuth(@NonNull PriorAuthentication option);

    public abstract int getAuthCount();
    public abstract int setAuthCount(int option);
    public abstract int setIntParam(@NonNull String option, int option1);

    public abstract int setIntParam2(@NonNull String option, int option1);
    public abstract int setIntParam3(@NonNull String option, int option1);
    public abstract int setIndexedParam(int option, @NonNull String option1, int option2);
    public abstract int setRange4(int option, int option1, int option2, int option3);
    public abstract int setRatio(int option, int option1);
    public abstract int setRange6(int option, int option1, int option2, int option3, int option4, int option5);
    public abstract int setWindow(int option);
    public abstract int setScale(int option, int option1);
    public abstract int setRange42(int option, int option1, int option2, int option3);
    public abstract int setOffsetPair(int option, int option1);
    public abstract int setEnabled(boolean option);

    public abstract int setStrings(int option, @NonNull String option1, @NonNull String option2);
    @Deprecated
    public abstract int setStrings(int option, @NonNull String option1, @NonNull String option2, boolean option3);
    public abstract int setStrings(int option, @NonNull String option1, @NonNull String option2, @NonNull String option3);
    @Deprecated
    public abstract int setStrings(int option, @NonNull String option1, @NonNull String option2, @NonNull String option3, boolean option4);
    public abstract int setLimit(int option);
    @Deprecated
    public abstract int setFlag(int option, boolean option1);

    public abstract int setStrings2(int option, @NonNull String option1, @NonNull String option2);
    @Deprecated
    public abstract int setStrings2(int option, @NonNull String option1, @NonNull String option2, boolean option3);
    public abstract int setIndexedString(int option, int option1, @NonNull String option2);
    @Deprecated
    public abstract int setIndexedString(int option, int option1, @NonNull String option2, boolean option3);
    public abstract int setTriple(int option, int option1, int option2);
    @Deprecated
    public abstract int setTriple(int option, int option1, int option2, boolean option3);
    public abstract int setStrings2(int option, @NonNull String option1, @NonNull String option2, @NonNull String option3);
    @Deprecated
    public abstract int setStrings2(int option, @NonNull String option1, @NonNull String option2, @NonNull String option3, boolean option4);
    public abstract int setStrings3(int option, @NonNull String option1, @NonNull String option2, @NonNull String option3);
    @Deprecated
    public abstract int setStrings3(int option, @NonNull String option1, @NonNull String option2, @NonNull String option3, boolean option4);
    public abstract int setIndexedString(int option, @NonNull String option1);
    @Deprecated
    public abstract int setFlag(int option, @NonNull String option1, boolean option2);
    public abstract int setNumber(int option);
    @Deprecated
    public abstract int setFlag2(int option, boolean option1);

    public abstract int getEmmicronSensorData();
    @Deprecated
    public abstract int setBoolFlag(boolean option);
    public abstract int setIndexedString2(int option, @NonNull String option1);
    public abstract int setOption(int option);
    public abstract int setLevel(int option);
    public abstract int authenticateNxpTam1();

    public abstract int setTriple2(int option, int option1, int option2);

    public abstract int loadRemoteInventoryData();
    public abstract int getRemoteInventoryBeepUniqueTagOnlyState();
    public abstract int setRemoteInventoryBeepUniqueTagOnlyState(int option);
    public abstract int getHoppingState();

    public abstract int setHoppingState(int option);

    public abstract int getHoppingChannel();

    public abstract int setHoppingChannel(int option);

    public abstract int startCarrierWave();

    public abstract int stopCarrierWave();

    /**
     * The scheduler may be null; check before use.
     */
    @Nullable
    public abstract ProtocolScheduler getScheduler();

    public abstract int setBoolFlag2(boolean option);

    /**
     * The table getters return int arrays with no nullness annotation, so the contract does not
     * rule out a null return.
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
    public abstract int getRfPowerMeasurementFrequency();
    public abstract int setRfPowerMeasurementFrequency(int option);
    public abstract int getRfPowerMeasurementOutputPower();
    public abstract int setRfPowerMeasurementOutputPower(int option);

    public abstract String getModel();

    public abstract String getHardwareId();
    public abstract String getBuildDate();

    public abstract int getCapability();

    /**
     * start and stop return void, unlike the setters, so no result code comes back from them.
     */
    public abstract void start();

    public abstract void stop();

    /**
     * The contract places no nullness rule on the Handler.
     */
    public abstract void setHandler(Handler handler);

    /**
     * This is the only getter returning long, so storing its result in an int truncates it.
     */
    public abstract long getTimestamp(int option, int option1);
    public abstract int setWindowOffset(int option, int option1, int option2);

}
