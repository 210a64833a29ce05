/*
 * End-to-end tunnel tests that go through the Dart bridge, VpnController and the engine config,
 * using local UDP peers and a TLS TCP relay. They cover endpoint order and memory, relay pin
 * checks, split apps, the three ways to turn the tunnel off, retries with backoff, network
 * changes, boot start and always-on start. tearDown drops the controller and closes every peer
 * made through peer(), so no test inherits another's sockets or controller state.
 */
package net.jalnerio.jalnerio_app

import android.app.AlarmManager
import android.app.NotificationManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.VpnService
import android.os.Looper
import android.service.quicksettings.Tile
import java.time.Duration
import org.amnezia.awg.backend.GoBackend
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowVpnService
import android.content.Intent
import net.jalnerio.stubs.LoopbackTls
import net.jalnerio.stubs.RelayServer
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TunnelTest {
    private val peers = ArrayList<Peer>()

    /**
     * Recorded in peers so that tearDown closes it.
     */
    private fun peer() = Peer().also { peers += it }

    @After
    fun tearDown() {
        dropController()
        peers.forEach { it.close() }
    }

    @Test
    fun connectTriesTheEndpointsInOrderUntilOneAnswers() {
        val dead = peer().apply { answering = false }
        val live = peer()
        val dart = Dart()
        val via = dart.call("connect", connectArgs(bundle(endpoint(dead.port), endpoint(live.port))))
        // connect returns the endpoint that answered. The dead endpoint was tried first, which is
        // why it received packets.
        assertEquals("127.0.0.1:${live.port}", via)
        assertTrue(dead.received > 0)
        awaitMain { dart.events.contains("on") }
        // States can repeat, so distinct() checks only their order: off, then connecting, then on.
        assertEquals(listOf("off", "connecting", "on"), dart.events.distinct())
        val stats = dart.call("stats") as Map<*, *>
        assertEquals(via, stats["via"])
        assertTrue((stats["rx"] as Number).toLong() > 0)
        assertTrue((stats["since"] as Number).toLong() > 0)
    }

    @Test
    fun connectOverTheTcpRelayRefusesAWrongPin() {
        val live = peer()
        RelayServer(LoopbackTls.shared()).start().use { relay ->
            val tcp = { pin: String -> endpoint(relay.port()) { put("transport", "tcp").put("target_port", live.port).put("tls_sha256", JSONArray().put(pin)) } }
            val dart = Dart()
            // The first endpoint pins a hash that does not match the relay's certificate, and the
            // second pins the real one. Only one stream reaches the relay.
            val via = dart.call("connect", connectArgs(bundle(tcp("ab".repeat(32)), tcp(relay.pin()))))
            assertEquals("tcp 127.0.0.1:${relay.port()}", via)
            assertEquals(1, relay.streamsAccepted())
            assertTrue(live.received > 0)
            val endpoint = engine(VpnController.get(dart.activity)).config.getPeerValue("Endpoint")
            // The engine's peer Endpoint is a loopback port other than the relay's, so engine
            // traffic goes through a local port.
            assertTrue(endpoint.startsWith("127.0.0.1:") && endpoint != "127.0.0.1:${relay.port()}")
        }
    }

    @Test
    fun splitAppsReachTheEngineConfig() {
        val live = peer()
        val dart = Dart()
        val vc = VpnController.get(dart.activity)
        // The blank entry is dropped and the rest are sorted, so org.b, org.a and " " become
        // org.a, org.b.
        dart.call("setSplitApps", mapOf("apps" to listOf("org.b", "org.a", " ")))
        dart.call("setSplitMode", mapOf("mode" to "only"))
        dart.call("connect", connectArgs(bundle(endpoint(live.port))))
        assertEquals("org.a, org.b", engine(vc).config.getInterfaceValue("IncludedApplications"))
        assertEquals(null, engine(vc).config.getInterfaceValue("ExcludedApplications"))
        // The new mode takes effect on the next connect, which moves the same list to
        // ExcludedApplications.
        dart.call("setSplitMode", mapOf("mode" to "except"))
        dart.call("connect", connectArgs(bundle(endpoint(live.port))))
        assertEquals("org.a, org.b", engine(vc).config.getInterfaceValue("ExcludedApplications"))
    }

    @Test
    fun disconnectFromDartTheNoticeAndTheTile() {
        val live = peer()
        val dart = Dart()
        val vc = VpnController.get(dart.activity)
        val notices = dart.activity.getSystemService(NotificationManager::class.java)!!
        val prefs = dart.activity.getSharedPreferences("bn_tunnel", 0)
        // The bridge call, the notice's DisconnectReceiver and a tile click must each end in the
        // same off state.
        val offs = listOf<() -> Unit>(
            { dart.call("disconnect") },
            { DisconnectReceiver().onReceive(dart.activity, Intent()) },
            { Robolectric.buildService(TunnelTile::class.java).create().get().onClick() },
        )
        for (off in offs) {
            dart.call("connect", connectArgs(bundle(endpoint(live.port))))
            assertTrue(prefs.getBoolean("want", false))
            off()
            // Off means state off and no engine config, with want cleared as well.
            awaitMain { vc.state == "off" && engine(vc).config == null }
            assertFalse(prefs.getBoolean("want", true))
            assertFalse(notices.activeNotifications.any { it.id == TunnelNotice.NOTE_ID })
            assertEquals(Tile.STATE_INACTIVE, tileShown().state)
        }
        awaitMain { dart.events.last() == "off" }
    }

    @Test
    fun aFailedConnectRetriesWithBackoffUntilThePeerAnswers() {
        val peer = peer().apply { answering = false }
        val dart = Dart()
        val vc = VpnController.get(dart.activity)
        val prefs = dart.activity.getSharedPreferences("bn_tunnel", 0)
        val timing = VpnController.Timing(retryMinSec = 10, retryMaxSec = 15).toJson()
        // The peer stays silent, so connect reports error:no_answer and leaves the controller in
        // the error state with a retry scheduled.
        assertEquals("error:no_answer", dart.call("connect", connectArgs(bundle(endpoint(peer.port))) + ("timing" to timing)))
        assertEquals("error", vc.state)
        assertTrue(prefs.getLong("retry_at", 0) > System.currentTimeMillis())
        // With retryMinSec 10 and retryMaxSec 15, the saved backoff after this failure is 15000
        // ms.
        assertEquals(15000L, prefs.getLong("backoff_ms", 0))
        // The watchdog's tick leaves the tunnel to the scheduled retry.
        val retryAt = prefs.getLong("retry_at", 0)
        // checkTunnel is private, so the test calls it through reflection the same way the
        // watchdog would.
        VpnController::class.java.getDeclaredMethod("checkTunnel", String::class.java, Boolean::class.javaPrimitiveType)
            .apply { isAccessible = true }.invoke(vc, "watchdog", true)
        Thread.sleep(3000)
        // The watchdog tick must leave both retry_at and backoff_ms as they were.
        assertEquals(listOf(retryAt, 15000L), listOf(prefs.getLong("retry_at", 0), prefs.getLong("backoff_ms", 0)))
        peer.answering = true
        // The retry job and the alarm come due together: one pass runs.
        val alarm = shadowOf(dart.activity.getSystemService(AlarmManager::class.java)).nextScheduledAlarm!!.operation!!
        // Firing the same alarm twice must still give exactly two connecting events in total: the
        // first attempt and one retry.
        alarm.send()
        alarm.send()
        awaitMain { vc.state == "on" }
        // A retry that succeeds clears retry_at.
        assertEquals(0L, prefs.getLong("retry_at", 0))
        Thread.sleep(3000)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(2, dart.events.count { it == "connecting" })
    }

    @Test
    fun aNearPeerAnswersAShortTryEveryTime() {
        val live = peer()
        val dart = Dart()
        // With a 700 ms try window, five connects in a row all reach the loopback peer.
        repeat(5) { assertEquals("127.0.0.1:${live.port}", dart.call("connect", connectArgs(bundle(endpoint(live.port)), tryMs = 700))) }
    }

    /** The quick settings tile as the system shows it: bound, then listening. */
    private fun tileShown(): Tile =
        Robolectric.buildService(TunnelTile::class.java).create().get().apply { onStartListening() }.qsTile

    private fun networkLost(net: Network) {
        val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)!!
        // Calls onLost on every registered callback, as the system does when a network drops.
        shadowOf(cm).networkCallbacks.forEach { it.onLost(net) }
    }

    @Test
    fun theEndpointThatWorkedOnANetworkIsTriedFirstThere() {
        homeWifi()
        val dead = peer().apply { answering = false }
        val live = peer()
        val dart = Dart()
        // The same bundle is used twice on home Wi-Fi. The live endpoint is remembered, so the
        // second connect skips the dead one and its packet count stays the same.
        val b = bundle(endpoint(dead.port), endpoint(live.port))
        dart.call("connect", connectArgs(b))
        val before = dead.received
        assertEquals("127.0.0.1:${live.port}", dart.call("connect", connectArgs(b)))
        assertEquals(before, dead.received)
    }

    @Test
    fun aNetworkChangeLeavesALiveTunnelAndReconnectsADeadOne() {
        val net = homeWifi()
        val peer = peer()
        val dart = Dart()
        dart.call("connect", connectArgs(bundle(endpoint(peer.port))))
        networkLost(net)
        // After this loss the tunnel is still alive, and 4 s plus idling the main looper brings no
        // new connecting event.
        Thread.sleep(4000)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, dart.events.count { it == "connecting" })
        peer.answering = false
        networkLost(net)
        // With the peer silent, the next loss leads to a reconnect within 45 s.
        awaitMain(45000) { dart.events.count { it == "connecting" } == 2 }
        peer.answering = true
        awaitMain { dart.events.last() == "on" }
    }

    @Test
    fun theRelayGoesBackToUdpEndpointZeroAfterANetworkChange() {
        val net = homeWifi()
        val udp = peer().apply { answering = false }
        val live = peer()
        RelayServer(LoopbackTls.shared()).start().use { relay ->
            val tcp = endpoint(relay.port()) { put("transport", "tcp").put("target_port", live.port).put("tls_sha256", JSONArray().put(relay.pin())) }
            val dart = Dart()
            // The UDP endpoint at index 0 is silent, so connect falls back to the relay.
            assertEquals("tcp 127.0.0.1:${relay.port()}", dart.call("connect", connectArgs(bundle(endpoint(udp.port), tcp))))
            udp.answering = true
            networkLost(net)
            // After the network change the tunnel returns to UDP endpoint 0 once it answers, and
            // the relay's stream is closed.
            awaitMain(40000) { (dart.call("stats") as Map<*, *>)["via"] == "127.0.0.1:${udp.port}" }
            awaitMain { relay.openStreams() == 0 }
        }
    }

    @Test
    fun bootReconnectsTheWantedTunnelAndFinishesTheBroadcastOnce() {
        val live = peer()
        val app = RuntimeEnvironment.getApplication()
        // The boot start reads the saved bundle, want true and a 1500 ms try window.
        app.getSharedPreferences("bn_tunnel", 0).edit().putString("bundle", bundle(endpoint(live.port)))
            .putBoolean("want", true).putLong("try_ms", 1500).apply()
        // Autoconnect must also be on in the Flutter preferences.
        app.getSharedPreferences("FlutterSharedPreferences", 0).edit().putBoolean("flutter.autoconnect", true).apply()
        // A null prepare result means VPN permission has already been granted.
        ShadowVpnService.setPrepareResult(null)
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.packageName))
        awaitMain { VpnController.get(app).state == "on" }
        // Advances the main looper by 9 s so that delayed work started at boot gets its turn
        // before the tile and the notice are checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9))
        assertEquals(Tile.STATE_ACTIVE, tileShown().state)
        assertEquals("Подключено", tileShown().subtitle)
        assertTrue(app.getSystemService(NotificationManager::class.java)!!.activeNotifications.any { it.id == TunnelNotice.NOTE_ID })
    }

    @Test
    fun alwaysOnBringsUpTheSavedBundle() {
        val live = peer()
        val app = RuntimeEnvironment.getApplication()
        app.getSharedPreferences("bn_tunnel", 0).edit().putString("bundle", bundle(endpoint(live.port))).apply()
        ShadowVpnService.setPrepareResult(null)
        // Starting the engine service with the VpnService interface action brings up the saved
        // bundle with neither a want flag nor a Dart call.
        Robolectric.buildService(GoBackend.VpnService::class.java, Intent(VpnService.SERVICE_INTERFACE)).create().startCommand(0, 1)
        awaitMain { VpnController.get(app).state == "on" }
        // Under Robolectric the service reports api 35, with always-on and lockdown both off.
        assertEquals(mapOf("known" to true, "always_on" to false, "lockdown" to false, "api" to 35), EngineService.lockdownState())
    }
}
