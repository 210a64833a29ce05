/*
 * Implements Executor in one of two modes fixed by the constructor. Mode 0 wraps each task in a
 * WrappedRunnable and hands it to a supplied executor service. Mode 1 posts the task unchanged to
 * a handler on the main looper.
 */
package app.runtime;

import android.os.Looper;

import app.os.LooperHandler;
import app.tasks.WrappedRunnable;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

/**
 * Runs tasks either on the main thread or, wrapped, on a given executor service.
 */
public final class MainThreadExecutor implements Executor {
    public final int mode;

    public final Object target;

    public MainThreadExecutor(ExecutorService executor) {
        this.mode = 0;
        target = executor;
    }

    @Override
    public final void execute(Runnable runnable) {
        // The casts hold because each constructor sets mode and target's type together.
        switch (this.mode) {
            case 0:
                ((Executor) this.target).execute(new WrappedRunnable(runnable, 1));
                return;
            default:
                ((LooperHandler) this.target).post(runnable);
                return;
        }
    }

    public MainThreadExecutor() {
        this.mode = 1;
        this.target = new LooperHandler(Looper.getMainLooper());
    }
}
