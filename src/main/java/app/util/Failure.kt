/*
 * Wraps a Throwable as a stored value; equality and hash follow the wrapped exception, so two
 * wrappers of one exception are equal.
 */
package app.util

import java.io.Serializable

/**
 * Контейнер для исключения, хранимого в Result.
 */
internal class Failure(
    @JvmField
    public val exception: Throwable,
) : Serializable {
    public override fun equals(other: Any?): Boolean =
        other is Failure && exception == other.exception

    public override fun hashCode(): Int = exception.hashCode()

    public override fun toString(): String = "Failure($exception)"
}
