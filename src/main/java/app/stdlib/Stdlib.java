/*
 * Two helpers: one clamps a long into a range, and one closes a resource without hiding an earlier
 * error.
 */
package app.stdlib;

import java.io.Closeable;
import java.io.IOException;

/** Small language helpers. */
public final class Stdlib {
    private Stdlib() {
    }

    /** value limited to min..max; an empty range (max below min) throws IllegalArgumentException. */
    public static long coerceIn(long value, long min, long max) {
        if (min > max) {
            throw new IllegalArgumentException("Cannot coerce value to an empty range: maximum "
                    + max + " is less than minimum " + min + ".");
        }
        // For example, 15 in 0..10 gives 10 and -3 gives 0; when min equals max, the result is
        // always that value.
        return Math.max(min, Math.min(value, max));
    }

    /**
     * Closes closeable after a block that ended with cause (null when it ended normally). A failure
     * to close is added to cause as suppressed, or thrown when there is no cause.
     */
    public static void closeFinally(Closeable closeable, Throwable cause) throws IOException {
        if (closeable == null) {
            return;
        }
        if (cause == null) {
            closeable.close();
            return;
        }
        try {
            closeable.close();
        } catch (Throwable closeException) {
            // The close failure rides on cause and the method returns normally, so the caller must
            // still throw cause.
            cause.addSuppressed(closeException);
        }
    }
}
