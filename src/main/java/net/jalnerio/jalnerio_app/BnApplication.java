/*
 * Sets up the app when the process starts. onCreate wraps each setup step in its own try, so one
 * failure does not stop the rest. It registers a callback that sends always-on events to the VPN
 * controller. It then resumes the controller on a named background thread so that onCreate returns
 * without waiting for it.
 */
package net.jalnerio.jalnerio_app;

import android.app.Application;
import android.content.Context;

import org.amnezia.awg.backend.GoBackend;

public final class BnApplication extends Application {
    public static void alwaysOnFor(Context context) {
        onAlwaysOn(context);
    }

    public static void resumeFor(BnApplication application, Context context) {
        resume(application, context);
    }

    private static final void onAlwaysOn(Context context) {
        VpnController.Companion.get(context).onAlwaysOn();
    }

    private static final void resume(BnApplication application, Context context) {
        try {
            VpnController.Companion.get(context).resumeAfterProcessStart();
        } catch (Throwable th) {}
    }

    @Override
    public void onCreate() {
        super.onCreate();
        try { Diag.INSTANCE.start(this); } catch (Throwable t) {}
        try { Push.INSTANCE.ensureApp(this); } catch (Throwable t) {}
        try { Push.INSTANCE.ensureChannel(this); } catch (Throwable t) {}
        try { Updates.INSTANCE.dropIfStore(this); } catch (Throwable t) {}
        try {
            Context c = getApplicationContext();
            GoBackend.setAlwaysOnCallback(() -> alwaysOnFor(c));
        } catch (Throwable t) {}
        final Context c = getApplicationContext();
        // resume catches every Throwable, so a failure on this thread does not reach the thread's
        // uncaught handler.
        Thread t = new Thread(() -> resume(this, c));
        t.setName("bn-resume");
        t.start();
    }
}
