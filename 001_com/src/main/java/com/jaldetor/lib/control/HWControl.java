/*
 * Drives barcode scanner and RFID hardware power through native calls in the system_control
 * library. That library is loaded only when DeviceUtil.supported() is true, so on other devices
 * any public method here reaches a native method that was never bound, and Java throws
 * UnsatisfiedLinkError. Each public method logs the request and then forwards it to a private
 * native method.
 */
package com.jaldetor.lib.control;

import com.jaldetor.lib.util.DeviceUtil;
import com.jaldetor.lib.util.LogUtil;
import com.jaldetor.lib.remote.codec.SysUtil2;

@SuppressWarnings("JniMissingFunction")
public class HWControl {
    private static final boolean DEBUG = true;
    private static final String TAG = "HWControl";

    static {
        if (DeviceUtil.supported()) {
            System.loadLibrary("system_control");
        }
    }

    public static void enableBarcodePower(boolean enable) {
        LogUtil.log(3, DEBUG, TAG, "enableBarcodePower: enabled=" + enable);
        // On enable, trigger and aim are switched on before the scanner is powered. On disable,
        // power is cut first and then trigger and aim are switched off.
        if (enable) {
            enableScanTrigger(true);
            enableScanAim(true);
            powerScan(true);
        } else {
            powerScan(false);
            enableScanTrigger(false);
            enableScanAim(false);
        }
    }

    public static void enableRfidPower(boolean enable) {
        LogUtil.log(3, DEBUG, TAG, "enableRfidPower: enabled=" + enable);
        // Enabling always power-cycles the RFID module: it is powered off, the code waits via
        // SysUtil2.sleep(100), and then it is powered on, even if it was already on.
        if (enable) {
            powerRfid(false);
            SysUtil2.sleep(100);
        }

        powerRfid(enable);
    }

    public static void enableBarcodeScanTrigger(boolean enable) {
        LogUtil.log(3, DEBUG, TAG, "enableBarcodeScanTrigger: enabled=" + enable);
        enableScanTrigger(enable);
    }

    public static void enableBarcodeScanAim(boolean enable) {
        LogUtil.log(3, DEBUG, TAG, "enableBarcodeScanAim: enabled=" + enable);
        enableScanAim(enable);
    }

    private static native void powerScan(boolean enable);
    private static native void powerRfid(boolean enable);
    private static native void enableScanTrigger(boolean enable);
    private static native void enableScanAim(boolean enable);
    private static native void resetRfid();
}
