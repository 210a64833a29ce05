/*
 * Fetches a JSON release manifest, picks a newer build for this device's channel keys, checks its
 * SHA-256 and either installs it through a PackageInstaller session or posts a notification. State
 * is shared through the "bn_update" preferences: schedule writes config_url, build and keys;
 * checkAndInstall reads them; install records installing_version; dropIfStore wipes them all.
 * schedule must run before checkAndInstall can get past "not configured". CheckWorker runs
 * checkAndInstall every 6 hours while online, and any thrown error there asks WorkManager for a
 * retry.
 */
package net.jalnerio.jalnerio_app

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters

import org.json.JSONObject

import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.TimeUnit

// Проверка и установка обновлений: манифест по config_url, выбор релиза по ключам каналов,
// скачивание APK с проверкой SHA-256 и установка через PackageInstaller. Работает только в
// сборках с REQUEST_INSTALL_PACKAGES; фоновая проверка — WorkManager раз в 6 часов при сети.
object Updates {
    /**
     * schedule enqueues and dropIfStore cancels under this unique name, so both must use the same
     * value.
     */
    private const val WORK = "bn-update-check"
    const val CHANNEL = "updates"
    /**
     * One fixed id means each new update notification replaces the previous one rather than
     * stacking.
     */
    private const val NOTE_ID = 16981
    private const val TAG = "bn-update"

    // Ширина полосы version_code одной линии; база линии кратна ей.
    private const val LINE_SPAN = 1000

    // База номера версии для ключа канала.
    private fun lineBase(key: String): Long = when (key) {
        "android-arm64" -> 2000
        "android-armv7" -> 1000
        "android-x86_64", "android-x64" -> 4000
        else -> 3000
    }

    /**
     * Holds config_url, build, keys, store_cleaned and installing_version, which schedule,
     * checkAndInstall, dropIfStore and install all read or write.
     */
    fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences("bn_update", Context.MODE_PRIVATE)

    // Установлена сборка универсальной линии (коды 3000–3999).
    fun universalLine(context: Context): Boolean =
        installedCode(context) / LINE_SPAN == 3L

    /**
     * Returns a status string for the log; a network failure or malformed manifest JSON is thrown
     * rather than returned, which CheckWorker turns into a retry.
     */
    fun checkAndInstall(context: Context): String {
        // Сборка без REQUEST_INSTALL_PACKAGES сама не обновляется.
        if (!selfUpdating(context)) { dropIfStore(context); return "store build: no self-update" }
        val p = prefs(context)
        val configUrl = p.getString("config_url", null) ?: return "not configured"
        // A missing or zero build stops the check, so builds scheduled with build 0 never update
        // themselves.
        val build = p.getInt("build", 0)
        if (build == 0) return "dev build"
        val manifest = JSONObject(httpGet(configUrl))
        val releases = manifest.optJSONObject("releases") ?: return "no releases"

        // installedCode yields 0 if package info can't be read, and then every positive release
        // code counts as newer.
        val code = installedCode(context)
        // Универсальная линия смотрит только универсальные каналы, остальные — ключи из prefs.
        val keys = if (universalLine(context)) listOf("android-universal", "android")
                   else (p.getString("keys", "") ?: "").split(",")
        // This exit fires when no key has a "latest" object at all, which keeps it apart from the
        // up-to-date case.
        if (keys.none { releases.optJSONObject(it)?.optJSONObject("latest") != null }) return "no release for us"
        val candidate = pickRelease(releases, keys, code, build) ?: return "up to date ($build, code $code)"
        val latest = candidate.optInt("build")
        // Без корректной контрольной суммы ничего не ставим.
        val wantSha = candidate.optString("sha256").lowercase()
        // A SHA-256 hex digest is 64 characters; lowercasing matches the lowercase output of
        // sha256(), so uppercase manifest values still compare equal.
        if (wantSha.length != 64) return "no checksum for $latest"
        // The name holds the build number, and dropIfStore deletes files by this same "jalnerio-"
        // prefix and ".apk" suffix.
        val apk = File(context.cacheDir, "jalnerio-$latest.apk")
        // Уже скачанный APK переиспользуем, если хэш совпадает.
        if (!apk.isFile || sha256(apk) != wantSha) {
            download(candidate.getString("url"), apk)
            // Deleting a file that fails the hash makes the next run download it again instead of
            // reusing it.
            if (sha256(apk) != wantSha) { apk.delete(); return "hash mismatch" }
        }
        // canRequestPackageInstalls exists only from Android 8, so older versions install straight
        // away.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || context.packageManager.canRequestPackageInstalls()) {
            install(context, apk, candidate.optString("version"))
            return "installing $latest"
        }

