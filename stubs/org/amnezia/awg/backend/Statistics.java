// Stand-in for the AmneziaWG library (not the real engine): a snapshot of the stand-in engine's
// counters for one tunnel.
package org.amnezia.awg.backend;

public final class Statistics {
    private final long rx;
    private final long tx;
    private final long handshakeMillis;

    Statistics(long rx, long tx, long handshakeMillis) {
        this.rx = rx;
        this.tx = tx;
        this.handshakeMillis = handshakeMillis;
    }

    /** Bytes of all datagrams received back from the endpoint. */
    public long totalRx() {
        return rx;
    }

    /** Bytes of all datagrams sent to the endpoint. */
    public long totalTx() {
        return tx;
    }

    /** Wall-clock time of the latest datagram received back, or 0 when none yet. */
    public long latestHandshakeEpochMillis() {
        return handshakeMillis;
    }
}
