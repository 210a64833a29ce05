/*
 * Receives a broadcast and asks the VPN controller to disconnect, passing true, for any intent;
 * the intent's contents are not read.
 */
package net.jalnerio.jalnerio_app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class DisconnectReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context ctx, Intent intent) {
        ctx.getClass();
        intent.getClass();
        VpnController.Companion.get(ctx).disconnect(true);
    }
}
