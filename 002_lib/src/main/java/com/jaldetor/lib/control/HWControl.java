/*
 * Switches scanner and RFID hardware through native calls, logging each request first. The native
 * library loads only when DeviceUtil.supported() is true. If it was not loaded, calling any of
 * these native methods throws UnsatisfiedLinkError.
 */
package com.jaldetor.lib.control;

import com.jaldetor.lib.BuildInfo;
import com.jaldetor.lib.util.DeviceUtil;
import com.jaldetor.lib.util.LogUtil;
import com.jaldetor.lib.util.SysUtil;

public class HWControl {

	private static final String TAG = "HWControl";
	private static final boolean DEBUG = BuildInfo.DEBUG;

	static {
		if (DeviceUtil.supported())
			System.loadLibrary("system_control");
	}

	private static native void resetRfid();
	private static native void powerRfid(boolean trig);
	private static native void powerScan(boolean trig);
	private static native void enableScanTrigger(boolean trig);
	private static native void enableScanAim(boolean trig);

	public static void enableBarcodePower(boolean enable) {
		LogUtil.log(3, DEBUG, TAG, "enableBarcodePower: enable=" + enable);
		// On enable, trigger and aim are switched on before power. On disable, power is cut before
		// they are switched off, so power is only on while both are enabled.
		if (enable) {
			enableScanTrigger(enable);
			enableScanAim(enable);
	
			powerScan(enable);
		} else {
			powerScan(enable);

			enableScanTrigger(enable);
			enableScanAim(enable);
		}
	}
	
	public static void enableRfidPower(boolean enable) {
		LogUtil.log(3, DEBUG, TAG, "enableRfidPower: enable=" + enable);
		if (enable) {
			// Turning power off and waiting 100 through SysUtil.sleep means every enable passes
			// through an off state, even when power was already on.
			powerRfid(false);
			SysUtil.sleep(100);
		}
		powerRfid(enable);
	}
	
	public static void enableBarcodeScanTrigger(boolean enable) {
		LogUtil.log(3, DEBUG, TAG, "enableBarcodeScanTrigger: enable=" + enable);
		enableScanTrigger(enable);
	}
	
	public static void enableBarcodeScanAim(boolean enable) {
		LogUtil.log(3, DEBUG, TAG, "enableBarcodeScanAim: enable=" + enable);
		enableScanAim(enable);
	}
	
}
