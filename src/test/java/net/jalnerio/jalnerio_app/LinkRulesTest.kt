/*
 * Checks LinkMtu's size decision, loss arithmetic, start-size and network-key rules, and
 * NetMemory's recording, eviction and text round trip. Each probe pair is a size and the number of
 * its three tries that were answered.
 */
package net.jalnerio.jalnerio_app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class LinkRulesTest {
    @Test
    fun decideLowersOnlyOnConfirmedLossWithASmallerSizePassing() {
        val lossy = listOf(1280 to 3, 1340 to 3, 1380 to 0, 1420 to 0)
        // Sizes 1380 and 1420 got no answers while 1340 got all three, so with confirmSeq 0 the
        // decision drops to 1340, the largest size that passed.
        assertEquals(1340, LinkMtu.decide(1420, 1420, 0.0, lossy, confirmSeq = 0).mtu)
        // With confirmSeq 2, or left at its default, the current 1420 is kept.
        assertEquals(1420, LinkMtu.decide(1420, 1420, 0.0, lossy, confirmSeq = 2).mtu)
        assertEquals(1420, LinkMtu.decide(1420, 1420, 0.0, lossy).mtu)
        // At 100% loss the note reads "gateway does not answer", and at 60% the result is not
        // measured.
        assertEquals("gateway does not answer", LinkMtu.decide(1420, 1420, 100.0, lossy, 0).note)
        assertFalse(LinkMtu.decide(1420, 1420, 60.0, lossy, 0).measured)
        // Probes that skip the current size leave a note instead of a decision.
        assertEquals("current size not tried", LinkMtu.decide(1420, 1420, 0.0, listOf(1280 to 3)).note)
        val clean = LinkMtu.decide(1420, 1420, 0.0, listOf(1280 to 3, 1420 to 3))
        assertTrue(clean.measured && clean.proven && !clean.changed)
        // When nothing passed, the note lists each size's loss and the repeated check.
        assertEquals("no size passed (1280 lost 3/3, 1420 lost 3/3, again 3/3)",
            LinkMtu.decide(1420, 1420, 0.0, listOf(1280 to 0, 1420 to 0), 0).note)
    }

    @Test
    fun lossStartMtuAndNetKey() {
        // One answer out of three tries is 2/3 lost, or 66.7%, and the average round trip is 20.
        // Two answers give 0% loss and an average of (20 + 10) / 2 = 15.
        assertEquals(66.7 to 20L, LinkMtu.loss(3, listOf(20L)))
        assertEquals(0.0 to 15L, LinkMtu.loss(2, listOf(20L, 10L)))
        assertEquals(100.0 to null, LinkMtu.loss(0, emptyList()))
        // now is set far enough ahead that timestamps of 0 are past the reverify window.
        val now = 10 * LinkMtu.REVERIFY_MS
        // A recent remembered 1340 is used. A stale one, or one equal to the default, falls back
        // to the default.
        assertEquals(1340 to "remembered", LinkMtu.startMtu(1420, NetMemory.Entry(1340, now, now), now))
        assertEquals(1420 to "default", LinkMtu.startMtu(1420, NetMemory.Entry(1340, 0, 0), now))
        assertEquals(1420 to "default", LinkMtu.startMtu(1420, NetMemory.Entry(1420, now, now), now))
        // Only a named Wi-Fi network gets a rememberable key. Without a name (blank counts as
        // none), the key becomes type?:suffix and is not rememberable.
        assertEquals("wifi:home" to true, LinkMtu.netKey("wifi", "home", null, "c"))
        assertEquals("wifi?:c" to false, LinkMtu.netKey("wifi", null, null, "c"))
        assertEquals("cellular?:c" to false, LinkMtu.netKey("cellular", null, " ", "c"))
        assertEquals("ethernet?:c" to false, LinkMtu.netKey("ethernet", null, null, "c"))
    }

    @Test
    fun netMemoryRecordsParsesAndEvicts() {
        val m = NetMemory(2)
        // 1200 is stored as 1280, the lowest size kept.
        assertTrue(m.record("a", 1200, 1, rememberable = true))
        assertEquals(1280, m.get("a")!!.mtu)
        assertFalse(m.record("b", 1340, 2, rememberable = false))
        // Recording the default size removes the entry and still returns true.
        assertTrue(m.record("a", 1420, 3, rememberable = true))
        assertNull(m.get("a"))
        // With capacity 2, a third put evicts the entry used longest ago.
        m.put("a", 1340, 1); m.put("b", 1340, 2); m.put("c", 1340, 3)
        assertNull(m.get("a"))
        // An existing entry is refreshed even when not rememberable: usedAt becomes 9.
        assertTrue(m.record("b", 1340, 9, rememberable = false))
        assertEquals(9L, m.get("b")!!.usedAt)
        // parse skips the malformed lines and keeps within capacity 2, restoring the same entries.
        val back = NetMemory.parse(m.serialize() + "\nbad\tline\n\tx\t1\t2", 2)
        assertEquals(2, back.size)
        assertEquals(m.get("c"), back.get("c"))
    }
}
