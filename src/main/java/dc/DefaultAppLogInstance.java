/*
 * Implements the analytics instance. Its shared state (pending events, the sequence counter, the
 * profile and the AB values) is guarded by one lock, and network work runs on one Runner created
 * lazily by worker(). init, or initAsync, must run first: it loads or creates the stored uuid and
 * device ids and registers the instance under its app id. start then posts register and schedules
 * upload. track numbers each event and appends it to pending, while upload sends a snapshot with
 * header() through send() and removes that snapshot only on a "success" answer. header() and
 * getCommonParams() collect what every request carries, and after that the blocked keys and
 * privacy list remove keys.
 */
package dc;

import android.Manifest;
import android.accounts.Account;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;

import com.bytedance.applog.oneid.IDBindCallback;

import ac.AbConfig;
import bc.ConfigCallback;
import ob.ActionListener;
import ob.AppLogInstance;
import ob.EventCallback;
import ob.EventListener;
import ob.EventRecorder;
import ob.HeaderProvider;
import ob.InitCallback;
import ob.InitConfig;
import ob.JsonHandler;
import ob.ParamsProvider;
import ob.ResultListener;
import ob.SendCallback;
import ob.TimerListener;
import qb.EventFilter;
import tb.MonitorConfig;
import tb.Tracker;
import vb.Encryptor;
import yb.LogConfig;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's instance. Events are queued with the session, the user and an order number, and go as
 * one batch with the header to the collection server on flush or on the upload interval; a batch
 * that fails stays queued. Device registration runs on start. The user's profile, the settings and
 * AB values fetched from the server, pages, views and deep links become events too.
 */
public class DefaultAppLogInstance implements AppLogInstance {
    /**
     * Reported both in the header and in the URL parameters of every request.
     */
    private static final String SDK_VERSION = "6.16.3";
    private static final String EVENT = "event_v3", PAGE = "page";
    /**
     * These paths are appended to getBaseUrl(), so with no domain set they form relative URLs.
     */
    private static final String REGISTER_PATH = "/service/2/device_register/", UPLOAD_PATH = "/service/2/app_log/";
    private static final String BIND_PATH = "/service/2/id_bind/", AB_PATH = "/service/2/abtest_config/";

    /**
     * Guards pending, seq, profile and ab; eventCallbacks and marks are locked on their own
     * objects instead.
     */
    private final Object lock = new Object();
    /**
     * Events stay here until an upload whose answer has message "success"; reset, clearCache and
     * clearData drop them.
     */
    private final List<JSONObject> pending = new ArrayList<>();
    private final List<SendCallback> sendCallbacks = new CopyOnWriteArrayList<>();
    /**
     * Kept in insertion order; a listener may be null, and every use of it skips nulls.
     */
    private final Map<EventCallback, ResultListener> eventCallbacks = new LinkedHashMap<>();
    private final List<EventRecorder> recorders = new CopyOnWriteArrayList<>();
    private final Map<String, String> headerInfo = new ConcurrentHashMap<>();
    private final Map<String, String> customHeaders = new ConcurrentHashMap<>();
    private final Map<String, Object> customParams = new ConcurrentHashMap<>();
    /**
     * Applied to the events' params, the header and the URL params alike.
     */
    private final Set<String> blocked = ConcurrentHashMap.newKeySet();
    private final Set<String> tags = new ConcurrentSkipListSet<>(), userTags = new ConcurrentSkipListSet<>();
    private final Set<Class<?>> ignored = new CopyOnWriteArraySet<>(), white = new CopyOnWriteArraySet<>();
    /** What was set on views and objects: their tag, id, path, data, and whether a click was tracked. */
    private final Map<Object, JSONObject> marks = new WeakHashMap<>();
    private final JSONObject ab = new JSONObject();
    private final Monitor monitor = new Monitor();
    /** Set while header() asks the provider: one that answers at once gives its headers by the return value. */
    private final ThreadLocal<Boolean> providing = new ThreadLocal<>();
    /**
     * Each SendCallback gets a freshly built header, with false as its first argument, when the
     * provider answers later. An answer given while header() is still asking on the same thread is
     * ignored, because the return value already carries it.
     */
    private final InitCallback headerReady = (ok, v) -> {
        if (ok && providing.get() == null) for (SendCallback s : sendCallbacks) s.onHeaderResult(false, header());
    };

    private volatile Context context;
    private volatile InitConfig config;
    private volatile Runner runner;
    private volatile ScheduledFuture<?> timer;
    /**
     * enabled starts true, so events are tracked before any setting; paused matters only once
     * started.
     */
    private volatile boolean initialized, started, paused, ready, enabled = true, debug, encrypt, sandbox;
    private volatile boolean newSession, newUser;
    /**
     * These start empty, so before init the header and params carry empty ids.
     */
    private volatile String appId = "", appKey, channel = "", uuid = "", did = "", iid = "", sessionId = "";
    private volatile String userId, lastEvent, processName, domain, uploadUrl, region, cookie;
    private volatile Long uid;
    private volatile int version;
    /**
     * seq is never reset, not even by reset(), so event_index keeps rising across sessions.
     * uploadInterval is in milliseconds.
     */
    private volatile long seq, uploadInterval = 30000;
    /**
     * deviceInfo keys are copied into every header; settings is replaced whole by each fetch.
     */
    private volatile JSONObject deviceInfo = new JSONObject(), sessionData, location, profile = new JSONObject(), settings = new JSONObject();
    private volatile MonitorConfig monitorConfig;
    private volatile Map<String, Object> extraParams = new HashMap<>();
    private volatile List<String> privacyList;
    private volatile boolean privacyWhite;
    private volatile HttpClient httpClient = new HttpClient();
    private volatile RequestInterceptor interceptor;
    private volatile HeaderProvider headerProvider;
    private volatile ParamsProvider paramsProvider;
    private volatile JsonHandler jsonHandler;
    private volatile EventFilter eventFilter;
    private volatile EventListener eventListener;
    private volatile ActionListener actionListener, uploadListener;
    private volatile TimerListener timerListener;
    /**
     * The smallest delay in milliseconds that the timer listener hears about; the default is 0.
     */
    private volatile int timerDelay;

