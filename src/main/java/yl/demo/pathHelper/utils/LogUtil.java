package yl.demo.pathHelper.utils;

import android.util.Log;

/**
 * You can enable or disable the logs in this class
 */
public final class LogUtil {
    public static long startTime = System.currentTimeMillis();
    /**
     * Off by default, so verbose and debug drop every message until this is set to true.
     */
    private static boolean enabled = false;

    public static void verbose(String tag, String str) {
        if (enabled)
            Log.v(tag, str);
    }

    public static void debug(String tag, String str) {
        if (enabled)
            Log.d(tag, str);
    }
}
