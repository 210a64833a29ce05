package net.jalnerio.jalnerio_app

import org.amnezia.awg.backend.GoBackend
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TunnelTest {
    private val peers = ArrayList<Peer>()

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
        assertEquals("127.0.0.1:${live.port}", via)
        assertTrue(dead.received > 0)
        awaitMain { dart.events.contains("on") }
        assertEquals(listOf("off", "connecting", "on"), dart.events.distinct())
        val stats = dart.call("stats") as Map<*, *>
        assertEquals(via, stats["via"])
        assertTrue((stats["rx"] as Number).toLong() > 0)
        assertTrue((stats["since"] as Number).toLong() > 0)
    }
}
