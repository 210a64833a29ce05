/*
 * Guesses how many items an iterable holds, so a list can be sized before it is filled.
 */
package app.collections;

import java.util.Collection;

/** Initial capacities for lists built from an iterable. */
public final class CollectionSizes {
    private CollectionSizes() {
    }

    /** The size of a collection; 10 for any other iterable, whose size is not known. */
    public static int sizeHint(Iterable<?> items) {
        // This is only a hint: a list sized 10 still grows past it.
        return items instanceof Collection ? ((Collection<?>) items).size() : 10;
    }
}
