package com.jaldetor.lib.util;

import android.os.Build;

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
}
