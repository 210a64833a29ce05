package net.jalnerio.jalnerio_app

import android.content.Context
import android.content.SharedPreferences
import backend.TunnelStatus
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONArray
import org.json.JSONObject

class VpnController(
    private val appContext: Context,
    private val tunnel: TunnelStateListener,
) {
    class Inactive(message: String, val refusal: String) : Exception(message)

    class UpdateRequired(message: String) : Exception(message)

    private val prefs: SharedPreferences = appContext.getSharedPreferences(Strings.PREFS_FILE, Context.MODE_PRIVATE)

    @Volatile
    private var shim: TcpShim? = null

    @Volatile
    private var generation: Int = 0

    @Volatile
    private var applying = false

    @Volatile
    private var userWantsOn = false
    private val jobs = AtomicInteger()
    private val passes = AtomicInteger()

    @Volatile
    private lateinit var timing: Timing

    /**
     * One thread, so connect passes run one at a time; pass() blocks its caller until its own pass
     * ends.
     */
    private val worker: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Marks go out one after another, in submit order.
     */
    private val reporter: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor()

    /** Под этим замком читаются и пишутся via, report, pressGen, pressAt и pressRetry. */
    private val reportLock = Any()
    private var via: String? = null
    private var report: JSONObject? = null

    @Volatile
    private var state: String? = null

    private var pressGen = -1
    private var pressAt = 0L
    private var pressRetry: ScheduledFuture<*>? = null

    /**
     * Any parse error counts as no AmneziaWG offer.
     */
    private fun offersAwg(bundle: String): Boolean = try {
        JSONObject(bundle).optString("fallback_protocol") == "awg"
    } catch (e: Exception) {
        false
    }

    /** Один проход подключения на worker-потоке; результат — пара (итог, подробность). */
    private fun pass(bundle: String, tryMs: Long, reportJson: String, timing: Timing, gen: Int): Pair<String, String?>? =
        worker.submit<Pair<String, String?>?> {
            // A pass queued before a stop or restart does not connect.
            if (gen != generation) return@submit Pair("stopped", null)
            // Stays as an error if the callback never fires. A callback with a null status turns
            // the result into null.
            var result: Pair<String, String?>? = Pair("error", "no result")
            // Set for the duration of the connect and reset in finally even on exception, so
            // recheckAfterOwnDown stays off while a pass runs.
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
        // Captured before the async send, so a stop from the response is tied to the generation
        // current when the mark was made.
        val gen = generation
        var inPress = false
        var sentPressAt = 0L
        val pressAge: Int
        val sentVia: String?
        val snapshot: JSONObject?
        synchronized(reportLock) {
            sentVia = via
            snapshot = report
            // Press fields are sent only with a report, when pressMark accepts this mark for the
            // current generation, and while freshPressAgeLocked still gives an age.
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
        // Without a stored report nothing is sent and the caller gets null.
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
        if (inPress) {
            body.put("press", true).put("press_age_s", pressAge)
        }
        // The link snapshot is attached only to "on" and "alive" marks.
        if (markState == "on" || markState == "alive") linkJson()?.let { body.put("link", it) }
        val json = body.toString()
        val bs = json.toByteArray(Charsets.UTF_8)
        return reporter.submit {
            try {
                val url = URL(rep.getString("url"))
                // A non-https address sends nothing, and the mark is dropped with a log line.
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
                conn.setRequestProperty("Accept-Language", NativeTexts.lang(appContext))
                conn.setRequestProperty("X-BN-Caps", "closed")
                conn.outputStream.use { it.write(bs) }
                val code = conn.responseCode
                dlog("mark " + markState + ": " + code + (if (inPress) " (press)" else ""))
                // Сброс свежести — ТОЛЬКО доехавший press. Более новое нажатие не трогаем.
                if (inPress && SessionMark.pressSettled(code)) synchronized(reportLock) {
                    // Clear only the press this request carried. A newer press, or one from
                    // another generation, changes pressGen or pressAt and stays pending.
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
                        // A 200 with an unreadable body is treated as no stop.
                        stopHold = null
                    }
                }
                // The connection is closed before acting on a stop, and only marks accepted by
                // actsOnStop may stop the session.
                conn.disconnect()
                stopReason?.let {
                    if (SessionMark.actsOnStop(markState)) sessionStopped(it, gen, keyId, stopHold)
                }
            } catch (e: Exception) {
                dlog("mark " + markState + " failed: " + e)
            }
        }
    }

    private fun pressRetryTick(gen: Int) {
        // Retries stop once the tunnel is not "on" or the generation moved on.
        if (state != "on" || gen != generation) return
        val retry: List<String>
        synchronized(reportLock) {
            // Cleared under the lock before deciding, so a new retry can be scheduled by the marks
            // sent below.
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
        if (state != "on") return
        val handshake = try {
            backend.lastHandshake(tunnel)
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
        // Check only when both hold: no handshake since the change and no bytes received since the
        // change.
        if (handshakeMs < changedAt && rx <= rxAtChange) {
            if (tunnelAnswersProbe(changedAt, rxAtChange)) {
                dlog("network changed (" + why + "): the tunnel answered a probe, left as it is")
                return
            }
            netTriggeredCheck("network changed (" + why + "), nothing through the tunnel since", 25)
        }
    }

    /** Туннель упал сразу после нашего же переключения — поднимаем снова, если ничего другого не идёт. */
    internal fun recheckAfterOwnDown() {
        val gen = generation
        if (!userWantsOn) return
        if (state != "on") return
        // Any pass, job or apply in flight owns the tunnel, so this path stays out of it.
        if (applying || jobs.get() > 0 || passes.get() > 0) return
        val backendUp = try {
            backend.getState(tunnel) == TunnelStatus.UP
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
        val tryMs = prefs.getLong("try_ms", 12000L)
        val rep = prefs.getString("report", "{}") ?: "{}"
        val timing = this.timing
        val keyId = try {
            JSONObject(rep).optString("key_id")
        } catch (e: Exception) {
            ""
        }
        // Checked again after the network fetch, since a stop may arrive while it runs.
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
        var r = pass(use, tryMs, rep, timing, gen)
        return if (r == null) {
            null
        } else if (r.first == "no_answer" && gen == generation && timing.autoAwg && keyId.isNotEmpty() &&
            offersAwg(use)
        ) {
            dlog("reconnect: no endpoint answered, switching the key to AmneziaWG")
            val switched = switchToAwg(keyId, timing, gen)
            if (switched == null) {
                // A failed switch keeps the first result unless the session was stopped meanwhile.
                if (gen != generation) Pair("stopped", null) else r
            } else if (!saveBundle(switched, gen)) {
                Pair("stopped", null)
            } else {
                r = pass(switched, tryMs, rep, timing, gen)
                r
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
                // A body that is not JSON is used, trimmed, as the error text.
                CoreRefusal.of(body.trim(), null)
            }
        }
        return null
    }

    /** Запоминает, какой endpoint сработал в этой сети. */
    private fun rememberEndpoint(id: NetIdentity.Id, endpoint: JSONObject) {
        // Networks that are not rememberable leave the stored memory unchanged.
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
            if (keys.size > 32) {
                // Keeps the 32 newest entries, and entries without "at" count as oldest. Example:
                // 35 networks means the 3 oldest are removed.
                keys.sortedBy { mem.optJSONObject(it)?.optLong("at") ?: 0L }.take(keys.size - 32).forEach {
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
            val peers = JSONObject(bundle).getJSONArray("endpoints")
            if (remembered.isEmpty()) {
                0
            } else {
                (0 until peers.length()).firstOrNull {
                    endpointSig(peers.getJSONObject(it)) == remembered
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
        // Blank names are dropped and the list sorted so the rendered text does not depend on set
        // order.
        val splitApps = (prefs.getStringSet("split_apps", emptySet()) ?: emptySet())
            .filter { it.isNotBlank() }.sorted()
        // Any other mode, or an empty list, adds no line, so all apps use the tunnel.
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
                // AmneziaWG keys are copied as given, with no checking.
                b.append(key).append(" = ").append(awg.get(key)).append('\n')
            }
        }
        b.append("\n[Peer]\nPublicKey = ").append(peer.getString("public_key")).append('\n')
        val psk = peer.optString("preshared_key")
        // optString returns "" when absent, so then no PresharedKey line is written.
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
}
