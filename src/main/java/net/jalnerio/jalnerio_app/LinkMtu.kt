/*
 * Chooses the tunnel MTU. startMtu picks a remembered value or the wide default, and sizesFrom
 * lists the probe sizes in descending order from it. decide then turns per-size ping results and a
 * separate loss figure into a Decision. A lower MTU is accepted only when the current size failed,
 * link loss is under LOWER_MAX_LOSS, a repeat probe confirmed the failure and a smaller size
 * passed. Other helpers compute loss and median rtt, format the log line, tell whether the tunnel
 * routes its own address, and build the key under which a network's result is remembered.
 */
package net.jalnerio.jalnerio_app

// picks the tunnel mtu from ping probes at a few sizes
object LinkMtu {
    const val REVERIFY_MS = 24 * 60 * 60 * 1000L
    const val MEMORY_ENTRIES = 20
    const val PROBE_EVERY_MIN = 10L
    const val FIRST_PROBE_SEC = 20L
    const val NET_CHANGE_PROBE_SEC = 10L

    val SIZES = listOf(1420, 1380, 1340, 1280)
    const val MIN_MTU = 1280
    const val IP_ICMP_HEADERS = 28

    data class Decision(
        val mtu: Int,
        val changed: Boolean,
        val measured: Boolean,
        val proven: Boolean,
        val note: String,
    )

    // a remembered mtu is used while it is fresh and below the ceiling
    const val REASON_DEFAULT = "default"
    const val REASON_REMEMBERED = "remembered"
    /**
     * A remembered value at or above the ceiling falls back to wide; e.g. wide 1500 gives ceiling
     * 1420, so a fresh remembered 1380 is used but 1420 is not.
     */
    fun startMtu(wide: Int, mem: NetMemory.Entry?, now: Long): Pair<Int, String> {
        if (mem != null && now - mem.verifiedAt <= REVERIFY_MS && mem.mtu < ceiling(wide))
            return mem.mtu to REASON_REMEMBERED
        return wide to REASON_DEFAULT
    }

    // the largest probe size, capped by wide and never below MIN_MTU
    fun ceiling(wide: Int): Int = minOf(SIZES.max(), wide).coerceAtLeast(MIN_MTU)

    // the starting size, then every smaller probe size
    fun sizesFrom(worked: Int): List<Int> {
        // A start below MIN_MTU is raised to it; e.g. 1400 yields [1400, 1380, 1340, 1280] and
        // 1200 yields [1280] alone.
        val w = if (worked < MIN_MTU) MIN_MTU else worked
        return listOf(w) + SIZES.filter { it < w }
    }

    const val REASON_PROBED = "probed"

    const val CONFIRM_LOST = 2
    const val SIZE_PINGS = 3
    const val SIZE_PASS = 2
    const val PING_TIMEOUT_MS = 1000

    // nothing got through at this size while the link itself barely loses pings
    fun needsConfirm(loss: Double, passed: Int) =
        passed == 0 && loss < LOWER_MAX_LOSS

    fun loss(sent: Int, rtts: List<Long>): Pair<Double, Long?> {
        if (sent <= 0) return 100.0 to null
        // Loss is counted in tenths of a percent and then rounded; 20 sent with 17 answers gives
        // 150 tenths, so 15.0 %, while zero sent returns 100 % and no median.
        val lossPct = (1000.0 * (sent - rtts.size) / sent).let { Math.round(it) / 10.0 }
        // loss rounded to one decimal, rtt as the median
        val sorted = rtts.sorted()
        val median = if (sorted.isEmpty()) null
        else if (sorted.size % 2 == 1) sorted[sorted.size / 2]
        else (sorted[sorted.size / 2 - 1] + sorted[sorted.size / 2]) / 2
        return lossPct.coerceIn(0.0, 100.0) to median
    }

    const val LOWER_MAX_LOSS = 10.0

    const val LOSS_PINGS = 20
    const val LOSS_PAYLOAD = 56
    const val LOSS_INTERVAL_MS = 200L

    /**
     * confirmSeq is the number of answers in the repeat probe; with SIZE_PINGS 3 and CONFIRM_LOST
     * 2, a value of 0 or 1 confirms the failure and 2 does not.
     */
    fun lowerConfirmed(lossPct: Double, passed: Int, confirmSeq: Int?): Boolean =
        needsConfirm(lossPct, passed) && confirmSeq != null &&
            (SIZE_PINGS - confirmSeq) >= CONFIRM_LOST

