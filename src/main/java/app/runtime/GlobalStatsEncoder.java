/*
 * A single-value enum holding the one GlobalStats encoder instance.
 */
package app.runtime;

/** ComponentRegistry's encoder for GlobalStats. */
public enum GlobalStatsEncoder {
    INSTANCE
}
