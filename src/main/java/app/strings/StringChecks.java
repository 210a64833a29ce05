/*
 * Whitespace tests on a non-null string.
 */
package app.strings;

/** Whitespace checks on text. */
public final class StringChecks {
    private StringChecks() {
    }

    /** The text without leading and trailing whitespace. */
    public static String trim(String text) {
        // strip uses Character.isWhitespace, so it also cuts Unicode spaces, unlike trim, which
        // cuts only characters up to U+0020.
        return text.strip();
    }

    /** True when the text is empty or only whitespace. */
    public static boolean isBlank(String text) {
        return text.isBlank();
    }
}
