/*
 * Contract for a single statistics logging instance. It covers initialization, lifecycle queries,
 * identity and configuration accessors, callback registration, event tracking, view tagging and
 * data management. AppLog holds one implementation and forwards most of its static methods here.
 * Members such as pause, setContext, setVersion, getVersion and getRunner are reachable only by
 * code holding an instance. Nullability annotations state which arguments may be null and which
 * results callers must check.
 */
package ob;

import android.accounts.Account;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.bytedance.applog.oneid.IDBindCallback;

import dc.Monitor;
import dc.HttpClient;
import dc.RequestInterceptor;
import dc.Runner;

import ac.AbConfig;
import bc.ConfigCallback;
import qb.EventFilter;
import tb.MonitorConfig;
import tb.Tracker;
import vb.Encryptor;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import n.Experimental;
import n.Internal;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 统计日志实例的对外接口
 */
public interface AppLogInstance {

    /**
     * 初始化
     *
     * @param context 上下文
     * @param config  初始化配置项信息
     */
    void init(@NonNull final Context context, @NonNull final InitConfig config);

    /**
     * Same as init, plus an Activity. Through AppLog, the static lock and flag let only one of the
     * two init methods reach the shared instance.
     */
    void initWithActivity(@NonNull Context context, @NonNull InitConfig config, Activity activity);

    /**
     * AppLog.isInitialized returns this rather than its own static flag.
     */
    boolean isInitialized();

    void start();

    boolean isStarted();

    boolean isReady();

    boolean isRunning();

    void setDebug(boolean debug);

    void setDomain(String domain);

    void setProcessName(@NonNull String processName);

    /**
     * Nullable, so callers must handle a missing config.
     */
    @Nullable
    InitConfig getConfigOptions();

    @NonNull
    String getSdkVersion();

    @NonNull
    String getUuid();

    Context getContext();

    /**
     * Not exposed by AppLog, which calls only setAppContext.
     */
    void setContext(@NonNull Context context);

    void setAppContext(@NonNull Context context);

    void setDeviceInfo(JSONObject deviceJson);

    /**
     * Not exposed by AppLog; callers need the instance itself.
     */
    void pause();

    /**
     * AppLog.resolveValue passes its isDefined argument as the boolean here.
     */
    String resolveValue(Context context, String url, boolean t2cMode, InitCallback initCallback);

    @NonNull
    String getAppName();

    @NonNull
    String getAppId();

    void setAppId(String appId);

    /**
     * AppLog offers only the matching setter, setAppKey.
     */
    String getAppKey();

    void setAppKey(String appKey);

    @NonNull
    String getChannel();

    void setChannel(@NonNull String channel);

    @Nullable
    String getUserId();

    void setUserId(@NonNull String userId); // 设置用户信息

    String getLastEvent();

    /**
     * Not exposed by AppLog, unlike isNewUser.
     */
    boolean isNewSession();

    boolean isNewUser();

    @NonNull
    String getOaid();

    @NonNull
    String getDid();

    @NonNull
    String getAbBucket();

    void setAbValue(@Nullable String key, @Nullable String value);

    @NonNull
    AbConfig getAbConfig();

    @Deprecated
    boolean isEnabled();

    @NonNull
    String getRegion();

    /**
     * Accepts null, while getRegion is annotated non-null.
     */
    void setRegion(@Nullable String region);

    @NonNull
    String getBaseUrl();

    void setHeaderProvider(HeaderProvider provider);

    void setHeaderInfo(Map<String, String> headers);

    void setHttpClient(@NonNull HttpClient client);

    /**
     * getMonitor and getMonitorConfig pair with setMonitor, but AppLog exposes only the setter.
     */
    Monitor getMonitor();

    void setMonitor(MonitorConfig config);

    void setJsonHandler(JsonHandler handler);

    JsonHandler getJsonHandler();

    MonitorConfig getMonitorConfig();

    @Nullable
    HttpClient getMetrics();

    /**
     * Neither setBlockedKeys nor setRequestInterceptor has an AppLog counterpart.
     */
    void setBlockedKeys(String[] blocked);

    void setRequestInterceptor(RequestInterceptor interceptor);

    @Deprecated
    void setEnabled(boolean enabled);

    @Experimental
    void setUploadListener(@Nullable ActionListener listener);

    void setUploadUrl(String url);

    void setUploadInterval(long interval);

    @Deprecated String getLegacyId();

    @NonNull
    String getSessionId();

    boolean isPrivacyMode();

    void setActionListener(@Nullable ActionListener listener);

    /**
     * AppLog.addEventCallbackWithTag calls this overload. The single-argument form below backs
     * AppLog.addEventCallback.
     */
    void addEventCallback(EventCallback callback, ResultListener listener);

    void addEventCallback(EventCallback callback);

