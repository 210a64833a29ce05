// Stand-in for Firebase's FirebaseApp (com.google.firebase): the app-wide Firebase handle that
// push messaging needs set up first. It holds nothing; initializeApp keeps one per application
// (a process has one; Robolectric builds a new application per test, which starts with none).
package com.google.firebase;

import android.content.Context;
import java.util.ArrayList;
import java.util.List;

public final class FirebaseApp {
    private static Context owner;
    private static final List<FirebaseApp> apps = new ArrayList<>();

    private FirebaseApp() {
    }

    /** Sets up the app once; later calls return the same one. */
    public static synchronized FirebaseApp initializeApp(Context context) {
        List<FirebaseApp> current = appsOf(context);
        // Always makes an app, whereas Firebase's initializeApp reads its options from resources
        // and returns null when there are none.
        if (current.isEmpty()) current.add(new FirebaseApp());
        return current.get(0);
    }

    /** The apps set up so far: empty, or the one from initializeApp. */
    public static synchronized List<FirebaseApp> getApps(Context context) {
        return new ArrayList<>(appsOf(context));
    }

    private static List<FirebaseApp> appsOf(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (owner != app) {
            owner = app;
            apps.clear();
        }
        return apps;
    }
}