    @Override
    public void init(Context context, InitConfig config) {
        synchronized (lock) {
            // initialized is checked under the lock, so of two concurrent calls only the first one
            // initializes.
            if (Utils.warnIfTrue(initialized, "AppLog instance " + appId + " is initialized already")) return;
            // The application context is kept when there is one, so an Activity passed in is not
            // held.
            this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
            this.config = config;
            appId = config.getAppId();
            channel = config.getChannel();
            LogConfig.setEnabled(config.isLogEnable());
            SharedPreferences p = prefs();
            uuid = p.getString("uuid", null);
            newUser = uuid == null;
            // The uuid is stored in the "applog_<appId>" preferences; the first init on an install
            // creates it and marks the user as new.
            if (newUser) p.edit().putString("uuid", uuid = UUID.randomUUID().toString()).apply();
            did = p.getString("did", "");
            iid = p.getString("iid", "");
            // Every init opens a new session.
            newSession();
            // These values are saved for initAsync with usePreInit; the uri config is stored as
            // text, such as "1", and initAsync parses it back.
            this.context.getSharedPreferences("applog_init", 0).edit().putString("app_id", appId)
                    .putString("channel", channel).putString("app_name", config.getAppName())
                    .putString("domain", config.getDomain()).putString("uri_config", String.valueOf(config.getUriConfig())).apply();
            // The runner must exist before start() posts to it.
            worker();
            // setAppId moves this registry entry when the app id changes.
            InstanceRegistry.put(appId, this);
            // initialized is set last, inside the lock, so isInitialized is never true before the
            // setup above is done.
            initialized = true;
            LogConfig.d("AppLog " + appId + " initialized, session " + sessionId);
        }
    }

    @Override
    public void initWithActivity(Context context, InitConfig config, Activity activity) {
        // Checked before init so attach does not run a second time; init checks again under the
        // lock.
        if (Utils.warnIfTrue(initialized, "AppLog instance " + appId + " is initialized already")) return;
        init(context, config);
        if (activity != null) attach(activity);
    }

    @Override
    public void initAsync(Context context, Map<String, String> opt, boolean usePreInit, InitCallback callback) {
        // The saved values are opened on the caller's thread but read on the worker.
        SharedPreferences pre = context.getSharedPreferences("applog_init", 0);
        worker().post(() -> {
            String[] v = new String[5];
            String[] keys = {"app_id", "channel", "app_name", "domain", "uri_config"};
            // A key given in opt always wins. Without usePreInit, opt is used even for absent
            // keys, which become null. Example: opt {app_id: "7"} with usePreInit takes channel,
            // app_name, domain and uri_config from the saved values.
            for (int i = 0; i < 5; i++) v[i] = opt.containsKey(keys[i]) || !usePreInit ? opt.get(keys[i]) : pre.getString(keys[i], null);
            // A missing or empty app id, or an earlier init, ends here with a failure result and
            // no init.
            if (initialized || Utils.isEmpty(v[0])) {
                callback.onResult(false, initialized ? "initialized already" : "no app_id");
                return;
            }
            InitConfig c = new InitConfig(v[0], v[1]);
            c.setAppName(v[2]);
            c.setDomain(v[3]);
            // The text must be an integer, as init saves it; other text throws
            // NumberFormatException on the worker before the callback runs.
            if (v[4] != null) c.setUriConfig(Integer.parseInt(v[4]));
            init(context, c);
            // The callback hears the app id the instance was initialized with.
            callback.onResult(true, v[0]);
        });
    }

    @Override public boolean isInitialized() { return initialized; }

    /** Registers the device with the server, then sends the queue every upload interval. */
    @Override
    public void start() {
        // init creates the runner that start() posts to, so start() is ignored before it.
        if (Utils.warnIfTrue(!initialized, "AppLog is not initialized, start() is ignored")) return;
        started = true;
        paused = false;
        // Registration runs on the worker; schedule() then sets up the repeated upload.
        runner.post(this::register);
        schedule();
    }

    @Override
    public void pause() {
        paused = true;
        schedule();
    }

    /**
     * Synchronized so that a cancel and its replacement never interleave. When paused or not
     * started, timer is null and only flush or debug mode uploads.
     */
    private synchronized void schedule() {
        // cancel(false) lets an upload that is already running finish.
        if (timer != null) timer.cancel(false);
        timer = isRunning() ? runner.repeat(this::upload, uploadInterval) : null;
    }

    @Override public boolean isStarted() { return started; }
    @Override public boolean isReady() { return ready; }
    @Override public boolean isRunning() { return started && !paused; }
    @Override public void setDebug(boolean debug) { this.debug = debug; }
    @Override public void setEnabled(boolean enabled) { this.enabled = enabled; }
    @Override public boolean isEnabled() { return enabled; }
    @Override public void setProcessName(String processName) { this.processName = processName; }
    @Override public InitConfig getConfigOptions() { return config; }
    @Override public Context getContext() { return context; }
    @Override public void setContext(Context context) { this.context = context; }
    @Override public void setAppContext(Context context) { this.context = context.getApplicationContext(); }
    @Override public Runner getRunner() { return runner; }

    /**
     * Synchronized so initAsync and init never create two runners.
     */
    private synchronized Runner worker() {
        if (runner == null) runner = new Runner("applog");
        return runner;
    }

    /**
     * The preferences are per app id, so after setAppId this reads and writes a different file.
     */
    private SharedPreferences prefs() {
        return context.getSharedPreferences("applog_" + appId, 0);
    }

    private void newSession() {
        sessionId = UUID.randomUUID().toString();
        newSession = true;
        // sessionData belongs to the old session, so the header stops carrying it.
        sessionData = null;
    }

    /** A new session; the user and the pending events are cleared. */
    @Override
    public void reset() {
        synchronized (lock) {
            // uuid, did and iid are kept; only the session and the user change.
            newSession();
            userId = null;
            uid = null;
            pending.clear();
        }
    }

    @Override
    public void clearCache() {
        synchronized (lock) { pending.clear(); }
    }

    /** Drops the pending events and the stored identity: the install gets a new uuid and registers anew. */
    @Override
    public void clearData() {
        synchronized (lock) {
            pending.clear();
            did = iid = "";
            ready = false;
            newUser = true;
            // Without a context nothing is stored and the uuid in memory stays as it was.
            if (context != null) prefs().edit().clear().putString("uuid", uuid = UUID.randomUUID().toString()).apply();
            // A started instance registers again on the worker to get new ids.
            if (started) runner.post(this::register);
        }
    }

    @Override public String getAppName() { return config == null || config.getAppName() == null ? "" : config.getAppName(); }
    @Override public String getAppId() { return appId; }

    @Override
    public void setAppId(String appId) {
        // init sets appId from its config, so a setAppId made before init is overwritten there.
        if (initialized) {
            InstanceRegistry.remove(this.appId, this);
            InstanceRegistry.put(appId, this);
        }
        this.appId = appId;
    }

