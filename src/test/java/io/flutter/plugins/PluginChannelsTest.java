/*
 * Starts a plain FlutterActivity under Robolectric and calls the plugin channels merebugly and
 * sm_fraud from the Dart side through the engine's Dart executor. Replies are read straight after
 * send, so these handlers must answer synchronously. Messages the sm_fraud plugin sends back
 * toward Dart are collected in toDart by the listener installed in start, and awaitDart reads
 * them. The bugly helper sends an init before every other method, and logged searches
 * Robolectric's captured log under the CrashReport tag to see what reached the crash reporter.
 */
package io.flutter.plugins;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Looper;
import com.ishumei.smantifraud.SmAntiFraud;
import com.tencent.bugly.crashreport.CrashReport;
import io.flutter.embedding.android.FlutterActivity;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/** Both plugins, registered through GeneratedPluginRegistrant, called from the Dart side. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PluginChannelsTest {
  private BinaryMessenger dart;
  /**
   * Filled by the listener installed in start. awaitDart returns its first element, so a test
   * clears it before waiting for a later message.
   */
  private final List<MethodCall> toDart = new ArrayList<>();

  @Before
  public void start() {
    dart = Robolectric.buildActivity(FlutterActivity.class).setup().get()
        .getFlutterEngine().getDartExecutor();
    // Captures the calls the sm_fraud plugin makes toward Dart on that channel name.
    dart.setDartListener("sm_fraud", toDart::add);
  }

  private Object call(String channel, String method, Object args) {
    // The main looper is not pumped here, so the answer must be set during send, or the sentinel
    // "no answer" comes back.
    Object[] answer = {"no answer"};
    dart.send(channel, method, args, new MethodChannel.Result() {
      public void success(Object r) { answer[0] = r; }
      // The message is kept so tests can match its text, such as the test-crash message.
      public void error(String code, String msg, Object details) { answer[0] = "error " + msg; }
      public void notImplemented() { answer[0] = "notImplemented"; }
    });
    return answer[0];
  }

  private Object bugly(String method, Object args) {
    if (!method.equals("init")) {
      // Every non-init call first re-sends init with a fixed app id, so no test depends on call
      // order; init itself goes straight through.
      bugly("init", Map.of("appId", "wlzrlt-test", "showLog", true));
    }
    return call("merebugly", method, args);
  }

  private MethodCall awaitDart() throws InterruptedException {
    // Waits up to about 5 s (250 rounds of 20 ms), idling the main looper each round so posted
    // callbacks run. If nothing arrives, get(0) throws IndexOutOfBoundsException.
    for (int i = 0; i < 250 && toDart.isEmpty(); i++) {
      Thread.sleep(20);
      shadowOf(Looper.getMainLooper()).idle();
    }
    return toDart.get(0);
  }

  private static boolean logged(String text) {
    // Scans every CrashReport-tagged log line captured so far for the given substring.
    return ShadowLog.getLogsForTag("CrashReport").stream().anyMatch(l -> l.msg.contains(text));
  }

  @Test
  public void buglyInitTakesAppId() {
    assertEquals(true, bugly("init", Map.of("appId", "wlzrlt-test", "showLog", true)));
    assertEquals("wlzrlt-test", CrashReport.getAppID());
  }

  @Test
  public void buglySettersReachBuglyAndSkipMissingOrEmpty() {
    Context c = RuntimeEnvironment.getApplication();
    // Setters answer with a null success value.
    assertNull(bugly("setUserId", Map.of("userId", "u42")));
    bugly("setDeviceModel", Map.of("deviceModel", "Pixel 9"));
    bugly("setUserSceneTag", Map.of("userSceneTag", 7));
    bugly("setAppChannel", Map.of("channel", "store"));
    bugly("putUserData", Map.of("key", "level", "value", "3"));
    // An empty userId and a missing userSceneTag are both skipped, so the earlier u42 and 7 are
    // what the reads below see.
    assertNull(bugly("setUserId", Map.of("userId", "")));
    assertNull(bugly("setUserSceneTag", Map.of()));
    assertEquals("u42", CrashReport.getUserId());
    assertEquals("Pixel 9", com.tencent.bugly.proguard.aa.a(c).h());
    assertEquals(7, CrashReport.getUserSceneTagId(c));
    assertEquals("store", CrashReport.getAppChannel());
    assertEquals("3", CrashReport.getUserData(c, "level"));
  }

  @Test
  public void buglyPostsExceptionButDropsEmptyDetail() throws Exception {
    // An empty crash_detail makes the plugin drop the report, yet the reply is still a null
    // success.
    assertNull(bugly("postException", Map.of("crash_message", "m-dropped", "crash_detail", "")));
    bugly("postException", Map.of("crash_message", "m-posted", "crash_detail", "at main.dart"));
    // Posting happens asynchronously, so this polls the log for up to about 5 s for the posted
    // message.
    for (int i = 0; i < 250 && !logged("m-posted"); i++) {
      Thread.sleep(20);
    }
    assertTrue(logged("m-posted"));
    assertFalse(logged("m-dropped"));
  }

  @Test
  public void answersVersionsTestCrashAndUnknown() {
    // The test method replies with an error whose message starts with the test-crash text, and
    // call's error branch prefixes that with "error ".
    assertTrue(((String) bugly("test", null)).startsWith("error This Crash create for Test"));
    assertEquals("Android " + Build.VERSION.RELEASE, bugly("getPlatformVersion", null));
    assertEquals("Android " + Build.VERSION.RELEASE, call("sm_fraud", "getPlatformVersion", null));
    // getSDKVersion must equal what SmAntiFraud reports directly.
    assertEquals(SmAntiFraud.getSDKVersion(), call("sm_fraud", "getSDKVersion", null));
    assertEquals("notImplemented", bugly("nope", null));
    assertEquals("notImplemented", call("sm_fraud", "nope", null));
  }

  @Test
  public void smCreateSendsServerIdAndKeepsDeviceId() throws Exception {
    // create answers true at once; the device id arrives later, as an onSuccess call toward Dart
    // that carries serverId.
    assertEquals(true, call("sm_fraud", "create", Map.of("organization", "org1", "appId", "app",
        "channel", "store", "cloudConf", false, "notCollect", List.of("model"))));
    MethodCall sent = awaitDart();
    assertEquals("onSuccess", sent.method);
    assertFalse(((String) sent.argument("serverId")).isEmpty());
    // getDeviceId returns the serverId that was handed to Dart.
    assertEquals(sent.argument("serverId"), call("sm_fraud", "getDeviceId", null));
    // Cleared so that awaitDart waits for the second create's message instead of returning the
    // first one again.
    toDart.clear();
    call("sm_fraud", "create", Map.of("organization", "org1", "appId", "app", "channel", "web"));
    // A second create with a different channel yields a different serverId.
    assertNotEquals(sent.argument("serverId"), awaitDart().argument("serverId"));
  }

  @Test
  public void smCreateWithoutOrganizationFails() throws Exception {
    // Without organization, create answers false.
    assertEquals(false, call("sm_fraud", "create", Map.of("appId", "app")));
    assertTrue(((String) call("sm_fraud", "create", List.of())).startsWith("error "));
    // One of the failed creates above also sends onError with an errorCode toward Dart.
    MethodCall sent = awaitDart();
    assertEquals("onError", sent.method);
    assertNotNull(sent.argument("errorCode"));
  }
}
