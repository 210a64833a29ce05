/*
 * A single-value enum holding the one StorageStats encoder instance.
 */
package app.runtime;

/** ComponentRegistry's encoder for StorageStats. */
public enum StorageStatsEncoder {
    INSTANCE
}
