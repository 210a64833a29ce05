/*
 * Creates one component, reading what it needs from the container.
 */
package app.inject;

/** Builds one component from what the container holds. */
public interface ComponentFactory {
    Object create(ComponentContainer container);
}
