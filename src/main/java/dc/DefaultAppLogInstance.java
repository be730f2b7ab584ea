package dc;

import android.accounts.Account;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;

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

import java.lang.ref.WeakReference;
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
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's instance. Events are queued with the session, the user and an order number, and go as
 * one batch with the header to the collection server on flush or on the upload interval; a batch
 * that fails stays queued. Device registration runs on start. The methods of the profiles,
 * settings, pages and views, monitoring and deep links issue throw until that issue is done.
 */
public class DefaultAppLogInstance implements AppLogInstance {
    private static final String SDK_VERSION = "6.16.3";
    private static final String EVENT = "event_v3", PAGE = "page";
    private static final String REGISTER_PATH = "/service/2/device_register/", UPLOAD_PATH = "/service/2/app_log/";

    private final Object lock = new Object();
    private final List<JSONObject> pending = new ArrayList<>();
    private final List<SendCallback> sendCallbacks = new CopyOnWriteArrayList<>();
    private final Map<EventCallback, ResultListener> eventCallbacks = new LinkedHashMap<>();
    private final List<EventRecorder> recorders = new CopyOnWriteArrayList<>();
    private final Map<String, String> headerInfo = new ConcurrentHashMap<>();
    private final Map<String, String> customHeaders = new ConcurrentHashMap<>();
    private final Map<String, Object> customParams = new ConcurrentHashMap<>();
    private final Set<String> blocked = ConcurrentHashMap.newKeySet();
    private final InitCallback headerReady = (ok, v) -> {
        if (ok) for (SendCallback s : sendCallbacks) s.onHeaderResult(false, header());
    };

    private volatile Context context;
    private volatile InitConfig config;
    private volatile Runner runner;
    private volatile ScheduledFuture<?> timer;
    private volatile WeakReference<Activity> activity;
    private volatile boolean initialized, started, paused, ready, enabled = true, debug, encrypt;
    private volatile boolean newSession, newUser;
    private volatile String appId = "", appKey, channel = "", uuid = "", did = "", iid = "", sessionId = "";
    private volatile String userId, lastEvent, processName, domain, uploadUrl, region, cookie;
    private volatile Long uid;
    private volatile int version;
    private volatile long seq, uploadInterval = 30000;
    private volatile JSONObject deviceInfo = new JSONObject(), sessionData, location;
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
    private volatile int timerDelay;

    @Override
    public void init(Context context, InitConfig config) {
        synchronized (lock) {
            if (Utils.warnIfTrue(initialized, "AppLog instance " + appId + " is initialized already")) return;
            this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
            this.config = config;
            appId = config.getAppId();
            channel = config.getChannel();
            LogConfig.setEnabled(config.isLogEnable());
            SharedPreferences p = prefs();
            uuid = p.getString("uuid", null);
            newUser = uuid == null;
            if (newUser) p.edit().putString("uuid", uuid = UUID.randomUUID().toString()).apply();
            did = p.getString("did", "");
            iid = p.getString("iid", "");
            newSession();
            this.context.getSharedPreferences("applog_init", 0).edit().putString("app_id", appId)
                    .putString("channel", channel).putString("app_name", config.getAppName())
                    .putString("domain", config.getDomain()).apply();
            worker();
            initialized = true;
            InstanceRegistry.put(appId, this);
            LogConfig.d("AppLog " + appId + " initialized, session " + sessionId);
        }
    }

    @Override
    public void initWithActivity(Context context, InitConfig config, Activity activity) {
        if (Utils.warnIfTrue(initialized, "AppLog instance " + appId + " is initialized already")) return;
        init(context, config);
        if (activity != null) attachActivity(activity);
    }

    /** Makes the activity the current page and tracks its page event. */
    private void attachActivity(Activity a) {
        activity = new WeakReference<>(a);
        track(PAGE, "enter_page", obj("page", a.getClass().getName()), null);
    }