    fun reasonAfterProbe(mtu: Int, wide: Int): String =
        if (mtu >= wide) REASON_DEFAULT else REASON_PROBED

    // lowers the mtu only when the current size failed, the failure
    // is confirmed and a smaller size passed
    fun decide(
        worked: Int,
        memMtu: Int,
        lossPct: Double,
        samples: List<Pair<Int, Int>>,
        confirmSeq: Int? = null,
    ): Decision {
        val w = if (worked < MIN_MTU) MIN_MTU else worked
        // Heavy loss ends the decision before any sample is read, keeping w and marking nothing
        // measured.
        if (lossPct >= 100.0)
            return Decision(w, w != worked, false, false,
                "gateway does not answer")
        if (lossPct >= 50.0)
            return Decision(w, w != worked, false, false,
                "loss ${fmt(lossPct)} %, not an MTU problem")
        val progress = samples.joinToString(", ") {
            "${it.first} ${if (it.second >= SIZE_PINGS - 1) "ok" else "lost ${SIZE_PINGS - it.second}/$SIZE_PINGS"}"
        } + (if (confirmSeq != null) ", again ${SIZE_PINGS - confirmSeq}/$SIZE_PINGS" else "")
        val last = samples.lastOrNull()
            ?: return Decision(w, false, false, false, "current size not tried")
        val (tested, passed) = last
        // The last sample must be the current size; otherwise nothing is judged.
        if (tested != w)
            return Decision(w, false, false, false, "current size not tried")
        if (passed >= SIZE_PASS)
            // The size counts as proven only when it is not below the remembered MTU.
            return Decision(w, w != worked, true, w >= memMtu, progress)
        if (!lowerConfirmed(lossPct, passed, confirmSeq))
            return Decision(w, w != worked, false, false,
                "not lowered, unconfirmed ($progress)")
        // Example: last sample (1420, 0), earlier (1380, 1) and (1340, 3), loss 2 % and confirmSeq
        // 0 give 1340, the largest smaller size with at least two answers.
        val passMax = samples.filter { it.first < w && it.second >= SIZE_PASS }
            .maxOfOrNull { it.first }
        if (passMax != null) {
            val lowered = if (passMax >= MIN_MTU) passMax else MIN_MTU
            return Decision(lowered, lowered != worked, true, true, progress)
        }
        return Decision(w, w != worked, false, false,
            "no size passed ($progress)")
    }

    /**
     * Mode only with an empty list routes everything, so self counts as routed; any mode other
     * than only or except also routes it.
     */
    fun selfRouted(mode: String?, cidrs: Collection<String>, self: String): Boolean {
        val listed = cidrs.filter { !it.isBlank() }
        return when (mode) {
            "only" -> listed.isEmpty() || listed.contains(self)
            "except" -> !listed.contains(self)
            else -> true
        }
    }

    private fun fmt(v: Double) =
        if (v == kotlin.math.floor(v)) v.toLong().toString() else v.toString()

    /**
     * E.g. an MTU of 1420 gives a 1392-byte ping payload.
     */
    fun payloadFor(mtu: Int) = mtu - IP_ICMP_HEADERS

    fun logLine(worked: Int, d: Decision, lossPct: Double, medianMs: Long?, net: String) =
        "mtu $worked\u2192${d.mtu} (${d.note}), loss ${fmt(lossPct)} %, " +
            "rtt ${medianMs ?: "-"} ms, net $net"

    // (key, remember): only a named wifi or cellular network gets a key worth remembering
    fun netKey(
        transport: String, ssid: String?, operator: String?, control: String, router: String? = null, rememberable: Boolean = false,
    ): Pair<String, Boolean> = when (transport) {
        "wifi" ->
            if (!ssid.isNullOrEmpty()) "wifi:$ssid" to true
            else "wifi?:$control" to false
        "cellular" ->
            if (!operator.isNullOrBlank()) "cellular:$operator" to true
            else "cellular?:$control" to false
        "ethernet" -> "ethernet?:$control" to false
        else -> "other:$control" to false
    }
}
