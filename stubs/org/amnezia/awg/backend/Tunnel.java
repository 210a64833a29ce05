// Stand-in for the AmneziaWG library (not the real engine): the tunnel the app hands to GoBackend;
// the engine tells it when it goes up or down.
package org.amnezia.awg.backend;

public interface Tunnel {
    String getName();

    void onStateChange(State newState);

    enum State { DOWN, UP }
}
