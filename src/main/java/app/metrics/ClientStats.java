package app.metrics;

/** Registered with its encoder in ComponentRegistry. */
public final class ClientStats {
}
