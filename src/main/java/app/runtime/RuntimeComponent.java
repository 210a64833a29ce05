/*
 * Wires the event store, two clocks, the config and the start-up work into a single
 * TransportFactory, built once in the constructor.
 */
package app.runtime;

import android.content.Context;
import android.os.SystemClock;

import app.config.RuntimeConfig;
import app.store.EventStore;

import java.util.function.Supplier;

/** Holds the one TransportFactory built over the context's event database. */
public final class RuntimeComponent {
    public final Supplier<TransportFactory> runtimeProvider;

    public RuntimeComponent(Context context) {
        // SQLiteOpenHelper does not open the file until a database is first requested.
        EventStore store = new EventStore(context, "com.google.android.datatransport.events");
        // The new factory makes sure the event database exists.
        TransportFactory factory = new TransportFactory(System::currentTimeMillis,
                SystemClock::elapsedRealtime, store, new RuntimeConfig(),
                new WorkInitializer(Runnable::run, store::getWritableDatabase));
        // Each get returns this same factory.
        runtimeProvider = () -> factory;
    }
}
