/*
 * A single-value enum holding the one StatsWindow encoder instance.
 */
package app.runtime;

/** ComponentRegistry's encoder for StatsWindow. */
public enum StatsWindowEncoder {
    INSTANCE
}
