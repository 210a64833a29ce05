/*
 * Pins down the pure rules of SessionMark, CoreRefusal and KeyReissue. Each assertion compares a
 * list of results against a list of inputs, so one line records a whole table of cases. Nothing
 * here touches Android or shared state.
 */
package net.jalnerio.jalnerio_app

import net.jalnerio.jalnerio_app.CoreRefusal.of
import net.jalnerio.jalnerio_app.CoreRefusal.ofSessionStop
import org.junit.Assert.assertEquals
import org.junit.Test

/** The rules behind marks, refusals and reissued keys. */
class CoreRulesTest {
    @Test
    fun sessionMarkRules() {
        with(SessionMark) {
            // A takeover applies only when both key ids are equal and non-empty. A null or empty
            // id never matches.
            assertEquals(listOf(true, false, false, false), listOf(takeoverApplies("k1", "k1"), takeoverApplies("k2", "k1"),
                takeoverApplies(null, "k1"), takeoverApplies("", "")))
            // The age in seconds is the second argument minus the first, divided by 1000: (181000
            // - 1000) / 1000 = 180. 182000 gives 181, which comes back as null. A second argument
            // earlier than the first clamps to 0.
            assertEquals(listOf(180, null, 0), listOf(pressAgeS(1000, 181_000), pressAgeS(1000, 182_000), pressAgeS(5000, 0)))
            // A press is marked only when the state is "on" and both sequence numbers are equal
            // and not negative.
            assertEquals(listOf(true, false, false, false), listOf(pressMark("on", 3, 3), pressMark("alive", 3, 3),
                pressMark("on", 3, 2), pressMark("on", -1, -1)))
            // Of these three statuses, only 204 settles a press; a redirect or a server error does
            // not.
            assertEquals(listOf(true, false, false), listOf(pressSettled(204), pressSettled(302), pressSettled(500)))
            // Both "on" and "alive" act on a stop, but "off" does not.
            assertEquals(listOf(true, true, false), listOf(actsOnStop("on"), actsOnStop("alive"), actsOnStop("off")))
            // Equal sequence numbers with a non-null third value give one "on" mark. A null third
            // value or unequal numbers give none.
            assertEquals(listOf(listOf("on"), emptyList(), emptyList()), listOf(pressRetryMarks(2, 2, 10),
                pressRetryMarks(2, 2, null), pressRetryMarks(2, 1, 10)))
            // current requires equal numbers and the same key, with a null key and "" treated as
            // the same.
            assertEquals(listOf(true, true, false, false), listOf(current(1, "k", 1, "k"), current(1, null, 1, ""),
                current(0, "k", 1, "k"), current(1, "j", 1, "k")))
        }
    }

    @Test
    fun coreRefusalRules() {
        // subscription_inactive takes its trimmed reason as a suffix ("held" becomes
        // subscription_held). An unknown reason leaves it as subscription_inactive. Other errors
        // are trimmed, and key_gone and not_found give null here.
        assertEquals(listOf("subscription_held", "subscription_paused", "subscription_closed", "subscription_inactive", "key_paused", null, null),
            listOf(of("subscription_inactive", "held"), of("subscription_inactive", "paused"), of("subscription_inactive", " closed"),
                of("subscription_inactive", "x"), of(" key_paused ", null), of("key_gone", null), of("not_found", "held")))
        // revoked maps to key_gone, and moved, empty or null stops map to null. paused maps to
        // key_paused unless a second "paused" makes it subscription_paused. held, closed and
        // inactive get the subscription_ prefix, and anything else becomes "inactive".
        assertEquals(listOf("key_gone", null, null, null, "key_paused", "subscription_paused", "subscription_held", "subscription_closed", "subscription_inactive", "inactive"),
            listOf("revoked", "moved", "", null, "paused").map { ofSessionStop(it) } + ofSessionStop("paused", "paused") +
                listOf("held", "closed", "inactive", "other").map { ofSessionStop(it) })
        // The first argument wins when it is a known refusal; otherwise the second is used. Two
        // nulls give null.
        assertEquals(listOf("key_gone", "subscription_held", "key_paused", null), listOf(CoreRefusal.fromDart("key_gone", null),
            CoreRefusal.fromDart("x", "subscription_held"), CoreRefusal.fromDart("key_paused", "key_gone"), CoreRefusal.fromDart(null, null)))
        // Renewal passes for 200, for 403 with a JSON error body, and for 404 with an empty body.
        // It fails for 401, for 502, and for 404 with an HTML body.
        assertEquals(listOf(true, true, true, false, false, false), listOf(CoreRefusal.renewsPass(200, " {} "),
            CoreRefusal.renewsPass(403, "{\"error\":\"x\"}"), CoreRefusal.renewsPass(404, ""), CoreRefusal.renewsPass(401, "{}"),
            CoreRefusal.renewsPass(502, "{}"), CoreRefusal.renewsPass(404, "<html></html>")))
    }

    @Test
    fun keyReissueRules() {
        with(KeyReissue) {
            // A change in either the first or the second value counts. A null in the first pair,
            // or two identical pairs, does not.
            assertEquals(listOf(true, true, false, false, false), listOf(changed("a", "x", "b", "x"), changed("a", "x", "a", "y"),
                changed("a", null, "a", "y"), changed(null, "x", "b", "y"), changed("a", "x", "a", "x")))
            // A check is worth making only with the flag set, state "on", a non-empty key, and a
            // fourth value that is null or equal to that key.
            assertEquals(listOf(true, true, false, false, false, false), listOf(worthChecking(true, "on", "k", null),
                worthChecking(true, "on", "k", "k"), worthChecking(true, "on", "k", "j"), worthChecking(false, "on", "k", null),
                worthChecking(true, "connecting", "k", null), worthChecking(true, "on", "", null)))
        }
    }
}
