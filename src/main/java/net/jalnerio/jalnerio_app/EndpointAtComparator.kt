package net.jalnerio.jalnerio_app

import org.json.JSONObject
import java.util.Comparator

/** Упорядочивает ключи по отметке "at" их записей; нет записи — считается 0. */
internal class EndpointAtComparator(private val m: JSONObject): Comparator<String> {
    override fun compare(a: String, b: String): Int {
        val ta = (m.optJSONObject(a)?.optLong("at") ?: 0L)
        val tb = (m.optJSONObject(b)?.optLong("at") ?: 0L)
        // Compares rather than subtracts, so a large Long gap cannot overflow when narrowed to
        // Int.
        return if (ta == tb) 0 else if (ta < tb) -1 else 1
    }
}
