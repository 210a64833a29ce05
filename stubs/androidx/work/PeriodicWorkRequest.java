// Stand-in for androidx.work's PeriodicWorkRequest: a worker class to run every interval, under
// constraints.
package androidx.work;

import java.util.concurrent.TimeUnit;

public final class PeriodicWorkRequest {
    final Class<? extends ListenableWorker> workerClass;
    final long intervalMillis;
    final Constraints constraints;

    private PeriodicWorkRequest(Builder b) {
        workerClass = b.workerClass;
        intervalMillis = b.intervalMillis;
        constraints = b.constraints;
    }

    public static final class Builder {
        private final Class<? extends ListenableWorker> workerClass;
        private final long intervalMillis;
        private Constraints constraints = new Constraints.Builder().build();

        /** The worker class needs a public (Context, WorkerParameters) constructor; interval > 0. */
        public Builder(Class<? extends ListenableWorker> workerClass, long repeatInterval, TimeUnit unit) {
            // androidx raises intervals under 15 minutes to 15 minutes instead of throwing; here
            // any positive interval stands as given.
            if (repeatInterval <= 0) throw new IllegalArgumentException("interval must be positive");
            this.workerClass = workerClass;
            this.intervalMillis = unit.toMillis(repeatInterval);
        }

        public Builder setConstraints(Constraints constraints) {
            this.constraints = constraints;
            return this;
        }

        public PeriodicWorkRequest build() {
            return new PeriodicWorkRequest(this);
        }
    }
}
