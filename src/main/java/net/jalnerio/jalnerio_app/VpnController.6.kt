package net.jalnerio.jalnerio_app

import android.content.Context
import org.json.JSONObject

class VpnController private constructor(private val appContext: Context) {

    // Split tunneling settings: the mode and the set of package names.
    fun setSplitApps(packages: Set<String>) {
        prefs.edit().putStringSet("split_apps", packages).apply()
    }
    fun setSplitMode(mode: String) {
        prefs.edit().putString("split_mode", mode).apply()
    }

    // Tunnel statistics: bytes received and sent, the connection time, the relay and the retry time.
    fun stats(): Map<String, Any?> {
        // A failing statistics call reports zero bytes instead of throwing.
        val s = try { backend.getStatistics(tunnel) } catch (_: Exception) { null }
        val rx = s?.a() ?: 0L
        val tx = s?.a?.values?.sumOf { it.bytes } ?: 0L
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
        val cancelled = prefs.getLong("update_blocked", -1L)
        // -1 means no block, and the >= 0 check keeps a stored -1 from ever matching an installed
        // code.
        return cancelled >= 0 && cancelled == Updates.installedCode(appContext)
    }

    // The stored wish; without one, a stored bundle counts as wanted.
    fun wantedOn(): Boolean = prefs.getBoolean("want", prefs.contains("bundle"))

    fun wantedOrRetrying(): Boolean {
        if (userWantsOn) return true
        // Read once, so the null check and isDone apply to the same job.
        val job = retryJob
        return job != null && !job.isDone
    }

    class DartAnswer(
        val handled: Boolean,
        val value: String?,
        val code: String? = null,
        val timedOut: Boolean = false,
        val message: String? = null,
    )

    class Inactive(message: String, val refusal: String) : Exception(message)

    data class LinkState(
        val bundle: String, val endpoint: String, val bundleMtu: Int, val mtu: Int, val reason: String,
        val netKind: String, val netKey: String, val lossPct: Double? = null, val rttMs: Long? = null,
        val probedAt: Long = 0L,
    )

    /**
     * sane() keeps retryMaxSec no lower than the clamped retryMinSec: min 5 and max 8 become 10
     * and 10.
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
        fun toJson(): String = JSONObject()
            .put("stale", staleSec).put("retry_min", retryMinSec).put("retry_max", retryMaxSec)
            .put("settle", settleSec).put("auto_awg", autoAwg).toString()

        companion object {
            fun fromJson(s: String?): Timing? = try {
                if (s == null) null else JSONObject(s).run {
                    // Missing keys take the defaults and the result is clamped; null or malformed
                    // JSON gives null.
                    Timing(optInt("stale", 180), optInt("retry_min", 30), optInt("retry_max", 300),
                        optInt("settle", 30), optBoolean("auto_awg", true)).sane()
                }
            } catch (_: Exception) { null }
        }
    }

    class UpdateRequired(message: String) : Exception(message)

    companion object {
        @Volatile private var instance: VpnController? = null
        /**
         * Double-checked: once set, the volatile read skips the lock, and the second check inside
         * the lock keeps two first callers from building two instances.
         */
        fun get(context: Context): VpnController = instance ?: synchronized(this) {
            // Holds the application context, so a passed activity or service is not kept alive by
            // the singleton.
            instance ?: VpnController(context.applicationContext).also { instance = it }
        }
    }
}
