package app.inject;

/** Hands out the components it holds by their qualified type. */
public interface ComponentContainer {
    /** The component registered under key, or null when there is none. */
    Object get(Qualified key);
}
