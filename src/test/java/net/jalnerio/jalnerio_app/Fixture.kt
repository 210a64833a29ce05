/*
 * Shared helpers for the controller tests. Peer is a loopback UDP responder whose replies can be
 * switched off. Dart drives MainActivity's channels and collects its events. awaitMain pumps the
 * main looper in step with real time, since every Dart answer and event is delivered there.
 * coreApi starts the HTTPS server and makes the app trust it. The JSON builders shape connect
 * bundles, the reflection helpers reach the controller's static instance and its lazy engine, and
 * homeWifi rewrites the active network's capabilities.
 */
package net.jalnerio.jalnerio_app

import android.app.Notification
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Looper
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import java.io.Closeable
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.time.Duration
import java.util.HexFormat
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.HttpsURLConnection
import net.jalnerio.stubs.CoreApiServer
import net.jalnerio.stubs.LoopbackTls
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowWifiInfo
import org.robolectric.shadows.ShadowVpnService

/** A WireGuard peer on loopback: answers each datagram while [answering]. */
class Peer : Closeable {
    /**
     * Port 0 lets the system pick a free loopback port, which port then exposes.
     */
    private val socket = DatagramSocket(InetSocketAddress(InetAddress.getLoopbackAddress(), 0))
    val port: Int get() = socket.localPort
    /**
     * Volatile because the test thread sets this flag and the reader thread reads it.
     */
    @Volatile var answering = true
    @Volatile var received = 0

    init {
        Thread {
            // One buffer serves every receive; each packet overwrites the last, and only its
            // sender address is used.
            val buf = ByteArray(2048)
            while (!socket.isClosed) {
                val p = DatagramPacket(buf, buf.size)
                // close() makes receive throw, which ends the loop and lets the daemon thread
                // exit.
                try { socket.receive(p) } catch (e: Exception) { break }
                // Counted before the answering check, so datagrams that get no reply are still
                // counted.
                received++
                if (answering) socket.send(DatagramPacket(ByteArray(92), 92, p.socketAddress))
            }
        }.apply { isDaemon = true }.start()
    }

    override fun close() = socket.close()
}

/** Dart's side of MainActivity's channels, as a test plays it. */
class Dart {
    val activity: MainActivity
    val executor: DartExecutor
    val events = CopyOnWriteArrayList<Any?>()

    init {
        // A null prepare result means VPN consent already exists, so connecting never waits on a
        // permission dialog.
        ShadowVpnService.setPrepareResult(null)
        activity = Robolectric.buildActivity(MainActivity::class.java).create().get()
        executor = activity.flutterEngine!!.dartExecutor
        // The listener is registered before any test call, so no event from the start is missed.
        executor.dartListen(MainActivity.EVENTS, null, EventChannel.EventSink { events += it })
    }

    /** Sends a method call and waits for its answer: the value, or "error:code". */
    fun call(method: String, args: Any? = null, timeoutMs: Long = 20000): Any? {
        // The NONE sentinel separates "no answer yet" from an answer of null.
        var answer: Any? = NONE
        executor.dartInvoke(MainActivity.CHANNEL, method, args, object : MethodChannel.Result {
            override fun success(result: Any?) { answer = result }
            override fun error(code: String, message: String?, details: Any?) { answer = "error:$code" }
            override fun notImplemented() { answer = "notImplemented" }
        })
        // The reply is delivered on the main looper, so it only arrives while awaitMain pumps that
        // looper.
        awaitMain(timeoutMs) { answer !== NONE }
        return answer
    }

    companion object {
        private val NONE = Any()
    }
}

/** Runs the main looper until [done] holds. */
fun awaitMain(timeoutMs: Long = 20000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        // Throws IllegalStateException "timed out" once the deadline passes, so a condition that
        // never holds fails the test instead of hanging it.
        check(System.currentTimeMillis() < end) { "timed out" }
        // Robolectric's clock moves only with the looper: it keeps pace with the real one here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        Thread.sleep(20)
    }
}

internal fun hex(bytes: ByteArray): String = HexFormat.of().formatHex(bytes)
internal fun sha256Hex(bytes: ByteArray) = hex(MessageDigest.getInstance("SHA-256").digest(bytes))
/**
 * Kotlin's toString on a null value gives "null", so a missing notification or title reads as
 * "null".
 */
internal fun title(n: Notification?) = n?.extras?.getCharSequence(Notification.EXTRA_TITLE).toString()

/** The core API stand-in, started, with the app's https calls trusting its certificate. */
fun coreApi(): CoreApiServer {
    // Sets the process-wide default, so every HttpsURLConnection the app opens afterwards trusts
    // the loopback certificate.
    HttpsURLConnection.setDefaultSSLSocketFactory(LoopbackTls.shared().trustingSocketFactory())
    return CoreApiServer(LoopbackTls.shared()).start()
}

/**
 * extra runs on the new object, letting callers add fields beyond host and port.
 */
fun endpoint(port: Int, extra: JSONObject.() -> Unit = {}): JSONObject =
    JSONObject().put("host", "127.0.0.1").put("port", port).apply(extra)

/**
 * Fixed interface and peer settings with MTU 1420, and endpoints listed in the order given.
 */
fun bundle(vararg endpoints: JSONObject): String = JSONObject()
    .put("interface", JSONObject().put("private_key", "cHJpdmF0ZQ==").put("address", "10.8.0.2/32")
        .put("mtu", 1420).put("dns", JSONArray().put("127.0.0.1")))
    .put("peer", JSONObject().put("public_key", "cHVibGlj").put("allowed_ips", JSONArray().put("0.0.0.0/0")))
    .put("endpoints", JSONArray(endpoints.toList()))
    .toString()

fun connectArgs(bundle: String, tryMs: Long = 1500, report: String = "{}") =
    mapOf("bundle" to bundle, "try_ms" to tryMs, "report" to report)

/** Turns the controller off and drops the process-wide instance, as a new process would start. */
fun dropController() {
    val field = VpnController::class.java.getDeclaredField("instance")
    field.isAccessible = true
    (field.get(null) as VpnController?)?.disconnect(false)
    // Also passes at once when there is no instance, because null is not "on".
    awaitMain { (field.get(null) as VpnController?)?.state != "on" }
    // Clearing the static field makes the next VpnController.get build a fresh controller.
    field.set(null, null)
}

/** The controller's engine, to read the config it runs. */
fun engine(controller: VpnController): org.amnezia.awg.backend.GoBackend {
    // A Kotlin by-lazy property is stored in a field named with the $delegate suffix. Reading
    // value creates the engine if it did not exist yet.
    val field = VpnController::class.java.getDeclaredField("backend\$delegate")
    field.isAccessible = true
    return (field.get(controller) as Lazy<*>).value as org.amnezia.awg.backend.GoBackend
}

/** The default network as a Wi-Fi network named [ssid] ("home", so endpoints are remembered on it; null: no name). */
fun homeWifi(ssid: String? = "home"): Network {
    val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)!!
    val net = cm.activeNetwork!!
    // The capabilities mark the network as Wi-Fi with internet access and not a VPN.
    val caps = ShadowNetworkCapabilities.newInstance()
    shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
    shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
    // Without an SSID no Wi-Fi info is attached, so the network has no name.
    if (ssid != null) shadowOf(caps).setTransportInfo(ShadowWifiInfo.newInstance().also { shadowOf(it).setSSID(ssid) })
    // Replaces the active network's capabilities with the new ones.
    shadowOf(cm).setNetworkCapabilities(net, caps)
    return net
}
