/*
 * Persists the app's settings in the Android SharedPreferences file "demo_unified": device name,
 * preferred connectivity, per-transport enable flags, serial baud rate, BLE mode, and the loopback
 * and packet-log flags. The constructor opens the file, reads every key with its default and
 * writes the same value back, so afterwards each key holds an explicit value. Each getter reads
 * its key straight from preferences and logs the result. Each setter writes through the one shared
 * editor and commits synchronously, so the value is stored by the time the setter returns.
 */
package com.jaldetor.lib.remote.type;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.jaldetor.lib.util.LogUtil;

import java.util.UUID;

public class Setting {
    private final String tag = "Setting";
    private final boolean verbose = false;

    /**
     * Baud rates offered for the serial link; nothing in this class checks a stored rate against
     * this list.
     */
    public static final int[] BAUDRATES = {
            115200, 230400,
            380400, 460800,
            921600, 1500000,
            2500000
    };

    /**
     * Fallback serial rate, equal to the first entry of BAUDRATES.
     */
    private final int defaultBaudrate = 115200;

    /**
     * Name of the preferences file; every Setting instance reads and writes the same file.
     */
    private final String preferencesName = "demo_unified";

    private final String keyDeviceName = "device_name";

    /**
     * The constructor, getter and setter for a value must all use the same key string, or they
     * would touch different entries.
     */
    private final String keyConnectivityPreferred = "connectivity_preferred";
    private final String keyConnectivitySerial = "connectivity_serial";
    private final String keyConnectivityUsb = "connectivity_usb";
    private final String keyConnectivityBle = "connectivity_ble";
    private final String keyConnectivityBtSpp = "connectivity_bt_spp";
    private final String keyConnectivityWifi = "connectivity_wifi";
    private final String keyConnectivityWifiDirect = "connectivity_wifi_direct";

    private final String keySerialBaudrate = "serial_baudrate";

    private final String keyBleMode = "ble_mode";

    private final String keyEnableRawLoopback = "enable_raw_loopback";
    private final String keyEnablePacketLoopback = "enable_packet_loopback";

    private final String keyShowPacket = "show_packet";

    private Context context;
    private SharedPreferences preferences;
    /**
     * One editor shared by the constructor and every setter; each setter commits right after its
     * put, so edits do not pile up between calls.
     */
    private SharedPreferences.Editor editor;

    /**
     * Generated anew by each instance's constructor and used as the getDeviceName fallback, so it
     * can differ from one instance to the next.
     */
    private String defaultDeviceName;

