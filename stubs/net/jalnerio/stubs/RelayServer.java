// Stand-in for the TCP relay (the app's TcpShim / RelaySockets talk to it). It accepts TLS streams
// on 127.0.0.1; each stream starts with "BNT1" + the big-endian u16 UDP port (TcpFraming.header),
// then carries u16-length frames. Every frame goes out as one UDP datagram, from one socket per
// stream, to 127.0.0.1:<port>; every datagram coming back to that socket is written back to the
// stream as a frame. A bad header closes the stream. close() stops listening and closes all streams.
package net.jalnerio.stubs;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

public final class RelayServer implements Closeable {
    private static final byte[] MAGIC = "BNT1".getBytes(StandardCharsets.US_ASCII);
    private static final int HEADER_TIMEOUT_MS = 10_000;
    static final InetAddress LOOPBACK = loopback();

    private final LoopbackTls tls;
    private final int wantPort;
    private final Set<Stream> streams = ConcurrentHashMap.newKeySet();
    private final AtomicInteger accepted = new AtomicInteger();
    private volatile ServerSocket server;
    private volatile boolean closed;

    /** One relayed stream: its TLS socket and its own UDP socket. */
    private record Stream(Socket tls, DatagramSocket udp) {
        void close() {
            quietly(udp);
            quietly(tls);
        }
    }

    public RelayServer(LoopbackTls tls) {
        this(tls, 0);
    }

    public RelayServer(LoopbackTls tls, int port) {
        this.tls = tls;
        this.wantPort = port;
    }

    public synchronized RelayServer start() throws IOException {
        if (server != null || closed) throw new IllegalStateException("already started or closed");
        server = tls.sslContext().getServerSocketFactory().createServerSocket(wantPort, 50, LOOPBACK);
        daemon("relay-accept", this::acceptLoop);
        return this;
    }

    public int port() {
        return server.getLocalPort();
    }

    /** The pin of the certificate this relay presents. */
    public String pin() {
        return tls.sha256Hex();
    }

    /** Streams whose header was accepted (each one got its own UDP socket). */
    public int streamsAccepted() {
        return accepted.get();
    }

    /** Streams open now. */
    public int openStreams() {
        return streams.size();
    }

    /** Stops listening and drops every open stream. */
    @Override
    public void close() {
        closed = true;
        quietly(server);
        for (Stream s : streams) s.close();
    }

    private void acceptLoop() {
        while (!closed) {
            Socket s;
            try {
                s = server.accept();
            } catch (IOException e) {
                if (closed || server.isClosed()) return;
                continue;
            }
            daemon("relay-stream", () -> serve(s));
        }
    }

    private void serve(Socket sock) {
        Stream stream = null;
        try {
            sock.setSoTimeout(HEADER_TIMEOUT_MS);
            sock.setTcpNoDelay(true);
            DataInputStream in = new DataInputStream(new BufferedInputStream(sock.getInputStream()));
            byte[] magic = new byte[MAGIC.length];
            in.readFully(magic);
            int port = in.readUnsignedShort();
            if (!Arrays.equals(magic, MAGIC) || port == 0 || closed) {
                return;
            }
            sock.setSoTimeout(0);
            stream = new Stream(sock, new DatagramSocket(new InetSocketAddress(LOOPBACK, 0)));
            streams.add(stream);
            accepted.incrementAndGet();
            if (closed) return;
            Stream st = stream;
            daemon("relay-down", () -> downlink(st));
            InetSocketAddress target = new InetSocketAddress(LOOPBACK, port);
            byte[] buf = new byte[0xFFFF];
            while (true) {
                int n = in.readUnsignedShort();
                in.readFully(buf, 0, n);
                try {
                    stream.udp().send(new DatagramPacket(buf, 0, n, target));
                } catch (IOException e) {
                    // Lost like any UDP datagram (e.g. too long for UDP); the stream goes on.
                    if (stream.udp().isClosed()) return;
                }
            }
        } catch (IOException e) {
            // EOF, a reset, a failed handshake or no header in time: the stream ends.
        } finally {
            if (stream != null) {
                streams.remove(stream);
                stream.close();
            } else {
                quietly(sock);
            }
        }
    }

    /** UDP socket -> stream, one frame per datagram; any failure ends the whole stream. */
    private void downlink(Stream st) {
        byte[] buf = new byte[0xFFFF];
        DatagramPacket pkt = new DatagramPacket(buf, buf.length);
        try {
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(st.tls().getOutputStream()));
            while (true) {
                pkt.setData(buf, 0, buf.length);
                st.udp().receive(pkt);
                out.writeShort(pkt.getLength());
                out.write(buf, 0, pkt.getLength());
                out.flush();
            }
        } catch (IOException e) {
            st.close();
        }
    }

    static Thread daemon(String name, Runnable r) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
        return t;
    }

    static void quietly(Closeable c) {
        try {
            if (c != null) c.close();
        } catch (IOException ignored) {
        }
    }

    private static InetAddress loopback() {
        try {
            return InetAddress.getByAddress("127.0.0.1", new byte[] {127, 0, 0, 1});
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** By hand: RelayServer [port] [keystore.p12]. Prints the port and the pin, runs until killed. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        LoopbackTls tls = args.length > 1 ? new LoopbackTls(new File(args[1])) : new LoopbackTls();
        RelayServer relay = new RelayServer(tls, port).start();
        Runtime.getRuntime().addShutdownHook(new Thread(relay::close));
        System.out.println("relay listening on 127.0.0.1:" + relay.port());
        System.out.println("tls_sha256 " + relay.pin());
        System.out.flush();
        new CountDownLatch(1).await();
    }
}
