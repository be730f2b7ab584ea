package calvatra;

/** The context of a task: its completion hears when the task ends, however it ends. */
public class TaskContext {

    public interface Completion {
        void onComplete();
    }

    public final Completion completion;

    public TaskContext(Completion completion) {
        this.completion = completion;
    }
}
