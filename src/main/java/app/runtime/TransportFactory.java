/*
 * Holds a lazily built runtime component and makes Transport objects for a destination. initialize
 * must run first: until then getInstance logs a warning and returns null. initialize builds the
 * component once from the context under a class lock. Each factory keeps two clocks, an event
 * store and a config. Its constructor schedules the initializer's context setup on the
 * initializer's executor.
 */
package app.runtime;

import android.content.Context;
import android.util.Log;

import app.component.RuntimeComponentBuilder;
import app.config.RuntimeConfig;
import app.destination.Destination;
import app.encoding.Builder;
import app.format.DataEncoding;
import app.store.EventStore;
import app.time.Clock;

import java.nio.charset.Charset;
import java.util.Collections;
import java.util.Set;

public final class TransportFactory {
    public static volatile RuntimeComponent instance;
    public final Clock wallClock;
    public final Clock uptimeClock;
    public final EventStore storage;
    public final RuntimeConfig config;

    public TransportFactory(Clock wallClock, Clock uptimeClock, EventStore storage,
                            RuntimeConfig config, WorkInitializer initialization) {
        this.wallClock = wallClock;
        this.uptimeClock = uptimeClock;
        this.storage = storage;
        this.config = config;
        initialization.executor.execute(initialization.ensureContexts);
    }

    public static TransportFactory getInstance() {
        RuntimeComponent instanceOrNull = instance;
        if (instanceOrNull != null) {
            return instanceOrNull.runtimeProvider.get();
        }

        Log.w("TransportFactory", "Not initialized!");
        return null;
    }

    public static void initialize(Context context) {
        // Double-checked locking. The volatile field lets the outer unlocked read see a fully
        // built component, and the inner check stops two racing callers from each building one.
        if (instance == null) {
            synchronized (TransportFactory.class) {
                if (instance == null) {
                    RuntimeComponentBuilder builder = new RuntimeComponentBuilder();
                    context.getClass();
                    builder.context = context;
                    instance = builder.build();
                }
            }
        }
    }

    public final Transport newTransport(Destination destination) {
        Set<DataEncoding> encodings;
        if (destination instanceof Destination) {
            encodings = Collections.unmodifiableSet(Destination.ENCODINGS);
        } else {
            encodings = Collections.singleton(new DataEncoding("proto"));
        }
        Builder builder = TransportContext.builder();
        destination.getClass();
        builder.backendName = "cct";

        String apiKey = destination.apiKey;
        if (apiKey == null) {
            apiKey = "";
        }
        // The extras join "1$", the endpoint and the API key with one backslash between them, and
        // a null key becomes empty. For example, endpoint "e" and key "k" give 1$e\k, and endpoint
        // "e" with a null key gives 1$e\ with nothing after the backslash.
        StringBuilder sb = new StringBuilder();
        sb.append("1$");
        sb.append(destination.endpoint);
        sb.append("\\");
        sb.append(apiKey);

        builder.extras = sb.toString().getBytes(Charset.forName("UTF-8"));
        return new Transport(encodings, builder.build(), this);
    }
}
