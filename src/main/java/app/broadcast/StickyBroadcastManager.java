/*
 * Listens for one broadcast whose action is derived from the app's package name, and forwards its
 * "data" extra to an event dispatcher as a sticky-broadcast event. registerReceiver creates and
 * registers at most one receiver under the manager's lock. On the first non-empty payload, the
 * receiver dispatches it and unregisters itself through the manager, which clears the shared field
 * so registerReceiver can register again later.
 */
package app.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.bytedance.ads.convert.broadcast.common.EncryptionTools;

import jb.EventDispatcher;

public class StickyBroadcastManager {

    public static final String LOG_TAG = "Convert:StickyBroadcast";

    public final Context context;

    public final EventDispatcher dispatcher;

    public StickyReceiver receiver;

    public StickyBroadcastManager(Context context, final EventDispatcher dispatcher) {
        this.context = context.getApplicationContext();
        this.dispatcher = dispatcher;
    }

    public void registerReceiver() {
        synchronized (this) {
            // The null check makes repeated calls do nothing while a receiver is held.
            if (receiver == null) {
                try {
                    receiver = new StickyReceiver();
                    IntentFilter intentFilter = new IntentFilter();
                    intentFilter.addAction(EncryptionTools.encryptionAction(context.getPackageName()));
                    // From API 33 the flagged overload is used, and RECEIVER_EXPORTED lets
                    // broadcasts from other apps reach this receiver.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        context.registerReceiver(receiver, intentFilter, Context.RECEIVER_EXPORTED);
                    } else {
                        context.registerReceiver(receiver, intentFilter);
                    }
                } catch (Exception e) {
                    // Failures are only logged, and the receiver field keeps the created instance.
                    Log.d(LOG_TAG, "registerReceiver failed");
                }
            }
        }
    }

    public void unregisterReceiver() {
        synchronized (this) {
            if (receiver != null) {
                context.unregisterReceiver(receiver);
                receiver = null;
            }
        }
    }

    public class StickyReceiver extends BroadcastReceiver {

        public final StickyBroadcastManager owner;

        public StickyReceiver() {
            this.owner = StickyBroadcastManager.this;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String data = intent.getStringExtra("data");
            Log.d(LOG_TAG, "onReceive: " + data);
            // A missing or empty payload is ignored, and the receiver stays registered.
            if (TextUtils.isEmpty(data)) {
                return;
            }
            getDispatcher(owner).dispatch(EventDispatcher.EventType.StickyBroadcast, data);
            // Unregistering after dispatch delivers at most one payload per registration.
            owner.unregisterReceiver();
        }
    }

    public static EventDispatcher getDispatcher(final StickyBroadcastManager manager) {
        return manager.dispatcher;
    }
}
