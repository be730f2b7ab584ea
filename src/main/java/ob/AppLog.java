/*
 * Static entry point for the statistics SDK. Apart from createInstance and setLogEnabled, each
 * method works on one AppLogInstance, which is built once at class load, so all callers share its
 * state. Initialization goes through init or initWithActivity. Both share a class lock and the
 * initialized flag, so only the first call of either reaches the instance, and an empty app name
 * is first given the default "applog_stats". Most other methods are one-line delegations, though
 * several call an instance method with a different name. Some instance members, such as pause,
 * setContext and getRunner, are not exposed here and need getInstance.
 */
package ob;

import android.accounts.Account;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.bytedance.applog.oneid.IDBindCallback;

import dc.DefaultAppLogInstance;
import dc.HttpClient;
import dc.Utils;

import ac.AbConfig;
import bc.ConfigCallback;
import qb.EventFilter;
import tb.MonitorConfig;
import tb.Tracker;
import vb.Encryptor;
import yb.LogConfig;

import n.Experimental;
import n.Internal;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 客户端APP统计日志配置及发送类
 *
 */
public final class AppLog {
    /**
     * Written only by the two init paths, under the class lock. It is volatile so unsynchronized
     * readers on other threads see the write. It records that AppLog started initialization, which
     * is not the same as what isInitialized reports.
     */
    public static volatile boolean initialized = false;

    /**
     * Built during class initialization and never replaced, so a value set through one static
     * method is seen by every other one.
     */
    public static final AppLogInstance instance = createInstance();

    /**
     * Each call builds a fresh DefaultAppLogInstance. Only the one stored in instance is reached
     * by the static methods, so any extra instance must be driven directly.
     */
    public static AppLogInstance createInstance(){
        return new DefaultAppLogInstance();
    }

    /**
     * 初始化
     *
     * @param context 上下文
     * @param config  初始化配置项信息
     */
    public static void init(
            @NonNull final Context context,
            @NonNull final InitConfig config) {

        // Both init methods lock the class object and test the same flag. Two threads calling
        // either one at once therefore cannot both get past the check.
        synchronized (AppLog.class) {
            // On any call after the first, warnIfTrue receives true and the method returns before
            // touching the config or the instance.
            if (Utils.warnIfTrue(initialized, "Default AppLog is initialized, please create another instance by " + "`AppLog.newInstance()`")) return;
            // Set before delegating, so a later call is refused however the delegated init ends.
            initialized = true;
            // TextUtils.isEmpty treats null and "" alike. The default is written into the caller's
            // config object itself, so afterwards config.getAppName() returns "applog_stats".
            if (TextUtils.isEmpty(config.getAppName())) {
                config.setAppName("applog_stats");
            }
            instance.init(context, config);
        }
    }

    /**
     * Same guard and app-name default as init, with the Activity passed along. If init ran first,
     * this call returns early, and the reverse holds too.
     */
    public static void initWithActivity(
        @NonNull final Context context,
        @NonNull final InitConfig config,
        final Activity activity) {

        synchronized (AppLog.class) {
            if (Utils.warnIfTrue(initialized, "Default AppLog is initialized, please create another instance by " + "`new AppLogInstance()`")) return;
            initialized = true;
            if (TextUtils.isEmpty(config.getAppName())) {
                config.setAppName("applog_stats");
            }
            instance.initWithActivity(context, config, activity);
        }
    }

    /**
     * Returns the instance's own state, not the static flag. The two can differ, for example while
     * the delegated init is still running.
     */
    public static boolean isInitialized() {
        return instance.isInitialized();
    }

    /**
     * Returns the same object held in instance. Use it for members with no static counterpart,
     * such as pause, getRunner, setVersion or setRequestInterceptor.
     */
    public static AppLogInstance getInstance() {
        return instance;
    }

    @NonNull
    public static String getAppName() {
        return instance.getAppName();
    }

    @NonNull
    public static String getAppId() {
        return instance.getAppId();
    }

    @NonNull
    public static String getChannel() {
        return instance.getChannel();
    }

    @NonNull
    public static String getUuid() {
        return instance.getUuid();
    }

    @Deprecated
    public static String getLegacyId() {
        return instance.getLegacyId();
    }

    @NonNull
    public static String getOaid() {
        return instance.getOaid();
    }

    @NonNull
    public static String getSdkVersion() {
        return instance.getSdkVersion();
    }

    @Nullable
    public static String getUserId() {
        return instance.getUserId();
    }

    @NonNull
    public static String getAbBucket() {
        return instance.getAbBucket();
    }

    @NonNull
    public static String getDid() {
        return instance.getDid();
    }

    @NonNull
    public static AbConfig getAbConfig() {
        return instance.getAbConfig();
    }

