/*
 * Wraps a task so an executor sees a separate Runnable; kind is not stored, and run simply runs
 * the task.
 */
package app.tasks;

/** A task handed to an executor in a wrapper; running the wrapper runs the task. */
public final class WrappedRunnable implements Runnable {
    public final Runnable task;

    /** kind: who wrapped it (1: MainThreadExecutor); it does not change how the task runs. */
    public WrappedRunnable(Runnable task, int kind) {
        this.task = task;
    }

    @Override
    public void run() {
        task.run();
    }
}
