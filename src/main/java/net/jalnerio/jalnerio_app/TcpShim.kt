package net.jalnerio.jalnerio_app

import java.io.BufferedOutputStream
import java.io.DataInputStream
import java.io.IOException
import java.io.OutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketAddress
import java.net.SocketTimeoutException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.max
import kotlin.math.min

/**
 * Carries the engine's loopback UDP datagrams inside one outbound TCP
 * stream, framed by [TcpFraming]; [endpoint] is the local address the
 * engine sends to.
 */
class TcpShim(
    private val targetPort: Int,
    private val open: (Int) -> Socket,
    private val log: (String) -> Unit = {},
    private val connectTimeoutMs: Int = 8_000,
    private val readTimeoutMs: Int = 200_000,
    private val retryDelaysMs: LongArray = longArrayOf(500, 1_000, 2_000, 4_000, 8_000, 15_000),
    private val engineIdleMs: Long = 300_000,
    private val relatchAfterMs: Long = 30_000,
    private val unansweredMs: Long = 35_000,
    private val keepaliveMax: Int = 64,
    private val dropMinMs: Long = 1_000,
    private val dropRepeatWindowMs: Long = 30_000,
) {

    // Bound to loopback on an ephemeral port, so [endpoint] is fixed for the shim's lifetime.
    private val local = DatagramSocket(
        InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0)
    )
    val localPort: Int get() = local.localPort
    val endpoint: String = "127.0.0.1:${local.localPort}"

    private val lock = Any()
    @Volatile private var engine: SocketAddress? = null
    @Volatile private var lastEngineAt = System.currentTimeMillis()
    @Volatile private var out: OutputStream? = null
    @Volatile private var stream: Socket? = null
    @Volatile private var closed = false
    @Volatile private var kick = false
    @Volatile private var kickedAt = 0L
    @Volatile var gaveUp = false
        private set
    // waitingSince and pending are only touched under [lock]; the drop fields and pauseNext belong
    // to the downlink thread.
    private var waitingSince = 0L
    private var lastDropAt = 0L
    private var dropRun = 0
    private var pauseNext = 0L
    private val pending = ArrayDeque<Pair<Long, ByteArray>>()
    private var upThread: Thread? = null
    // Guarantees at most one downlink thread at a time.
    private val downRunning = AtomicBoolean(false)

    val reconnects = AtomicLong()
    val foreignDropped = AtomicLong()
    val oversizeDropped = AtomicLong()
    val unansweredRedials = AtomicLong()

    /** Usable: opened and not yet given up. */
    val alive get() = !closed && !gaveUp

    /** True while a stream is up. */
    val streamUp get() = !closed && stream != null

    private fun connect(): Socket {
        val socket = open(connectTimeoutMs)
        try {
            socket.tcpNoDelay = true
            socket.soTimeout = readTimeoutMs
            val os = socket.getOutputStream()
            // A port outside 1..65535 makes header() null; the throw from !! lands inside this
            // try, so the socket is still closed.
            os.write(TcpFraming.header(targetPort)!!)
            os.flush()
        } catch (e: Exception) {
            try {
                socket.close()
            } catch (_: Throwable) {
            }
            throw e
        }
        return socket
    }

    /** Reads the stream and hands each datagram to the engine, reopening it
     *  while the engine keeps talking. Entered with an already hello-sent
     *  [socket] on the first pass, with null after a drop. Only a stream
     *  that never delivered a frame counts as a failed attempt. */
    private fun downlink(socket: Socket?) {
        // Sized for the largest length a two-byte prefix can state, so readFrame never overruns
        // it.
        val buf = ByteArray(TcpFraming.MAX_DATAGRAM)
        var sock = socket
        var failures = 0
        while (!closed) {
            if (sock == null) {
                if (engineIdle()) {
                    log("tcp shim: the engine is silent, not reopening")
                    gaveUp = true
                    return
                }
                val waitMs =
                    if (failures > 0) retryDelaysMs[min(failures - 1, retryDelaysMs.size - 1)] else 0L
                // The drop pause wins when it is longer; it is cleared so it applies to one dial
                // only.
                val stepMs = max(waitMs, pauseNext)
                pauseNext = 0L
                if (stepMs > 0 && (!sleep(stepMs) || closed)) break
                // Cleared before the dial, so a kick that arrives during the dial cuts short the
                // next wait.
                kick = false
                sock = try {
                    // install() may throw when the shim closed or the replay failed; either counts
                    // as a failed attempt.
                    connect().also { install(it) }
                } catch (e: Exception) {
                    failures += 1
                    if (!closed) {
                        log("tcp shim: reopen #$failures: $e")
                    }
                    null
                }
                if (sock == null) continue
                reconnects.incrementAndGet()
                log("tcp shim: stream reopened")
            }
            var delivered = false
            var lastError: Exception? = null
            try {
                val input = DataInputStream(sock.getInputStream())
                while (!closed) {
                    val n = TcpFraming.readFrame(input, buf)
                    if (!delivered) {
                        // Reaching here means a frame arrived, not just the
                        // connect done.
                        delivered = true
                        failures = 0
                    }
                    synchronized(lock) {
                        // Any frame from the live stream counts as an answer and disarms the
                        // unanswered watch.
                        if (stream === sock) waitingSince = 0L
                    }
                    // With no engine latched yet, the frame is read and discarded.
                    val target = engine ?: continue
                    try {
                        local.send(DatagramPacket(buf, 0, n, target))
                    } catch (e: IOException) {
                        if (!closed) {
                            log("tcp shim: to engine: $e")
                        }
                    }
                }
            } catch (e: Exception) {
                lastError = e
            }
            if (lastError != null && !closed) {
                log(
                    "tcp shim: stream: ${
                        if (lastError is SocketTimeoutException) "idle" else "$lastError"
                    }"
                )
            }
            // Clear the entry under the lock, so the uplink queues instead of
            // writing to the dying stream.
            synchronized(lock) {
                // The identity check keeps a newer stream from being cleared by an older one's
                // exit.
                if (stream === sock) {
                    stream = null
                    out = null
                    waitingSince = 0L
                }
            }
            try {
                sock.close()
            } catch (_: Throwable) {
            }
            // A server that accepts and then drops every stream would otherwise reset the backoff
            // on each dial.
            if (!delivered) {
                failures += 1
            }
            // A drop soon after the previous one widens the pause before the
            // next dial; a drop after [dropRepeatWindowMs] starts a fresh run.
            val now = System.currentTimeMillis()
            // With the defaults, runs 1 to 5 pause 1000, 2000, 4000, 8000, then 15000 ms, since
            // 16000 is capped.
            dropRun = if (lastDropAt != 0L && now - lastDropAt < dropRepeatWindowMs) {
                dropRun + 1
            } else {
                1
            }
            lastDropAt = now
            pauseNext = dropPauseMs(dropRun, dropMinMs, retryDelaysMs.last())
            sock = null
        }
    }

    /** True once [engineIdleMs] passed since the engine last spoke or the
     *  shim was last kicked. */
    private fun engineIdle() =
        System.currentTimeMillis() - max(lastEngineAt, kickedAt) > engineIdleMs

    /** Publishes [sock] as the live stream and flushes what queued while it
     *  was down. The writes go out before out/stream are published, so a
     *  fresh uplink datagram queues behind them instead of jumping ahead;
     *  traffic older than [PENDING_MAX_AGE_MS] is not replayed. The
     *  unanswered watch is armed only when a replayed datagram is larger
     *  than a keepalive. */
    private fun install(sock: Socket) {
        synchronized(lock) {
            // Checked under the lock, so a close() racing this dial can never leave a published
            // stream behind.
            if (closed) {
                try {
                    sock.close()
                } catch (_: Throwable) {
                }
                throw IOException("shim closed")
            }
            val os = BufferedOutputStream(
                sock.getOutputStream(),
                65539,
            )
            val now = System.currentTimeMillis()
            // The queue keeps arrival order, so replayed frames go out oldest first.
            val queued = pending
                .filterTo(ArrayList()) { now - it.first <= PENDING_MAX_AGE_MS }
                .map { it.second }
            pending.clear()
            // Queued entries are whole frames, so their size minus 2 is the datagram size.
            waitingSince = if (queued.any { it.size - 2 > keepaliveMax }) now else 0L
            if (queued.isNotEmpty()) {
                try {
                    // The same monitor the uplink holds while writing, so the replay is never
                    // interleaved with a live frame.
                    synchronized(os) {
                        for (frame in queued) os.write(frame)
                        os.flush()
                    }
                } catch (e: IOException) {
                    try {
                        sock.close()
                    } catch (_: Throwable) {
                    }
                    throw e
                }
            }
            stream = sock
            out = os
        }
    }

    /** Sleeps [ms] in short slices; false on shim close or interrupt, true
     *  when the sleep finished or a kick woke it. */
    private fun sleep(ms: Long): Boolean {
        val end = System.currentTimeMillis() + ms
        while (!closed) {
            if (kick) return true
            val left = end - System.currentTimeMillis()
            if (left <= 0) return true
            try {
                // 100 ms slices let a close or kick end the wait within about that much time.
                Thread.sleep(min(left, 100))
            } catch (_: InterruptedException) {
                return false
            }
        }
        return false
    }

    /** Starts the downlink thread unless one is running; when it ends while
     *  the engine is still active and no stream is up, it starts again. */
    private fun startDownlink(socket: Socket?) {
        if (closed || !downRunning.compareAndSet(false, true)) return
        gaveUp = false
        Thread({
            try {
                downlink(socket)
            } finally {
                downRunning.set(false)
                // Also runs when downlink() throws; a still-active engine with no stream gets a
                // fresh downlink thread.
                if (!closed && !engineIdle() && stream == null) {
                    startDownlink(null)
                }
            }
        }, "bn-tcp-down").apply {
            isDaemon = true
            start()
        }
    }

    /** Copies engine datagrams onto the stream as u16-length frames. */
    private fun uplink() {
        val buf = ByteArray(TcpFraming.MAX_DATAGRAM)
        val lenBuf = ByteArray(2)
        val pkt = DatagramPacket(buf, buf.size)
        while (!closed) {
            try {
                // receive() shrinks the packet length to the last datagram, so it is reset each
                // time to keep later datagrams from being truncated.
                pkt.setData(buf, 0, buf.size)
                local.receive(pkt)
            } catch (e: Exception) {
                if (!closed) {
                    log("tcp shim: local socket: $e")
                }
                return
            }
            // Non-loopback senders are skipped without counting as foreign drops.
            if (!pkt.address.isLoopbackAddress) continue
            val now = System.currentTimeMillis()
            if (!accept(pkt.socketAddress, pkt.length, now)) {
                foreignDropped.incrementAndGet()
                continue
            }
            // Oversized datagrams still count as engine activity, since the stamp precedes the
            // size check.
            lastEngineAt = now
            if (pkt.length > MAX_ENGINE_DATAGRAM) {
                if (oversizeDropped.incrementAndGet() == 1L) {
                    log("tcp shim: a ${pkt.length}-byte datagram dropped (relay limit $MAX_ENGINE_DATAGRAM)")
                }
                continue
            }
            val size = pkt.length
            // The entry is taken before queueing: a packet racing a drop goes
            // either out now or, cleanly, into the next stream's pending.
            val os = synchronized(lock) {
                val live = out
                if (live == null) {
                    // Only the newest PENDING_MAX frames are kept; older ones are dropped first.
                    while (pending.size >= PENDING_MAX) pending.removeFirst()
                    // Safe because size is at most MAX_ENGINE_DATAGRAM, well inside the frame
                    // limit.
                    pending.addLast(now to TcpFraming.frame(buf, 0, size)!!)
                }
                live
            }
            if (os == null) {
                // The engine spoke with no stream up: start the downlink if
                // none is running.
                if (!downRunning.get()) {
                    startDownlink(null)
                }
                continue
            }
            try {
                TcpFraming.lengthPrefix(size, lenBuf)
                // Prefix and body go out under one monitor, so no other writer can slip between
                // them.
                synchronized(os) {
                    os.write(lenBuf)
                    os.write(buf, 0, size)
                    os.flush()
                }
                // Only a datagram larger than a keepalive arms the
                // unanswered watch, and only when it is not armed already.
                if (size > keepaliveMax) {
                    synchronized(lock) {
                        // Arms only if this write went to the still-current stream.
                        if (out === os && waitingSince == 0L) {
                            waitingSince = now
                        }
                    }
                }
            } catch (e: IOException) {
                val s = stream
                if (s != null && out === os) {
                    // The downlink handles the drop and the reconnect.
                    try {
                        // Closing makes the downlink's read throw, which clears the entry and
                        // redials.
                        s.close()
                    } catch (_: Throwable) {
                    }
                }
            }
        }
    }

    /** Closes the stream when real traffic has gone unanswered for
     *  [unansweredMs], so the downlink redials. */
    private fun watchAnswers() {
        // With the default 35000 ms this ticks every 5000 ms; a very small value still ticks no
        // more often than every 10 ms.
        val tick = min(5_000L, max(10L, unansweredMs / 4))
        while (!closed) {
            try {
                Thread.sleep(tick)
            } catch (_: InterruptedException) {
                return
            }
            val sock = synchronized(lock) {
                val s = stream
                if (s != null && waitingSince != 0L &&
                    System.currentTimeMillis() - waitingSince > unansweredMs
                ) {
                    // Cleared here, so each arming causes at most one forced close.
                    waitingSince = 0L
                    s
                } else {
                    null
                }
            } ?: continue
            unansweredRedials.incrementAndGet()
            log("tcp shim: nothing came back for ${unansweredMs / 1000} s, redialling")
            try {
                sock.close()
            } catch (_: Throwable) {
            }
        }
    }

    /** Decides whether a datagram from [from] belongs to the engine. The
     *  first sender latches; after [relatchAfterMs] of engine silence, a
     *  datagram of at least [HANDSHAKE_INIT_MIN] bytes from a new address
     *  is accepted and re-latches. */
    internal fun accept(from: SocketAddress, size: Int, now: Long): Boolean {
        val current = engine
        if (current == null) {
            engine = from
            return true
        }
        if (current == from) return true
        // lastEngineAt still holds the previous datagram's time here, since the uplink stamps it
        // only after accept() returns.
        if (now - lastEngineAt >= relatchAfterMs && size >= HANDSHAKE_INIT_MIN) {
            log("tcp shim: the engine moved to $from")
            engine = from
            return true
        }
        return false
    }

    fun close() {
        if (closed) return
        // Set first, so the worker threads stop logging errors caused by the close itself.
        closed = true
        val s = synchronized(lock) {
            val s = stream
            stream = null
            out = null
            pending.clear()
            s
        }
        if (s != null) {
            try {
                s.close()
            } catch (_: Throwable) {
            }
        }
        try {
            // Closing the local socket unblocks the uplink's receive(), which then exits.
            local.close()
        } catch (_: Throwable) {
        }
    }

    /** Drops the bound engine so the next loopback sender latches at once
     *  rather than waiting [relatchAfterMs] out. */
    fun forgetEngine() {
        engine = null
    }

    /** Drops the stream and dials again now, without waiting out a
     *  backoff. */
    fun reopen(reason: String) {
        if (closed) return
        log("tcp shim: reopen ($reason)")
        kickedAt = System.currentTimeMillis()
        kick = true  // the downlink wakes instead of serving backoff
        // The downlink sees the close as a drop; the kick makes its pending wait return at once.
        stream?.let {
            try {
                it.close()
            } catch (_: Throwable) {
            }
        }
        if (!downRunning.get()) {
            startDownlink(null)
        }
    }

    /** Opens the stream and the two worker threads; throws if the first
     *  connect fails. */
    fun start() {
        val sock = try {
            // On failure close() also releases the local socket.
            connect()
        } catch (e: Exception) {
            close()
            throw e
        }
        // Published before the uplink starts, so its first datagram goes straight onto the stream.
        install(sock)
        upThread = Thread(::uplink, "bn-tcp-up").apply {
            isDaemon = true
            start()
        }
        Thread(::watchAnswers, "bn-tcp-watch").apply {
            isDaemon = true
            start()
        }
        // The already connected socket is handed over, so the first pass does not dial again.
        startDownlink(sock)
    }

    companion object {
        const val PENDING_MAX = 4
        const val PENDING_MAX_AGE_MS = 10_000L
        /** The largest engine datagram relayed; larger ones are dropped. */
        const val MAX_ENGINE_DATAGRAM = 4096
        /** The smallest datagram that may re-latch the engine to a new
         *  address. */
        const val HANDSHAKE_INIT_MIN = 148

        /** The keepalive interval for a relay: 25 when unset, else clamped
         *  to 1..25. */
        fun relayKeepalive(keepaliveSecs: Int): Int =
            (if (keepaliveSecs > 0) keepaliveSecs else 25).coerceIn(1, 25)

        /** The pause queued before the next dial after a drop: doubling
         *  from [dropMinMs] by the length of the current drop run, capped
         *  at the worst pre-connect backoff. */
        fun dropPauseMs(dropRun: Int, dropMinMs: Long, retryMaxMs: Long): Long {
            // A non-positive minimum turns the pause off.
            if (dropMinMs <= 0) return 0L
            val cap = max(retryMaxMs, dropMinMs)
            var pause = dropMinMs
            repeat(dropRun - 1) {
                // Stops doubling once capped, so a long run cannot overflow the Long.
                if (pause >= cap) return cap
                pause *= 2
            }
            return min(pause, cap)
        }
    }
}
