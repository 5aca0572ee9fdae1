package com.jaldetor.lib.rfid.protocol;

import android.os.Handler;
import com.jaldetor.lib.rfid.helper.RfidUtil;
import com.jaldetor.lib.rfid.config.MemValues;
import com.jaldetor.lib.rfid.config.Settings;
import com.jaldetor.lib.rfid.type.ConfigParams;
import com.jaldetor.lib.util.LogUtil;
import com.jaldetor.lib.util.SysUtil;
import java.io.OutputStream;

public class Ro900MiProtocol {

    private static final String TAG = "ProtocolIDRO900MI";

    private boolean busy = false;

    private final Object lock = new Object();

    private Handler handler;
    private Handler handler2 = new ReaderHandler(this);

    private OutputStream outputStream;

    private String deviceName;

    private Settings settings;

    private ConfigParams deviceInfo;

    MemValues cmdSender;

    private Operations inventoryState;

    public static final int CMD_ID_5 = 5;

    public static final int CMD_ID_6 = 6;

    public static final int CMD_ID_8 = 8;

    public static final int CMD_BURST_ERASE = 201;

    public static final int CMD_AREA_READ_LOCK = 202;

    public static final int CMD_AREA_WRITE_LOCK = 204;

    /**
     * Burst erase of tag memory.
     *
     * @param memBank   Memory bank (1..3)
     * @param startAddr Starting address, must be even
     * @param count     Number of words to erase, even and in 0..254
     * @return 0 when the command was sent, -3 for invalid arguments
     */
    public int indyFujitsuBurstErase(int memBank, int startAddr, int count) {
        LogUtil.log(3, false, TAG, "indyFujitsuBurstErase");
        if (memBank < 1 || memBank > 3) return -3;
        if (startAddr < 0 || startAddr % 2 != 0) return -3;
        // Because count must also be even, 255 is never accepted, so the real upper bound is 254.
        if (count < 0 || count > 255 || count % 2 != 0) return -3;

        setState2(0, getState());
        // Each of the four tag commands passes its own single-bit value here: 0x400000, 0x800000,
        // 0x1000000 and 0x2000000.
        setState2(0x400000, 0);
        inventoryState.resetCounters();
        cmdSender.reset();
        cmdSender.setRfCommand(205);
        // Load the command registers, then execute
        writeMacRegister(0xa1a, 0xe006);
        writeMacRegister(0xa02, memBank);
        writeMacRegister(0xa03, startAddr);
        writeMacRegister(0xa04, count);
        // This must stay the last register write so that every parameter register is loaded before
        // it.
        writeMacRegister(0xf000, 0x2f);
        return 0;
    }

    /**
     * Area read lock of one of 16 memory areas.
     *
     * @param memClass  Memory area (0..15)
     * @param macroStr  4 hex characters, high half of the area value
     * @param userPwd   4 hex characters, low half of the area value
     * @param accessPwd Access password
     * @return 0 when the command was sent, -3 for invalid arguments
     */
    public int indyFujitsuAreaReadLock(int memClass, String macroStr, String userPwd, String accessPwd) {
        int bits1_0;
        int bits3_2;
        LogUtil.log(3, false, TAG, "indyFujitsuAreaReadLock");
        if (memClass < 0 || memClass > 15) return -3;

        if (macroStr == null || macroStr.length() != 4) return -3;
        if (userPwd == null || userPwd.length() != 4) return -3;

        if (!RfidUtil.checkPassword(accessPwd)) return -3;

        try {
            // Eight hex digits can exceed int range, so they are parsed as a long and cast. For
            // example, "FFFF" + "0000" gives 0xFFFF0000 = 4294901760, which becomes the int -65536
            // and keeps the same 32 bits for the register. Integer.parseInt would throw on that
            // input.
            bits1_0 = (int) Long.parseLong(macroStr + userPwd, 16);
        } catch (Exception e) {
            return -3;
        }

        // Every argument check comes before this point. A -3 return therefore leaves the state,
        // the counters and cmdSender untouched.
        setState2(0, getState());
        setState2(0x800000, 0);
        inventoryState.resetCounters();
        cmdSender.reset();
        cmdSender.setRfCommand(206);
        bits3_2 = RfidUtil.makePassword(accessPwd);
        writeMacRegister(0xa1a, 0xe007);
        writeMacRegister(0xa03, memClass);
        // The combined 32-bit area value goes into one register, and the access password goes into
        // the next.
        writeMacRegister(0xa09, bits1_0);
        writeMacRegister(0xa0a, bits3_2);
        writeMacRegister(0xf000, 0x2f);
        return 0;
    }

