// Stand-in for androidx.work's WorkManager: unique periodic work run in this process. Each
// enqueued work runs on one background thread (shared by all work): a new one at once, then every
// interval. A run builds the worker class by reflection with (Context, WorkerParameters) and calls
// Worker.doWork; a run that needs a network is skipped while there is no active network. Nothing
// survives the process. One instance per application (a process has one; Robolectric builds a new
// application per test, and the old instance's work is then cancelled).
package androidx.work;

import android.content.Context;
import android.net.ConnectivityManager;
import android.util.Log;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public final class WorkManager {
    private static WorkManager instance;

    private final Context context;
    private final ScheduledExecutorService thread = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "WorkManager");
        t.setDaemon(true);
        return t;
    });
    private final Map<String, Unique> works = new HashMap<>();

    /** One named work: its current request and its schedule. */
    private static final class Unique {
        volatile PeriodicWorkRequest request;
        ScheduledFuture<?> schedule;

        Unique(PeriodicWorkRequest request) {
            this.request = request;
        }
    }

    private WorkManager(Context context) {
        this.context = context;
    }

    public static synchronized WorkManager getInstance(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (instance == null || instance.context != app) {
            if (instance != null) instance.thread.shutdownNow();
            instance = new WorkManager(app);
        }
        return instance;
    }

    /**
     * Starts the work named name. With work of that name already there, UPDATE gives it the new
     * request and keeps its schedule (with a changed interval the next run comes one new interval
     * from now).
     */
    public synchronized void enqueueUniquePeriodicWork(String name, ExistingPeriodicWorkPolicy policy,
                                                       PeriodicWorkRequest request) {
        Unique old = works.get(name);
        long firstDelay = 0;
        if (old != null) {
            long oldInterval = old.request.intervalMillis;
            old.request = request;
            if (oldInterval == request.intervalMillis) return;
            firstDelay = request.intervalMillis;
            old.schedule.cancel(false);
        }
        Unique work = new Unique(request);
        work.schedule = thread.scheduleAtFixedRate(() -> run(name, work), firstDelay, request.intervalMillis,
                TimeUnit.MILLISECONDS);
        works.put(name, work);
    }

    /** Stops the work named name (a run under way finishes); no-op when there is none. */
    public synchronized void cancelUniqueWork(String name) {
        Unique work = works.remove(name);
        if (work != null) work.schedule.cancel(false);
    }

    /** Whether work named name is enqueued (not cancelled). */
    public synchronized boolean isEnqueued(String name) {
        return works.containsKey(name);
    }

    private void run(String name, Unique work) {
        PeriodicWorkRequest request = work.request;
        // A period with no network is lost here, whereas androidx holds the run and starts it once
        // a network appears.
        if (request.constraints.requiredNetworkType == NetworkType.CONNECTED && !connected()) return;
        try {
            // Only Worker subclasses run: any other ListenableWorker fails this cast and is only
            // logged, whereas androidx starts it through startWork.
            Worker worker = (Worker) request.workerClass
                    .getConstructor(Context.class, WorkerParameters.class)
                    .newInstance(context, new WorkerParameters());
            worker.doWork();
        } catch (Throwable t) {
            // a failed run must not end the schedule
            Log.w("WorkManager", "work " + name + " failed", t);
        }
    }

    private boolean connected() {
        ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
        return cm != null && cm.getActiveNetwork() != null;
    }
}
