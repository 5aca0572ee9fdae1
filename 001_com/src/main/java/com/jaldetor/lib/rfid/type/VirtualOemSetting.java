/*
 * Stores antenna and transmit settings (tx on/off time, RF power, dwell and antenna port count) in
 * a SharedPreferences file opened with MODE_MULTI_PROCESS. The constructor seeds every key: it
 * keeps stored values, fills absent ones with defaults, and resets the dwell when the port count
 * reported by DeviceUtil2 differs from the stored one. Getters read straight from the preferences.
 * Setters go through one shared editor and commit synchronously, so each change is on disk by the
 * time the setter returns.
 */
package com.jaldetor.lib.rfid.type;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import com.jaldetor.lib.util.DeviceUtil2;
import com.jaldetor.lib.util.LogUtil;

public class VirtualOemSetting {
    private final String tag = "VirtualOemSetting";
    private final boolean enabled = true;

    /**
     * Seeds all five keys and saves them with a single commit. Example: the stored port count is 1
     * and DeviceUtil2 reports 4, so update is set, 4 is stored and dwell becomes SHORT_DWELL (50);
     * if it had reported 0, dwell would become DEFAULT_DWELL (200). commit() is used instead of
     * apply(), which is why the ApplySharedPref lint warning is suppressed.
     */
    @SuppressLint("ApplySharedPref")
    public VirtualOemSetting(Context context) {
        try {
            prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_MULTI_PROCESS);
            editor = prefs.edit();

            boolean update = false;

            int ant_port_num = DeviceUtil2.getAntennaPortNum();
            // An absent key reads as DEFAULT_PORT_NUM (1), so a first run on a device that reports
            // 1 counts as unchanged.
            int store_port_num = prefs.getInt(KEY_ANT_PORT_NUM, DEFAULT_PORT_NUM);
            if (ant_port_num != store_port_num) {
                update = true;
                store_port_num = ant_port_num;
            }
            editor.putInt(KEY_ANT_PORT_NUM, store_port_num);

            // Each value is written back as stored. An absent key is stored with its DEFAULT_*
            // value.
            int param = prefs.getInt(KEY_TX_ON_TIME, DEFAULT_TX_ON_TIME);
            editor.putInt(KEY_TX_ON_TIME, param);

            param = prefs.getInt(KEY_TX_OFF_TIME, DEFAULT_TX_OFF_TIME);
            editor.putInt(KEY_TX_OFF_TIME, param);

            param = prefs.getInt(KEY_ANT_RF_POWER, DEFAULT_RF_POWER);
            editor.putInt(KEY_ANT_RF_POWER, param);

            // A change in port count throws away any stored dwell. With no change the stored dwell
            // is kept, using the same port-based default if the key is absent.
            if(update) { // change antenna port
                param = (store_port_num > 0) ? SHORT_DWELL : DEFAULT_DWELL;
            } else {
                param = prefs.getInt(KEY_ANT_DWELL, store_port_num > 0 ? SHORT_DWELL : DEFAULT_DWELL);
            }
            editor.putInt(KEY_ANT_DWELL, param);

            editor.commit();
        } catch (NullPointerException e) {
            // A NullPointerException, such as one from a null context, is rethrown as a new one
            // that carries only the original message.
            throw new NullPointerException(e.getMessage());
        }
    }

    /**
     * Defaults for absent keys. The constructor writes every key back, so all of them exist once
     * it returns.
     */
    private static final int DEFAULT_TX_ON_TIME = 400;
    private static final int DEFAULT_TX_OFF_TIME = 0;
    private static final int DEFAULT_PORT_NUM = 1;
    private static final int DEFAULT_RF_POWER = 30;
    private static final int DEFAULT_DWELL = 200;
    private static final int SHORT_DWELL = 50;

    private static final String PREFS_NAME = "virtual_oem_setting";
    private static final String KEY_TX_ON_TIME = "tx_on_time";
    private static final String KEY_TX_OFF_TIME = "tx_off_time";
    private static final String KEY_ANT_PORT_NUM = "ant_portnum";
    private static final String KEY_ANT_RF_POWER = "ant_rfpower";
    private static final String KEY_ANT_DWELL = "ant_dwell";

    /**
     * One editor is reused by every setter. Each put is followed by commit(), which writes on the
     * calling thread.
     */
    private final SharedPreferences prefs;
    private final SharedPreferences.Editor editor;

    /**
     * ▣ 기능 <br>
     * getTxOnTime()
     */
    public int getTxOnTime() {
        int value = prefs.getInt(KEY_TX_ON_TIME, DEFAULT_TX_ON_TIME);
        LogUtil.log(3, enabled, tag, "getTxOnTime() time=" + value);
        return value;
    }


    /**
     * ▣ 기능 <br>
     * setTxOnTime()
     */
    public void setTxOnTime(int time) {
        LogUtil.log(3, enabled, tag, "setTxOnTime() time=" + time);
        // No range check is made; the value is stored as given, and the same holds for the other
        // setters.
        editor.putInt(KEY_TX_ON_TIME, time);
        editor.commit();
    }


    /**
     * ▣ 기능 <br>
     * getTxOffTime()
     */
    public int getTxOffTime() {
        int value = prefs.getInt(KEY_TX_OFF_TIME, DEFAULT_TX_OFF_TIME);
        LogUtil.log(3, enabled, tag, "getTxOffTime() time=" + value);
        return value;
    }


    /**
     * ▣ 기능 <br>
     * setTxOffTime()
     */
    public void setTxOffTime(int time) {
        LogUtil.log(3, enabled, tag, "setTxOffTime() time=" + time);
        editor.putInt(KEY_TX_OFF_TIME, time);
        editor.commit();
    }


    /**
     * ▣ 기능 <br>
     * getAntennaRfPower()
     */
    public int getAntennaRfPower() {
        int value = prefs.getInt(KEY_ANT_RF_POWER, DEFAULT_RF_POWER);
        LogUtil.log(3, enabled, tag, "getAntennaRfPower() rfPower=" + value);
        return value;
    }


    /**
     * ▣ 기능 <br>
     * setAntennaRfPower()
     */
    public void setAntennaRfPower(int rfPower) {
        LogUtil.log(3, enabled, tag, "setAntennaRfPower() rfPower=" + rfPower);
        editor.putInt(KEY_ANT_RF_POWER, rfPower);
        editor.commit();
    }


    /**
     * ▣ 기능 <br>
     * getAntennaDwell()
     */
    public int getAntennaDwell() {
        // The default here is DEFAULT_DWELL, while the constructor's default is SHORT_DWELL when
        // the port count is positive. The constructor stores this key, so this default applies
        // only when the key is absent.
        int value = prefs.getInt(KEY_ANT_DWELL, DEFAULT_DWELL);
        LogUtil.log(3, enabled, tag, "getAntennaDwell() dwell=" + value);
        return value;
    }


    /**
     * ▣ 기능 <br>
     * setAntennaDwell()
     */
    public void setAntennaDwell(int dwell) {
        LogUtil.log(3, enabled, tag, "setAntennaDwell() dwell=" + dwell);
        editor.putInt(KEY_ANT_DWELL, dwell);
        editor.commit();
    }
}
