/*
 * Copies an array into a growable list that no longer follows the array; a null array throws.
 */
package app.collections;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Arrays turned into lists. */
public final class ArrayConversions {
    private ArrayConversions() {
    }

    /** A new list of the items in array order; null items are kept. */
    public static <T> List<T> toList(T[] items) {
        return new ArrayList<>(Arrays.asList(items));
    }
}
