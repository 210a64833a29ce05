// Stand-in for androidx.work's Worker: work done synchronously on WorkManager's background thread.
package androidx.work;

import android.content.Context;

public abstract class Worker extends ListenableWorker {
    public Worker(Context context, WorkerParameters params) {
        super(context, params);
    }

    /** One run of the work. */
    public abstract Result doWork();
}
