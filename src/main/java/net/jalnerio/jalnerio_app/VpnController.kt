package net.jalnerio.jalnerio_app

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Handler
import android.os.Looper
import e4.q_2
import io.flutter.plugin.common.EventChannel
import java.util.LinkedHashSet
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.atomic.AtomicInteger
import org.amnezia.awg.backend.GoBackend
import org.amnezia.awg.backend.Tunnel
import org.json.JSONObject

class VpnController private constructor(context: Context) {

    private var alive: ScheduledFuture<*>? = null

    @Volatile
    internal var applying = false

    @Volatile
    private var checking = false

    @Volatile
    internal var connectedAt = 0L

    @Volatile
    private var dart: q_2? = null

    @Volatile
    private var generation = 0

    @Volatile
    private var holdUntil = 0L

    @Volatile
    internal var inBackend = false

    @Volatile
    private var interrupted = false

    @Volatile
    private var keepArmedAt = 0L

    @Volatile
    private var lastAlwaysOnAt = 0L

    @Volatile
    private var lastNetPassAt = 0L

    private var link: LinkState? = null
    private var linkEvery: ScheduledFuture<*>? = null
    private var linkFirst: ScheduledFuture<*>? = null
    private var linkShot = 0
    private var marks = 0
    private var netCheck: ScheduledFuture<*>? = null
    private var netQuickCheck: ScheduledFuture<*>? = null

    @Volatile
    private var nextAttemptAt = 0L

    @Volatile
    internal var ownChangeUntil = 0L

    private var pressAt = 0L
    private var pressRetry: ScheduledFuture<*>? = null
    private var report: JSONObject? = null
    private var retryJob: ScheduledFuture<*>? = null

    @Volatile
    private var shim: TcpShim? = null

    internal var sink: EventChannel.EventSink? = null

    @Volatile
    internal var swapUntil = 0L

    @Volatile
    internal var swapping = false

    private var udpBack: ScheduledFuture<*>? = null

    @Volatile
    internal var userWantsOn = false

    private var watchdog: ScheduledFuture<*>? = null

    private val appContext: Context = context.applicationContext
    /**
     * GoBackend is created on first use, not when the controller is built.
     */
    private val backend by lazy { GoBackend(appContext) }
    private val prefs = context.getSharedPreferences("bn_tunnel", Context.MODE_PRIVATE)
    private val jobs = AtomicInteger(0)
    private val passes = AtomicInteger(0)

    @Volatile
    private var timing = Timing()

    /**
     * Starts at the minimum retry delay of the default Timing.
     */
    @Volatile
    private var backoffMs = timing.retryMinSec * 1000L

    private var pressGen = -1
    internal val wantLock = Any()
    /**
     * Each of these single-thread executors runs its tasks one at a time in submission order.
     */
    internal val worker = Executors.newSingleThreadExecutor()
    private val fetcher = Executors.newSingleThreadExecutor()
    internal val reporter = Executors.newSingleThreadScheduledExecutor()
    private val reportLock = Any()
    private var via = ""
    internal val main = Handler(Looper.getMainLooper())
    private val linkExec = Executors.newSingleThreadScheduledExecutor()
    private val linkLock = Any()
    private val netChanges = AtomicInteger()
    /**
     * Parsed once from prefs on first access; with nothing saved it starts as an empty object.
     */
    private val netMemory by lazy { JSONObject(prefs.getString(EP_MEMORY, null) ?: "{}") }

    @Volatile
    private var state: String = "off"

    private val udpBackLock = Any()
    private val udpBackExec = Executors.newSingleThreadScheduledExecutor()
    private val udpBackoff = UdpBackoff()

    private val tunnel = object : Tunnel {
        override fun getName(): String = "bn"

        override fun onStateChange(newState: Tunnel.State) {}
    }

