/*
 * Bridges the SmAntiFraud SDK to Dart on the sm_fraud channel. onAttachedToEngine keeps the
 * application context and creates the channel and a main-looper Handler. onMethodCall answers
 * device id, SDK version and platform version queries directly. For create, it turns the Dart
 * option map into an SmOption through initSmSDK. The server-id callbacks set there report back
 * later by invoking onSuccess or onError on the same channel, posted to the main thread, so create
 * needs the plugin attached first.
 */
package com.ishumei.sm_fraud;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import com.ishumei.smantifraud.SmAntiFraud;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class SmFraudPlugin implements FlutterPlugin, MethodCallHandler {

    private static final String TAG = "SmFltLog";

    /// The MethodChannel that will the communication between Flutter and native Android
    ///
    /// This local reference serves to register the plugin with the Flutter Engine and unregister it
    /// when the Flutter Engine is detached from the Activity
    private MethodChannel channel;

    /**
     * Application context from the binding. It stays null until attach, and initSmSDK passes it to
     * SmAntiFraud.create.
     */
    private Context mCtx = null;

    /**
     * Main-looper handler that moves SDK callbacks onto the main thread, where Flutter requires
     * channel.invokeMethod to be called.
     */
    private Handler mainHandler;

    /**
     * Method names accepted from Dart; onMethodCall switches on these together with
     * getPlatformVersion.
     */
    private static final String Method_ID_SmAntiFraud_getDeviceId = "getDeviceId";
    private static final String Method_ID_SmAntiFraud_getSDKVersion = "getSDKVersion";
    private static final String Method_ID_SmAntiFraud_create = "create";

    /**
     * Keys looked up in the map Dart passes to create. String options are applied only for a
     * non-empty String value; Boolean and list options are applied when the key is present.
     */
    private static final String OPTION_ORG = "organization";
    private static final String OPTION_APPID = "appId";
    private static final String OPTION_PUBLICKEY = "publicKeyAndroid";
    private static final String OPTION_AREA = "area";
    private static final String OPTION_CHANNEL = "channel";
    private static final String OPTION_URL = "url";
    private static final String OPTION_CONFURL = "confUrl";
    private static final String OPTION_CLOUDCONF = "cloudConf";
    private static final String OPTION_USE_HTTPS = "useHttps";
    private static final String OPTION_NOTCOLLECT = "notCollect";
    private static final String OPTION_ENCRYPTVER = "encryptVer";
    private static final String OPTION_TRANSPORT = "transport";
    private static final String OPTION_AINFOKEY = "ainfoKey";

    private static final String OPTION_AINFO_KEY = "aInfoKeyAndroid";

    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding flutterPluginBinding) {
        mCtx = flutterPluginBinding.getApplicationContext();
        channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "sm_fraud");
        channel.setMethodCallHandler(this);

        mainHandler = new Handler(Looper.getMainLooper());
    }


    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull Result result) {
        // A missing context is only logged; the call is still dispatched.
        if (mCtx == null) {
            Log.e(TAG, "MethodeId: " + call.method + ", ctx is null.");
        }

        switch (call.method) {
            case Method_ID_SmAntiFraud_getDeviceId:
                // An empty or null id is logged but still returned to Dart unchanged.
                String deviceId = SmAntiFraud.getDeviceId();
                if (TextUtils.isEmpty(deviceId)) {
                    Log.e(TAG, "Method_ID_SmAntiFraud_getDeviceId: deviceId is null.");
                }

                result.success(deviceId);
                break;
            case Method_ID_SmAntiFraud_getSDKVersion:
                result.success(SmAntiFraud.getSDKVersion());
                break;
            case Method_ID_SmAntiFraud_create:
                // Arguments must be a map from option names to values. Cast and SDK failures are
                // caught, logged and answered as an error.
                try {
                    boolean bSuc = initSmSDK((Map < String, Object >) call.arguments);

                    result.success(bSuc);
                } catch (Exception e) {
                    Log.e(TAG, "Method_ID_SmAntiFraud_create: ", e);
                    result.error(Method_ID_SmAntiFraud_create, e.getMessage(), null);
                }
                break;
            case "getPlatformVersion":
                result.success("Android " + Build.VERSION.RELEASE);
                break;
            default:
                result.notImplemented();
                break;
        }
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
        // Removes the handler so Dart calls no longer reach this plugin after the engine detaches.
        channel.setMethodCallHandler(null);
    }

    /**
     * Builds an SmOption from the Dart map and creates the SDK with it. The server-id callback is
     * set before create, so the outcome reaches Dart as an onSuccess or onError call rather than
     * in this method's return value.
     */
    private boolean initSmSDK(Map < String, Object > json){
        SmAntiFraud.SmOption smOption = new SmAntiFraud.SmOption();

        smOption.setServerIdCallback(new SmAntiFraud.IServerSmidCallback() {
            @Override
            public void onError(int i) {
                // Each callback copies its value into a fresh map and posts the Dart call to the
                // main handler, so it reaches Dart from the main thread whatever thread the SDK
                // calls back on.
                final HashMap < String, Object > retToDart = new HashMap < String, Object >();
                retToDart.put("errorCode", i);

                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        channel.invokeMethod("onError", retToDart);
                    }
                });

            }

            @Override
            public void onSuccess(String s) {
                final HashMap < String, Object > retToDart = new HashMap < String, Object >();
                retToDart.put("serverId", s);

                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        channel.invokeMethod("onSuccess", retToDart);
                    }
                });
            }
        });

        // String options are set only when isNotEmptyStr passes, so a missing key, an empty string
        // or a non-String value leaves that option unset.
        if (isNotEmptyStr(json, OPTION_ORG)) {
            smOption.setOrganization((String)json.get(OPTION_ORG));
        }
        if (isNotEmptyStr(json, OPTION_APPID)) {
            smOption.setAppId((String)json.get(OPTION_APPID));
        }
        if (isNotEmptyStr(json, OPTION_PUBLICKEY)) {
            smOption.setPublicKey((String)json.get(OPTION_PUBLICKEY));
        }
        if (isNotEmptyStr(json, OPTION_AREA)) {
            smOption.setArea((String)json.get(OPTION_AREA));
        }
        if (isNotEmptyStr(json, OPTION_CHANNEL)) {
            smOption.setChannel((String)json.get(OPTION_CHANNEL));
        }
        if (isNotEmptyStr(json, OPTION_URL)) {
            smOption.setUrl((String)json.get(OPTION_URL));
        }
        if (isNotEmptyStr(json, OPTION_CONFURL)) {
            smOption.setConfUrl((String)json.get(OPTION_CONFURL));
        }
        // Boolean options are applied whenever the key exists. A null or non-Boolean value makes
        // the cast throw, and onMethodCall answers the exception as an error.
        if (json.containsKey(OPTION_CLOUDCONF)){
            smOption.setCloudConf((boolean)json.get(OPTION_CLOUDCONF));
        }
        if (json.containsKey(OPTION_TRANSPORT)){
            smOption.setTransport((boolean)json.get(OPTION_TRANSPORT));
        }
        if (json.containsKey(OPTION_USE_HTTPS)){
            smOption.setUsingHttps((boolean)json.get(OPTION_USE_HTTPS));
        }
        // notCollect must be a List, and a null or empty list is skipped. The elements are copied
        // into a HashSet, so duplicates collapse; for example, [a, a, b] becomes {a, b}.
        if(json.containsKey(OPTION_NOTCOLLECT)){
            Object object = json.get(OPTION_NOTCOLLECT);
            if (object!=null){
                List list = (List)object;
                if (!list.isEmpty()){
                    smOption.setNotCollect(new HashSet<String>(list));
                }
            }
        }

        // For SDK versions starting with "2", create's result is ignored and true is returned; for
        // other versions, create's own boolean is returned. For example, version 2.9.0 yields
        // true, while 3.0.0 returns whatever create reports.
        if (SmAntiFraud.getSDKVersion().startsWith("2")) {
            SmAntiFraud.create(mCtx, smOption);
            return true;
        }

        return SmAntiFraud.create(mCtx, smOption);
    }

    /**
     * Returns true only for a non-empty String; a missing key, a null value or any other type
     * gives false.
     */
    private boolean isNotEmptyStr(Map < String, Object > json, String key){
        Object object = json.get(key);
        if (object == null){
            return false;
        }else if (object instanceof String){
            return !((String)object).isEmpty();
        }

        return false;
    }
}
