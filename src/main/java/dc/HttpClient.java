/*
 * Sends each request as one HTTP POST and returns its status code with the body decoded as UTF-8.
 * Callers go through send, which updates the two shared counters and then calls execute. Because
 * send is final, a subclass can replace only execute, and counting happens whichever transport
 * runs. Request carries the url, headers kept in insertion order, and the body bytes.
 */
package dc;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The transport every request of the SDK goes through: POSTs over HttpURLConnection. Subclass it
 * and hand it to setHttpClient to send another way; it counts what went through it.
 */
public class HttpClient {
    /**
     * Both counters grow before execute runs, so a request that then throws is still counted.
     * bytesSent adds body lengths only, not headers.
     */
    public final AtomicLong requests = new AtomicLong();
    public final AtomicLong bytesSent = new AtomicLong();

    public static final class Request {
        public String url;
        public final Map<String, String> headers = new LinkedHashMap<>();
        public byte[] body;

        public Request(String url, byte[] body) {
            this.url = url;
            this.body = body;
        }
    }

    public static final class Response {
        public final int code;
        public final String body;

        public Response(int code, String body) {
            this.code = code;
            this.body = body;
        }
    }

    public final Response send(Request request) throws IOException {
        requests.incrementAndGet();
        // A null body throws NullPointerException here, after requests has already been
        // incremented.
        bytesSent.addAndGet(request.body.length);
        return execute(request);
    }

    protected Response execute(Request request) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(request.url).openConnection();
        try {
            // Both timeouts are ten seconds; an expiry surfaces as an IOException from the calls
            // below.
            c.setConnectTimeout(10000);
            c.setReadTimeout(10000);
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            for (Map.Entry<String, String> h : request.headers.entrySet()) c.setRequestProperty(h.getKey(), h.getValue());
            try (OutputStream out = c.getOutputStream()) {
                out.write(request.body);
            }
            int code = c.getResponseCode();
            // Statuses from 400 up are read from the error stream, which may be null; in that case
            // the returned body is an empty string.
            InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            if (in != null) try (InputStream i = in) {
                i.transferTo(buf);
            }
            return new Response(code, buf.toString(StandardCharsets.UTF_8.name()));
        } finally {
            // disconnect runs even when writing or reading throws, so each call releases its
            // connection.
            c.disconnect();
        }
    }
}
