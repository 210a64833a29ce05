/*
 * Measures round-trip times to an IPv4 gateway with ICMP echo over a datagram socket bound to a
 * given network. gateway accepts only a dotted-quad literal. ping sends requests on a fixed
 * schedule and polls for replies on one thread until the last timeout passes. It matches each
 * reply to its request by the number in bytes 6–7. It returns null if the socket cannot be opened,
 * bound or set up, and otherwise a list of RTTs, which may be empty.
 */
package net.jalnerio.jalnerio_app;

import android.net.Network;
import android.os.SystemClock;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.system.StructPollfd;

import app.stdlib.Stdlib;
import app.strings.StringChecks;

import java.io.FileDescriptor;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * ICMP echo сквозь VPN: сокет привязывается к переданной [Network], ответы возвращаются как RTT в мс.
 */
public final class IcmpPinger {
    public static final IcmpPinger INSTANCE = new IcmpPinger();

    /**
     * IP_MTU_DISCOVER / IP_PMTUDISC_DO = 2 (setsockopt).
     */
    private static final int IP_PMTUDISC_DO = 2;
    private static final int IP_MTU_DISCOVER = 10;

    private IcmpPinger() {
    }

    /**
     * Echo request: тип 8, номер в байтах 6–7, полезная нагрузка — младшие байты своих индексов.
     */
    private byte[] echo(int id, int payload) {
        // The packet is an 8-byte header plus the payload, with the request number big-endian in
        // bytes 6–7. For example, id 0x1203 writes 0x12 then 0x03, and with payload 4 bytes 8–11
        // hold 8, 9, 10 and 11.
        byte[] p = new byte[payload + 8];
        p[0] = 8;
        p[6] = (byte) (id >> 8);
        p[7] = (byte) id;
        for (int i = 8; i < p.length; i++) p[i] = (byte) (i & 0xFF);
        return p;
    }

    /**
     * Момент, после которого ответы больше не ждём: отправка последнего запроса плюс таймаут.
     */
    private static final long deadline(long epoch, int count, long spacingMs, int perTimeoutMs) {
        // Example: epoch 1000, count 3, spacing 200 and timeout 500 give 1000 + 400 + 500 = 1900.
        return (count - 1) * spacingMs + epoch + perTimeoutMs;
    }

    /**
     * Принимает только IPv4‑литерал, без DNS‑резолва.
     */
    public final Inet4Address gateway(String host) {
        try {
            if (host == null || StringChecks.isBlank(host)) return null;
            // Only four dot-separated groups of 1–3 digits pass, so host names never reach
            // getByName; any exception there yields null.
            if (!Pattern.compile("\\d{1,3}(\\.\\d{1,3}){3}").matcher(host).matches()) return null;
            InetAddress a = InetAddress.getByName(host);
            return (a instanceof Inet4Address) ? (Inet4Address) a : null;
        } catch (Exception e) {
            return null;
        }
    }

    public final List<Long> ping(Network net, Inet4Address gw, int payload, int count, long spacingMs, int perTimeoutMs) {
        try {
            net.getClass();
            gw.getClass();
            FileDescriptor fd;
            try {
                fd = Os.socket(OsConstants.AF_INET, OsConstants.SOCK_DGRAM, OsConstants.IPPROTO_ICMP);
            } catch (ErrnoException e) {
                LinkProbeKt.dlogLink("icmp socket: " + e);
                return null;
            }
            try {
                try {
                    net.bindSocket(fd);
                } catch (Exception e) {
                    LinkProbeKt.dlogLink("icmp bind to the tunnel refused: " + e);
                    return null;
                }
                try {
                    Os.setsockoptInt(fd, OsConstants.IPPROTO_IP, IP_MTU_DISCOVER, IP_PMTUDISC_DO);
                } catch (ErrnoException e) {
                    LinkProbeKt.dlogLink("icmp DF: " + e);
                    return null;
                }
                InetSocketAddress target = new InetSocketAddress(gw, 0);
                long[] sentAt = new long[count];
                boolean[] answered = new boolean[count];
                ArrayList<Long> rtts = new ArrayList<>();
                int bufferSize = payload + 64;
                byte[] buffer = new byte[bufferSize];
                // baseId has a zero low byte and a high byte of 0 to 0x7f taken from the clock.
                // Different runs therefore start their request numbers in different places.
                int baseId = (int) (System.nanoTime() & 0x7f00L);
                long start = SystemClock.elapsedRealtime();
                int sent = 0;
                while (true) {
                    long now = SystemClock.elapsedRealtime();
                    // Очередной запрос уходит, как только подошло его время.
                    if (sent < count && now >= sent * spacingMs + start) {
                        byte[] packet = echo(baseId + sent, payload);
                        sentAt[sent] = now;
                        // A failed send is ignored but still counts as sent, so that request just
                        // never gets an RTT.
                        try {
                            OsCalls.sendTo(fd, packet, packet.length, target);
                        } catch (ErrnoException e) {}
                        sent++;
                        continue;
                    }
                    // The loop ends only when every request has gone out and the deadline has
                    // passed; replies keep being collected until then.
                    if (now >= deadline(start, count, spacingMs, perTimeoutMs) && sent >= count) {
                        return rtts;
                    }
                    long wakeAt = sent < count ? sent * spacingMs + start : deadline(start, count, spacingMs, perTimeoutMs);
                    long timeout = perTimeoutMs;
                    // The poll waits until the next send time or, after the last send, the
                    // deadline, clamped to 1..perTimeoutMs. For example, a send due in 150 ms with
                    // timeout 500 waits 150. A time already passed waits 1, so the wait is never
                    // zero.
                    int waitMs = (int) Stdlib.coerceIn(wakeAt - now, 1L, timeout);
                    StructPollfd pollfd = new StructPollfd();
                    pollfd.fd = fd;
                    pollfd.events = (short) OsConstants.POLLIN;
                    int ready = 0;
                    try {
                        ready = Os.poll(new StructPollfd[]{pollfd}, waitMs);
                    } catch (ErrnoException e) {}
                    if (ready > 0) {
                        int received = -1;
                        try {
                            received = Os.recvfrom(fd, buffer, 0, bufferSize, 0, null);
                        } catch (ErrnoException e) {}
                        // Echo reply (тип 0); номер запроса берётся из байтов 6–7.
                        if (received >= 8 && (buffer[0] & 0xff) == 0) {
                            // Example: baseId 0x2300 and reply bytes 0x23, 0x02 give index 2.
                            // Numbers outside 0..sent-1 are dropped, and so is a second reply to
                            // an answered request.
                            int index = ((buffer[6] & 0xff) << 8 | buffer[7] & 0xff) - baseId;
                            if (index >= 0 && index < sent && !answered[index]) {
                                long rtt = SystemClock.elapsedRealtime() - sentAt[index];
                                // A reply arriving more than perTimeoutMs after its send is not
                                // recorded, so every returned RTT is at most the timeout. RTTs are
                                // listed in arrival order, not request order.
                                if (rtt <= timeout) {
                                    answered[index] = true;
                                    rtts.add(rtt);
                                }
                            }
                        }
                    }
                }
            } finally {
                try {
                    Os.close(fd);
                } catch (Exception e) {}
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Пробрасывает проверяемое исключение без объявления в сигнатуре.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
