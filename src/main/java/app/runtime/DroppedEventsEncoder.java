/*
 * A single-value enum holding the one DroppedEvents encoder instance.
 */
package app.runtime;

/** ComponentRegistry's encoder for DroppedEvents. */
public enum DroppedEventsEncoder {
    INSTANCE
}
