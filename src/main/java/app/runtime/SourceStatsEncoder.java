/*
 * A single-value enum holding the one SourceStats encoder instance.
 */
package app.runtime;

/** ComponentRegistry's encoder for SourceStats. */
public enum SourceStatsEncoder {
    INSTANCE
}
