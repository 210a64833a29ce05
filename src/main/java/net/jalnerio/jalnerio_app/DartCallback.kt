package net.jalnerio.jalnerio_app

import io.flutter.plugin.common.MethodChannel
import org.json.JSONObject
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicReference

/** Результат вызова метода в Dart: кладёт ответ в out и отпускает latch. */
internal class DartCallback(
    private val out: AtomicReference<VpnController.DartAnswer>,
    private val latch: CountDownLatch,
    private val method: String,
): MethodChannel.Result {
    /** Строка передаётся как есть, Map — как JSON, всё прочее — как null. */
    override fun success(result: Any?) {
        // Any reply that is not a String or a Map, null included, is stored as a null response but
        // still counts as handled.
        val json = when (result) {
            is String -> result
            is Map<*, *> -> JSONObject(result).toString()
            else -> null
        }
        out.set(VpnController.DartAnswer(handled = true, value = json))
        latch.countDown()
    }

    override fun error(code: String, message: String?, details: Any?) {
        dlog("dart $method: $code $message")
        out.set(VpnController.DartAnswer(handled = true, value = null, code = code, message = message))
        latch.countDown()
    }

    /**
     * Nothing is stored here, so out keeps its previous value; only the latch is released.
     */
    override fun notImplemented() {
        latch.countDown()
    }
}
