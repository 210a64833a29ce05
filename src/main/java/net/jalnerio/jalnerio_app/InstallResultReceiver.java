/*
 * Handles the status broadcast from a package install session. If the installer needs the user's
 * confirmation, it starts the supplied confirmation intent as a new task and also posts an update
 * notification carrying that intent. Success and failure are only logged, using the version saved
 * in the update preferences.
 */
package net.jalnerio.jalnerio_app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.util.Log;

public final class InstallResultReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        context.getClass();
        intent.getClass();

        // A missing status extra counts as failure, so it reaches the default branch and is logged
        // as failed.
        int status = intent.getIntExtra(
                PackageInstaller.EXTRA_STATUS,
                PackageInstaller.STATUS_FAILURE
        );

        String version = Updates.INSTANCE.prefs(context)
                .getString("installing_version", "");
        if (version == null) {
            version = "";
        }

        switch (status) {
            case PackageInstaller.STATUS_PENDING_USER_ACTION:
                Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                if (confirm == null) {
                    break;
                }
                // A failed start is ignored; the notification below still carries the same
                // confirmation intent.
                try {
                    context.startActivity(new Intent(confirm)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                } catch (Exception ignored) {
                }
                Updates.INSTANCE.notifyAvailable(context, version, confirm);
                break;
            case PackageInstaller.STATUS_SUCCESS:
                Log.i("bn-update", "installed " + version);
                break;
            default:
                Log.i("bn-update",
                        "install failed: " + intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE));
                break;
        }
    }
}
