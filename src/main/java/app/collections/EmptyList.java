/*
 * One shared empty list; AbstractList derives iteration, contains and equals from size and get,
 * and rejects add.
 */
package app.collections;

import java.util.AbstractList;

/** The shared read-only empty list; it is raw so it stands for a list of any element type. */
@SuppressWarnings("rawtypes")
public final class EmptyList extends AbstractList {
    public static final EmptyList INSTANCE = new EmptyList();

    private EmptyList() {
    }

    @Override
    public Object get(int index) {
        // Size is 0, so every index is out of range, 0 included.
        throw new IndexOutOfBoundsException("Empty list doesn't contain element at index " + index + ".");
    }

    @Override
    public int size() {
        return 0;
    }
}
