/*
 * Exercises the in-app update flow under Robolectric against the ServeurFactice that Banc starts
 * before each test and stops after it. Each test opens WebShellActivity or calls the SotaciApp
 * JavaScript bridge, then waits with finie() until UpdateFlowState.verificationEnCours is false.
 * It then checks what the check left behind: the update banner, the activity it started, the last
 * script evaluated in the WebView, the APK in the cache directory and the PackageInstaller
 * sessions. InstallResultReceiver is fed status intents directly, to test how install results
 * change UpdateFlowState. setUp resets the shared flow state and withdraws the install permission
 * so that no test depends on the order the tests run in.
 */
package ci.sotaci.scanner.update

import android.content.Intent
import android.content.pm.PackageInstaller.*
import android.provider.Settings
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import ci.sotaci.scanner.*
import ci.sotaci.scanner.stubs.ServeurFactice
import ci.sotaci.scanner.ui.*
import ci.sotaci.scanner.update.UpdateFlowState.*
import java.io.File
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowWebSettingsCompat::class], instrumentedPackages = ["androidx.webkit"])
class UpdateTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var serveur: ServeurFactice

    @Before fun setUp() {
        serveur = Banc.demarrer()
        // Process-wide state: each test starts at rest.
        UpdateFlowState.verificationEnCours.set(false)
        UpdateFlowState.record(Idle)
        PendingConfirmation.consume()
        // With the permission refused, opening the shell stops at the permission banner until a
        // test calls autoriser(true).
        autoriser(false)
    }

    @After fun tearDown() = Banc.arreter()

    private fun autoriser(permis: Boolean) = shadowOf(app.packageManager).setCanRequestPackageInstalls(permis)
    private fun ouvrir() = Robolectric.buildActivity(WebShellActivity::class.java).setup()
    /**
     * Polls through Banc.attendre until no check is running, so assertions never see a
     * half-finished check.
     */
    private fun finie() = Banc.attendre { !UpdateFlowState.verificationEnCours.get() }
    private val sessions get() = app.packageManager.packageInstaller.allSessions
    private val WebShellActivity.banniere get() = findViewById<TextView>(R.id.update_banner)
    private val WebShellActivity.web get() = shadowOf(findViewById<WebView>(R.id.web_view))
    private val WebShellActivity.pont get() = web.getJavascriptInterface("SotaciApp") as SotaciAppBridge
    /**
     * Starts a check from the page's side, waits for it to end and returns the event script last
     * sent to the page.
     */
    private fun WebShellActivity.demander() = pont.verifierMaj().let { finie(); web.lastEvaluatedJavascript }
    private fun evenement(etat: String, pct: Int = 0) =
        "window.dispatchEvent(new CustomEvent('sotaci-maj',{detail:{etat:'$etat',pct:$pct}}))"

    @Test fun banniereDePermissionPuisInstallationAuRetour() {
        val controle = ouvrir()
        val shell = controle.get()
        finie()
        assertEquals(View.VISIBLE, shell.banniere.visibility)
        assertEquals(shell.getString(R.string.update_permission_message), shell.banniere.text.toString())
        shell.banniere.performClick()
        val reglages = shadowOf(shell).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES to "package:${app.packageName}", reglages.action to reglages.dataString)

        // Granted in the settings, back: checked again, downloaded, installed.
        autoriser(true)
        // Pausing and then resuming stands for the return from the settings screen; the resume
        // starts a new check, which is now allowed.
        controle.pause().resume()
        finie()
        assertEquals(View.GONE, shell.banniere.visibility)
        // The file must hold exactly the number of bytes the server sends for /apk/scanner.apk.
        assertEquals(4096L, File(app.cacheDir, "scanner-latest.apk").length())
        assertEquals(listOf(app.packageName), sessions.map { it.appPackageName })
    }

    @Test fun pontDeLaPageSesIssuesEtUneVerificationALaFois() {
        val shell = ouvrir().get()
        assertEquals(34 to "2.7.0", shell.pont.versionCode() to shell.pont.versionName())
        finie()
        // An unknown route gets a 404 from the server, which the page must receive as erreur.
        UpdateChecker.ENDPOINT = "${serveur.url}/inconnu"
        assertEquals(evenement("erreur"), shell.demander())
        // A stand-in seeded with this build's version code: nothing newer.
        val graine = File.createTempFile("graine", ".json").apply {
            // The replace needs the seed's exact text; if it matched nothing, 35 would still be
            // published and the check would not report a-jour.
            writeText(File("stubs/donnees.json").readText().replace("\"versionCode\": 35", "\"versionCode\": 34"))
        }
        val aJour = ServeurFactice(graine).demarrer()
        UpdateChecker.ENDPOINT = "${aJour.url}/update-manifest"
        assertEquals(evenement("a-jour"), shell.demander())
        aJour.arreter()

        // The installed build is read: once at 35, the published 35 is not newer.
        val installee = shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName)
        installee.versionCode = 35
        UpdateChecker.ENDPOINT = "${serveur.url}/update-manifest"
        assertEquals(evenement("a-jour"), shell.demander())
        // Set back so that the published 35 is newer again for the concurrent-request part below.
        installee.versionCode = 34

        // Asked twice: the second request, during the check, only gets the state.
        autoriser(true)
        shell.pont.verifierMaj()
        // This call comes while the first check still runs, so it only reposts the last state,
        // a-jour, and starts no second download; only one session results.
        shell.pont.verifierMaj()
        assertEquals(evenement("a-jour"), shell.web.lastEvaluatedJavascript)
        finie()
        assertEquals(shell.getString(R.string.update_progress_message, 100), shell.banniere.text.toString())
        assertEquals(evenement("installation", 100), shell.web.lastEvaluatedJavascript)
        assertEquals(1, sessions.size)
    }

    @Test fun recepteurSuccesConfirmationEchec() {
        fun statut(s: Int, confirmation: Intent? = null) = InstallResultReceiver().onReceive(
            app,
            Intent(InstallResultReceiver.ACTION).putExtra(EXTRA_STATUS, s).putExtra(Intent.EXTRA_INTENT, confirmation),
        )
        UpdateFlowState.record(Installation)
        statut(STATUS_SUCCESS)
        assertSame(Installation, UpdateFlowState.current)

        val confirmation = Intent("android.content.pm.action.CONFIRM_INSTALL")
        AppForegroundState.isForeground = true
        statut(STATUS_PENDING_USER_ACTION, confirmation)
        assertEquals(confirmation.action, shadowOf(app).nextStartedActivity.action)
        // In the background: kept, started on the shell's resume (no new download meanwhile).
        AppForegroundState.isForeground = false
        statut(STATUS_PENDING_USER_ACTION, confirmation)
        assertNull(shadowOf(app).peekNextStartedActivity())
        autoriser(true)
        val shell = ouvrir().get()
        // Reading nextStartedActivity from the shell rather than the application shows that the
        // kept confirmation was started by the resumed activity.
        assertEquals(confirmation.action, shadowOf(shell).nextStartedActivity.action)
        finie()
        assertEquals(0, sessions.size)

        statut(STATUS_FAILURE)
        assertSame(Erreur, UpdateFlowState.current)
        UpdateFlowState.record(Installation)
        // A pending-user-action status without EXTRA_INTENT is handled as a failure.
        statut(STATUS_PENDING_USER_ACTION)
        assertSame(Erreur, UpdateFlowState.current)
    }
}
