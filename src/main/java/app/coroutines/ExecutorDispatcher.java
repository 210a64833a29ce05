/*
 * An Executor that adds nothing of its own: each task goes unchanged to the wrapped executor,
 * which picks the thread.
 */
package app.coroutines;

import java.util.concurrent.Executor;

/** Dispatches tasks to the executor it was built over. */
public final class ExecutorDispatcher implements Executor {
    public final Executor executor;

    public ExecutorDispatcher(Executor executor) {
        this.executor = executor;
    }

    @Override
    public void execute(Runnable task) {
        executor.execute(task);
    }
}
