/*
 * A single-value enum holding the one ClientStats encoder instance.
 */
package app.runtime;

/** ComponentRegistry's encoder for ClientStats. */
public enum ClientStatsEncoder {
    INSTANCE
}
