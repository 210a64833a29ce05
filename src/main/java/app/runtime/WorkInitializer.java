/*
 * Pairs an executor with the start-up task to run on it, both given by the caller.
 */
package app.runtime;

import java.util.concurrent.Executor;

/** Work a new TransportFactory queues on executor. */
public final class WorkInitializer {
    public final Executor executor;
    public final Runnable ensureContexts;

    public WorkInitializer(Executor executor, Runnable ensureContexts) {
        this.executor = executor;
        this.ensureContexts = ensureContexts;
    }
}
