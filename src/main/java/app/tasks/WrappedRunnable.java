package app.tasks;

/** A task handed to an executor in a wrapper; running the wrapper runs the task. */
public final class WrappedRunnable implements Runnable {
    public final Runnable task;
    /** Who wrapped it (1: MainThreadExecutor); it does not change how the task runs. */
    public final int kind;

    public WrappedRunnable(Runnable task, int kind) {
        this.task = task;
        this.kind = kind;
    }

    @Override
    public void run() {
        task.run();
    }
}
