package app.util

import java.io.Serializable

/**
 * Письменное представление исхода операции: либо результат вычисления, либо исключение.
 */
internal class Result<out T>(
    @PublishedApi
    internal val value: Any?,
) : Serializable {

    /**
     * Only value is compared: a Failure by its exception, anything else by its own equals, and two
     * nulls as equal.
     */
    public override fun equals(other: Any?): Boolean =
        other is Result<*> && value == other.value

    /**
     * Возвращает хэш-код этого экземпляра.
     * Результат - это хэш-код хранимого значения или 0, если оно null.
     */

    public override fun hashCode(): Int = value.hashCode()

    /**
     * Возвращает строковое представление значения или исключения
     *
     *  - Если значение является Failure, возвращает его toString()
     *  - Иначе возвращает 'Success(' + value.toString() + ')'
     *
     */

    public override fun toString(): String =
        when (value) {
            is Failure -> value.toString()
            else -> "Success($value)"
        }

    /**
     * Takes the raw stored value, not a Result. Passing a Result yields null, since it is not a
     * Failure.
     */
    public companion object {
        /**
         * Возвращает исключение, если значение является Failure, иначе null.
         */
        public fun exceptionOf(value: Any?): Throwable? =
            when (value) {
                is Failure -> value.exception
                else -> null
            }
    }
}
