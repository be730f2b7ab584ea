package tb;

import java.util.HashSet;
import java.util.Set;

/** Which metrics the SDK's monitor counts. */
public final class MonitorConfig {
    public final Set<String> metrics = new HashSet<>();

    public MonitorConfig(String... metrics) {
        for (String m : metrics) this.metrics.add(m);
    }
}
