package net.jalnerio.jalnerio_app

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Handler

import e4.g_2
import e4.h_2

import java.io.BufferedReader
import java.io.StringReader
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import org.json.JSONObject

class VpnController {
  class Inactive(message: String, val refusal: String) : Exception(message)

  class UpdateRequired(message: String) : Exception(message)

  private val worker: ExecutorService

  private val reporter: ScheduledExecutorService

  private var sink: g_2? = null
  @Volatile private var shim: TcpShim? = null

  private val linkLock = Any()
  private var link: LinkState? = null

  private val reportLock = Any()
  private var alive: ScheduledFuture<*>? = null
  private var pressRetry: ScheduledFuture<*>? = null
  private var watchdog: ScheduledFuture<*>? = null
  private var retryJob: ScheduledFuture<*>? = null

  private val wantLock = Any()

  // Bumped on every stop; work started under an older generation gives up.
  @Volatile private var generation = 0
  @Volatile private var userWantsOn = false
  @Volatile private var backoffMs = 0L
  @Volatile private var nextAttemptAt = 0L
  // No retry before this moment.
  @Volatile private var holdUntil = 0L
  // Set while the backend is being switched between the relay and UDP.
  @Volatile private var swapping = false
  @Volatile private var swapUntil = 0L

  // Set while a backend config is being applied.
  @Volatile private var applying = false

  private val udpBackLock = Any()
  private var udpBack: ScheduledFuture<*>? = null
  private val udpBackExec: ScheduledExecutorService

  private val main: Handler

  private val appContext: Context
  private val prefs: SharedPreferences

  @Volatile private var state: String? = null
  private var via: String? = null

  private val jobs = AtomicInteger()

  @Volatile private var checking = false

  private val udpBackoff: UdpBackoff

  private val passes = AtomicInteger()

  private var marks = 0

  private fun retryIntent(): PendingIntent =
      PendingIntent.getBroadcast(
          appContext,
          21076,
          Intent(appContext, RetryReceiver::class.java),
          PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
      )

  private fun retryNow(gen: Int) {
    // Skips if stopped, already on, or if another apply or job is running. That work decides the
    // next step itself.
    if (gen != generation || !userWantsOn || state == "on" || applying || jobs.get() > 0) return
    val waitMs = holdUntil - System.currentTimeMillis()
    if (waitMs > 0L) {
      // Still inside the hold: try again right after it ends.
      synchronized(wantLock) {
        if (gen != generation || !userWantsOn) return
        retryJob?.cancel(false)
        // The extra 100 ms lands the retry just past holdUntil, so it does not hit the hold again.
        retryJob = reporter.schedule(Runnable { retryNow(gen) }, waitMs + 100, TimeUnit.MILLISECONDS)
      }
      return
    }
    reconnectInBackground("retry after a failed attempt", gen)
  }

  private fun sameBoot(): Boolean {
    if (!prefs.contains("want_booted_at")) return false
    val boots = bootCount()
    val savedBoot = prefs.getInt("want_boot", -1)
    // A saved value of -1 or a missing counter falls through to the boot-time comparison.
    if (boots >= 0 && savedBoot >= 0) return boots == savedBoot
    // Without a boot counter, compare boot times with ten minutes of slack.
    return abs(bootedAt() - prefs.getLong("want_booted_at", 0L)) < 600000L
  }

  private fun saveBundle(bundle: String, gen: Int): Boolean = synchronized(wantLock) {
    // Runs under wantLock, so a stop cannot slip in between the check and the write. A stopped
    // attempt never overwrites the bundle.
    if (gen != generation) {
      false
    } else {
      prefs.edit().putString("bundle", bundle).apply()
      true
    }
  }

  private fun savedPace(timing: Timing): Long =
      prefs.getLong("backoff_ms", timing.retryMinSec * 1000L)
          .coerceIn(timing.retryMinSec * 1000L, timing.retryMaxSec * 1000L)

