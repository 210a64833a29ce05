package app.util

import java.io.Serializable

/** Тройка значений first, second и third. */
public data class Triple<out A, out B, out C>(
    public val first: A,
    public val second: B,
    public val third: C,
) : Serializable {
    /** Возвращает строковое представление объекта. */
    public override fun toString(): String = "($first, $second, $third)"
}
