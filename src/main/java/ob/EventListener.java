package ob;

import androidx.annotation.NonNull;

import org.json.JSONObject;

/** Hears each event as it is queued. */
public interface EventListener {
    void onEvent(@NonNull String category, @NonNull String event, @NonNull JSONObject data);
}
