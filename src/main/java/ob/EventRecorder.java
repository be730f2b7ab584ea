/*
 * Hooks for recording, saving and deleting events, each keyed by a sequence number and path;
 * payloads may be null.
 */
package ob;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONObject;

public interface EventRecorder {
    void recordEvent(long seq, @NonNull String path, @Nullable JSONObject payload);

    void deleteEvent(long seq, @NonNull String path);

    void saveEvent(long seq, @NonNull String path, @Nullable JSONObject eventObj);
}
