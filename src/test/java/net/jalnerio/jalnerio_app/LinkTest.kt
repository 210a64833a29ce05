/*
 * Runs a full connect through the Dart bridge while the shadowed ICMP socket limits the path MTU.
 * It then checks the MTU the engine settles on, the diagnostic note, and the per-network memory
 * kept in the bn_tunnel preferences. connectAndProbe sets up the Wi-Fi network, the VPN network
 * and the link MTU before connecting, because the probe runs as part of connect.
 */
package net.jalnerio.jalnerio_app

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [LinkShadowOs::class])
class LinkTest {
    private val peer = Peer()

    @After
    fun tearDown() {
        dropController()
        peer.close()
    }

    /** The VPN network the engine's tunnel runs as. */
    private fun tunnelNetwork() {
        val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)!!
        // Network 77 is registered as connected, of VPN type and with the VPN transport, so
        // ConnectivityManager queries report it as a VPN.
        val vpn = ShadowNetwork.newInstance(77)
        shadowOf(cm).addNetwork(vpn, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_VPN, 0, true, NetworkInfo.State.CONNECTED))
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_VPN)
        shadowOf(cm).setNetworkCapabilities(vpn, caps)
    }

    private fun connectAndProbe(linkMtu: Int): Pair<Dart, VpnController> {
        homeWifi()
        tunnelNetwork()
        // Has to be set before connect, because sendto reads it on every probe packet.
        LinkShadowOs.linkMtu = linkMtu
        val dart = Dart()
        dart.call("connect", connectArgs(bundle(endpoint(peer.port))))
        return dart to VpnController.get(dart.activity)
    }

    @Test
    fun lossAtTheLargeSizesLowersTheMtuRemembersAndReappliesIt() {
        val (dart, vc) = connectAndProbe(1340)
        // The tunnel starts at 1420 and must drop to 1340 on this link. The 90 s limit leaves room
        // for the probe's timeouts.
        awaitMain(90000) { engine(vc).config.mtu == 1340 }
        assertTrue(Diag.take()["notes"]!!.contains("mtu 1420\u21921340"))
        val memory = NetMemory.parse(dart.activity.getSharedPreferences("bn_tunnel", 0).getString("mtu_memory", null))
        // Exactly one entry: the MTU is remembered for the home Wi-Fi network.
        assertEquals(1, memory.size)
        dart.call("disconnect")
        dart.call("connect", connectArgs(bundle(endpoint(peer.port))))
        // Checked right after the second connect with no wait, so the remembered 1340 is applied
        // at the start rather than probed again.
        assertEquals(1340, engine(vc).config.mtu)
    }

    @Test
    fun aCleanLinkKeepsTheMtu() {
        val (dart, vc) = connectAndProbe(1500)
        // On a 1500 link the probe reports 1420 unchanged.
        awaitMain(90000) { Diag.take()["notes"]!!.contains("mtu 1420\u21921420") }
        assertEquals(1420, engine(vc).config.mtu)
        // When the MTU stays the same, nothing is remembered and the preference is never written.
        assertEquals(null, dart.activity.getSharedPreferences("bn_tunnel", 0).getString("mtu_memory", null))
    }
}