  private fun scheduleRetryLocked(timing: Timing, gen: Int, reason: String, minDelayMs: Long = 0L) {
    if (gen != generation || !userWantsOn) return
    val delayMs = max(backoffMs, minDelayMs)
    // The delay uses the pace before doubling. With a 4000 ms pace this waits 4000 ms and stores
    // 8000, capped at retryMaxSec. minDelayMs lengthens this delay only, not the stored pace.
    backoffMs = min(backoffMs * 2, timing.retryMaxSec * 1000L)
    armRetryLocked(gen, System.currentTimeMillis() + delayMs, reason)
  }

  private fun scheduleUdpBack(delaySec: Long) {
    synchronized(udpBackLock) {
      udpBack?.cancel(false)
      udpBack = udpBackExec.schedule(Runnable { tryUdpBack() }, delaySec, TimeUnit.SECONDS)
    }
  }

  private fun sessionStopped(reason: String, gen: Int, keyId: String?, detail: String? = null) {
    // Stops reported for an older generation or key belong to a tunnel already replaced.
    if (!SessionMark.current(gen, keyId, generation, currentReportKeyId())) {
      dlog("session: stop ($reason) for an older tunnel ($gen/$keyId): ignored")
      return
    }
    val refusal = CoreRefusal.ofSessionStop(reason, detail)
    // No refusal means the session ended for another reason, not an account block.
    if (refusal == null) {
      movedAway()
      return
    }
    goInactive(gen, "session: stop ($reason)", refusal)
  }

  internal fun setState(state: String) {
    this.state = state
    main.post { sink?.let { (it as h_2).a(state) } }
    TunnelNotice.follow(appContext, state)
  }

  /** Heartbeat every 5 minutes, and a retry check one minute after the start. */
  private fun startReporting() {
    synchronized(reportLock) {
      alive?.cancel(false)
      marks = 0
      alive = reporter.scheduleWithFixedDelay(Runnable { markTick() }, 5L, 5L, TimeUnit.MINUTES)
      pressRetry?.cancel(false)
      val gen = generation
      // The tick gets the generation at start, so it can tell that a stop happened since.
      pressRetry = reporter.schedule(Runnable { pressRetryTick(gen) }, 60000L, TimeUnit.MILLISECONDS)
    }
    post("on")
  }

  private fun startWatchdog() {
    watchdog?.cancel(false)
    // The first check comes 60 s after start, then every 30 s.
    watchdog = reporter.scheduleWithFixedDelay(
        Runnable { checkTunnel("watchdog", quiet = true) }, 60L, 30L, TimeUnit.SECONDS)
  }

  private fun stopReporting(waitForOff: Boolean = false) {
    linkDown()
    val wasReporting = synchronized(reportLock) {
      val running = alive
      running?.cancel(false)
      alive = null
      pressRetry?.cancel(false)
      pressRetry = null
      running != null
    }
    // "off" is posted only if a heartbeat was running, so there is never an off without an on.
    if (wasReporting) {
      val sent = post("off")
      if (waitForOff && sent != null) {
        try {
          // Waits up to 6 s for the off report. A failure or timeout is ignored.
          sent.get(6L, TimeUnit.SECONDS)
        } catch (e: Exception) {
          // best effort
        }
      }
    }
  }

  private fun stopWantingLocked(keepWantPref: Boolean = false) {
    // Every task holding the old generation now gives up.
    generation++
    userWantsOn = false
    if (!keepWantPref) {
      prefs.edit().putBoolean("want", false).apply()
    }
    clearInterruptedLocked()
    watchdog?.cancel(false)
    watchdog = null
    retryJob?.cancel(false)
    retryJob = null
    nextAttemptAt = 0L
    holdUntil = 0L
    prefs.edit().remove("retry_at").apply()
    cancelRetryAlarm()
  }

  private fun stopped(reason: String, reply: (String, String, Any?) -> Unit) {
    dlog("connect: stopped $reason")
    // While the user still wants the tunnel, the backend and shim stay up for the retry.
    if (!userWantsOn) {
      try {
        backendSet(o5.e_2.DOWN, null)
      } catch (e: Exception) {
        // best effort
      }
      closeShim("stopped")
    }
    reply("", "stopped", null)
  }

