/*
 * Holds the port numbers used to reach WIZnet serial-to-Ethernet modules and classifies a model
 * string by how many serial ports it has. Each check method rejects null, then compares the model
 * against a fixed list by exact, case-sensitive equality. The family variants also require the
 * matched list entry to contain a digit group such as "750".
 */
package com.jaldetor.lib.remote.vendor.wiznet;

import android.support.annotation.Nullable;

public class WizDevice {
    /**
     * These ports are public, static and not final, so code elsewhere may reassign them and every
     * later user sees the new value.
     */
    public static int DEVICE_SEGCP_PORT = 50001;
    /**
     * Where the device search is sent: null broadcasts it (255.255.255.255); a host address sends
     * it to that module alone.
     */
    @Nullable
    public static String DEVICE_SEGCP_HOST = null;
    public static int DEVICE_FIRMWARE_UPDATE_PORT = 50002;
    public static int DEVICE_DDNS_PORT = 3030;
    public static int DEVICE_DEFAULT_LOCAL_PORT = 5000;

    /**
     * Model names are matched exactly. "WIZ750SR-100" is listed separately from "WIZ750SR", so a
     * new variant must be added here to be recognised.
     */
    private static final String[] onePortModels = new String[] {
            // WIZ750
            "WIZ750SR",
            "WIZ750SR-100",
            "WIZ750SR-105",
            "WIZ750SR-110",
            // WIZ107SR
            "WIZ107SR",
            // WIZ108SR
            "WIZ108SR"
    };

    private static final String[] twoPortModels = new String[] {
            // WIZ752SR-12x
            "WIZ752SR-12x",
            "WIZ752SR-120",
            "WIZ752SR-125"
    };

    private static final String[] otherDeviceModels = new String[] {
            // WIZ1000
            "WIZ1000",
            // WIZ2000
            "WIZ2000"
    };

    public static boolean isOnePortDevice(@Nullable String model) {

        if (model == null) {
            return false;
        }

        for (String checkedModel : onePortModels) {
            if (checkedModel.equals(model)) {
                return true;
            }
        }

        return false;
    }

    public static boolean isOnePort750Device(@Nullable String model) {

        if (model == null) {
            return false;
        }

        for (String checkedModel : onePortModels) {
            // The substring test applies to the list entry, not the input, so "WIZ750SR-105"
            // passes while "WIZ107SR" fails here even though both are one-port models.
            if (checkedModel.equals(model) && checkedModel.contains("750")) {
                return true;
            }
        }

        return false;
    }

    public static boolean isOnePort107Device(@Nullable String model) {

        if (model == null) {
            return false;
        }

        for (String checkedModel : onePortModels) {
            if (checkedModel.equals(model) && checkedModel.contains("107")) {
                return true;
            }
        }

        return false;
    }

    public static boolean isOnePort108Device(@Nullable String model) {

        if (model == null) {
            return false;
        }

        for (String checkedModel : onePortModels) {
            if (checkedModel.equals(model) && checkedModel.contains("108")) {
                return true;
            }
        }

        return false;
    }

    public static boolean isTwoPortDevice(@Nullable String model) {

        if (model == null) {
            return false;
        }

        // Only exact matches count: "WIZ752SR-12x" is itself a list entry, so a model must equal
        // that literal string to match it.
        for (String checkedModel : twoPortModels) {
            if (checkedModel.equals(model)) {
                return true;
            }
        }

        return false;
    }

    public static boolean isTwoPort752Device(@Nullable String model) {

        if (model == null) {
            return false;
        }

        for (String checkedModel : twoPortModels) {
            if (checkedModel.equals(model) && checkedModel.contains("752")) {
                return true;
            }
        }

        return false;
    }
}
