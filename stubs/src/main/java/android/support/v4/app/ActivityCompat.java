package android.support.v4.app;

import android.content.Context;

/**
 * Stand-in for the Android support library's ActivityCompat (com.android.support:support-compat),
 * which no registry here serves as a jar. Only the member the SDK calls: it hands on to
 * Context.checkSelfPermission, which the platform has had since API 23.
 */
public class ActivityCompat {
    public static int checkSelfPermission(Context context, String permission) {
        // Unlike the support library, which calls checkPermission with the process and user ids,
        // this needs API 23 or later.
        return context.checkSelfPermission(permission);
    }
}
