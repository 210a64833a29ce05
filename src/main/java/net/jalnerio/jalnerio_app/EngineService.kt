/*
 * Exposes the tunnel's VpnService, read by reflection from a future held in GoBackend's static
 * vpnService field, and uses it to report always-on and lockdown state or to protect sockets.
 * Every public method goes through get(), which yields null while the future is unfinished or on
 * any reflection failure. lockdownState sets expected when lockdown is on, and awaitExpected reads
 * that flag to decide whether waiting for the service to reappear is worthwhile.
 */
package net.jalnerio.jalnerio_app

import android.net.VpnService
import java.net.Socket
import java.util.concurrent.TimeUnit
import org.amnezia.awg.backend.GoBackend

object EngineService {
    // set once lockdown has been seen enabled, so callers may wait for the service to come back
    @Volatile var expected = false

    /**
     * Polls get() every 100 ms until the deadline, so the default 2000 ms allows about 20 polls;
     * returns false at once when expected is unset, and clears expected after a timeout so later
     * calls stop waiting.
     */
    fun awaitExpected(timeoutMs: Long = 2000): Boolean {
        if (get() != null) return true
        if (!expected) return false
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            try {
                Thread.sleep(100)
            } catch (_: InterruptedException) {
                // An interrupt ends the wait with false but leaves expected set.
                return false
            }
            if (get() != null) return true
        }
        expected = false
        return false
    }

    fun get(): VpnService? = try {
        val f = GoBackend::class.java.getDeclaredField("vpnService")
        f.isAccessible = true
        val fut = f.get(null)
        // Only a finished future is read, and with a zero timeout, so get() does not block; a
        // result that is not a VpnService becomes null.
        if (fut != null && fut.javaClass.getDeclaredMethod("isDone").apply { isAccessible = true }.invoke(fut) as Boolean)
            fut.javaClass.getDeclaredMethod("get", Long::class.javaPrimitiveType, TimeUnit::class.java)
                .apply { isAccessible = true }
                .invoke(fut, 0L, TimeUnit.NANOSECONDS) as? VpnService
        else null
    } catch (_: Throwable) {
        null
    }

    fun lockdownState(): Map<String, Any> {
        // isAlwaysOn and isLockdownEnabled exist only from API 29, so older systems report the
        // state as unknown.
        if (android.os.Build.VERSION.SDK_INT < 29)
            return mapOf("known" to false, "always_on" to false, "lockdown" to false,
                         "api" to android.os.Build.VERSION.SDK_INT)
        val svc = get() ?: return mapOf("known" to false, "always_on" to false,
                                        "lockdown" to false, "api" to android.os.Build.VERSION.SDK_INT)
        return try {
            val lockdown = svc.isLockdownEnabled
            if (lockdown) expected = true
            mapOf("known" to true, "always_on" to svc.isAlwaysOn, "lockdown" to lockdown,
                  "api" to android.os.Build.VERSION.SDK_INT)
        } catch (_: Throwable) {
            mapOf("known" to false, "always_on" to false, "lockdown" to false,
                  "api" to android.os.Build.VERSION.SDK_INT)
        }
    }

    fun protect(socket: Socket): Boolean {
        return try {
            val svc = get()
            // Without a service the socket is left as is and false is returned.
            svc != null && svc.protect(socket)
        } catch (_: Throwable) {
            false
        }
    }
}
