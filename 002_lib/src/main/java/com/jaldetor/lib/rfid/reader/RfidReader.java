/*
 * Declares the abstract contract for an RFID reader. It covers connection and status queries,
 * reader settings exposed as int getters and setters, tag operations started and stopped with
 * bank, offset, target and password arguments, and block-level calls keyed by an index. The class
 * has no fields or concrete methods, so all behavior, including what each int result means, lives
 * in subclasses. Adding a member here forces every concrete subclass to implement it.
 */
package com.jaldetor.lib.rfid.reader;

import android.os.Handler;

import com.jaldetor.lib.rfid.type.ChannelInfo;
import com.jaldetor.lib.rfid.type.LbtConfiguration;
import com.jaldetor.lib.rfid.type.SelectionCriterias;
import com.jaldetor.lib.rfid.vendor.chip.impinj.EpcMatch;
import com.jaldetor.lib.rfid.vendor.chip.impinj.ProtocolScheduler;

public abstract class RfidReader {

    /**
     * Takes an android.os.Handler, the only Android type in this contract; no other listener or
     * callback parameter appears among these methods.
     */
    public abstract void setHandler(Handler handler);

    /**
     * Overrides must use these names exactly, including the trailing 2 on members such as
     * disconnect2 and isConnected2. A method spelled without it would be a separate method and
     * leave the subclass abstract.
     */
    public abstract void disconnect2();

    public abstract void release();

    public abstract boolean isConnected2();

    public abstract boolean isReading();

    public abstract boolean isSelected();

    public abstract boolean isTriggered();

    public abstract int getAntennaCount();

    public abstract int getPower();

    /**
     * Setters here return int instead of void, with the meaning left to each subclass.
     * getLastError and getStatusCode are separate int queries beside them.
     */
    public abstract int setPower(int power);

    public abstract int getQValue();

    public abstract int setQValue(int value);

    public abstract int getTimeout();

    public abstract int setTimeout(int timeout);

    public abstract int getSession2();

    public abstract int setSession2(int session);

    public abstract int getInventoryRound();

    public abstract int setInventoryRound(int round);

    public abstract int getMode();

    public abstract int setMode(int mode);

    /**
     * getAntenna, getBank, getLinkProfile, getTxLevel and the other getters with no matching
     * setter are read-only through this class.
     */
    public abstract int getAntenna();

    public abstract int getFilter();

    public abstract int setFilter(int filter);

    public abstract int getBank();

    public abstract int setSelectionCriterias(SelectionCriterias criterias);

    public abstract SelectionCriterias getSelectionCriterias();

    public abstract int getLinkProfile();

    public abstract int getTxLevel();

    public abstract String getFirmwareVersion();

    /**
     * setFirmwareName, setWordCount and setSleepTime are write-only here, since no getter is
     * declared for them.
     */
    public abstract int setFirmwareName(String fileName);

    public abstract int getMaxPower();

    public abstract int getMinPower();

    public abstract int getRegionCode();

    public abstract int configure(int arg1, int arg2, int arg3);

    public abstract int getLastError();

    /**
     * Passwords are int here but String in the start and stop calls below, and the contract does
     * not state how the two forms relate.
     */
    public abstract int setAccessPassword2(int password);

    public abstract int getNumTags();

    public abstract int setKillPassword2(int password);

    public abstract int getEpcLength();

    public abstract int setEpcLength(int length);

    public abstract int getAccessPassword2();

    public abstract int setMemoryBank(int bank);

    public abstract int getKillPassword2();

    public abstract int setWordCount(int value);

    /**
     * Every start and stop call ends with a boolean autoMode, while getAutoMode and setAutoMode
     * hold an int setting of the same name. The two are separate inputs at this level.
     */
    public abstract int startInventory2(boolean vibrate, boolean beep, boolean autoMode);

    public abstract int startRead(int bank, int offset, String target, String password, boolean autoMode);

