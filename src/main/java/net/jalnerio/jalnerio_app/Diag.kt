package net.jalnerio.jalnerio_app

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.os.Handler
import android.os.Looper
import java.io.File
import java.io.FileOutputStream
import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

object Diag {
    private const val LIMIT = 400
    private lateinit var notesFile: File
    private lateinit var crashFile: File
    private lateinit var prefs: SharedPreferences

    private val lines = ArrayDeque<String>()
    private var dirty = false
    private val io = Executors.newSingleThreadScheduledExecutor()
    private val stamp = SimpleDateFormat("HH:mm:ss.SSS", Locale.US)
        .apply { timeZone = TimeZone.getTimeZone("UTC") }

    @Volatile private var lastPong = System.currentTimeMillis()
    @Volatile private var blockedSince = 0L
    @Volatile private var started = false

    fun note(msg: String) {
        val onMain = Looper.myLooper() == Looper.getMainLooper()
        // M marks the main thread, B any other.
        val line = "${synchronized(stamp) { stamp.format(Date()) }} ${if (onMain) "M" else "B"} $msg"
        synchronized(lines) {
            lines.addLast(line)
            // Capped at LIMIT lines, with the oldest dropped first.
            while (lines.size > LIMIT) lines.removeFirst()
            dirty = true
        }
    }

    // flush() and take() hold Diag's monitor, so take() never reads the notes file while it is rewritten.
    @Synchronized
    fun flush() {
        // Before start() the files are unset, so notes only collect in memory.
        if (!started) return
        val text: String
        synchronized(lines) {
            // A note added during the write sets dirty again for the next flush.
            if (!dirty) return
            dirty = false
            // The snapshot is taken under the lock and written outside it, so note() never waits
            // on disk.
            text = lines.joinToString("\n", postfix = "\n")
        }
        runCatching { notesFile.writeText(text) }
    }

    private fun exitReasons(context: Context) {
        if (Build.VERSION.SDK_INT < 30) return
        val am = context.getSystemService(ActivityManager::class.java) ?: return
        // exit_seen is the newest exit already logged, so each exit is noted once across launches.
        // pid 0 and max 0 request all recorded exits.
        val since = prefs.getLong("exit_seen", 0)
        var newest = since
        for (e in am.getHistoricalProcessExitReasons(context.packageName, 0, 0)) {
            if (e.timestamp <= since) continue
            newest = maxOf(newest, e.timestamp)
            val keepTrace = e.reason in
                listOf(ApplicationExitInfo.REASON_CRASH, ApplicationExitInfo.REASON_CRASH_NATIVE,
                    ApplicationExitInfo.REASON_ANR, ApplicationExitInfo.REASON_LOW_MEMORY,
                    ApplicationExitInfo.REASON_INITIALIZATION_FAILURE,
                    ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE)
            val head = "previous run ended: reason=${e.reason} ${e.description.orEmpty()} " +
                "at ${synchronized(stamp) { stamp.format(Date(e.timestamp)) }} process=${e.processName}"
            note(head)
            if (keepTrace) {
                // Only the first 60000 bytes of the trace are kept
                val trace = runCatching {
                    e.traceInputStream?.use {
                        // Cutting at a byte count can split a UTF-8 sequence, which then decodes
                        // as a replacement character.
                        it.readBytes().take(60_000).toByteArray().toString(Charsets.UTF_8)
                    }
                }.getOrNull().orEmpty()
                runCatching {
                    FileOutputStream(crashFile, true).use { f ->
                        f.write("=== $head\n$trace\n".toByteArray())
                    }
                }
            }
        }
        // Written even when nothing new was found, since newest then equals since.
        prefs.edit().putLong("exit_seen", newest).apply()
        flush()
    }

    fun clearCrash() { runCatching { crashFile.delete() } }
    @Synchronized
    fun take(): Map<String, String> {
        flush()
        return mapOf(
            "notes" to runCatching { notesFile.readText() }.getOrElse { "" },
            "crash" to runCatching { crashFile.readText() }.getOrElse { "" },
        )
    }

    fun start(context: Context) {
        if (started) return
        started = true
        notesFile = File(context.filesDir, "bn-diag.log")
        crashFile = File(context.filesDir, "bn-crash.log")
        prefs = context.getSharedPreferences("bn_diag", Context.MODE_PRIVATE)

        runCatching {
            notesFile.readLines().takeLast(LIMIT).forEach(lines::addLast)
        }
        val version = runCatching {
            @Suppress("DEPRECATION")
            val pi = context.packageManager.getPackageInfo(context.packageName, 0)
            val code = if (Build.VERSION.SDK_INT >= 28) pi.longVersionCode else pi.versionCode.toLong()
            "${pi.versionName} ($code)"
        }.getOrDefault("?")
        note("=== launch $version Android ${Build.VERSION.RELEASE} ${Build.MANUFACTURER} ${Build.MODEL}")

        val previous = Thread.getDefaultUncaughtExceptionHandler()
        // The crash is written synchronously before chaining, since the previous handler may end
        // the process.
        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            runCatching {
                val w = StringWriter()
                e.printStackTrace(PrintWriter(w))
                crashFile.appendText("=== exception in ${t.name}: $e\n$w\n")
                note("!!! exception $e")
                flush()
            }
            previous?.uncaughtException(t, e)
        }

        io.scheduleWithFixedDelay({ flush() }, 1, 1, TimeUnit.SECONDS)

        // Main thread watchdog: a long gap between ticks means the device slept, not a block
        Handler(Looper.getMainLooper()).let { main ->
            var lastWall = System.currentTimeMillis()
            // Every 500 ms this posts a ping to main, then checks the last pong. A wall gap over
            // 1500 ms means this thread was suspended, so the baseline is reset instead of
            // reporting a block.
            io.scheduleWithFixedDelay({
                main.post { ping() }
                val wall = System.currentTimeMillis()
                if (wall - lastWall > 1500) {
                    lastPong = wall
                    blockedSince = 0L
                } else {
                    val gap = System.currentTimeMillis() - lastPong
                    // A block is logged once, after 2500 ms without a pong. Example: pong at 10.0s
                    // and check at 12.6s gives gap 2.6s, so it is logged. Recovery is logged once
                    // the pong is under 1000 ms old.
                    if (gap > 2500 && blockedSince == 0L) {
                        blockedSince = lastPong
                        note("!!! main thread blocked (${gap / 1000.0}s so far)")
                        flush()
                    } else if (gap < 1000 && blockedSince != 0L) {
                        note("!!! main thread back after ${(System.currentTimeMillis() - blockedSince) / 1000.0}s")
                        blockedSince = 0L
                        flush()
                    }
                }
                lastWall = wall
            }, 1000, 500, TimeUnit.MILLISECONDS)
        }

        // Exit history is read on the io thread.
        io.execute { runCatching { exitReasons(context) } }
    }

    private fun ping() { lastPong = System.currentTimeMillis() }
}
