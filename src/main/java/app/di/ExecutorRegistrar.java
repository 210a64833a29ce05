/*
 * Builds, as a container factory, an ExecutorDispatcher around one qualified Executor from the
 * container, with kind choosing the qualifier. The four shared instances cover kinds 0 to 3.
 */
package app.di;

import app.coroutines.ExecutorDispatcher;
import app.inject.ComponentContainer;
import app.inject.ComponentFactory;
import app.inject.Qualified;
import app.qualifiers.Background;
import app.qualifiers.Blocking;
import app.qualifiers.Default;
import app.qualifiers.Lightweight;

import java.util.concurrent.Executor;

public final class ExecutorRegistrar implements ComponentFactory {
    /**
     * Picks the qualifier in create: 0 is Background, 1 Lightweight, 2 Blocking, and any other
     * value, negatives included, falls to Default.
     */
    public final int kind;

    public static final ExecutorRegistrar backgroundRegistrar = new ExecutorRegistrar(0);
    public static final ExecutorRegistrar lightweightRegistrar = new ExecutorRegistrar(1);
    public static final ExecutorRegistrar blockingRegistrar = new ExecutorRegistrar(2);
    public static final ExecutorRegistrar defaultRegistrar = new ExecutorRegistrar(3);

    public ExecutorRegistrar(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object create(ComponentContainer container) {
        // Each branch runs the same lookup, check and wrap, and differs only in the qualifier
        // class.
        switch (this.kind) {
            case 0:
                Object background = container.get(new Qualified(Background.class, Executor.class));
                // getClass throws NullPointerException if the container returned null, so a
                // missing binding fails here and never reaches the dispatcher.
                background.getClass();
                return new ExecutorDispatcher((Executor) background);
            case 1:
                Object lightweight = container.get(new Qualified(Lightweight.class, Executor.class));
                lightweight.getClass();
                return new ExecutorDispatcher((Executor) lightweight);
            case 2:
                Object blocking = container.get(new Qualified(Blocking.class, Executor.class));
                blocking.getClass();
                return new ExecutorDispatcher((Executor) blocking);
            default:
                Object defaultExecutor = container.get(new Qualified(Default.class, Executor.class));
                defaultExecutor.getClass();
                return new ExecutorDispatcher((Executor) defaultExecutor);

        }
    }
}
