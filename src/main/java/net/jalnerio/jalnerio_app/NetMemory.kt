package net.jalnerio.jalnerio_app

/**
 * Память MTU для каждой сети.
 */
class NetMemory(private val maxEntries: Int = LinkMtu.MEMORY_ENTRIES) {

    data class Entry(
        val mtu: Int,
        val verifiedAt: Long,
        val usedAt: Long
    )

    /**
     * The map stays in insertion order. Eviction picks by usedAt, and minByOrNull breaks ties in
     * favour of the earliest-inserted key.
     */
    private val map = LinkedHashMap<String, Entry>()

    val size: Int
        get() = map.size

    fun get(key: String): Entry? = map[key]

    fun put(key: String, mtu: Int, now: Long) {
        // MTUs below 1280 are stored as 1280, e.g. 1200 becomes 1280.
        map[key] = Entry(
            mtu = if (mtu < LinkMtu.MIN_MTU) LinkMtu.MIN_MTU else mtu,
            verifiedAt = now,
            usedAt = now
        )
        // Вытесняем записи, использованные давнее всего.
        while (map.size > maxEntries) {
            val oldestKey = map.entries.minByOrNull { it.value.usedAt }?.key ?: break
            map.remove(oldestKey)
        }
    }

    /**
     * Записать результат проверки MTU. Значение не ниже [ceiling] стирает запись
     * запоминаемой сети, если [ceiling] не ниже верхнего размера лестницы. Меньшее значение
     * сохраняется для запоминаемой сети, иначе лишь обновляет время использования
     * записи с тем же MTU.
     *
     * Возвращает, изменила ли запись.
     */
    fun record(
        key: String,
        mtu: Int,
        settingsVerified: Long,
        rememberable: Boolean,
        ceiling: Int = LinkMtu.SIZES.first()
    ): Boolean {
        val value = if (mtu < LinkMtu.MIN_MTU) LinkMtu.MIN_MTU else mtu
        // A ceiling below the ladder top never erases an entry. Returns true only if an entry was
        // actually removed.
        if (value >= ceiling) {
            return rememberable && ceiling >= LinkMtu.SIZES.first() && map.remove(key) != null
        }
        if (rememberable) {
            // verifiedAt and usedAt are both set to settingsVerified.
            put(key, value, settingsVerified)
            return true
        }
        // Non-rememberable networks never add entries. They only refresh usedAt when the clamped
        // MTU matches.
        val existing = map[key] ?: return false
        if (existing.mtu != value) {
            return false
        }
        touch(key, settingsVerified)
        return true
    }

    fun touch(key: String, now: Long): Entry? {
        val entry = map[key] ?: return null
        val updated = entry.copy(usedAt = now)
        map[key] = updated
        return updated
    }

    fun serialize(): String {
        return map.entries.joinToString(separator = "\n") { (key, entry) ->
            "$key\t${entry.mtu}\t${entry.verifiedAt}\t${entry.usedAt}"
        }
    }

    companion object {
        /** парс сохранённой памяти. Плохие строки пропускаются. */
        fun parse(stored: String?, maxEntries: Int = LinkMtu.MEMORY_ENTRIES): NetMemory {
            val memory = NetMemory(maxEntries)
            stored?.lineSequence()?.forEach { line ->
                val parts = line.split('\t')
                // A row needs exactly four fields and a non-empty key. For duplicate keys, the
                // later line wins.
                if (parts.size != 4 || parts[0].isEmpty()) return@forEach
                val mtu = parts[1].toIntOrNull() ?: return@forEach
                val verifiedAt = parts[2].toLongOrNull() ?: return@forEach
                val usedAt = parts[3].toLongOrNull() ?: return@forEach
                // This bypasses put, so eviction runs once, after all lines are loaded.
                memory.map[parts[0]] = Entry(if (mtu < LinkMtu.MIN_MTU) LinkMtu.MIN_MTU else mtu, verifiedAt, usedAt)
            }
            // Вытесняем записи, использованные давнее всего.
            while (memory.map.size > maxEntries) {
                val oldestKey = memory.map.entries.minByOrNull { it.value.usedAt }?.key ?: break
                memory.map.remove(oldestKey)
            }
            return memory
        }
    }
}
