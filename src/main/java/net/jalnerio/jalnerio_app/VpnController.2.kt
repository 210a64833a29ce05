package net.jalnerio.jalnerio_app

import android.content.Context
import android.content.SharedPreferences
import android.net.VpnService
import o5.e_2
import o5.a_2
import p5.b_2
import org.json.JSONObject
import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.io.StringReader
import java.net.URLEncoder
import java.util.concurrent.ScheduledFuture

/**
 * Owns the phone's VPN connection: brings the engine up with a bundle, tries its
 * endpoints and reports the outcome.
 */
class VpnController(
    private val appContext: Context,
    private val prefs: SharedPreferences,
) {

    interface TunnelStateListener {
        fun onState(state: e_2, localAddress: ByteArray?)
    }

    @Volatile
    internal var connectedAt: Long = 0L

    @Volatile
    private var generation: Int = 0

    @Volatile
    private var holdUntil: Long = 0L

    /** When the next auto-attempt happens (0 = scheduler is idle). */
    @Volatile
    private var nextAttemptAt: Long = 0L

    /** Report settings of the current connection; guarded by [reportLock]. */
    private var report: JSONObject? = null

    private var retryJob: ScheduledFuture<*>? = null

    @Volatile
    private var shim: TcpShim? = null

    internal var sink: e4.g_2? = null

    @Volatile
    internal var userWantsOn: Boolean = false

    @Volatile
    private var timing: Timing? = null

    @Volatile
    private var backoffMs: Long = 0L

    /** Guards the wanted-connection state and its persisted copy. */
    internal val wantLock = Any()

    /** Guards [report] and [via]. */
    private val reportLock = Any()

    private var via: String? = null

    private val udpBackoff = UdpBackoff()

    private val tunnel = object : TunnelStateListener {
        override fun onState(s: e_2, localAddress: ByteArray?) {
            println("engine: " + s.name)
            if (s == e_2.UP) {
                if (connectedAt == 0L) connectedAt = System.currentTimeMillis()
                setState("")
            } else {
                setState("")
            }
        }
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
        val rep = try {
            JSONObject(reportJson).takeIf { it.optString("url").isNotEmpty() }
        } catch (e: Exception) {
            null
        }
        synchronized(reportLock) {
            report = rep
        }
        val reportDesc = if (rep == null) {
            "none"
        } else {
            val url = rep.optString("url")
            val secret = rep.optString("secret")
            androidx.datastore.preferences.protobuf.c_2.j("", url, if (secret.isEmpty()) " (no secret)" else "")
        }
        dlog("connect: report $reportDesc")
        setState("connecting")
        try {
            val cfg = JSONObject(bundle)
            val endpoints = cfg.getJSONArray("endpoints")
            val baseMtu = cfg.getJSONObject("interface").getInt("")
            val net = NetIdentity.of(appContext, underlyingNetwork())
            val (mtu, mtuWhy) = linkStartMtu(baseMtu, net)
            if (mtu != baseMtu) {
                dlog("connect: mtu $mtu ($mtuWhy, net ${net.kind})")
            }
            var first = firstEndpoint
            if (first < 0 || first >= endpoints.length()) {
                first = 0
            }
            if (first != 0) {
                dlog("connect: endpoint $first first (it worked last on this network)")
            }
            val order = listOf(first) + (0 until endpoints.length()).filter { it != first }
            var lastErr = "no endpoint answered"
            var noAnswer = 0
            for (idx in order) {
                if (gen != generation) {
                    stopped("before endpoint $idx", done)
                    return
                }
                val ep = endpoints.getJSONObject(idx)
                val host = ep.getString("host")
                val port = ep.getInt("port")
                val transport = ep.optString("transport").ifEmpty { "udp" }
                if (transport != "udp" && transport != "tcp") {
                    dlog("connect: endpoint $idx $host:$port: transport $transport unknown, skipped")
                    continue
                }
                closeShim("next endpoint")
                var target = "$host:$port"
                val label: String
                if (transport != "tcp") {
                    label = target
                } else {
                    val targetPort = ep.optInt("target_port", 0)
                    if (targetPort < 1 || targetPort >= 65536) {
                        dlog("connect: endpoint $idx $host:$port: no target_port, skipped")
                        continue
                    }
                    val pinArr = ep.optJSONArray("tls_sha256")
                    val pins = RelayPins.normalize(
                        if (pinArr != null) (0 until pinArr.length()).map { pinArr.optString(it, "") } else emptyList()
                    )
                    if (pins.isEmpty()) {
                        dlog("connect: endpoint $idx tcp $host:$port: no certificate pin, skipped")
                        continue
                    }
                    dlog("connect: endpoint $idx tcp $host:$port -> $targetPort (${pins.size} certificate pin(s))")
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
                    if (gen != generation) {
                        s.close()
                        stopped("at tcp $host:$port", done)
                        return
                    }
                    shim = s
                    target = s.endpoint
                    label = "tcp $host:$port"
                }
                try {
                    dlog("connect: endpoint $idx $target")
                    val config = b_2.a(BufferedReader(StringReader(render(cfg, target, mtu))))
                    backendSet(e_2.UP, config)
                    val answered = waitForHandshake(handshakeMs, gen)
                    if (gen != generation) {
                        stopped("" + target, done)
                        return
                    }
                    if (!answered) {
                        noAnswer++
                        lastErr = label + ": no handshake in " + handshakeMs / 1000 + ""
                        dlog("connect: $lastErr")
                        continue
                    }
                    val won = synchronized(wantLock) {
                        if (gen != generation) {
                            false
                        } else {
                            userWantsOn = true
                            this.timing = timing
                            val editor = prefs.edit()
                                .putString("bundle", bundle)
                                .putLong("", handshakeMs)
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
                    if (!won) {
                        stopped("after $target answered", done)
                        return
                    }
                    if (connectedAt == 0L) {
                        connectedAt = System.currentTimeMillis()
                    }
                    setState("")
                    val viaText = viaLabel(ep)
                    synchronized(reportLock) {
                        via = viaText
                    }
                    linkUp(LinkState(bundle, target, baseMtu, mtu, mtuWhy, net.kind, net.key))
                    rememberEndpoint(net, ep)
                    if (transport == "tcp") {
                        // Try UDP again later; sooner when the preferred endpoint was the one that worked.
                        scheduleUdpBack(
                            udpBackoff.delayFor(
                                net.key,
                                if (first != 0 && idx == first) 120L else 1800L,
                                System.currentTimeMillis(),
                            )
                        )
                    }
                    startReporting()
                    done(viaText, null, null)
                    return
                } catch (e: a_2) {
                    lastErr = label + ": " + androidx.datastore.preferences.protobuf.c_2.p(e.i)
                    dlog("connect: $lastErr")
                    if (gen != generation) {
                        stopped("" + target, done)
                        return
                    }
                    if (e.i == 4) {
                        try {
                            backendSet(e_2.DOWN, null)
                        } catch (ignored: Exception) {
                        }
                        closeShim("denied")
                        setState("error")
                        done("", "denied", lastErr)
                        return
                    }
                    if (e.i == 8) {
                        noAnswer++
                    }
                    continue
                } catch (e: IllegalStateException) {
                    val msg = "$label: $e"
                    dlog("connect: $msg")
                    if (gen != generation) {
                        stopped("" + target, done)
                        return
                    }
                    try {
                        backendSet(e_2.DOWN, null)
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
            backendSet(e_2.DOWN, null)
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

    internal fun consentLost(): Boolean {
        return try {
            VpnService.prepare(appContext) != null
        } catch (e: Exception) {
            false
        }
    }

    private fun currentReportKeyId(): String {
        val keyId = synchronized(reportLock) {
            report?.optString("key_id")
        }
        return keyId ?: ""
    }

    private fun dnsQuery(name: String): ByteArray {
        val out = ByteArrayOutputStream()
        out.write(byteArrayOf())
        for (part in name.split(*charArrayOf())) {
            val bytes = part.toByteArray(Charsets.UTF_8)
            out.write(bytes.size)
            out.write(bytes)
        }
        out.write(byteArrayOf())
        return out.toByteArray()
    }

    private fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")

    private fun endpointSig(ep: JSONObject): String {
        val transport = ep.optString("transport").ifEmpty { "udp" }
        val kind = ep.optString("kind")
        val port = ep.optInt("port")
        return "$transport|$kind|$port"
    }

    internal fun engineUp(): Boolean {
        return try {
            getBackend().d(tunnel) == e_2.UP
        } catch (e: Exception) {
            false
        }
    }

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
}
