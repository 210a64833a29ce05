package net.jalnerio.jalnerio_app

import org.amnezia.awg.backend.Tunnel
import java.util.concurrent.TimeUnit

/** Туннель "jalnerio": переводит подъём и падение туннеля в состояние контроллера. */
internal class TunnelStateListener(private val controller: VpnController): Tunnel {
    override fun getName(): String = "jalnerio"

    override fun onStateChange(newState: Tunnel.State) {
        // Во время подмены подъём не учитывается, падение перепроверяется позже.
        if (controller.swapping || System.currentTimeMillis() < controller.swapUntil) {
            // During a swap, UP is ignored. DOWN is rechecked after 2.5 s unless consent was lost;
            // in that case it falls through to normal handling.
            if (newState == Tunnel.State.UP) return
            if (!controller.consentLost()) {
                controller.reporter.schedule(
                    Runnable { controller.recheckAfterOwnDown() }, 2500, TimeUnit.MILLISECONDS)
                return
            }
        }
        if (newState == Tunnel.State.UP) {
            if (controller.applying) return
            controller.setState("on")
            return
        }
        // Упал.
        controller.stopReporting()
        controller.connectedAt = 0L

        // Падение во время своей смены: в бэкенде или в окне ownChangeUntil.
        val recovering = controller.inBackend || System.currentTimeMillis() < controller.ownChangeUntil
        if (!recovering || controller.consentLost()) {
            val wanted = controller.userWantsOn
            // "stopped" reaches Dart only when the user wanted the tunnel on.
            if (wanted) controller.main.post { controller.sink?.success("stopped") }
            controller.setState("off")
            controller.worker.execute {
                // Closes the shim only if the state is still "off" when the worker runs.
                if (controller.state == "off") controller.closeShim("down from outside")
            }
            if (wanted) {
                // Туннель погас не по воле приложения: считаем это выключением.
                dlog("tunnel went down from outside the app: treated as off")
                synchronized(controller.wantLock) { controller.stopWantingLocked() }
            }
            return
        }
        // While applying, an own DOWN triggers neither a recheck nor a state change.
        if (controller.applying) return
        // Своё падение: если включение всё ещё нужно, перепроверить позже, иначе выключено.
        if (controller.userWantsOn) controller.reporter.schedule(
            Runnable { controller.recheckAfterOwnDown() },
            2500, TimeUnit.MILLISECONDS) else controller.setState("off")
    }
}
