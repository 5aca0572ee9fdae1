/*
 * Persists remote-link settings: the serial baud rate lives in a shared preferences file, while
 * the list of previously connected devices is a JSON array of strings in a private app file. The
 * constructor seeds the preferences with their current or default values and commits them, and
 * each setter writes through at once, so a new instance sees earlier writes.
 */
package com.jaldetor.lib.remote.type;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.Nullable;
import android.util.Log;

import com.jaldetor.lib.util.LogUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class Setting {
    private final String TAG = "Setting";
    private final boolean DEBUG_ENABLED = true;

    /**
     * Private app file holding the device list as one JSON array string; each save replaces its
     * whole content.
     */
    private final String HISTORY_FILE_NAME = "device_history.dat";
    private final int DEFAULT_BAUDRATE = 115200;

    private static final String PREFS_NAME = "remote_setting";

    private static final String KEY_SERIAL_BAUDRATE = "serial_baudrate";
    private static final String KEY_PREVIOUSLY_CONNECTED_DEVICES = "previously_connected_devices";

    /**
     * Rates offered for the serial link; setSerialBaudrate stores any int without checking it
     * against this list.
     */
    public static final int[] BAUDRATES = {
            115200,
            230400,
            380400,
            460800,
            921600,
            1500000,
            2500000
    };

    private final Context context;
    private final SharedPreferences preferences;
    private final SharedPreferences.Editor editor;

    @SuppressLint("ApplySharedPref")
    public Setting(Context context) {
        try {
            this.context = context;
            preferences = this.context.getSharedPreferences(PREFS_NAME, Context.MODE_MULTI_PROCESS);
            editor = preferences.edit();

            // Reading and writing back each key makes sure both exist after the first
            // construction; a missing baud rate becomes 115200 and a missing device string becomes
            // empty.
            int baudrate = preferences.getInt(KEY_SERIAL_BAUDRATE, DEFAULT_BAUDRATE);
            editor.putInt(KEY_SERIAL_BAUDRATE, baudrate);

            String devices = preferences.getString(KEY_PREVIOUSLY_CONNECTED_DEVICES, "");
            editor.putString(KEY_PREVIOUSLY_CONNECTED_DEVICES, devices);

            // commit writes synchronously, which the ApplySharedPref suppression above allows.
            editor.commit();

        } catch (NullPointerException e) {
            throw new NullPointerException(e.getMessage());

        }
    }

    public int getSerialBaudrate() {
        int baudrate = preferences.getInt(KEY_SERIAL_BAUDRATE, DEFAULT_BAUDRATE);

        LogUtil.log(Log.DEBUG, DEBUG_ENABLED, TAG, "getSerialBaudrate()" +
                " baudrate=" + baudrate);

        return baudrate;
    }

    public void setSerialBaudrate(int baudrate) {
        LogUtil.log(Log.DEBUG, DEBUG_ENABLED, TAG, "setSerialBaudrate()" +
                " baudrate=" + baudrate);

        editor.putInt(KEY_SERIAL_BAUDRATE, baudrate);
        editor.commit();
    }

    public @Nullable ArrayList<String> getPreviouslyConnectedDevices() {
        String devices = null;

        try {
            // Reads the whole file and joins its lines with no separator, which suits a
            // single-line JSON array; a missing or unreadable file leaves devices null.
            FileInputStream in = context.openFileInput(HISTORY_FILE_NAME);
            BufferedReader reader = new BufferedReader(new FileReader(in.getFD()));
            StringBuilder builder = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
            reader.close();
            devices = builder.toString();

        } catch (IOException e) {
            e.printStackTrace();
        }

        LogUtil.log(Log.DEBUG, DEBUG_ENABLED, TAG, "getPreviouslyConnectedDevices()" +
                " devices=" + devices);

        ArrayList<String> devicesList = new ArrayList<>();

        // When the file is missing or its JSON does not parse, the result is an empty list, not
        // null.
        if (devices != null) {
            try {
                JSONArray devicesArray = new JSONArray(devices);
                for (int i = 0; i < devicesArray.length(); i++) {
                    devicesList.add(devicesArray.optString(i));
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return devicesList;
    }

    /**
     * A null list is written as the empty array "[]"; MODE_PRIVATE replaces any earlier content
     * instead of appending.
     */
    public void setPreviouslyConnectedDevices(@Nullable ArrayList<String> devices) {
        LogUtil.log(Log.DEBUG, DEBUG_ENABLED, TAG, "setPreviouslyConnectedDevices()" +
                " devices=" + devices);

        JSONArray devicesArray = new JSONArray();

        if (devices != null) {
            for (int i = 0; i < devices.size(); i++) {
                devicesArray.put(devices.get(i));
            }
        }

        try {
            FileOutputStream out = context.openFileOutput(HISTORY_FILE_NAME, Context.MODE_PRIVATE);
            BufferedWriter writer = new BufferedWriter(new FileWriter(out.getFD()));
            writer.write(devicesArray.toString());
            writer.flush();
            writer.close();

        } catch (IOException e) {
            e.printStackTrace();

        }
    }
}
