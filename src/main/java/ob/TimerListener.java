/*
 * Notified of a delay time, of flushes and of nullable JSON data; AppLog registers it together
 * with a delay.
 */
package ob;

import androidx.annotation.Nullable;

import org.json.JSONObject;

public interface TimerListener {
    void onDelay(long time);

    void onFlush();

    void onData(@Nullable JSONObject jsonObject);
}
