/*
 * Joins a byte array into one string, turning each byte into text with the caller's function and
 * placing a separator between the pieces.
 */
package app.collections;

import java.util.function.Function;

/** Byte arrays joined into text. */
public final class ArrayExtensions {
    private ArrayExtensions() {
    }

    /**
     * Each byte turned into text by transform, joined with separator, with no prefix, postfix or
     * limit. defaults is the caller's mask of the parameters it leaves at their defaults (30:
     * prefix, postfix, limit and truncated); this form has only those defaults, so it is not read.
     */
    public static String joinToString(byte[] bytes, CharSequence separator,
                                      Function<? super Byte, ? extends CharSequence> transform,
                                      int defaults) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            // The separator goes only between items: bytes {1, 2} with ", " and two-digit hex give
            // "01, 02", and an empty array gives an empty string.
            if (i > 0) {
                sb.append(separator);
            }
            sb.append(transform.apply(bytes[i]));
        }
        return sb.toString();
    }
}
