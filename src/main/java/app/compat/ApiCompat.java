/*
 * Gives the trace section name in the form the platform call takes; on every level, that form is
 * the name unchanged.
 */
package app.compat;

/** Platform calls that differ between API levels. */
public final class ApiCompat {
    private ApiCompat() {
    }

    /**
     * The name to hand to android.os.Trace.beginSection: the same on every supported API level,
     * since callers cut it to the 127-character limit first.
     */
    public static String sectionName(String name) {
        return name;
    }
}
