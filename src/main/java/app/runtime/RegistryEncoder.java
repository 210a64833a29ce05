/*
 * A single-value enum holding the one encoder for the registry itself.
 */
package app.runtime;

/** ComponentRegistry's encoder for ComponentRegistry. */
public enum RegistryEncoder {
    INSTANCE
}
