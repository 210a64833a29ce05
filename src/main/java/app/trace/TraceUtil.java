/*
 * Opens platform trace sections with names capped at 127 characters. A longer name keeps its first
 * 124 characters plus "...", so a 200-character name becomes exactly 127.
 */
package app.trace;

import android.os.Trace;

import app.compat.ApiCompat;

public abstract class TraceUtil implements AutoCloseable {
    public static String truncate(String name) {
        if (name.length() <= 127) {
            return name;
        }
        return name.substring(0, 124).concat("...");
    }

    public static void beginTrace(String name) {
        Trace.beginSection(ApiCompat.sectionName(truncate(name)));
    }
}
