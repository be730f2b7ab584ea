/*
 * Checks how UuidRequest builds headers and how TaskExecutor reports completion. The send helper
 * builds a request whose body carries an operationType, attaches headers to an HttpRequest, and
 * returns them. The tests compare the first header with the uuid the RecordService singleton
 * recorded for that operation kind, and check that configured headers follow it. The last test
 * queues tasks without running them, to see when the shared TaskContext is told.
 */
package calvatra;

import static org.junit.Assert.*;

import com.dtf.face.log.RecordService;
import java.io.IOException;
import java.util.*;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.function.Supplier;
import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.junit.Test;

public class RequestTaskTest {
    static class Config extends RequestConfig implements HeaderConfigProvider {
        Config(List<Header> headers) { super(headers); }
        /**
         * The config returns itself as the header config, so the list given to the constructor is
         * what gets attached after the uuid.
         */
        public RequestConfig getHeaderConfig() { return this; }
    }

    static List<Header> send(String op, List<Header> headers) {
        // Only the operationType inside the body varies between calls; the other arguments are
        // fixed.
        UuidRequest r = new UuidRequest(new Config(headers), null, 1000, "host", ("a=1&operationType=" + op).getBytes(), true);
        HttpRequest req = new HttpRequest(r.data);
        r.attachHeaders(req);
        return req.headers;
    }

    @Test
    public void recordsUuidPerOperationType() {
        RecordService rs = RecordService.getInstance();
        Map<String, Supplier<String>> kinds = Map.of("init", rs::getInitUUID, "verify", rs::getVerifyUUID, "ocr", rs::getOcrUUID);
        for (String kind : kinds.keySet()) {
            Header h = send("com.zoloz.zhub.zim." + kind + ".json", null).get(0);
            assertEquals("uuid", h.getName());
            // Each known kind must leave its uuid in the matching RecordService getter. An unknown
            // kind must produce a uuid equal to none of the three.
            assertEquals(h.getValue(), kinds.get(kind).get());
        }
        String other = send("com.zoloz.zhub.zim.other.json", null).get(0).getValue();
        for (Supplier<String> recorded : kinds.values()) {
            assertNotEquals(other, recorded.get());
        }
    }

    @Test
    public void configuredHeadersFollowUuid() {
        Header h = new BasicHeader("x-app", "1");
        List<Header> sent = send("x", List.of(h));
        assertEquals(2, sent.size());
        assertEquals("uuid", sent.get(0).getName());
        assertSame(h, sent.get(1));
        // An empty header list yields the uuid header alone.
        assertEquals(1, send("x", List.of()).size());
    }

    @Test
    public void contextHearsEveryEnd() throws Exception {
        List<Runnable> queue = new ArrayList<>();
        // The executor hands tasks to a list instead of running them, so nothing finishes until
        // the list is drained by hand.
        TaskExecutor executor = new TaskExecutor(queue::add);
        int[] heard = {0};
        TaskContext context = new TaskContext(() -> heard[0]++);
        TaskResult result = new TaskResult("ok");
        NotifyingFutureTask ok = executor.execute(() -> result, context);
        NotifyingFutureTask failed = executor.execute(() -> { throw new IOException("down"); }, context);
        NotifyingFutureTask cancelled = executor.execute(() -> result, context);
        assertEquals(0, heard[0]);
        // Cancelling a still-queued task notifies the context at once. Draining the queue then
        // brings the count to three, one per task, so each ending is heard exactly once.
        cancelled.cancel(false);
        assertEquals(1, heard[0]);
        queue.forEach(Runnable::run);
        assertEquals(3, heard[0]);
        assertSame(result, ok.get());
        assertEquals("down", assertThrows(ExecutionException.class, failed::get).getCause().getMessage());
        assertThrows(CancellationException.class, cancelled::get);
    }
}