    public abstract int startWrite(int bank, int offset, int writeBank, int writeOffset, String target, String password, boolean autoMode);

    public abstract int startLock(int bank, int offset, int mask, String target, boolean autoMode);

    public abstract int startKill(String target, String password, boolean autoMode);

    /**
     * startSelect takes its bank as a String, unlike the int bank of the other start calls.
     */
    public abstract int startSelect(String bank, String target, String mask, boolean autoMode);

    public abstract int stopRead(int bank, int offset, int length, String target, boolean autoMode);

    public abstract int stopWrite(int bank, int offset, String target, String data, boolean autoMode);

    public abstract int stopKill(String target, String password, boolean autoMode);

    public abstract int stopLock(String target, String password, boolean autoMode);

    public abstract ChannelInfo[] getChannels();

    public abstract int setChannels(ChannelInfo[] channels);

    public abstract String getReaderName();

    public abstract int setReaderName(String name);

    public abstract String getSerialNumber();

    public abstract int setSerialNumber(String serialNumber);

    public abstract int getStatusCode();

    public abstract int setRegion2(int region);

    public abstract int getDwellTime2();

    public abstract int setDwellTime(int value);

    public abstract int getHopTime();

    public abstract int setHopTime(int value);

    public abstract int getBeep();

    public abstract int setBeep(int mode);

    public abstract int getVolume();

    public abstract int setVolume(int volume);

    public abstract int getBatteryLevel();

    public abstract int setBatteryThreshold(int ratio);

    public abstract int getTemperature();

    public abstract int setSleepTime(int time);

    public abstract LbtConfiguration getLbtConfiguration2();

    public abstract int setLbtConfiguration2(LbtConfiguration cfg);

    public abstract int getAntennaPower();

    public abstract int setAntennaPower(int antennaPowerCode);

    public abstract EpcMatch getEpcMatch2();

    public abstract int setEpcMatch2(EpcMatch epcMatch);

    public abstract int setFilterEnabled(boolean enabled);

    public abstract int writeBlockData(int index, String password, String data, boolean flag);

    public abstract int lockBlock(int index, String password, String code, String data, boolean flag);

    public abstract int setFlag(int index, boolean enabled);

    public abstract int readBlock(int index, String password, String data, boolean flag);

    public abstract int writeBlock(int index, int size, String password, boolean flag);

    public abstract int setIndexFlag(int index, int value, int offset, boolean enabled);

    public abstract int writeMaskedData(int index, String password, String data, String offset, boolean flag);

    public abstract int lockMaskedData(int index, String password, String code, String data, boolean flag);

    public abstract int setStringFlag(int index, String values, boolean flag);

    public abstract int setIndexEnabled(int value, boolean enabled);

    public abstract int getRssi();

    public abstract int setRssiThreshold(int threshold);

    public abstract int getSensitivity();

    public abstract int setSensitivity(int sensitivity);

    public abstract int getPhase();

    public abstract int setPhase(int phase);

    public abstract int getFrequencyHop();

    public abstract int setFrequencyHop(int frequencyHop);

    public abstract int getTagFocus();

    public abstract int setTagFocus(int tagFocus);

    public abstract int getScanDelay();

    public abstract int getAutoMode();

    public abstract int setAutoMode(int autoMode);

    public abstract int getRetryCount();

    public abstract int setRetryCount(int retryCount);

    public abstract int getStartupMode();

    public abstract int getShutdownMode();

    /**
     * Returns a type from the vendor chip package, as do getEpcMatch2 and setEpcMatch2, so these
     * members tie the contract to that package.
     */
    public abstract ProtocolScheduler getProtocolScheduler();

    /**
     * configure, configureTiming and configureLimits take bare int arguments whose order and
     * meaning each subclass defines.
     */
    public abstract int configureTiming(int arg1, int arg2);

    public abstract int configureLimits(int arg1, int arg2, int arg3);

    public abstract int setAutoReport(boolean arg1);
}
