/*
 * One shared empty map, whose behavior AbstractMap derives from an empty entry set.
 */
package app.collections;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.Set;

/** The shared read-only empty map: every lookup gives null and put throws. */
public final class EmptyMap extends AbstractMap<Object, Object> {
    public static final EmptyMap INSTANCE = new EmptyMap();

    private EmptyMap() {
    }

    @Override
    public Set<Entry<Object, Object>> entrySet() {
        // Every read that AbstractMap offers walks this set, so each read sees no entries.
        return Collections.emptySet();
    }
}
