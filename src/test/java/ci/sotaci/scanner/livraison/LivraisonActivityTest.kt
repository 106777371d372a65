/*
 * Drives LivraisonActivity, which reads a delivery code, shows its document and records the
 * delivery on the fake server with a position and a time. lire builds a fresh screen for each
 * code, injects the decoded code through the private onBarcodeDecoded and waits for the progress
 * bar to hide. The tests cover a confirmed delivery with a tracked position, and a recorded time
 * derived from an anchor plus elapsed monotonic time. They also cover the already-recorded,
 * unknown and network cases, and a camera refusal followed by a retry.
 */
package ci.sotaci.scanner.livraison

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.widget.TextView
import androidx.core.view.isVisible
import ci.sotaci.scanner.Banc
import ci.sotaci.scanner.R
import ci.sotaci.scanner.net.LivraisonApi
import ci.sotaci.scanner.stubs.ServeurFactice
import java.time.Duration
import java.time.OffsetDateTime
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock

/** Location granted and on; the camera question stays open (no camera here: the screen would
 *  show its camera error and drop every read). */
@RunWith(RobolectricTestRunner::class)
class LivraisonActivityTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val lm get() = ctx.getSystemService(LocationManager::class.java)
    private lateinit var serveur: ServeurFactice

    @Before fun setUp() {
        serveur = Banc.demarrer()
        shadowOf(ctx).grantPermissions(ACCESS_FINE_LOCATION)
        shadowOf(lm).setLocationEnabled(true)
    }

    @After fun tearDown() = Banc.arreter()

    /** A new screen (the burst guard runs on the wall clock) reads [code]; the decoder is the
     *  device, so the code enters where BarcodeAnalyzer hands it on. */
    private fun lire(code: String): LivraisonActivity {
        val a = Robolectric.buildActivity(LivraisonActivity::class.java).setup().get()
        LivraisonActivity::class.java.getDeclaredMethod("onBarcodeDecoded", String::class.java)
            .apply { isAccessible = true }.invoke(a, code)
        // The progress bar hiding marks the end of the lookup.
        Banc.attendre { !a.findViewById<View>(R.id.livraison_progress).isVisible }
        return a
    }

    private fun LivraisonActivity.bandeau() = findViewById<TextView>(R.id.result_banner).text.toString()

    private fun fix() = Location(LocationManager.GPS_PROVIDER).apply {
        latitude = 5.31; longitude = -4.02; accuracy = 12f; elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
    }

    @Test fun livraisonConfirmeeAvecPositionSuivie() {
        shadowOf(lm).simulateLocation(fix())
        // Taken before the read, so the recorded time must fall between this moment and now.
        val avant = OffsetDateTime.now()
        val a = lire("LIV-A1")
        assertEquals("BL A1001 — Boutique Adjamé", a.findViewById<TextView>(R.id.result_document).text.toString())
        // Reading alone records nothing; only the confirm button does.
        assertTrue(serveur.livraisons.isEmpty())
        a.findViewById<View>(R.id.confirmer_button).performClick()
        Banc.attendre { serveur.livraisons.isNotEmpty() && a.findViewById<View>(R.id.result_banner).isVisible }
        assertEquals(a.getString(R.string.livraison_enregistree), a.bandeau())
        val l = serveur.livraisons.single()
        // The tracked position is sent with its accuracy as 12.0 and with no signature.
        assertEquals(listOf("LIV-A1", 5.31, -4.02, 12.0, null), listOf(l.code, l.lat, l.lng, l.precisionM, l.signature))
        assertFalse(OffsetDateTime.parse(l.livreeLe).let { it.isBefore(avant) || it.isAfter(OffsetDateTime.now()) })
        // Back to waiting after the pause.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2_500))
        // After 2.5 s of looper time, the result panel is expected to be hidden again.
        assertFalse(a.findViewById<View>(R.id.result_panel).isVisible)
    }

    @Test fun horodatageBorneEtFixUnique() {
        val a = lire("LIV-B2")
        // The device clock runs one hour ahead of the one the screen opened with.
        fun champ(nom: String) = LivraisonActivity::class.java.getDeclaredField(nom).apply { isAccessible = true }
        // Moving the anchor back one hour sets it apart from the device clock, so a result that
        // follows the anchor shows the time comes from it.
        val ouverture = (champ("ancrageHorodatage").get(a) as OffsetDateTime).minusHours(1)
        champ("ancrageHorodatage").set(a, ouverture)
        // 30 s of monotonic time pass before the confirm, and they show up in ecoule.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(30))
        a.findViewById<View>(R.id.confirmer_button).performClick()
        // No tracked position yet: the one-shot fix answers.
        shadowOf(lm).simulateLocation(fix())
        shadowOf(Looper.getMainLooper()).idle()
        // Monotonic time elapsed since the anchor, measured once the one-shot position has been
        // delivered.
        val ecoule = SystemClock.elapsedRealtimeNanos() - champ("ancrageElapsedNanos").getLong(a)
        Banc.attendre { serveur.livraisons.isNotEmpty() }
        val l = serveur.livraisons.single()
        assertEquals(listOf(5.31, -4.02), listOf(l.lat, l.lng))
        // The expected time is the shifted anchor plus the monotonic time elapsed plus four
        // minutes; the device's wall clock plays no part.
        assertEquals(ouverture.plusNanos(ecoule).plusMinutes(4).toInstant(), OffsetDateTime.parse(l.livreeLe).toInstant())
    }

    @Test fun dejaLivreeDejaEnregistreeInconnuEtReseau() {
        var a = lire("LIV-C3")
        // LIV-C3 is already recorded in the seed, so the banner shows when it was recorded and the
        // confirm button is hidden.
        assertEquals(a.getString(R.string.livraison_deja_enregistree, "10/01 à 15:30"), a.bandeau())
        assertFalse(a.findViewById<View>(R.id.confirmer_button).isVisible)
        // Recorded from elsewhere between reading and confirming: the first date stays.
        a = lire("LIV-B2")
        // Recorded through the API between the read and the confirm. The banner then shows this
        // earlier time, and the server keeps a single record.
        LivraisonApi.enregistrer("LIV-B2", "2025-01-12T09:00:00Z", null, null, null, null)
        a.findViewById<View>(R.id.confirmer_button).performClick()
        // No position at all: the one-shot fix times out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        // The cancel button showing marks the end of the confirm attempt.
        Banc.attendre { a.findViewById<View>(R.id.annuler_button).isVisible }
        assertEquals(a.getString(R.string.livraison_deja_enregistree, "12/01 à 09:00"), a.bandeau())
        assertEquals(1, serveur.livraisons.size)
        // A code the server does not know gives the unknown banner.
        assertEquals(a.getString(R.string.livraison_inconnu), lire("LIV-ZZ").bandeau())
        // With the server stopped, the next lookup ends on the network-error banner.
        Banc.arreter()
        assertEquals(a.getString(R.string.livraison_erreur_reseau), lire("LIV-A1").bandeau())
    }

    @Test fun refusCameraPuisReessai() {
        val a = Robolectric.buildActivity(LivraisonActivity::class.java).setup().get()
        val demande = shadowOf(a).lastRequestedPermission
        // The rationale flag is left unset here, and the test expects the permanent-refusal
        // banner.
        a.onRequestPermissionsResult(demande.requestCode, demande.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(a.getString(R.string.livraison_camera_refusee_definitivement), a.bandeau())
        val bouton = a.findViewById<TextView>(R.id.annuler_button)
        assertEquals(a.getString(R.string.livraison_reessayer), bouton.text.toString())
        // The cancel button acts as retry and issues a new permission request, so the last request
        // is a different object.
        bouton.performClick()
        assertNotSame(demande, shadowOf(a).lastRequestedPermission)
    }
}
