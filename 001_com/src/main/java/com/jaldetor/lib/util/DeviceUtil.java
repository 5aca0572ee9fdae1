package com.jaldetor.lib.util;

import android.os.Build;

import com.jaldetor.lib.remote.vendor.wiznet.WizDevice;

public class DeviceUtil {
    private static final String TAG = "DeviceUtil";
    private static final boolean DEBUG = false;

    private static final String[] SUPPORTED_MODELS = new String[] {
        "711",
        "811",
    };

    /**
     * Substring match on Build.MODEL, so any model name containing "711" or "811" counts as
     * supported.
     */
    public static boolean supported() {
        boolean result = false;
        for (String model: SUPPORTED_MODELS) {
            if (Build.MODEL.contains(model)) {
                result = true;
                break;
            }
        }

        return result;
    }

    /**
     * A remote device is accepted by its name: a handheld whose name holds one of the supported
     * model names, or an ethernet-to-serial evaluation module (remoteE2sEvmSupported).
     */
    public static boolean remoteSupported(String name) {
        if (name == null) {
            return false;
        }
        for (String model: SUPPORTED_MODELS) {
            if (name.contains(model)) {
                return true;
            }
        }
        return remoteE2sEvmSupported(name);
    }

    /**
     * The plain Wiznet module products (evaluation modules), which report no antenna port count.
     */
    public static boolean remoteE2sEvmSupported(String product) {
        return WizDevice.isOnePortDevice(product) || WizDevice.isTwoPortDevice(product);
    }

    /**
     * A built-in module's antenna is fixed, so it is not detected.
     */
    public static boolean antennaDetectionNotSupported() {
        return supported();
    }
}
