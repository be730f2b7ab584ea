/*
 * Bridges a Flutter method channel named "merebugly" to the CrashReport SDK. Attaching to the
 * engine creates the channel and routes each call to onMethodCall. That method dispatches on the
 * method name to one helper per SDK call, answers on the Result, and sends notImplemented for
 * unknown names. The activity field is the only state shared between calls: the activity lifecycle
 * callbacks set and clear it. initSdk and the five setter helpers read its application context, so
 * those calls need an attached activity. runTest and postException do not read it.
 */
package fenlalia;

import android.app.Activity;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.tencent.bugly.crashreport.CrashReport;

import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;

/** CrashReportPlugin */
public class CrashReportPlugin implements FlutterPlugin, MethodCallHandler, ActivityAware {

  public MethodChannel channel;
  public Activity activity;

  @Override
  public void onAttachedToEngine(@NonNull FlutterPluginBinding flutterPluginBinding) {
    channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "merebugly");
    channel.setMethodCallHandler(this);
  }

  @Override
  public void onMethodCall(@NonNull MethodCall call, @NonNull Result result) {
    // Setter-style calls answer success(null) even when the helper returns early on a missing or
    // empty argument. The Dart side therefore gets the same reply whether the value was applied or
    // skipped.
    switch (call.method) {
      case "getPlatformVersion":
        result.success("Android " + Build.VERSION.RELEASE);
        break;
      case "test":
        // success is sent only after runTest returns from the SDK's test crash call.
        result.success(runTest());
        break;
      case "init":
        result.success(initSdk(call));
        break;
      case "setUserSceneTag":
        setUserSceneTag(call);
        result.success(null);
        break;
      case "setDeviceModel":
        setDeviceModel(call);
        result.success(null);
        break;
      case "setUserId":
        setUserId(call);
        result.success(null);
        break;
      case "putUserData":
        putUserData(call);
        result.success(null);
        break;
      case "setAppChannel":
        setAppChannel(call);
        result.success(null);
        break;
      case "postException":
        postException(call);
        result.success(null);
        break;
      default:
        result.notImplemented();
    }
  }

  /**
   * Needs an attached activity, since activity is set only while one is attached. showLog must
   * be present, because a missing value cannot be unboxed to boolean.
   */
  public final boolean initSdk(MethodCall call) {
    String appId = (String) call.argument("appId");
    boolean showLog = (boolean) call.argument("showLog");
    CrashReport.initCrashReport(activity.getApplicationContext(),appId,showLog);
    return true;
  }

  public final boolean runTest() {
    CrashReport.testJavaCrash();
    return true;
  }

  public final void setUserSceneTag(MethodCall call) {
    // Both checks are needed, because a key can be present with a null value. A value that is not
    // an Integer fails the cast with ClassCastException.
    if (!call.hasArgument("userSceneTag")) {
      return;
    }
    Integer userSceneTag = (Integer) call.argument("userSceneTag");
    if (userSceneTag == null) {
      return;
    }
    CrashReport.setUserSceneTag(activity.getApplicationContext(),userSceneTag);
  }

  public final void setDeviceModel(MethodCall call) {
    if (!call.hasArgument("deviceModel")) {
      return;
    }
    String deviceModel = (String) call.argument("deviceModel");
    // TextUtils.isEmpty treats null and "" alike. A value of only spaces is not empty and is
    // passed on.
    if (TextUtils.isEmpty(deviceModel)) {
      return;
    }
    CrashReport.setDeviceModel(activity.getApplicationContext(),deviceModel);
  }

  public final void setUserId(MethodCall call) {
    if (!call.hasArgument("userId")) {
      return;
    }
    String userId = (String) call.argument("userId");
    if (TextUtils.isEmpty(userId)) {
      return;
    }
    CrashReport.setUserId(activity.getApplicationContext(),userId);
  }

  public final void putUserData(MethodCall call) {
    // Only the presence of both keys is checked. A null or empty key or value is passed to the SDK
    // as is.
    if (!call.hasArgument("key") || !call.hasArgument("value")) {
      return;
    }
    String key = (String) call.argument("key");
    String value = (String) call.argument("value");
    CrashReport.putUserData(activity.getApplicationContext(),key,value);
  }

  public final void setAppChannel(MethodCall call) {
    if (!call.hasArgument("channel")) {
      return;
    }
    String channel = (String) call.argument("channel");
    if (TextUtils.isEmpty(channel)) {
      return;
    }
    CrashReport.setAppChannel(activity.getApplicationContext(),channel);
  }

  public final void postException(MethodCall call) {
    // Both keys must be present, but only crash_detail is checked for emptiness. crashMessage may
    // still be null when it is passed on.
    if (!call.hasArgument("crash_message") || !call.hasArgument("crash_detail")) {
      return;
    }
    String crashMessage = (String) call.argument("crash_message");
    String crashDetail = (String) call.argument("crash_detail");
    if(TextUtils.isEmpty(crashDetail)){
      return;
    }
    // The activity is not read here, so this works while no activity is attached.
    CrashReport.postException(8, "sampleapp Flutter Exception", crashMessage, crashDetail, null);
  }

  @Override
  public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
    // Clearing the handler stops further calls from reaching this instance; the channel field
    // itself is not reset.
    channel.setMethodCallHandler(null);
  }

  @Override
  public void onAttachedToActivity(@NonNull ActivityPluginBinding binding) {
    // Only the activity reference is kept. The helpers fetch its application context again on each
    // call.
    activity = binding.getActivity();
  }

  @Override
  public void onDetachedFromActivityForConfigChanges() {
    // During a configuration change the field is null until onReattachedToActivityForConfigChanges
    // sets it from the new binding.
    activity = null;
  }

  @Override
  public void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding binding) {
    activity = binding.getActivity();
  }

  @Override
  public void onDetachedFromActivity() {
    activity = null;
  }
}