    void removeEventCallback(EventCallback callback);

    /**
     * AppLog.mergeEventCallback calls this.
     */
    void setEventCallback(EventCallback callback, ResultListener listener);

    void addSendCallback(SendCallback callback);

    void setExtraParams(HashMap<String, Object> params);

    void removeSendCallback(SendCallback callback);

    void setPrivacyList(List<String> list, boolean isWhiteList);

    Encryptor getEncryptor();

    void setEncrypt(boolean encrypt);

    void setUserInfo(@NonNull String key, @NonNull String value);

    void setTimerListener(int delayTime, TimerListener listener);

    void trackEvent(
            @NonNull String event, @Nullable JSONObject jsonObject);

    void trackWithDelay(
            @NonNull String event, @Nullable Bundle params, int delayTime);
    void trackBundle(@NonNull String event, @Nullable Bundle bundle);

    void trackDelayed(
            @NonNull String event, @Nullable JSONObject jsonObject, int delayTime);

    void trackJson(@NonNull String event, @Nullable JSONObject jsonObject);

    void addWhiteClass(Class<?>... classes);

    void addIgnoredClass(Class<?>... classes);
    /**
     * Returns an EventFilter, the same type setEventFilter takes. AppLog does not expose this
     * getter.
     */
    EventFilter getEventBus();

    /**
     * Called by AppLog.addEventRecorder; removeEventRecorder undoes it.
     */
    void setEventRecorder(EventRecorder recorder);

    void removeEventRecorder(EventRecorder recorder);

    void setTag(@NonNull String name);

    void setUserTag(@NonNull String name);

    void removeTag(@NonNull String name);

    void attach(Activity activity);

    void reset();

    void clearCache();

    void clearData();

    /**
     * AppLog.initAsync forwards here without the static lock or flag used by init.
     */
    void initAsync(Context context, Map<String, String> opt, final boolean usePreInit, final InitCallback callback);

    void syncData(final JSONObject params, final ConfigCallback callback);

    void fetchConfig(final JSONObject params, final ConfigCallback callback);

    Tracker getTracker(@NonNull String category);

    void setDataLoader(@NonNull Context context);

    @Internal
    void flush();

    @Internal
    void forceFlush();

    void clearView(View view);

    void setViewTag(@NonNull View view, @NonNull String tag);

    void setViewId(@NonNull View view, @NonNull String id);

    void setUid(Long uid);

    void setObjectTag(Object object, String tag);

    void setViewPath(View view, String path);

    void setEventListener(EventListener listener);

    @Nullable
    EventListener getEventListener();

    /**
     * May return null; the getAs variant below also takes a Class for the value's type.
     */
    @Nullable
    <T> T getConfig(String key, T defVal);

    <T> T getAs(String key, T defVal, Class<T> cls);

    /**
     * AppLog.handleDeepLink passes all five declared checked exceptions on to its caller.
     */
    void handleDeepLink(Uri uri) throws IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException, JSONException;

    void setUserProperties(JSONObject userProperties);

    @Nullable
    JSONObject getCustomProfile();

    void bindOneId(final Map<String, String> params, final IDBindCallback callback);

    void setParamsProvider(ParamsProvider paramsProvider);

    @Nullable ParamsProvider getParamsProvider();

    void setLocation(float latitude, float longitude, String addr);

    void setEventFilter(EventFilter filter);

    void bindAccount(Account account);

    void requestPermission(@NonNull Activity activity, int requestCode);

    void trackActivity(Activity activity, JSONObject properties);

    void trackDialog(Dialog dialog, String category);

    void trackObject(Object object, JSONObject properties);

    void trackCustom(String eventType, JSONObject data);

    void trackView(View view);

    boolean isAutoTrack();

    void setSandbox(boolean sandbox);

    void setCustomHeaders(JSONObject header);

    void setCustomParam(String key, Object value);

    void setSessionData(JSONObject data);

    void removeParam(String param);

    void mergeHeader(JSONObject header);

    void setUserObject(Object user);

    /**
     * setVersion and getVersion are reachable only through an instance.
     */
    void setVersion(int version);

    /**
     * Called by AppLog.setCustomEvent.
     */
    void mergeUserData(JSONObject jsonObject);

    void trackViewWithData(View view, JSONObject data);

    void trackViewData(View view, JSONObject data);

    JSONObject getViewProperties(View view);

    boolean isViewTracked(View view);

    int getVersion();

    boolean isIgnored(Class<?> cls);

    Map<String, String> getCustomHeaders();

    /**
     * Non-null, so callers need no null check.
     */
    @NonNull JSONObject getCommonParams();

    /**
     * Nullable and not exposed by AppLog.
     */
    @Nullable
    Runner getRunner();

    void setUserCookie(boolean reset, String value);

}
