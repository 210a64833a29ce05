package net.jalnerio.jalnerio_app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.Handler
import android.os.Looper
import java.util.concurrent.atomic.AtomicBoolean

class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val boot = intent.action == Intent.ACTION_BOOT_COMPLETED
        val replaced = intent.action == Intent.ACTION_MY_PACKAGE_REPLACED
        if (!boot && !replaced) return
        val vc = VpnController.get(context)
        // A non-null intent means VPN consent is not granted, so nothing is started.
        if (VpnService.prepare(context) != null) return
        if (!vc.wantedOn() || vc.updateBlocked() || vc.movedAwayHere()) return
        // After a package update, reconnect runs even with autoconnect off. On boot it requires
        // autoconnect.
        if (!replaced && !vc.autoconnect) return
        val pending = goAsync()
        val finished = AtomicBoolean(false)
        // Finishes the pending broadcast once: on timeout or when the reconnect is done
        val release = { finishOnce(finished, pending) }
        Handler(Looper.getMainLooper()).postDelayed({ release() }, HOLD_MS)
        // The timeout and onDone share release, so whichever comes first finishes the broadcast
        // and the other does nothing.
        vc.reconnectInBackground(intent.action.toString(), force = true, onDone = release)
    }

    companion object {
        /**
         * Longest time in ms the goAsync broadcast is held open.
         */
        private const val HOLD_MS = 8000L

        private fun finishOnce(finished: AtomicBoolean, pending: BroadcastReceiver.PendingResult) {
            if (finished.compareAndSet(false, true)) pending.finish()
        }
    }
}
