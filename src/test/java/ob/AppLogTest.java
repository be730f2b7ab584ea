/*
 * Exercises AppLog instances against a local CollectionServer that records each uploaded batch and
 * serves settings per app id; a new server is made before each test and closed after it. init
 * builds an instance pointed at that server. await blocks until work already posted to the
 * instance's runner has had a chance to finish. Rec turns every callback into a short token in the
 * shared log, so tests assert on that sequence. The tests then read the server's batches through
 * body, ev and q to check headers, query parameters, event order, profile events, AB values, page
 * and view events, and monitor counts.
 */
package ob;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.*;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import applog.server.CollectionServer;
import bc.ConfigCallback;
import com.bytedance.applog.oneid.IDBindCallback;
import tb.MonitorConfig;

import java.util.*;
import java.util.concurrent.*;

import org.json.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AppLogTest {
    private final Application ctx = RuntimeEnvironment.getApplication();
    /**
     * A thread-safe list, because callbacks can arrive from the instance's worker threads while
     * the test thread reads the list.
     */
    private final List<String> log = new CopyOnWriteArrayList<>();
    private CollectionServer server;

    /**
     * One object implements every callback interface. For example, onSessionResult with ok true
     * and device id d1 logs "session trued1", with no space before the id.
     */
    class Rec implements SendCallback, EventCallback, EventRecorder, ResultListener, TimerListener, ConfigCallback, IDBindCallback {
        public void onUploadResult(String e, String d, String r) { log.add("upload " + e + " " + r.contains("success")); }
        public void onCustomResult(String c, String d) { log.add("custom " + c); }
        public void onHeaderResult(boolean sync, JSONObject h) { log.add("header " + h.optString("device_id")); }
        public void onSessionResult(boolean ok, String err, String did, String iid, String uid, String s, String date) { log.add("session " + ok + did); }
        public void onConfigResult(boolean ok, JSONObject c) { log.add("config " + c); }
        public void onEventSent(String c, JSONObject d) { log.add("sent " + d.optString("event")); }
        public void onTrackRecord(String c, String e, String v, long n, long t, String p) { log.add("track " + e); }
        public void recordEvent(long n, String p, JSONObject o) { log.add("rec" + n); }
        public void deleteEvent(long n, String p) { log.add("del" + n); }
        public void saveEvent(long n, String p, JSONObject o) { log.add("save" + n); }
        public void onBegin(JSONObject o) { log.add("begin"); }
        public void onSuccess(JSONObject o) { log.add("ok" + o.optString("one_id")); }
        public void onFailure(String m) { log.add(m); }
        public void onFail(int c, String m) { log.add("fail" + c); }
        public void onEnd(JSONObject o) { log.add("end"); }
        public void onDelay(long t) { log.add("delay" + t); }
        public void onFlush() { log.add("flush"); }
        public void onData(JSONObject o) { log.add("data"); }
    }

    @Before
    public void up() throws Exception { server = new CollectionServer(); }

    @After
    public void down() { server.close(); }

    /**
     * Each instance gets the given app id and channel "ch", uploads to this test's server, and has
     * IMEI collection turned on or off as requested.
     */
    private AppLogInstance init(String id, boolean imei) {
        AppLogInstance a = AppLog.createInstance();
        InitConfig c = new InitConfig(id, "ch");
        c.setDomain(server.url());
        c.setImeiEnable(imei);
        a.init(ctx, c);
        return a;
    }

    /**
     * Posts an empty task to the instance's runner and waits at most 10 s for it to run; the tests
     * use this as a barrier for work posted before it.
     */
    private static void await(AppLogInstance a) throws Exception { a.getRunner().post(() -> {}).get(10, SECONDS); }

    /**
     * Several tests pass single-quoted JSON, which org.json's parser accepts.
     */
    private static JSONObject J(String s) throws JSONException { return new JSONObject(s); }

    private JSONObject body(int i) throws JSONException { return server.batches().get(i).getJSONObject("body"); }

    @Test
    public void initOnceThenRefused() throws Exception {
        InitConfig c = new InitConfig("app1", "ch");
        // The first init of the global instance fills in the default app name.
        AppLog.init(ctx, c);
        assertEquals("applog_stats", c.getAppName());
        String uuid = AppLog.getUuid();
        assertSame(AppLog.getInstance(), AppLogFactory.getInstance("app1"));
        assertNull(AppLogFactory.getInstance(""));
        // Later inits of the global instance, with or without an activity, are refused, so app2
        // never gets an instance.
        AppLog.init(ctx, new InitConfig("app2", "x"));
        AppLog.initWithActivity(ctx, new InitConfig("app3", "x"), null);
        assertNull(AppLogFactory.getInstance("app2"));

        AppLogInstance same = AppLog.createInstance();
        Activity act = Robolectric.buildActivity(Activity.class).get();
        // A separate instance with the same app id shares the stored uuid and is not a new user,
        // but has its own session id; init with an activity leaves enter_page as the last event.
        same.initWithActivity(ctx, new InitConfig("app1", "ch"), act);
        assertEquals(uuid, same.getUuid());
        assertFalse(same.isNewUser());
        assertNotEquals(AppLog.getSession(), same.getSessionId());
        assertEquals("enter_page", same.getLastEvent());

        AppLogInstance async = AppLog.createInstance();
        BlockingQueue<String> got = new LinkedBlockingQueue<>();
        // initAsync reports ok true with the value app1, logged as "trueapp1", and takes the
        // channel from the map.
        async.initAsync(ctx, Map.of("channel", "c2"), true, (ok, v) -> got.add(ok + v));
        assertEquals("trueapp1", got.poll(10, SECONDS));
        assertEquals("c2", async.getChannel());
    }

    @Test
    public void startRegistersAndLifecycle() throws Exception {
        // Settings the server returns for app id "lc", which must come back through the config
        // callback.
        server.settings.put("lc", J("{\"k\":1}"));
        AppLogInstance a = init("lc", true);
        a.addSendCallback(new Rec());
        a.start();
        await(a);
        String did = a.getDid();
        assertTrue(a.isReady() && a.isRunning() && !a.getLegacyId().isEmpty());
        // Header, config and session callbacks all fire during start; the session token joins true
        // with the device id.
        assertTrue(log.containsAll(List.of("header " + did, "config {\"k\":1}", "session true" + did)));
        // A second instance with the same app id picks up the stored device id and is not a new
        // user.
        AppLogInstance again = init("lc", true);
        again.start();
        await(again);
        assertEquals(did, again.getDid());
        assertFalse(again.isNewUser());

        a.pause();
        assertFalse(a.isRunning());
        a.setUserId("u");
        a.trackEvent("e", null);
        String session = a.getSessionId();
        a.reset();
        assertNotEquals(session, a.getSessionId());
        assertNull(a.getUserId());
        // While the instance is disabled, tracked events are dropped and the flush sends nothing.
        a.setEnabled(false);
        a.trackEvent("off", null);
        a.forceFlush();
        assertTrue(server.batches().isEmpty());
        a.setEnabled(true);
        // In debug mode the event is uploaded without forceFlush, so after the barrier exactly one
        // batch exists.
        a.setDebug(true);
        a.trackEvent("now", null);
        await(a);
        assertEquals(1, server.batches().size());
        a.setDebug(false);
        // With debug off and an upload interval of 50, the started timer sends "timed" as the
        // second batch; the loop waits up to 5 s for it.
        a.setUploadInterval(50);
        a.start();
        a.trackEvent("timed", null);
        for (int i = 0; i < 100 && server.batches().size() < 2; i++) Thread.sleep(50);
        assertEquals("timed", body(1).getJSONArray("events").getJSONObject(0).getString("event"));
    }

    @Test
    public void trackedEventsCarrySessionUserAndOrder() throws Exception {
        AppLogInstance a = init("tr", true);
        a.setEventListener((c, e, d) -> log.add(c + ":" + e));
        // The filter passes everything except "drop", so neither a listener entry nor a sent event
        // appears for it.
        a.setEventFilter((c, e, p) -> !e.equals("drop"));
        a.setTimerListener(10, new Rec());
        a.setUserId("u");
        a.trackEvent("e1", J("{\"k\":1}"));
        a.trackJson("e2", J("{\"ab\":\"v\",\"params\":{\"p\":2}}"));
        Bundle b = new Bundle();
        b.putString("s", "x");
        a.trackBundle("e3", b);
        a.trackCustom("game", null);
        a.trackEvent("drop", null);
        // The delay of 100 reaches the timer listener as delay100, while trackWithDelay's 5 never
        // shows up as delay5.
        a.trackDelayed("late", null, 100);
        a.trackWithDelay("soon", b, 5);
        // Waits up to 2 s for the delayed event to reach the listener before flushing.
        for (int i = 0; i < 100 && !log.contains("event_v3:late"); i++) Thread.sleep(20);
        a.forceFlush();
        JSONArray ev = body(0).getJSONArray("events");
        // Six events are sent, and the filtered one is not among them.
        assertEquals(6, ev.length());
        JSONObject e1 = ev.getJSONObject(0);
        assertEquals(a.getSessionId() + "u", e1.getString("session_id") + e1.getString("user_unique_id"));
        assertEquals(1, e1.getJSONObject("params").getInt("k"));
        // trackJson keeps the top-level field ab and the nested params object.
        assertEquals("v", ev.getJSONObject(1).getString("ab"));
        assertEquals(2, ev.getJSONObject(1).getJSONObject("params").getInt("p"));
        assertEquals("x", ev.getJSONObject(2).getJSONObject("params").getString("s"));
        assertEquals("game", ev.getJSONObject(3).getString("category"));
        assertEquals("soon", ev.getJSONObject(4).getString("event"));
        // The sixth event carries event_index 6.
        assertEquals(6, ev.getJSONObject(5).getLong("event_index"));
        assertEquals("late", a.getLastEvent());
        assertTrue(log.containsAll(List.of("game:game", "delay100", "flush", "data")));
        assertFalse(log.contains("event_v3:drop") || log.contains("delay5"));
    }

    @Test
    public void headerAndParamsReachTheServer() throws Exception {
        AppLogInstance a = init("hd", false);
        // With IMEI off, the imei from setDeviceInfo stays out of the header, and model is removed
        // by setBlockedKeys below.
        a.setDeviceInfo(J("{\"oaid\":\"O1\",\"imei\":\"I1\",\"model\":\"M\"}"));
        a.setHeaderInfo(Map.of("h1", "v1", "h2", "v2"));
        a.setCustomHeaders(J("{\"c1\":\"x\"}"));
        a.mergeHeader(J("{\"c2\":\"y\"}"));
        a.setHeaderProvider(cb -> new HashMap<>(Map.of("hp", "p")));
        a.setLocation(1f, 2f, "addr");
        a.setSessionData(J("{\"sd\":1}"));
        a.setUserCookie(true, "a=1");
        // The two cookie values are joined with "; " into a single Cookie header, which the
        // interceptor logs.
        a.setUserCookie(false, "b=2");
        a.setCustomParam("cp", 5);
        a.setExtraParams(new HashMap<>(Map.of("ep", "e", "gone", "g")));
        a.removeParam("gone");
        a.setParamsProvider(() -> Map.of("pp", "q"));
        a.setBlockedKeys(new String[]{"model", "secret"});
        // The privacy list hides h1 from the header and turns privacy mode on.
        a.setPrivacyList(List.of("h1"), false);
        a.setRegion("va");
        a.setRequestInterceptor(r -> log.add(r.headers.get("Cookie")));
        a.trackEvent("e", J("{\"secret\":1}"));
        a.forceFlush();
        JSONObject h = body(0).getJSONObject("header");
        JSONObject q = server.batches().get(0).getJSONObject("query");
        assertEquals("O1", a.getOaid());
        assertEquals(Map.of("c1", "x", "c2", "y"), a.getCustomHeaders());
        assertEquals("y", h.getJSONObject("custom").getString("c2"));
        // Checks six header values in one string: h2, the provider's hp, the location address, the
        // session data, the region and the oaid.
        assertEquals("v2|p|addr|1|va|O1", h.getString("h2") + "|" + h.getString("hp") + "|" + h.getJSONObject("location").getString("address")
                + "|" + h.getJSONObject("session_data").getInt("sd") + "|" + h.getString("region") + "|" + h.getString("oaid"));
        assertFalse(h.has("imei") || h.has("model") || h.has("h1"));
        // The query carries the app id as aid, plus the custom, extra and provider params.
        assertEquals("hd|5|e|q", q.getString("aid") + "|" + q.getString("cp") + "|" + q.getString("ep") + "|" + q.getString("pp"));
        assertFalse(q.has("gone"));
        // Blocked keys are stripped from the event's own params as well.
        assertFalse(body(0).getJSONArray("events").getJSONObject(0).getJSONObject("params").has("secret"));
        assertEquals(List.of("a=1; b=2"), log);
        assertTrue(a.isPrivacyMode());
    }

    @Test
    public void uploadFailsKeepsThenSendsEncrypted() throws Exception {
        AppLogInstance a = init("up", true);
        Rec rec = new Rec();
        a.setEncrypt(true);
        a.addSendCallback(rec);
        // The header provider answers through its callback and returns null.
        a.setHeaderProvider(cb -> { cb.onResult(true, null); return null; });
        a.setEventRecorder(rec);
        a.addEventCallback(rec, rec);
        a.setUploadListener(e -> log.add("action " + e.value.contains("success")));
        a.setJsonHandler(j -> log.add("json"));
        a.setRequestInterceptor(r -> log.add("type " + r.headers.get("Content-Type") + (r.body[0] == '{')));
        // An unknown path on the server makes the first upload fail, so nothing is recorded and
        // the event is saved, not deleted.
        a.setUploadUrl(server.url() + "/nowhere");
        a.trackEvent("e1", null);
        a.forceFlush();
        assertTrue(server.batches().isEmpty());
        // The failed upload still fires begin, end, an upload result of false and an action of
        // false.
        assertTrue(log.containsAll(List.of("rec1", "track e1", "save1", "upload e1 false", "begin", "end", "action false")));
        assertFalse(log.contains("ok"));
        log.clear();
        // Clearing the upload URL returns to the default path, so the saved e1 and the new game
        // event are sent together in one batch.
        a.setUploadUrl(null);
        a.trackCustom("game", null);
        a.forceFlush();
        assertEquals(2, body(0).getJSONArray("events").length());
        // Encrypted bodies go out as octet-stream with tt-data=a and do not start with '{'; both
        // stored events are deleted after the successful upload.
        assertTrue(log.containsAll(List.of("type application/octet-stream;tt-data=afalse", "json", "del1", "del2", "sent e1",
                "custom game", "upload e1 true", "ok", "action true")));
        // Two requests in total: the failed one and the successful one.
        assertEquals(2, a.getMetrics().requests.get());

        // setEventCallback replaces the callbacks added earlier, so "track e3" is logged only
        // once.
        a.setEventCallback(new Rec(), null);
        a.trackEvent("e3", null);
        assertEquals(1, Collections.frequency(log, "track e3"));
        // clearCache drops the pending e3, so the flush adds no second batch.
        a.clearCache();
        a.forceFlush();
        assertEquals(1, server.batches().size());
        String uuid = a.getUuid();
        a.clearData();
        assertNotEquals(uuid, a.getUuid());
    }

    private JSONArray ev() throws JSONException { return body(0).getJSONArray("events"); }

    /**
     * String value of key k in the params of event i of the first batch, or an empty string when
     * absent.
     */
    private String q(int i, String k) throws JSONException { return ev().getJSONObject(i).getJSONObject("params").optString(k); }

    /**
     * Public fields x and y become the profile entries x:3 and y:4.
     */
    public static class U { public int x = 3, y = 4; }

    @Test
    public void userDataBecomesProfileAndIdsBind() throws Exception {
        AppLogInstance a = init("ud", true);
        // "gone" does not appear in the final profile asserted below.
        a.setUserProperties(J("{'gone':1}"));
        a.setUserObject(new U());
        a.setUserInfo("k", "v");
        a.mergeUserData(J("{'m':1}"));
        a.bindAccount(new Account("me", "com.x"));
        a.setUserTag("vip");
        a.setUserTag("new");
        a.setTag("t1");
        // After "new" is removed, the user tags hold only vip, while setTag's t1 shows up in the
        // header's tags.
        a.removeTag("new");
        assertEquals("{\"x\":3,\"y\":4,\"k\":\"v\",\"m\":1,\"account_name\":\"me\",\"account_type\":\"com.x\",\"user_tags\":[\"vip\"]}",
                a.getCustomProfile().toString());
        a.forceFlush();
        JSONObject e = ev().getJSONObject(1);
        // The second event's category and event together read profile__profile_set and carry x;
        // the event at index 7 holds user_tags.
        assertEquals("profile__profile_set3|[\"vip\"]|[\"t1\"]", e.getString("category") + e.getString("event") + q(1, "x") + "|"
                + q(7, "user_tags") + "|" + body(0).getJSONObject("header").get("tags"));
        Rec r = new Rec();
        // The same phone id, alone or together with a mail id, binds to the same one id; an empty
        // map fails with code 400.
        a.bindOneId(Map.of("phone", "1"), r);
        a.bindOneId(Map.of("mail", "m", "phone", "1"), r);
        a.bindOneId(Map.of(), r);
        await(a);
        assertTrue(log.get(0).matches("ok\\d+"));
        assertEquals(List.of(log.get(0), log.get(0), "fail400"), log);
    }

    @Test
    public void settingsAndAbComeFromTheServer() throws Exception {
        // Settings for app ab: plain values n and s, plus two AB entries, each with a val and a
        // vid.
        server.settings.put("ab", J("{'n':2,'s':'x','ab':{'e1':{'val':'a','vid':'7'},'e2':{'val':'b','vid':'5'}}}"));
        AppLogInstance a = init("ab", true);
        Rec r = new Rec();
        // With AB off, the first fetch reports "AB is off" through onFailure; the second fetch
        // succeeds.
        a.fetchConfig(null, r);
        a.getConfigOptions().setAbEnable(true);
        a.fetchConfig(null, r);
        await(a);
        // Typed lookups fall back to the default when the types differ: n is 2 as an int but d as
        // a string, and s is x as a String but 0 as an Integer.
        assertEquals("2|d|x|0", a.getConfig("n", 0) + "|" + a.getConfig("n", "d") + "|" + a.getAs("s", "d", String.class) + "|" + a.getAs("s", 0, Integer.class));
        // getAbBucket lists both vids as "5,7".
        assertEquals("a5,7", a.getAbConfig().getValue("e1") + a.getAbBucket());
        a.setAbValue("e1", "z");
        a.setAbValue("e2", null);
        // After the local overrides, e1 resolves to z and the bucket is empty, so the joined
        // string is just "z".
        assertEquals("z", a.resolveValue(ctx, "e1", false, null) + a.getAbBucket());
        a.resolveValue(ctx, "UMENG_CHANNEL", false, (ok, v) -> log.add(ok + v));
        a.syncData(J("{'s':'y'}"), r);
        await(a);
        // Callback order: the refused fetch, the accepted fetch, the channel lookup, then
        // syncData's success.
        assertEquals(List.of("AB is off", "ok", "trueofficial", "ok"), log);
        assertEquals("y", a.resolveValue(ctx, "s", true, null));
        a.trackEvent("e", null);
        a.forceFlush();
        // The uploaded header still carries 5,7 as ab_sdk_version.
        assertEquals("5,7", body(0).getJSONObject("header").getString("ab_sdk_version"));
    }

    @Test
    public void pagesAndViewsAreTracked() throws Exception {
        AppLogInstance a = init("pv", true);
        Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout root = new LinearLayout(act);
        View v = new View(act), idv = new View(act), gen = new View(act);
        root.addView(idv);
        root.addView(v);
        idv.setId(android.R.id.text1);
        idv.setTag(5);
        // The tag and id set through the instance, not the View's own tag, appear in the view
        // properties.
        a.setViewTag(v, "t");
        a.setViewId(v, "vid");
        a.trackActivity(act, J("{'k':1}"));
        a.trackDialog(new Dialog(act), "dlg");
        a.setObjectTag(this, "obj");
        a.trackObject(this, null);
        a.trackViewData(v, J("{'d':1}"));
        a.trackViewWithData(v, J("{'once':1}"));
        assertTrue(a.isViewTracked(v));
        JSONObject p = a.getViewProperties(v);
        // The path comes from class names and child indexes; v is the second child of root, so its
        // index is 1.
        assertEquals("t|vid|/LinearLayout[0]/View[1]|1|android.app.Activity|null",
                p.get("tag") + "|" + p.get("element_id") + "|" + p.get("path") + "|" + p.get("d") + "|" + p.get("page") + "|" + p.opt("once"));
        a.clearView(v);
        a.setViewPath(v, "p");
        assertFalse(a.isViewTracked(v));
        // After clearView, only the path set afterwards and the page remain.
        assertEquals("{\"path\":\"p\",\"page\":\"android.app.Activity\"}", a.getViewProperties(v).toString());
        a.trackView(idv);
        gen.setId(View.generateViewId());
        a.trackView(gen);
        a.attach(act);
        a.getConfigOptions().setAutoTrackEnabled(false);
        a.attach(act);
        a.addIgnoredClass(Dialog.class);
        a.trackDialog(new Dialog(act), "x");
        a.addWhiteClass(AppLogTest.class);
        a.trackView(v);
        a.trackObject(this, null);
        a.forceFlush();
        String s = "";
        for (int i = 0; i < ev().length(); i++) s += ev().getJSONObject(i).getString("event").charAt(0) + q(i, "page").replaceAll(".*\\.", "") + " ";
        // Each entry is the first letter of the event name plus the page's simple class name; the
        // ignored Dialog adds no event.
        assertEquals("eActivity eDialog eAppLogTest bActivity bActivity bActivity bActivity eActivity eAppLogTest ", s);
        // Event 4 carries both view data values. Event 5 is idv, with text1 as its element_id and
        // its own tag 5.
        assertEquals("1|dlg|obj|1|1|text1|5", q(0, "k") + "|" + q(1, "page_title") + "|" + q(2, "page_tag") + "|" + q(4, "d") + "|"
                + q(4, "once") + "|" + q(5, "element_id") + "|" + q(5, "tag"));
        a.requestPermission(act, 7);
        var req = shadowOf(act).getLastRequestedPermission();
        // requestPermission asks for READ_PHONE_STATE with the given request code, 7.
        assertEquals("7" + android.Manifest.permission.READ_PHONE_STATE, req.requestCode + req.requestedPermissions[0]);
    }

    @Test
    public void monitorTrackerDeepLinkAndSandbox() throws Exception {
        AppLogInstance a = init("mo", true);
        a.setMonitor(new MonitorConfig("tracked", "sent", "failed"));
        a.setJsonHandler(j -> log.add(j.optString("event") + j.opt("params")));
        a.getTracker("game").track("win", J("{'s':1}"));
        // The link's query parameters reach the JSON handler as the params of a deep_link event.
        a.handleDeepLink(Uri.parse("app://open/x?a=1&b=2"));
        a.handleDeepLink(Uri.parse("app://open/y"));
        a.setSandbox(true);
        a.setUploadUrl(server.url() + "/no");
        a.forceFlush();
        a.setUploadUrl(null);
        a.forceFlush();
        var m = a.getMonitor();
        // Flushing to the bad path fails both events, then the default path sends them, giving
        // counts of 2 tracked, 2 failed and 2 sent.
        assertEquals("2 2 2", m.count("tracked") + " " + m.count("failed") + " " + m.count("sent"));
        JSONObject e = ev().getJSONObject(0);
        assertEquals("2 game win 1", ev().length() + " " + e.getString("category") + " " + e.getString("event") + " " + q(0, "s"));
        assertTrue(log.contains("deep_link{\"a\":\"1\",\"b\":\"2\"}"));
        // Sandbox mode is flagged in the uploaded header.
        assertTrue(body(0).getJSONObject("header").getBoolean("sandbox"));
        AppLogInstance b = AppLog.createInstance();
        b.setAppId("mo");
        b.setDataLoader(ctx);
        // An instance given only the app id and a data loader reads the same stored uuid as the
        // initialised one.
        assertEquals(a.getUuid(), b.getUuid());
    }
}