        // Android 8+ без разрешения на установку из неизвестных источников: только уведомляем.
        notifyAvailable(context,
            candidate.optString("version"), intent = null)
        return "install from unknown apps not allowed yet: notified"
    }

    // Для каждого ключа берётся latest с эффективным кодом (version_code или build + база линии).
    // Предпочтение — каналу своей линии, иначе первому найденному; релиз возвращается, только
    // если он новее установленного и по коду, и по build.
    internal fun pickRelease(releases: JSONObject, keys: List<String>, code: Long, build: Int): JSONObject? {
        // Example: key "android-arm64" with build 57 and no version_code gives effective code 57 +
        // 2000 = 2057. Build 1200 without version_code is skipped, because 1200 + 2000 would land
        // in another line's band.
        val cands = keys.filter { it.isNotEmpty() }.mapNotNull { key ->
            val latest = releases.optJSONObject(key)?.optJSONObject("latest") ?: return@mapNotNull null
            val b = latest.optInt("build")
            if (b <= 0) return@mapNotNull null
            val v = latest.optLong("version_code", 0L).takeIf { it > 0 }
            if (v == null && b >= LINE_SPAN) {
                // Без version_code базу линии к такому build не добавить: пропускаем.
                Log.i(TAG, "$key build $b has no version_code and is past the line span: skipped")
                return@mapNotNull null
            }
            Triple(key, latest, v ?: (b + lineBase(key)))
        }
        // code / 1000 selects the band: an installed 2050 gives 2, matching "android-arm64" (2000
        // / 1000). Any unknown key gets base 3000, so it matches the universal band.
        val best = cands.firstOrNull { lineBase(it.first) / LINE_SPAN == code / LINE_SPAN }
            ?: cands.firstOrNull() ?: return null
        val effective = best.third
        val latest = best.second
        // Both must increase. With installed code 2050 and build 56, a release at 2057 with build
        // 57 is returned, but the same code with build 56 is not.
        if (effective <= code || latest.optInt("build") <= build) return null
        return latest
    }

    /**
     * HttpURLConnection throws an IOException from inputStream for 4xx/5xx responses, so error
     * pages never reach the JSON parser.
     */
    private fun httpGet(url: String): String {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = 15_000
        conn.readTimeout = 15_000
        // This header is sent on every manifest request.
        conn.setRequestProperty("X-BN-Caps", "closed")
        val text = conn.inputStream.bufferedReader().use { it.readText() }
        conn.disconnect()
        return text
    }

    /**
     * Bytes go to a ".part" file and are renamed only after the whole copy, so the caller hashes
     * the finished file afterwards.
     */
    private fun download(url: String, to: File) {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = 15_000
        conn.readTimeout = 60_000
        val tmp = File(to.path + ".part")
        conn.inputStream.use { input -> tmp.outputStream().use { input.copyTo(it) } }
        conn.disconnect()
        tmp.renameTo(to)
    }

    /**
     * Reads in 64 KB chunks so large APKs aren't held in memory; two hex digits per byte give 64
     * characters.
     */
    private fun sha256(file: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buf = ByteArray(65536)
            while (true) {
                val n = input.read(buf)
                if (n < 0) break
                md.update(buf, 0, n)
            }
        }
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    // Self-update сборка — та, что запрашивает REQUEST_INSTALL_PACKAGES.
    fun selfUpdating(context: Context): Boolean {
        // Any failure counts as a build without self-update, and that sends callers into
        // dropIfStore.
        return try {
            @Suppress("DEPRECATION")
            val perms = context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_PERMISSIONS)
                .requestedPermissions
            // requestedPermissions is null when the manifest requests none, which yields false.
            perms?.contains("android.permission.REQUEST_INSTALL_PACKAGES") == true
        } catch (e: Exception) { Log.i(TAG, "permissions unreadable: $e"); false }
    }

    fun installedCode(context: Context): Long =
        try {
            val pi = context.packageManager.getPackageInfo(context.packageName, 0)
            // From Android 9 the long code is read, so codes above the int range still compare
            // correctly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pi.longVersionCode else pi.versionCode.toLong()
        } catch (e: Exception) { 0L }

    // Уведомление о новой версии; без intent тап открывает приложение.
    fun notifyAvailable(context: Context, version: String, intent: Intent?) {
        val mgr = context.getSystemService(NotificationManager::class.java)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating the channel on every call is harmless; re-creating an existing channel
            // doesn't reset the user's settings for it.
            mgr?.createNotificationChannel(NotificationChannel(CHANNEL,
                NativeTexts.INSTANCE.get(context, "android.updates.channel", "Обновления"),
                NotificationManager.IMPORTANCE_DEFAULT))
        }
        val target = intent ?: Intent(context, MainActivity::class.java)
        target.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Fixed request code 1 with FLAG_UPDATE_CURRENT reuses one PendingIntent, whose extras are
        // replaced by the latest target.
        val pi = PendingIntent.getActivity(context, 1, target,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val note = NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(android.R.drawable.stat_sys_download_done)
            .setContentTitle(if (version.isNotEmpty()) NativeTexts.INSTANCE.get(context, "update.available", "Доступна новая версия {version}", app.util.Pair("version", version)) else NativeTexts.INSTANCE.get(context, "android.updates.available", "Доступна новая версия"))
            .setContentText(if (intent != null) NativeTexts.INSTANCE.get(context, "android.updates.tap", "Нажмите, чтобы установить")
                            else NativeTexts.INSTANCE.get(context, "android.updates.open", "Откройте Блокировок.нет, чтобы обновить"))
            .setContentIntent(pi)
            .setAutoCancel(true)
            .build()
        try {
            // On Android 13+ without the notification permission this throws SecurityException,
            // which is only logged.
            NotificationManagerCompat.from(context).notify(NOTE_ID, note)
        } catch (e: SecurityException) { // нет разрешения на уведомления
            Log.i(TAG, "no notification permission: $e")
        }
    }

    // Сохраняет параметры проверки и ставит периодическую проверку раз в 6 часов при сети.
    fun schedule(context: Context, configUrl: String, build: Int, keys: List<String>) {
        // Builds without self-update never store settings or enqueue work.
        if (!selfUpdating(context)) { dropIfStore(context); return }
        prefs(context).edit().putString("config_url", configUrl).putInt("build", build)
            .putString("keys", keys.joinToString(",")).remove("store_cleaned").apply()
        val req = PeriodicWorkRequest.Builder(CheckWorker::class.java, 6, TimeUnit.HOURS)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .build()
        // UPDATE keeps the existing periodic schedule but applies the new request, so repeat calls
        // don't reset the 6-hour timer.
        WorkManager.getInstance(context)
            .enqueueUniquePeriodicWork(WORK, ExistingPeriodicWorkPolicy.UPDATE, req)
    }

    // В сборке без self-update один раз отменяет фоновую проверку, чистит её настройки и
    // скачанные APK.
    fun dropIfStore(context: Context) {
        if (selfUpdating(context)) return
        val p = prefs(context)
        // The flag makes the cleanup run only once until schedule clears it.
        if (p.getBoolean("store_cleaned", false)) return
        try {
            // On failure the method returns before setting store_cleaned, so cleanup is retried on
            // the next call.
            WorkManager.getInstance(context).cancelUniqueWork(WORK)
        } catch (e: Exception) {
            // Флаг не ставим, чтобы повторить в следующий раз.
            Log.i(TAG, "cancel update work: $e"); return
        }
        p.edit().remove("config_url").remove("build").remove("keys")
            .remove("installing_version").putBoolean("store_cleaned", true).apply()
        context.cacheDir.listFiles { f -> f.name.startsWith("jalnerio-") && f.name.endsWith(".apk") }
            ?.forEach { it.delete() }
        Log.i(TAG, "store build: background update check cancelled")
    }

    // Установка APK через PackageInstaller.Session; результат приходит в InstallResultReceiver.
    fun install(context: Context, apk: File, version: String) {
        val installer = context.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
        params.setAppPackageName(context.packageName)
        // From Android 12 the session asks to install without a prompt; the system can still
        // require user action.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) params.setRequireUserAction(
            PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
        // Запоминаем устанавливаемую версию до начала сессии.
        prefs(context).edit().putString("installing_version", version).apply()
        val id = installer.createSession(params)
        val session = installer.openSession(id)
        session.use {
            // The whole APK is streamed into the session under one name with its known length, and
            // fsync flushes it before commit.
            session.openWrite("base.apk", 0, apk.length()).use { out ->
                apk.inputStream().use { it.copyTo(out) }
                session.fsync(out)
            }
            val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0)
            // The session id as request code gives each install its own PendingIntent;
            // FLAG_MUTABLE lets the installer add status extras to the broadcast.
            val statusPi = PendingIntent.getBroadcast(context, id,
                Intent(context, InstallResultReceiver::class.java), flags)
            // Commit returns at once; success or failure arrives later in InstallResultReceiver.
            session.commit(statusPi.intentSender)
        }
    }

    // Периодическая фоновая проверка обновлений.
    class CheckWorker(ctx: Context, params: WorkerParameters) : Worker(ctx, params) {
        /**
         * Status strings are only logged, so "hash mismatch" or "no release" still count as
         * success and wait for the next period.
         */
        override fun doWork(): Result {
            return try {
                Log.i(TAG, checkAndInstall(applicationContext))
                Result.success()
            } catch (e: Exception) {
                Log.i(TAG, "check failed: $e"); Result.retry()
            }
        }
    }
}
