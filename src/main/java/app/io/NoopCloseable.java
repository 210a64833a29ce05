package app.io;

import java.io.Closeable;

/**
 * A closeable that does nothing; one shared instance.
 */
public final class NoopCloseable implements Closeable {

    /**
     * Shared by all callers. close can run any number of times and never throws.
     */
    public static final NoopCloseable INSTANCE = new NoopCloseable();

    @Override
    public void close() {
    }
}
