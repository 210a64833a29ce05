package app.trace;

import android.os.Trace;

import app.compat.ApiCompat;

public abstract class TraceUtil implements AutoCloseable {
    /**
     * Keeps names within Android's 127-character trace section limit. Longer names become their
     * first 124 characters plus "...".
     */
    public static String truncate(String str) {
        if (str.length() <= 127) {
            return str;
        }
        return str.substring(0, 124).concat("...");
    }

    public static void beginTrace(String str) {
        Trace.beginSection(ApiCompat.sectionName(truncate(str)));
    }
}
