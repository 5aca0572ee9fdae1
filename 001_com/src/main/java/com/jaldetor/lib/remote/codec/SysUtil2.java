/*
 * Static helpers that pause the calling thread, format the current time, hold one process-wide
 * wake lock, and read this app's version name and label from the package manager. acquireWakeLock
 * and releaseWakeLock share the static wakeLock field, so they work as a pair: a second acquire
 * does nothing until a release clears the field.
 */
package com.jaldetor.lib.remote.codec;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.PowerManager;
import android.util.Log;

import com.jaldetor.lib.util.LogUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SysUtil2 {

	private static final String logTag = "SysUtil";
	private static final boolean debug = true;
	
		/**
	 * 지정된 시간만큼 쉼(sleep).
	 * @param time
	 */
	public static void sleep(long time) {
		LogUtil.log(Log.DEBUG, debug, logTag, "sleep(): time=" + time);
		
		try {
			// When Thread.sleep throws InterruptedException it clears the interrupt status, and
			// the catch only logs, so the method returns early without rethrowing.
			Thread.sleep(time);
		} catch ( InterruptedException e ) {
			LogUtil.log(Log.DEBUG, debug, logTag, "failed to thread sleep!");
		}
	} // sleep()
	
	/**
	 * 지정된 시간만큼 딜레이.
	 * @param time
	 */
	public static void delay(long time) {
		LogUtil.log(Log.DEBUG, debug, logTag, "delay(): time=" + time);
		
		// A zero or negative time skips the sleep. Unlike sleep(), a negative value never reaches
		// Thread.sleep, which would throw IllegalArgumentException.
		if ( time > 0 ) {
			try {
				Thread.sleep(time);
			} catch ( InterruptedException e ) {
				LogUtil.log(Log.DEBUG, debug, logTag, e.toString());
			}
		}
	} // delay()
	
	public static String getDateTime() {
		return formatDateTime("yyyy-MM-dd HH:mm:ss");
	}
	public static String formatDateTime(String format) {
		long time = System.currentTimeMillis();
		
		Date date = new Date(time);
		// Each call builds its own formatter, so no SimpleDateFormat instance is shared between
		// threads. Locale.US keeps digits and names the same on any device locale.
		SimpleDateFormat formatDate = new SimpleDateFormat(format, Locale.US);
		
		return formatDate.format(date);
	}
	
	/**
	 * Non-null means a lock was acquired and not yet released.
	 */
	private static PowerManager.WakeLock wakeLock = null;
	@Deprecated
	@SuppressLint("WakelockTimeout")
	public static void acquireWakeLock(Context context, String name) {
		// While a lock is held, a later call's name is ignored.
		if ( wakeLock != null ) {
			LogUtil.log(1, debug, logTag, "wakeLock([" + name + "]) - Already exist wake lock");
			return;
		}
		
		PowerManager powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
		if ( powerManager != null ) {
			// The lock is acquired without a timeout, so it stays held until releaseWakeLock runs.
			wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, name);
			wakeLock.acquire();
		} else {
			LogUtil.log(0, debug, logTag, "failed to get power manager instance!");
		}
		
		LogUtil.log(Log.DEBUG, debug, logTag, "wakeLock([" + name + "])");
	}
	
	@Deprecated
	public static void releaseWakeLock() {
		if ( wakeLock == null )
			return;
		
		wakeLock.release();
		// Clearing the field lets the next acquireWakeLock create a fresh lock.
		wakeLock = null;
		
		LogUtil.log(Log.DEBUG, debug, logTag, "wakeUnlock()");
	}
	
	@Deprecated
	public static String getVersion2(Context context) {
		String packageName = context.getPackageName();
		
		// Stays empty if the package lookup fails.
		String version = "";
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_META_DATA);
			version = packageInfo.versionName;
		} catch ( PackageManager.NameNotFoundException e ) {
			LogUtil.log(1, debug, logTag, "getVersion() - failed to get package version");
		}
		
		LogUtil.log(Log.DEBUG, debug, logTag, "getVersion() - {" + version + "}");
		
		return version;
	}

	@Deprecated
	public static String getAppName2(Context context) {
		String packageName = context.getPackageName();
		
		String appName = "";
		try {
			PackageManager packageManager = context.getPackageManager();
			
			ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, PackageManager.GET_UNINSTALLED_PACKAGES);
			appName = (String)packageManager.getApplicationLabel(applicationInfo);
		} catch ( PackageManager.NameNotFoundException e ) {
			LogUtil.log(1, debug, logTag, "getAppName() - failed to get application name");
		}

		LogUtil.log(Log.DEBUG, debug, logTag, "getAppName() - {" + appName + "}");
		
		return appName;
	}
}
