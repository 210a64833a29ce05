package net.jalnerio.jalnerio_app

// Backoff для UDP-работ: после подряд идущих неудач одного ключа пауза растёт по ступеням
// stepsSec (в секундах), смена ключа сбрасывает счёт.
internal class UdpBackoff(
    private val stepsSec: LongArray = longArrayOf(1800, 7200, 21600),
) {
    private var key: String? = null
    private var fails = 0
    private var lastFailAt = 0L

    /**
     * Counts past the last step stay on the last step. With the default steps, fails=1 gives 1800
     * and fails=4 gives 21600. An argument of 0 is never passed: remainingMs returns first when fails
     * is 0, and failed() counts up first.
     */
    private fun delaySec(i: Int) = stepsSec[minOf(i, stepsSec.size) - 1]

    @Synchronized
    fun remainingMs(key: String, nowMs: Long): Long {
        // Even a plain query with a new key drops the old key's failure count, so the pause ends
        // at once.
        if (key != this.key) {
            this.key = key
            fails = 0
            lastFailAt = 0L
            return 0
        }
        if (fails == 0) return 0
        return maxOf(0L, lastFailAt + delaySec(fails) * 1000 - nowMs)
    }

    // Задержка следующей работы в секундах: не меньше base и не меньше оставшейся паузы
    // (округлённой вверх).
    @Synchronized
    fun delayFor(key: String, base: Long, nowMs: Long): Long {
        val left = remainingMs(key, nowMs)
        if (left <= 0) return base
        // Rounds up, so 1500 ms left gives 2 s, never a start before the pause ends.
        return maxOf(base, (left + 999) / 1000)
    }

    @Synchronized
    fun failed(key: String, nowMs: Long): Long {
        if (key != this.key) {
            this.key = key
            fails = 0
        }
        // Returns the pause for this failure count, in seconds.
        fails += 1
        lastFailAt = nowMs
        return delaySec(fails)
    }

    @Synchronized
    fun succeeded() {
        fails = 0
        lastFailAt = 0L
    }
}
