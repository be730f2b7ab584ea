package wp;

import android.util.Log;

/**
 * The app's log helper.
 */
public final class LogUtils {
    private LogUtils() {
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }
}
