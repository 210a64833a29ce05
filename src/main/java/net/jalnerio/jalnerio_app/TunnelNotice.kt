/*
 * Keeps one ongoing tunnel notice in step with the controller's state: follow posts or updates the
 * notice under one id for on, connecting and retrying, and cancels it for any other state.
 */
package net.jalnerio.jalnerio_app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Icon
import android.os.Build

/** The ongoing notice of the tunnel: shown while on or connecting, with a disconnect action. */
object TunnelNotice {
    const val CHANNEL = "tunnel"
    const val NOTE_ID = 16980

    fun follow(context: Context, state: String) {
        val mgr = context.getSystemService(NotificationManager::class.java) ?: return
        val on = state == "on"
        // Any state other than these three, an unknown one included, removes the notice.
        if (!on && state != "connecting" && state != "retrying") {
            mgr.cancel(NOTE_ID)
            return
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Low importance keeps the notice silent, and creating the channel again reuses the
            // same channel id.
            mgr.createNotificationChannel(NotificationChannel(CHANNEL,
                NativeTexts.INSTANCE.get(context, "android.notice.channel", "Подключение"), NotificationManager.IMPORTANCE_LOW))
        }
        val open = Push.openApp(context, 0)
        // The action's broadcast goes to DisconnectReceiver; request code 0 with UPDATE_CURRENT
        // reuses one PendingIntent across updates.
        val off = PendingIntent.getBroadcast(context, 0, Intent(context, DisconnectReceiver::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        @Suppress("DEPRECATION")
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) Notification.Builder(context, CHANNEL)
            else Notification.Builder(context)
        // setOnlyAlertOnce stops the move from connecting to on from alerting again, and
        // setOngoing keeps the notice from being swiped away.
        val note = builder
            .setSmallIcon(R.drawable.ic_stat_tick)
            .setContentTitle(if (on) NativeTexts.INSTANCE.get(context, "android.notice.connected", "Подключено")
                else NativeTexts.INSTANCE.get(context, "android.notice.connecting", "Подключаемся…"))
            .setContentIntent(open)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .addAction(Notification.Action.Builder(Icon.createWithResource(context, R.drawable.ic_stat_tick),
                NativeTexts.INSTANCE.get(context, "android.notice.disconnect", "Отключить"), off).build())
            .build()
        // The same NOTE_ID is used every time, so each call updates the one notice.
        mgr.notify(NOTE_ID, note)
    }
}
