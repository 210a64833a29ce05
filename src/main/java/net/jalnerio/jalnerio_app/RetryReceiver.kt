/*
 * Receives the controller's alarm broadcast and passes it straight to VpnController.alarm.
 */
package net.jalnerio.jalnerio_app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** The controller's alarm (RETRY_REQUEST): a due retry, or the keep-alive check while on. */
class RetryReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        VpnController.get(context).alarm()
    }
}