    private val stateStream = object : EventChannel.StreamHandler {
        override fun onCancel(arguments: Any?) {
            sink = null
        }

        override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
            // The current state is sent as soon as a listener attaches, so it does not wait for
            // the next change.
            sink = events
            if (events != null) {
                events.success(getState())
            }
        }
    }

    private val flutterPrefs = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
    private val validated = ConcurrentHashMap<Network, Boolean>()
    private val netLock = Any()

    private val networkWatch = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            networkChanged("available")
        }

        override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
            val now = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            // put returns the previous value, which is null the first time a network reports, so
            // the first report never counts as a change.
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

    private fun afterFailedConnect(
        bundle: String,
        tryMs: Long,
        reportJson: String,
        timing: Timing,
        gen: Int,
        reason: String,
    ) {
        synchronized(wantLock) {
            // A result from an earlier generation, or one that arrives after the user turned the
            // tunnel off, is dropped so it cannot schedule a retry for a session that no longer
            // exists.
            if (gen != generation || !userWantsOn) {
                return
            }
            this.timing = timing
            // The latest bundle, try time, report and timing are saved before the retry is
            // scheduled, so a later pass or a restart reads the same values; apply() writes
            // asynchronously.
            prefs.edit()
                .putString("bundle", bundle)
                .putLong("try_ms", tryMs)
                .putString("report", reportJson)
                .putString("timing", timing.toJson())
                .apply()
            // без ответа и есть AWG: ждём, пока пройдут попытки по всем адресам
            val holdMs = if (reason == NO_ANSWER && timing.autoAwg && offersAwg(bundle)) {
                // A bundle that fails to parse counts as one endpoint, and maxOf below also lifts
                // an empty array to one, so the hold is never just the margin and settle time.
                val count = try {
                    JSONObject(bundle).getJSONArray("endpoints").length()
                } catch (e: Exception) {
                    1
                }
                maxOf(count, 1) * tryMs + timing.settleSec * 1000L + AWG_STEP_MARGIN_MS
            } else {
                0L
            }
            // With no hold, the previous holdUntil stays as it was.
            if (holdMs > 0L) {
                holdUntil = System.currentTimeMillis() + holdMs
            }
            scheduleRetryLocked(timing, gen, "connect failed ($reason)", holdMs)
        }
    }

    /** Итог прохода переподключения: null — всё в порядке, пауза сбрасывается. */
    private fun afterPass(outcome: String?, detail: String, gen: Int, kind: String? = null) {
        val timing = this.timing
        // Success resets the backoff to its minimum and clears the next attempt time, so the next
        // failure starts the retry delay from the beginning.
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
        // STOPPED, or any outcome from an older generation, only gets logged and schedules
        // nothing.
        if (outcome != STOPPED && gen == generation) {
            if (outcome == NO_START) {
                goInterrupted(gen, detail)
                return
            }
            if (outcome == DENIED) {
                dlog("reconnect: no VPN permission any more ($detail): treated as off")
                val stopped: Boolean
                synchronized(wantLock) {
                    // The generation is checked again under the lock because it can change between
                    // the check above and taking the lock.
                    stopped = if (gen == generation) {
                        stopWantingLocked()
                        true
                    } else {
                        false
                    }
                }
                if (stopped) {
                    // EventSink calls must run on the main thread, so the event is posted to the
                    // main Handler.
                    main.post { sink?.success(STOPPED) }
                    setState("off")
                }
                return
            }
            synchronized(wantLock) {
                scheduleRetryLocked(timing, gen, "reconnect failed: $outcome $detail")
            }
            return
        }
        dlog("reconnect stopped")
    }

    /** Адреса API: последний рабочий, из конфига, адрес по умолчанию, база из последнего отчёта; только https. */
    private fun apiBases(): List<String> {
        // The set keeps insertion order and drops duplicates, so the order of the adds is the
        // order of preference.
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
            val cut = url.indexOf("/api/")
            if (cut > 0) out += url.substring(0, cut)
        } catch (_: Exception) {}
        return out.filter { it.startsWith("https://") }
    }

    companion object {
        private const val ALIVE_EVERY_MARKS = 3
        private const val ALWAYS_ON_AFTER_OFF_MS = 120000L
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
        private const val LINK_BUSY_RETRY_SEC = 5L
        private const val MARK_EVERY_MIN = 5L
        const val MOVED = "moved"
        private const val MTU_MEMORY = "mtu_memory"
        private const val NET_CHANGE_CHECK_SEC = 30
        private const val NET_CHANGE_STALE_SEC = 25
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
        private const val SWAP_GRACE_MS = 10000L
        private const val TAG = "bn-report"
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

        fun get(context: Context): VpnController =
            instance ?: synchronized(this) {
                // Only the application context is kept, so no Activity is held for the lifetime of
                // the singleton.
                instance ?: VpnController(context.applicationContext).also { instance = it }
            }
    }
}
