/*
 * Bridges the Flutter UI and native code: configureFlutterEngine opens the method channel and
 * hands it, with an event channel, to VpnController, and onCall routes each Dart method to a
 * native helper. A connect that needs VPN consent waits in two fields until onActivityResult
 * resumes it, and outcomes return through replyConnectResult.
 */
package net.jalnerio.jalnerio_app

import android.content.Intent
import android.net.VpnService
import android.telephony.TelephonyManager
import android.util.Base64
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/** The Dart call waiting for a connect's outcome. */
class ConfigureResult(val result: MethodChannel.Result)

/** The launcher activity: joins the Dart side to the controller and the other native jobs. */
class MainActivity : FlutterActivity() {
    private var channel: MethodChannel? = null
    /**
     * Holds the connect across the consent screen; both fields are set together and cleared
     * together.
     */
    private var pendingConnect: MethodCall? = null
    private var pendingResult: MethodChannel.Result? = null

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        val messenger = flutterEngine.dartExecutor
        val ch = MethodChannel(messenger, CHANNEL)
        ch.setMethodCallHandler { call, result -> onCall(call, result) }
        channel = ch
        VpnController.get(this).attach(ch, EventChannel(messenger, EVENTS))
        // Handled after channel is set, so an action in the launch intent can reach Dart.
        handleAction(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // An intent that arrives at the running activity takes the same path as the launch intent.
        handleAction(intent)
    }

    /** The tile's "connect" press: Dart runs its connect flow. */
    private fun handleAction(intent: Intent?) {
        val action = intent?.getStringExtra("bn_action") ?: return
        // Removed so a later pass over this same Intent returns early instead of sending the
        // action twice.
        intent.removeExtra("bn_action")
        Diag.note("activity: action $action")
        channel?.invokeMethod("bnAction", action)
    }

    private fun onCall(call: MethodCall, result: MethodChannel.Result) {
        val vc = VpnController.get(this)
        when (call.method) {
            "connect" -> {
                // The system asks the user for VPN consent once; the connect waits for the answer.
                val consent = VpnService.prepare(this)
                // prepare gives an Intent while consent is still needed and null once consent is
                // granted.
                if (consent != null) {
                    // A second connect during the prompt replaces this pair.
                    pendingConnect = call
                    pendingResult = result
                    startActivityForResult(consent, VPN_REQUEST)
                } else {
                    connect(call, result)
                }
            }
            "disconnect" -> {
                vc.disconnect(true)
                result.success(null)
            }
            "stats" -> result.success(vc.stats())
            "setSplitApps" -> {
                // A missing list becomes empty, and duplicate entries collapse.
                vc.setSplitApps(call.argument<List<String>>("apps").orEmpty().toSet())
                result.success(null)
            }
            "setSplitMode" -> {
                vc.setSplitMode(call.argument<String>("mode") ?: "off")
                result.success(null)
            }
            "lockdownState" -> result.success(EngineService.lockdownState())
            "movedAwayHere" -> result.success(vc.movedAwayHere())
            "setTexts" -> {
                // A missing language falls back to ru, and missing texts become an empty map.
                NativeTexts.INSTANCE.set(this, call.argument<String>("lang") ?: "ru",
                    call.argument<Map<String, String>>("texts").orEmpty())
                result.success(null)
            }
            "diagTake" -> result.success(Diag.take())
            "diagNote" -> {
                // A missing text appears as "null" through string concatenation.
                Diag.note("dart: " + call.argument<String>("text"))
                result.success(null)
            }
            "clearCrash" -> {
                Diag.clearCrash()
                result.success(null)
            }
            "apkHash" -> result.success(Integrity.INSTANCE.apkHash(this))
            "attest" -> result.success(Integrity.INSTANCE.attest(
                Base64.decode(call.argument<String>("nonce") ?: "", Base64.DEFAULT)))
            "region" -> {
                val tm = getSystemService(TelephonyManager::class.java)
                // Without a TelephonyManager, both country codes go as null.
                result.success(Region.INSTANCE.of(tm?.networkCountryIso, tm?.simCountryIso))
            }
            "scheduleUpdates" -> {
                // Defaults are an empty URL, build 0 and no keys; build arrives as any Number and
                // is narrowed to Int.
                Updates.schedule(this, call.argument<String>("config_url") ?: "",
                    call.argument<Number>("build")?.toInt() ?: 0, call.argument<List<String>>("keys").orEmpty())
                result.success(null)
            }
            else -> result.notImplemented()
        }
    }

    private fun connect(call: MethodCall, result: MethodChannel.Result) {
        // When fromJson gives null, the default Timing is used.
        val timing = VpnController.Timing.fromJson(call.argument<String>("timing")) ?: VpnController.Timing()
        // Defaults are an empty bundle, a try time of 12000 ms and the report "{}";
        // ConfigureResult keeps the Dart result for a later answer.
        VpnController.get(this).connect(
            call.argument<String>("bundle") ?: "",
            call.argument<Number>("try_ms")?.toLong() ?: 12000L,
            call.argument<String>("report") ?: "{}",
            timing,
            ThreeArgDispatcher(0, this, ConfigureResult(result)),
        )
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != VPN_REQUEST) return
        val call = pendingConnect ?: return
        val result = pendingResult ?: return
        // Cleared first, so a later result cannot answer this call again.
        pendingConnect = null
        pendingResult = null
        // Any code other than RESULT_OK, a cancel included, answers with the DENIED error.
        if (resultCode == RESULT_OK) connect(call, result) else result.error(VpnController.DENIED, "no VPN consent", null)
    }

    /** The connect's outcome to Dart on the main thread: the via label, or the error. */
    fun replyConnectResult(res: ConfigureResult, via: String, status: String, detail: String?) {
        // Flutter results must be answered on the platform thread; runOnUiThread runs the block at
        // once when already there.
        runOnUiThread {
            // An empty status means success with via; otherwise status is the error code and
            // detail is the message.
            if (status.isEmpty()) res.result.success(via) else res.result.error(status, detail, null)
        }
    }

    companion object {
        const val CHANNEL = "bn/vpn"
        const val EVENTS = "bn/vpn/state"
        /**
         * Ties onActivityResult back to the consent request.
         */
        private const val VPN_REQUEST = 24
    }
}
