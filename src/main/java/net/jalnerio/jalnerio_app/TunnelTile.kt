/*
 * A Quick Settings tile both shows and toggles the tunnel by reading VpnController's state: a tap
 * while on, connecting or retrying disconnects, and any other tap opens MainActivity with a
 * connect extra and collapses the panel. The tile refreshes only in onStartListening, so it shows
 * the state from when the panel opened.
 */
package net.jalnerio.jalnerio_app

import android.app.PendingIntent
import android.content.Intent
import android.os.Build
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService

/**
 * The Quick Settings tile: a tap turns the tunnel off, or opens the app to
 * connect.
 */
class TunnelTile : TileService() {

    override fun onClick() {
        super.onClick()
        val controller = VpnController.get(this)
        // These are the same three states that onStartListening shows as active, so a tap on an
        // active tile always disconnects.
        if (controller.state == "on" || controller.state == "connecting" || controller.state == "retrying") {
            controller.disconnect(true)
        } else {
            // Connecting goes through the app.
            Diag.note("tile: connect press -> the app")
            val open = Intent(this, MainActivity::class.java)
                .addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_SINGLE_TOP
                )
                .putExtra("bn_action", "connect")
            // From API 34 the collapse call takes a PendingIntent, and a mutability flag must be
            // set. FLAG_UPDATE_CURRENT keeps one intent under request code 4 and refreshes its
            // extras.
            if (Build.VERSION.SDK_INT >= 34) {
                startActivityAndCollapse(
                    PendingIntent.getActivity(
                        this,
                        4,
                        open,
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                    )
                )
            } else {
                @Suppress("DEPRECATION")
                startActivityAndCollapse(open)
            }
        }
    }

    override fun onStartListening() {
        super.onStartListening()
        val st = VpnController.get(this).state
        val on = st == "on"
        val busy = st == "connecting" || st == "retrying"
        qsTile?.let { tile ->
            tile.state = if (on || busy) Tile.STATE_ACTIVE else Tile.STATE_INACTIVE
            // Tile subtitles exist only from API 29, so older versions show just the active or
            // inactive state.
            if (Build.VERSION.SDK_INT >= 29) {
                tile.subtitle = when {
                    on -> NativeTexts.INSTANCE.get(this, "android.notice.connected", "Подключено")
                    busy -> NativeTexts.INSTANCE.get(this, "android.notice.connecting", "Подключаемся…")
                    else -> NativeTexts.INSTANCE.get(this, "android.tile.off", "Не подключено")
                }
            }
            // Changes to the tile take effect only after updateTile; without it the new state and
            // subtitle are never shown.
            tile.updateTile()
        }
    }
}