    @NonNull
    public static String getRegion() {
        return instance.getRegion();
    }

    /**
     * Accepts null; what null does is up to the instance.
     */
    public static void setRegion(@Nullable String region) {
        instance.setRegion(region);
    }

    @NonNull
    public static String getBaseUrl() {
        return instance.getBaseUrl();
    }

    @Nullable
    public static InitConfig getConfigOptions() {
        return instance.getConfigOptions();
    }

    @Nullable
    public static HttpClient getMetrics() {
        return instance.getMetrics();
    }

    public static void setEncrypt(boolean encrypt) {
        instance.setEncrypt(encrypt);
    }

    /**
     * isWhiteList is passed through unchanged, so the instance decides whether the list allows or
     * blocks.
     */
    public static void setPrivacyList(List<String> list, boolean isWhiteList) {
        instance.setPrivacyList(list, isWhiteList);
    }

    public static void setHttpClient(@NonNull HttpClient httpClient) {
        instance.setHttpClient(httpClient);
    }

    public static void setChannel(@NonNull String channel) {
       instance.setChannel(channel);
    }

    public static void bindAccount(Account account){
        instance.bindAccount(account);
    }

    public static void bindOneId(final Map<String, String> params, final IDBindCallback callback) {
        instance.bindOneId(params, callback);
    }

    public static void setProcessName(@NonNull String processName) {
        instance.setProcessName(processName);
    }

    /**
     * Forwards to setAppContext; the interface's separate setContext is not exposed here.
     */
    public static void setAppContext(@NonNull Context context) {
        instance.setAppContext(context);
    }

    public static Context getContext() {
        return instance.getContext();
    }

    /**
     * Named getSession here but calls getSessionId.
     */
    @NonNull
    public static String getSession() {
        return instance.getSessionId();
    }

    public static boolean isPrivacyMode() {
        return instance.isPrivacyMode();
    }

    public static void addSendCallback(SendCallback callback) {
        instance.addSendCallback(callback);
    }

    public static void removeSendCallback(SendCallback callback) {
        instance.removeSendCallback(callback);
    }

    public static void setUploadUrl(String url) {
        instance.setUploadUrl(url);
    }

    public static void setExtraParams(HashMap<String, Object> params) {
        instance.setExtraParams(params);
    }

    public static void addEventCallback(EventCallback callback) {
        instance.addEventCallback(callback);
    }

    /**
     * Calls the two-argument addEventCallback overload, which pairs the callback with a
     * ResultListener.
     */
    public static void addEventCallbackWithTag(EventCallback callback, ResultListener listener) {
        instance.addEventCallback(callback, listener);
    }

    public static void removeEventCallback(EventCallback callback) {
        instance.removeEventCallback(callback);
    }

    /**
     * Despite the name, calls setEventCallback. Whether an earlier callback is replaced or kept is
     * decided by the instance.
     */
    public static void mergeEventCallback(EventCallback callback, ResultListener listener) {
        instance.setEventCallback(callback, listener);
    }

    public static void setAppId(String appId) {
        instance.setAppId(appId);
    }

    public static void setAppKey(String appKey) {
        instance.setAppKey(appKey);
    }

    @Experimental
    public static void setUploadListener(@Nullable ActionListener listener) {
        instance.setUploadListener(listener);
    }

    public static void setActionListener(@Nullable ActionListener listener) {
        instance.setActionListener(listener);
    }

    /**
     * Separate from init; isStarted, isReady and isRunning report the instance's progress
     * afterwards.
     */
    public static void start() {
        instance.start();
    }

    /**
     * Deprecated together with isEnabled; both still forward to the instance.
     */
    @Deprecated
    public static void setEnabled(boolean enabled) {
        instance.setEnabled(enabled);
    }

    @Deprecated
    public static boolean isEnabled() {
        return instance.isEnabled();
    }

    public static boolean isStarted() {
        return instance.isStarted();
    }

    public static boolean isReady() {
        return instance.isReady();
    }

    public static boolean isRunning() {
        return instance.isRunning();
    }

    public static void setParamsProvider(ParamsProvider paramsProvider) {
        instance.setParamsProvider(paramsProvider);
    }

    @Nullable
    public static ParamsProvider getParamsProvider() {
        return instance.getParamsProvider();
    }

    /**
     * Named setHeaderInjector here but calls setHeaderProvider.
     */
    public static void setHeaderInjector(HeaderProvider headerProvider) {
        instance.setHeaderProvider(headerProvider);
    }

    public static void setHeaderInfo(Map<String, String> headers) {
        instance.setHeaderInfo(headers);
    }

    public static void setJsonHandler(JsonHandler handler) {
        instance.setJsonHandler(handler);
    }

    public static JsonHandler getJsonHandler() {
        return instance.getJsonHandler();
    }