    /**
     * Area write lock of one of 16 memory areas.
     *
     * @param memClass  Memory area (0..15)
     * @param macroStr  4 hex characters, high half of the area value
     * @param userPwd   4 hex characters, low half of the area value
     * @param accessPwd Access password
     * @return 0 when the command was sent, -3 for invalid arguments
     */
    public int indyFujitsuAreaWriteLock(int memClass, String macroStr, String userPwd, String accessPwd) {
        int bits1_0;
        int bits3_2;
        LogUtil.log(3, false, TAG, "indyFujitsuAreaWriteLock");
        if (memClass < 0 || memClass > 15) return -3;

        if (macroStr == null || macroStr.length() != 4) return -3;
        if (userPwd == null || userPwd.length() != 4) return -3;

        if (!RfidUtil.checkPassword(accessPwd)) return -3;

        try {
            bits1_0 = (int) Long.parseLong(macroStr + userPwd, 16);
        } catch (Exception e) {
            return -3;
        }

        setState2(0, getState());
        setState2(0x1000000, 0);
        inventoryState.resetCounters();
        cmdSender.reset();
        cmdSender.setRfCommand(207);
        bits3_2 = RfidUtil.makePassword(accessPwd);
        writeMacRegister(0xa1a, 0xe008);
        writeMacRegister(0xa03, memClass);
        writeMacRegister(0xa09, bits1_0);
        writeMacRegister(0xa0a, bits3_2);
        writeMacRegister(0xf000, 0x2f);
        return 0;
    }

    /**
     * Area write lock of one of 16 memory areas without a password.
     *
     * @param memClass Memory area (0..15)
     * @param macroStr 4 hex characters
     * @return 0 when the command was sent, -3 for invalid arguments
     */
    public int indyFujitsuAreaWriteLockWithoutPassword(int memClass, String macroStr) {
        LogUtil.log(3, false, TAG, "indyFujitsuAreaWriteLockWithoutPassword");
        if (memClass < 0 || memClass > 15) return -3;
        if (macroStr == null || macroStr.length() != 4) return -3;

        int mask;
        try {
            // Four hex digits are at most 0xFFFF = 65535, so Integer parsing cannot overflow here.
            mask = Integer.valueOf(macroStr, 16);
        } catch (Exception e) {
            return -3;
        }
        setState2(0, getState());
        setState2(0x2000000, 0);
        inventoryState.resetCounters();
        cmdSender.reset();
        cmdSender.setRfCommand(208);
        writeMacRegister(0xa1a, 0xe009);
        writeMacRegister(0xa03, memClass);
        // Only the 16-bit value is written. Register 0xa0a is not set on this path, unlike the
        // password variants.
        writeMacRegister(0xa09, mask);
        writeMacRegister(0xf000, 0x2f);
        return 0;
    }

    /**
     * Collapses a code into the small set 0 to 4. Several codes share result 1, and any unlisted
     * code gives 0.
     */
    public int toLegacyCode(int code) {
        switch (code) {
            case 1:
            case 11:
            case 13:
            case 15:
            case 17:
            case 19:
            case 29:
                return 1;
            case 3:
                return 4;
            case 8:
                return 2;
            case 9:
                return 3;
            default:
                return 0;
        }
    }

    public void postMessage(int cmd, int status, Object obj) {
        // An empty-string payload is sent as null, so receivers see a single "no data" form.
        if (obj != null && "".equals(obj)) obj = null;
        try {
            // If no handler is set, the message is dropped without any error.
            if (handler != null)
                handler.obtainMessage(cmd, status, 0, obj).sendToTarget();
        } catch (NullPointerException e) {
            LogUtil.log(0, false, TAG, "mHandler is null");
        }
    }

