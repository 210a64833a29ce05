/*
 * Runs the device's VPN tunnel on a GoBackend engine and keeps it up. A connect from Dart, or a
 * background reconnect, runs one pass on the single worker thread; the pass tries the endpoints of
 * a JSON bundle until one completes a handshake, using UDP directly or TCP through a TcpShim
 * relay. Every connect and stop bumps an integer generation. Each piece of work captures it and
 * checks it again after every slow step, so work from an older generation backs out without
 * touching state. The wish to be on, the bundle, the retry pace and per-network memories live in
 * SharedPreferences, so alarms, always-on and process restarts can resume; while the tunnel is up,
 * scheduled executors send status marks, run a watchdog and MTU probes, and try to move from the
 * relay back to UDP.
 */
package net.jalnerio.jalnerio_app

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.VpnService
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import androidx.core.app.NotificationManagerCompat
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.io.StringReader
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.Socket
import java.net.URL
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.LinkedHashSet
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.Callable
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import org.amnezia.awg.backend.BackendException
import org.amnezia.awg.backend.GoBackend
import org.amnezia.awg.backend.Tunnel
import org.amnezia.awg.config.Config
import org.json.JSONArray
import org.json.JSONObject

/**
 * Owns the phone's VPN connection: brings the engine up with a bundle, tries its
 * endpoints and reports the outcome.
 */
class VpnController private constructor(context: Context) {

    /**
     * Periodic heartbeat task started by startReporting. A non-null value means marks are being
     * sent, and stopReporting uses exactly that to decide whether an "off" mark is owed. Read and
     * written under reportLock.
     */
    private var alive: ScheduledFuture<*>? = null

    // Set while a backend config is being applied.
    @Volatile
    internal var applying = false

    /**
     * True while checkTunnel examines the handshake. checkTunnel, linkMayProbe and tryUdpBack skip
     * their work while it is set, so two checks never reconnect at once.
     */
    @Volatile
    private var checking = false

    /**
     * Wall-clock ms of the first successful connect of a run. connectNow sets it only while it is
     * 0, so a later reconnect keeps the original time; the stop paths reset it to 0, and stats()
     * reports it as "since".
     */
    @Volatile
    internal var connectedAt = 0L

    /**
     * Dart method channel handed over by attach(); while it is null, askDart returns an unhandled
     * answer at once.
     */
    @Volatile
    private var dart: MethodChannel? = null

    // Bumped on every stop and every new connect; work started under an older generation gives up.
    @Volatile
    private var generation = 0

    // No retry before this moment.
    @Volatile
    private var holdUntil = 0L

    /**
     * True only while backendSet is inside backend.setState; the finally block clears it even when
     * the engine throws.
     */
    @Volatile
    internal var inBackend = false

    /**
     * Set by goInterrupted when the engine could not start. checkTunnel and linkMayProbe stay idle
     * while it is set, and clearInterruptedLocked resets it on the next success or stop.
     */
    @Volatile
    private var interrupted = false

    /**
     * Time armKeepAlarm last armed the keep-alive alarm. It is zeroed by cancelRetryAlarm and by
     * alarm(), so the next armKeepAlarm call arms again immediately.
     */
    @Volatile
    private var keepArmedAt = 0L

    @Volatile
    private var lastAlwaysOnAt = 0L

    /**
     * When the last reconnect pass finished, or when netTriggeredCheck started one.
     * netTriggeredCheck skips a new pass within NET_PASS_GAP_MS of it, so a burst of network
     * events causes at most one pass a minute.
     */
    @Volatile
    private var lastNetPassAt = 0L

    /**
     * Link state used by the MTU probe and by tryUdpBack; null while no tunnel is up. It and the
     * three fields below are guarded by linkLock.
     */
    private var link: LinkState? = null
    private var linkEvery: ScheduledFuture<*>? = null
    private var linkFirst: ScheduledFuture<*>? = null
    /**
     * Counter bumped by linkSchedule; a one-shot probe whose number no longer matches has been
     * replaced and gives up.
     */
    private var linkShot = 0
    private var marks = 0
    /**
     * Pending checks scheduled by networkChanged, guarded by netLock. Each network event cancels
     * and replaces both, so a burst of events leaves a single pair.
     */
    private var netCheck: ScheduledFuture<*>? = null
    private var netQuickCheck: ScheduledFuture<*>? = null

    /** When the next auto-attempt happens (0 = scheduler is idle). */
    @Volatile
    private var nextAttemptAt = 0L

    /**
     * Set by backendSet to 2 s past every engine change made here, including failed ones.
     */
    @Volatile
    internal var ownChangeUntil = 0L

    /**
     * When the user pressed connect; post() sends the age of this press with the "on" mark until
     * the core accepts it.
     */
    private var pressAt = 0L
    private var pressRetry: ScheduledFuture<*>? = null
    /** Report settings of the current connection; guarded by [reportLock]. */
    private var report: JSONObject? = null
    /**
     * In-process timer for the next retry, cancelled whenever a connect succeeds or the wish is
     * dropped. wantedOrRetrying counts a pending one as still wanted.
     */
    private var retryJob: ScheduledFuture<*>? = null

    /**
     * Running TCP relay of the current endpoint, or null on UDP. render() compares its endpoint
     * with the one being rendered to pick the relay keepalive.
     */
    @Volatile
    private var shim: TcpShim? = null

    /**
     * Flutter event sink while Dart listens. Every state or stop event is posted to the main
     * thread before it reaches the sink.
     */
    internal var sink: EventChannel.EventSink? = null

    /**
     * Set to 10 s past the end of each relay/UDP swap in tryUdpBack.
     */
    @Volatile
    internal var swapUntil = 0L

    // Set while the backend is being switched between the relay and UDP.
    @Volatile
    internal var swapping = false

    /**
     * Pending tryUdpBack task, replaced by scheduleUdpBack under udpBackLock.
     */
    private var udpBack: ScheduledFuture<*>? = null

    /**
     * Time of the last backendSet(UP). waitForHandshake counts only a handshake at or after it, so
     * a handshake left over from the previous config does not pass as an answer.
     */
    @Volatile
    private var upSince = 0L

    /**
     * In-memory wish to be connected. Its persisted copy is the "want" pref, written through
     * wanted() and stopWantingLocked under wantLock.
     */
    @Volatile
    internal var userWantsOn = false

    /**
     * Repeating checkTunnel task started on a successful connect and cancelled by
     * stopWantingLocked and goInterrupted.
     */
    private var watchdog: ScheduledFuture<*>? = null

    private val appContext: Context = context.applicationContext
    /**
     * Created on first use, so the engine is not built until the first call that needs it.
     */
    private val backend by lazy { GoBackend(appContext) }
    /**
     * Private store for the bundle, report, timing, want flags, retry pace, refusal records and
     * the endpoint and MTU memories.
     */
    private val prefs = context.getSharedPreferences("bn_tunnel", Context.MODE_PRIVATE)
    /**
     * passes counts reconnect passes that are queued or running on fetcher, and jobs counts other
     * running work. The watchdog, retries, probes and the UDP switch all stand back while either
     * is above zero.
     */
    private val jobs = AtomicInteger(0)
    private val passes = AtomicInteger(0)

    @Volatile
    private var timing = Timing()

    /**
     * Current retry delay. It starts at retryMinSec, doubles on each scheduled retry up to
     * retryMaxSec, and goes back to the minimum after a success; with the default timing it runs
     * 30, 60, 120, 240, then 300 s.
     */
    @Volatile
    private var backoffMs = timing.retryMinSec * 1000L

    /**
     * Generation whose connect press is still owed to the core, or -1 when none is.
     */
    private var pressGen = -1
    /** Guards the wanted-connection state and its persisted copy. */
    internal val wantLock = Any()
    /**
     * Each of these single-thread executors runs its tasks one at a time in submission order.
     *
     * One thread, so connect passes run one at a time; pass() blocks its caller until its own pass
     * ends.
     */
    internal val worker = Executors.newSingleThreadExecutor()
    /**
     * Thread for reconnect passes and key-reissue checks. A pass running here blocks on worker
     * through pass(), so this must stay a separate thread from worker or that wait could never
     * end.
     */
    private val fetcher = Executors.newSingleThreadExecutor()
    /**
     * Timer thread for marks, the watchdog, retries and network checks. post() also runs its HTTP
     * requests here, so slow requests delay the timers that come after them.
     */
    internal val reporter = Executors.newSingleThreadScheduledExecutor()
    /**
     * Guards [report] and [via].
     * Под этим замком читаются и пишутся via, report, pressGen, pressAt и pressRetry.
     */
    private val reportLock = Any()
    /**
     * Label of the endpoint in use, as "host:port" or "tcp host:port"; sent as "via" in every
     * mark.
     */
    private var via = ""
    /**
     * Main-thread handler; the event sink and the Dart channel are used only through posts to it.
     */
    internal val main = Handler(Looper.getMainLooper())
    /**
     * Thread that runs the MTU probes, kept apart so a probe's pings do not delay marks or
     * retries.
     */
    private val linkExec = Executors.newSingleThreadScheduledExecutor()
    private val linkLock = Any()
    private val netChanges = AtomicInteger()
    private val netMemory by lazy { JSONObject(prefs.getString(EP_MEMORY, null) ?: "{}") }

    /**
     * Takes the values "off", "connecting", "on" and "error"; it is written only through setState,
     * which also forwards it to Dart.
     */
    @Volatile
    var state: String = "off"
        private set

    private val udpBackLock = Any()
    private val udpBackExec = Executors.newSingleThreadScheduledExecutor()
    /**
     * Per-network delay before the next attempt to leave the relay for UDP, grown on each failure.
     */
    private val udpBackoff = UdpBackoff()

    /**
     * Listener object the engine keys the tunnel by; every backend call in this class passes it.
     */
    private val tunnel = TunnelStateListener(this)

