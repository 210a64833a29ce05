package net.jalnerio.jalnerio_app;

import android.util.Log;

public final class LinkProbeKt {
    /**
     * Пишет сообщение в logcat и в Diag.
     */
    static final void dlogLink(String msg) {
        Log.i("bn-vpn", msg);
        // Diag entries carry a "vpn: " prefix; logcat uses the tag bn-vpn.
        Diag.INSTANCE.note("vpn: " + msg);
    }
}
