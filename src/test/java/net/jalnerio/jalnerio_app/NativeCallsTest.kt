/*
 * Calls the native side the way the Dart bridge does and checks each result. The areas covered are
 * lockdown state and socket protection, localized notice texts with placeholders and fallbacks,
 * the diagnostics notes and crash log, the APK hash, key attestation and the country code. Tests
 * that change shared state, such as the texts or the keystore provider, restore it in finally so
 * that later tests in the same process see the defaults.
 */
package net.jalnerio.jalnerio_app

import android.app.NotificationManager
import android.telephony.TelephonyManager
import app.util.Pair
import net.jalnerio.stubs.AndroidKeyStoreStandIn
import org.amnezia.awg.backend.GoBackend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.LooperMode
import java.io.ByteArrayInputStream
import java.io.File
import java.net.Socket
import java.security.Security
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class NativeCallsTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun lockdownStateAndProtectGoThroughTheEngineService() {
        val dart = Dart()
        // Creating the engine's VpnService makes lockdownState known and lets protect succeed.
        // Destroying it reverses both, so neither works without a live service.
        val service = Robolectric.buildService(GoBackend.VpnService::class.java).create()
        assertEquals(true, (dart.call("lockdownState") as Map<*, *>)["known"])
        assertTrue(EngineService.protect(Socket()))
        service.destroy()
        assertEquals(false, (dart.call("lockdownState") as Map<*, *>)["known"])
        assertFalse(EngineService.protect(Socket()))
    }

    @Test
    fun textsFromDartAreUsedByNotices() {
        Dart().call("setTexts", mapOf("lang" to "en",
            "texts" to mapOf("android.notice.connected" to "Connected", "android.notice.disconnect" to "")))
        try {
            // The texts are stored in bn_texts under v1, not only held in memory.
            assertTrue(app.getSharedPreferences("bn_texts", 0).getString("v1", "")!!.contains("Connected"))
            TunnelNotice.follow(app, "on")
            val note = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(TunnelNotice.NOTE_ID)
            assertEquals("Connected", title(note))
            // The empty disconnect text falls back to the built-in default label instead of
            // leaving the action blank.
            assertEquals("Отключить", note.actions[0].title)
            assertEquals("en", NativeTexts.INSTANCE.lang(app))
        } finally {
            // Puts back the default language with no texts.
            NativeTexts.INSTANCE.set(app, "ru", emptyMap())
        }
    }

    @Test
    fun textsFillPlaceholdersAndFallBackToTheDefault() {
        val texts = NativeTexts.INSTANCE
        try {
            texts.set(app, "", mapOf("hi" to "Hi {n}, {m}", "empty" to ""))
            // Each Pair replaces its {name} in the stored text.
            assertEquals("Hi Ann, Bob", texts.get(app, "hi", "-", Pair("n", "Ann"), Pair("m", "Bob")))
            // An empty stored text counts as missing and yields the default.
            assertEquals("def", texts.get(app, "empty", "def"))
            // Placeholders are filled in the default text as well.
            assertEquals("def Ann", texts.get(app, "missing", "def {n}", Pair("n", "Ann")))
            // Setting an empty language leaves lang reading ru.
            assertEquals("ru", texts.lang(app))
            // Unparseable stored data reads as ru with no texts instead of throwing.
            assertEquals(Pair("ru", emptyMap<Any, Any>()), texts.parse("not json"))
        } finally {
            texts.set(app, "ru", emptyMap())
        }
    }

    @Test
    fun diagnosticsFromDart() {
        val dart = Dart()
        dart.call("diagNote", mapOf("text" to "hello"))
        // An uncaught exception on a separate thread must end up in the crash entry, so uncaught
        // exceptions from any thread are recorded.
        Thread { throw IllegalStateException("boom") }.apply { start(); join() }
        val taken = dart.call("diagTake") as Map<*, *>
        assertTrue((taken["notes"] as String).contains(" dart: hello\n"))
        assertTrue((taken["crash"] as String).contains("IllegalStateException: boom"))
        dart.call("clearCrash")
        // clearCrash leaves an empty string rather than removing the key.
        assertEquals("", (dart.call("diagTake") as Map<*, *>)["crash"])
    }

    // Its own sandbox (another looper mode): these notes stay out of the Diag other tests read.
    @Test
    @LooperMode(LooperMode.Mode.LEGACY)
    fun notesFileIsCappedAndTakenWhole() {
        repeat(450) { Diag.note("cap $it") }
        val lines = Diag.take()["notes"]!!.trimEnd().lines()
        // Of 450 notes the last 400 remain: cap 449 is kept, while cap 0 through cap 49 are
        // dropped.
        assertEquals(400, lines.size)
        assertTrue(lines.any { it.endsWith(" cap 449") })
        assertFalse(lines.any { it.endsWith(" cap 0") })
        // take() never reads the file while another thread rewrites it
        val writer = Thread { repeat(2000) { Diag.note("w"); Diag.flush() } }.apply { start() }
        // Every take during 2000 concurrent note-and-flush rounds must see exactly 400 lines,
        // never a half-written file.
        while (writer.isAlive) assertEquals(400, Diag.take()["notes"]!!.trimEnd().lines().size)
    }

    @Test
    fun integrityFromDart() {
        val dart = Dart()
        // apkHash is the SHA-256 hex of the installed APK file.
        assertEquals(sha256Hex(File(app.applicationInfo.sourceDir).readBytes()), dart.call("apkHash"))
        // Bytes 0, 7, 14 and so on, wrapping as they pass 127, which gives a nonce that is easy to
        // spot in the extension.
        val nonce = ByteArray(32) { (it * 7).toByte() }
        val standIn = Security.getProvider("AndroidKeyStore") == null
        if (standIn) Security.addProvider(AndroidKeyStoreStandIn())
        try {
            val chain = dart.call("attest", mapOf("nonce" to Base64.getEncoder().encodeToString(nonce))) as List<*>
            val leaf = CertificateFactory.getInstance("X.509")
                .generateCertificate(ByteArrayInputStream(Base64.getDecoder().decode(chain[0] as String))) as X509Certificate
            // The leaf certificate's attestation extension must contain the nonce bytes.
            assertTrue(hex(leaf.getExtensionValue(AndroidKeyStoreStandIn.ATTESTATION_OID)).contains(hex(nonce)))
        } finally {
            if (standIn) Security.removeProvider("AndroidKeyStore")
        }
    }

    @Test
    fun regionFromDart() {
        val dart = Dart()
        shadowOf(dart.activity.getSystemService(TelephonyManager::class.java)).apply {
            setNetworkCountryIso("ua")
            setSimCountryIso("de")
        }
        // The network country wins over the SIM country and is returned in upper case.
        assertEquals("UA", dart.call("region"))
    }

    @Test
    fun regionIsTheFirstTwoLetterCode() {
        // Each argument is trimmed and used only if it is two letters. r1 and null are skipped, "
        // us " gives US, and usa followed by é1 gives an empty string.
        assertEquals("US", Region.INSTANCE.of("r1", " us "))
        assertEquals("DE", Region.INSTANCE.of(null, "de"))
        assertEquals("", Region.INSTANCE.of("usa", "é1"))
    }
}
