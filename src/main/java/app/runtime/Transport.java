/*
 * Bundles what a sender needs: the accepted encodings, the target context and the factory it came
 * from, each held in a final field.
 */
package app.runtime;

import app.format.DataEncoding;

import java.util.Set;

/** A way to send events: the encodings accepted, the context and the factory that made it. */
public final class Transport {
    public final Set<DataEncoding> encodings;
    public final TransportContext context;
    public final TransportFactory factory;

    public Transport(Set<DataEncoding> encodings, TransportContext context, TransportFactory factory) {
        this.encodings = encodings;
        this.context = context;
        this.factory = factory;
    }
}
