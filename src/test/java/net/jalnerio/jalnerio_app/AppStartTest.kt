/*
 * Checks what application start-up and opening MainActivity leave in place under Robolectric. The
 * first test checks that Diag accepts notes, that a FirebaseApp exists, that the Push notification
 * channel is registered, and that the system starting the engine's VPN service reaches the
 * controller. The second test drives MainActivity's method and event channels from Dart's side
 * through the activity's DartExecutor.
 */
package net.jalnerio.jalnerio_app

import android.app.NotificationManager
import android.content.Intent
import android.net.VpnService
import android.os.Looper
import com.google.firebase.FirebaseApp
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import org.amnezia.awg.backend.GoBackend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun appStartSetsUpDiagPushAndTheAlwaysOnCallback() {
        // Notes reach the file only once Diag has started.
        Diag.note("app start")
        // take returns a map, and its "notes" entry must already include the note just written.
        assertTrue(Diag.take()["notes"]!!.contains("app start"))
        // A non-empty app list shows that start-up initialized Firebase.
        assertFalse(FirebaseApp.getApps(app).isEmpty())
        assertTrue(app.getSystemService(NotificationManager::class.java)!!.getNotificationChannel(Push.CHANNEL) != null)
        // The system starting the engine's service for always-on reaches the controller.
        EngineService.expected = false
        Robolectric.buildService(GoBackend.VpnService::class.java, Intent(VpnService.SERVICE_INTERFACE)).create().startCommand(0, 1)
        assertTrue(EngineService.expected)
    }

    @Test
    fun openingTheAppJoinsDartToTheController() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).create()
        val activity = controller.get()
        val dart = activity.flutterEngine!!.dartExecutor
        val actions = ArrayList<Any?>()
        // The handler records the arguments of every call Android makes to Dart on CHANNEL, then
        // answers it with success.
        dart.dartSetMethodHandler(MainActivity.CHANNEL) { call, result -> actions += call.arguments; result.success(null) }
        // A new intent carrying the extra bn_action=connect makes the activity pass "connect" on
        // to Dart.
        controller.newIntent(Intent(activity, MainActivity::class.java).putExtra("bn_action", "connect"))
        assertEquals(listOf<Any?>("connect"), actions)
        val events = ArrayList<Any?>()
        dart.dartListen(MainActivity.EVENTS, null, EventChannel.EventSink { events += it })
        var stats: Any? = null
        dart.dartInvoke(MainActivity.CHANNEL, "stats", null, object : MethodChannel.Result {
            override fun success(result: Any?) { stats = result }
            override fun error(code: String, message: String?, details: Any?) {}
            override fun notImplemented() {}
        })
        // Drains the main looper so the posted state event and the stats reply both arrive before
        // the assertions.
        shadowOf(Looper.getMainLooper()).idle()
        // The listener first receives the current state, "off".
        assertEquals(listOf<Any?>("off"), events)
        // With no connection yet, the stats map reports rx as 0.
        assertEquals(0, (stats as Map<*, *>)["rx"])
    }
}
