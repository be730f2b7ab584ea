/*
 * Runs a Callable as a FutureTask and calls the context's completion callback once it finishes,
 * whether normally, by exception or by cancellation.
 */
package calvatra;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

public class NotifyingFutureTask extends FutureTask<TaskResult> {

    public final TaskContext listener;

    @Override
    public void done() {
        this.listener.completion.onComplete();
        super.done();
    }

    public NotifyingFutureTask(TaskExecutor executor, Callable callable, TaskContext context) {
        super(callable);
        this.listener = context;
    }
}
