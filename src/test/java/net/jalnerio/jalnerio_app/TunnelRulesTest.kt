/*
 * Unit tests for the TCP fallback path and the retry rules. They cover TcpFraming's stream header
 * and length-prefixed frames, TcpShim relaying local UDP datagrams over a stream that reconnects,
 * its sender latching and pause growth, UdpBackoff's per-network delays, and NetIdentity's network
 * keys. The shim relay test uses a real loopback server socket and a UDP socket in place of the
 * engine; the rest call the rules directly.
 */
package net.jalnerio.jalnerio_app

import java.io.ByteArrayInputStream
import java.io.DataInputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TunnelRulesTest {
    @Test
    fun framingHeaderAndFramesRoundTrip() {
        // The header is the four ASCII bytes BNT1 followed by the target port in big-endian order:
        // 443 becomes 0x01 0xBB.
        assertArrayEquals(byteArrayOf('B'.code.toByte(), 'N'.code.toByte(), 'T'.code.toByte(), '1'.code.toByte(), 0x01, 0xBB.toByte()),
            TcpFraming.header(443))
        // Ports outside 1..65535 produce no header.
        assertNull(TcpFraming.header(0))
        assertNull(TcpFraming.header(65536))
        val frame = TcpFraming.frame(ByteArray(1300) { it.toByte() }, 0, 1300)!!
        // A frame starts with a two-byte big-endian length, so 1300 becomes 0x05 0x14.
        assertEquals(0x05, frame[0].toInt())
        assertEquals(0x14, frame[1].toInt())
        val buf = ByteArray(TcpFraming.MAX_DATAGRAM)
        assertEquals(1300, TcpFraming.readFrame(DataInputStream(ByteArrayInputStream(frame)), buf))
        // 1299 as a byte is 19, which shows the payload arrived through to its last byte.
        assertEquals(1299.toByte(), buf[1299])
    }

    @Test
    fun shimReplaysWhatQueuedWhileTheStreamWasDown() {
        val streams = LinkedBlockingQueue<Socket>()
        ServerSocket(0, 5, InetAddress.getLoopbackAddress()).use { server ->
            Thread { while (!server.isClosed) runCatching { streams.put(server.accept()) } }.apply { isDaemon = true }.start()
            // The retry delay and drop pause of 50 ms keep reconnection well inside the 300 ms the
            // test waits later.
            val shim = TcpShim(5000, { Socket("127.0.0.1", server.localPort) }, retryDelaysMs = longArrayOf(50), dropMinMs = 50)
            shim.start()
            DatagramSocket().use { engine ->
                val first = streams.poll(5, TimeUnit.SECONDS)!!
                val input = DataInputStream(first.getInputStream())
                val header = ByteArray(6).also { input.readFully(it) }
                // On every new stream the shim first writes the header for its target port, 5000.
                assertArrayEquals(TcpFraming.header(5000), header)
                val to = InetSocketAddress("127.0.0.1", shim.localPort)
                // A 148-byte datagram from the local UDP socket comes out of the stream as one
                // 148-byte frame.
                engine.send(DatagramPacket(ByteArray(148), 148, to))
                val buf = ByteArray(TcpFraming.MAX_DATAGRAM)
                assertEquals(148, TcpFraming.readFrame(input, buf))
                first.close()
                // Closes the first stream from the server side, so the next datagram can only
                // arrive on a new stream.
                Thread.sleep(300)
                engine.send(DatagramPacket(ByteArray(200) { 7 }, 200, to))
                val second = DataInputStream(streams.poll(5, TimeUnit.SECONDS)!!.getInputStream())
                second.readFully(ByteArray(6))
                // The 200-byte datagram arrives whole after the second stream's header, so it was
                // held and sent once the shim reconnected.
                assertEquals(200, TcpFraming.readFrame(second, buf))
                assertEquals(7.toByte(), buf[0])
                assertTrue(shim.reconnects.get() >= 1)
            }
            shim.close()
        }
    }

    @Test
    fun shimRelatchesOnlyAfterSilenceAndWithAHandshakeSizedDatagram() {
        // The factory throws because accept() decides latching without ever opening a stream.
        val shim = TcpShim(5000, { throw IllegalStateException() })
        val now = System.currentTimeMillis()
        val engine = InetSocketAddress("127.0.0.1", 1000)
        val other = InetSocketAddress("127.0.0.1", 2000)
        // The first sender latches with a datagram of any size.
        assertTrue(shim.accept(engine, 32, now))
        // A second sender is refused while the first one is still active.
        assertFalse(shim.accept(other, 148, now))
        assertFalse(shim.accept(other, 147, now + 30_000))
        // After 30 s of silence the other sender takes over with a 148-byte datagram, while a
        // 147-byte one is refused.
        assertTrue(shim.accept(other, 148, now + 30_000))
        // Once the shim has relatched, the old sender is refused.
        assertFalse(shim.accept(engine, 32, now + 30_000))
        shim.close()
    }

    @Test
    fun dropPauseDoublesToTheCap() {
        // The pause is min × 2^(n−1), so 1 gives 1000 and 3 gives 4000. At 60 the pause stops at
        // the 15000 cap, and a min of 0 stays 0.
        assertEquals(1000L, TcpShim.dropPauseMs(1, 1000, 15000))
        assertEquals(4000L, TcpShim.dropPauseMs(3, 1000, 15000))
        assertEquals(15000L, TcpShim.dropPauseMs(60, 1000, 15000))
        assertEquals(0L, TcpShim.dropPauseMs(3, 0, 15000))
        // relayKeepalive returns 25 for both 0 and 60.
        assertEquals(25, TcpShim.relayKeepalive(0))
        assertEquals(25, TcpShim.relayKeepalive(60))
    }

    @Test
    fun udpBackoffGrowsPerNetworkAndResetsOnAnother() {
        val b = UdpBackoff()
        // With no failures recorded, the delay is the base passed in, 120.
        assertEquals(120L, b.delayFor("home", 120, 0))
        assertEquals(1800L, b.failed("home", 0))
        // Failures step through 1800, 7200 and 21600 and then stay at 21600. From then on delayFor
        // returns the backoff instead of the base.
        assertEquals(7200L, b.failed("home", 1000))
        assertEquals(7200L, b.delayFor("home", 120, 1000))
        assertEquals(21600L, b.failed("home", 2000))
        assertEquals(21600L, b.failed("home", 3000))
        assertEquals(0L, b.remainingMs("cafe", 3000))
        // A failure on a different network starts again from 1800.
        assertEquals(1800L, b.failed("cafe", 3000))
        b.succeeded()
        // succeeded clears the backoff.
        assertEquals(0L, b.remainingMs("cafe", 3000))
    }

    @Test
    fun netIdentityRemembersNamedWifiOnly() {
        val app = RuntimeEnvironment.getApplication()
        fun wifi(ssid: String?): NetIdentity.Id = NetIdentity.of(app, homeWifi(ssid))
        val home = wifi("home")
        assertTrue(home.rememberable)
        assertEquals("wifi", home.kind)
        // Keys are 24 characters long, equal for the same SSID and different for different SSIDs.
        assertEquals(24, home.key.length)
        assertEquals(home, wifi("home"))
        assertTrue(home.key != wifi("cafe").key)
        assertFalse(wifi(null).rememberable)
        // Without a network the kind is other, it is not rememberable, and the key is the same on
        // every call.
        assertEquals(NetIdentity.Id("other", NetIdentity.of(app, null).key, false), NetIdentity.of(app, null))
    }
}