    @Override
    public void initAsync(Context context, Map<String, String> opt, boolean usePreInit, InitCallback callback) {
        SharedPreferences pre = context.getSharedPreferences("applog_init", 0);
        worker().post(() -> {
            String[] v = new String[5];
            String[] keys = {"app_id", "channel", "app_name", "domain", "uri_config"};
            for (int i = 0; i < 5; i++) v[i] = opt.containsKey(keys[i]) || !usePreInit ? opt.get(keys[i]) : pre.getString(keys[i], null);
            if (initialized || Utils.isEmpty(v[0])) {
                callback.onResult(false, initialized ? "initialized already" : "no app_id");
                return;
            }
            InitConfig c = new InitConfig(v[0], v[1]);
            c.setAppName(v[2]);
            c.setDomain(v[3]);
            if (v[4] != null) c.setUriConfig(Integer.parseInt(v[4]));
            init(context, c);
            callback.onResult(true, v[0]);
        });
    }

    @Override public boolean isInitialized() { return initialized; }

    /** Registers the device with the server, then sends the queue every upload interval. */
    @Override
    public void start() {
        if (Utils.warnIfTrue(!initialized, "AppLog is not initialized, start() is ignored")) return;
        started = true;
        paused = false;
        runner.post(this::register);
        schedule();
    }

    @Override
    public void pause() {
        paused = true;
        schedule();
    }

    private synchronized void schedule() {
        if (timer != null) timer.cancel(false);
        timer = isRunning() ? runner.repeat(this::upload, uploadInterval) : null;
    }

    @Override public boolean isStarted() { return started; }
    @Override public boolean isReady() { return ready; }
    @Override public boolean isRunning() { return started && !paused; }
    @Override public void setDebug(boolean debug) { this.debug = debug; }
    @Override public void setEnabled(boolean b) { enabled = b; }
    @Override public boolean isEnabled() { return enabled; }
    @Override public void setProcessName(String processName) { this.processName = processName; }
    @Override public InitConfig getConfigOptions() { return config; }
    @Override public Context getContext() { return context; }
    @Override public void setContext(Context context) { this.context = context; }
    @Override public void setAppContext(Context context) { this.context = context.getApplicationContext(); }
    @Override public Runner getRunner() { return runner; }

    private synchronized Runner worker() {
        if (runner == null) runner = new Runner("applog");
        return runner;
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences("applog_" + appId, 0);
    }

    private void newSession() {
        sessionId = UUID.randomUUID().toString();
        newSession = true;
        sessionData = null;
    }

    /** A new session; the user and the pending events are cleared. */
    @Override
    public void reset() {
        synchronized (lock) {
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
            if (context != null) prefs().edit().clear().putString("uuid", uuid = UUID.randomUUID().toString()).apply();
        }
    }

    @Override public String getAppName() { return config == null || config.getAppName() == null ? "" : config.getAppName(); }
    @Override public String getAppId() { return appId; }

    @Override
    public void setAppId(String appId) {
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
        return u == 1 ? "sg" : u == 2 ? "va" : "cn";
    }

    @Override public void setRegion(String region) { this.region = region; }

    @Override
    public String getBaseUrl() {
        String d = domain != null ? domain : config != null ? config.getDomain() : null;
        return d == null ? "" : d;
    }

    @Override public void setDomain(String domain) { this.domain = domain; }
    @Override public void setVersion(int version) { this.version = version; }
    @Override public int getVersion() { return version; }
    @Override public String getLastEvent() { return lastEvent; }

    @Override
    public void trackEvent(String event, JSONObject data) {
        track(EVENT, event, copy(data), null);
    }

    /** The JSON is the event's body: its keys go at the event's top level, its "params" are the params. */
    @Override
    public void trackJson(String event, JSONObject data) {
        JSONObject body = copy(data);
        JSONObject params = body.optJSONObject("params");
        track(EVENT, event, params == null ? new JSONObject() : params, body);
    }

    @Override
    public void trackBundle(String event, Bundle bundle) {
        track(EVENT, event, json(bundle), null);
    }