    /**
     * The five checked exceptions the interface declares pass through unchanged, so callers must
     * catch or declare them.
     */
    public static void handleDeepLink(Uri uri) throws IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException, JSONException {
        instance.handleDeepLink(uri);
    }

    public static void setDebug(boolean debug) {
        instance.setDebug(debug);
    }

    public static void setUserId(@NonNull String userId) {
        instance.setUserId(userId);
    }

    public static void setUid(Long uid) {
        instance.setUid(uid);
    }

    public static void setUserInfo(@NonNull String key, @NonNull String value) {
        instance.setUserInfo(key, value);
    }

    public static void setUserProperties(JSONObject userInfo) {
        instance.setUserProperties(userInfo);
    }

    public static void setDeviceInfo(JSONObject deviceJson) {
        instance.setDeviceInfo(deviceJson);
    }

    public static void removeParam(String key) {
        instance.removeParam(key);
    }

    public static void setCustomParam(String key, Object value) {
        instance.setCustomParam(key, value);
    }

    public static void setCustomHeaders(JSONObject headers) {
        instance.setCustomHeaders(headers);
    }

    public static void setSessionData(JSONObject headers) {
        instance.setSessionData(headers);
    }

    public static void setUserCookie(boolean reset, String value){
        instance.setUserCookie(reset, value);
    }

    @Internal
    public static void flush()  {
        instance.flush();
    }

    @Internal
    public static void forceFlush() {
        instance.forceFlush();
    }

    public static void clearData() {
        instance.clearData();
    }

    public static void clearCache() {
        instance.clearCache();
    }

    public static Encryptor getEncryptor() {
        return instance.getEncryptor();
    }

    public static void setLocation(float latitude, float longitude, String addr) {
        instance.setLocation(latitude, longitude, addr);
    }

    public static void setEventFilter(EventFilter filter) {
        instance.setEventFilter(filter);
    }

    public static void setMonitor(MonitorConfig config) {
        instance.setMonitor(config);
    }

    public static void addIgnoredClass(Class<?>... classes) {
        instance.addIgnoredClass(classes);
    }

    public static void addWhiteClass(Class<?>... classes) {
        instance.addWhiteClass(classes);
    }

    public static void attach(Activity activity) {
        instance.attach(activity);
    }

    public static void requestPermission(@NonNull Activity activity, int requestCode) {
        instance.requestPermission(activity, requestCode);
    }

    public static void trackActivity(Activity activity, JSONObject data) {
        instance.trackActivity(activity, data);
    }

    public static void trackDialog(Dialog dialog, String page) {
        instance.trackDialog(dialog, page);
    }

    public static void trackEvent(@NonNull String event, @Nullable JSONObject data) {
        instance.trackEvent(event, data);
    }

    /**
     * Takes a Bundle, while trackDelayed takes a JSONObject. Both pass the int delay through
     * unchanged.
     */
    public static void trackWithDelay(@NonNull String event, @Nullable Bundle data, int delay) {
        instance.trackWithDelay(event, data, delay);
    }

    public static void trackDelayed(@NonNull String event, @Nullable JSONObject data, int delay) {
        instance.trackDelayed(event, data, delay);
    }

    /**
     * Bundle counterpart of trackEvent and trackJson, which take JSONObject data.
     */
    public static void trackBundle(@NonNull String event, @Nullable Bundle data) {
        instance.trackBundle(event, data);
    }

    public static void trackView(View view) {
        instance.trackView(view);
    }

    public static void trackJson(@NonNull String event, @Nullable JSONObject data) {
        instance.trackJson(event, data);
    }

    public static void trackObject(Object page, JSONObject data) {
        instance.trackObject(page, data);
    }

    public static void trackCustom(String type, JSONObject data) {
        instance.trackCustom(type, data);
    }

    /**
     * trackViewData and trackViewWithData each call the instance method of the same name.
     */
    public static void trackViewData(View view, JSONObject data) {
        instance.trackViewData(view, data);
    }

    public static void trackViewWithData(View view, JSONObject data) {
        instance.trackViewWithData(view, data);
    }

    public static JSONObject getViewProperties(View view) {
        return instance.getViewProperties(view);
    }

    /**
     * Both key and value may be null.
     */
    public static void setAbValue(@Nullable String key, @Nullable String value) {
        instance.setAbValue(key, value);
    }

    /**
     * Named setCustomEvent here but calls mergeUserData.
     */
    public static void setCustomEvent(JSONObject data) {
        instance.mergeUserData(data);
    }

    public static boolean isAutoTrack() {
        return instance.isAutoTrack();
    }

    public static void setDomain(String domain) {
        instance.setDomain(domain);
    }

