/*
 * Names a backend and carries extras; builder() returns the no-argument Builder, whose build makes
 * one of these.
 */
package app.runtime;

import app.encoding.Builder;

/** The backend a transport sends to and the extras it sends with. */
public final class TransportContext {
    public final String backendName;
    public final byte[] extras;

    public TransportContext(String backendName, byte[] extras) {
        this.backendName = backendName;
        this.extras = extras;
    }

    public static Builder builder() {
        return new Builder();
    }
}
