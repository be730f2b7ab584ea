/*
 * Exposes native features to Dart over one method channel. configureFlutterEngine installs a
 * handler, and dispatchMethodCall matches each incoming method name against the string fields set
 * in the constructor to pick a handler. Each handler completes the call through the Result it is
 * given, either at once or, for the OAID and the face check, later from an SDK callback.
 * init_face_verify must configure FaceVerification before start_face_verify runs. A name that
 * matches no field is answered with notImplemented.
 */
package com.dordatec.wlzrlt;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import androidx.annotation.NonNull;

import com.chuanglan.sdk.face.api.FaceVerification;
import com.chuanglan.sdk.face.api.VerifyConfig;
import com.chuanglan.sdk.face.entity.VerifyResponse;
import com.umeng.commonsdk.UMConfigure;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.Result;

import java.util.HashMap;
import java.util.Map;

import kotlin.jvm.internal.Intrinsics;

import ob.AppLog;
import ob.InitConfig;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class MainActivity extends FlutterActivity {
    /**
     * Channel name the Dart side must use to reach these handlers; only setupMethodChannel reads
     * it.
     */
    @NotNull
    public final String channelName;

    /**
     * Method names Dart sends on the channel. dispatchMethodCall compares call.method with these
     * fields in order, so each must be unique or a later branch can never be reached.
     */
    @NotNull
    public final String getChannelMethod;
    @NotNull
    public final String getUmChannelMethod;
    @NotNull
    public final String setUmPolicyMethod;
    @NotNull
    public final String getAndroidIdMethod;
    @NotNull
    public final String getOaidMethod;
    @NotNull
    public final String startCustomVideoMethod;
    @NotNull
    public final String stopCustomVideoMethod;
    @NotNull
    public final String initFuRenderMethod;
    @NotNull
    public final String initFaceVerifyMethod;
    @NotNull
    public final String startFaceVerifyMethod;
    @NotNull
    public final String initJuliangSdkMethod;

    /**
     * Fills the method-name fields before the engine is configured, which is when
     * dispatchMethodCall first reads them.
     */
    public MainActivity() {
        this.channelName = "wlzrlt_channel";
        this.getChannelMethod = "get_channel";
        this.getUmChannelMethod = "get_um_channel";
        this.setUmPolicyMethod = "set_um_policy";
        this.getAndroidIdMethod = "get_android_id";
        this.getOaidMethod = "get_oaid";
        this.startCustomVideoMethod = "start_custom_video_process";
        this.stopCustomVideoMethod = "stop_custom_video_process";
        this.initFuRenderMethod = "init_fu_render";
        this.initFaceVerifyMethod = "init_face_verify";
        this.startFaceVerifyMethod = "start_face_verify";
        this.initJuliangSdkMethod = "init_juliang_sdk";
    }

    @Override
    public void configureFlutterEngine(@NotNull FlutterEngine flutterEngine) {
        // The parent's setup runs first, so the engine is ready before this channel's handler is
        // attached.
        super.configureFlutterEngine(flutterEngine);
        this.setupMethodChannel(flutterEngine);
    }

    // Routes calls from Dart on the app channel to the handlers below.
    public final void setupMethodChannel(@NonNull FlutterEngine flutterEngine) {
        BinaryMessenger messenger = flutterEngine.getDartExecutor().getBinaryMessenger();

        MethodChannel methodChannel = new MethodChannel(messenger, this.channelName);
        // The lambda captures this activity, so every handler runs against the live instance and
        // uses it as its Context.
        methodChannel.setMethodCallHandler((call, result) -> dispatchMethodCall(this, call, result));
    }

    /**
     * Uses null-safe equality in a fixed order, so a null method name falls through to
     * notImplemented.
     */
    public static final void dispatchMethodCall(MainActivity activity, MethodCall call, Result result) {
        String method = call.method;
        if (Intrinsics.areEqual(method, activity.getChannelMethod)) {
            activity.getChannel(result);
        } else if (Intrinsics.areEqual(method, activity.getUmChannelMethod)) {
            activity.getUmChannel(result);
        } else if (Intrinsics.areEqual(method, activity.setUmPolicyMethod)) {
            activity.submitUmPolicy(result);
        } else if (Intrinsics.areEqual(method, activity.getAndroidIdMethod)) {
            activity.getAndroidId(result);
        } else if (Intrinsics.areEqual(method, activity.getOaidMethod)) {
            activity.getOaid(result);
        } else if (Intrinsics.areEqual(method, activity.startCustomVideoMethod)) {
            activity.startCustomVideoProcess(result);
        } else if (Intrinsics.areEqual(method, activity.stopCustomVideoMethod)) {
            activity.stopCustomVideoProcess(result);
        } else if (Intrinsics.areEqual(method, activity.initFuRenderMethod)) {
            activity.initFuRender(result);
        } else if (Intrinsics.areEqual(method, activity.initFaceVerifyMethod)) {
            activity.initFaceVerify(result);
        } else if (Intrinsics.areEqual(method, activity.startFaceVerifyMethod)) {
            activity.startFaceVerify(result);
        } else if (Intrinsics.areEqual(method, activity.initJuliangSdkMethod)) {
            // Only init_juliang_sdk reads arguments. checkNotNull throws when the channel argument
            // is missing, and the cast throws when it is not a String, so Dart must pass a string
            // channel.
            Object channel = call.argument("channel");
            Intrinsics.checkNotNull(channel);
            activity.initJuliangSdk(result, (String) channel);
        } else {
            result.notImplemented();
        }
    }

    public final void getChannel(Result result) {
        result.success("官方");
    }

    public final void getUmChannel(Result result) {
        result.success("官方");
    }

    public final void submitUmPolicy(Result result) {
        // Passes true as the policy grant result to UMConfigure, then answers true.
        UMConfigure.submitPolicyGrantResult(this, true);
        result.success(true);
    }

    @SuppressLint("HardwareIds")
    public final void getAndroidId(Result result) {
        // Answers with the ANDROID_ID secure setting, read through this activity's content
        // resolver.
        result.success(Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID));
    }

    public final void getOaid(Result result) {
        // The reply is deferred: OaidCallback keeps the Result and completes it when UMConfigure
        // delivers the OAID.
        UMConfigure.getOaid(this, new OaidCallback(result));
    }

    public final void initFaceVerify(Result result) {
        // Must run before startFaceVerify. It turns on console logging, sets the app id, and
        // builds a VerifyConfig with portrait orientation, a bitmap instead of video, multi-action
        // mode, a timeout value of 6, and the message box and privacy protocol enabled. It then
        // answers true.
        FaceVerification.setPrintConsoleEnable(true);
        FaceVerification.initWithAppId(this, "YOUR_FACE_VERIFY_APP_ID");
        FaceVerification.setVerifyConfig(new VerifyConfig.Builder()
                .setScreenOrientation("ext_params_val_screen_port")
                .setUseVideo(false)
                .setUseBitmap(true)
                .setFaceProgressColor("#FF0000")
                .setActionModel("MULTI_ACTION")
                .setVerifyTimeout(6)
                .setUseMsgBox(true)
                .setUsePrivacyProtocol(true)
                .build());
        result.success(true);
    }

    public final void startFaceVerify(Result result) {
        // The result is answered from the SDK callback through buildVerifyResult, not when this
        // method returns.
        FaceVerification.faceVerify(response -> buildVerifyResult(result, response));
    }

    /**
     * Builds the map Dart receives. state is true only when response.code is 10000, and only then
     * are certifyId and the bitmap under img added. code, innerCode, msg and innerMsg are added in
     * every case. For example, a code of 10001 yields state false plus just those four status
     * keys.
     */
    public static final void buildVerifyResult(Result result, VerifyResponse response) {
        Map resultMap = new HashMap<>();
        if (response.code == 10000) {
            resultMap.put("state", true);
            resultMap.put("certifyId", response.certifyId);
            resultMap.put("img", response.bitmap);
        } else {
            resultMap.put("state", false);
        }

        resultMap.put("code", response.code);
        resultMap.put("innerCode", response.innerCode);
        resultMap.put("msg", response.msg);
        resultMap.put("innerMsg", response.innerMsg);
        result.success(resultMap);
    }

    public final void initFuRender(Result result) {
        result.success(true);
    }

    public final void startCustomVideoProcess(Result result) {
        result.success(true);
    }

    public final void stopCustomVideoProcess(Result result) {
        result.success(true);
    }

    /**
     * Logs the channel and builds an InitConfig for it with IMEI, auto tracking and logging off
     * and A/B testing on. It then turns encryption on, hands the AppLog instance to ConvertSdk,
     * and only after that calls AppLog.init with the config before answering true.
     */
    public final void initJuliangSdk(Result result, String channel) {
        Log.e("初始化巨量", "当前渠道:" + channel);
        InitConfig config = new InitConfig("YOUR_APPLOG_APP_ID", channel);
        config.setUriConfig(0);
        config.setImeiEnable(false);
        config.setAutoTrackEnabled(false);
        config.setLogEnable(false);
        config.setAbEnable(true);
        AppLog.setEncrypt(true);
        jb.ConvertSdk.getInstance().init(this, AppLog.getInstance());
        AppLog.init(this, config);
        result.success(true);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A transparent status bar lets Flutter content show through behind it.
        this.getWindow().setStatusBarColor(Color.TRANSPARENT);
    }
}
