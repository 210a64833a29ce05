/*
 * A single-value enum, so exactly one shared fallback encoder exists.
 */
package app.fallback;

/** The encoder used for a class that has none of its own. */
public enum FallbackEncoder {
    INSTANCE
}
