/*
 * Routes tagged messages to Android logcat and, when file logging is on, also appends them as
 * timestamped lines to a file under external storage. Callers pass their own enable flag with each
 * message. A message is emitted only when that flag is set and its level is no higher than the
 * current threshold. The threshold, the file switch, the directory and the file name are static
 * state shared by every caller and changed through the setters.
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
    private static final String logTag = LogUtil.class.getSimpleName();
    private static final boolean enabled = true;

    private static String logPath = "/jaldetor/log";
    private static String logFileName = "/sdk_log.txt";

    /**
     * Lower numbers are more severe, and the threshold keeps any message whose level is at or
     * below it.
     */
    public  static final int LV_NONE    = -1;
    public  static final int LV_E       = 0;
    public  static final int LV_W       = 1;
    public  static final int LV_I       = 2;
    public  static final int LV_D       = 3;
    public  static final int LV_V       = 4;

    /**
     * The default threshold passes error through debug and drops verbose.
     */
    private static int  logLevel        = LV_D;
    private static boolean fileLogEnabled = false;

    /**
     * Out-of-range values are clamped: 9 becomes LV_V, and -5 becomes LV_NONE, which drops every
     * level from error upward.
     */
    public static void setLogLevel(int level) {
        if (level < LV_NONE) {
            level = LV_NONE;
        }

        if (level > LV_V) {
            level = LV_V;
        }

        logLevel = level;
    }

    public static void enableFileLog(boolean enable) {
        fileLogEnabled = enable;
    }

    public static void setLogPath(String path) {
        logPath = path;
    }

    public static void setLogFileName(String fileName) {
        logFileName = fileName;
    }

    public static void log(int level, boolean enable, String tag, String msg) {
        if (enable) {
            // Example: with the threshold at LV_I, an LV_W message (1) is logged and an LV_D
            // message (3) is not.
            if (level <= logLevel) {
                switch (level) {
                    case LV_E:
                        Log.e(tag, msg);
                        break;
                    case LV_W:
                        Log.w(tag, msg);
                        break;
                    case LV_I:
                        Log.i(tag, msg);
                        break;
                    case LV_D:
                        Log.d(tag, msg);
                        break;
                    case LV_V:
                        Log.v(tag, msg);
                        break;
                }

                if (fileLogEnabled) {
                    // A level that passes the threshold but matches no case, such as LV_NONE, gets
                    // no logcat call and an empty level letter here.
                    String levelText = "";
                    switch (level) {
                        case LV_E:
                            levelText = "E";
                            break;
                        case LV_W:
                            levelText = "W";
                            break;
                        case LV_I:
                            levelText = "I";
                            break;
                        case LV_D:
                            levelText = "D";
                            break;
                        case LV_V:
                            levelText = "V";
                            break;
                    }

                    writeToFile2("[" + tag + "]" + "[" + levelText + "]" + " " +  msg);
                }
            }
        }
    }

    /**
     * Opens the file in append mode, writes one line prefixed with the current date, and closes
     * the file on every call; any exception is reported to logcat and not passed to the caller.
     */
    private static void writeToFile2(String msg) {
        try {
            String extSDCard = Environment.getExternalStorageDirectory().getPath();
            File logDir = new File(extSDCard + logPath);
            if (!logDir.exists()) {
                if (!logDir.mkdirs()) {
                    Log.e(logTag, "writeToFile() Failed to make log directory! ==> " + logDir.getAbsolutePath() );
                    return;
                }
            }

            // The directory is the external storage root joined with logPath, and the file name is
            // resolved inside that directory.
            File logFile = new File(logDir, logFileName);

            PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(logFile, true), 8 * 1024));
            out.println(new Date().toString() + " : " + msg);
            out.flush();
            out.close();
        } catch (Exception e) {
            Log.e(logTag, "Exception = " + e.toString());
        }
    }

}
