/*
 * Small static helpers: thread sleeps that log an interrupt and return, and formatting of the
 * current local time. It also holds one process-wide wake lock in a static field. Lookups of this
 * package's version name and label return an empty string when the package is not found.
 */
package com.jaldetor.lib.codec;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.PowerManager;

import com.jaldetor.lib.util.LogUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SysUtil2 {

    private static final boolean DEBUG = false;
    private static final String TAG = "SysUtil";

    /**
     * Holds at most one lock. acquireWakeLock does nothing while it is set, and releaseWakeLock
     * clears it.
     */
    private static PowerManager.WakeLock wakeLock;

    /**
     * A negative time makes Thread.sleep throw IllegalArgumentException, which is not caught here.
     * An interrupt is logged and ends the wait early.
     */
    public static void sleep2(long time) {
        LogUtil.log(3, DEBUG, TAG, "sleep(): time=" + time);
        try {
            Thread.sleep(time);
        } catch (InterruptedException e) {
            LogUtil.log(3, DEBUG, TAG, "failed to thread sleep!");
        }
    }

    public static void delay2(long time) {
        LogUtil.log(3, DEBUG, TAG, "delay(): time=" + time);
        // Unlike sleep2, a zero or negative time returns at once instead of reaching Thread.sleep.
        if (time > 0) {
            try {
                Thread.sleep(time);
            } catch (InterruptedException e) {
                LogUtil.log(3, DEBUG, TAG, e.toString());
            }
        }
    }

    public static String getCurrentTimestamp() {
        return formatTime("yyyy-MM-dd HH:mm:ss");
    }

    public static String formatTime(String format) {
        long time = System.currentTimeMillis();
        Date date = new Date(time);
        // A new SimpleDateFormat is made per call and uses the default time zone. Locale.US keeps
        // digits and names independent of device language.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format, Locale.US);
        return simpleDateFormat.format(date);
    }

    @Deprecated
    public static void acquireWakeLock(Context context, String tag) {
        // A later acquire with another tag keeps the first lock and its tag.
        if (wakeLock != null) {
            LogUtil.log(1, DEBUG, TAG, "wakeLock([" + tag +"]) - Already exist wake lock");
            return;
        }

        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, tag);
        wakeLock.acquire();

        LogUtil.log(3, DEBUG, TAG, "wakeLock([" + tag +"])");
    }

    @Deprecated
    public static void releaseWakeLock() {
        if (wakeLock == null) {
            return;
        }

        wakeLock.release();
        // Clearing the field lets the next acquireWakeLock create a new lock.
        wakeLock = null;

        LogUtil.log(3, DEBUG, TAG, "wakeUnlock()");
    }

    @Deprecated
    public static String getVersionName(Context context) {
        String packageName = context.getPackageName();
        String version;

        try {
            version = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_META_DATA).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            LogUtil.log(1, DEBUG, TAG, "getVersion() - failed to get package version");
            // Callers get an empty string, not an exception, when the package is not found.
            version = "";
        }

        LogUtil.log(3, DEBUG, TAG, "getVersion() - {" + version + "}");
        return version;
    }

    @Deprecated
    public static String getAppName2(Context context) {
        String packageName = context.getPackageName();
        String appName;

        try {
            PackageManager pm = context.getPackageManager();
            appName = (String) pm.getApplicationLabel(pm.getApplicationInfo(packageName, 8192));
        } catch (PackageManager.NameNotFoundException e) {
            LogUtil.log(1, DEBUG, TAG, "getAppName() - failed to get application name");
            appName = "";
        }

        LogUtil.log(3, DEBUG, TAG, "getAppName() - {" + appName + "}");
        return appName;
    }
}
