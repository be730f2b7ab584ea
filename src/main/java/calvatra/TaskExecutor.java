package calvatra;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

/** Runs tasks on an executor, each as a NotifyingFutureTask that tells its context when it ends. */
public class TaskExecutor {

    private final Executor executor;

    public TaskExecutor(Executor executor) {
        this.executor = executor;
    }

    public NotifyingFutureTask execute(Callable<TaskResult> callable, TaskContext context) {
        NotifyingFutureTask task = new NotifyingFutureTask(this, callable, context);
        executor.execute(task);
        return task;
    }
}
