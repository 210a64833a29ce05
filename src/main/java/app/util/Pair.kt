package app.util

import java.io.Serializable

/** Пара значений first и second. */
public data class Pair<out A, out B>(
    @JvmField public val first: A,
    @JvmField public val second: B,
) : Serializable {
    /** Возвращает строковое представление объекта. */
    public override fun toString(): String = "($first, $second)"
}
