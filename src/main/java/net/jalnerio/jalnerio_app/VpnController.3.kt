package net.jalnerio.jalnerio_app

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import bridge.KeySink
import engine.Tunnel
import engine.TunnelState
import engine.VpnServiceHolder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONObject

class VpnController {

    @Volatile private var applying = false
    @Volatile private var checking = false
    @Volatile private var connectedAt: Long = 0L
    @Volatile private var generation: Int = 0
    @Volatile private var holdUntil: Long = 0L
    @Volatile private var interrupted = false
    private var link: LinkState? = null
    private var linkEvery: ScheduledFuture<*>? = null
    private var linkFirst: ScheduledFuture<*>? = null
    private var linkShot: Int = 0
    @Volatile private var nextAttemptAt: Long = 0L
    private var pressAt: Long = 0L
    private var retryJob: ScheduledFuture<*>? = null
    private var sink: KeySink? = null
    @Volatile private var userWantsOn = false
    private var watchdog: ScheduledFuture<*>? = null
    private val appContext: Context
    private val backend: VpnServiceHolder by lazy { VpnServiceHolder(appContext) }
    private val prefs: SharedPreferences
    private val jobs = AtomicInteger(0)
    private val passes = AtomicInteger(0)
    @Volatile private var timing: Timing
    @Volatile private var backoffMs: Long = 0L
    private var pressGen: Int = -1
    private val wantLock = Any()
    private val main = Handler(Looper.getMainLooper())
    private val linkLock = Any()
    private val netMemory: NetMemory by lazy { NetMemory(appContext) }
    @Volatile private var state: String? = null
    private val tunnel: Tunnel

    private fun freshPressAgeLocked(): Int? {
        if (pressGen < 0) return null
        val age = SessionMark.pressAgeS(pressAt, System.currentTimeMillis())
        if (age == null) { dlog("mark: the owed press is older than 180 s, no longer sent"); pressGen = -1; pressAt = 0L }
        return age
    }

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
        val stopKind = if (status == "key_gone") "key_gone" else "inactive"
        main.post { sink?.send(stopKind) }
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
        runCatching { Push.show(appContext, title, body) }
        tearDown()
    }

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
                    16981
                )
            }
        }
    }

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
        main.post { sink?.send("update_required") }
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

    private fun isAwgBundle(cfg: String?): Boolean = try {
        JSONObject(cfg).getJSONObject("interface").optJSONObject("awg")?.length()?.let { it > 0 } ?: false
    } catch (_: Exception) {
        false
    }

    private fun isBundle(cfg: String?): Boolean = try {
        JSONObject(cfg).has("endpoints")
    } catch (_: Exception) {
        false
    }

    private fun keepaliveMaxOf(conf: JSONObject): Int {
        val raw = runCatching {
            conf.getJSONObject("interface").optJSONObject("awg")?.optInt("S4", 0)
        }.getOrNull() ?: 0
        return if (raw in 1..4095) raw + 32 else 64
    }

    // Background part of keyReissued: reconnects only when this tunnel's key or address changed.
    private fun keyReissuedWork(keyId: String?, gen: Int) {
        fun itf(raw: String?): JSONObject? = try {
            JSONObject(raw ?: "").getJSONObject("interface")
        } catch (_: Exception) {
            null
        }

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

    private fun linkDown() {
        synchronized(linkLock) { linkFirst?.cancel(false); linkFirst = null; linkEvery?.cancel(false); linkEvery = null; link = null }
    }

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

    private fun linkMayProbe(): Boolean {
        if (!userWantsOn || state != "on" || applying || checking || jobs.get() > 0 ||
            passes.get() > 0 || interrupted || System.currentTimeMillis() < holdUntil
        ) return false
        if (!DeviceAwake.now(appContext)) return false
        val alive = runCatching { backend.currentState(tunnel) == TunnelState.UP }.getOrDefault(false)
        if (!alive) return false
        val hs = runCatching { backend.lastHandshake(tunnel) }.getOrDefault(0L)
        // Values this small are seconds, not milliseconds.
        val hsMs = if (hs in 1 until 100_000_000_000L) hs * 1000 else hs
        return hsMs > 0 && System.currentTimeMillis() - hsMs <= timing.staleSec * 1000L
    }

    private fun linkOneShot(gen: Int, bundle: String?, attemptsLeft: Int) {
        if (!linkProbeSafe(bundle)) return
        if (attemptsLeft <= 0) return
        synchronized(linkLock) {
            if (link == null) return
            if (gen != linkShot) return          // a newer shot has been scheduled in the meantime
            dlog("link ($bundle): busy, again in 5 s ($attemptsLeft left)")
            linkSchedule(5L, attemptsLeft - 1, bundle)
        }
    }
}
