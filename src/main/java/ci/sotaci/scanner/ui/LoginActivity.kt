/*
 * Decides where the app opens: the login form, a locked screen behind a biometric prompt, or
 * straight to the screen matching the user's profile. A successful login stores the session before
 * the profile is read. The profile read chooses the next activity, and this screen finishes after
 * starting it. The companion method lets any screen end the session: it clears the token and
 * restarts the task on this activity. The delivery confirmation screen can be opened from the form
 * and from the locked screen without a session.
 */
package ci.sotaci.scanner.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.lifecycle.lifecycleScope
import ci.sotaci.scanner.MainActivity
import ci.sotaci.scanner.R
import ci.sotaci.scanner.auth.BiometricGate
import ci.sotaci.scanner.auth.Porte
import ci.sotaci.scanner.auth.TokenStore
import ci.sotaci.scanner.chauffeur.ChauffeurActivity
import ci.sotaci.scanner.livraison.LivraisonActivity
import ci.sotaci.scanner.net.ApiClient
import ci.sotaci.scanner.net.ApiResult
import com.google.android.material.button.MaterialButton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Écran de démarrage (launcher) : connexion par identifiant et mot de passe.
 *
 * Au lancement, [BiometricGate.etat] décide :
 * - [Porte.DIRECT] (pas de session) → formulaire de connexion ;
 * - [Porte.SANS_PORTE] (session, biométrie indisponible) → destination directe ;
 * - [Porte.BIOMETRIE] (session, biométrie disponible) → écran verrouillé et encadré
 *   biométrique ; succès → destination, échec → l'écran verrouillé reste (réessayer,
 *   mot de passe, livraison).
 *
 * La destination suit le profil ([ApiClient.moi] → [EcranScanner] → [DestinationConnexion]) :
 * chauffeur → [ChauffeurActivity], site → [WebShellActivity], erreur → [MainActivity]
 * (dont l'écran de profil propose de réessayer). La confirmation de livraison
 * ([LivraisonActivity]) s'ouvre sans session.
 */
class LoginActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // The splash screen has to be installed before super.onCreate.
        installSplashScreen()
        super.onCreate(savedInstanceState)
        // The choice uses only two facts, whether a token is stored and whether the device can
        // authenticate, and each case sets its own layout.
        when (BiometricGate.etat(TokenStore.hasToken(this), BiometricGate.peutAuthentifier(this))) {
            Porte.DIRECT -> afficherFormulaire()
            Porte.SANS_PORTE -> ouvrirDestination(TokenStore.token(this).orEmpty())
            Porte.BIOMETRIE -> afficherVerrou()
        }
    }

    /** Formulaire de connexion, avec l'intro (une fois par process) et la bascule FR/EN. */
    private fun afficherFormulaire() {
        setContentView(R.layout.activity_login)
        // The language switch is connected to the two buttons whose ids are passed here.
        IntroOverlay.playIfNeeded(this, findViewById(R.id.intro_root))
        Langue.brancher(this, findViewById(R.id.langue_bascule), R.id.langue_fr, R.id.langue_en)
        findViewById<MaterialButton>(R.id.login_button).setOnClickListener { connecter() }
        findViewById<MaterialButton>(R.id.livraisonButton).setOnClickListener { ouvrirLivraison() }
    }

    /** Écran verrouillé : l'encadré biométrique s'ouvre tout de suite, puis à chaque
     *  « Réessayer ». */
    private fun afficherVerrou() {
        setContentView(R.layout.activity_login_locked)
        findViewById<MaterialButton>(R.id.locked_retry_button).setOnClickListener { demanderBiometrie() }
        // The password link replaces the locked layout with the form in the same activity.
        findViewById<MaterialButton>(R.id.locked_password_link).setOnClickListener { afficherFormulaire() }
        findViewById<MaterialButton>(R.id.locked_livraison_button).setOnClickListener { ouvrirLivraison() }
        // The prompt opens as soon as the locked layout is shown, without waiting for a tap.
        demanderBiometrie()
    }

    private fun demanderBiometrie() {
        BiometricGate.lancer(
            this,
            onSuccess = { ouvrirDestination(TokenStore.token(this).orEmpty()) },
            // On error the locked screen simply stays, with its three buttons.
            onEchec = {},
        )
    }

    /** Champs vides → erreur sans appel ; sinon [ApiClient.login], session rangée puis
     *  destination. */
    private fun connecter() {
        val username = findViewById<EditText>(R.id.username_input).text.toString().trim()
        val password = findViewById<EditText>(R.id.password_input).text.toString().trim()
        // Both fields are trimmed first, so fields made only of spaces count as empty and nothing
        // is sent.
        if (username.isEmpty() || password.isEmpty()) {
            afficherErreur(getString(R.string.login_error_empty_fields))
            return
        }
        // The old error is hidden and the button is disabled, so a second tap cannot send another
        // login while this one runs.
        findViewById<View>(R.id.login_error).visibility = View.GONE
        findViewById<View>(R.id.login_progress).visibility = View.VISIBLE
        findViewById<MaterialButton>(R.id.login_button).isEnabled = false
        lifecycleScope.launch {
            when (val result = withContext(Dispatchers.IO) { ApiClient.login(username, password) }) {
                is ApiResult.Success -> {
                    val r = result.data
                    // The session is stored before the destination opens, so the next screen can
                    // read the token.
                    TokenStore.set(this@LoginActivity, r.token, r.username, r.name)
                    // The progress stays visible while the profile is read; this screen then finishes.
                    ouvrirDestination(r.token)
                }
                is ApiResult.HttpError -> echec(result.message ?: getString(R.string.login_error_generic))
                is ApiResult.NetworkError -> echec(getString(R.string.login_error_network))
            }
        }
    }

    /** Connexion refusée ou impossible : le formulaire redevient utilisable. */
    private fun echec(message: String) {
        findViewById<View>(R.id.login_progress).visibility = View.GONE
        findViewById<MaterialButton>(R.id.login_button).isEnabled = true
        afficherErreur(message)
    }

    private fun afficherErreur(message: String) {
        findViewById<TextView>(R.id.login_error).apply {
            text = message
            visibility = View.VISIBLE
        }
    }

    /** Lit le profil avec [token] puis ouvre l'écran choisi ; l'écran de connexion se ferme. */
    private fun ouvrirDestination(token: String) {
        lifecycleScope.launch {
            val profil = withContext(Dispatchers.IO) { ApiClient.moi(token) }
            // The profile result is first turned into a screen kind, then into a destination. For
            // any value that is not CAMERA or SITE, MainActivity is opened.
            val ecran = when (DestinationConnexion.choisir(EcranScanner.choisir(profil))) {
                DestinationConnexion.CAMERA -> ChauffeurActivity::class.java
                DestinationConnexion.SITE -> WebShellActivity::class.java
                DestinationConnexion.REPLI -> MainActivity::class.java
            }
            startActivity(Intent(this@LoginActivity, ecran))
            // Finishing here means back from the destination does not return to login.
            finish()
        }
    }

    private fun ouvrirLivraison() {
        // The login screen is not finished, so back from the delivery screen comes back here.
        startActivity(Intent(this, LivraisonActivity::class.java))
    }

    companion object {
        /**
         * Fin de session (401 ou déconnexion) : le jeton est effacé et l'écran de connexion
         * s'ouvre sur une nouvelle tâche. L'appelant se termine lui-même.
         */
        fun redirectAfterUnauthorized(activity: Activity) {
            // The token is cleared before login starts, so the new login screen finds no session
            // and shows the form.
            TokenStore.clear(activity)
            activity.startActivity(
                Intent(activity, LoginActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK),
            )
        }
    }
}
