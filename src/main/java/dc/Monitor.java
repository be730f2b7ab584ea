package dc;

import java.util.Map;
import java.util.TreeMap;

/** Counts what the SDK did, by metric name. */
public final class Monitor {
    private final Map<String, Long> counts = new TreeMap<>();

    public synchronized void record(String metric, long n) {
        counts.merge(metric, n, Long::sum);
    }

    public synchronized long count(String metric) {
        return counts.getOrDefault(metric, 0L);
    }
}