    /**
     * Sends the current state to a new listener at once, so Dart never waits for the next change
     * to learn it.
     */
    private val stateStream = object : EventChannel.StreamHandler {
        override fun onCancel(arguments: Any?) {
            sink = null
        }

        override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
            sink = events
            if (events != null) {
                events.success(state)
            }
        }
    }

    /**
     * Flutter's shared_preferences file, read for autoconnect, the API bases and the last working
     * API base.
     */
    private val flutterPrefs = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
    /**
     * Last known validation flag per network, so onCapabilitiesChanged reacts only when that flag
     * flips.
     */
    private val validated = ConcurrentHashMap<Network, Boolean>()
    private val netLock = Any()

    /**
     * Each event returns early in networkChanged unless the tunnel is wanted and on.
     */
    private val networkWatch = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            networkChanged("available")
        }

        override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
            val now = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            val before = validated.put(network, now)
            // реагируем только на смену валидации уже известной сети
            if (before != null && before != now) {
                networkChanged(if (now) "validated" else "not validated")
            }
        }

        override fun onLost(network: Network) {
            validated.remove(network)
            networkChanged("lost")
        }
    }

    /**
     * The request covers internet networks that are not VPNs, so the tunnel's own network does not
     * trigger checks. If registration fails it is only logged, and network changes then go
     * unnoticed.
     */
    init {
        try {
            val request = NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                .build()
            val cm = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            cm.registerNetworkCallback(request, networkWatch)
        } catch (e: Exception) {
            dlog("network callback: $e")
        }
    }

    /**
     * Called from connect() when the first connect fails with an answer other than stopped, denied
     * or no_start. It persists the inputs of this connect so later retries reuse them, then
     * schedules a retry. If no endpoint answered and the bundle offers AmneziaWG, the retry is
     * held back; for example 3 endpoints, tryMs 12000 and settleSec 30 give 3*12000+30000+15000 =
     * 81000 ms of hold.
     */
    private fun afterFailedConnect(
        bundle: String,
        tryMs: Long,
        reportJson: String,
        timing: Timing,
        gen: Int,
        reason: String,
    ) {
        synchronized(wantLock) {
            if (gen != generation || !userWantsOn) {
                return
            }
            this.timing = timing
            prefs.edit()
                .putString("bundle", bundle)
                .putLong("try_ms", tryMs)
                .putString("report", reportJson)
                .putString("timing", timing.toJson())
                .apply()
            // без ответа и есть AWG: ждём, пока пройдут попытки по всем адресам
            val holdMs = if (reason == NO_ANSWER && timing.autoAwg && offersAwg(bundle)) {
                // An unreadable endpoint list counts as one endpoint, and maxOf below also turns
                // an empty list into one.
                val count = try {
                    JSONObject(bundle).getJSONArray("endpoints").length()
                } catch (e: Exception) {
                    1
                }
                maxOf(count, 1) * tryMs + timing.settleSec * 1000L + AWG_STEP_MARGIN_MS
            } else {
                0L
            }
            if (holdMs > 0L) {
                holdUntil = System.currentTimeMillis() + holdMs
            }
            // The hold doubles as the minimum delay, so the retry comes no sooner than the hold
            // ends even when backoffMs is shorter.
            scheduleRetryLocked(timing, gen, "connect failed ($reason)", holdMs)
        }
    }

    /** Итог прохода переподключения: null — всё в порядке, пауза сбрасывается. */
    private fun afterPass(outcome: String?, detail: String, gen: Int, kind: String? = null) {
        val timing = this.timing
        // Success: the pace goes back to its minimum and no attempt is pending.
        if (outcome == null) {
            synchronized(wantLock) {
                backoffMs = timing.retryMinSec * 1000L
                nextAttemptAt = 0L
            }
            return
        }
        if (outcome == INACTIVE) {
            goInactive(gen, detail, kind)
            return
        }
        if (outcome == UPDATE_REQUIRED) {
            goUpdateRequired(gen, detail)
            return
        }
        // A STOPPED outcome, or one from an older generation, only logs; a newer connect or stop
        // already owns the state.
        if (outcome != STOPPED && gen == generation) {
            if (outcome == NO_START) {
                goInterrupted(gen, detail)
                return
            }
            // The VPN permission was withdrawn: the wish is dropped as if the user had switched
            // off, and Dart receives a stop event.
            if (outcome == DENIED) {
                dlog("reconnect: no VPN permission any more ($detail): treated as off")
                val stopped: Boolean
                synchronized(wantLock) {
                    stopped = if (gen == generation) {
                        stopWantingLocked()
                        true
                    } else {
                        false
                    }
                }
                if (stopped) {
                    main.post { sink?.success(STOPPED) }
                    setState("off")
                }
                return
            }
            // Any other failure backs off and retries under the current generation.
            synchronized(wantLock) {
                scheduleRetryLocked(timing, gen, "reconnect failed: $outcome $detail")
            }
            return
        }
        dlog("reconnect stopped")
    }

    /** Адреса API: последний рабочий, из конфига, адрес по умолчанию, база из последнего отчёта; только https. */
    private fun apiBases(): List<String> {
        // A LinkedHashSet keeps the first position of each base and drops repeats, so the order
        // added below is the order nativeCall tries them in.
        val out = LinkedHashSet<String>()
        flutterPrefs.getString("flutter.api_base_ok", null)?.let { out += it }
        try {
            JSONObject(flutterPrefs.getString("flutter.config", null) ?: "{}")
                .optJSONArray("api_bases")?.let { arr ->
                    for (i in 0 until arr.length()) out += arr.getString(i)
                }
        } catch (_: Exception) {}
        out += DEFAULT_API_BASE
        try {
            val prev = JSONObject(prefs.getString("report", "{}") ?: "{}")
            val url = prev.optString("url")
            // The base is the part of the report URL before "/api/"; a URL without that part, or
            // one starting with it, adds nothing.
            val cut = url.indexOf("/api/")
            if (cut > 0) out += url.substring(0, cut)
        } catch (_: Exception) {}
        return out.filter { it.startsWith("https://") }
    }


    /** Answer from the Dart side to an [askDart] call. */
    class DartAnswer(
        val handled: Boolean,
        val value: String?,
        val code: String? = null,
        val timedOut: Boolean = false,
        val message: String? = null,
    )

    /** This key must not be used now; [refusal] is the reason given for it. */
    class Inactive(message: String, val refusal: String) : Exception(message)

    /** The Dart side demands an app update before connecting again. */
    class UpdateRequired(message: String) : Exception(message)


    /**
     * Tries the bundle's endpoints in turn, the one at [firstEndpoint] first, and
     * reports the outcome through [done] (via label, error code, error message).
     */
    private fun connectNow(
        bundle: String,
        handshakeMs: Long,
        reportJson: String,
        timing: Timing,
        gen: Int,
        firstEndpoint: Int = 0,
        done: (String, String?, String?) -> Unit,
    ) {
        /**
         * A report without a "url" counts as no report, so post() sends no marks for this
         * connection.
         */
        val rep = try {
            JSONObject(reportJson).takeIf { it.optString("url").isNotEmpty() }
        } catch (e: Exception) {
            null
        }
        synchronized(reportLock) {
            report = rep
        }
        /**
         * Only the URL and whether a secret exists reach the log, never the secret itself.
         */
        val reportDesc = if (rep == null) {
            "none"
        } else {
            val url = rep.optString("url")
            val secret = rep.optString("secret")
            url + if (secret.isEmpty()) " (no secret)" else ""
        }
        dlog("connect: report $reportDesc")
        setState("connecting")
        try {
            val cfg = JSONObject(bundle)
            val endpoints = cfg.getJSONArray("endpoints")
            val baseMtu = cfg.getJSONObject("interface").getInt("mtu")
            // The start MTU may be lower than the bundle's when linkStartMtu holds a remembered
            // value for this network.
            val net = NetIdentity.of(appContext, underlyingNetwork())
            val (mtu, mtuWhy) = linkStartMtu(baseMtu, net)
            if (mtu != baseMtu) {
                dlog("connect: mtu $mtu ($mtuWhy, net ${net.kind})")
            }
            // A remembered index outside the list falls back to 0.
            var first = firstEndpoint
            if (first < 0 || first >= endpoints.length()) {
                first = 0
            }
            if (first != 0) {
                dlog("connect: endpoint $first first (it worked last on this network)")
            }
            // The remembered endpoint first, then the others in bundle order; for 4 endpoints with
            // first = 2 the order is 2, 0, 1, 3.
            val order = listOf(first) + (0 until endpoints.length()).filter { it != first }
            var lastErr = "no endpoint answered"
            // noAnswer counts endpoints that timed out, failed to open their relay or failed DNS;
            // any of them turns the final result into "no_answer" instead of "error".
            var noAnswer = 0
            for (idx in order) {
                if (gen != generation) {
                    stopped("before endpoint $idx", done)
                    return
                }
                val ep = endpoints.getJSONObject(idx)
                val host = ep.getString("host")
                val port = ep.getInt("port")
                // A missing transport means UDP; an unknown one is skipped without counting as a
                // failure.
                val transport = ep.optString("transport").ifEmpty { "udp" }
                if (transport != "udp" && transport != "tcp") {
                    dlog("connect: endpoint $idx $host:$port: transport $transport unknown, skipped")
                    continue
                }
                // The relay of a previous endpoint is closed before each try, so at most one shim
                // runs at a time.
                closeShim("next endpoint")
                var target = "$host:$port"
                val label: String
                if (transport != "tcp") {
                    label = target
                } else {
                    val targetPort = ep.optInt("target_port", 0)
                    // A TCP endpoint needs the target port inside 1..65535.
                    if (targetPort < 1 || targetPort >= 65536) {
                        dlog("connect: endpoint $idx $host:$port: no target_port, skipped")
                        continue
                    }
                    val pinArr = ep.optJSONArray("tls_sha256")
                    // Endpoints without a usable certificate pin are skipped rather than tried
                    // unpinned.
                    val pins = RelayPins.normalize(
                        if (pinArr != null) (0 until pinArr.length()).map { pinArr.optString(it, "") } else emptyList()
                    )
                    if (pins.isEmpty()) {
                        dlog("connect: endpoint $idx tcp $host:$port: no certificate pin, skipped")
                        continue
                    }
                    dlog("connect: endpoint $idx tcp $host:$port -> $targetPort (${pins.size} certificate pin(s))")
                    // The relay opens its connection on the underlying network with protect and
                    // the pins; its handshake timeout is the try time clamped to 3..10 s, so 12000
                    // ms becomes 10000.
                    val s = TcpShim(
                        targetPort,
                        { RelaySockets.open(host, port, it, underlyingNetwork(), pins, ::protect, { msg: String -> dlog(msg) }) },
                        { msg: String -> dlog(msg) },
                        handshakeMs.coerceIn(3000L, 10000L).toInt(),
                        keepaliveMax = keepaliveMaxOf(cfg),
                    )
                    try {
                        s.start()
                    } catch (e: Exception) {
                        noAnswer++
                        lastErr = "tcp $host:$port: $e"
                        dlog("connect: $lastErr")
                        continue
                    }
                    // A stop may have arrived while the relay started; it is not stored in shim
                    // yet, so it is closed here directly.
                    if (gen != generation) {
                        s.close()
                        stopped("at tcp $host:$port", done)
                        return
                    }
                    // The engine is pointed at the relay's local endpoint instead of the remote
                    // host.
                    shim = s
                    target = s.endpoint
                    label = "tcp $host:$port"
                }
                try {
                    dlog("connect: endpoint $idx $target")
                    val config = Config.parse(BufferedReader(StringReader(render(cfg, target, mtu))))
                    backendSet(Tunnel.State.UP, config)
                    val answered = waitForHandshake(handshakeMs, gen)
                    if (gen != generation) {
                        stopped("at $target", done)
                        return
                    }
                    if (!answered) {
                        noAnswer++
                        lastErr = label + ": no handshake in " + handshakeMs / 1000 + " s"
                        dlog("connect: $lastErr")
                        continue
                    }
                    // The win is committed under wantLock and only if no stop or newer connect
                    // came after the handshake. It persists the inputs and the wish, cancels every
                    // pending retry, resets the pace and hold, clears interruption and refusal
                    // records, and starts the watchdog and the keep-alive alarm.
                    val won = synchronized(wantLock) {
                        if (gen != generation) {
                            false
                        } else {
                            userWantsOn = true
                            this.timing = timing
                            val editor = prefs.edit()
                                .putString("bundle", bundle)
                                .putLong("try_ms", handshakeMs)
                                .putString("report", reportJson)
                                .putString("timing", timing.toJson())
                            wanted(editor).remove("retry_at").apply()
                            retryJob?.cancel(false)
                            retryJob = null
                            cancelRetryAlarm()
                            backoffMs = timing.retryMinSec * 1000L
                            nextAttemptAt = 0L
                            holdUntil = 0L
                            clearInterruptedLocked()
                            prefs.edit().remove("last_refusal")
                                .remove("last_refusal_key")
                                .remove("update_blocked").apply()
                            startWatchdog()
                            armKeepAlarm(true)
                            true
                        }
                    }
                    // A stop landed between the handshake and the commit; the engine is left to
                    // that stop.
                    if (!won) {
                        stopped("after $target answered", done)
                        return
                    }
                    if (connectedAt == 0L) {
                        connectedAt = System.currentTimeMillis()
                    }
                    setState("on")
                    val viaText = viaLabel(ep)
                    synchronized(reportLock) {
                        via = viaText
                    }
                    // Starts MTU probing for this endpoint with both the bundle's MTU and the one
                    // actually applied.
                    linkUp(LinkState(bundle, target, baseMtu, mtu, mtuWhy, net.kind, net.key))
                    rememberEndpoint(net, ep)
                    if (transport == "tcp") {
                        // Try UDP again later; sooner when the preferred endpoint was the one that worked.
                        scheduleUdpBack(
                            udpBackoff.delayFor(
                                net.key,
                                if (first != 0 && idx == first) UDP_BACK_SOON_SEC else UDP_BACK_EVERY_SEC,
                                System.currentTimeMillis(),
                            )
                        )
                    }
                    // Starts the heartbeat and sends the "on" mark, which also carries the press.
                    startReporting()
                    done(viaText, null, null)
                    return
                } catch (e: BackendException) {
                    lastErr = label + ": " + e.reason.name
                    dlog("connect: $lastErr")
                    if (gen != generation) {
                        stopped("at $target", done)
                        return
                    }
                    if (e.reason == BackendException.Reason.VPN_NOT_AUTHORIZED) {
                        try {
                            backendSet(Tunnel.State.DOWN, null)
                        } catch (ignored: Exception) {
                        }
                        closeShim("denied")
                        setState("error")
                        done("", "denied", lastErr)
                        return
                    }
                    if (e.reason == BackendException.Reason.DNS_RESOLUTION_FAILURE) {
                        noAnswer++
                    }
                    continue
                } catch (e: IllegalStateException) {
                    val msg = "$label: $e"
                    dlog("connect: $msg")
                    if (gen != generation) {
                        stopped("at $target", done)
                        return
                    }
                    try {
                        backendSet(Tunnel.State.DOWN, null)
                    } catch (ignored: Exception) {
                    }
                    closeShim("no start")
                    setState("error")
                    done("", "no_start", msg)
                    return
                } catch (e: Exception) {
                    lastErr = label + ": " + e.message
                    dlog("connect: $lastErr")
                    continue
                }
            }
            if (gen != generation) {
                stopped("after the last endpoint", done)
                return
            }
            // Every endpoint failed: the engine goes down and the relay closes before the error is
            // reported.
            backendSet(Tunnel.State.DOWN, null)
            closeShim("no endpoint answered")
            setState("error")
            done("", if (noAnswer > 0) "no_answer" else "error", lastErr)
        } catch (e: Exception) {
            if (gen != generation) {
                done("", "stopped", null)
                return
            }
            setState("error")
            done("", "error", e.message ?: e.toString())
        }
    }

    /**
     * VpnService.prepare returns an intent when the user's consent is needed again; if it throws,
     * consent counts as still held.
     */
    internal fun consentLost(): Boolean {
        return try {
            VpnService.prepare(appContext) != null
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Reads the key id of the live connection from the in-memory report, whereas reportKeyId reads
     * the saved one from prefs.
     */
    private fun currentReportKeyId(): String {
        val keyId = synchronized(reportLock) {
            report?.optString("key_id")
        }
        return keyId ?: ""
    }

    /**
     * Builds a single-question query: a fixed header, then each dot-separated part of the name as
     * a length byte followed by its UTF-8 bytes, then fixed trailing bytes; "a.bc" is written as
     * 1,'a',2,'b','c' between them.
     */
    private fun dnsQuery(name: String): ByteArray {
        val out = ByteArrayOutputStream()
        out.write(byteArrayOf(0x62, 0x6e, 1, 0, 0, 1, 0, 0, 0, 0, 0, 0))
        for (part in name.split('.')) {
            val bytes = part.toByteArray(Charsets.UTF_8)
            out.write(bytes.size)
            out.write(bytes)
        }
        out.write(byteArrayOf(0, 0, 1, 0, 1))
        return out.toByteArray()
    }

    /**
     * URL-encodes a key id before it is placed in an API path.
     */
    private fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")

    /**
     * Identifies an endpoint by transport, kind and port but not host, so a remembered choice
     * still matches when hosts change; transport "tcp", kind "x", port 443 give "tcp|x|443", and a
     * missing transport becomes "udp".
     */
    private fun endpointSig(ep: JSONObject): String {
        val transport = ep.optString("transport").ifEmpty { "udp" }
        val kind = ep.optString("kind")
        val port = ep.optInt("port")
        return "$transport|$kind|$port"
    }

    /**
     * Any error reading the engine state counts as down.
     */
    internal fun engineUp(): Boolean {
        return try {
            backend.getState(tunnel) == Tunnel.State.UP
        } catch (e: Exception) {
            false
        }
    }

    /**
     * The core is asked first; Dart is asked only when that gives nothing, with a 5 s limit. A
     * refusal from either side is thrown as Inactive or UpdateRequired, and a reply that is not a
     * bundle gives null, so the saved bundle is used.
     */
    private fun freshBundle(keyId: String, gen: Int): String? {
        val native = nativeBundle(keyId)
        if (native != null) {
            return native
        }
        val answer = askDart("freshBundle", mapOf("key_id" to keyId), 5000L, gen)
        if (answer.code == "update_required") {
            throw UpdateRequired("dart: update_required")
        }
        val refusal = CoreRefusal.fromDart(answer.code, answer.message) ?: refusalOf(answer.value)
        if (refusal != null) {
            throw Inactive("dart: $refusal", refusal)
        }
        val value = answer.value
        return if (value != null && isBundle(value)) value else null
    }

    /**
     * Caller must hold reportLock. When SessionMark.pressAgeS gives no age the owed press is
     * dropped, so later marks stop carrying it.
     */
    private fun freshPressAgeLocked(): Int? {
        if (pressGen < 0) return null
        val age = SessionMark.pressAgeS(pressAt, System.currentTimeMillis())
        if (age == null) { dlog("mark: the owed press is older than 180 s, no longer sent"); pressGen = -1; pressAt = 0L }
        return age
    }

    /**
     * Acts only for the current generation. It records the refusal and key, removes the bundle and
     * report so nothing resumes from them, drops the wish and resets the pace; then it tells Dart,
     * shows a notification picked by status and takes the tunnel down on worker.
     */
    private fun goInactive(gen: Int, reason: String?, status: String?) {
        dlog("the core refused the key ($status: $reason): full stop")
        val mine = synchronized(wantLock) {
            if (gen != generation) false
            else {
                prefs.edit()
                    .putString("last_refusal_key", reportKeyId())
                    .remove("bundle").remove("report")
                    .putString("last_refusal", status ?: "inactive")
                    .apply()
                stopWantingLocked()
                backoffMs = timing.retryMinSec * 1000L
                true
            }
        }
        if (!mine) return
        connectedAt = 0L
        // Dart gets "key_gone" for that status and "inactive" for every other refusal.
        val stopKind = if (status == "key_gone") "key_gone" else "inactive"
        main.post { sink?.success(stopKind) }
        // Each status picks a localized title and body through tx, with built-in fallback texts;
        // unknown statuses take the last branch.
        val (title, body) = when (status) {
            "gift_other_device" -> tx(
                "android.gift.title",
                "\u041f\u043e\u0434\u0430\u0440\u043e\u0447\u043d\u044b\u0439 \u043a\u043b\u044e\u0447 \u043f\u0440\u0438\u0432\u044f\u0437\u0430\u043d \u043a \u0434\u0440\u0443\u0433\u043e\u043c\u0443 \u0443\u0441\u0442\u0440\u043e\u0439\u0441\u0442\u0432\u0443"
            ) to tx(
                "android.gift.body",
                "\u041f\u043e\u0434\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u0435 \u0432\u044b\u043a\u043b\u044e\u0447\u0435\u043d\u043e. \u041f\u043e\u0434\u0430\u0440\u043e\u043a \u0440\u0430\u0431\u043e\u0442\u0430\u0435\u0442 \u043d\u0430 \u0443\u0441\u0442\u0440\u043e\u0439\u0441\u0442\u0432\u0435, \u0433\u0434\u0435 \u0435\u0433\u043e \u0430\u043a\u0442\u0438\u0432\u0438\u0440\u043e\u0432\u0430\u043b\u0438."
            )
            "subscription_closed" -> tx(
                "android.sub_closed.title",
                "\u041f\u043e\u0434\u043f\u0438\u0441\u043a\u0430 \u0437\u0430\u043a\u0440\u044b\u0442\u0430"
            ) to tx(
                "android.sub_closed.body",
                "\u041f\u043e\u0434\u043f\u0438\u0441\u043a\u0430 \u0437\u0430\u043a\u0440\u044b\u0442\u0430. \u041c\u043e\u0436\u043d\u043e \u043e\u0444\u043e\u0440\u043c\u0438\u0442\u044c \u043d\u043e\u0432\u0443\u044e."
            )
            "subscription_paused" -> tx(
                "android.held.title",
                "\u0414\u043e\u0441\u0442\u0443\u043f \u043f\u0440\u0438\u043e\u0441\u0442\u0430\u043d\u043e\u0432\u043b\u0435\u043d"
            ) to tx(
                "android.sub_paused.body",
                "\u0414\u043e\u0441\u0442\u0443\u043f \u043f\u0440\u0438\u043e\u0441\u0442\u0430\u043d\u043e\u0432\u043b\u0435\u043d. \u041d\u0430\u043f\u0438\u0448\u0438\u0442\u0435 \u0432 \u043f\u043e\u0434\u0434\u0435\u0440\u0436\u043a\u0443."
            )
            "key_paused" -> tx(
                "android.paused.title",
                "\u041a\u043b\u044e\u0447 \u043f\u0440\u0438\u043e\u0441\u0442\u0430\u043d\u043e\u0432\u043b\u0435\u043d"
            ) to tx(
                "android.paused.body",
                "\u041f\u043e\u0434\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u0435 \u0432\u044b\u043a\u043b\u044e\u0447\u0435\u043d\u043e. \u041d\u0430\u043f\u0438\u0448\u0438\u0442\u0435 \u0432 \u043f\u043e\u0434\u0434\u0435\u0440\u0436\u043a\u0443."
            )
            "key_gone" -> tx(
                "android.key_gone.title",
                "\u041a\u043b\u044e\u0447 \u0431\u043e\u043b\u044c\u0448\u0435 \u043d\u0435 \u0434\u0435\u0439\u0441\u0442\u0432\u0443\u0435\u0442"
            ) to tx(
                "android.key_gone.body",
                "\u041f\u043e\u0434\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u0435 \u0432\u044b\u043a\u043b\u044e\u0447\u0435\u043d\u043e. \u041e\u0442\u043a\u0440\u043e\u0439\u0442\u0435 \u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u0435, \u0447\u0442\u043e\u0431\u044b \u043f\u043e\u0434\u043a\u043b\u044e\u0447\u0438\u0442\u044c\u0441\u044f \u0441\u043d\u043e\u0432\u0430."
            )
            "subscription_held" -> tx(
                "android.held.title",
                "\u0414\u043e\u0441\u0442\u0443\u043f \u043f\u0440\u0438\u043e\u0441\u0442\u0430\u043d\u043e\u0432\u043b\u0435\u043d"
            ) to tx(
                "android.held.body",
                "\u041f\u043e\u0434\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u0435 \u0432\u044b\u043a\u043b\u044e\u0447\u0435\u043d\u043e: \u0434\u043e\u0441\u0442\u0443\u043f \u043f\u0440\u0438\u043e\u0441\u0442\u0430\u043d\u043e\u0432\u043b\u0435\u043d \u0437\u0430 \u043d\u0430\u0440\u0443\u0448\u0435\u043d\u0438\u0435 \u0443\u0441\u043b\u043e\u0432\u0438\u0439. \u041f\u043e\u0434\u0440\u043e\u0431\u043d\u043e\u0441\u0442\u0438 \u0432 \u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u0438."
            )
            else -> tx(
                "android.inactive.title",
                "\u041f\u043e\u0434\u043f\u0438\u0441\u043a\u0430 \u0437\u0430\u043a\u043e\u043d\u0447\u0438\u043b\u0430\u0441\u044c"
            ) to tx(
                "android.inactive.body",
                "\u041f\u043e\u0434\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u0435 \u0432\u044b\u043a\u043b\u044e\u0447\u0435\u043d\u043e. \u041f\u043e\u0434\u0440\u043e\u0431\u043d\u043e\u0441\u0442\u0438 \u0432 \u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u0438."
            )
        }
        // A failing notification does not keep the tunnel from being torn down.
        runCatching { Push.show(appContext, title, body) }
        tearDown()
    }

    /**
     * Unlike the other stops this keeps userWantsOn, but cancels the retry, watchdog and alarm, so
     * nothing retries in the background until the app connects again.
     */
    private fun goInterrupted(gen: Int, reason: String?) {
        val mine = synchronized(wantLock) {
            if (gen != generation || !userWantsOn) false
            else {
                retryJob?.cancel(false); retryJob = null
                watchdog?.cancel(false); watchdog = null
                nextAttemptAt = 0L
                holdUntil = 0L
                prefs.edit().remove("retry_at").apply()
                cancelRetryAlarm()
                interrupted = true
                true
            }
        }
        if (!mine) return
        dlog("the engine's service could not start from the background ($reason): waiting for the app")
        setState("error")
        // Uses the same pref key as INTERRUPTED_NOTICED, which clearInterruptedLocked removes on
        // the next success or stop.
        if (!prefs.getBoolean("interrupted_noticed", false)) {
            // Notify only once until the flag is cleared.
            prefs.edit().putBoolean("interrupted_noticed", true).apply()
            runCatching {
                Push.show(
                    appContext,
                    tx(
                        "android.interrupted.title",
                        "\u041f\u043e\u0434\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u0435 \u043f\u0440\u0435\u0440\u0432\u0430\u043d\u043e"
                    ),
                    tx(
                        "android.interrupted.body",
                        "\u041e\u0442\u043a\u0440\u043e\u0439\u0442\u0435 \u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u0435, \u0447\u0442\u043e\u0431\u044b \u0432\u043e\u0441\u0441\u0442\u0430\u043d\u043e\u0432\u0438\u0442\u044c."
                    ),
                    INTERRUPTED_NOTE_ID
                )
            }
        }
    }

    /**
     * Stores the installed version code as "update_blocked", so updateBlocked() stays true, and
     * resumeAfterProcessStart stays idle, until a different version is installed.
     * stopWantingLocked(true) keeps the saved wish for that later start.
     */
    private fun goUpdateRequired(gen: Int, reason: String?) {
        dlog("the core wants a newer app ($reason): stop")
        val mine = synchronized(wantLock) {
            if (gen != generation) false
            else {
                prefs.edit()
                    .putString("last_refusal", "update_required")
                    .putString("last_refusal_key", reportKeyId())
                    .putLong("update_blocked", Updates.installedCode(appContext))
                    .apply()
                stopWantingLocked(true)
                backoffMs = timing.retryMinSec * 1000L
                true
            }
        }
        if (!mine) return
        connectedAt = 0L
        main.post { sink?.success("update_required") }
        runCatching {
            Push.show(
                appContext,
                tx(
                    "android.update_required.title",
                    "\u041d\u0443\u0436\u043d\u043e \u043e\u0431\u043d\u043e\u0432\u0438\u0442\u044c \u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u0435"
                ),
                tx(
                    "android.update_required.body",
                    "\u041f\u043e\u0434\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u0435 \u0432\u044b\u043a\u043b\u044e\u0447\u0435\u043d\u043e: \u044d\u0442\u0430 \u0432\u0435\u0440\u0441\u0438\u044f \u0443\u0441\u0442\u0430\u0440\u0435\u043b\u0430. \u041e\u0431\u043d\u043e\u0432\u0438\u0442\u0435 \u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u0435, \u0447\u0442\u043e\u0431\u044b \u043f\u043e\u0434\u043a\u043b\u044e\u0447\u0438\u0442\u044c\u0441\u044f."
                )
            )
        }
        tearDown()
    }

    /**
     * True only when interface.awg is a non-empty object; a null or unreadable string gives false.
     */
    private fun isAwgBundle(cfg: String?): Boolean = try {
        JSONObject(cfg).getJSONObject("interface").optJSONObject("awg")?.length()?.let { it > 0 } ?: false
    } catch (_: Exception) {
        false
    }

    /**
     * Any JSON object with an "endpoints" key counts; null or malformed input gives false.
     */
    private fun isBundle(cfg: String?): Boolean = try {
        JSONObject(cfg).has("endpoints")
    } catch (_: Exception) {
        false
    }

    /**
     * S4 inside 1..4095 gives S4 + 32, for example 16 gives 48; a missing, zero or larger value
     * gives 64.
     */
    private fun keepaliveMaxOf(conf: JSONObject): Int {
        val raw = runCatching {
            conf.getJSONObject("interface").optJSONObject("awg")?.optInt("S4", 0)
        }.getOrNull() ?: 0
        return if (raw in 1..4095) raw + 32 else 64
    }

    // Background part of keyReissued: reconnects when this tunnel's key or address changed, or when the core
    // refuses the fresh bundle.
    private fun keyReissuedWork(keyId: String?, gen: Int) {
        fun itf(raw: String?): JSONObject? = try {
            JSONObject(raw ?: "").getJSONObject("interface")
        } catch (_: Exception) {
            null
        }

        // A refusal thrown while fetching makes a full reconnect, so the pass meets the same
        // refusal and stops the tunnel through afterPass.
        val fresh = try {
            nativeBundle(keyId)
        } catch (e: Exception) {
            dlog("push: key reissued -- the core refused the bundle (${e.message}): reconnecting")
            if (gen == generation && userWantsOn) {
                reconnectInBackground("the key was reissued", gen)
            }
            return
        }
        if (fresh == null) {
            dlog("push: key reissued -- no fresh bundle, left to the watchdog")
            return
        }
        val old = itf(prefs.getString("bundle", null))
        val new = itf(fresh)
        // Reconnects only when the private key or the address of the interface differs from the
        // saved bundle's.
        if (!KeyReissue.changed(
                old?.optString("private_key"),
                old?.optString("address"),
                new?.optString("private_key"),
                new?.optString("address")
            )
        ) {
            dlog("push: key reissued -- this tunnel's key is unchanged")
            return
        }
        if (gen == generation && userWantsOn) {
            reconnectInBackground("the key was reissued", gen)
        }
    }

    /**
     * Cancels both probe tasks and forgets the link, so linkSchedule and linkJson do nothing until
     * linkUp runs again.
     */
    private fun linkDown() {
        synchronized(linkLock) { linkFirst?.cancel(false); linkFirst = null; linkEvery?.cancel(false); linkEvery = null; link = null }
    }

    /**
     * Probe results appear only once probedAt is set; the time is written in UTC in ISO form.
     */
    private fun linkJson(): JSONObject? =
        synchronized(linkLock) {
            val l = link ?: return@synchronized null
            JSONObject()
                .put("mtu", l.mtu).put("mtu_reason", l.reason).put("net", l.netKind)
                .apply {
                    if (l.probedAt > 0) {
                        l.lossPct?.let { put("loss_pct", it.toDouble()) }
                        l.rttMs?.let { put("rtt_ms", it.toLong()) }
                        val fmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
                        put("probed_at", fmt.format(Date(l.probedAt)))
                    }
                }
        }

    /**
     * A probe runs only on a settled, wanted, live tunnel with nothing else in progress, the
     * device awake, the engine up and a handshake within staleSec.
     */
    private fun linkMayProbe(): Boolean {
        if (!userWantsOn || state != "on" || applying || checking || jobs.get() > 0 ||
            passes.get() > 0 || interrupted || System.currentTimeMillis() < holdUntil
        ) return false
        if (!DeviceAwake.INSTANCE.now(appContext)) return false
        val alive = runCatching { backend.getState(tunnel) == Tunnel.State.UP }.getOrDefault(false)
        if (!alive) return false
        val hs = runCatching { lastHandshake() }.getOrDefault(0L)
        // Values this small are seconds, not milliseconds.
        val hsMs = if (hs in 1 until 100_000_000_000L) hs * 1000 else hs
        return hsMs > 0 && System.currentTimeMillis() - hsMs <= timing.staleSec * 1000L
    }

    /**
     * Runs a scheduled probe; when linkProbeSafe reports it could not run, it tries again every 5
     * s. Starting from 5 attempts left this gives the first try plus up to 5 retries.
     */
    private fun linkOneShot(shot: Int, why: String?, attemptsLeft: Int) {
        if (!linkProbeSafe(why)) return
        if (attemptsLeft <= 0) return
        synchronized(linkLock) {
            if (link == null) return
            if (shot != linkShot) return          // a newer shot has been scheduled in the meantime
            dlog("link ($why): busy, again in 5 s ($attemptsLeft left)")
            linkSchedule(LINK_BUSY_RETRY_SEC, attemptsLeft - 1, why)
        }
    }

    /**
     * True only when the bundle names "awg" as its fallback protocol.
     */
    private fun offersAwg(bundle: String): Boolean = try {
        JSONObject(bundle).optString("fallback_protocol") == "awg"
    } catch (e: Exception) {
        false
    }

    /** Один проход подключения на worker-потоке; результат — пара (итог, подробность). */
    private fun pass(bundle: String, tryMs: Long, reportJson: String, timing: Timing, gen: Int): Pair<String, String?>? =
        worker.submit<Pair<String, String?>?> {
            // The default result stands if connectNow never calls back; a null status from the
            // callback means success and becomes a null result.
            if (gen != generation) return@submit Pair("stopped", null)
            var result: Pair<String, String?>? = Pair("error", "no result")
            applying = true
            try {
                connectNow(bundle, tryMs, reportJson, timing, gen, rememberedEndpoint(bundle)) { _, status, detail ->
                    result = if (status == null) null else Pair(status, detail)
                }
            } finally {
                applying = false
            }
            result
        }.get()

    /** Отсылает отметку состояния на адрес из отчёта, в потоке reporter. */
    private fun post(markState: String): Future<*>? {
        val gen = generation
        var inPress = false
        var sentPressAt = 0L
        val pressAge: Int
        val sentVia: String?
        val snapshot: JSONObject?
        synchronized(reportLock) {
            sentVia = via
            snapshot = report
            // The press rides along only while a report exists, SessionMark.pressMark accepts this
            // state for the generation, and the press is still fresh.
            val age = if (snapshot != null && SessionMark.pressMark(markState, gen, pressGen)) {
                freshPressAgeLocked()
            } else {
                null
            }
            if (age != null) {
                pressAge = age
                inPress = true
                sentPressAt = pressAt
            } else {
                pressAge = 0
            }
        }
        val rep = snapshot ?: return null
        val keyId = rep.optString("key_id")
        val body = JSONObject()
            .put(
                "install_id",
                rep.optString("install_id"),
            )
            .put("secret", rep.optString("secret"))
            .put("key_id", rep.optString("key_id"))
            .put("app_version", rep.optString("app_version"))
            .put("via", sentVia)
            .put("state", markState)
            .put("reasons", true)
            .put("caps", JSONArray().put("closed"))
        // The HTTP request runs later on reporter; the returned Future lets stopReporting wait for
        // the "off" mark.
        if (inPress) {
            body.put("press", true).put("press_age_s", pressAge)
        }
        // Link and MTU data go only with "on" and "alive".
        if (markState == "on" || markState == "alive") linkJson()?.let { body.put("link", it) }
        val payload = body.toString().toByteArray(Charsets.UTF_8)
        return reporter.submit {
            try {
                val url = URL(rep.getString("url"))
                // Marks go only to https URLs; anything else is logged and dropped.
                if (!url.protocol.equals("https", ignoreCase = true)) {
                    dlog("mark " + markState + ": not https, skipped")
                    return@submit
                }
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.connectTimeout = 5000
                conn.readTimeout = 5000
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json")
                conn.setRequestProperty("X-BN-App", "flutter")
                conn.setRequestProperty("Accept-Language", NativeTexts.INSTANCE.lang(appContext))
                conn.setRequestProperty("X-BN-Caps", "closed")
                conn.outputStream.use { it.write(payload) }
                val code = conn.responseCode
                dlog("mark " + markState + ": " + code + (if (inPress) " (press)" else ""))
                // Сброс свежести — ТОЛЬКО доехавший press. Более новое нажатие не трогаем.
                if (inPress && SessionMark.pressSettled(code)) synchronized(reportLock) {
                    if (pressGen == gen && pressAt == sentPressAt) {
                        pressGen = -1
                        pressAt = 0L
                    }
                }
                // Ответ 200 может велеть остановить сессию: stop + reason, по желанию hold.
                var stopReason: String? = null
                var stopHold: String? = null
                if (code == 200) {
                    try {
                        JSONObject(
                            conn.inputStream.bufferedReader().readText(),
                        ).also { ack ->
                            if (ack.optBoolean("stop")) {
                                stopReason = ack.optString("reason")
                                stopHold = ack.optString("hold")
                            }
                        }
                    } catch (e: Exception) {
                        stopHold = null
                    }
                }
                // A stop is honoured only for states SessionMark.actsOnStop allows. The generation
                // and key id passed on are those from when the mark was made, so sessionStopped
                // can ignore a stop meant for an older tunnel.
                conn.disconnect()
                stopReason?.let {
                    if (SessionMark.actsOnStop(markState)) sessionStopped(it, gen, keyId, stopHold)
                }
            } catch (e: Exception) {
                dlog("mark " + markState + " failed: " + e)
            }
        }
    }

    /**
     * Runs 60 s after reporting starts; when the press is still owed and fresh,
     * SessionMark.pressRetryMarks names the marks to send again.
     */
    private fun pressRetryTick(gen: Int) {
        if (state != "on" || gen != generation) return
        val retry: List<String>
        synchronized(reportLock) {
            pressRetry = null
            retry = SessionMark.pressRetryMarks(gen, pressGen, freshPressAgeLocked())
        }
        if (retry.isNotEmpty()) {
            dlog("mark: the press \"on\" is not settled yet, sent once more")
        }
        for (kind in retry) post(kind)
    }

    /**
     * После смены сети: если через туннель с тех пор ничего не прошло и проба
     * не ответила — запускается проверка.
     */
    private fun quickCheckAfterNetworkChange(why: String, changedAt: Long, rxAtChange: Long) {
        // Handshake time and received bytes are compared with the values taken when the network
        // changed.
        if (state != "on") return
        val handshake = try {
            lastHandshake()
        } catch (e: Exception) {
            0L
        }
        // секунды → миллисекунды
        val handshakeMs = if (handshake in 1L..99999999999L) handshake * 1000 else handshake
        val rx = try {
            backend.getStatistics(tunnel).totalRx()
        } catch (e: Exception) {
            0L
        }
        // Only when no handshake and no bytes came since the change is a probe tried, before
        // anything harsher.
        if (handshakeMs < changedAt && rx <= rxAtChange) {
            if (tunnelAnswersProbe(changedAt, rxAtChange)) {
                dlog("network changed (" + why + "): the tunnel answered a probe, left as it is")
                return
            }
            netTriggeredCheck("network changed (" + why + "), nothing through the tunnel since", NET_CHANGE_STALE_SEC)
        }
    }

    /** Туннель упал сразу после нашего же переключения — поднимаем снова, если ничего другого не идёт. */
    internal fun recheckAfterOwnDown() {
        val gen = generation
        if (!userWantsOn) return
        if (state != "on") return
        if (applying || jobs.get() > 0 || passes.get() > 0) return
        val backendUp = try {
            backend.getState(tunnel) == Tunnel.State.UP
        } catch (e: Exception) {
            false
        }
        if (backendUp) return
        dlog("the tunnel went down right after our own switch: bringing it back")
        reconnectInBackground("late down after a switch", gen)
    }

    /**
     * Переподключение: свежий бандл (или сохранённый); если ни один endpoint не ответил
     * и сервер предлагает AmneziaWG — переключает ключ и пробует ещё раз.
     */
    private fun reconnectNow(savedBundle: String, gen: Int): Pair<String, String?>? {
        // The try time and report come from the last saved connect, with 12 s as the default try
        // time.
        val tryMs = prefs.getLong("try_ms", 12000L)
        val rep = prefs.getString("report", "{}") ?: "{}"
        val timing = this.timing
        val keyId = try {
            JSONObject(rep).optString("key_id")
        } catch (e: Exception) {
            ""
        }
        // Checked before and after the network fetch, since a stop may arrive while it runs.
        if (gen != generation) return Pair("stopped", null)
        val fresh =
            if (keyId.isNotEmpty()) {
                freshBundle(keyId, gen)
            } else {
                null
            }
        if (gen != generation) return Pair("stopped", null)
        if (fresh == null) {
            dlog("reconnect: no fresh bundle, the saved one")
        } else if (!saveBundle(fresh, gen)) return Pair("stopped", null)
        val use = fresh ?: savedBundle
        val r = pass(use, tryMs, rep, timing, gen)
        return if (r == null) {
            // The key is switched to AmneziaWG only after a full pass with no answer, with auto
            // mode on, a known key and a bundle that offers it; the second pass uses the new
            // bundle.
            null
        } else if (r.first == "no_answer" && gen == generation && timing.autoAwg && keyId.isNotEmpty() &&
            offersAwg(use)
        ) {
            dlog("reconnect: no endpoint answered, switching the key to AmneziaWG")
            val switched = switchToAwg(keyId, timing, gen)
            if (switched == null) {
                if (gen != generation) Pair("stopped", null) else r
            } else if (!saveBundle(switched, gen)) {
                Pair("stopped", null)
            } else {
                pass(switched, tryMs, rep, timing, gen)
            }
        } else {
            r
        }
    }

    /** Причина отказа из ответа ядра (JSON с error/reason или просто текст). */
    private fun refusalOf(body: String?): String? {
        if (body != null && body.isNotEmpty()) {
            return try {
                val obj = JSONObject(body)
                CoreRefusal.of(obj.optString("error"), obj.optString("reason"))
            } catch (e: Exception) {
                CoreRefusal.of(body.trim(), null)
            }
        }
        return null
    }

    /** Запоминает, какой endpoint сработал в этой сети. */
    private fun rememberEndpoint(id: NetIdentity.Id, endpoint: JSONObject) {
        // Networks that NetIdentity marks as not rememberable keep no entry.
        if (!id.rememberable) return
        try {
            val mem = try {
                JSONObject(
                    prefs.getString("endpoint_memory", "{}") ?: "{}",
                )
            } catch (e: Exception) {
                JSONObject()
            }
            mem.put(
                id.key,
                JSONObject()
                    .put(
                        "sig",
                        endpointSig(endpoint),
                    )
                    .put("at", System.currentTimeMillis()),
            )
            // больше 32 сетей — удаляем самые старые записи
            val keys = mem.keys().asSequence().toList()
            if (keys.size > EP_MEMORY_MAX) {
                // The first keys.size - 32 entries in EndpointAtComparator's order are removed, so
                // 35 entries lose 3.
                keys.sortedWith(EndpointAtComparator(mem)).take(keys.size - EP_MEMORY_MAX).forEach {
                    mem.remove(
                        it,
                    )
                }
            }
            prefs.edit().putString("endpoint_memory", mem.toString()).apply()
        } catch (e: Exception) {
            dlog("endpoint memory: " + e)
        }
    }

    /** Индекс endpoint'а, запомненного для текущей сети, или 0. */
    private fun rememberedEndpoint(bundle: String): Int = try {
        val id = NetIdentity.of(appContext, underlyingNetwork())
        if (!id.rememberable) {
            0
        } else {
            val mem = JSONObject(
                prefs.getString("endpoint_memory", "{}") ?: "{}",
            ).optJSONObject(id.key)
            val remembered = mem?.optString("sig") ?: ""
            val endpoints = JSONObject(bundle).getJSONArray("endpoints")
            if (remembered.isEmpty()) {
                0
            } else {
                (0 until endpoints.length()).firstOrNull {
                    endpointSig(endpoints.getJSONObject(it)) == remembered
                } ?: 0
            }
        }
    } catch (e: Exception) {
        0
    }

    /** Текст конфига WireGuard/AmneziaWG для одного endpoint'а; mtuOverride заменяет MTU из бандла. */
    private fun render(
        obj: JSONObject,
        endpoint: String,
        mtuOverride: Int? = null,
    ): String {
        val iface = obj.getJSONObject("interface")
        val peer = obj.getJSONObject("peer")
        val b = StringBuilder()
        b.append("[Interface]\n")
            .append("PrivateKey = ")
            .append(
                iface.getString(
                    "private_key",
                ),
            ).append('\n')
            .append("Address = ").append(iface.getString("address")).append('\n')
            .append("MTU = ").append(mtuOverride ?: iface.getInt("mtu")).append('\n')
        val dns = iface.optJSONArray("dns")
        if (dns != null && dns.length() > 0) {
            b.append("DNS = ").append((0 until dns.length()).joinToString(", ") { dns.getString(it) }).append('\n')
        }
        // Раздельное туннелирование: only → IncludedApplications, except → ExcludedApplications.
        val splitMode = prefs.getString("split_mode", "off")
        val splitApps = (prefs.getStringSet("split_apps", emptySet()) ?: emptySet())
            .filter { it.isNotBlank() }.sorted()
        when (splitMode) {
            "only" -> if (splitApps.isNotEmpty()) b.append("IncludedApplications = ").append(splitApps.joinToString(", ")).append('\n')

            "except" -> if (splitApps.isNotEmpty()) b.append("ExcludedApplications = ").append(splitApps.joinToString(", ")).append('\n')
        }
        // параметры AmneziaWG, если бандл их прислал
        val awg = iface.optJSONObject("awg")
        if (awg != null) {
            val keys = awg.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                b.append(key).append(" = ").append(awg.get(key)).append('\n')
            }
        }
        b.append("\n[Peer]\nPublicKey = ").append(peer.getString("public_key")).append('\n')
        val psk = peer.optString("preshared_key")
        if (psk.isNotEmpty()) {
            b.append("PresharedKey = ").append(psk).append('\n')
        }
        val ips = peer.getJSONArray("allowed_ips")
        // через TCP-обёртку keepalive пересчитывается для relay
        b.append("AllowedIPs = ").append((0 until ips.length()).joinToString(", ") { ips.getString(it) })
            .append('\n')
            .append("Endpoint = ").append(endpoint).append('\n')
            .append("PersistentKeepalive = ").append(
                peer.optInt(
                    "keepalive",
                    25,
                ).let { if (shim?.endpoint == endpoint) TcpShim.relayKeepalive(it) else it },
            ).append('\n')
        return b.toString()
    }

    /** key_id из сохранённого отчёта или "". */
    private fun reportKeyId(): String = try {
        JSONObject(prefs.getString("report", "{}") ?: "{}")
            .optString(
                "key_id",
            )
    } catch (e: Exception) {
        ""
    }

    /**
     * The same request code and FLAG_UPDATE_CURRENT give the same PendingIntent every time, so
     * each alarmAt replaces the previous alarm and one cancel removes the retry and the keep-alive
     * alike.
     */
    private fun retryIntent(): PendingIntent =
            PendingIntent.getBroadcast(
                    appContext,
                    RETRY_REQUEST,
                    Intent(appContext, RetryReceiver::class.java),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )

    private fun retryNow(gen: Int) {
        // Skips if stopped, already on, or if another apply, job or pass is running. That work decides
        // the next step itself.
        if (gen != generation || !userWantsOn || state == "on" || applying || jobs.get() > 0 || passes.get() > 0) return
        // holdUntil is set by afterFailedConnect while AmneziaWG attempts may still be running.
        val waitMs = holdUntil - System.currentTimeMillis()
        if (waitMs > 0L) {
            // Still inside the hold: try again right after it ends.
            synchronized(wantLock) {
                if (gen != generation || !userWantsOn) return
                retryJob?.cancel(false)
                // 100 ms past the hold, so the retry lands after it has ended.
                retryJob = reporter.schedule(Runnable { retryNow(gen) }, waitMs + 100, TimeUnit.MILLISECONDS)
            }
            return
        }
        reconnectInBackground("retry after a failed attempt", gen)
    }

    /**
     * The wish counts for this boot when the boot counter matches, or, without a counter, when the
     * boot times differ by under ten minutes; a missing record gives false.
     */
    private fun sameBoot(): Boolean {
        if (!prefs.contains("want_booted_at")) return false
        val boots = bootCount()
        val savedBoot = prefs.getInt("want_boot", -1)
        if (boots >= 0 && savedBoot >= 0) return boots == savedBoot
        // Without a boot counter, compare boot times with ten minutes of slack.
        return abs(bootedAt() - prefs.getLong("want_booted_at", 0L)) < 600000L
    }

    /**
     * Writes the bundle only for the current generation; false tells the caller a stop came in
     * between.
     */
    private fun saveBundle(bundle: String, gen: Int): Boolean = synchronized(wantLock) {
        if (gen != generation) {
            false
        } else {
            prefs.edit().putString("bundle", bundle).apply()
            true
        }
    }

    /**
     * Restores the saved pace clamped to the timing's range; a saved 10 s with a 30 s minimum
     * becomes 30 s.
     */
    private fun savedPace(timing: Timing): Long =
            prefs.getLong("backoff_ms", timing.retryMinSec * 1000L)
                    .coerceIn(timing.retryMinSec * 1000L, timing.retryMaxSec * 1000L)

    /**
     * Caller must hold wantLock. The delay is the larger of the pace and the minimum, and then the
     * pace doubles: pace 60 s with minimum 81 s waits 81 s and leaves the pace at 120 s.
     */
    private fun scheduleRetryLocked(timing: Timing, gen: Int, reason: String, minDelayMs: Long = 0L) {
        if (gen != generation || !userWantsOn) return
        val delayMs = max(backoffMs, minDelayMs)
        backoffMs = min(backoffMs * 2, timing.retryMaxSec * 1000L)
        armRetryLocked(gen, System.currentTimeMillis() + delayMs, reason)
    }

    /**
     * Any pending attempt is replaced, so only the latest delay counts.
     */
    private fun scheduleUdpBack(delaySec: Long) {
        synchronized(udpBackLock) {
            udpBack?.cancel(false)
            udpBack = udpBackExec.schedule(Runnable { tryUdpBack() }, delaySec, TimeUnit.SECONDS)
        }
    }

    /**
     * SessionMark.current decides whether the stop matches the live generation and key. A stop
     * without a refusal is treated as a move to another device; one with a refusal stops the key.
     */
    private fun sessionStopped(reason: String, gen: Int, keyId: String?, detail: String? = null) {
        if (!SessionMark.current(gen, keyId, generation, currentReportKeyId())) {
            dlog("session: stop ($reason) for an older tunnel ($gen/$keyId): ignored")
            return
        }
        val refusal = CoreRefusal.ofSessionStop(reason, detail)
        if (refusal == null) {
            movedAway()
            return
        }
        goInactive(gen, "session: stop ($reason)", refusal)
    }

    /**
     * The field changes first, so later reads see the new state before Dart does.
     */
    internal fun setState(state: String) {
        this.state = state
        main.post { sink?.success(state) }
        TunnelNotice.follow(appContext, state)
    }

    /** Heartbeat every 5 minutes, and a retry check one minute after the start. */
    private fun startReporting() {
        synchronized(reportLock) {
            // Any earlier heartbeat is replaced and the counter reset, so a reconnect does not
            // leave two heartbeats running.
            alive?.cancel(false)
            marks = 0
            alive = reporter.scheduleWithFixedDelay(Runnable { markTick() }, MARK_EVERY_MIN, MARK_EVERY_MIN, TimeUnit.MINUTES)
            pressRetry?.cancel(false)
            val gen = generation
            // The generation is captured so the retry does nothing once the tunnel has been
            // restarted.
            pressRetry = reporter.schedule(Runnable { pressRetryTick(gen) }, 60000L, TimeUnit.MILLISECONDS)
        }
        post("on")
    }

    /**
     * Quiet checks every 30 s after a first one at 60 s, replacing any earlier watchdog.
     */
    private fun startWatchdog() {
        watchdog?.cancel(false)
        watchdog = reporter.scheduleWithFixedDelay(
                Runnable { checkTunnel("watchdog", quiet = true) }, 60L, 30L, TimeUnit.SECONDS)
    }

    /**
     * Cancels the link probes and heartbeat. If a heartbeat was running, an "off" mark goes out,
     * and waitForOff makes the caller wait up to 6 s for it before the engine goes down.
     */
    internal fun stopReporting(waitForOff: Boolean = false) {
        linkDown()
        val wasReporting = synchronized(reportLock) {
            val running = alive
            running?.cancel(false)
            alive = null
            pressRetry?.cancel(false)
            pressRetry = null
            running != null
        }
        if (wasReporting) {
            val sent = post("off")
            if (waitForOff && sent != null) {
                try {
                    sent.get(6L, TimeUnit.SECONDS)
                } catch (e: Exception) {
                    // best effort
                }
            }
        }
    }

    /**
     * Caller must hold wantLock. The new generation makes all work in flight back out;
     * keepWantPref leaves the saved "want" flag as it was.
     */
    internal fun stopWantingLocked(keepWantPref: Boolean = false) {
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

    /**
     * The engine is taken down only when nothing wants it any more; if a newer connect owns it, it
     * is left running.
     */
    private fun stopped(reason: String, reply: (String, String?, String?) -> Unit) {
        dlog("connect: stopped $reason")
        if (!userWantsOn) {
            try {
                backendSet(Tunnel.State.DOWN, null)
            } catch (e: Exception) {
                // best effort
            }
            closeShim("stopped")
        }
        reply("", "stopped", null)
    }

    /** Switches the key to AmneziaWG and returns its new bundle, or null. */
    private fun switchToAwg(keyId: String, timing: Timing, gen: Int): String? {
        // Dart gets settleSec + 60 s; for example settleSec 30 gives a 90 s limit.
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
            // After a Dart timeout the key may already have been switched, so its bundle is
            // checked before asking the core again.
            if (answer.timedOut) {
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
                // The loop checks the generation once a second until settleSec has passed, then
                // fetches the new bundle.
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
            val body = reply?.second?.take(200) ?: ""
            dlog("auto AmneziaWG: $status $body")
            // A 403 carrying a refusal stops the key through Inactive instead of falling back.
            if (reply != null && reply.first == 403) {
                val refusal = refusalOf(reply.second)
                if (refusal != null) throw Inactive("protocol: 403", refusal)
            }
        }
        return null
    }

    /**
     * Queued on worker, so it runs after any pass already in flight and its final "off" state
     * wins.
     */
    private fun tearDown() {
        worker.execute {
            stopReporting(true)
            try {
                backendSet(Tunnel.State.DOWN, null)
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
        // Runs only while the link still uses this relay and the tunnel is wanted and on.
        if (link == null || link.endpoint != shim.endpoint || !userWantsOn || state != "on") return
        if (applying || checking || jobs.get() > 0 || passes.get() > 0) {
            // A busy tunnel postpones the attempt by 300 s.
            scheduleUdpBack(UDP_BACK_BUSY_SEC)
            return
        }
        val netKey = NetIdentity.of(appContext, underlyingNetwork()).key
        val remainingMs = udpBackoff.remainingMs(netKey, System.currentTimeMillis())
        if (remainingMs > 0L) {
            // The remaining wait is rounded up to whole seconds, so 1500 ms becomes 2 s.
            scheduleUdpBack((remainingMs + 999) / 1000)
            return
        }
        val endpoint = try {
            JSONObject(link.bundle).getJSONArray("endpoints").getJSONObject(0)
        } catch (e: Exception) {
            null
        } ?: return
        val transport = endpoint.optString("transport")
        // Only endpoint 0 is tried, and only when it is UDP.
        if (transport.ifEmpty { "udp" } != "udp") return
        val udpAddress = endpoint.optString("host") + ":" + endpoint.optInt("port")
        val tryMs = prefs.getLong("try_ms", 12000L)
        // Whoever flips this first owns the attempt: the probe if it starts in time,
        // otherwise the timeout below, which then drops it.
        val started = AtomicBoolean(false)
        // The switch runs on worker so it cannot overlap a connect pass; it checks again for
        // stops, busy passes and a changed relay before touching the engine.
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
                    // UDP gets UDP_BACK_TRY_MS to complete a handshake.
                    backendSet(Tunnel.State.UP, Config.parse(BufferedReader(StringReader(render(bundle, udpAddress, link.mtu)))))
                    waitForHandshake(UDP_BACK_TRY_MS, gen)
                } catch (e: Exception) {
                    dlog("udp back: $udpAddress: $e")
                    false
                }
                if (shook) {
                    closeShim("back on udp")
                    "udp"
                } else if (gen != generation) {
                    "stopped"
                } else {
                    // No handshake over UDP: go back to the relay.
                    shim.forgetEngine()
                    try {
                        backendSet(Tunnel.State.UP, Config.parse(BufferedReader(StringReader(render(bundle, shim.endpoint, link.mtu)))))
                        if (waitForHandshake(tryMs, gen)) "tcp" else "lost"
                    } catch (e: Exception) {
                        dlog("udp back: the relay again: $e")
                        "lost"
                    }
                }
            } finally {
                swapping = false
                swapUntil = System.currentTimeMillis() + SWAP_GRACE_MS
                applying = false
            }
        })
        // The time the switch can take plus a margin: with 12000 ms try time, 12000 + 8000 + 15000
        // = 35000 ms.
        val waitMs = tryMs + UDP_BACK_TRY_MS + UDP_BACK_WAIT_MARGIN_MS
        val outcome: String? = try {
            probe.get(waitMs, TimeUnit.MILLISECONDS)
        } catch (e: TimeoutException) {
            // If the switch never started, claiming the flag keeps it from starting later; if it
            // did start, its result is awaited once more.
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
                // Staying on the relay grows the per-network delay before the next attempt.
                val nextTrySec = udpBackoff.failed(netKey, System.currentTimeMillis())
                dlog("udp back: no handshake over UDP in 8 s, staying on the relay (next try in ${nextTrySec / 60} min)")
                scheduleUdpBack(nextTrySec)
            }
            "udp" -> {
                dlog("udp back: endpoint 0 ($udpAddress) answered over UDP -- the relay is closed")
                udpBackoff.succeeded()
                // The link is updated only if nothing else changed it during the switch.
                synchronized(linkLock) {
                    if (this.link?.endpoint == link.endpoint) {
                        this.link = link.copy(endpoint = udpAddress)
                    }
                }
                val label = viaLabel(endpoint)
                synchronized(reportLock) {
                    via = label
                }
                rememberEndpoint(NetIdentity.of(appContext, underlyingNetwork()), endpoint)
                // A late engine drop after the switch is caught 2.5 s later, and the MTU is probed
                // again after 10 s.
                reporter.schedule(Runnable { recheckAfterOwnDown() }, 2500L, TimeUnit.MILLISECONDS)
                linkSchedule(10L)
            }
            "busy" -> scheduleUdpBack(UDP_BACK_BUSY_SEC)
            "lost" -> if (gen == generation && userWantsOn) {
                reconnectInBackground("no handshake after the udp probe", gen)
            }
            else -> {}
        }
    }

    // Split tunneling settings: the mode and the set of package names.
    fun setSplitApps(packages: Set<String>) {
        prefs.edit().putStringSet("split_apps", packages).apply()
    }
    /**
     * Takes effect at the next render, that is the next connect or engine config change.
     */
    fun setSplitMode(mode: String) {
        prefs.edit().putString("split_mode", mode).apply()
    }

    // Tunnel statistics: bytes received and sent, the connection time, the relay and the retry time.
    fun stats(): Map<String, Any?> {
        // Unreadable statistics report zero bytes.
        val s = try { backend.getStatistics(tunnel) } catch (_: Exception) { null }
        val rx = s?.totalRx() ?: 0L
        val tx = s?.totalTx() ?: 0L
        val since = connectedAt
        // The relay is reported only while the tunnel is on.
        val up = state == "on"
        val via = if (up) synchronized(reportLock) { via } else ""
        return mapOf("rx" to rx, "tx" to tx, "since" to since, "via" to via, "retry_at" to retryAt)
    }

    /**
     * Handles a takeover notice. It is ignored unless it is scoped to the key this tunnel
     * uses; otherwise the tunnel is treated as moved away.
     */
    fun takeover(session: String?, hostname: String?, keyId: String?) {
        val ownKeyId = reportKeyId()
        if (!SessionMark.takeoverApplies(keyId, ownKeyId)) {
            dlog("push: takeover for another key (" + keyId + ", the tunnel's is " + ownKeyId + "): ignored")
            return
        }
        movedAway(session, hostname)
    }

    /**
     * The key id the tunnel uses, as [reportKeyId] reads it; public for other files.
     */
    fun tunnelKeyId(): String = reportKeyId()

    /**
     * True when updates are blocked for the installed version code.
     */
    fun updateBlocked(): Boolean {
        // -1 means no block was ever recorded.
        val blockedCode = prefs.getLong("update_blocked", -1L)
        return blockedCode >= 0 && blockedCode == Updates.installedCode(appContext)
    }

    // The stored wish; without one, a stored bundle counts as wanted.
    fun wantedOn(): Boolean = prefs.getBoolean("want", prefs.contains("bundle"))

    /**
     * True while the wish is set, or while a retry timer is still pending after the wish was
     * dropped.
     */
    fun wantedOrRetrying(): Boolean {
        if (userWantsOn) return true
        val job = retryJob
        return job != null && !job.isDone
    }


    /**
     * endpoint is what the engine talks to, which is the relay's local endpoint on TCP. bundleMtu
     * is the bundle's value and mtu the one applied, with reason explaining it. The last four
     * fields hold the latest probe, and probedAt 0 means none has run.
     */
    data class LinkState(
        val bundle: String, val endpoint: String, val bundleMtu: Int, val mtu: Int, val reason: String,
        val netKind: String, val netKey: String, val lossPct: Double? = null, val rttMs: Long? = null,
        val probedAt: Long = 0L,
    )

    /**
     * sane() clamps the values; retryMaxSec is raised to at least the clamped minimum, so
     * Timing(retryMinSec = 5, retryMaxSec = 8) becomes 10 and 10.
     */
    data class Timing(
        val staleSec: Int = 180, val retryMinSec: Int = 30, val retryMaxSec: Int = 300,
        val settleSec: Int = 30, val autoAwg: Boolean = true,
    ) {
        // Clamps each value into its allowed range.
        fun sane() = Timing(
            staleSec.coerceIn(60, 3600),
            retryMinSec.coerceIn(10, 3600),
            retryMaxSec.coerceIn(retryMinSec.coerceIn(10, 3600), 7200),
            settleSec.coerceIn(0, 300), autoAwg,
        )
        /**
         * The keys match fromJson, so a saved timing reads back the same.
         */
        fun toJson(): String = JSONObject()
            .put("stale", staleSec).put("retry_min", retryMinSec).put("retry_max", retryMaxSec)
            .put("settle", settleSec).put("auto_awg", autoAwg).toString()

        companion object {
            // Null or malformed input gives null; missing keys take the defaults, and the result
            // is clamped.
            fun fromJson(s: String?): Timing? = try {
                if (s == null) null else JSONObject(s).run {
                    Timing(optInt("stale", 180), optInt("retry_min", 30), optInt("retry_max", 300),
                        optInt("settle", 30), optBoolean("auto_awg", true)).sane()
                }
            } catch (_: Exception) { null }
        }
    }


    /** Saved retry moment for stats(), 0 when none is due. */
    private val retryAt: Long get() = prefs.getLong("retry_at", 0L)

    /** Dart's autoconnect setting (shared_preferences keeps it under "flutter."). */
    val autoconnect: Boolean get() = flutterPrefs.getBoolean("flutter.autoconnect", false)

    /** MTU memory per network, kept in prefs "mtu_memory". */
    private val mtuMemory: NetMemory by lazy { NetMemory.parse(prefs.getString(MTU_MEMORY, null)) }

    /** MainActivity hands over its channels: [dart] for askDart, the event channel for the state. */
    fun attach(channel: MethodChannel?, events: EventChannel) {
        dart = channel
        events.setStreamHandler(stateStream)
    }

    /** A connect from Dart: a new generation that wants the tunnel, tried on the worker. */
    fun connect(bundle: String, tryMs: Long, reportJson: String, timing: Timing, reply: (String, String, String?) -> Any?) {
        // A new generation makes older passes back out; the move-away flag and the last off time
        // are cleared, so resume and always-on act again.
        val gen = synchronized(wantLock) {
            generation++
            userWantsOn = true
            this.timing = timing
            backoffMs = timing.retryMinSec * 1000L
            retryJob?.cancel(false)
            retryJob = null
            wanted(prefs.edit()).remove(MOVED_AWAY).remove(OFF_AT).apply()
            generation
        }
        // The user's press is owed to the core with the first "on" mark of this generation.
        synchronized(reportLock) {
            pressGen = gen
            pressAt = System.currentTimeMillis()
        }
        val done = ThreeArgDispatcher(1, AtomicBoolean(), reply)
        worker.execute {
            applying = true
            try {
                connectNow(bundle, tryMs, reportJson, timing, gen, rememberedEndpoint(bundle)) { via, status, detail ->
                    when (status) {
                        null, STOPPED -> {}
                        DENIED, NO_START -> afterPass(status, detail ?: "", gen)
                        else -> afterFailedConnect(bundle, tryMs, reportJson, timing, gen, status)
                    }
                    done(via, status ?: "", detail)
                }
            } finally {
                applying = false
            }
        }
    }

    /** Turns the tunnel off: the wish is dropped, the off mark sent, the engine and relay closed. */
    fun disconnect(user: Boolean) {
        // A user's off time feeds the 2-minute always-on window in onAlwaysOn.
        dlog("disconnect (" + (if (user) "user" else "app") + ")")
        synchronized(wantLock) {
            stopWantingLocked()
            if (user) prefs.edit().putLong(OFF_AT, System.currentTimeMillis()).apply()
        }
        connectedAt = 0L
        tearDown()
    }

    /** The system started the VPN (always-on): the saved bundle is brought up. */
    fun onAlwaysOn() {
        // Does nothing while connecting or on, without a saved bundle, or within 2 minutes of the
        // user switching off. It does not start a new generation, so work already in flight keeps
        // its claim.
        val now = System.currentTimeMillis()
        EngineService.expected = true
        if (state == "on" || state == "connecting") return
        if (prefs.getString("bundle", null) == null) {
            dlog("always-on: no saved bundle")
            return
        }
        // Right after the user turned it off the system restarts the VPN by itself: not a wish.
        if (now - prefs.getLong(OFF_AT, 0L) < ALWAYS_ON_AFTER_OFF_MS) {
            dlog("always-on: the user turned it off just now, left off")
            return
        }
        // The system's always-on setting is the user's wish.
        val gen = synchronized(wantLock) {
            userWantsOn = true
            wanted(prefs.edit()).apply()
            generation
        }
        reconnectInBackground("always-on", gen)
    }

    /** After the process (re)starts: the tunnel wanted in this boot is brought back. */
    fun resumeAfterProcessStart() {
        // Resumes only a saved wish that is not blocked by an update, a move to another device or
        // lost consent, and only within the same boot unless autoconnect is set. The saved pace is
        // restored so the retry rhythm continues.
        if (!wantedOn() || updateBlocked() || movedAwayHere() || consentLost()) return
        if (!sameBoot() && !autoconnect) return
        timing = Timing.fromJson(prefs.getString("timing", null)) ?: timing
        backoffMs = savedPace(timing)
        reconnectInBackground("process start", force = true)
    }

    /** Reconnects the wanted tunnel off the main thread; [force] revives the saved wish. */
    fun reconnectInBackground(why: String, force: Boolean, onDone: (() -> Unit)? = null) {
        val gen = synchronized(wantLock) {
            // With force, a saved wish revives userWantsOn even when this process has not yet set
            // it.
            if (force && !userWantsOn && wantedOn()) {
                userWantsOn = true
                wanted(prefs.edit()).apply()
            }
            generation
        }
        reconnectInBackground(why, gen, onDone)
    }

    internal fun reconnectInBackground(why: String, gen: Int, onDone: (() -> Unit)? = null) {
        // The counter goes up before queueing, so checks made meanwhile already see the pass, and
        // comes down in finally even after errors; onDone runs in every case.
        passes.incrementAndGet()
        fetcher.execute {
            try {
                val saved = prefs.getString("bundle", null)
                if (gen != generation || !userWantsOn || saved == null) return@execute
                dlog("reconnect: $why")
                timing = Timing.fromJson(prefs.getString("timing", null)) ?: timing
                val r = try {
                    reconnectNow(saved, gen)
                } catch (e: Inactive) {
                    afterPass(INACTIVE, e.message ?: "", gen, e.refusal)
                    return@execute
                } catch (e: UpdateRequired) {
                    Pair(UPDATE_REQUIRED, e.message)
                }
                lastNetPassAt = System.currentTimeMillis()
                afterPass(r?.first, r?.second ?: "", gen)
            } catch (e: Exception) {
                dlog("reconnect: $e")
            } finally {
                passes.decrementAndGet()
                onDone?.invoke()
            }
        }
    }

    /** The retry alarm (RetryReceiver): retry now, check a live tunnel, or resume after a restart. */
    internal fun alarm() {
        // With no wish in memory it tries a resume; while on, it re-arms the keep-alive and checks
        // the tunnel; otherwise it retries.
        when {
            !userWantsOn -> resumeAfterProcessStart()
            state == "on" -> {
                keepArmedAt = 0L
                armKeepAlarm(true)
                reporter.execute { checkTunnel("alarm", quiet = true) }
            }
            else -> retryNow(generation)
        }
    }

    /** True once the session moved to another device, until the user connects here again. */
    fun movedAwayHere(): Boolean = prefs.getBoolean(MOVED_AWAY, false)

    /** The session went to another device: the tunnel stops and the user is told. */
    fun movedAway(title: String? = null, body: String? = null) {
        dlog("the session moved to another device: stop")
        synchronized(wantLock) {
            stopWantingLocked()
            prefs.edit().putBoolean(MOVED_AWAY, true).apply()
        }
        connectedAt = 0L
        main.post { sink?.success(MOVED) }
        runCatching {
            Push.show(appContext, title ?: tx("android.moved.title", "\u041f\u043e\u0434\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u0435 \u043f\u0435\u0440\u0435\u043d\u0435\u0441\u0435\u043d\u043e"), body ?: "")
        }
        tearDown()
    }

    /** A push says the key was reissued: checked in the background against the running one. */
    fun keyReissued(keyId: String?) {
        // The generation is taken now, so the background check does nothing after a stop or
        // reconnect.
        val gen = generation
        if (!KeyReissue.worthChecking(userWantsOn, state, reportKeyId(), keyId)) {
            dlog("push: key reissued -- not for this tunnel")
            return
        }
        fetcher.execute { keyReissuedWork(if (keyId.isNullOrEmpty()) reportKeyId() else keyId, gen) }
    }

    /**
     * The field is cleared before closing, so other threads stop using the relay before it goes
     * away.
     */
    internal fun closeShim(why: String) {
        val s = shim ?: return
        shim = null
        dlog("tcp shim closed ($why)")
        s.close()
    }

    /** Calls Dart on the main thread and waits for its answer at most [timeoutMs]. */
    private fun askDart(method: String, args: Map<String, Any?>, timeoutMs: Long, gen: Int): DartAnswer {
        val channel = dart ?: return DartAnswer(false, null)
        val out = AtomicReference(DartAnswer(false, null))
        val latch = CountDownLatch(1)
        main.post {
            try {
                channel.invokeMethod(method, args, DartCallback(out, latch, method))
            } catch (e: Exception) {
                dlog("dart $method: $e")
                latch.countDown()
            }
        }
        if (!latch.await(timeoutMs, TimeUnit.MILLISECONDS)) {
            dlog("dart $method: no answer in ${timeoutMs / 1000} s")
            return DartAnswer(false, null, timedOut = true)
        }
        return if (gen == generation) out.get() else DartAnswer(false, null)
    }

    /** A fresh bundle from the core; a refusal throws [Inactive] or [UpdateRequired]. */
    private fun nativeBundle(keyId: String?): String? {
        if (keyId.isNullOrEmpty()) return null
        val reply = nativeCall("GET", "/api/cabinet/keys/${enc(keyId)}/bundle/") ?: return null
        if (reply.first in 200..299) return reply.second.takeIf { isBundle(it) }
        val error = try { JSONObject(reply.second).optString("error") } catch (_: Exception) { "" }
        if (error == UPDATE_REQUIRED) throw UpdateRequired("bundle: ${reply.first}")
        val refusal = refusalOf(reply.second) ?: return null
        throw Inactive("bundle: ${reply.first}", refusal)
    }

    /** One call to the core API, over the api bases in turn; the first core answer is returned. */
    private fun nativeCall(method: String, path: String, body: String? = null): Pair<Int, String>? {
        for (base in apiBases()) {
            try {
                val conn = URL(base + path).openConnection() as HttpURLConnection
                conn.requestMethod = method
                conn.connectTimeout = 10000
                conn.readTimeout = 10000
                conn.setRequestProperty(CoreRefusal.CAPS_HEADER, CoreRefusal.CAPS)
                conn.setRequestProperty("Accept-Language", NativeTexts.INSTANCE.lang(appContext))
                if (body != null) {
                    conn.doOutput = true
                    conn.setRequestProperty("Content-Type", "application/json")
                    conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
                }
                val code = conn.responseCode
                // Bodies of 4xx and 5xx answers come from the error stream.
                val text = (if (code < 400) conn.inputStream else conn.errorStream)
                    ?.bufferedReader()?.use { it.readText() } ?: ""
                conn.disconnect()
                if (CoreRefusal.renewsPass(code, text)) return Pair(code, text)
                dlog("api $method $path at $base: $code")
            } catch (e: Exception) {
                dlog("api $method $path at $base: $e")
            }
        }
        return null
    }

    /**
     * upSince is set before the call so waitForHandshake measures from the new config. The grace
     * window is set in finally, so a failed change opens it too.
     */
    internal fun backendSet(state: Tunnel.State, config: Config?) {
        if (state == Tunnel.State.UP) upSince = System.currentTimeMillis()
        inBackend = true
        try {
            backend.setState(tunnel, state, config)
        } finally {
            inBackend = false
            ownChangeUntil = System.currentTimeMillis() + OWN_CHANGE_GRACE_MS
        }
    }

    /** The engine's latest handshake time, 0 when there is none or it cannot be read. */
    private fun lastHandshake(): Long = runCatching { backend.getStatistics(tunnel).latestHandshakeEpochMillis() }.getOrDefault(0L)

    /** Waits for a handshake since the engine was last told to come up, giving up on a new generation. */
    private fun waitForHandshake(timeoutMs: Long, gen: Int): Boolean {
        val start = System.currentTimeMillis()
        val since = upSince
        while (System.currentTimeMillis() - start < timeoutMs) {
            if (gen != generation) return false
            if (lastHandshake() >= since) return true
            Thread.sleep(100L)
        }
        return false
    }

    /** The network under the tunnel: internet, not a VPN, validated ones first. */
    internal fun underlyingNetwork(): Network? = try {
        val cm = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        cm.allNetworks.mapNotNull { n ->
            cm.getNetworkCapabilities(n)?.takeIf {
                it.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                    it.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
            }?.let { app.util.Pair(n, it) }
        }.sortedWith(NetworkCapabilityComparator()).firstOrNull()?.first
    } catch (e: Exception) {
        null
    }

    private fun protect(socket: Socket): Boolean = EngineService.protect(socket)

    /**
     * For example a TCP endpoint on port 443 gives "tcp host:443".
     */
    private fun viaLabel(ep: JSONObject): String {
        val address = ep.optString("host") + ":" + ep.optInt("port")
        return if (ep.optString("transport") == "tcp") "tcp $address" else address
    }

    /**
     * Replaces the link and the periodic probe, then schedules the first probe with the usual busy
     * retries.
     */
    private fun linkUp(state: LinkState) {
        synchronized(linkLock) {
            link = state
            linkEvery?.cancel(false)
            linkEvery = linkExec.scheduleWithFixedDelay(
                Runnable { linkProbeSafe("every ${LinkMtu.PROBE_EVERY_MIN} min") },
                LinkMtu.PROBE_EVERY_MIN, LinkMtu.PROBE_EVERY_MIN, TimeUnit.MINUTES)
        }
        linkSchedule(LinkMtu.FIRST_PROBE_SEC, LINK_BUSY_RETRIES, "first")
    }

    /** The MTU to start with on this network: a remembered smaller one, else the bundle's. */
    private fun linkStartMtu(baseMtu: Int, net: NetIdentity.Id): kotlin.Pair<Int, String> =
        synchronized(linkLock) { LinkMtu.startMtu(baseMtu, mtuMemory.get(net.key), System.currentTimeMillis()) }

    /**
     * Does nothing without a link; replaces any pending one-shot and gives the new one a fresh
     * shot number.
     */
    private fun linkSchedule(delaySec: Long, attemptsLeft: Int = LINK_BUSY_RETRIES, why: String? = "after a switch") {
        synchronized(linkLock) {
            if (link == null) return
            linkFirst?.cancel(false)
            val shot = ++linkShot
            linkFirst = linkExec.schedule(Runnable { linkOneShot(shot, why, attemptsLeft) }, delaySec, TimeUnit.SECONDS)
        }
    }

    /** Runs one probe; true when it could not run now and should be tried again. */
    private fun linkProbeSafe(why: String?): Boolean = try {
        if (!linkMayProbe()) true else {
            linkProbe(why)
            false
        }
    } catch (e: Exception) {
        LinkProbeKt.dlogLink("link ($why): $e")
        false
    }

    /** Pings the tunnel's gateway at the ladder sizes, decides the MTU and re-applies it. */
    private fun linkProbe(why: String?) {
        val l = synchronized(linkLock) { link } ?: return
        val iface = JSONObject(l.bundle).getJSONObject("interface")
        val gw = IcmpPinger.INSTANCE.gateway(iface.optJSONArray("dns")?.optString(0))
        val net = tunnelNetwork()
        if (gw == null || net == null) {
            LinkProbeKt.dlogLink("link ($why): no gateway or tunnel network")
            return
        }
        LinkProbeKt.dlogLink("link ($why): probing from mtu ${l.mtu}")
        val up = EngineUpRef(this)
        val pinger = IcmpPinger.INSTANCE
        val samples = ArrayList<kotlin.Pair<Int, Int>>()
        for (size in LinkMtu.sizesFrom(l.mtu).reversed()) {
            val rtts = pinger.ping(net, gw, LinkMtu.payloadFor(size), LinkMtu.SIZE_PINGS, LinkMtu.LOSS_INTERVAL_MS, LinkMtu.PING_TIMEOUT_MS) ?: return
            if (!up()) return
            samples += size to rtts.size
        }
        val lossRtts = pinger.ping(net, gw, LinkMtu.LOSS_PAYLOAD, LinkMtu.LOSS_PINGS, LinkMtu.LOSS_INTERVAL_MS, LinkMtu.PING_TIMEOUT_MS) ?: return
        if (!up()) return
        val (lossPct, median) = LinkMtu.loss(LinkMtu.LOSS_PINGS, lossRtts)
        val confirmSeq = if (LinkMtu.needsConfirm(lossPct, samples.last().second)) {
            pinger.ping(net, gw, LinkMtu.payloadFor(l.mtu), LinkMtu.SIZE_PINGS, LinkMtu.LOSS_INTERVAL_MS, LinkMtu.PING_TIMEOUT_MS)?.size
        } else null
        val now = System.currentTimeMillis()
        val id = NetIdentity.of(appContext, underlyingNetwork())
        val memMtu = synchronized(linkLock) { mtuMemory.get(l.netKey)?.mtu ?: l.bundleMtu }
        val d = LinkMtu.decide(l.mtu, memMtu, lossPct, samples, confirmSeq)
        LinkProbeKt.dlogLink(LinkMtu.logLine(l.mtu, d, lossPct, median, l.netKind))
        synchronized(linkLock) {
            // The memory is written only for a measured result; LinkMtu.ceiling of the bundle MTU
            // bounds what record keeps.
            if (d.measured && mtuMemory.record(l.netKey, d.mtu, now, id.key == l.netKey && id.rememberable, LinkMtu.ceiling(l.bundleMtu))) {
                prefs.edit().putString(MTU_MEMORY, mtuMemory.serialize()).apply()
            }
            // If the endpoint changed during the probe, its result no longer describes this link.
            if (link?.endpoint != l.endpoint) return
            link = l.copy(mtu = d.mtu, reason = if (d.changed) LinkMtu.reasonAfterProbe(d.mtu, l.bundleMtu) else l.reason,
                lossPct = lossPct, rttMs = median, probedAt = now)
        }
        // A changed MTU is applied with applying set, so other checks stand back while the engine
        // reloads.
        if (d.changed) {
            applying = true
            try {
                backendSet(Tunnel.State.UP, Config.parse(BufferedReader(StringReader(render(JSONObject(l.bundle), l.endpoint, d.mtu)))))
            } finally {
                applying = false
            }
        }
    }

    /** The VPN network the engine's tunnel runs as. */
    private fun tunnelNetwork(): Network? = try {
        val cm = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        cm.allNetworks.firstOrNull { cm.getNetworkCapabilities(it)?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true }
    } catch (e: Exception) {
        null
    }

    /** Heartbeat: an "alive" mark while the tunnel is on. */
    private fun markTick() {
        if (state != "on") return
        post("alive")
    }

    /** Watchdog: a tunnel that is down or has had no handshake for staleSec is reconnected. */
    private fun checkTunnel(why: String, quiet: Boolean = false) {
        // Backs off while a connect, check or pass runs, while a hold or retry is pending, and
        // while interrupted.
        if (!userWantsOn || applying || checking || jobs.get() > 0 || passes.get() > 0) return
        if (System.currentTimeMillis() < maxOf(holdUntil, nextAttemptAt) || interrupted) return
        val gen = generation
        checking = true
        try {
            val hs = lastHandshake()
            val ageMs = System.currentTimeMillis() - hs
            val up = engineUp()
            // With staleSec 180, a handshake 200 s old, none at all, or a stopped engine all lead
            // to a reconnect.
            if (up && hs > 0 && ageMs <= timing.staleSec * 1000L) {
                if (!quiet) dlog("$why: the tunnel is alive")
                return
            }
            dlog("$why: " + (if (up) "no handshake for ${ageMs / 1000} s" else "the engine is down") + ": reconnecting")
        } finally {
            checking = false
        }
        // The reconnect starts after checking has been cleared, under the generation seen at the
        // start of the check.
        reconnectInBackground(why, gen)
    }

    /** After a network change: reconnect unless a handshake came within [staleSec]. */
    private fun netTriggeredCheck(why: String, staleSec: Int) {
        // Gives up if a pass ran in the last minute, or if the engine is up with a handshake
        // within staleSec (25 s after a network change).
        if (!userWantsOn || state != "on" || passes.get() > 0) return
        val now = System.currentTimeMillis()
        if (now - lastNetPassAt < NET_PASS_GAP_MS) {
            dlog("$why: a pass ran just now, left as it is")
            return
        }
        val hs = lastHandshake()
        if (engineUp() && hs > 0 && now - hs <= staleSec * 1000L) return
        dlog("$why: reconnecting")
        lastNetPassAt = now
        reconnectInBackground(why, generation)
    }

    /** A DNS query through the tunnel: true when it is answered or bytes came in since the change. */
    private fun tunnelAnswersProbe(changedAt: Long, rxAtChange: Long): Boolean {
        val dns = try {
            JSONObject(prefs.getString("bundle", null) ?: "{}").getJSONObject("interface").optJSONArray("dns")?.optString(0)
        } catch (e: Exception) {
            null
        }
        if (!dns.isNullOrEmpty()) {
            try {
                DatagramSocket().use { s ->
                    s.soTimeout = PROBE_TIMEOUT_MS
                    val q = dnsQuery(PROBE_NAME)
                    s.send(DatagramPacket(q, q.size, InetAddress.getByName(dns), 53))
                    s.receive(DatagramPacket(ByteArray(512), 512))
                    return true
                }
            } catch (e: Exception) {
                dlog("probe: $e")
            }
        }
        val rx = runCatching { backend.getStatistics(tunnel).totalRx() }.getOrDefault(0L)
        return rx > rxAtChange || lastHandshake() >= changedAt
    }

    /**
     * Records the time and received bytes, schedules the quick check after 3 s and the full check
     * after 30 s, and queues an MTU probe. While on the relay it also tries UDP after 15 s.
     */
    private fun networkChanged(why: String) {
        if (!userWantsOn || state != "on") return
        val changedAt = System.currentTimeMillis()
        val rx = runCatching { backend.getStatistics(tunnel).totalRx() }.getOrDefault(0L)
        synchronized(netLock) {
            netQuickCheck?.cancel(false)
            netQuickCheck = reporter.schedule(Runnable { quickCheckAfterNetworkChange(why, changedAt, rx) },
                PROBE_TIMEOUT_MS.toLong(), TimeUnit.MILLISECONDS)
            netCheck?.cancel(false)
            netCheck = reporter.schedule(Runnable { netTriggeredCheck("network changed ($why)", NET_CHANGE_STALE_SEC) },
                NET_CHANGE_CHECK_SEC.toLong(), TimeUnit.SECONDS)
        }
        linkSchedule(LinkMtu.NET_CHANGE_PROBE_SEC, LINK_BUSY_RETRIES, "network changed")
        if (shim != null) scheduleUdpBack(UDP_BACK_AFTER_NET_SEC)
    }

    /**
     * Caller must hold wantLock. The retry time and pace are persisted so a restart continues
     * them; a timer covers the running process and the alarm wakes it when idle.
     */
    private fun armRetryLocked(gen: Int, at: Long, reason: String) {
        nextAttemptAt = at
        prefs.edit().putLong("retry_at", at).putLong("backoff_ms", backoffMs).apply()
        retryJob?.cancel(false)
        retryJob = reporter.schedule(Runnable { retryNow(gen) }, at - System.currentTimeMillis(), TimeUnit.MILLISECONDS)
        alarmAt(at)
        dlog("retry in ${(at - System.currentTimeMillis()) / 1000} s: $reason")
    }

    private fun alarms() = appContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager

    /** RetryReceiver's alarm at [at]; the retry and the keep-alive check share it. */
    private fun alarmAt(at: Long) {
        // setAndAllowWhileIdle lets the alarm fire in doze; any failure to set it is ignored.
        runCatching { alarms().setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, retryIntent()) }
    }

    /**
     * Also cancels the keep-alive, since it shares the alarm; zeroing keepArmedAt lets it be
     * re-armed at once.
     */
    private fun cancelRetryAlarm() {
        keepArmedAt = 0L
        runCatching { alarms().cancel(retryIntent()) }
    }

    /** While on, the same alarm wakes the app every staleSec to check the tunnel (at most once a minute re-armed). */
    private fun armKeepAlarm(on: Boolean) {
        if (!on) {
            cancelRetryAlarm()
            return
        }
        val now = System.currentTimeMillis()
        // A call within a minute of the last arming is skipped; for example one made 40 s later
        // does nothing.
        if (now - keepArmedAt < KEEP_REFRESH_MS) return
        keepArmedAt = now
        alarmAt(now + timing.staleSec * 1000L)
    }

    /**
     * Also removes the pref that limits the interrupted notification to one, and dismisses it.
     */
    private fun clearInterruptedLocked() {
        interrupted = false
        prefs.edit().remove(INTERRUPTED_NOTICED).apply()
        runCatching { NotificationManagerCompat.from(appContext).cancel(INTERRUPTED_NOTE_ID) }
    }

    /** Records the wish with this boot, so a restart in the same boot resumes it. */
    private fun wanted(editor: SharedPreferences.Editor): SharedPreferences.Editor =
        editor.putBoolean("want", true).putInt("want_boot", bootCount()).putLong("want_booted_at", bootedAt())

    /**
     * -1 when the system setting cannot be read.
     */
    private fun bootCount(): Int =
        runCatching { Settings.Global.getInt(appContext.contentResolver, Settings.Global.BOOT_COUNT, -1) }.getOrDefault(-1)

    /**
     * Wall-clock time minus uptime; it shifts when the clock is set, which is why sameBoot allows
     * ten minutes of slack.
     */
    private fun bootedAt(): Long = System.currentTimeMillis() - SystemClock.elapsedRealtime()

    /**
     * Localized text for key, with def used when NativeTexts has none.
     */
    private fun tx(key: String, def: String): String = NativeTexts.INSTANCE.get(appContext, key, def)

    companion object {
        private const val ALIVE_EVERY_MARKS = 3
        // How long after a user's off an always-on start is ignored: 2 minutes.
        private const val ALWAYS_ON_AFTER_OFF_MS = 120000L
        // Added to the AmneziaWG hold in afterFailedConnect.
        private const val AWG_STEP_MARGIN_MS = 15000L
        private const val DEFAULT_API_BASE = "https://cabinet.service.example"
        const val DENIED = "denied"
        private const val EP_MEMORY = "endpoint_memory"
        private const val EP_MEMORY_MAX = 32
        const val ERROR = "error"
        private const val GIFT_BODY = "\u041f\u043e\u0434\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u0435 \u0432\u044b\u043a\u043b\u044e\u0447\u0435\u043d\u043e. \u041f\u043e\u0434\u0430\u0440\u043e\u043a \u0440\u0430\u0431\u043e\u0442\u0430\u0435\u0442 \u043d\u0430 \u0443\u0441\u0442\u0440\u043e\u0439\u0441\u0442\u0432\u0435, \u0433\u0434\u0435 \u0435\u0433\u043e \u0430\u043a\u0442\u0438\u0432\u0438\u0440\u043e\u0432\u0430\u043b\u0438."
        private const val GIFT_TITLE = "\u041f\u043e\u0434\u0430\u0440\u043e\u0447\u043d\u044b\u0439 \u043a\u043b\u044e\u0447 \u043f\u0440\u0438\u0432\u044f\u0437\u0430\u043d \u043a \u0434\u0440\u0443\u0433\u043e\u043c\u0443 \u0443\u0441\u0442\u0440\u043e\u0439\u0441\u0442\u0432\u0443"
        const val HELD = "subscription_held"
        private const val HELD_BODY = "\u041f\u043e\u0434\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u0435 \u0432\u044b\u043a\u043b\u044e\u0447\u0435\u043d\u043e: \u0434\u043e\u0441\u0442\u0443\u043f \u043f\u0440\u0438\u043e\u0441\u0442\u0430\u043d\u043e\u0432\u043b\u0435\u043d \u0437\u0430 \u043d\u0430\u0440\u0443\u0448\u0435\u043d\u0438\u0435 \u0443\u0441\u043b\u043e\u0432\u0438\u0439. \u041f\u043e\u0434\u0440\u043e\u0431\u043d\u043e\u0441\u0442\u0438 \u0432 \u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u0438."
        private const val HELD_TITLE = "\u0414\u043e\u0441\u0442\u0443\u043f \u043f\u0440\u0438\u043e\u0441\u0442\u0430\u043d\u043e\u0432\u043b\u0435\u043d"
        const val INACTIVE = "inactive"
        private const val INACTIVE_BODY = "\u041f\u043e\u0434\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u0435 \u0432\u044b\u043a\u043b\u044e\u0447\u0435\u043d\u043e. \u041f\u043e\u0434\u0440\u043e\u0431\u043d\u043e\u0441\u0442\u0438 \u0432 \u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u0438."
        private const val INACTIVE_TITLE = "\u041f\u043e\u0434\u043f\u0438\u0441\u043a\u0430 \u0437\u0430\u043a\u043e\u043d\u0447\u0438\u043b\u0430\u0441\u044c"
        private const val INTERRUPTED_BODY = "\u041e\u0442\u043a\u0440\u043e\u0439\u0442\u0435 \u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u0435, \u0447\u0442\u043e\u0431\u044b \u0432\u043e\u0441\u0441\u0442\u0430\u043d\u043e\u0432\u0438\u0442\u044c."
        private const val INTERRUPTED_NOTE_ID = 16981
        private const val INTERRUPTED_NOTICED = "interrupted_noticed"
        private const val INTERRUPTED_TITLE = "\u041f\u043e\u0434\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u0435 \u043f\u0440\u0435\u0440\u0432\u0430\u043d\u043e"
        private const val KEEP_REFRESH_MS = 60000L
        const val KEY_GONE = "key_gone"
        private const val KEY_GONE_BODY = "\u041f\u043e\u0434\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u0435 \u0432\u044b\u043a\u043b\u044e\u0447\u0435\u043d\u043e. \u041e\u0442\u043a\u0440\u043e\u0439\u0442\u0435 \u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u0435, \u0447\u0442\u043e\u0431\u044b \u043f\u043e\u0434\u043a\u043b\u044e\u0447\u0438\u0442\u044c\u0441\u044f \u0441\u043d\u043e\u0432\u0430."
        private const val KEY_GONE_TITLE = "\u041a\u043b\u044e\u0447 \u0431\u043e\u043b\u044c\u0448\u0435 \u043d\u0435 \u0434\u0435\u0439\u0441\u0442\u0432\u0443\u0435\u0442"
        private const val LAST_REFUSAL = "last_refusal"
        private const val LAST_REFUSAL_KEY = "last_refusal_key"
        private const val LINK_BUSY_RETRIES = 5
        // The busy-retry count and spacing for one-shot link probes.
        private const val LINK_BUSY_RETRY_SEC = 5L
        private const val MARK_EVERY_MIN = 5L
        const val MOVED = "moved"
        private const val MOVED_AWAY = "moved_away"
        private const val MTU_MEMORY = "mtu_memory"
        private const val NET_CHANGE_CHECK_SEC = 30
        private const val NET_CHANGE_STALE_SEC = 25
        // Network-triggered checks: full check after 30 s, a handshake within 25 s counts as
        // alive, and at least 60 s between passes.
        private const val NET_PASS_GAP_MS = 60000L
        const val NO_ANSWER = "no_answer"
        private const val NO_START = "no_start"
        private const val OFF_AT = "off_at"
        private const val OWN_CHANGE_GRACE_MS = 2000L
        const val PAUSED = "key_paused"
        private const val PAUSED_BODY = "\u041f\u043e\u0434\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u0435 \u0432\u044b\u043a\u043b\u044e\u0447\u0435\u043d\u043e. \u041d\u0430\u043f\u0438\u0448\u0438\u0442\u0435 \u0432 \u043f\u043e\u0434\u0434\u0435\u0440\u0436\u043a\u0443."
        private const val PAUSED_TITLE = "\u041a\u043b\u044e\u0447 \u043f\u0440\u0438\u043e\u0441\u0442\u0430\u043d\u043e\u0432\u043b\u0435\u043d"
        private const val PROBE_NAME = "cabinet.service.example"
        private const val PROBE_TIMEOUT_MS = 3000
        private const val RETRY_REQUEST = 21076
        const val STOPPED = "stopped"
        const val SUB_CLOSED = "subscription_closed"
        private const val SUB_CLOSED_BODY = "\u041f\u043e\u0434\u043f\u0438\u0441\u043a\u0430 \u0437\u0430\u043a\u0440\u044b\u0442\u0430. \u041c\u043e\u0436\u043d\u043e \u043e\u0444\u043e\u0440\u043c\u0438\u0442\u044c \u043d\u043e\u0432\u0443\u044e."
        private const val SUB_CLOSED_TITLE = "\u041f\u043e\u0434\u043f\u0438\u0441\u043a\u0430 \u0437\u0430\u043a\u0440\u044b\u0442\u0430"
        const val SUB_PAUSED = "subscription_paused"
        private const val SUB_PAUSED_BODY = "\u0414\u043e\u0441\u0442\u0443\u043f \u043f\u0440\u0438\u043e\u0441\u0442\u0430\u043d\u043e\u0432\u043b\u0435\u043d. \u041d\u0430\u043f\u0438\u0448\u0438\u0442\u0435 \u0432 \u043f\u043e\u0434\u0434\u0435\u0440\u0436\u043a\u0443."
        // Grace period stored in swapUntil after each relay/UDP swap.
        private const val SWAP_GRACE_MS = 10000L
        private const val TAG = "bn-report"
        // Delays of the relay-to-UDP switch, in seconds, plus the UDP handshake limit and the
        // extra wait margin in ms.
        private const val UDP_BACK_AFTER_NET_SEC = 15L
        private const val UDP_BACK_BUSY_SEC = 300L
        private const val UDP_BACK_EVERY_SEC = 1800L
        private const val UDP_BACK_SOON_SEC = 120L
        private const val UDP_BACK_TRY_MS = 8000L
        private const val UDP_BACK_WAIT_MARGIN_MS = 15000L
        private const val UPDATE_BLOCKED = "update_blocked"
        private const val UPDATE_BODY = "\u041f\u043e\u0434\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u0435 \u0432\u044b\u043a\u043b\u044e\u0447\u0435\u043d\u043e: \u044d\u0442\u0430 \u0432\u0435\u0440\u0441\u0438\u044f \u0443\u0441\u0442\u0430\u0440\u0435\u043b\u0430. \u041e\u0431\u043d\u043e\u0432\u0438\u0442\u0435 \u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u0435, \u0447\u0442\u043e\u0431\u044b \u043f\u043e\u0434\u043a\u043b\u044e\u0447\u0438\u0442\u044c\u0441\u044f."
        const val UPDATE_REQUIRED = "update_required"
        private const val UPDATE_TITLE = "\u041d\u0443\u0436\u043d\u043e \u043e\u0431\u043d\u043e\u0432\u0438\u0442\u044c \u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u0435"

        @Volatile
        private var instance: VpnController? = null

        // Double-checked creation: the volatile field makes a finished instance visible to every
        // thread, and the lock ensures only one is built.
        fun get(context: Context): VpnController =
            instance ?: synchronized(this) {
                instance ?: VpnController(context.applicationContext).also { instance = it }
            }

        /** The connect reply, passed on once however many times a connect reports. */
        fun connectWith(once: AtomicBoolean, reply: (String, String, String?) -> Any, via: String, status: String, detail: String?): Any? =
            if (once.compareAndSet(false, true)) reply(via, status, detail) else null
    }
}

/** A line in logcat and in Diag, as the link probe writes them. */
internal fun dlog(msg: String) = LinkProbeKt.dlogLink(msg)
