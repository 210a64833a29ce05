/*
 * Runs VpnController end to end through MainActivity's channel, the way Dart calls it. A local
 * HTTPS core API server records marks and can answer with stops or refusals, while a loopback UDP
 * peer answers or stays silent. Each test builds a fresh peer, server and activity, and fetches
 * the process-wide controller. tearDown resets the texts, drops the controller and closes both
 * sockets, so no test inherits another's connection. The "bn_tunnel" preferences read as saved
 * hold what the controller persisted.
 */
package net.jalnerio.jalnerio_app

import android.app.NotificationManager
import android.content.Intent
import com.google.firebase.messaging.RemoteMessage
import io.flutter.plugin.common.MethodChannel
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The controller against the core API stand-in: marks, refusals, moved away, push. */
@RunWith(RobolectricTestRunner::class)
class CoreTest {
    private val app = RuntimeEnvironment.getApplication()
    private val peer = Peer()
    private val core = coreApi()
    private val saved = app.getSharedPreferences("bn_tunnel", 0)
    private val dart = Dart()
    private val vc = VpnController.get(app)

    init {
        // Flutter's shared preferences store keys under the "flutter." prefix. These entries point
        // the app at this server and turn autoconnect on.
        app.getSharedPreferences("FlutterSharedPreferences", 0).edit().putString("flutter.api_base_ok", core.baseUrl())
            .putBoolean("flutter.autoconnect", true).commit()
    }

    @After
    fun tearDown() {
        // Undoes any setTexts call so the next test sees the "ru" language with no texts.
        NativeTexts.INSTANCE.set(app, "ru", emptyMap())
        dropController()
        peer.close()
        core.close()
    }

    /**
     * By default marks go to the server's HTTPS marks path. Passing another URL tests where marks
     * must not be sent.
     */
    private fun report(url: String = core.baseUrl() + "/api/marks/") = JSONObject().put("url", url)
        .put("install_id", "i1").put("secret", "s1").put("key_id", "k1").put("app_version", "1.2").toString()

    private fun connect(report: String = report(), tryMs: Long = 1500) =
        dart.call("connect", connectArgs(bundle(endpoint(peer.port)), tryMs, report))

    /**
     * Same bundle, but with the interface's private key replaced by the given value.
     */
    private fun keyed(key: String) = JSONObject(bundle(endpoint(peer.port))).apply { getJSONObject("interface").put("private_key", key) }.toString()

    /**
     * Only notifications on the Push channel, each rendered as "title|text".
     */
    private fun notes() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        .filter { it.channelId == Push.CHANNEL }.map { it.extras.getString("android.title") + "|" + it.extras.getString("android.text") }

    /**
     * Off means the event was seen, the state is "off", and the engine holds no config.
     */
    private fun awaitOff(event: String) =
        awaitMain { dart.events.contains(event) && vc.state == "off" && engine(vc).config == null }

    @Test
    fun marksCarryTheReportPressAndLinkOverHttpsOnly() {
        // connect answers with the endpoint it joined.
        assertEquals("127.0.0.1:${peer.port}", connect())
        val on = core.awaitMarks(1, 10000)[0]
        val j = on.json()
        assertEquals(listOf("on", "i1", "s1", "k1", "1.2", "127.0.0.1:${peer.port}", true, listOf("closed"), "closed"),
            listOf(j["state"], j["install_id"], j["secret"], j["key_id"], j["app_version"], j["via"], j["press"], j["caps"], on.caps()))
        // JSON numbers come back as Long, so the bundle's 1420 MTU is compared as 1420L.
        assertEquals(1420L, (j["link"] as Map<*, *>)["mtu"])
        dart.call("disconnect")
        val off = core.awaitMarks(2, 10000)[1].json()
        assertEquals(listOf("off", null, null), listOf(off["state"], off["press"], off["link"]))
        // With a plain-HTTP report URL, neither connect nor disconnect sends a mark. After half a
        // second the count is still the two marks from before.
        connect(report("http://127.0.0.1:${core.port()}/api/marks/"))
        dart.call("disconnect")
        awaitMain { vc.state == "off" }
        Thread.sleep(500)
        assertEquals(2, core.marks().size)
    }

