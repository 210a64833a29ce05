package net.jalnerio.jalnerio_app

object CoreRefusal {
    const val INACTIVE = "inactive"
    const val SUB_INACTIVE = "subscription_inactive"
    const val HELD = "subscription_held"
    const val SUB_PAUSED = "subscription_paused"
    const val PAUSED = "key_paused"
    const val GIFT = "gift_other_device"
    const val KEY_GONE = "key_gone"
    const val SUB_CLOSED  = "subscription_closed"
    const val CAPS        = "closed"
    const val CAPS_HEADER = "X-BN-Caps"

    fun renewsPass(status: Int, body: String): Boolean =
        (status in 200..299 || status in 400..499 && status != 401) &&
            isCoreAnswer(body)

    fun isCoreAnswer(body: String): Boolean {
        val t = body.trim()
        // An empty or whitespace-only body counts as a core answer.
        if (t.isEmpty()) return true
        return (t.startsWith("{") && t.endsWith("}")) ||
            (t.startsWith("[") && t.endsWith("]"))
    }

    fun of(error: String?, sub: String?): String? {
        val e = error?.trim().orEmpty()
        return when {
            // Any other sub value keeps subscription_inactive itself, which refuses() accepts.
            e == SUB_INACTIVE && sub?.trim() == "held" -> HELD
            e == SUB_INACTIVE && sub?.trim() == "paused" -> SUB_PAUSED
            e == SUB_INACTIVE && sub?.trim() == "closed" -> SUB_CLOSED
            refuses(e) -> e
            else -> null
        }
    }

    fun ofSessionStop(status: String?, sub: String? = null): String? =
        when (status?.trim().orEmpty()) {
            "revoked" -> KEY_GONE
            "moved", ""    -> null
            "paused"         -> if (sub?.trim() == "paused") SUB_PAUSED else PAUSED
            "held"           -> HELD
            "closed"         -> SUB_CLOSED
            "inactive"       -> SUB_INACTIVE
            else             -> INACTIVE
        }

    fun fromDart(legacyReason: String?, coreRefusal: String?): String? =
        when {
            // coreRefusal wins. KEY_GONE is honoured only from legacyReason because refuses()
            // excludes it.
            refuses(coreRefusal) -> coreRefusal
            legacyReason == KEY_GONE -> KEY_GONE
            refuses(legacyReason) -> legacyReason
            else -> null
        }

    /**
     * KEY_GONE and CAPS are not in this set.
     */
    fun refuses(r: String?): Boolean = r == INACTIVE || r == SUB_INACTIVE ||
        r == GIFT || r == HELD || r == PAUSED || r == SUB_PAUSED || r == SUB_CLOSED
}
