package jb;

import org.json.JSONException;
import org.json.JSONObject;

import ob.AppLogInstance;

/**
 * Hands what the ad-conversion SDK receives to its AppLog instance: each event's data joins the
 * instance's custom header under the event type's name, so what the app sends afterwards carries it.
 */
public class EventDispatcher {
    public enum EventType {
        StickyBroadcast
    }

    public final AppLogInstance appLog;

    public EventDispatcher(AppLogInstance appLog) {
        this.appLog = appLog;
    }

    public void dispatch(EventType type, String data) {
        try {
            appLog.mergeHeader(new JSONObject().put(type.name(), data));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
