package yb;

import android.util.Log;

/**
 * The SDK's log switch: while disabled, its debug and info lines are dropped; warnings always go out.
 */
public final class LogConfig {
    private static volatile boolean enabled;

    public static void setEnabled(boolean on) {
        enabled = on;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static void d(String msg) {
        if (enabled) Log.d("AppLog", msg);
    }

    public static void w(String msg, Throwable e) {
        Log.w("AppLog", msg, e);
    }
}