    @Override
    public void trackDelayed(String event, JSONObject data, int delayTime) {
        JSONObject params = copy(data);
        TimerListener t = timerListener;
        if (t != null && delayTime >= timerDelay) t.onDelay(delayTime);
        worker().postDelayed(() -> track(EVENT, event, params, null), delayTime);
    }

    @Override
    public void trackWithDelay(String event, Bundle params, int delayTime) {
        trackDelayed(event, json(params), delayTime);
    }

    /** Its own category: the type names it, and its results go to the SendCallbacks' onCustomResult. */
    @Override
    public void trackCustom(String eventType, JSONObject data) {
        track(eventType, eventType, copy(data), null);
    }

    private void track(String category, String event, JSONObject params, JSONObject body) {
        if (!enabled) return;
        EventFilter f = eventFilter;
        if (f != null && !f.accept(category, event, params)) return;
        for (String k : blocked) params.remove(k);
        JSONObject e = body == null ? new JSONObject() : body;
        long n, time = System.currentTimeMillis();
        synchronized (lock) {
            n = ++seq;
            try {
                e.put("category", category).put("event", event).put("params", params).put("session_id", sessionId)
                        .put("user_unique_id", userId).put("user_id", uid).put("event_index", n).put("local_time_ms", time);
            } catch (JSONException ex) {
                throw new IllegalArgumentException(ex);
            }
            pending.add(e);
            lastEvent = event;
            newSession = false;
        }
        for (EventRecorder r : recorders) r.recordEvent(n, category, e);
        EventListener l = eventListener;
        if (l != null) l.onEvent(category, event, params);
        for (EventCallback c : callbacks().keySet()) c.onTrackRecord(category, event, params.toString(), n, time, uploadUrl());
        if (debug) flush();
    }