    @Test
    fun aStopAnswerRefusesTheKey() {
        dart.call("setTexts", mapOf("lang" to "en", "texts" to mapOf("android.paused.title" to "Paused", "android.paused.body" to "Ask us")))
        // The server's answer to k1's next mark is a stop with reason "paused", so the key is
        // refused.
        core.stopNext("k1", "paused", null)
        connect()
        awaitOff("inactive")
        // The refusal turns off "want", clears the saved bundle and report, and records
        // key_paused.
        assertEquals(listOf(false, null, null, "key_paused"), listOf(saved.getBoolean("want", true),
            saved.getString("bundle", null), saved.getString("report", null), saved.getString("last_refusal", null)))
        // The notification uses the texts that Dart set.
        assertEquals(listOf("Paused|Ask us"), notes())
    }

    /** Refusals met in a retry pass: the core's 403 body, then Dart's answers when the core has no bundle. */
    @Test
    fun refusalsOfTheCoreAndOfDart() {
        // Returns a setup step that installs a Dart handler giving the chosen answer when the
        // controller asks Dart.
        fun dartSays(answer: (MethodChannel.Result) -> Unit) = { dart.executor.dartSetMethodHandler(MainActivity.CHANNEL) { _, r -> answer(r) } }
        val cases = listOf(
            { core.refuse("k1", "subscription_inactive", "held") } to "subscription_held",
            dartSays { it.success(" key_paused ") } to "key_paused",
            dartSays { it.success(mapOf("error" to "subscription_inactive", "reason" to "closed")) } to "subscription_closed",
            dartSays { it.error("key_gone", null, null) } to "key_gone",
            dartSays { it.error("update_required", null, null) } to "update_required",
        )
        // With the peer silent, every connect fails after its 300 ms try. This leaves the refusal
        // to be found in the retry pass that the alarm starts.
        peer.answering = false
        for ((setUp, refusal) in cases) {
            // Clears the previous case's core refusal so only this case's setup decides the
            // result.
            core.clearRefusal("k1")
            setUp()
            assertEquals("error:no_answer", connect(tryMs = 300))
            // The alarm is fired only after the failed apply has finished.
            awaitMain { !vc.applying }
            vc.alarm()
            awaitMain { saved.getString("last_refusal", null) == refusal && vc.state == "off" }
        }
        awaitMain { dart.events.containsAll(listOf("inactive", "key_gone", "update_required")) }
        // The update_required answer leaves updates blocked.
        assertTrue(vc.updateBlocked())
        val asked = core.requests().size
        BootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        Thread.sleep(500)
        // While updates are blocked, a boot broadcast sends no request and the state stays off.
        assertEquals(listOf(asked, "off"), listOf(core.requests().size, vc.state))
    }

    @Test
    fun aStopWithoutARefusalMovesAway() {
        // A stop with an empty reason is not a refusal: the controller turns off and reports
        // "moved".
        core.stopNext("k1", "", null)
        connect()
        awaitOff("moved")
        assertEquals(true, dart.call("movedAwayHere"))
    }

    @Test
    fun pushMessages() {
        val push = Robolectric.buildService(BnMessagingService::class.java).create().get()
        fun send(vararg data: Pair<String, String>, title: String? = null) = push.onMessageReceived(RemoteMessage.Builder("x")
            .apply { data.forEach { addData(it.first, it.second) } }.apply { if (title != null) setNotification(title, "b") }.build())
        // The new FCM token is stored in Push's preferences.
        push.onNewToken("t1")
        assertEquals("t1", Push.prefs(app).getString("token", null))
        core.putKey("k1", bundle(endpoint(peer.port)))
        connect()
        // A takeover for another key, a reissue with an unchanged bundle, and news with no title
        // should change nothing.
        send("kind" to "takeover", "key_id" to "k2")
        send("kind" to "key_reissued", "key_id" to "k1")
        send("kind" to "news")
        awaitMain { core.requests().size == 2 }
        Thread.sleep(500)
        // Still on, with only the connect mark sent and no notification posted.
        assertEquals(listOf("on", 1, emptyList<String>()), listOf(vc.state, core.marks().size, notes()))
        send("kind" to "news", title = "Hi")
        assertEquals(listOf("Hi|b"), notes())
        // The server now holds a bundle with a different private key.
        core.putKey("k1", keyed("bmV3"))
        send("kind" to "key_reissued")
        // A reissue without a key_id still makes the controller fetch and apply the new key to the
        // running engine.
        awaitMain { vc.state == "on" && engine(vc).config.getInterfaceValue("PrivateKey") == "bmV3" }
        // A takeover naming this device's own key turns the tunnel off as moved away.
        send("kind" to "takeover", "key_id" to "k1", "title" to "Moved")
        awaitOff("moved")
        assertTrue(vc.movedAwayHere())
    }
}