    @Override public String getAppKey() { return appKey; }
    @Override public void setAppKey(String appKey) { this.appKey = appKey; }
    @Override public String getChannel() { return channel; }
    @Override public void setChannel(String channel) { this.channel = channel; }
    @Override public String getUuid() { return uuid; }
    @Override public String getDid() { return did; }
    @Override public String getLegacyId() { return iid; }
    @Override public String getSessionId() { return sessionId; }
    @Override public boolean isNewSession() { return newSession; }
    @Override public boolean isNewUser() { return newUser; }
    @Override public String getUserId() { return userId; }
    @Override public void setUserId(String userId) { this.userId = userId; }
    @Override public void setUid(Long uid) { this.uid = uid; }
    @Override public String getOaid() { return deviceInfo.optString("oaid"); }
    @Override public String getSdkVersion() { return SDK_VERSION; }

    @Override
    public String getRegion() {
        if (region != null) return region;
        int u = config == null ? 0 : config.getUriConfig();
        // An explicit region wins. Otherwise uri config 1 gives "sg" and 2 gives "va", and any
        // other value, or no config, gives "cn".
        return u == 1 ? "sg" : u == 2 ? "va" : "cn";
    }

    @Override public void setRegion(String region) { this.region = region; }

    @Override
    public String getBaseUrl() {
        String d = domain != null ? domain : config != null ? config.getDomain() : null;
        // A domain from setDomain wins over the config's; with neither, the base is "".
        return d == null ? "" : d;
    }

    @Override public void setDomain(String domain) { this.domain = domain; }
    @Override public void setVersion(int version) { this.version = version; }
    @Override public int getVersion() { return version; }
    @Override public String getLastEvent() { return lastEvent; }

    @Override
    public void trackEvent(String event, JSONObject data) {
        // The copy keeps later changes by the caller out of the queued event.
        track(EVENT, event, copy(data), null);
    }

    /** The JSON is the event's body: its keys go at the event's top level, its "params" are the params. */
    @Override
    public void trackJson(String event, JSONObject data) {
        JSONObject body = copy(data);
        JSONObject params = body.optJSONObject("params");
        // The body's own keys stay at the top level, but track overwrites category, event, params,
        // session_id and the other keys it sets. Example: {"params":{"a":1},"x":2} gives an event
        // with x 2 and params {a:1}.
        track(EVENT, event, params == null ? new JSONObject() : params, body);
    }

    @Override
    public void trackBundle(String event, Bundle bundle) {
        track(EVENT, event, json(bundle), null);
    }

    @Override
    public void trackDelayed(String event, JSONObject data, int delayTime) {
        // Copied now, so changes the caller makes during the delay do not reach the event.
        JSONObject params = copy(data);
        TimerListener t = timerListener;
        // With the default threshold of 0, a set timer listener hears every delay.
        if (t != null && delayTime >= timerDelay) t.onDelay(delayTime);
        // The event's index and time are taken when it runs, not when this is called.
        worker().postDelayed(() -> track(EVENT, event, params, null), delayTime);
    }

    @Override
    public void trackWithDelay(String event, Bundle params, int delayTime) {
        trackDelayed(event, json(params), delayTime);
    }

    /** Its own category: the type names it, and its results go to the SendCallbacks' onCustomResult. */
    @Override
    public void trackCustom(String eventType, JSONObject data) {
        // A category other than "event_v3" and "page" makes a successful upload also call
        // onCustomResult for this event.
        track(eventType, eventType, copy(data), null);
    }

    /** The event queued, or null if it was not. */
    private JSONObject track(String category, String event, JSONObject params, JSONObject body) {
        // A disabled instance records nothing and leaves seq unchanged.
        if (!enabled) return null;
        EventFilter f = eventFilter;
        // The filter sees params before the blocked keys are removed from them.
        if (f != null && !f.accept(category, event, params)) return null;
        // Params are changed in place; every caller passes an object of its own.
        for (String k : blocked) params.remove(k);
        JSONObject e = body == null ? new JSONObject() : body;
        long n, time = System.currentTimeMillis();
        synchronized (lock) {
            // Incremented under the same lock as the append, so event_index is unique and follows
            // the order in pending; the first event gets 1.
            n = ++seq;
            try {
                // JSONObject.put with a null value removes the key, so user_unique_id and user_id
                // are absent while no user is set.
                e.put("category", category).put("event", event).put("params", params).put("session_id", sessionId)
                        .put("user_unique_id", userId).put("user_id", uid).put("event_index", n).put("local_time_ms", time);
            } catch (JSONException ex) {
                throw new IllegalArgumentException(ex);
            }
            pending.add(e);
            lastEvent = event;
            // The first event of a session clears the new-session flag.
            newSession = false;
        }
        // Recorders, the listener and the callbacks run on the caller's thread, outside the lock;
        // recorders get the same object that sits in pending.
        for (EventRecorder r : recorders) r.recordEvent(n, category, e);
        EventListener l = eventListener;
        if (l != null) l.onEvent(category, event, params);
        // Callbacks get the params as text, the event index, the time and the current upload URL.
        for (EventCallback c : callbacks().keySet()) c.onTrackRecord(category, event, params.toString(), n, time, uploadUrl());
        count("tracked", 1);
        // In debug mode every event posts an upload of the whole queue.
        if (debug) flush();
        // handleDeepLink passes this same queued object to the JsonHandler.
        return e;
    }

