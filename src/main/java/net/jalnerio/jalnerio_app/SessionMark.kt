/*
 * Pure rules for session marks: whether a takeover or stop answer matches the current tunnel,
 * whether a press is still fresh enough to send again, and which answer codes settle it. A
 * negative pressGen never marks, a null or empty key id never allows a takeover, and a null key id
 * in a stop answer compares as empty.
 */
package net.jalnerio.jalnerio_app

/** Rules for the session marks the controller posts, and for the answers to them. */
object SessionMark {
    /** A press (the user's connect) is owed to the core for this long. */
    const val PRESS_MAX_AGE_S = 180

    /** A takeover push applies only to the key this tunnel uses. */
    fun takeoverApplies(keyId: String?, ownKeyId: String): Boolean =
        !keyId.isNullOrEmpty() && keyId == ownKeyId

    /** Seconds since the press, or null once it is older than [PRESS_MAX_AGE_S]. */
    fun pressAgeS(pressAt: Long, now: Long): Int? {
        // Counts whole seconds, rounded down, and never goes negative if the clock went back:
        // 180999 ms gives 180, which is kept, while 181000 ms gives null.
        val age = ((now - pressAt) / 1000L).coerceAtLeast(0L)
        return if (age > PRESS_MAX_AGE_S) null else age.toInt()
    }

    /** The press rides on the "on" mark of the generation it was made in. */
    fun pressMark(markState: String, gen: Int, pressGen: Int): Boolean =
        markState == "on" && pressGen >= 0 && gen == pressGen

    /** Only a 2xx answer shows the core took the press. */
    fun pressSettled(code: Int): Boolean = code in 200..299

    /** A stop in the answer counts for the marks of a running session, not for "off". */
    fun actsOnStop(markState: String): Boolean = markState == "on" || markState == "alive"

    /** The marks to send again while a press of this generation is still owed and fresh. */
    fun pressRetryMarks(gen: Int, pressGen: Int, pressAge: Int?): List<String> =
        if (pressAge != null && pressMark("on", gen, pressGen)) listOf("on") else emptyList()

    /** A stop answer belongs to the current tunnel: same generation and same key. */
    fun current(gen: Int, keyId: String?, generation: Int, currentKeyId: String): Boolean =
        gen == generation && (keyId ?: "") == currentKeyId
}