    private static JSONObject copy(JSONObject o) {
        try {
            return o == null ? new JSONObject() : new JSONObject(o.toString());
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static JSONObject json(Bundle b) {
        JSONObject o = new JSONObject();
        if (b != null) for (String k : b.keySet()) put(o, k, JSONObject.wrap(b.get(k)));
        return o;
    }

    private static List<String> keys(JSONObject o) {
        List<String> list = new ArrayList<>();
        for (Iterator<String> it = o.keys(); it.hasNext(); ) list.add(it.next());
        return list;
    }

    private static JSONObject obj(String k, Object v) {
        return put(new JSONObject(), k, v);
    }

    private static JSONObject put(JSONObject o, String k, Object v) {
        try {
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
        timerDelay = delayTime;
        timerListener = listener;
    }

    /** The header the next request carries. */
    private JSONObject header() {
        JSONObject h = new JSONObject();
        try {
            h.put("aid", appId).put("app_name", getAppName()).put("channel", channel).put("app_key", appKey)
                    .put("uuid", uuid).put("device_id", did).put("install_id", iid).put("user_unique_id", userId)
                    .put("user_id", uid).put("session_id", sessionId).put("sdk_version", SDK_VERSION).put("region", getRegion())
                    .put("os", "Android").put("os_version", Build.VERSION.RELEASE).put("process_name", processName)
                    .put("version_code", version).put("session_data", sessionData).put("location", location);
            JSONObject d = deviceInfo;
            for (String k : keys(d)) h.put(k, d.get(k));
            for (Map.Entry<String, String> e : headerInfo.entrySet()) h.put(e.getKey(), e.getValue());
            HeaderProvider p = headerProvider;
            Map<String, String> provided = p == null ? null : p.provideHeaders(headerReady);
            if (provided != null) for (Map.Entry<String, String> e : provided.entrySet()) h.put(e.getKey(), e.getValue());
            if (!customHeaders.isEmpty()) h.put("custom", new JSONObject(customHeaders));
            h.put("imei", config != null && config.isImeiEnable() ? imei() : null);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        for (String k : blocked) h.remove(k);
        List<String> privacy = privacyList;
        if (privacy != null) {
            for (String k : keys(h)) if (privacy.contains(k) != privacyWhite) h.remove(k);
        }
        return h;
    }

    @SuppressWarnings("deprecation")
    private String imei() {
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
        if (header != null) for (String k : keys(header)) customHeaders.put(k, header.optString(k));
    }

    @Override public Map<String, String> getCustomHeaders() { return new HashMap<>(customHeaders); }
    @Override public void setDeviceInfo(JSONObject deviceJson) { deviceInfo = copy(deviceJson); }

    @Override
    public void setLocation(float latitude, float longitude, String addr) {
        location = put(put(obj("latitude", latitude), "longitude", longitude), "address", addr);
    }

    /** Data of the current session: the header carries it until the next session. */
    @Override public void setSessionData(JSONObject data) { sessionData = copy(data); }

    /** The Cookie of the next requests: reset replaces it, else the value is added. */
    @Override
    public void setUserCookie(boolean reset, String value) {
        cookie = reset || cookie == null ? value : cookie + "; " + value;
    }

    @Override public void setCustomParam(String key, Object value) { customParams.put(key, value); }

    @Override
    public void removeParam(String param) {
        customParams.remove(param);
        extraParams.remove(param);
    }

    @Override public void setExtraParams(HashMap<String, Object> params) { extraParams = new HashMap<>(params); }
    @Override public void setParamsProvider(ParamsProvider paramsProvider) { this.paramsProvider = paramsProvider; }
    @Override public ParamsProvider getParamsProvider() { return paramsProvider; }

    /** The params every request's URL carries. */
    @Override
    public JSONObject getCommonParams() {
        JSONObject p = obj("aid", appId);
        put(p, "channel", channel);
        put(p, "device_id", did);
        put(p, "iid", iid);
        put(p, "version_code", version);
        put(p, "sdk_version", SDK_VERSION);
        put(p, "os", "android");
        put(p, "region", getRegion());
        for (Map.Entry<String, Object> e : extraParams.entrySet()) put(p, e.getKey(), e.getValue());
        for (Map.Entry<String, Object> e : customParams.entrySet()) put(p, e.getKey(), e.getValue());
        ParamsProvider pp = paramsProvider;
        Map<String, String> provided = pp == null ? null : pp.getParams();
        if (provided != null) for (Map.Entry<String, String> e : provided.entrySet()) put(p, e.getKey(), e.getValue());
        for (String k : blocked) p.remove(k);
        return p;
    }

    /** Those keys leave neither in the header, the URL nor the events' params. */
    @Override
    public void setBlockedKeys(String[] keys) {
        blocked.clear();
        blocked.addAll(Arrays.asList(keys));
    }

    /** A white list lets only its header keys go, a black list keeps its keys back. */
    @Override
    public void setPrivacyList(List<String> list, boolean isWhiteList) {
        privacyWhite = isWhiteList;
        privacyList = list == null ? null : new ArrayList<>(list);
    }

    @Override public boolean isPrivacyMode() { return privacyList != null && !privacyList.isEmpty(); }

    private String uploadUrl() {
        return uploadUrl != null ? uploadUrl : getBaseUrl() + UPLOAD_PATH;
    }

    @Override public void setUploadUrl(String url) { uploadUrl = url; }

    @Override
    public void setUploadInterval(long interval) {
        uploadInterval = interval;
        if (isRunning()) schedule();
    }

    @Override
    public void flush() {
        worker().post(this::upload);
    }

    /** Uploads now and waits until that upload is done. */
    @Override
    public void forceFlush() {
        try {
            worker().post(this::upload).get(60, TimeUnit.SECONDS);
        } catch (Exception e) {
            LogConfig.w("forceFlush failed", e);
        }
    }

    private void register() {
        String err = null;
        JSONObject header = header();
        try {
            JSONObject res = new JSONObject(send(getBaseUrl() + REGISTER_PATH, obj("header", header).toString().getBytes(StandardCharsets.UTF_8), false));
            did = res.getString("device_id");
            iid = res.getString("install_id");
            newUser = res.optBoolean("new_user", newUser);
            prefs().edit().putString("did", did).putString("iid", iid).apply();
            ready = true;
            header.put("device_id", did).put("install_id", iid);
            for (SendCallback s : sendCallbacks) {
                s.onHeaderResult(true, header);
                s.onConfigResult(true, res.optJSONObject("config"));
            }
        } catch (Exception e) {
            err = String.valueOf(e);
            LogConfig.w("device register failed", e);
            for (SendCallback s : sendCallbacks) s.onConfigResult(false, null);
        }
        String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        for (SendCallback s : sendCallbacks) {
            try {
                s.onSessionResult(err == null, err, did, iid, userId == null ? "" : userId, sessionId, date);
            } catch (JSONException e) {
                LogConfig.w("onSessionResult failed", e);
            }
        }
    }

    private void upload() {
        TimerListener t = timerListener;
        if (t != null) t.onFlush();
        List<JSONObject> batch;
        synchronized (lock) { batch = new ArrayList<>(pending); }
        if (batch.isEmpty()) return;
        Map<EventCallback, ResultListener> cbs = callbacks();
        JSONObject body = new JSONObject();
        String result;
        boolean ok;
        try {
            body.put("header", header()).put("events", new JSONArray(batch));
            JsonHandler h = jsonHandler;
            if (h != null) h.handleJson(body);
            if (t != null) t.onData(body);
            for (ResultListener l : cbs.values()) if (l != null) l.onBegin(body);
            byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
            if (encrypt) bytes = getEncryptor().encrypt(bytes);
            result = send(uploadUrl(), bytes, encrypt);
            ok = "success".equals(new JSONObject(result).optString("message"));
        } catch (Exception e) {
            result = String.valueOf(e);
            ok = false;
            LogConfig.w("upload failed, " + batch.size() + " events kept", e);
        }
        if (ok) synchronized (lock) { pending.removeAll(batch); }
        for (JSONObject e : batch) {
            long n = e.optLong("event_index");
            String cat = e.optString("category");
            for (EventRecorder r : recorders) {
                if (ok) r.deleteEvent(n, cat);
                else r.saveEvent(n, cat, e);
            }
            for (SendCallback s : sendCallbacks) {
                s.onUploadResult(e.optString("event"), e.toString(), result);
                if (ok && !cat.equals(EVENT) && !cat.equals(PAGE)) s.onCustomResult(cat, e.toString());
            }
            if (ok) for (EventCallback c : cbs.keySet()) c.onEventSent(cat, e);
        }
        JSONObject res;
        try {
            res = new JSONObject(result);
        } catch (JSONException e) {
            res = obj("error", result);
        }
        for (ResultListener l : cbs.values()) {
            if (l == null) continue;
            if (ok) l.onSuccess(res);
            l.onEnd(res);
        }
        ActionListener u = uploadListener;
        if (u != null) u.onAction(new ActionListener.ActionEvent(result));
    }

    /** Sends through the interceptor and the HttpClient; the answer's body, or an exception if it is not 200. */
    private String send(String url, byte[] body, boolean encrypted) throws Exception {
        StringBuilder q = new StringBuilder(url).append(url.contains("?") ? '&' : '?');
        JSONObject params = getCommonParams();
        for (Iterator<String> it = params.keys(); it.hasNext(); ) {
            String k = it.next();
            q.append(URLEncoder.encode(k, "UTF-8")).append('=').append(URLEncoder.encode(params.getString(k), "UTF-8")).append(it.hasNext() ? "&" : "");
        }
        HttpClient.Request req = new HttpClient.Request(q.toString(), body);
        req.headers.put("Content-Type", encrypted ? "application/octet-stream;tt-data=a" : "application/json; charset=utf-8");
        if (cookie != null) req.headers.put("Cookie", cookie);
        RequestInterceptor i = interceptor;
        if (i != null) i.intercept(req);
        HttpClient.Response res = httpClient.send(req);
        ActionListener a = actionListener;
        if (a != null) a.onAction(new ActionListener.ActionEvent(res.body));
        if (res.code != 200) throw new java.io.IOException("HTTP " + res.code + ": " + res.body);
        return res.body;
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
        synchronized (eventCallbacks) { return new LinkedHashMap<>(eventCallbacks); }
    }

    @Override
    public void addEventCallback(EventCallback callback, ResultListener listener) {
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
            eventCallbacks.clear();
            eventCallbacks.put(callback, listener);
        }
    }

    /** Recorders join: each one added hears every event. */
    @Override public void setEventRecorder(EventRecorder recorder) { recorders.add(recorder); }
    @Override public void removeEventRecorder(EventRecorder recorder) { recorders.remove(recorder); }

    private static UnsupportedOperationException issue5() {
        return new UnsupportedOperationException("issue 5");
    }

    @Override public void setUserInfo(String key, String value) { throw issue5(); }
    @Override public void setUserProperties(JSONObject userProperties) { throw issue5(); }
    @Override public void mergeUserData(JSONObject jsonObject) { throw issue5(); }
    @Override public void setUserObject(Object user) { throw issue5(); }
    @Override public JSONObject getCustomProfile() { throw issue5(); }
    @Override public void setTag(String name) { throw issue5(); }
    @Override public void setUserTag(String name) { throw issue5(); }
    @Override public void removeTag(String name) { throw issue5(); }
    @Override public void bindAccount(Account account) { throw issue5(); }
    @Override public void bindOneId(Map<String, String> params, IDBindCallback callback) { throw issue5(); }
    @Override public void fetchConfig(JSONObject params, ConfigCallback callback) { throw issue5(); }
    @Override public void syncData(JSONObject params, ConfigCallback callback) { throw issue5(); }
    @Override public <T> T getConfig(String key, T defVal) { throw issue5(); }
    @Override public <T> T getAs(String key, T defVal, Class<T> cls) { throw issue5(); }
    @Override public AbConfig getAbConfig() { throw issue5(); }
    @Override public String getAbBucket() { throw issue5(); }
    @Override public void setAbValue(String key, String value) { throw issue5(); }
    @Override public String resolveValue(Context context, String url, boolean t2cMode, InitCallback initCallback) { throw issue5(); }
    @Override public void trackActivity(Activity activity, JSONObject properties) { throw issue5(); }
    @Override public void trackDialog(Dialog dialog, String category) { throw issue5(); }
    @Override public void trackObject(Object object, JSONObject properties) { throw issue5(); }
    @Override public void trackView(View view) { throw issue5(); }
    @Override public void trackViewData(View view, JSONObject data) { throw issue5(); }
    @Override public void trackViewWithData(View view, JSONObject data) { throw issue5(); }
    @Override public void addIgnoredClass(Class<?>... classes) { throw issue5(); }
    @Override public void addWhiteClass(Class<?>... classes) { throw issue5(); }
    @Override public boolean isIgnored(Class<?> cls) { throw issue5(); }
    @Override public void setViewTag(View view, String tag) { throw issue5(); }
    @Override public void setViewId(View view, String id) { throw issue5(); }
    @Override public void setViewPath(View view, String path) { throw issue5(); }
    @Override public void setObjectTag(Object object, String tag) { throw issue5(); }
    @Override public void clearView(View view) { throw issue5(); }
    @Override public boolean isViewTracked(View view) { throw issue5(); }
    @Override public JSONObject getViewProperties(View view) { throw issue5(); }
    @Override public boolean isAutoTrack() { throw issue5(); }
    @Override public void attach(Activity activity) { throw issue5(); }
    @Override public void requestPermission(Activity activity, int requestCode) { throw issue5(); }
    @Override public void setDataLoader(Context context) { throw issue5(); }
    @Override public void setMonitor(MonitorConfig config) { throw issue5(); }
    @Override public MonitorConfig getMonitorConfig() { throw issue5(); }
    @Override public Monitor getMonitor() { throw issue5(); }
    @Override public Tracker getTracker(String category) { throw issue5(); }
    @Override public void handleDeepLink(Uri uri) { throw issue5(); }
    @Override public void setSandbox(boolean sandbox) { throw issue5(); }
}