    private static JSONObject copy(JSONObject o) {
        try {
            // A deep copy through the JSON text; null gives an empty object.
            return o == null ? new JSONObject() : new JSONObject(o.toString());
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static JSONObject json(Bundle b) {
        JSONObject o = new JSONObject();
        // JSONObject.wrap turns arrays, collections and maps into JSON; a value it cannot wrap
        // becomes null, and put then leaves its key out.
        if (b != null) for (String k : b.keySet()) put(o, k, JSONObject.wrap(b.get(k)));
        return o;
    }

    private static List<String> keys(JSONObject o) {
        List<String> list = new ArrayList<>();
        // A snapshot of the names, so callers can remove keys while going through it, as header()
        // does.
        for (Iterator<String> it = o.keys(); it.hasNext(); ) list.add(it.next());
        return list;
    }

    private static JSONObject obj(String k, Object v) {
        return put(new JSONObject(), k, v);
    }

    private static JSONObject put(JSONObject o, String k, Object v) {
        try {
            // Returns the same object, so calls chain; the checked JSONException becomes an
            // IllegalArgumentException.
            return o.put(k, v);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Override public void setEventFilter(EventFilter filter) { eventFilter = filter; }
    @Override public EventFilter getEventBus() { return eventFilter; }
    @Override public void setEventListener(EventListener listener) { eventListener = listener; }
    @Override public EventListener getEventListener() { return eventListener; }

    /** The listener hears the delays of at least delayTime ms, each flush and each batch's data. */
    @Override
    public void setTimerListener(int delayTime, TimerListener listener) {
        // Both are read on every trackDelayed call, upload and flush.
        timerDelay = delayTime;
        timerListener = listener;
    }

    /** The header the next request carries. */
    private JSONObject header() {
        JSONObject h = new JSONObject();
        try {
            // Later sources overwrite earlier ones: device info, then header info, then provided
            // headers, then "custom", then "imei". Example: a device info "channel" replaces the
            // channel here. Null values such as a missing user leave their keys out.
            h.put("aid", appId).put("app_name", getAppName()).put("channel", channel).put("app_key", appKey)
                    .put("uuid", uuid).put("device_id", did).put("install_id", iid).put("user_unique_id", userId)
                    .put("user_id", uid).put("session_id", sessionId).put("sdk_version", SDK_VERSION).put("region", getRegion())
                    .put("os", "Android").put("os_version", Build.VERSION.RELEASE).put("process_name", processName)
                    .put("version_code", version).put("session_data", sessionData).put("location", location)
                    .put("tags", tags.isEmpty() ? null : new JSONArray(tags)).put("sandbox", sandbox ? true : null);
            String bucket = getAbBucket();
            // Present only when some AB value carries a vid.
            if (!bucket.isEmpty()) h.put("ab_sdk_version", bucket);
            JSONObject d = deviceInfo;
            for (String k : keys(d)) h.put(k, d.get(k));
            for (Map.Entry<String, String> e : headerInfo.entrySet()) h.put(e.getKey(), e.getValue());
            HeaderProvider p = headerProvider;
            // The flag is set just around the provider call and removed in finally, so a throwing
            // provider does not leave it set.
            providing.set(true);
            Map<String, String> provided;
            try {
                provided = p == null ? null : p.provideHeaders(headerReady);
            } finally {
                providing.remove();
            }
            if (provided != null) for (Map.Entry<String, String> e : provided.entrySet()) h.put(e.getKey(), e.getValue());
            // Custom headers go nested under "custom", not at the top level.
            if (!customHeaders.isEmpty()) h.put("custom", new JSONObject(customHeaders));
            // With IMEI off this put of null also removes any "imei" that the device info brought
            // in.
            h.put("imei", config != null && config.isImeiEnable() ? imei() : null);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        // Blocked keys are removed after all sources, so no source can bring them back.
        for (String k : blocked) h.remove(k);
        List<String> privacy = privacyList;
        if (privacy != null) {
            // A key is removed when its membership differs from the list kind. A white list
            // ["aid"] keeps only aid, a black list ["aid"] drops only aid, and an empty white list
            // drops every key.
            for (String k : keys(h)) if (privacy.contains(k) != privacyWhite) h.remove(k);
        }
        return h;
    }

    @SuppressWarnings("deprecation")
    private String imei() {
        // An IMEI in the device info wins over asking the platform.
        String imei = deviceInfo.optString("imei", null);
        if (imei == null && context != null) {
            try {
                imei = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
            } catch (RuntimeException e) {
                LogConfig.d("no IMEI: " + e);
            }
        }
        return imei;
    }

    @Override public void setHeaderProvider(HeaderProvider provider) { headerProvider = provider; }

    @Override
    public void setHeaderInfo(Map<String, String> headers) {
        // Replaces all header info; null leaves it empty.
        headerInfo.clear();
        if (headers != null) headerInfo.putAll(headers);
    }

    @Override
    public void setCustomHeaders(JSONObject header) {
        customHeaders.clear();
        mergeHeader(header);
    }

    @Override
    public void mergeHeader(JSONObject header) {
        // Each value is stored as its text, so a number 5 becomes "5".
        if (header != null) for (String k : keys(header)) customHeaders.put(k, header.optString(k));
    }

    @Override public Map<String, String> getCustomHeaders() { return new HashMap<>(customHeaders); }
    @Override public void setDeviceInfo(JSONObject deviceJson) { deviceInfo = copy(deviceJson); }

    @Override
    public void setLocation(float latitude, float longitude, String addr) {
        // A null address leaves the "address" key out.
        location = put(put(obj("latitude", latitude), "longitude", longitude), "address", addr);
    }

    /** Data of the current session: the header carries it until the next session. */
    @Override public void setSessionData(JSONObject data) { sessionData = copy(data); }

    /** The Cookie of the next requests: reset replaces it, else the value is added. */
    @Override
    public void setUserCookie(boolean reset, String value) {
        // Example: "a=1" then "b=2" gives "a=1; b=2"; reset with "c=3" gives just "c=3".
        cookie = reset || cookie == null ? value : cookie + "; " + value;
    }

    @Override public void setCustomParam(String key, Object value) { customParams.put(key, value); }

    @Override
    public void removeParam(String param) {
        // Params from the ParamsProvider are not affected.
        customParams.remove(param);
        extraParams.remove(param);
    }

    /**
     * Copied, so later changes to the caller's map are not seen.
     */
    @Override public void setExtraParams(HashMap<String, Object> params) { extraParams = new HashMap<>(params); }
    @Override public void setParamsProvider(ParamsProvider paramsProvider) { this.paramsProvider = paramsProvider; }
    @Override public ParamsProvider getParamsProvider() { return paramsProvider; }

    /** The params every request's URL carries. */
    @Override
    public JSONObject getCommonParams() {
        // Later sources overwrite earlier keys: the base values, then extra params, then custom
        // params, then the provider's.
        JSONObject p = obj("aid", appId);
        put(p, "channel", channel);
        put(p, "device_id", did);
        put(p, "iid", iid);
        put(p, "version_code", version);
        put(p, "sdk_version", SDK_VERSION);
        put(p, "os", "android");
        put(p, "region", getRegion());
        // A null extra value removes the key, so {"channel": null} leaves the URL without a
        // channel.
        for (Map.Entry<String, Object> e : extraParams.entrySet()) put(p, e.getKey(), e.getValue());
        for (Map.Entry<String, Object> e : customParams.entrySet()) put(p, e.getKey(), e.getValue());
        ParamsProvider pp = paramsProvider;
        Map<String, String> provided = pp == null ? null : pp.getParams();
        if (provided != null) for (Map.Entry<String, String> e : provided.entrySet()) put(p, e.getKey(), e.getValue());
        // Removed last, so the provider's params are blocked too.
        for (String k : blocked) p.remove(k);
        return p;
    }

    /** Those keys leave neither in the header, the URL nor the events' params. */
    @Override
    public void setBlockedKeys(String[] keys) {
        // Each call replaces the previous set.
        blocked.clear();
        blocked.addAll(Arrays.asList(keys));
    }

    /** A white list lets only its header keys go, a black list keeps its keys back. */
    @Override
    public void setPrivacyList(List<String> list, boolean isWhiteList) {
        privacyWhite = isWhiteList;
        // Copied, so changes the caller makes to the list later have no effect.
        privacyList = list == null ? null : new ArrayList<>(list);
    }

    /**
     * An empty list reports false, even though header() still filters by it.
     */
    @Override public boolean isPrivacyMode() { return privacyList != null && !privacyList.isEmpty(); }

    private String uploadUrl() {
        // An explicit URL wins over base URL plus upload path.
        return uploadUrl != null ? uploadUrl : getBaseUrl() + UPLOAD_PATH;
    }

    @Override public void setUploadUrl(String url) { uploadUrl = url; }

    @Override
    public void setUploadInterval(long interval) {
        // A stopped or paused instance takes the new interval at its next start.
        uploadInterval = interval;
        if (isRunning()) schedule();
    }

    @Override
    public void flush() {
        // Returns at once; the upload runs on the worker.
        worker().post(this::upload);
    }

    /** Uploads now and waits until that upload is done. */
    @Override
    public void forceFlush() {
        try {
            // The future is waited on for up to 60 seconds; a timeout or failure is only logged.
            worker().post(this::upload).get(60, TimeUnit.SECONDS);
        } catch (Exception e) {
            LogConfig.w("forceFlush failed", e);
        }
    }

    private void register() {
        String err = null;
        // Built before the answer, so it carries the stored ids, or empty ones on a new install.
        JSONObject header = header();
        try {
            // The body is {"header": ...} and is never encrypted.
            JSONObject res = new JSONObject(send(getBaseUrl() + REGISTER_PATH, obj("header", header).toString().getBytes(StandardCharsets.UTF_8), false));
            // getString throws when an id is missing, which counts as a failure: the ids and ready
            // stay as they were.
            did = res.getString("device_id");
            iid = res.getString("install_id");
            // The server's new_user wins; without it the current value stays.
            newUser = res.optBoolean("new_user", newUser);
            // Stored so the next init starts with these ids.
            prefs().edit().putString("did", did).putString("iid", iid).apply();
            ready = true;
            // The callbacks get the header with the new ids.
            header.put("device_id", did).put("install_id", iid);
            for (SendCallback s : sendCallbacks) {
                s.onHeaderResult(true, header);
                // config is null when the answer has none.
                s.onConfigResult(true, res.optJSONObject("config"));
            }
        } catch (Exception e) {
            err = String.valueOf(e);
            LogConfig.w("device register failed", e);
            // On failure onHeaderResult is not called.
            for (SendCallback s : sendCallbacks) s.onConfigResult(false, null);
        }
        // Formatted in the device's time zone.
        String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        for (SendCallback s : sendCallbacks) {
            try {
                // Called for every callback, on success and on failure; a missing user is passed
                // as "".
                s.onSessionResult(err == null, err, did, iid, userId == null ? "" : userId, sessionId, date);
            } catch (JSONException e) {
                LogConfig.w("onSessionResult failed", e);
            }
        }
    }

    private void upload() {
        TimerListener t = timerListener;
        // onFlush is heard even when nothing is pending.
        if (t != null) t.onFlush();
        List<JSONObject> batch;
        // A snapshot under the lock; events tracked while it is sent wait for the next upload.
        synchronized (lock) { batch = new ArrayList<>(pending); }
        // An empty queue sends nothing and calls no other listener.
        if (batch.isEmpty()) return;
        Map<EventCallback, ResultListener> cbs = callbacks();
        JSONObject body = new JSONObject();
        String result;
        boolean ok;
        try {
            // The events array holds the queued objects themselves, so changes a handler makes to
            // them stay in pending if the upload fails.
            body.put("header", header()).put("events", new JSONArray(batch));
            JsonHandler h = jsonHandler;
            // The handler, the timer listener and the result listeners see, and may change, the
            // body before it is turned into bytes.
            if (h != null) h.handleJson(body);
            if (t != null) t.onData(body);
            for (ResultListener l : cbs.values()) if (l != null) l.onBegin(body);
            byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
            // The whole body is encrypted; send() marks this in the content type.
            if (encrypt) bytes = getEncryptor().encrypt(bytes);
            result = send(uploadUrl(), bytes, encrypt);
            // Only a JSON answer whose message is "success" counts: a 200 with another message
            // keeps the events.
            ok = "success".equals(new JSONObject(result).optString("message"));
        } catch (Exception e) {
            // Every exception, including HttpError for a non-200 answer, counts as a failure, and
            // its text becomes the result.
            result = String.valueOf(e);
            ok = false;
            LogConfig.w("upload failed, " + batch.size() + " events kept", e);
        }
        // removeAll matches by JSONObject's identity equals, so exactly the snapshot's events
        // leave the queue.
        if (ok) synchronized (lock) { pending.removeAll(batch); }
        // Counted once per event in the batch, not once per request.
        count(ok ? "sent" : "failed", batch.size());
        for (JSONObject e : batch) {
            long n = e.optLong("event_index");
            String cat = e.optString("category");
            for (EventRecorder r : recorders) {
                // On success recorders delete the event; on failure they save it.
                if (ok) r.deleteEvent(n, cat);
                else r.saveEvent(n, cat, e);
            }
            for (SendCallback s : sendCallbacks) {
                s.onUploadResult(e.optString("event"), e.toString(), result);
                // Example: "profile" events and trackCustom events reach onCustomResult;
                // "event_v3" and "page" events do not.
                if (ok && !cat.equals(EVENT) && !cat.equals(PAGE)) s.onCustomResult(cat, e.toString());
            }
            // Only successful uploads tell the event callbacks the event was sent.
            if (ok) for (EventCallback c : cbs.keySet()) c.onEventSent(cat, e);
        }
        JSONObject res;
        try {
            // A result that is not JSON, such as an exception's text, is wrapped as {"error":
            // text}.
            res = new JSONObject(result);
        } catch (JSONException e) {
            res = obj("error", result);
        }
        for (ResultListener l : cbs.values()) {
            if (l == null) continue;
            // onSuccess only when ok; onEnd in every case.
            if (ok) l.onSuccess(res);
            l.onEnd(res);
        }
        ActionListener u = uploadListener;
        // The upload listener gets the raw result text, on success and on failure.
        if (u != null) u.onAction(new ActionListener.ActionEvent(result));
    }

    /** Sends through the interceptor and the HttpClient; the answer's body, or an exception if it is not 200. */
    private String send(String url, byte[] body, boolean encrypted) throws Exception {
        StringBuilder q = new StringBuilder(url).append(url.contains("?") ? '&' : '?');
        JSONObject params = getCommonParams();
        for (Iterator<String> it = params.keys(); it.hasNext(); ) {
            String k = it.next();
            // getString gives numbers as text; the separator is added only between parameters.
            q.append(URLEncoder.encode(k, "UTF-8")).append('=').append(URLEncoder.encode(params.getString(k), "UTF-8")).append(it.hasNext() ? "&" : "");
        }
        HttpClient.Request req = new HttpClient.Request(q.toString(), body);
        // The content type tells an encrypted body from plain JSON.
        req.headers.put("Content-Type", encrypted ? "application/octet-stream;tt-data=a" : "application/json; charset=utf-8");
        if (cookie != null) req.headers.put("Cookie", cookie);
        RequestInterceptor i = interceptor;
        // The interceptor may change the URL, the headers or the body before sending.
        if (i != null) i.intercept(req);
        HttpClient.Response res = httpClient.send(req);
        ActionListener a = actionListener;
        // Heard for every answer, failures included, before the status is checked.
        if (a != null) a.onAction(new ActionListener.ActionEvent(res.body));
        // The thrown error keeps the status for bindOneId.
        if (res.code != 200) throw new HttpError(res.code, "HTTP " + res.code + ": " + res.body);
        return res.body;
    }

    /**
     * Carries the HTTP status so callers can report it.
     */
    private static final class HttpError extends IOException {
        final int code;

        HttpError(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    private JSONObject post(String path, JSONObject body) throws Exception {
        // Never encrypted; an answer that is not JSON throws JSONException.
        return new JSONObject(send(getBaseUrl() + path, body.toString().getBytes(StandardCharsets.UTF_8), false));
    }

    @Override public void setEncrypt(boolean encrypt) { this.encrypt = encrypt; }

    /** The encoder of this app's upload bodies, keyed by its app id. */
    @Override public Encryptor getEncryptor() { return new Encryptor(appId); }
    @Override public void setHttpClient(HttpClient client) { httpClient = client; }
    @Override public HttpClient getMetrics() { return httpClient; }
    @Override public void setRequestInterceptor(RequestInterceptor interceptor) { this.interceptor = interceptor; }
    @Override public void setJsonHandler(JsonHandler handler) { jsonHandler = handler; }
    @Override public JsonHandler getJsonHandler() { return jsonHandler; }
    @Override public void setActionListener(ActionListener listener) { actionListener = listener; }
    @Override public void setUploadListener(ActionListener listener) { uploadListener = listener; }
    @Override public void addSendCallback(SendCallback callback) { sendCallbacks.add(callback); }
    @Override public void removeSendCallback(SendCallback callback) { sendCallbacks.remove(callback); }

    private Map<EventCallback, ResultListener> callbacks() {
        // A copy made under the map's lock, so dispatch runs without it and callbacks may add or
        // remove during dispatch.
        synchronized (eventCallbacks) { return new LinkedHashMap<>(eventCallbacks); }
    }

    @Override
    public void addEventCallback(EventCallback callback, ResultListener listener) {
        // Adding the same callback again replaces its listener.
        synchronized (eventCallbacks) { eventCallbacks.put(callback, listener); }
    }

    @Override public void addEventCallback(EventCallback callback) { addEventCallback(callback, null); }

    @Override
    public void removeEventCallback(EventCallback callback) {
        synchronized (eventCallbacks) { eventCallbacks.remove(callback); }
    }

    /** Replaces every callback added before with this one. */
    @Override
    public void setEventCallback(EventCallback callback, ResultListener listener) {
        synchronized (eventCallbacks) {
            // A null callback is also stored.
            eventCallbacks.clear();
            eventCallbacks.put(callback, listener);
        }
    }

    /** Recorders join: each one added hears every event. */
    @Override public void setEventRecorder(EventRecorder recorder) { recorders.add(recorder); }
    @Override public void removeEventRecorder(EventRecorder recorder) { recorders.remove(recorder); }

    /** Sets a key of the profile, which goes to the server as a profile event. */
    @Override public void setUserInfo(String key, String value) { profile(false, obj(key, value)); }

    /** The properties replace the profile. */
    @Override public void setUserProperties(JSONObject userProperties) { profile(true, userProperties); }

    /** The data's keys join the profile. */
    @Override public void mergeUserData(JSONObject jsonObject) { profile(false, jsonObject); }

    /** The user (a JSONObject, a Map, or an object whose public fields are read) replaces the profile. */
    @Override
    public void setUserObject(Object user) {
        Object w = JSONObject.wrap(user);
        JSONObject d = w instanceof JSONObject ? (JSONObject) w : new JSONObject();
        // When wrap gives a JSONObject, which happens for a Map or a JSONObject, it is the
        // profile. Otherwise the public fields, inherited ones too, are read.
        if (d != w) for (Field f : user.getClass().getFields()) {
            try {
                // Static fields are skipped; a value that wraps to null leaves its key out.
                if (!Modifier.isStatic(f.getModifiers())) put(d, f.getName(), JSONObject.wrap(f.get(user)));
            } catch (IllegalAccessException e) {
                throw new IllegalArgumentException(e);
            }
        }
        profile(true, d);
    }

    private void profile(boolean replace, JSONObject data) {
        // The copy keeps later caller changes out of both the profile and the event.
        JSONObject d = copy(data);
        synchronized (lock) {
            // The new profile is a fresh object assigned whole, so readers never see it half
            // built.
            JSONObject p = replace ? new JSONObject() : copy(profile);
            for (String k : keys(d)) put(p, k, d.opt(k));
            profile = p;
        }
        // The event carries only this data, not the whole profile. Example: profile {a:1} merged
        // with {b:2} becomes {a:1,b:2}, and the event's params are {b:2}.
        track("profile", replace ? "__profile_set" : "__profile_update", d, null);
    }

    @Override
    public JSONObject getCustomProfile() {
        JSONObject p = profile;
        // An empty profile gives null; otherwise a copy, so callers cannot change the stored one.
        return p.length() == 0 ? null : copy(p);
    }

    /** A tag of this install: the header carries the tags. */
    @Override public void setTag(String name) { tags.add(name); }

    /** A tag of the user: it joins the profile's "user_tags". */
    @Override
    public void setUserTag(String name) {
        userTags.add(name);
        // The whole sorted set is sent each time: adding "b" then "a" sends ["a","b"].
        mergeUserData(obj("user_tags", new JSONArray(userTags)));
    }

    @Override
    public void removeTag(String name) {
        tags.remove(name);
        // The profile is updated only for a user tag; removing the last one sends an empty array.
        if (userTags.remove(name)) mergeUserData(obj("user_tags", new JSONArray(userTags)));
    }

    @Override
    public void bindAccount(Account account) {
        // Merged into the profile, so it is tracked as a profile update.
        mergeUserData(put(obj("account_name", account.name), "account_type", account.type));
    }

    /** The server binds the ids to one id: the callback hears its answer, with that "one_id", or the failure. */
    @Override
    public void bindOneId(Map<String, String> params, IDBindCallback callback) {
        worker().post(() -> {
            try {
                // The body is {"header": ..., "identities": params}; the header is built, and the
                // callback runs, on the worker.
                callback.onSuccess(post(BIND_PATH, put(obj("header", header()), "identities", new JSONObject(params))));
            } catch (Exception e) {
                // Failures that are not HTTP errors report -1.
                callback.onFail(e instanceof HttpError ? ((HttpError) e).code : -1, String.valueOf(e));
            }
        });
    }

    /** With AB on, fetches the app's settings; their "ab" holds the AB values. */
    @Override public void fetchConfig(JSONObject params, ConfigCallback callback) { settings("params", params, callback); }

    /** Like fetchConfig, but the params join the server's settings first. */
    @Override public void syncData(JSONObject params, ConfigCallback callback) { settings("sync", params, callback); }

    private void settings(String key, JSONObject params, ConfigCallback callback) {
        // With AB off the callback fails at once, on the caller's thread.
        if (config == null || !config.isAbEnable()) {
            callback.onFailure("AB is off");
            return;
        }
        // The header is built on the caller's thread, before the request is posted.
        JSONObject body = put(obj("header", header()), key, copy(params));
        worker().post(() -> {
            JSONObject data;
            try {
                // A missing "data" object throws, and the callback hears a failure.
                data = post(AB_PATH, body).getJSONObject("data");
            } catch (Exception e) {
                callback.onFailure(String.valueOf(e));
                return;
            }
            // The settings are replaced whole.
            settings = data;
            JSONObject values = data.optJSONObject("ab");
            // AB values merge key by key, so keys missing from this answer stay. Example: ab {x}
            // plus an answer of {y} gives {x, y}.
            if (values != null) synchronized (lock) { for (String k : keys(values)) put(ab, k, values.opt(k)); }
            callback.onSuccess(data);
        });
    }

    /** The fetched setting, or the default when it is absent or not of the default's type. */
    @SuppressWarnings("unchecked")
    @Override
    public <T> T getConfig(String key, T defVal) {
        Object v = settings.opt(key);
        // The type must match the default's class. A default "1" with a setting of 5 gives "1",
        // and a null default takes any value.
        return v != null && (defVal == null || defVal.getClass().isInstance(v)) ? (T) v : defVal;
    }

    @Override
    public <T> T getAs(String key, T defVal, Class<T> cls) {
        Object v = settings.opt(key);
        // A missing key gives the default, since isInstance(null) is false.
        return cls.isInstance(v) ? cls.cast(v) : defVal;
    }

    @Override
    public AbConfig getAbConfig() {
        // A copy under the lock, so later fetches do not change the returned config.
        synchronized (lock) { return new AbConfig(copy(ab)); }
    }

    /** The vids of the AB values from experiments, sorted and joined by commas. */
    @Override
    public String getAbBucket() {
        // A TreeSet drops duplicates and sorts as text: vids "20", "3" and "20" give "20,3".
        Set<String> vids = new TreeSet<>();
        synchronized (lock) {
            for (String k : keys(ab)) {
                JSONObject o = ab.optJSONObject(k);
                if (o != null && o.has("vid")) vids.add(o.optString("vid"));
            }
        }
        return String.join(",", vids);
    }

    /** A local value, from no experiment; null removes the key. */
    @Override
    public void setAbValue(String key, String value) {
        synchronized (lock) {
            // A local value has no vid, so it does not count in getAbBucket.
            if (value == null) ab.remove(key);
            else put(ab, key, obj("val", value));
        }
    }

    /**
     * The key's value: a fetched setting when t2cMode says the key is one, else its AB value; failing
     * those, the app's meta-data of that name. The callback hears whether one was found.
     */
    @Override
    public String resolveValue(Context context, String url, boolean t2cMode, InitCallback initCallback) {
        // t2cMode reads any setting through getConfig with no type check; otherwise the AB value's
        // "val".
        Object v = t2cMode ? getConfig(url, null) : getAbConfig().getValue(url);
        if (v == null) {
            try {
                // The meta-data fallback is tried only when neither source has the key.
                Bundle m = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
                v = m == null ? null : m.get(url);
            } catch (PackageManager.NameNotFoundException e) {
                LogConfig.d("no meta-data: " + e);
            }
        }
        // A value that is not text becomes its text, so a meta-data integer 5 gives "5".
        String s = v == null ? null : String.valueOf(v);
        if (initCallback != null) initCallback.onResult(s != null, s);
        return s;
    }

    /** Makes the activity the current page and tracks its page event. */
    @Override
    public void trackActivity(Activity activity, JSONObject properties) {
        page(activity, properties);
    }

    @Override public void trackDialog(Dialog dialog, String category) { page(dialog, obj("page_title", category)); }
    @Override public void trackObject(Object object, JSONObject properties) { page(object, properties); }

    private void page(Object page, JSONObject properties) {
        // Pages of ignored classes, or of classes outside a white list, are not tracked.
        if (isIgnored(page.getClass())) return;
        JSONObject p = put(copy(properties), "page", page.getClass().getName());
        synchronized (marks) {
            JSONObject m = marks.get(page);
            // A tag set by setObjectTag or setViewTag goes along as page_tag; without one, put
            // leaves the key out.
            if (m != null) put(p, "page_tag", m.opt("tag"));
        }
        // Page events go in the "page" category, so they never reach onCustomResult.
        track(PAGE, "enter_page", p, null);
    }

    @Override public void trackView(View view) { click(view, getViewProperties(view)); }

    /** The data joins the view's own: this click and the later ones carry it. */
    @Override
    public void trackViewData(View view, JSONObject data) {
        JSONObject m = mark(view);
        synchronized (marks) {
            // The data is merged into the view's stored data under the marks lock;
            // getViewProperties starts from it for every later click.
            JSONObject d = copy(m.optJSONObject("data"));
            for (String k : keys(copy(data))) put(d, k, data.opt(k));
            put(m, "data", d);
        }
        trackView(view);
    }

    /** Only this click carries the data. */
    @Override
    public void trackViewWithData(View view, JSONObject data) {
        JSONObject p = getViewProperties(view);
        // Only this click's properties get the data; keys the data shares with the properties
        // overwrite them.
        for (String k : keys(copy(data))) put(p, k, data.opt(k));
        click(view, p);
    }

    /** A view is not tracked when its class, or its page's, is ignored. */
    private void click(View view, JSONObject params) {
        // The view's own class is checked against ignored classes only, while its page is checked
        // against the white list too.
        if (matches(ignored, view.getClass()) || isIgnored(host(view.getContext()).getClass())) return;
        // The view is marked as tracked before track runs, even when tracking then drops the
        // event.
        synchronized (marks) { put(mark(view), "tracked", true); }
        track(EVENT, "bav2b_click", params, null);
    }

    /** The page's class name, the view's path, id and tag (set on it, else its own), and its data. */
    @Override
    public JSONObject getViewProperties(View view) {
        JSONObject m = mark(view), p;
        String name = null;
        // An id from View.generateViewId() or setId(int) has no resource entry: tracked like no id.
        try {
            if (view.getId() != View.NO_ID) name = view.getResources().getResourceEntryName(view.getId());
        } catch (Resources.NotFoundException e) {
            LogConfig.d("view id " + view.getId() + " has no resource entry");
        }
        synchronized (marks) {
            // Stored data keys named path, element_id, tag or page are overwritten by the values
            // below.
            p = copy(m.optJSONObject("data"));
            put(p, "path", m.has("path") ? m.opt("path") : path(view));
            put(p, "element_id", m.has("id") ? m.opt("id") : name);
            put(p, "tag", m.has("tag") ? m.opt("tag") : view.getTag() == null ? null : String.valueOf(view.getTag()));
        }
        // With no Activity in the context chain, the page is the last context reached, for example
        // the application.
        return put(p, "page", host(view.getContext()).getClass().getName());
    }

    /**
     * Unwraps ContextWrapper layers until an Activity, or a context with no base, is reached.
     */
    private static Context host(Context c) {
        while (!(c instanceof Activity) && c instanceof ContextWrapper && ((ContextWrapper) c).getBaseContext() != null) c = ((ContextWrapper) c).getBaseContext();
        return c;
    }

    /** Each view from the root down, by its class and its index in its parent. */
    private static String path(View view) {
        StringBuilder s = new StringBuilder();
        for (Object o = view; o instanceof View; o = ((View) o).getParent()) {
            View v = (View) o;
            // The root's parent is not a ViewGroup, so its index is 0. Example:
            // "/DecorView[0]/LinearLayout[0]/Button[2]".
            int i = v.getParent() instanceof ViewGroup ? ((ViewGroup) v.getParent()).indexOfChild(v) : 0;
            s.insert(0, "/" + v.getClass().getSimpleName() + "[" + i + "]");
        }
        return s.toString();
    }

    private JSONObject mark(Object o) {
        // The returned object is shared, so callers change it only while holding the marks lock.
        synchronized (marks) { return marks.computeIfAbsent(o, k -> new JSONObject()); }
    }

    private void mark(Object o, String key, String value) {
        synchronized (marks) { put(mark(o), key, value); }
    }

    /**
     * A set value wins over the view's own; setting null removes the key, and the view's own value
     * applies again.
     */
    @Override public void setViewTag(View view, String tag) { mark(view, "tag", tag); }
    @Override public void setViewId(View view, String id) { mark(view, "id", id); }
    @Override public void setViewPath(View view, String path) { mark(view, "path", path); }
    @Override public void setObjectTag(Object object, String tag) { mark(object, "tag", tag); }

    /** Drops what was set on the view and whether it was tracked. */
    @Override
    public void clearView(View view) {
        // The entry also leaves by itself once the view is collected, since marks holds views only
        // weakly.
        synchronized (marks) { marks.remove(view); }
    }

    @Override
    public boolean isViewTracked(View view) {
        synchronized (marks) {
            JSONObject m = marks.get(view);
            // True once any click was marked, even if that event was dropped.
            return m != null && m.optBoolean("tracked");
        }
    }

    /**
     * Matching is by isAssignableFrom, so subclasses of an added class are ignored too.
     */
    @Override public void addIgnoredClass(Class<?>... classes) { ignored.addAll(Arrays.asList(classes)); }

    /** Once any are added, only pages of these classes (and the views on them) are tracked. */
    @Override public void addWhiteClass(Class<?>... classes) { white.addAll(Arrays.asList(classes)); }

    @Override
    public boolean isIgnored(Class<?> cls) {
        // An ignored class stays ignored even when it matches the white list.
        return matches(ignored, cls) || !white.isEmpty() && !matches(white, cls);
    }

    private static boolean matches(Set<Class<?>> set, Class<?> cls) {
        for (Class<?> c : set) if (c.isAssignableFrom(cls)) return true;
        return false;
    }

    @Override public boolean isAutoTrack() { return config != null && config.isAutoTrackEnabled(); }

    /** With auto tracking on, the activity becomes the current page and its page is tracked. */
    @Override
    public void attach(Activity activity) {
        // With auto tracking off, attaching tracks nothing.
        if (isAutoTrack()) trackActivity(activity, null);
    }

    /** Asks for the permissions the SDK uses (the phone state, for the IMEI) that are not granted yet. */
    @Override
    public void requestPermission(Activity activity, int requestCode) {
        String p = Manifest.permission.READ_PHONE_STATE;
        // Only the phone-state permission is asked for, and only when it is missing.
        if (activity.checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) activity.requestPermissions(new String[]{p}, requestCode);
    }

    /** The stored identity of this app id is loaded from the context's storage. */
    @Override
    public void setDataLoader(Context context) {
        // The context is switched first, so the preferences read are those of the current app id.
        setContext(context);
        SharedPreferences p = prefs();
        // A missing key keeps the current value.
        uuid = p.getString("uuid", uuid);
        did = p.getString("did", did);
        iid = p.getString("iid", iid);
    }

    /** From now on the monitor counts the config's metrics: "tracked", "sent", "failed". */
    @Override public void setMonitor(MonitorConfig config) { monitorConfig = config; }
    @Override public MonitorConfig getMonitorConfig() { return monitorConfig; }
    @Override public Monitor getMonitor() { return monitor; }

    private void count(String metric, long n) {
        MonitorConfig c = monitorConfig;
        // Only metrics listed in the config are counted; "tracked" counts events, while "sent" and
        // "failed" count batch sizes.
        if (c != null && c.metrics.contains(metric)) monitor.record(metric, n);
    }

    @Override
    public Tracker getTracker(String category) {
        // The category is fixed for the tracker, and each call copies its params.
        return (event, params) -> track(category, event, copy(params), null);
    }

    /** The link's query parameters become a "deep_link" event, whose JSON the JsonHandler gets. */
    @Override
    public void handleDeepLink(Uri uri) {
        JSONObject p = new JSONObject();
        // A repeated parameter keeps only its first value.
        for (String k : uri.getQueryParameterNames()) put(p, k, uri.getQueryParameter(k));
        // A link without query parameters tracks nothing.
        if (p.length() == 0) return;
        JSONObject e = track(EVENT, "deep_link", p, null);
        JsonHandler h = jsonHandler;
        // The handler gets the queued event itself, unless tracking dropped it.
        if (e != null && h != null) h.handleJson(e);
    }

    /** The uploads' header says they are test data. */
    @Override public void setSandbox(boolean sandbox) { this.sandbox = sandbox; }
}
