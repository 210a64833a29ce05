package net.jalnerio.jalnerio_app;

import android.content.Context;
import android.os.PowerManager;

/**
 * Устройство активно: экран включён и система не в Doze. При ошибке считаем активным (fail‑open).
 */
public final class DeviceAwake {
    public static final DeviceAwake INSTANCE = new DeviceAwake();

    private DeviceAwake() {
    }

    public final boolean now(final Context ctx) {
        // A null context throws here, outside the try, instead of reading as awake.
        ctx.getClass();
        try {
            Object systemService = ctx.getSystemService(Context.POWER_SERVICE);
            systemService.getClass();
            PowerManager pm = (PowerManager) systemService;
            // Both conditions must hold, so a screen that is on during Doze counts as not awake.
            return pm.isInteractive() && !pm.isDeviceIdleMode();
        } catch (Exception e) {
            return true;
        }
    }
}
