package net.jalnerio.jalnerio_app

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class BnMessagingService : FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        Push.prefs(this).edit().putString("token", token).apply()
    }

    override fun onMessageReceived(msg: RemoteMessage) {
        if (msg.data["kind"] == "takeover") {
            Diag.note("push: takeover -> moved away")
            runCatching {
                VpnController.get(applicationContext).takeover(
                    msg.data["title"], msg.data["body"], msg.data["key_id"]
                )
            }.onFailure {
                // If takeover throws, the push text is still shown, falling back to a default
                // title and an empty body.
                Push.show(
                    this,
                    msg.data["title"] ?: NativeTexts.INSTANCE.get(this, "android.moved.title", "Подключение перенесено"),
                    msg.data["body"] ?: "",
                )
            }
            // A takeover message never reaches the generic notification below.
            return
        }
        if (msg.data["kind"] == "key_reissued") {
            Diag.note("push: key reissued")
            runCatching {
                VpnController.get(applicationContext).keyReissued(msg.data["key_id"])
            }
        }
        // Notification payload first, data payload as fallback
        val note = msg.notification
        // Messages without a title in either payload show nothing. This includes key_reissued
        // messages, which also reach this point.
        val title = note?.title ?: msg.data["title"] ?: return
        Push.show(this, title, note?.body ?: msg.data["body"] ?: "")
    }
}
