/*
 * Maps a three-argument call onto one of two targets chosen by kind. Kind 0 sends a connect reply
 * through MainActivity, and any other kind runs VpnController.connectWith. owner and handler are
 * cast to match that branch.
 */
package net.jalnerio.jalnerio_app

internal class ThreeArgDispatcher(
    private val kind: Int, private val owner: Any, private val handler: Any
): Function3<Any?, Any?, Any?, Any?> {
    override fun invoke(a: Any?, b: Any?, c: Any?): Any? {
        return when (kind) {
            0 -> (owner as MainActivity).replyConnectResult(
                handler as ConfigureResult, a as String, b as String, c as String?)
            else -> VpnController.connectWith(
                owner as java.util.concurrent.atomic.AtomicBoolean,
                handler as (String, String, String?) -> Any,
                a as String, b as String, c as String?)
        }
    }
}
