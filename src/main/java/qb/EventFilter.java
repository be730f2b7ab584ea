package qb;

import org.json.JSONObject;

/** Decides which events are kept: an event it rejects is dropped before it is queued. */
public interface EventFilter {
    boolean accept(String category, String event, JSONObject params);
}
