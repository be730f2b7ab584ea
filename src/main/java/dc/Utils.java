package dc;

import yb.LogConfig;

public final class Utils {
    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /** Logs the warning when the flag is set, and returns the flag. */
    public static boolean warnIfTrue(boolean flag, String warning) {
        if (flag) LogConfig.w(warning, null);
        return flag;
    }
}
