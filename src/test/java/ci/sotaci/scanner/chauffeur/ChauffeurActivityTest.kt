/*
 * Drives ChauffeurActivity against the fake server. The tests cover reading a BL code, its
 * preview, confirming delivery and the hand-off to the photo screen. They also cover shared codes,
 * a preview that goes stale, a response that arrives out of order, history by day, a replayed
 * install confirmation and camera refusal. setUp starts a bench, logs in as chauffeur1, and grants
 * and enables location so the location gate stays open. ouvrir also grants the camera before
 * building the activity.
 */
package ci.sotaci.scanner.chauffeur

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.CAMERA
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import ci.sotaci.scanner.Banc
import ci.sotaci.scanner.R
import ci.sotaci.scanner.net.ApiClient
import ci.sotaci.scanner.net.ApiResult
import ci.sotaci.scanner.photo.PhotoBlActivity
import ci.sotaci.scanner.photo.PhotoEnAttente
import ci.sotaci.scanner.stubs.ServeurFactice
import java.net.InetAddress
import java.net.ServerSocket
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import kotlinx.coroutines.job
import ci.sotaci.scanner.update.AppForegroundState
import ci.sotaci.scanner.update.PendingConfirmation
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ChauffeurActivityTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private lateinit var serveur: ServeurFactice
    /**
     * The driver's token, used to scan through ApiClient directly without going through the
     * screen.
     */
    private lateinit var jeton: String

    @Before fun setUp() {
        serveur = Banc.demarrer()
        jeton = Banc.connecter(ctx, "chauffeur1", "secret1")
        // Location granted and switched on: the gate stays open.
        shadowOf(ctx).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION)
        val lm = shadowOf(ctx.getSystemService(LocationManager::class.java))
        lm.setLocationEnabled(true)
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
    }

    @After fun tearDown() = Banc.arreter()

    private fun ouvrir(): ChauffeurActivity {
        // With the camera granted before the build, no camera question is left waiting for an
        // answer.
        shadowOf(ctx).grantPermissions(CAMERA)
        return Robolectric.buildActivity(ChauffeurActivity::class.java).setup().get()
    }

    private fun ChauffeurActivity.texte(id: Int) = findViewById<TextView>(id).text.toString()

    private fun ChauffeurActivity.visible(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    private fun ChauffeurActivity.saisir(code: String) {
        findViewById<EditText>(R.id.chauffeur_saisie).setText(code)
        findViewById<View>(R.id.chauffeur_valider).performClick()
    }

    /**
     * Both the preview and its BL line must match, so a preview still showing another code does
     * not satisfy the wait.
     */
    private fun ChauffeurActivity.apercuDe(blCode: String) =
        Banc.attendre { visible(R.id.chauffeur_apercu) && texte(R.id.chauffeur_apercu_bl) == ctx.getString(R.string.chauffeur_bl) + " : $blCode" }

    @Test fun livraisonConfirmeePuisPhoto() {
        val a = ouvrir()
        a.saisir("BL-1001")
        a.apercuDe("BL-1001")
        assertEquals(ctx.getString(R.string.chauffeur_client) + " : Boutique Adjamé", a.texte(R.id.chauffeur_apercu_client))
        // The scan step is hidden while a preview shows and comes back once the delivery is
        // confirmed.
        assertFalse(a.visible(R.id.chauffeur_etape_scan))
        a.findViewById<View>(R.id.chauffeur_confirmer).performClick()
        Banc.attendre { a.visible(R.id.chauffeur_succes) }
        assertEquals(ctx.getString(R.string.chauffeur_livre_format, "BL-1001"), a.texte(R.id.chauffeur_succes))
        assertTrue(a.visible(R.id.chauffeur_etape_scan))
        assertEquals("delivered", serveur.statut("BL-1001"))
        // Today's history then counts the one delivery and lists it, ending with its code and
        // client.
        Banc.attendre { a.texte(R.id.chauffeur_historique_total) == ctx.getString(R.string.chauffeur_historique_un) }
        assertTrue(a.texte(R.id.chauffeur_historique_liste).endsWith(" · BL-1001 · Boutique Adjamé"))
        // Confirming starts the photo screen, and PhotoEnAttente holds the BL waiting for its
        // photo, by id and code.
        assertEquals(PhotoBlActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        assertEquals(PhotoEnAttente.Bl("1001", "BL-1001"), PhotoEnAttente.lire(ctx))
    }

    @Test fun codePartageDemandeLeBl() {
        val a = ouvrir()
        a.saisir("5000")
        Banc.attendre { ShadowDialog.getLatestDialog() is AlertDialog }
        val choix = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        assertEquals("BL-5002 — Dépôt Treichville — 2025-01-12", choix.adapter.getItem(1))
        // A null view is accepted by performItemClick here; position 1 selects BL-5002.
        choix.performItemClick(null, 1, 1L)
        a.apercuDe("BL-5002")
        assertTrue(a.visible(R.id.chauffeur_confirmer))
    }

    /** BL livré par le bureau entre l'aperçu et la confirmation : l'aperçu relu s'affiche. */
    @Test fun refusRelitLApercu() {
        val a = ouvrir()
        a.saisir("BL-1001")
        a.apercuDe("BL-1001")
        // A separate office session scans the BL through the API, so it is delivered behind the
        // open preview.
        val bureau = (ApiClient.login("bureau1", "secret2") as ApiResult.Success).data.token
        assertTrue(ApiClient.scan(bureau, "BL-1001", "scanner", "saisie", null) is ApiResult.Success)
        // The confirmation is refused; the screen rereads the preview and shows it as already
        // delivered, with the other-BL button, no confirm button and no error.
        a.findViewById<View>(R.id.chauffeur_confirmer).performClick()
        Banc.attendre { a.texte(R.id.chauffeur_apercu_etat) == ctx.getString(R.string.chauffeur_deja_livre) }
        assertTrue(a.visible(R.id.chauffeur_apercu) && a.visible(R.id.chauffeur_autre))
        assertFalse(a.visible(R.id.chauffeur_confirmer) || a.visible(R.id.chauffeur_erreur))
    }

    /** La première réponse, arrivée après la seconde, n'est pas affichée. */
    @Test fun reponsePerimeeIgnoree() {
        val a = ouvrir()
        // This socket accepts the connection but never replies, so the first lookup hangs. Its
        // accept timeout of 5 s keeps the test from blocking if no request arrives.
        ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { muet ->
            muet.soTimeout = 5000
            ApiClient.baseUrl = "http://127.0.0.1:${muet.localPort}"
            a.saisir("BL-1001")
            // accept returning proves the first request reached the silent socket before the URL
            // is switched back.
            val connexion = muet.accept()
            ApiClient.baseUrl = serveur.url
            a.saisir("BL-1004")
            a.apercuDe("BL-1004")
            // Closing now makes the first request fail only after BL-1004 is shown; the test
            // expects that late failure to display no error.
            connexion.close()
        }
        // Waits until the activity's scope has no child coroutine left, so the first request has
        // ended before the checks.
        Banc.attendre { a.lifecycleScope.coroutineContext.job.children.none() }
        assertTrue(a.texte(R.id.chauffeur_apercu_bl).endsWith(" : BL-1004"))
        assertFalse(a.visible(R.id.chauffeur_erreur))
    }

    @Test fun historiqueDUnAutreJour() {
        // Two deliveries recorded today before the screen opens give two history lines.
        for (code in listOf("BL-1001", "BL-5001")) ApiClient.scan(jeton, code, "scanner", "saisie", null)
        val a = ouvrir()
        Banc.attendre { a.texte(R.id.chauffeur_historique_total) == ctx.getString(R.string.chauffeur_historique_plusieurs, 2) }
        assertEquals(2, a.texte(R.id.chauffeur_historique_liste).lines().size)
        // The seed holds one delivery on 2025-01-10.
        val hier = LocalDate.of(2025, 1, 10)
        // Choosing another day in the date dialog reloads the history for that day.
        a.findViewById<View>(R.id.chauffeur_historique_date).performClick()
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        // DatePicker months count from zero, hence monthValue - 1.
        picker.updateDate(hier.year, hier.monthValue - 1, hier.dayOfMonth)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Banc.attendre { a.texte(R.id.chauffeur_historique_total) == ctx.getString(R.string.chauffeur_historique_un) }
        assertTrue(a.texte(R.id.chauffeur_historique_liste).endsWith(" · BL-1002 · Quincaillerie du Plateau"))
        // The date button shows the chosen day in the medium localized format.
        val jour = hier.format(DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM))
        assertEquals(ctx.getString(R.string.chauffeur_historique_jour, jour), a.texte(R.id.chauffeur_historique_date))
    }

    /** Mise à jour lancée d'ici : la confirmation mise de côté est rejouée à la reprise. */
    @Test fun confirmationDInstallationRejouee() {
        // The stashed intent is expected to start when the screen comes to the front, and the app
        // then counts as foreground.
        PendingConfirmation.stash(Intent("android.content.pm.action.CONFIRM_INSTALL"))
        val a = ouvrir()
        assertEquals("android.content.pm.action.CONFIRM_INSTALL", shadowOf(a).nextStartedActivity.action)
        assertTrue(AppForegroundState.isForeground)
    }

    /** Refus avec ou sans nouvelle demande possible ; la saisie reste utilisable. */
    @Test fun refusCamera() {
        // Two rounds. When the system still allows asking again, the refusal message invites a new
        // request; otherwise the permanent-refusal message is expected.
        for ((redemander, attendu) in listOf(true to R.string.chauffeur_camera_refusee, false to R.string.chauffeur_camera_refusee_definitivement)) {
            // The camera is denied before each build, so the activity asks for it and leaves a
            // request to answer.
            shadowOf(ctx).denyPermissions(CAMERA)
            val a = Robolectric.buildActivity(ChauffeurActivity::class.java).setup().get()
            val demande = shadowOf(a).lastRequestedPermission
            assertEquals(listOf(CAMERA), demande.requestedPermissions.toList())
            // Set between the request and the answer, so the flag is in place when the denial
            // arrives.
            shadowOf(ctx.packageManager).setShouldShowRequestPermissionRationale(CAMERA, redemander)
            @Suppress("DEPRECATION")
            a.onRequestPermissionsResult(demande.requestCode, demande.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
            Banc.attendre { a.visible(R.id.chauffeur_erreur) }
            assertEquals(ctx.getString(attendu), a.texte(R.id.chauffeur_erreur))
            // BL-1002 is already delivered in the seed; typing still works and shows that state
            // despite the refusal.
            a.saisir("BL-1002")
            Banc.attendre { a.texte(R.id.chauffeur_apercu_etat) == ctx.getString(R.string.chauffeur_deja_livre) }
        }
    }
}
