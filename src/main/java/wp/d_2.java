package wp;

import android.util.Log;

/**
 * The app's log helper.
 */
public final class d_2 {
    private d_2() {
    }

    public static void c(String tag, String msg) {
        Log.d(tag, msg);
    }
}
