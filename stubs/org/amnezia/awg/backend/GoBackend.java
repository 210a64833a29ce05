// Stand-in for the AmneziaWG library (not the real engine). Brought UP with a config it sends a
// handshake-sized datagram (148 bytes) to the config's Endpoint every second and counts every
// datagram that comes back as a handshake (time, rx bytes); tx counts what was sent. DOWN closes
// the socket. It tells the tunnel when it goes up or down, and holds the running VpnService future
// and the always-on callback.
package org.amnezia.awg.backend;

import android.content.Context;
import android.content.Intent;

import org.amnezia.awg.config.Config;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicLong;

public final class GoBackend {
    private static final int HANDSHAKE_SIZE = 148;
    private static final long SEND_EVERY_MS = 1000;

    /** Read by the app through reflection: completed while the service runs. */
    private static volatile CompletableFuture<VpnService> vpnService = new CompletableFuture<>();
    private static volatile AlwaysOnCallback alwaysOnCallback;

    private final Context context;
    private Tunnel current;
    private Config config;
    private Session session;

    public GoBackend(Context context) {
        this.context = context;
    }

    public static void setAlwaysOnCallback(AlwaysOnCallback cb) {
        alwaysOnCallback = cb;
    }

    /** Brings the tunnel UP with config, or DOWN; returns the resulting state. */
    public Tunnel.State setState(Tunnel tunnel, Tunnel.State state, Config config) throws Exception {
        Tunnel wentDown = null;
        boolean wentUp = false;
        Tunnel.State result;
        synchronized (this) {
            boolean up = session != null && current == tunnel;
            if (state == Tunnel.State.UP) {
                if (config == null) throw new BackendException(BackendException.Reason.TUNNEL_MISSING_CONFIG);
                if (android.net.VpnService.prepare(context) != null)
                    throw new BackendException(BackendException.Reason.VPN_NOT_AUTHORIZED);
                InetAddress address;
                try {
                    address = InetAddress.getByName(config.getEndpointHost());
                } catch (UnknownHostException e) {
                    throw new BackendException(BackendException.Reason.DNS_RESOLUTION_FAILURE, config.getEndpointHost());
                }
                Session next;
                // This stub opens only a plain UDP socket toward the Endpoint and builds no tun
                // interface, while the library's engine creates one through its VpnService and
                // runs the WireGuard protocol over it, so no app traffic is carried here.
                try {
                    next = new Session(new InetSocketAddress(address, config.getEndpointPort()));
                } catch (IOException e) {
                    throw new BackendException(BackendException.Reason.UNABLE_TO_START_VPN, e.toString());
                }
                if (session != null) {
                    session.close();
                    if (current != tunnel) wentDown = current;
                }
                session = next;
                this.config = config;
                current = tunnel;
                wentUp = !up;
                result = Tunnel.State.UP;
            } else {
                if (up) {
                    session.close();
                    session = null;
                    this.config = null;
                    current = null;
                    wentDown = tunnel;
                }
                result = Tunnel.State.DOWN;
            }
        }
        // Told outside the lock, so a listener may call back into the engine from any thread.
        if (wentDown != null) wentDown.onStateChange(Tunnel.State.DOWN);
        if (wentUp) tunnel.onStateChange(Tunnel.State.UP);
        return result;
    }

    public synchronized Tunnel.State getState(Tunnel tunnel) {
        return session != null && current == tunnel ? Tunnel.State.UP : Tunnel.State.DOWN;
    }

    /** The counters of the running session for tunnel; zeros when it is not the one running. */
    public synchronized Statistics getStatistics(Tunnel tunnel) {
        if (session == null || current != tunnel) return new Statistics(0, 0, 0);
        return new Statistics(session.rx.get(), session.tx.get(), session.handshake.get());
    }

    /** The config the engine runs now, or null when it is down. */
    public synchronized Config getConfig() {
        return config;
    }

    public interface AlwaysOnCallback {
        void alwaysOnTriggered();
    }

    /** One UP run: a socket, a sender thread and a receiver thread, with their own counters. */
    private static final class Session {
        final AtomicLong rx = new AtomicLong();
        final AtomicLong tx = new AtomicLong();
        final AtomicLong handshake = new AtomicLong();
        private final DatagramSocket socket;
        private final InetSocketAddress endpoint;
        private final Thread sender;
        private final Thread receiver;
        private volatile boolean closed;

        Session(InetSocketAddress endpoint) throws IOException {
            this.endpoint = endpoint;
            socket = new DatagramSocket();
            sender = new Thread(this::send, "awg-stand-in-send");
            receiver = new Thread(this::receive, "awg-stand-in-receive");
            sender.setDaemon(true);
            receiver.setDaemon(true);
            sender.start();
            receiver.start();
        }

        private void send() {
            byte[] data = new byte[HANDSHAKE_SIZE];
            data[0] = 1;
            while (!closed) {
                try {
                    socket.send(new DatagramPacket(data, data.length, endpoint));
                    tx.addAndGet(data.length);
                } catch (IOException e) {
                    if (closed) return;
                }
                try {
                    Thread.sleep(SEND_EVERY_MS);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }

        private void receive() {
            byte[] buf = new byte[65535];
            while (!closed) {
                DatagramPacket packet = new DatagramPacket(buf, buf.length);
                try {
                    socket.receive(packet);
                } catch (IOException e) {
                    if (closed) return;
                    continue;
                }
                handshake.set(System.currentTimeMillis());
                rx.addAndGet(packet.getLength());
            }
        }

        void close() {
            closed = true;
            socket.close();
            sender.interrupt();
            try {
                sender.join(1000);
                receiver.join(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** The engine's VpnService: publishes itself while it runs and passes on always-on starts. */
    public static class VpnService extends android.net.VpnService {
        @Override
        public void onCreate() {
            super.onCreate();
            vpnService.complete(this);
        }

        @Override
        public void onDestroy() {
            vpnService = new CompletableFuture<>();
            super.onDestroy();
        }

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            // The system starts an always-on VPN with no intent or with the SERVICE_INTERFACE action.
            if (intent == null || SERVICE_INTERFACE.equals(intent.getAction())) {
                AlwaysOnCallback cb = alwaysOnCallback;
                if (cb != null) cb.alwaysOnTriggered();
            }
            return START_NOT_STICKY;
        }
    }
}