    /**
     * The delay is in milliseconds, as Handler.sendMessageDelayed takes it.
     */
    public void sendMessage(int cmd, int status, Object obj, long delay) {
        LogUtil.log(3, false, TAG, "sendMessage");
        if (obj != null && "".equals(obj)) obj = null;
        try {
            if (handler != null)
                handler.sendMessageDelayed(handler.obtainMessage(cmd, status, 0, obj), delay);
        } catch (NullPointerException e) {
            LogUtil.log(0, false, TAG, "mHandler is null");
        }
    }

    // Translates a command id; unknown ids give 0
    public int mapCommandId(int ipCommand) {
        int legacy;
        switch (ipCommand) {
            case 1:
                legacy = 1;
                break;

            case 2:
                legacy = 2;
                break;

            case 3:
                legacy = 3;
                break;

            case 4:
                legacy = 4;
                break;

            case 5:
                legacy = 11;
                break;

            case 6:
                legacy = 10;
                break;

            case 7:
                legacy = 7;
                break;

            case 8:
                legacy = 9;
                break;

            case 9:
                legacy = 8;
                break;

            case 10:
                legacy = 5;
                break;

            case 11:
                legacy = 6;
                break;

            case 41:
                legacy = 12;
                break;

            // Ids 200 to 208 map to 100 to 108 by subtracting 100; for example, 205 gives 105. The
            // lower ids are not a simple shift. For example, 5 and 6 give 11 and 10, and 10 and 11
            // give 5 and 6.
            case 200:
                legacy = 100;
                break;

            case 201:
                legacy = 101;
                break;

            case 202:
                legacy = 102;
                break;

            case 203:
                legacy = 103;
                break;

            case 204:
                legacy = 104;
                break;

            case 205:
                legacy = 105;
                break;

            case 206:
                legacy = 106;
                break;

            case 207:
                legacy = 107;
                break;

            case 208:
                legacy = 108;
                break;

            default:
                legacy = 0;
                break;
        }
        return legacy;
    }

    /**
     * Restore the default settings and write them to the device.
     *
     * @return true when applied, false when not connected or no settings exist
     */
    public boolean setSettingsDefault() {
        LogUtil.log(3, false, TAG, "setSettingsDefault");
        if (!isConnected()) return false;
        // Only settings is checked. deviceInfo is used on the next lines without a null check.
        if (settings == null) return false;
        // The defaults are reset locally first, so the values written below come from the freshly
        // reset settings.
        settings.setNonPersistentDefault2();
        deviceInfo.reset();
        setRegSetting(22, Integer.toString(settings.getStartQValue2()),
                Integer.toString(settings.getMinQValue2()),
                Integer.toString(settings.getMaxQValue2()), "0");
        // Each register write is followed by a 20 ms pause before the next one is sent. The final
        // write has no pause.
        SysUtil.delay(20);
        setRegSetting(20, Integer.toString(settings.getDwellTime3()), null, null, "0");
        SysUtil.delay(20);
        setRegSetting(15, Integer.toString(settings.getPowerLevel2()), null, null, "0");
        SysUtil.delay(20);
        setRegSetting(29, Integer.toString(settings.getToggle2()), null, null, "0");
        SysUtil.delay(20);
        // Writes the literal values "1" and "0" instead of values taken from settings.
        setRegSetting(27, "1", null, "0", "0");
        return true;
    }

    /**
     * Pass the flag on to the settings.
     *
     * @param flag true or false
     */
    public void setSettingsFlag(boolean flag) {
        settings.setReportEnabled(flag);
    }

    /**
     * Read module settings from the device.
     *
     * @return true when the requests were sent, false when not connected or no settings exist
     */
    public boolean loadSettingsFromDevice() {
        LogUtil.log(3, false, TAG, "loadSettingsFromDevice");
        if (!isConnected()) return false;
        if (settings == null) return false;
        // The OEM settings are requested before the register settings, with 20 ms between each
        // request. A true return only means the requests were issued.
        getOemSetting(42);
        SysUtil.delay(20);
        getOemSetting(41);
        SysUtil.delay(20);
        getOemSetting(40);
        SysUtil.delay(20);
        getOemSetting(44);
        SysUtil.delay(20);
        getRegSetting(22);
        SysUtil.delay(20);
        getRegSetting(20);
        SysUtil.delay(20);
        getRegSetting(15);
        SysUtil.delay(20);
        getRegSetting(29);
        SysUtil.delay(20);
        return true;
    }
}
