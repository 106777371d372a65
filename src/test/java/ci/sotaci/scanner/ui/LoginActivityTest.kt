/*
 * Drives the login screen through each of its paths: the form for each account, the intro and the
 * language switch, empty input, refusal and network errors, the gate when a session is stored, and
 * the redirect after a 401. Login runs asynchronously, so ecranOuvert waits for the next started
 * activity, and the error test waits for the button to come back. The server is started before
 * each test and stopped after it.
 */
package ci.sotaci.scanner.ui

import android.app.Activity
import android.content.Intent
import android.hardware.biometrics.BiometricManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import ci.sotaci.scanner.Banc
import ci.sotaci.scanner.R
import ci.sotaci.scanner.auth.TokenStore
import ci.sotaci.scanner.chauffeur.ChauffeurActivity
import ci.sotaci.scanner.livraison.LivraisonActivity
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {
    private val contexte get() = RuntimeEnvironment.getApplication()

    @Before fun setUp() {
        Banc.demarrer()
        // TokenStore keeps its prefs for the whole process: each test starts without a session.
        TokenStore.clear(contexte)
    }

    @After fun tearDown() = Banc.arreter()

    /**
     * Each call builds a fresh activity through its full start, so the gate is decided again from
     * the current session.
     */
    private fun ouvrir(): LoginActivity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()

    private fun LoginActivity.saisir(username: String, password: String) {
        findViewById<EditText>(R.id.username_input).setText(username)
        findViewById<EditText>(R.id.password_input).setText(password)
        findViewById<View>(R.id.login_button).performClick()
    }

    /** Attend l'écran ouvert par [activite] et rend le nom de sa classe. */
    private fun ecranOuvert(activite: Activity): String {
        Banc.attendre { shadowOf(activite).peekNextStartedActivity() != null }
        // Reading nextStartedActivity removes it from the queue, so each started screen can be
        // checked only once.
        return shadowOf(activite).nextStartedActivity.component!!.className
    }

    // No stored session: the gate gives the form (DIRECT).
    @Test fun chauffeurArriveSurLaCamera() {
        val login = ouvrir()
        // The spaces around the username are dropped: it is stored as chauffeur1.
        login.saisir(" chauffeur1 ", "secret1")
        assertEquals(ChauffeurActivity::class.java.name, ecranOuvert(login))
        assertTrue(login.isFinishing)
        assertEquals("chauffeur1", TokenStore.username(contexte))
        assertTrue(TokenStore.hasToken(contexte))
    }

    /** L'intro se joue une fois par process (un toucher la passe) ; la bascule EN mémorise la
     *  langue et l'applique aux locales de l'application. */
    @Test fun introPuisBasculeDeLangue() {
        // hasPlayed is static, so it is reset by reflection to let the intro play here, whatever
        // ran earlier in the process.
        IntroOverlay::class.java.getDeclaredField("hasPlayed").apply { isAccessible = true }.setBoolean(null, false)
        val login = ouvrir()
        val racine = login.findViewById<ViewGroup>(R.id.intro_root)
        (racine.findViewById<View>(R.id.intro_elephant).parent as View).performClick()
        // The touch on the elephant's parent skips the intro. One second of the main looper lets
        // the exit finish and the views leave the tree.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertNull(racine.findViewById<View>(R.id.intro_elephant))
        // A new screen in the same process shows no intro.
        assertNull(ouvrir().findViewById<View>(R.id.intro_elephant))
        login.findViewById<View>(R.id.langue_en).performClick()
        assertEquals(Langue.EN, Langue.lue(contexte))
        assertEquals("en", AppCompatDelegate.getApplicationLocales().toLanguageTags())
        // The stored choice outlives the test, so French is set back for the tests that follow.
        Langue.choisir(contexte, Langue.FR)
    }

    @Test fun bureauArriveSurLeSite() {
        val login = ouvrir()
        login.saisir("bureau1", "secret2")
        assertEquals(WebShellActivity::class.java.name, ecranOuvert(login))
    }

    @Test fun champVideRefusEtReseau() {
        val login = ouvrir()
        val erreur = login.findViewById<TextView>(R.id.login_error)
        val progression = login.findViewById<View>(R.id.login_progress)
        val bouton = login.findViewById<View>(R.id.login_button)

        // Empty password: the error at once, no call (no progress, button still active).
        login.saisir("chauffeur1", "  ")
        Banc.attendre { erreur.visibility == View.VISIBLE }
        assertEquals(login.getString(R.string.login_error_empty_fields), erreur.text.toString())
        assertEquals(View.GONE, progression.visibility)
        assertTrue(bouton.isEnabled)

        login.saisir("chauffeur1", "faux")
        // The button is disabled while the call runs and enabled again when it ends.
        assertFalse(bouton.isEnabled)
        Banc.attendre { bouton.isEnabled }
        // The server's message is shown as received.
        assertEquals("Identifiant ou mot de passe incorrect", erreur.text.toString())
        assertEquals(View.GONE, progression.visibility)

        // With the server stopped, the call fails at the network: no screen starts and no token is
        // stored.
        Banc.arreter()
        login.saisir("chauffeur1", "secret1")
        Banc.attendre { bouton.isEnabled }
        assertEquals(login.getString(R.string.login_error_network), erreur.text.toString())
        assertNull(shadowOf(login).nextStartedActivity)
        assertFalse(TokenStore.hasToken(contexte))
    }

    @Test fun porteAvecSession() {
        Banc.connecter(contexte, "chauffeur1", "secret1")
        // The shadow decides whether biometric authentication is available to the gate.
        val biometrie = Shadow.extract<ShadowBiometricManager>(contexte.getSystemService(BiometricManager::class.java))
        biometrie.setCanAuthenticate(false)
        // Without biometrics, the stored session opens the chauffeur screen at once.
        val direct = ouvrir()
        assertEquals(ChauffeurActivity::class.java.name, ecranOuvert(direct))

        biometrie.setCanAuthenticate(true)
        // With biometrics the screen locks: a retry button, no form, and nothing started.
        val verrou = ouvrir()
        assertNotNull(verrou.findViewById(R.id.locked_retry_button))
        assertNull(verrou.findViewById(R.id.login_button))
        assertNull(shadowOf(verrou).nextStartedActivity)

        // The delivery button opens LivraisonActivity from the locked screen, and the password
        // link then swaps in the login form.
        verrou.findViewById<View>(R.id.locked_livraison_button).performClick()
        assertEquals(LivraisonActivity::class.java.name, ecranOuvert(verrou))
        verrou.findViewById<View>(R.id.locked_password_link).performClick()
        assertNotNull(verrou.findViewById(R.id.login_button))
    }

    @Test fun redirectionApres401() {
        TokenStore.set(contexte, "jeton", "chauffeur1", "Yao Konan")
        val appelant = Robolectric.buildActivity(Activity::class.java).setup().get()
        LoginActivity.redirectAfterUnauthorized(appelant)
        assertFalse(TokenStore.hasToken(contexte))
        val intent = shadowOf(appelant).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, intent.component!!.className)
        val drapeaux = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        // The mask keeps only these two flags, so other flags do not matter. Together they replace
        // the whole task with the login screen.
        assertEquals(drapeaux, intent.flags and drapeaux)
    }
}
