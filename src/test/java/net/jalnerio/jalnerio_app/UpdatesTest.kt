/*
 * Tests the self-update path. It covers scheduling the check with WorkManager, fetching a releases
 * manifest from a local CoreApiServer, checking the APK hash, installing through PackageInstaller
 * and handling the install result. It also checks that store builds drop the update work and how a
 * release line is picked. serve() starts the server once and rewrites both files, so one test can
 * serve twice with different hashes, and stop() closes it.
 */
package net.jalnerio.jalnerio_app

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Looper
import androidx.work.WorkManager
import net.jalnerio.stubs.CoreApiServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class UpdatesTest {
    private val app = RuntimeEnvironment.getApplication()
    private val apk = ByteArray(5000) { it.toByte() }
    private val work = "bn-update-check"
    private var server: CoreApiServer? = null

    /** The core serves the APK and a manifest offering build 18 on the universal line; gives its url. */
    private fun serve(sha: String): String {
        // Reuses the existing server so that a second serve replaces the manifest at the same URL.
        val core = server ?: coreApi().also { server = it }
        core.putFile("/app-18.apk", apk)
        val latest = JSONObject().put("build", 18).put("version", "1.0.18").put("url", core.baseUrl() + "/app-18.apk").put("sha256", sha)
        core.putFile("/releases.json", JSONObject().put("releases",
            JSONObject().put("android-universal", JSONObject().put("latest", latest))).toString().toByteArray())
        return core.baseUrl() + "/releases.json"
    }

    @After
    fun stop() { server?.close() }

    /**
     * Results are read from the bn-update log, and a message must match in full.
     */
    private fun logged(text: String) = ShadowLog.getLogsForTag("bn-update").any { it.msg == text }
    /**
     * single() fails if any notification other than the update notice is showing.
     */
    private fun updateNotice() = app.getSystemService(NotificationManager::class.java)!!.activeNotifications.single().notification

    @Test
    fun scheduledCheckInstallsTheNewRelease() {
        val url = serve(sha256Hex(apk))
        // The check goes on to install only when installs from unknown sources are allowed.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // The installed build is 17 and the manifest offers 18, so the release counts as newer.
        Dart().call("scheduleUpdates", mapOf("config_url" to url, "build" to 17, "keys" to listOf("android-universal")))
        assertTrue(WorkManager.getInstance(app).isEnqueued(work))
        awaitMain { logged("installing 18") }
        // The download is kept in the cache as jalnerio-18.apk with exactly the bytes served.
        assertTrue(File(app.cacheDir, "jalnerio-18.apk").readBytes().contentEquals(apk))
        // The system answers the committed session through its status PendingIntent.
        val id = app.packageManager.packageInstaller.allSessions.single().sessionId
        PendingIntent.getBroadcast(app, id, Intent(app, InstallResultReceiver::class.java),
            PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_MUTABLE)
            .send(app, 0, Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS))
        // The receiver's work runs on the main looper.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(logged("installed 1.0.18"))
    }

    @Test
    fun installResultAsksTheUserAndLogsFailures() {
        // The saved installing version is the one the notice names later.
        Updates.prefs(app).edit().putString("installing_version", "1.0.18").apply()
        val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
        app.sendBroadcast(Intent(app, InstallResultReceiver::class.java)
            .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION).putExtra(Intent.EXTRA_INTENT, confirm))
        app.sendBroadcast(Intent(app, InstallResultReceiver::class.java)
            .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE).putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "no space"))
        shadowOf(Looper.getMainLooper()).idle()
        val started = shadowOf(app).nextStartedActivity
        // Pending user action starts the confirm intent from outside an activity, which needs
        // FLAG_ACTIVITY_NEW_TASK.
        assertEquals(confirm.action, started.action)
        assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        assertEquals("Доступна новая версия 1.0.18", title(updateNotice()))
        // A failed install logs its status message.
        assertTrue(logged("install failed: no space"))
    }

    @Test
    fun storeBuildDropsTheUpdateWorkOnce() {
        val dart = Dart()
        // build 0: the check run ends at once as a dev build; it is over before the store build starts
        val args = mapOf("config_url" to "https://127.0.0.1:9/none", "build" to 0, "keys" to listOf("android-arm64"))
        dart.call("scheduleUpdates", args)
        assertTrue(WorkManager.getInstance(app).isEnqueued(work))
        // Build 0 ends the check run as a dev build before the store-build step starts.
        awaitMain { logged("dev build") }
        File(app.cacheDir, "jalnerio-18.apk").writeText("old")
        // With the requested permissions cut down to INTERNET, the next scheduleUpdates removes
        // the work, the config_url preference and the cached APK.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).requestedPermissions =
            arrayOf("android.permission.INTERNET")
        dart.call("scheduleUpdates", args)
        assertFalse(WorkManager.getInstance(app).isEnqueued(work))
        assertFalse(Updates.prefs(app).contains("config_url"))
        assertFalse(File(app.cacheDir, "jalnerio-18.apk").exists())
        // once: the next app start finds the cleanup done
        File(app.cacheDir, "jalnerio-19.apk").writeText("new")
        // The cleanup is recorded as done, so a later call leaves the newly cached file in place.
        Updates.dropIfStore(app)
        assertTrue(File(app.cacheDir, "jalnerio-19.apk").exists())
    }

    @Test
    fun checkDeletesAMismatchedApkAndOnlyNotifiesWithoutInstallPermission() {
        // The served hash does not match the APK bytes.
        Updates.prefs(app).edit().putString("config_url", serve("00".repeat(32))).putInt("build", 17).apply()
        // checkAndInstall returns its outcome as text and deletes the mismatched download.
        assertEquals("hash mismatch", Updates.checkAndInstall(app))
        assertFalse(File(app.cacheDir, "jalnerio-18.apk").exists())
        serve(sha256Hex(apk))
        // Without install permission the check only posts the notice and opens no install session.
        assertEquals("install from unknown apps not allowed yet: notified", Updates.checkAndInstall(app))
        assertEquals("Доступна новая версия 1.0.18", title(updateNotice()))
        assertTrue(app.packageManager.packageInstaller.allSessions.isEmpty())
    }

    @Test
    fun pickReleaseRules() {
        fun latest(build: Int, code: Long = 0) = JSONObject().put("build", build).put("version_code", code)
        fun releases(vararg lines: kotlin.Pair<String, JSONObject>) =
            JSONObject().apply { lines.forEach { put(it.first, JSONObject().put("latest", it.second)) } }
        val keys = listOf("android-universal", "android-arm64")
        // Both lines offer builds newer than the installed 17, universal with 19 and arm64 with
        // 18, so the channel rule alone decides between them.
        val universal = latest(19)
        val arm = latest(18)
        // installed 2017 is on the arm64 line: its channel wins over the key order
        assertSame(arm, Updates.pickRelease(releases("android-universal" to universal, "android-arm64" to arm), keys, 2017, 17))
        // version_code, when given, is the code (2017 is not newer than 2017, though 18 + 2000 would be)
        assertNull(Updates.pickRelease(releases("android-arm64" to latest(18, 2017)), keys, 2017, 17))
        // build 1200 without version_code would leave the line's span: skipped
        assertSame(universal, Updates.pickRelease(releases("android-universal" to universal, "android-arm64" to latest(1200)), keys, 2017, 17))
        // a newer code with the same build is not newer
        assertNull(Updates.pickRelease(releases("android-arm64" to latest(17, 2100)), keys, 2017, 17))
    }
}
