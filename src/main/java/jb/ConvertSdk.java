package jb;

import android.content.Context;

import app.broadcast.StickyBroadcastManager;
import ob.AppLogInstance;

/**
 * Entry of the ad-conversion SDK: one shared object that starts listening for the conversion data.
 */
public class ConvertSdk {
    public static final ConvertSdk INSTANCE = new ConvertSdk();

    public static ConvertSdk getInstance() {
        return INSTANCE;
    }

    /**
     * Dispatches to the given AppLog instance and registers the sticky broadcast receiver.
     */
    public synchronized void init(Context context, AppLogInstance appLog) {
        EventDispatcher dispatcher = new EventDispatcher(appLog);
        StickyBroadcastManager broadcastManager = new StickyBroadcastManager(context, dispatcher);
        broadcastManager.registerReceiver();
    }
}