  /** Switches the key to AmneziaWG and returns its new bundle, or null. */
  private fun switchToAwg(keyId: String, timing: Timing, gen: Int): String? {
    val answer = askDart(
        "autoAwg",
        mapOf("key_id" to keyId, "settle_sec" to timing.settleSec),
        (timing.settleSec + 60) * 1000L,
        gen,
    )
    val current = generation
    if (answer.handled) {
      if (gen == current) {
        val value = answer.value
        if (value != null && isBundle(value)) return value
      }
    } else if (gen == current && userWantsOn) {
      if (answer.timedOut) {
        // Dart may have switched the key before timing out. Checking first avoids switching twice.
        val bundle = nativeBundle(keyId)
        if (bundle == null || gen != generation || !userWantsOn) return null
        if (isAwgBundle(bundle)) {
          dlog("auto AmneziaWG: Dart's step already switched the key")
          return bundle
        }
      }
      val reply = nativeCall(
          "POST",
          "/api/cabinet/keys/${enc(keyId)}/protocol/",
          JSONObject().put("protocol", "awg").put("auto", true).toString(),
      )
      if (reply != null && reply.first in 200..299) {
        dlog("auto AmneziaWG: switched, waiting ${timing.settleSec} s for the node")
        val settledAt = System.currentTimeMillis() + timing.settleSec * 1000L
        // Wait for the node to pick up the new protocol, giving up if the user stops.
        while (true) {
          val now = System.currentTimeMillis()
          val latest = generation
          if (now >= settledAt) {
            return if (gen != latest) null else nativeBundle(keyId)
          }
          if (gen != latest) return null
          Thread.sleep(1000L)
        }
      }
      val status: Any = reply?.first ?: "no answer"
      val body = reply?.second?.let { d5.e_2.q0(it) } ?: ""
      dlog("auto AmneziaWG: $status $body")
      // Only a 403 with a readable refusal ends in Inactive. Other failures return null.
      if (reply != null && reply.first == 403) {
        val refusal = refusalOf(reply.second)
        if (refusal != null) throw Inactive("protocol: 403", refusal)
      }
    }
    return null
  }

  private fun tearDown() {
    // Runs on the worker so the caller does not block. The off report goes first, while the tunnel
    // can still carry it.
    worker.execute {
      stopReporting(true)
      try {
        backendSet(o5.e_2.DOWN, null)
      } catch (e: Exception) {
        // best effort
      }
      closeShim("off")
      setState("off")
    }
  }

