/*
 * Launches MainActivity under Robolectric and drives it through the method channel wlzrlt_channel
 * on its Flutter engine's Dart executor, asserting the answer each method gives. The call helper
 * sends one message, then pumps the main looper until a reply lands, so every test depends on
 * launch having built the activity first. The tests cover the Umeng channel the application sets
 * before any activity exists, device and channel queries, the rule that face verification must be
 * initialised before it starts, and init_juliang_sdk, where a sticky broadcast supplies conversion
 * data that AppLog then puts into the custom header of an uploaded batch.
 */
package com.dordatec.wlzrlt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import applog.server.CollectionServer;
import com.bytedance.ads.convert.broadcast.common.EncryptionTools;
import com.umeng.commonsdk.UMConfigure;

import dc.HttpClient;
import io.flutter.plugin.common.MethodChannel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import ob.AppLog;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The app as launched, called from the Dart side of the Flutter stand-in on wlzrlt_channel. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Rebuilt for each test by launch; call reaches the engine through it.
     */
    private MainActivity activity;

    @Before
    public void launch() {
        // setup() drives the activity through create, start and resume, so the Flutter engine and
        // its channel handler exist before any call is sent.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Sends one call and gives its answer: the value, "error" or "notImplemented". */
    private Object call(String method, Object arguments) {
        // A one-element array lets the anonymous Result write the reply, and the sentinel
        // "unanswered" marks that no reply has come yet.
        Object[] answer = {"unanswered"};
        activity.getFlutterEngine().getDartExecutor().send("wlzrlt_channel", method, arguments, new MethodChannel.Result() {
            @Override public void success(Object result) { answer[0] = result; }
            // The error code and message are dropped because the tests only check that an error
            // occurred.
            @Override public void error(String code, String message, Object details) { answer[0] = "error"; }
            @Override public void notImplemented() { answer[0] = "notImplemented"; }
        });
        // Polls at most 40 rounds. Each round advances the paused main looper by 50 ms and sleeps
        // 25 ms of real time, so replies posted from other threads can arrive. If nothing comes,
        // the sentinel is returned unchanged and the caller's assertion fails on it.
        for (int i = 0; i < 40 && "unanswered".equals(answer[0]); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            try { Thread.sleep(25); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        return answer[0];
    }

    @Test
    public void applicationPreInitsUmengWithManifestChannel() {
        // The application class named in the manifest must be the one that ran, because the Umeng
        // channel checked next is set during its startup.
        assertTrue(RuntimeEnvironment.getApplication() instanceof wlzrltApplication);
        assertEquals("official", UMConfigure.sChannel);
    }

    @Test
    public void answersDeviceAndChannelCalls() {
        // Both channel calls answer the same label "官方", which differs from the value "official"
        // that the application passed to UMConfigure.
        assertEquals("官方", call("get_channel", null));
        assertEquals("官方", call("get_um_channel", null));
        assertEquals(true, call("set_um_policy", null));
        // The effect of set_um_policy is read back from UMConfigure's private static field
        // policyGrantResult, which must hold 1.
        assertEquals(1, (int) ReflectionHelpers.getStaticField(UMConfigure.class, "policyGrantResult"));
        // The id is written first so that get_android_id has a known value to answer.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        assertEquals("a1b2c3", call("get_android_id", null));
        // No OAID is available here, so the success value is null rather than an error reply.
        assertNull(call("get_oaid", null));
        for (String method : new String[] {"init_fu_render", "start_custom_video_process", "stop_custom_video_process"}) {
            assertEquals(true, call(method, null));
        }
        // A method the handler does not recognise gets notImplemented, not an error.
        assertEquals("notImplemented", call("open_settings", null));
    }

    @Test
    public void faceVerifyNeedsInitFirst() {
        // Before init_face_verify, start still answers success, but with a map that carries state
        // false and code 1001.
        Map<?, ?> refused = (Map<?, ?>) call("start_face_verify", null);
        assertEquals(false, refused.get("state"));
        assertEquals(1001, refused.get("code"));
        assertNotNull(refused.get("msg"));

        assertEquals(true, call("init_face_verify", null));
        Map<?, ?> verified = (Map<?, ?>) call("start_face_verify", null);
        assertEquals(true, verified.get("state"));
        assertEquals(10000, verified.get("code"));
        assertNotNull(verified.get("certifyId"));
        // The image comes back as raw bytes that must not be empty.
        assertTrue(((byte[]) verified.get("img")).length > 0);
        assertTrue(verified.keySet().containsAll(java.util.Arrays.asList("innerCode", "msg", "innerMsg")));
    }

    @Test
    public void juliangSdkTakesConversionDataFromStickyBroadcast() throws Exception {
        // An arguments map without "channel" is rejected with an error reply.
        assertEquals("error", call("init_juliang_sdk", Collections.emptyMap()));
        assertEquals(true, call("init_juliang_sdk", Collections.singletonMap("channel", "store")));
        // The handler fixes AppLog's app id; only the channel comes from the call arguments.
        assertEquals("YOUR_APPLOG_APP_ID", AppLog.getAppId());
        assertEquals("store", AppLog.getChannel());

        Application app = RuntimeEnvironment.getApplication();
        // EncryptionTools derives the action from the package name, so the test builds it the same
        // way the receiver does.
        String action = EncryptionTools.encryptionAction(app.getPackageName());
        app.sendStickyBroadcast(new Intent(action).putExtra("data", ""));
        shadowOf(Looper.getMainLooper()).idle();
        // Empty data is not taken, so exactly one receiver is still registered for the action.
        assertEquals(1, shadowOf(app).getReceiversForIntent(new Intent(action)).size());
        app.sendStickyBroadcast(new Intent(action).putExtra("data", "clickid=42"));
        shadowOf(Looper.getMainLooper()).idle();
        // Once "clickid=42" arrives, the receiver has unregistered itself, leaving none.
        assertEquals(0, shadowOf(app).getReceiversForIntent(new Intent(action)).size());

        List<String> contentTypes = new ArrayList<>();
        // Wraps the HTTP client to record each request's Content-Type while still sending the
        // request.
        AppLog.setHttpClient(new HttpClient() {
            @Override protected Response execute(Request request) throws IOException {
                contentTypes.add(request.headers.get("Content-Type"));
                return super.execute(request);
            }
        });
        // Local collection server; try-with-resources closes it even when an assertion fails.
        try (CollectionServer server = new CollectionServer()) {
            AppLog.setDomain(server.url());
            AppLog.trackEvent("paid", new JSONObject());
            // The test reads batch 0 right after forceFlush, so the upload must have finished by
            // the time it returns.
            AppLog.forceFlush();
            JSONObject header = server.batches().get(0).getJSONObject("body").getJSONObject("header");
            // The sticky-broadcast value ends up under header.custom.StickyBroadcast in the
            // uploaded batch.
            assertEquals("clickid=42", header.getJSONObject("custom").getString("StickyBroadcast"));
            // The content type of the first recorded request must carry tt-data=a.
            assertTrue(contentTypes.get(0).contains("tt-data=a"));
        }
    }
}
