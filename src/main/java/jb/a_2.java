package jb;

import android.content.Context;

import app.broadcast.StickyBroadcastManager;
import ob.AppLogInstance;

/**
 * Entry of the ad-conversion SDK: one shared object that starts listening for the conversion data.
 */
public class a_2 {
    public static final a_2 INSTANCE = new a_2();

    public static a_2 c() {
        return INSTANCE;
    }

    /**
     * Dispatches to the given AppLog instance and registers the sticky broadcast receiver.
     */
    public synchronized void e(Context context, AppLogInstance appLog) {
        EventDispatcher dispatcher = new EventDispatcher(appLog);
        StickyBroadcastManager broadcastManager = new StickyBroadcastManager(context, dispatcher);
        broadcastManager.registerReceiver();
    }
}
