// Stand-in for androidx.work's ExistingPeriodicWorkPolicy: what enqueueUniquePeriodicWork does
// when work of that name is already there (see WorkManager).
package androidx.work;

public enum ExistingPeriodicWorkPolicy {
    /**
     * androidx also has KEEP.
     */
    UPDATE
}
