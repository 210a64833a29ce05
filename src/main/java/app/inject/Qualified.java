/*
 * A lookup key that pairs a type with a qualifier, so two Executors can differ by annotation
 * alone.
 */
package app.inject;

import java.lang.annotation.Annotation;
import java.util.Objects;

/** A component type together with the qualifier annotation that tells its instances apart. */
public final class Qualified {
    public final Class<? extends Annotation> qualifier;
    public final Class<?> type;

    public Qualified(Class<? extends Annotation> qualifier, Class<?> type) {
        this.qualifier = qualifier;
        this.type = type;
    }

    @Override
    public boolean equals(Object other) {
        // Class objects are compared by identity; a null qualifier matches only another null.
        return other instanceof Qualified && qualifier == ((Qualified) other).qualifier
                && type == ((Qualified) other).type;
    }

    @Override
    public int hashCode() {
        // Objects.hash accepts nulls and agrees with equals.
        return Objects.hash(qualifier, type);
    }
}
