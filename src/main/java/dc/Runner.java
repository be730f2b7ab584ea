package dc;

import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/** An instance's background worker: one thread that runs its tasks in order. */
public final class Runner {
    private final ScheduledExecutorService executor;

    public Runner(String name) {
        executor = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, name);
            t.setDaemon(true);
            return t;
        });
    }

    /** The future completes once this task, and every task posted before it, has run. */
    public Future<?> post(Runnable task) {
        return executor.submit(task);
    }

    public ScheduledFuture<?> postDelayed(Runnable task, long delayMs) {
        return executor.schedule(task, delayMs, TimeUnit.MILLISECONDS);
    }

    public ScheduledFuture<?> repeat(Runnable task, long periodMs) {
        return executor.scheduleWithFixedDelay(task, periodMs, periodMs, TimeUnit.MILLISECONDS);
    }
}
