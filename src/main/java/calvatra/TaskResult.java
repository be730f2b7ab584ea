package calvatra;

/** What a task's callable returns. */
public class TaskResult {

    public final Object value;

    public TaskResult(Object value) {
        this.value = value;
    }
}
