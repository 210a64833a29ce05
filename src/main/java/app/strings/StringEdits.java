/*
 * Literal text replacement.
 */
package app.strings;

/** Edits on text. */
public final class StringEdits {
    private StringEdits() {
    }

    /** Every occurrence of target replaced with replacement, left to right. */
    public static String replace(String text, String target, String replacement) {
        // There is no regex: replacing "aa" with "b" in "aaa" gives "ba", matching from the left.
        return text.replace(target, replacement);
    }
}