  /** While on the TCP relay, tries to move the tunnel back to UDP endpoint 0. */
  private fun tryUdpBack() {
    val gen = generation
    val shim = this.shim ?: return
    val link = synchronized(linkLock) { this.link }
    if (link == null || link.endpoint != shim.endpoint || !userWantsOn || state != "on") return
    // Another operation is in flight, so look again in 5 minutes instead of competing with it.
    if (applying || checking || jobs.get() > 0 || passes.get() > 0) {
      scheduleUdpBack(300L)
      return
    }
    val netKey = NetIdentity.of(appContext, underlyingNetwork()).key
    val remainingMs = udpBackoff.remainingMs(netKey, System.currentTimeMillis())
    if (remainingMs > 0L) {
      // Rounds up to whole seconds, so 1500 ms left waits 2 s and 1 ms left still waits 1 s rather
      // than 0.
      scheduleUdpBack((remainingMs + 999) / 1000)
      return
    }
    val endpoint = try {
      JSONObject(link.bundle).getJSONArray("endpoints").getJSONObject(0)
    } catch (e: Exception) {
      null
    } ?: return
    val transport = endpoint.optString("transport")
    // An empty transport counts as UDP. Any other transport has no UDP endpoint to go back to.
    if (transport.ifEmpty { "udp" } != "udp") return
    val udpAddress = endpoint.optString("host") + ":" + endpoint.optInt("port")
    val tryMs = prefs.getLong("try_ms", 12000L)
    // Whoever flips this first owns the attempt: the probe if it starts in time,
    // otherwise the timeout below, which then drops it.
    val started = AtomicBoolean(false)
    val probe = worker.submit(Callable {
      if (!started.compareAndSet(false, true)) return@Callable "skipped"
      if (gen != generation || !userWantsOn || state != "on" || jobs.get() > 0 || passes.get() > 0) {
        return@Callable "busy"
      }
      if (this.shim !== shim) return@Callable "changed"
      val currentEndpoint = synchronized(linkLock) { this.link?.endpoint }
      if (currentEndpoint != shim.endpoint) return@Callable "changed"
      val bundle = JSONObject(link.bundle)
      applying = true
      swapping = true
      try {
        val shook = try {
          backendSet(o5.e_2.UP, p5.b_2.a(BufferedReader(StringReader(render(bundle, udpAddress, link.mtu)))))
          waitForHandshake(8000L, gen)
        } catch (e: Exception) {
          dlog("udp back: $udpAddress: $e")
          false
        }
        // The shim is closed only after UDP has handshaken. Until then the relay stays available
        // to fall back to.
        if (shook) {
          closeShim("back on udp")
          "udp"
        } else if (gen != generation) {
          "stopped"
        } else {
          // No handshake over UDP: go back to the relay.
          shim.forgetEngine()
          try {
            backendSet(o5.e_2.UP, p5.b_2.a(BufferedReader(StringReader(render(bundle, shim.endpoint, link.mtu)))))
            if (waitForHandshake(tryMs, gen)) "tcp" else "lost"
          } catch (e: Exception) {
            dlog("udp back: the relay again: $e")
            "lost"
          }
        }
      } finally {
        swapping = false
        // Marks the swap as recent for 10 s after it ends, whatever the outcome.
        swapUntil = System.currentTimeMillis() + 10000L
        applying = false
      }
    })
    // Upper bound on the probe: 8 s for the UDP handshake, then up to tryMs for the relay again,
    // plus 15 s of slack. With the default try_ms of 12000 this waits 35000 ms.
    val waitMs = tryMs + 23000L
    val outcome: String? = try {
      probe.get(waitMs, TimeUnit.MILLISECONDS)
    } catch (e: TimeoutException) {
      // Winning the flag here means the probe never started because the worker was busy, so it is
      // dropped. Losing it means the probe is running, so wait for it once more.
      if (started.compareAndSet(false, true)) {
        probe.cancel(false)
        dlog("udp back: the worker is busy, later")
        "busy"
      } else {
        try {
          probe.get(waitMs, TimeUnit.MILLISECONDS)
        } catch (e2: Exception) {
          dlog("udp back: $e2")
          "lost"
        }
      }
    } catch (e: Exception) {
      dlog("udp back: $e")
      "lost"
    }
    when (outcome) {
      "tcp" -> {
        val nextTrySec = udpBackoff.failed(netKey, System.currentTimeMillis())
        dlog("udp back: no handshake over UDP in 8 s, staying on the relay (next try in ${nextTrySec / 60} min)")
        scheduleUdpBack(nextTrySec)
      }
      "udp" -> {
        dlog("udp back: endpoint 0 ($udpAddress) answered over UDP -- the relay is closed")
        udpBackoff.succeeded()
        synchronized(linkLock) {
          // Rewrites the link only if no one moved the endpoint while the probe ran.
          if (this.link?.endpoint == link.endpoint) {
            this.link = link.copy(endpoint = udpAddress)
          }
        }
        val label = viaLabel(endpoint)
        synchronized(reportLock) {
          via = label
        }
        rememberEndpoint(NetIdentity.of(appContext, underlyingNetwork()), endpoint)
        reporter.schedule(Runnable { recheckAfterOwnDown() }, 2500L, TimeUnit.MILLISECONDS)
        linkSchedule(10L)
      }
      "busy" -> scheduleUdpBack(300L)
      "lost" -> if (gen == generation && userWantsOn) {
        reconnectInBackground("no handshake after the udp probe", gen)
      }
      else -> {}
    }
  }

  class DartAnswer(
    val handled: Boolean,
    val value: String?,
    val code: String? = null,
    val timedOut: Boolean = false,
    val message: String? = null,
  )
}
