package applog.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadLocalRandom;

import org.json.JSONObject;

import vb.Encryptor;

/**
 * Stand-in for the analytics SDK's collection server, which can't be had here: an HTTP server on
 * loopback. It registers devices (the same app id and uuid get the same device and install ids
 * again), receives event batches (decoding bodies that vb.Encryptor encoded, marked "tt-data=a" in
 * their Content-Type) and keeps them to be read back. It answers each app's settings (merging in
 * what a sync sends) and binds ids to one id (ids bound before keep theirs). Requests go to
 * handlers by path; route() adds more. Run main() to keep one up for the app: it prints the base URL to give to setDomain.
 */
public final class CollectionServer implements AutoCloseable {
    /** Answers a request to a path: its URL query and its (decoded) JSON body. */
    public interface Handler {
        JSONObject handle(Map<String, String> query, JSONObject body) throws Exception;
    }

    /** Settings the server holds for each app id; registration answers them as "config". */
    public final Map<String, JSONObject> settings = new ConcurrentHashMap<>();
    private final Map<String, Handler> routes = new ConcurrentHashMap<>();
    private final Map<String, String[]> devices = new ConcurrentHashMap<>();
    private final Map<String, String> oneIds = new HashMap<>();
    private final List<JSONObject> batches = new CopyOnWriteArrayList<>();
    private final HttpServer http;

    public CollectionServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        route("/service/2/device_register/", this::register);
        route("/service/2/app_log/", (q, body) -> {
            batches.add(new JSONObject().put("query", new JSONObject(q)).put("body", body));
            return new JSONObject().put("message", "success").put("server_time", System.currentTimeMillis() / 1000);
        });
        route("/service/2/abtest_config/", (q, body) -> {
            JSONObject s = settings.computeIfAbsent(q.get("aid"), k -> new JSONObject()), sync = body.optJSONObject("sync");
            if (sync != null) for (Iterator<String> it = sync.keys(); it.hasNext(); ) {
                String k = it.next();
                s.put(k, sync.get(k));
            }
            return new JSONObject().put("message", "success").put("data", s);
        });
        route("/service/2/id_bind/", this::bind);
        http.createContext("/", this::serve);
        http.start();
    }

    public String url() {
        return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + http.getAddress().getPort();
    }

    public void route(String path, Handler handler) {
        routes.put(path, handler);
    }

    /** The batches received, each as {"query": the URL's params, "body": {"header", "events"}}. */
    public List<JSONObject> batches() {
        return new ArrayList<>(batches);
    }

    private JSONObject register(Map<String, String> q, JSONObject body) throws Exception {
        JSONObject h = body.getJSONObject("header");
        boolean[] fresh = {false};
        String[] ids = devices.computeIfAbsent(h.getString("aid") + "/" + h.getString("uuid"), k -> {
            fresh[0] = true;
            return new String[]{newId(), newId()};
        });
        return new JSONObject().put("device_id", ids[0]).put("install_id", ids[1]).put("new_user", fresh[0])
                .put("config", settings.get(h.getString("aid")));
    }

    private synchronized JSONObject bind(Map<String, String> q, JSONObject body) throws Exception {
        JSONObject ids = body.getJSONObject("identities");
        if (ids.length() == 0) throw new IllegalArgumentException("no ids to bind");
        List<String> keys = new ArrayList<>();
        for (Iterator<String> it = ids.keys(); it.hasNext(); ) {
            String k = it.next();
            keys.add(q.get("aid") + "/" + k + "=" + ids.getString(k));
        }
        String id = null;
        for (String k : keys) if (id == null) id = oneIds.get(k);
        if (id == null) id = newId();
        for (String k : keys) oneIds.put(k, id);
        return new JSONObject().put("message", "success").put("one_id", id);
    }

    private static String newId() {
        return String.valueOf(ThreadLocalRandom.current().nextLong(1_000_000_000_000L, 10_000_000_000_000L));
    }

    private void serve(HttpExchange ex) throws IOException {
        int code = 200;
        String out;
        try {
            byte[] in = ex.getRequestBody().readAllBytes();
            Map<String, String> q = new HashMap<>();
            String raw = ex.getRequestURI().getRawQuery();
            if (raw != null) for (String kv : raw.split("&")) {
                String[] p = kv.split("=", 2);
                q.put(URLDecoder.decode(p[0], "UTF-8"), p.length > 1 ? URLDecoder.decode(p[1], "UTF-8") : "");
            }
            Handler h = routes.get(ex.getRequestURI().getPath());
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (h == null) {
                code = 404;
                out = new JSONObject().put("message", "no such path").toString();
            } else {
                if (type != null && type.contains("tt-data=a")) in = new Encryptor(q.get("aid")).decrypt(in);
                out = h.handle(q, in.length == 0 ? new JSONObject() : new JSONObject(new String(in, StandardCharsets.UTF_8))).toString();
            }
        } catch (Exception e) {
            code = 400;
            out = "{\"message\":" + JSONObject.quote(String.valueOf(e)) + "}";
        }
        byte[] bytes = out.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream o = ex.getResponseBody()) {
            o.write(bytes);
        }
    }

    @Override
    public void close() {
        http.stop(0);
    }

    public static void main(String[] args) throws Exception {
        CollectionServer server = new CollectionServer();
        System.out.println("collection server at " + server.url());
        Thread.currentThread().join();
    }
}
