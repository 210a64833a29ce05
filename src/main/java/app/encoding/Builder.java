/*
 * One class with two uses, told apart by kind: a fixed encoder registry, or a mutable holder of a
 * backend name and extras that builds a TransportContext.
 */
package app.encoding;

import app.fallback.FallbackEncoder;
import app.runtime.TransportContext;

import java.util.Collections;
import java.util.Map;

/**
 * Either an encoder registry (kind 3): classes mapped to their encoders, value encoders and the
 * fallback for any other class; or (kind 0, the no-argument form) a builder of a TransportContext.
 */
public final class Builder {
    public final Map<Class<?>, Object> encoders;
    public final Map<Class<?>, Object> valueEncoders;
    public final FallbackEncoder fallback;
    public final int kind;

    public String backendName;
    public byte[] extras;

    public Builder(Map<Class<?>, Object> encoders, Map<Class<?>, Object> valueEncoders,
                   FallbackEncoder fallback, int kind) {
        this.encoders = encoders;
        this.valueEncoders = valueEncoders;
        this.fallback = fallback;
        this.kind = kind;
    }

    public Builder() {
        // The kind-0 form gets empty immutable maps and the shared fallback, so only backendName
        // and extras matter for it.
        this(Collections.emptyMap(), Collections.emptyMap(), FallbackEncoder.INSTANCE, 0);
    }

    public TransportContext build() {
        // Reads the fields as they stand at this moment; a field that was never set is passed as
        // null.
        return new TransportContext(backendName, extras);
    }
}
