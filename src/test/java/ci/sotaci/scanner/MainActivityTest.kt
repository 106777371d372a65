/*
 * Drives MainActivity against the fake server. The tests cover routing by profile, scanning in
 * scanner and verifier modes, choosing among BLs that share a code, error handling ending in a 401
 * logout, a camera refusal that arrives after a rotation, and logout. Each test gets a fresh bench
 * in setUp and stops it in tearDown. Helpers open the activity, wait for the complete screen, and
 * type a code and wait until the field is re-enabled, which marks the end of a request. Effects on
 * the server side are checked through the fake server's recorded scans and statuses.
 */
package ci.sotaci.scanner

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.app.Activity
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.location.Location
import android.location.LocationManager
import android.media.ToneGenerator
import android.os.SystemClock
import android.text.InputType
import android.os.VibratorManager
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import ci.sotaci.scanner.auth.TokenStore
import ci.sotaci.scanner.chauffeur.ChauffeurActivity
import ci.sotaci.scanner.net.ApiClient
import ci.sotaci.scanner.net.ApiResult
import ci.sotaci.scanner.stubs.ServeurFactice
import ci.sotaci.scanner.ui.LoginActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToneGenerator

/** Location granted and on; the camera question stays open (no camera here: its banner would
 *  come at any time). */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val ctx = RuntimeEnvironment.getApplication()
    /**
     * A getter rather than a stored value, so each use asks the current application for its
     * LocationManager.
     */
    private val lm get() = ctx.getSystemService(LocationManager::class.java)
    private lateinit var serveur: ServeurFactice

    @Before fun setUp() {
        serveur = Banc.demarrer()
        shadowOf(ctx).grantPermissions(ACCESS_FINE_LOCATION)
        shadowOf(lm).setLocationEnabled(true)
    }

    @After fun tearDown() = Banc.arreter()

    private fun ouvrir(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun complet(): MainActivity {
        Banc.connecter(ctx, "bureau1", "secret2")
        // The presence of manual_input is taken as the sign that the profile check has finished
        // and the complete screen is built.
        return ouvrir().also { a -> Banc.attendre { a.findViewById<View>(R.id.manual_input) != null } }
    }

    private fun Activity.texte(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * The safe call makes an id that is not yet inflated count as not visible instead of throwing.
     */
    private fun Activity.visible(id: Int) = findViewById<View>(id)?.visibility == View.VISIBLE

    private fun Activity.fermeVers(cible: Class<*>) {
        // nextStartedActivity consumes the intent it returns, so each call checks one start only.
        Banc.attendre { isFinishing }
        assertEquals(cible.name, shadowOf(this).nextStartedActivity.component!!.className)
    }

    /** Types [code], submits it with [valider], waits for the answer. */
    private fun MainActivity.saisir(code: String, valider: EditText.() -> Unit) {
        val champ = findViewById<EditText>(R.id.manual_input).apply { setText(code) }
        champ.valider()
        // The field is disabled while a request runs, so waiting for it to be enabled again waits
        // for the answer.
        Banc.attendre { champ.isEnabled }
    }

    @Test fun routageDuProfil() {
        // With no stored session the screen routes to login; a driver account goes to
        // ChauffeurActivity instead.
        ouvrir().fermeVers(LoginActivity::class.java)
        Banc.connecter(ctx, "chauffeur1", "secret1")
        ouvrir().fermeVers(ChauffeurActivity::class.java)
        // A token the server no longer knows: 401, session cleared.
        TokenStore.set(ctx, "perime", "bureau1", "Awa")
        ouvrir().fermeVers(LoginActivity::class.java)
        assertNull(TokenStore.token(ctx))
        // Any other failure: message and retry, which checks again.
        Banc.connecter(ctx, "bureau1", "secret2")
        // The URL is saved here and restored before the retry, so the retry reaches the fake
        // server again.
        val url = ApiClient.baseUrl
        // The test expects nothing to answer on port 1 of the loopback, so this is a network
        // failure rather than a 401, and the session must survive it.
        ApiClient.baseUrl = "http://127.0.0.1:1"
        val a = ouvrir()
        Banc.attendre { a.visible(R.id.profil_reessayer) }
        assertEquals(a.getString(R.string.profil_erreur), a.texte(R.id.profil_message))
        ApiClient.baseUrl = url
        // The retry runs the profile check again; now that it reaches the server, it builds the
        // complete screen.
        a.findViewById<View>(R.id.profil_reessayer).performClick()
        Banc.attendre { a.visible(R.id.manual_input) }
        // Porte chauffeur: numeric typing on the complete screen.
        Banc.connecter(ctx, "bureau2", "secret3")
        val p = ouvrir()
        Banc.attendre { p.findViewById<View>(R.id.manual_input) != null }
        assertEquals(InputType.TYPE_CLASS_NUMBER, p.findViewById<EditText>(R.id.manual_input).inputType)
    }

    @Test fun saisieEnModeScannerPuisVerifier() {
        val a = complet()
        // The location is stamped with the current elapsed time, so it counts as a fresh reading
        // that the scan can carry.
        shadowOf(lm).simulateLocation(
            Location(LocationManager.GPS_PROVIDER).apply {
                latitude = 5.36; longitude = -4.0; accuracy = 9f; elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            },
        )
        // The surrounding spaces are expected to be trimmed, which is why the result reads
        // BL-1003.
        a.saisir(" BL-1003 ") { onEditorAction(EditorInfo.IME_ACTION_DONE) }
        fun t(id: Int) = a.getString(id)
        assertEquals("${t(R.string.scan_result_bl)} : BL-1003", a.texte(R.id.result_bl))
        assertEquals(
            a.getString(R.string.scan_transition_format, t(R.string.status_programme_chargement), t(R.string.status_verif_commerciale)),
            a.texte(R.id.result_status),
        )
        val scan = serveur.scans.last()
        // The scan is recorded with mode scanner and the simulated coordinates.
        assertEquals(listOf("scanner", 5.36, -4.0), listOf(scan.tx, scan.lat, scan.lng))
        assertEquals(ToneGenerator.TONE_PROP_BEEP, ShadowToneGenerator.getPlayedTones().last().type())
        // A successful scan also beeps and vibrates for 60 ms.
        assertEquals(60L, shadowOf(ctx.getSystemService(VibratorManager::class.java).defaultVibrator).milliseconds)

        a.findViewById<View>(R.id.mode_verifier).performClick()
        a.saisir("BL-1003") { a.findViewById<View>(R.id.manual_submit).performClick() }
        assertEquals("${t(R.string.scan_result_status)} : ${t(R.string.status_verif_commerciale)}", a.texte(R.id.result_status))
        // In verifier mode the scan carries no latitude, and the status stays the one the scanner
        // step set.
        assertEquals(listOf("verifier", null, "verif_commerciale"), serveur.scans.last().let { listOf(it.tx, it.lat, it.status) })
        val lignes = a.texte(R.id.result_chronologie).lines()
        // Two timeline lines are expected: the scanner step and this verification. The second line
        // begins with the user and the mode.
        assertEquals(2, lignes.size)
        assertTrue(lignes[1], lignes[1].startsWith("bleu · bureau1 · verifier · "))
    }

    @Test fun choixDuBlSurConflitDepuisLaCamera() {
        val a = complet()
        // The decoder is the device: the code enters where BarcodeAnalyzer hands it on.
        MainActivity::class.java.getDeclaredMethod("onBarcodeDecoded", String::class.java)
            .apply { isAccessible = true }.invoke(a, "5000")
        // Code 5000 matches several BLs, so a chooser dialog is expected instead of a result.
        Banc.attendre { ShadowDialog.getLatestDialog()?.isShowing == true }
        val liste = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        assertEquals("BL-5002 — Dépôt Treichville — 2025-01-12", liste.adapter.getItem(1))
        // Position 1 is the second entry, BL-5002, and clicking it scans that BL.
        liste.performItemClick(liste.adapter.getView(1, null, liste), 1, 1)
        Banc.attendre { a.visible(R.id.result_card) }
        assertEquals("${a.getString(R.string.scan_result_bl)} : BL-5002", a.texte(R.id.result_bl))
        // Only the chosen BL becomes delivered; BL-5001 keeps en_livraison.
        assertEquals(listOf("delivered", "en_livraison"), listOf(serveur.statut("BL-5002"), serveur.statut("BL-5001")))
    }

    @Test fun erreursPuis401() {
        val a = complet()
        // Enter on a hardware keyboard.
        a.saisir("BL-9999") { dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER)) }
        assertEquals("Aucun BL pour le code BL-9999", a.texte(R.id.scan_error))
        // With the server stopped, the next request is a network error while the stored session is
        // kept.
        Banc.arreter()
        a.saisir("BL-1003") { onEditorAction(EditorInfo.IME_ACTION_GO) }
        assertEquals(a.getString(R.string.scan_error_network), a.texte(R.id.scan_error))
        // A new server does not know the session: 401 → login.
        serveur = Banc.demarrer()
        a.saisir("BL-1003") { a.findViewById<View>(R.id.manual_submit).performClick() }
        a.fermeVers(LoginActivity::class.java)
        assertNull(TokenStore.token(ctx))
    }

    @Test fun refusCameraRecuAvantLeProfilApresRotation() {
        Banc.connecter(ctx, "bureau1", "secret2")
        // The controller is kept so that the activity can be recreated as on a rotation.
        val controle = Robolectric.buildActivity(MainActivity::class.java).setup()
        Banc.attendre { controle.get().findViewById<View>(R.id.manual_input) != null }
        // The camera request is captured from the first instance; its answer is delivered later to
        // the recreated one.
        val demande = shadowOf(controle.get()).lastRequestedPermission
        // Turned while the dialog is open, network lost: the answer reaches the new instance on its
        // profile screen, then the retry builds the complete screen.
        val url = ApiClient.baseUrl
        ApiClient.baseUrl = "http://127.0.0.1:1"
        val a = controle.recreate().get()
        Banc.attendre { a.visible(R.id.profil_reessayer) }
        // The denial lands while the new instance still shows the profile error. The test expects
        // it to be held until the complete screen exists, shown there, and not followed by a
        // second request.
        a.onRequestPermissionsResult(demande.requestCode, demande.requestedPermissions, intArrayOf(PERMISSION_DENIED))
        ApiClient.baseUrl = url
        a.findViewById<View>(R.id.profil_reessayer).performClick()
        Banc.attendre { a.visible(R.id.scan_error) }
        assertEquals(a.getString(R.string.scan_camera_unavailable), a.texte(R.id.scan_error))
        assertNull(shadowOf(a).lastRequestedPermission)
    }

    @Test fun deconnexion() {
        val a = complet()
        val jeton = TokenStore.token(ctx)!!
        a.findViewById<View>(R.id.scan_deconnexion).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        a.fermeVers(LoginActivity::class.java)
        assertNull(TokenStore.token(ctx))
        // After logout the server refuses the old token, so the session was ended on the server
        // too.
        assertEquals(401, (ApiClient.moi(jeton) as ApiResult.HttpError).status)
    }
}
