package app.config;

/** Settings of the transport runtime; it has none of its own yet. */
public final class RuntimeConfig {
}
