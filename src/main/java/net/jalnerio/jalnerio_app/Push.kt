/*
 * Helpers for push notices: ensureApp starts the Firebase app once, ensureChannel creates the
 * notice channel, prefs opens the private store for push state, and show posts a notice that opens
 * the app when tapped. show calls ensureChannel itself, so callers need no set-up order.
 */
package net.jalnerio.jalnerio_app

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.google.firebase.FirebaseApp

/** Push messages: the messaging app, the channel, the token's prefs and the notices shown. */
object Push {
    const val CHANNEL = "messages"
    /**
     * The default notice id; a later show with the same id replaces the earlier notice, and the id
     * differs from TunnelNotice's, so push notices never replace the tunnel notice.
     */
    private const val NOTE_ID = 16982

    fun ensureApp(context: Context) {
        // initializeApp runs only when no app exists yet, so repeat calls do nothing.
        if (FirebaseApp.getApps(context).isEmpty()) FirebaseApp.initializeApp(context)
    }

    fun ensureChannel(context: Context) {
        // Notification channels exist only from Android O onward; older versions post notices
        // without a channel.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        context.getSystemService(NotificationManager::class.java)?.createNotificationChannel(
            NotificationChannel(CHANNEL, NativeTexts.INSTANCE.get(context, "android.push.channel", "Сообщения"),
                NotificationManager.IMPORTANCE_DEFAULT))
    }

    fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences("bn_push", Context.MODE_PRIVATE)

    /** Opens the app when a notice is tapped. */
    fun openApp(context: Context, requestCode: Int): PendingIntent = PendingIntent.getActivity(context, requestCode,
        Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

    /** A notice that opens the app when tapped. */
    fun show(context: Context, title: String, body: String, id: Int = NOTE_ID) {
        ensureChannel(context)
        // The id doubles as the request code, so notices with different ids keep separate
        // PendingIntents.
        val open = openApp(context, id)
        val note = NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_tick)
            .setContentTitle(title)
            .setContentText(body)
            .setContentIntent(open)
            .setAutoCancel(true)
            .build()
        try {
            NotificationManagerCompat.from(context).notify(id, note)
        } catch (e: SecurityException) {
            // Without notification permission, the notice is dropped and only a diagnostic note is
            // kept.
            Diag.note("push: no notification permission")
        }
    }
}