    /**
     * Fills in any missing key with its default and keeps existing values, then commits them all
     * in one write.
     */
    public Setting(Context context) throws NullPointerException {
        try {
            this.context = context;
            // A null context makes this call throw, which the catch below rethrows.
            preferences = this.context.getSharedPreferences(preferencesName, Context.MODE_MULTI_PROCESS);

            editor = preferences.edit();

            //////////////////////////////////////////////////////////////////////////////////////////
            String uuid = UUID.randomUUID().toString();
            int uuidLength = uuid.length();
            // A UUID string is 36 characters long, so this is substring(31, 35): the four hex
            // characters just before the last one, giving a name of the form MODEL-xxxx.
            defaultDeviceName = Build.MODEL + "-" + uuid.substring(uuidLength - 5, uuidLength - 1);
            // A name already stored wins; the newly generated default is written only when the key
            // is missing.
            String deviceName = preferences.getString(keyDeviceName, defaultDeviceName);
            editor.putString(keyDeviceName, deviceName);

            //////////////////////////////////////////////////////////////////////////////////////////
            int preferredConnectivity = preferences.getInt(keyConnectivityPreferred, 0);
            editor.putInt(keyConnectivityPreferred, preferredConnectivity);

            boolean serialStateEnabled = preferences.getBoolean(keyConnectivitySerial, true);
            editor.putBoolean(keyConnectivitySerial, serialStateEnabled);

            boolean usbStateEnabled = preferences.getBoolean(keyConnectivityUsb, false);
            editor.putBoolean(keyConnectivityUsb, usbStateEnabled);

            boolean bleStateEnabled = preferences.getBoolean(keyConnectivityBle, true);
            editor.putBoolean(keyConnectivityBle, bleStateEnabled);

            boolean btSppStateEnabled = preferences.getBoolean(keyConnectivityBtSpp, false);
            editor.putBoolean(keyConnectivityBtSpp, btSppStateEnabled);

            boolean wifiStateEnabled = preferences.getBoolean(keyConnectivityWifi, true);
            editor.putBoolean(keyConnectivityWifi, wifiStateEnabled);

            boolean wifiP2pStateEnabled = preferences.getBoolean(keyConnectivityWifiDirect, false);
            editor.putBoolean(keyConnectivityWifiDirect, wifiP2pStateEnabled);

            //////////////////////////////////////////////////////////////////////////////////////////
            int serialBaudrate = preferences.getInt(keySerialBaudrate, defaultBaudrate);
            editor.putInt(keySerialBaudrate, serialBaudrate);

            //////////////////////////////////////////////////////////////////////////////////////////
            int bleMode = preferences.getInt(keyBleMode, 0);
            editor.putInt(keyBleMode, bleMode);

            //////////////////////////////////////////////////////////////////////////////////////////
            boolean isEnableRawLoopback = preferences.getBoolean(keyEnableRawLoopback, false);
            editor.putBoolean(keyEnableRawLoopback, isEnableRawLoopback);

            boolean isEnablePacketLoopback = preferences.getBoolean(keyEnablePacketLoopback, false);
            editor.putBoolean(keyEnablePacketLoopback, isEnablePacketLoopback);

            //////////////////////////////////////////////////////////////////////////////////////////
            boolean isEnablePacketLog = preferences.getBoolean(keyShowPacket, false);
            editor.putBoolean(keyShowPacket, isEnablePacketLog);

            //////////////////////////////////////////////////////////////////////////////////////////
            editor.commit();
        } catch (NullPointerException e) {
            // Rethrows as a new NullPointerException that carries only the original message.
            throw new NullPointerException(e.getMessage());
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////
    public String getDeviceName() {
        // The fallback applies only when the key is absent, which after construction happens only
        // if the entry is removed.
        String deviceName = preferences.getString(keyDeviceName, defaultDeviceName);
        LogUtil.log(3, false, tag, "getDeviceName() name=" + deviceName);

        return deviceName;
    }

    public void setDeviceName(String name) {
        LogUtil.log(3, false, tag, "setDeviceName() name=" + name);

        // SharedPreferences treats a null string as a removal, so setDeviceName(null) makes
        // getDeviceName return this instance's generated default.
        editor.putString(keyDeviceName, name);
        editor.commit();
    }

    ////////////////////////////////////////////////////////////////////////////////////////////
    public int getPreferredConnectivity() {
        // Default 0 matches the one the constructor writes; callers decide what each integer
        // means.
        int connectivity = preferences.getInt(keyConnectivityPreferred, 0);
        LogUtil.log(3, false, tag, "getPreferredConnectivity() connectivity=" + connectivity);

        return connectivity;
    }

    public void setPreferredConnectivity(int connectivity) {
        LogUtil.log(3, false, tag, "setPreferredConnectivity() connectivity=" + connectivity);

        // Stored as given, without a range check.
        editor.putInt(keyConnectivityPreferred, connectivity);
        editor.commit();
    }

    ////////////////////////////////////////////////////////////////////////////////////////////
    public boolean getSerialEnabledState() {
        boolean enabled = preferences.getBoolean(keyConnectivitySerial, true);
        LogUtil.log(3, false, tag, "getSerialEnabledState() state=" + enabled);

        return enabled;
    }

    public void setSerialEnabledState(boolean enabled) {
        LogUtil.log(3, false, tag, "setSerialEnabledState() state=" + enabled);

        editor.putBoolean(keyConnectivitySerial, enabled);
        editor.commit();
    }

    ////////////////////////////////////////////////////////////////////////////////////////////
    public boolean getUsbEnabledState() {
        // The constructor stores false for a missing key, so this true fallback is reached only if
        // the entry is removed later.
        boolean enabled = preferences.getBoolean(keyConnectivityUsb, true);
        LogUtil.log(3, false, tag, "getUsbEnabledState() state=" + enabled);

        return enabled;
    }

    public void setUsbEnabledState(boolean enabled) {
        LogUtil.log(3, false, tag, "setUsbEnabledState() state=" + enabled);

        editor.putBoolean(keyConnectivityUsb, enabled);
        editor.commit();
    }

    ////////////////////////////////////////////////////////////////////////////////////////////
    public boolean getBleEnabledState() {
        boolean enabled = preferences.getBoolean(keyConnectivityBle, true);
        LogUtil.log(3, false, tag, "getBleEnabledState() state=" + enabled);

        return enabled;
    }

    public void setBleEnabledState(boolean enabled) {
        LogUtil.log(3, false, tag, "setBleEnabledState() state=" + enabled);

        editor.putBoolean(keyConnectivityBle, enabled);
        editor.commit();
    }

    public boolean getBtSppEnabledState() {
        // Same pattern as the USB flag: the constructor writes false, so true is returned only for
        // an entry removed after construction.
        boolean enabled = preferences.getBoolean(keyConnectivityBtSpp, true);
        LogUtil.log(3, false, tag, "getBtSppEnabledState() state=" + enabled);

        return enabled;
    }

    public void setBtSppEnabledState(boolean enabled) {
        LogUtil.log(3, false, tag, "setBtSppEnabledState() state=" + enabled);

        editor.putBoolean(keyConnectivityBtSpp, enabled);
        editor.commit();
    }

    ////////////////////////////////////////////////////////////////////////////////////////////
    public boolean getWifiEnabledState() {
        boolean enabled = preferences.getBoolean(keyConnectivityWifi, true);
        LogUtil.log(3, false, tag, "getWifiEnabledState() state=" + enabled);

        return enabled;
    }

    public void setWifiEnabledState(boolean enabled) {
        LogUtil.log(3, false, tag, "setWifiEnabledState() state=" + enabled);

        editor.putBoolean(keyConnectivityWifi, enabled);
        editor.commit();
    }

    public boolean getWifiP2pEnabledState() {
        // The constructor writes false for this key, so this true fallback matters only if the
        // entry is later removed.
        boolean enabled = preferences.getBoolean(keyConnectivityWifiDirect, true);
        LogUtil.log(3, false, tag, "getWifiP2pEnabledState() state=" + enabled);

        return enabled;
    }

    public void setWifiP2pEnabledState(boolean enabled) {
        LogUtil.log(3, false, tag, "setWifiP2pEnabledState() state=" + enabled);

        editor.putBoolean(keyConnectivityWifiDirect, enabled);
        editor.commit();
    }

    ////////////////////////////////////////////////////////////////////////////////////////////
    public int getSerialBaudrate() {
        // Returns whatever int was last stored, which need not be one of BAUDRATES.
        int baudrate = preferences.getInt(keySerialBaudrate, defaultBaudrate);
        LogUtil.log(3, false, tag, "getSerialBaudrate() baudrate=" + baudrate);

        return baudrate;
    }

    public void setSerialBaudrate(int baudrate) {
        LogUtil.log(3, false, tag, "setSerialBaudrate() baudrate=" + baudrate);

        // Any int is accepted; choosing a rate from BAUDRATES is up to the caller.
        editor.putInt(keySerialBaudrate, baudrate);
        editor.commit();
    }

    ////////////////////////////////////////////////////////////////////////////////////////////
    public int getBleConnectionMode() {
        // Default 0 matches the one the constructor writes.
        int mode = preferences.getInt(keyBleMode, 0);
        LogUtil.log(3, false, tag, "getBleConnectionMode() mode=" + mode);

        return mode;
    }

    public void setBleConnectionMode(int mode) {
        LogUtil.log(3, false, tag, "setBleConnectionMode() mode=" + mode);

        editor.putInt(keyBleMode, mode);
        editor.commit();
    }

    ////////////////////////////////////////////////////////////////////////////////////////////
    public boolean getRawLoopbackEnabledState() {
        // Off unless set; the constructor writes false when the key is missing.
        boolean enabled = preferences.getBoolean(keyEnableRawLoopback, false);
        LogUtil.log(3, false, tag, "getRawLoopbackEnabledState() enabled=" + enabled);

        return enabled;
    }

    public void setRawLoopbackEnabledState(boolean enabled) {
        LogUtil.log(3, false, tag, "setRawLoopbackEnabledState() enabled=" + enabled);

        // Committed at once, so a new Setting instance on the same file reads the new value.
        editor.putBoolean(keyEnableRawLoopback, enabled);
        editor.commit();
    }

    public boolean getPacketLoopbackEnabledState() {
        // Off unless set, the same as the raw loopback flag.
        boolean enabled = preferences.getBoolean(keyEnablePacketLoopback, false);
        LogUtil.log(3, false, tag, "getPacketLoopbackEnabledState() enabled=" + enabled);

        return enabled;
    }

    public void setPacketLoopbackEnabledState(boolean enabled) {
        LogUtil.log(3, false, tag, "setPacketLoopbackEnabledState() enabled=" + enabled);

        editor.putBoolean(keyEnablePacketLoopback, enabled);
        editor.commit();
    }

    ////////////////////////////////////////////////////////////////////////////////////////////
    public boolean getPacketLogEnabledState() {
        // Backed by the key show_packet, whose name differs from this method's name.
        boolean enabled = preferences.getBoolean(keyShowPacket, false);
        LogUtil.log(3, false, tag, "getPacketLogEnabledState() enabled=" + enabled);

        return enabled;
    }

    public void setPacketLogEnabledState(boolean enabled) {
        LogUtil.log(3, false, tag, "setPacketLogEnabledState() enabled=" + enabled);

        // Written to show_packet, the same key the constructor fills with false.
        editor.putBoolean(keyShowPacket, enabled);
        editor.commit();
    }
}
