// Stand-in for the AmneziaWG library (not the real engine): the error GoBackend.setState throws,
// carrying a reason and the values that describe it.
package org.amnezia.awg.backend;

import java.util.Arrays;

public class BackendException extends Exception {
    private final Reason reason;

    public BackendException(Reason reason, Object... format) {
        super(format.length == 0 ? reason.name() : reason.name() + " " + Arrays.toString(format));
        this.reason = reason;
    }

    public Reason getReason() {
        return reason;
    }

    /**
     * The library's Reason enum has more values than these four, such as TUN_CREATION_ERROR and
     * GO_ACTIVATION_ERROR_CODE, so code that switches over them sees only this subset here.
     */
    public enum Reason {
        UNABLE_TO_START_VPN,
        VPN_NOT_AUTHORIZED,
        DNS_RESOLUTION_FAILURE,
        TUNNEL_MISSING_CONFIG
    }
}
