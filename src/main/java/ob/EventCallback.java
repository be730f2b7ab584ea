/*
 * Notified for each sent event and each tracked record; AppLog adds and removes these through its
 * shared instance.
 */
package ob;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONObject;

/**
 * 事件回调
 *
 */
public interface EventCallback {
    void onEventSent(@NonNull String category, @Nullable JSONObject data);
    void onTrackRecord(@NonNull String category, @NonNull String event, String valStr, long valLong, long time, String dumpPath);
}
