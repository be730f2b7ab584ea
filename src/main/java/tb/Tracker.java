package tb;

import org.json.JSONObject;

/** Tracks the events of one category. */
public interface Tracker {
    void track(String event, JSONObject params);
}