    public static void setUserObject(Object user) {
        instance.setUserObject(user);
    }

    public static void setSandbox(boolean sandbox) {
        instance.setSandbox(sandbox);
    }
    /**
     * setTag, setUserTag and removeTag each require a non-null name.
     */
    public static void setTag(@NonNull String name) {
        instance.setTag(name);
    }
    public static void setUserTag(@NonNull String name) {
        instance.setUserTag(name);
    }
    public static void removeTag(@NonNull String name) {
        instance.removeTag(name);
    }
    public static void clearView(View view) {
        instance.clearView(view);
    }

    public static void setViewTag(@NonNull View view, @NonNull String tag) {
        instance.setViewTag(view, tag);
    }

    public static void setViewId(@NonNull View view, @NonNull String id) {
        instance.setViewId(view, id);
    }

    public static void mergeHeader(JSONObject header) {
        instance.mergeHeader(header);
    }

    public static boolean isViewTracked(View view) {
        return instance.isViewTracked(view);
    }

    public static void setObjectTag(Object object, String tag) {
        instance.setObjectTag(object, tag);
    }

    public static void setViewPath(View view, String path) {
        instance.setViewPath(view, path);
    }

    public static void setDataLoader(@NonNull Context context) {
        instance.setDataLoader(context);
    }

    /**
     * The category must be non-null; the returned Tracker comes from the instance.
     */
    public static Tracker getTracker(@NonNull String category) {
        return instance.getTracker(category);
    }

    public static void setUploadInterval(long interval) {
        instance.setUploadInterval(interval);
    }

    /**
     * The isDefined argument fills the interface's third, boolean parameter.
     */
    public static String resolveValue(Context context, String key, boolean isDefined, InitCallback callback) {
        return instance.resolveValue(context, key, isDefined, callback);
    }

    /**
     * Generic lookup that may return null, even though defVal is supplied.
     */
    @Nullable
    public static <T> T getConfig(String key, T defVal) {
        return instance.getConfig(key, defVal);
    }

    /**
     * Like getConfig, but also passes a Class for the expected type of the value.
     */
    public static <T> T getAs(String key, T defVal, Class<T> cls) {
        return instance.getAs(key, defVal, cls);
    }

    @Nullable
    public static JSONObject getCustomProfile() {
        return instance.getCustomProfile();
    }

    /**
     * Annotated non-null, unlike getCustomProfile.
     */
    @NonNull
    public static JSONObject getCommonParams() {
        return instance.getCommonParams();
    }

    public static boolean isNewUser() {
        return instance.isNewUser();
    }

    @Nullable
    public static String getLastEvent() {
        return instance.getLastEvent();
    }

    public static void setEventListener(EventListener listener) {
        instance.setEventListener(listener);
    }

    @Nullable
    public static EventListener getEventListener() {
        return instance.getEventListener();
    }

    /**
     * Registers the listener together with the delay time in one call.
     */
    public static void setTimerListener(int delayTime, TimerListener listener) {
        instance.setTimerListener(delayTime, listener);
    }

    /**
     * Leaves the static initialized flag untouched, so init and initWithActivity still return
     * early after a reset.
     */
    public static void reset() {
        instance.reset();
    }

    /**
     * Bypasses the class lock and the initialized flag. It is neither blocked by a previous init
     * nor blocks a later one.
     */
    public static void initAsync(final Context context, final Map<String, String> quick, final boolean usePreInit, final InitCallback callback) {
        instance.initAsync(context, quick, usePreInit, callback);
    }

    /**
     * syncData and fetchConfig both pass a JSON request and a ConfigCallback through to the
     * instance.
     */
    public static void syncData(final JSONObject request, final ConfigCallback listener) {
        instance.syncData(request, listener);
    }

    public static void fetchConfig(final JSONObject request, final ConfigCallback listener) {
        instance.fetchConfig(request, listener);
    }

    public static boolean isIgnored(Class<?> cls) {
        return instance.isIgnored(cls);
    }

    public static Map<String, String> getCustomHeaders() {
        return instance.getCustomHeaders();
    }

    /**
     * The only operation besides createInstance that does not use the shared instance. It sets
     * LogConfig directly, so it needs no initialized instance.
     */
    public static void setLogEnabled(boolean enabled) {
        LogConfig.setEnabled(enabled);
    }

//////////////////////// 业务模块 ////////////////////////

    public static void addEventRecorder(EventRecorder recorder) {
        // Named addEventRecorder here but calls setEventRecorder, so whether an earlier recorder
        // is kept depends on the instance.
        instance.setEventRecorder(recorder);
    }

    public static void removeEventRecorder(EventRecorder recorder) {
        // Reverses addEventRecorder through the instance's removeEventRecorder.
        instance.removeEventRecorder(recorder);
    }

}
