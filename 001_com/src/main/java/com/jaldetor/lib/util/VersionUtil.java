/*
 * Returns the library version name, logging it together with the build date at info level on every
 * call.
 */
package com.jaldetor.lib.util;

public final class VersionUtil {
    private static final String logTag = VersionUtil.class.getSimpleName();
    private static final boolean enabled = true;

    private static final String versionName = "1.26.00U";
    private static final String buildDate = "2022.06.28";

    public static String getVersion() {
        LogUtil.log(LogUtil.LV_I, enabled, logTag, "Unified SDK: " + versionName + ", " + buildDate);
        return versionName;
    }
}
