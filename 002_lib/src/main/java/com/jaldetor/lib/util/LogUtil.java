/*
 * Sends tagged messages to logcat and, when file logging is on, appends them to a text file on
 * external storage. Nothing is output unless the caller's own flag, passed as devEnable, is true.
 * The level then decides whether the message reaches logcat and which letter marks it in the file.
 */
package com.jaldetor.lib.util;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.Date;

public final class LogUtil {
    private static final String TAG = "LogUtil";
    private static final boolean DEBUG = false;
    private static final boolean TRACE = false;
    private static final boolean ENABLED = true;

    /**
     * Appended to the external storage path as a string, so it must begin with a separator;
     * logFileName then names a child of that directory.
     */
    private static String logPath = "/sdcard/samplevendor/log";
    private static String logFileName = "/sdk_log.txt";
    private static boolean fileLogEnabled = false;

    public static final int LV_E = 0;
    public static final int LV_W = 1;
    public static final int LV_I = 2;
    public static final int LV_D = 3;

    public static void enableFileLog(boolean enable) {
        fileLogEnabled = enable;
    }

    public static void setLogPath(String path) {
        logPath = path;
    }

    public static void setLogFileName(String fileName) {
        logFileName = fileName;
    }

    public static void log(int level, boolean devEnable, String tag, String msg) {
        if (ENABLED && devEnable) {
            switch (level) {
            case LV_E:
                Log.e(tag, msg);
                break;
            case LV_W:
                Log.w(tag, msg);
                break;
            case LV_I:
            // Info and debug messages never reach logcat and are written only to the file.
            case LV_D:
            default:
                break;
            }

            if (fileLogEnabled) {
                String levelStr = "";

                switch (level) {
                case LV_E:
                    levelStr = "E";
                    break;
                case LV_W:
                    levelStr = "W";
                    break;
                case LV_I:
                    levelStr = "I";
                    break;
                case LV_D:
                    levelStr = "D";
                    break;
                }

                writeToFile("[" + tag + "][" + levelStr + "] " + msg);
            }
        }
    }

    private static void writeToFile(String msg) {
        try {
            String externalPath = Environment.getExternalStorageDirectory().getPath();
            File file = new File(externalPath + logPath);

            if (!file.exists()) {
                file.mkdirs();
            }

            file = new File(file, logFileName);

            // Opened in append mode and closed on every call, so each line is on disk at once, at
            // the cost of opening the file for every message.
            PrintWriter pw = new PrintWriter(new BufferedWriter(new FileWriter(file, true), 8192));

            pw.println((new Date()).toString() + " : " + msg);
            pw.flush();
            pw.close();
        } catch (Exception e) {
            // With DEBUG false this call logs nothing, so write failures are dropped.
            log(LV_E, DEBUG, TAG, "Exception = " + e.toString());
        }
    }
}
