/*
 * Stands in for android.system.Os under Robolectric so that the link probe's ICMP socket acts like
 * a path with a fixed MTU. socket() opens a probe with an empty reply queue. sendto() queues an
 * echo reply only when the packet plus a 20-byte IPv4 header fits linkMtu. poll() waits for a
 * queued reply, and recvfrom() hands it over. Tests set linkMtu before connecting, and every use
 * of the queue shared between threads holds its lock.
 */
package net.jalnerio.jalnerio_app;

import android.system.Os;
import android.system.OsConstants;
import android.system.StructPollfd;

import java.io.FileDescriptor;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayDeque;
import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The kernel's ICMP datagram socket for the link probe under Robolectric (whose Os has none): an
 * echo request comes back as an echo reply when the packet fits the link's MTU.
 */
@Implements(Os.class)
public class LinkShadowOs {
    /**
     * Volatile because the test thread sets it while the probe thread reads it in sendto. The
     * default of 1500 passes every packet up to 1480 bytes.
     */
    static volatile int linkMtu = 1500;
    private static final ArrayDeque<byte[]> replies = new ArrayDeque<>();

    @Implementation
    protected static FileDescriptor socket(int domain, int type, int protocol) {
        synchronized (replies) {
            // Drops replies left by an earlier probe so that a new socket never reads them.
            replies.clear();
        }
        return new FileDescriptor();
    }

    @Implementation
    protected static void setsockoptInt(FileDescriptor fd, int level, int option, int value) {
    }

    @Implementation
    protected static int sendto(FileDescriptor fd, byte[] bytes, int offset, int count, int flags, InetAddress address, int port) {
        // 20 bytes of IP header on top of the ICMP packet.
        if (count + 20 <= linkMtu) {
            // With linkMtu 1340, a 1320-byte packet is echoed (1320 + 20 = 1340), while a
            // 1321-byte one queues nothing and so is never answered.
            byte[] reply = Arrays.copyOfRange(bytes, offset, offset + count);
            // Type byte 0 turns the ICMP echo request into an echo reply; the rest of the packet
            // is copied unchanged.
            reply[0] = 0;
            synchronized (replies) {
                replies.add(reply);
            }
        }
        return count;
    }

    @Implementation
    protected static int poll(StructPollfd[] fds, int timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        // Rechecks every 5 ms until the deadline, and a timeout of zero or less returns 0 at once.
        // Only fds[0] is ever marked readable.
        while (System.currentTimeMillis() < end) {
            synchronized (replies) {
                if (!replies.isEmpty()) {
                    fds[0].revents = (short) OsConstants.POLLIN;
                    return 1;
                }
            }
            Thread.sleep(5);
        }
        return 0;
    }

    @Implementation
    protected static int recvfrom(FileDescriptor fd, byte[] bytes, int offset, int count, int flags, InetSocketAddress from) {
        byte[] reply;
        synchronized (replies) {
            reply = replies.poll();
        }
        // Returns -1 when the queue is empty; a reply longer than count is cut to count bytes.
        if (reply == null) return -1;
        int n = Math.min(count, reply.length);
        System.arraycopy(reply, 0, bytes, offset, n);
        return n;
    }

    @Implementation
    protected static void close(FileDescriptor fd) {
    }
}
