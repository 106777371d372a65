/*
 * Runs the driver's screen, where a code read by the camera or typed by hand is previewed on the
 * server and then confirmed as delivered. Every network call takes a ticket from dernierAppel, and
 * only the answer of the newest ticket reaches render, which chooses the next step. The camera and
 * typed input both pass through the location gate. That gate is connected only after the camera
 * permission has been decided, and it is disconnected in onPause. A confirmed delivery reloads the
 * history and opens the BL photo screen. A midnight broadcast, or a later resume, moves the
 * followed day forward.
 */
package ci.sotaci.scanner.chauffeur

import android.Manifest
import android.app.DatePickerDialog
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import ci.sotaci.scanner.R
import ci.sotaci.scanner.auth.TokenStore
import ci.sotaci.scanner.net.ApiClient
import ci.sotaci.scanner.net.ApiResult
import ci.sotaci.scanner.photo.PhotoBlActivity
import ci.sotaci.scanner.photo.PhotoEnAttente
import ci.sotaci.scanner.scan.BarcodeAnalyzer
import ci.sotaci.scanner.scan.SuiviPosition
import ci.sotaci.scanner.ui.LoginActivity
import ci.sotaci.scanner.ui.PorteLocalisation
import ci.sotaci.scanner.update.AppForegroundState
import ci.sotaci.scanner.update.PendingConfirmation
import ci.sotaci.scanner.update.UpdateChecker
import ci.sotaci.scanner.update.UpdateFlowState
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Écran du chauffeur : boucle de scan « aperçu puis confirmation » et historique du jour.
 *
 * Un code lu par la caméra ou saisi est d'abord aperçu ([ApiClient.apercu] →
 * [ChauffeurEtat.depuisApercu]) ; un BL à livrer se confirme (scan en mode « scanner », position
 * jointe), puis la photo du BL est demandée. Seule la réponse de la dernière requête
 * ([DernierAppel]) est affichée. Sous l'étape de scan, les livraisons du jour suivi ([JourSuivi]).
 */
class ChauffeurActivity : AppCompatActivity() {

    /**
     * Views are looked up lazily on first use, so nothing may touch them before setContentView in
     * onCreate.
     */
    private val etapeScan by lazy { findViewById<View>(R.id.chauffeur_etape_scan) }
    private val camera by lazy { findViewById<PreviewView>(R.id.chauffeur_camera) }
    private val saisie by lazy { findViewById<EditText>(R.id.chauffeur_saisie) }
    private val apercuCarte by lazy { findViewById<View>(R.id.chauffeur_apercu) }
    private val apercuBl by lazy { findViewById<TextView>(R.id.chauffeur_apercu_bl) }
    private val apercuClient by lazy { findViewById<TextView>(R.id.chauffeur_apercu_client) }
    private val apercuEtat by lazy { findViewById<TextView>(R.id.chauffeur_apercu_etat) }
    private val confirmer by lazy { findViewById<MaterialButton>(R.id.chauffeur_confirmer) }
    private val annuler by lazy { findViewById<MaterialButton>(R.id.chauffeur_annuler) }
    private val autre by lazy { findViewById<MaterialButton>(R.id.chauffeur_autre) }
    private val erreur by lazy { findViewById<TextView>(R.id.chauffeur_erreur) }
    private val succes by lazy { findViewById<TextView>(R.id.chauffeur_succes) }
    private val historiqueDate by lazy { findViewById<MaterialButton>(R.id.chauffeur_historique_date) }
    private val historiqueTotal by lazy { findViewById<TextView>(R.id.chauffeur_historique_total) }
    private val historiqueListe by lazy { findViewById<TextView>(R.id.chauffeur_historique_liste) }
    private val updateBanner by lazy { findViewById<TextView>(R.id.update_banner) }

    /**
     * Ticket counter shared by apercu and confirmerLivraison: taking a new ticket makes every
     * earlier answer stale, so a slow reply never overwrites a newer screen.
     */
    private val dernierAppel = DernierAppel()
    /**
     * Filters repeated camera reads: accepte decides from the code and the time, and memoriser
     * records the accepted read for the next check.
     */
    private val relecture = RelectureIgnoree()
    /**
     * Day whose history is shown; it starts at today, and rattraper returns true when the followed
     * day has to move.
     */
    private val jourSuivi = JourSuivi(LocalDate.now())

    /** BL aperçu « à livrer », celui que le bouton de confirmation livre. */
    private var aLivrer: ChauffeurEtat.Apercu? = null

    /** Suivi GPS ; sa position est jointe à la confirmation. */
    private val suivi by lazy { SuiviPosition(this) }

    /** Vrai une fois la question de la permission caméra tranchée. */
    private var cameraTranchee = false

    /** Porte de localisation : conditionne la caméra et la saisie. Son rappel relance le suivi. */
    private val porte = PorteLocalisation(this) {
        // Stopping before starting makes the callback restart tracking even when it is running.
        suivi.arreter()
        suivi.demarrer()
    }

    /** Garde anti-double-tap sur « Se déconnecter ». */
    private var deconnexionEnCours = false

    /**
     * Réponse à la demande de permission caméra ; la porte n'est branchée qu'ensuite, pour ne pas
     * couvrir le dialogue système.
     */
    private val requestCameraPermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        // Refused: typing stays usable; the text says whether the permission can still be asked.
        if (granted) startCamera()
        else when (RefusCamera.depuis(shouldShowRequestPermissionRationale(Manifest.permission.CAMERA))) {
            RefusCamera.REFUSEE -> afficherErreur(getString(R.string.chauffeur_camera_refusee))
            RefusCamera.REFUSEE_DEFINITIVEMENT ->
                afficherErreur(getString(R.string.chauffeur_camera_refusee_definitivement))
        }
        // The flag is set before the gate is connected, so later calls to onResume connect the
        // gate themselves.
        cameraTranchee = true
        porte.brancher()
    }

    /** Passage de minuit pendant que l'écran est affiché. */
    private val changementDate = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // A true result means the followed day changed, so the history of the new day is
            // loaded.
            if (jourSuivi.rattraper(LocalDate.now())) chargerHistorique()
        }
    }

    /**
     * Setup order: views and listeners first, then the history, then the camera. The camera
     * permission is either already granted or asked for here.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // The splash screen has to be installed before super.onCreate.
        installSplashScreen()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chauffeur)
        // Garder l'écran allumé.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        findViewById<MaterialButton>(R.id.chauffeur_valider).setOnClickListener { validerSaisie() }
        // Done or a hardware Enter key-down submits; returning true consumes the event.
        saisie.setOnEditorActionListener { _, actionId, event ->
            val valide = actionId == EditorInfo.IME_ACTION_DONE ||
                (event != null && event.keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_DOWN)
            if (valide) validerSaisie()
            valide
        }
        confirmer.setOnClickListener { confirmerLivraison() }
        annuler.setOnClickListener { retourScan() }
        autre.setOnClickListener { retourScan() }
        historiqueDate.setOnClickListener { choisirJour() }
        findViewById<MaterialButton>(R.id.chauffeur_deconnexion).setOnClickListener { deconnecter() }
        findViewById<MaterialButton>(R.id.chauffeur_maj).setOnClickListener { verifierMaj() }

        chargerHistorique()
        // With the permission already granted, no dialog can be covered, so the gate is connected
        // right away.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            startCamera()
            cameraTranchee = true
            porte.brancher()
        } else {
            // The gate stays disconnected until requestCameraPermission's callback runs.
            requestCameraPermission.launch(Manifest.permission.CAMERA)
        }
    }

    override fun onResume() {
        super.onResume()
        // Shared flag set on resume and cleared in onPause, so other code can tell whether a
        // screen is in front.
        AppForegroundState.isForeground = true
        // Confirmation d'installation en attente (mise à jour lancée d'ici) : rejouée ici, comme
        // dans la coquille web.
        PendingConfirmation.consume()?.let { intentConf ->
            try {
                // If starting the install confirmation fails, it is stashed again, so a later
                // resume tries it once more.
                startActivity(intentConf)
            } catch (e: Exception) {
                PendingConfirmation.stash(intentConf)
            }
        }
        // Tracking starts on every resume and stops in onPause, so a position is collected only
        // while the screen is shown.
        suivi.demarrer()
        // Before the camera permission is decided, the permission callback connects the gate.
        if (cameraTranchee) porte.brancher()
        val filtre = IntentFilter(Intent.ACTION_DATE_CHANGED)
        // Registered on each resume and unregistered in onPause; the two calls must stay paired,
        // because unregisterReceiver throws for a receiver that is not registered.
        ContextCompat.registerReceiver(this, changementDate, filtre, ContextCompat.RECEIVER_NOT_EXPORTED)
        // Minuit a pu passer pendant que l'écran était en arrière-plan.
        if (jourSuivi.rattraper(LocalDate.now())) chargerHistorique()
    }

    override fun onPause() {
        AppForegroundState.isForeground = false
        unregisterReceiver(changementDate)
        // Closing the gate and stopping tracking undo what onResume started, in reverse order.
        porte.debrancher()
        suivi.arreter()
        super.onPause()
    }

    // - - - Caméra / saisie - - -

    private fun startCamera() {
        // The provider comes from a future, and its listener runs on the main thread, where the
        // views and the lifecycle owner may be used.
        val providerFuture = ProcessCameraProvider.getInstance(this)
        providerFuture.addListener({
            val preview = Preview.Builder().build()
            preview.setSurfaceProvider(camera.surfaceProvider)
            // KEEP_ONLY_LATEST drops frames while the analyzer is busy.
            val analysis = ImageAnalysis.Builder()
                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                .build()
            // The analyzer runs on the main executor, so onCodeLu reads the views and starts
            // coroutines from the main thread.
            analysis.setAnalyzer(ContextCompat.getMainExecutor(this), BarcodeAnalyzer(::onCodeLu))
            try {
                val provider = providerFuture.get()
                // Unbinding everything first lets this method run again without binding the use
                // cases twice.
                provider.unbindAll()
                provider.bindToLifecycle(this, CameraSelector.DEFAULT_BACK_CAMERA, preview, analysis)
            } catch (e: Exception) {
                // No usable camera: the message is shown and typing stays usable.
                afficherErreur(getString(R.string.chauffeur_camera_indisponible))
            }
        }, ContextCompat.getMainExecutor(this))
    }

    private fun onCodeLu(code: String) {
        // Porte fermée, ou aperçu affiché à la place de l'étape de scan : lecture ignorée.
        if (!porte.prete() || !etapeScan.isVisible) return
        val maintenant = System.currentTimeMillis()
        // A read that is refused is not recorded; only an accepted read is recorded with
        // memoriser, so the same timestamp is used for both the check and the record.
        if (!relecture.accepte(code, maintenant)) return
        relecture.memoriser(code, maintenant)
        apercu(code, "camera")
    }

    private fun validerSaisie() {
        val code = saisie.text.toString().trim()
        // The field is cleared even for blank input; a code made only of spaces is dropped after
        // trim and sends nothing.
        saisie.setText("")
        if (code.isNotEmpty()) apercu(code, "saisie")
    }

    // - - - Aperçu et confirmation - - -

    private fun apercu(code: String, source: String) {
        // Porte de localisation fermée : rien ne part au réseau.
        if (!porte.verifier()) return
        val token = jetonOuConnexion() ?: return
        // The ticket is taken before launching, so a read made meanwhile replaces this request
        // even if this one answers later.
        val appel = dernierAppel.nouveau()
        lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) { ApiClient.apercu(token, code, source) }
            if (dernierAppel.estCourant(appel)) render(ChauffeurEtat.depuisApercu(code, source, result))
        }
    }

    /** Confirmation du chauffeur ; un refus relit l'aperçu et [ChauffeurEtat.apresRefus] décide. */
    private fun confirmerLivraison() {
        // aLivrer is non-null only while a deliverable preview is shown; at any other time the
        // button does nothing.
        val apercu = aLivrer ?: return
        if (!porte.verifier()) return
        val token = jetonOuConnexion() ?: return
        // A second tap would be refused by the server and hide the first answer.
        confirmer.isEnabled = false
        // The position is read when the driver taps, not when the server answers.
        val position = suivi.actuelle()
        val appel = dernierAppel.nouveau()
        lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) {
                ApiClient.scan(token, apercu.code, "scanner", apercu.source, position)
            }
            // A newer request was started meanwhile: this answer and the re-read are both dropped.
            if (!dernierAppel.estCourant(appel)) return@launch
            val etat = ChauffeurEtat.depuisConfirmation(apercu.blCode, result)
            // Delivered, unauthorized and other outcomes that are not errors are shown as they
            // are. Only a refusal leads to re-reading the preview.
            if (etat !is ChauffeurEtat.Erreur) {
                render(etat)
                return@launch
            }
            // The same ticket still guards the re-read, so a scan made during the second call wins
            // over it.
            val relu = withContext(Dispatchers.IO) { ApiClient.apercu(token, apercu.code, apercu.source) }
            if (dernierAppel.estCourant(appel)) {
                render(ChauffeurEtat.apresRefus(etat, ChauffeurEtat.depuisApercu(apercu.code, apercu.source, relu)))
            }
        }
    }

    /**
     * Single place where every state is turned into screen changes; the Erreur and Livre branches
     * go back to the scan step before showing their banner.
     */
    private fun render(etat: ChauffeurEtat) {
        when (etat) {
            is ChauffeurEtat.Apercu -> afficherApercu(etat)
            is ChauffeurEtat.Choix -> choisirBl(etat)
            is ChauffeurEtat.Erreur -> {
                retourScan()
                // A server message wins; otherwise the network flag picks the text.
                afficherErreur(
                    etat.messageServeur ?: getString(
                        if (etat.reseau) R.string.scan_error_network else R.string.login_error_generic,
                    ),
                )
            }
            is ChauffeurEtat.NonAutorise -> versConnexion()
            is ChauffeurEtat.Livre -> {
                retourScan()
                succes.text = getString(R.string.chauffeur_livre_format, etat.blCode)
                succes.isVisible = true
                // The history is reloaded so the new delivery appears in the day's list.
                chargerHistorique()
                // Without a numOrd the photo cannot be filed, so none is asked for.
                val numOrd = etat.numOrd ?: return
                // The pending BL is stored before the photo screen starts, because that screen
                // closes at once when it finds none.
                PhotoEnAttente.poser(this, PhotoEnAttente.Bl(numOrd, etat.blCode))
                startActivity(Intent(this, PhotoBlActivity::class.java))
            }
        }
    }

    /** Carte d'aperçu : à livrer → confirmer / annuler ; déjà livré, bloqué → scanner un autre. */
    private fun afficherApercu(apercu: ChauffeurEtat.Apercu) {
        erreur.isVisible = false
        succes.isVisible = false
        // Labels are built by concatenation, for example the BL label, then " : ", then the BL
        // code.
        apercuBl.text = getString(R.string.chauffeur_bl) + " : " + apercu.blCode
        apercuClient.text = getString(R.string.chauffeur_client) + " : " + apercu.clientNom
        apercuEtat.setText(
            when (apercu.etat) {
                ChauffeurEtat.Etat.A_LIVRER -> R.string.status_en_livraison
                ChauffeurEtat.Etat.DEJA_LIVRE -> R.string.chauffeur_deja_livre
                ChauffeurEtat.Etat.BLOQUE -> R.string.chauffeur_bloque
            },
        )
        val livrable = apercu.etat == ChauffeurEtat.Etat.A_LIVRER
        // Only an A_LIVRER preview can be confirmed; a delivered or blocked BL clears aLivrer, so
        // a leftover confirmation cannot fire.
        aLivrer = if (livrable) apercu else null
        // Re-enabled here because confirmerLivraison disables it, and an error or re-read preview
        // has to make it usable again.
        confirmer.isEnabled = true
        confirmer.isVisible = livrable
        annuler.isVisible = livrable
        autre.isVisible = !livrable
        // Hiding the scan step also makes onCodeLu ignore camera reads until retourScan shows it
        // again.
        etapeScan.isVisible = false
        apercuCarte.isVisible = true
    }

    /** Dialogue de choix du BL ; le BL choisi est aperçu à nouveau, avec la même source. */
    private fun choisirBl(choix: ChauffeurEtat.Choix) {
        // Null parts are dropped and the date is cut to its first 10 characters.
        val libelles = choix.options.map { option ->
            listOfNotNull(option.blCode, option.clientNom, option.blDate?.take(10)).joinToString(" — ")
        }.toTypedArray()
        // Labels are built from the options. For example, an option with no client and a
        // 25-character date gives the BL code, then " — ", then the first 10 characters of the
        // date.
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.chauffeur_choix_titre)
            .setItems(libelles) { _, index -> apercu(choix.options[index].blCode, choix.source) }
            .setNegativeButton(R.string.chauffeur_annuler, null)
            .show()
    }

    /** Retour à l'étape de scan : carte masquée, bandeaux effacés. */
    private fun retourScan() {
        // Clearing aLivrer here makes any later tap on confirm do nothing, whichever button led
        // back.
        aLivrer = null
        apercuCarte.isVisible = false
        erreur.isVisible = false
        succes.isVisible = false
        etapeScan.isVisible = true
    }

    private fun afficherErreur(message: String) {
        erreur.text = message
        erreur.isVisible = true
    }

    // - - - Historique du jour - - -

    private fun chargerHistorique() {
        // Without a session this redirects to login and loads nothing.
        val token = jetonOuConnexion() ?: return
        val jour = jourSuivi.jour
        // The day label is updated before the network call, so it shows the requested day while
        // the data is still loading.
        historiqueDate.text = getString(
            R.string.chauffeur_historique_jour,
            jour.format(DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM)),
        )
        lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) { ApiClient.historique(token, jour) }
            // Another day was picked meanwhile: its own load shows it.
            if (jour != jourSuivi.jour) return@launch
            when (result) {
                is ApiResult.Success -> {
                    val total = result.data.total
                    // The count picks its text, for example 0 gives the "none" text, 1 gives the
                    // single text, and 3 gives the plural format filled with 3.
                    historiqueTotal.text = when (total) {
                        0 -> getString(R.string.chauffeur_historique_aucun)
                        1 -> getString(R.string.chauffeur_historique_un)
                        else -> getString(R.string.chauffeur_historique_plusieurs, total)
                    }
                    historiqueListe.text = result.data.lignes.joinToString("\n") { it.texte() }
                }
                is ApiResult.HttpError ->
                    if (result.status == 401) versConnexion() else erreurHistorique()
                is ApiResult.NetworkError -> erreurHistorique()
            }
        }
    }

    private fun erreurHistorique() {
        historiqueTotal.setText(R.string.chauffeur_historique_erreur)
        // The list is emptied so that lines from another day are not shown under the error.
        historiqueListe.text = ""
    }

    /** Choix du jour ; choisir aujourd'hui reprend le suivi de minuit ([JourSuivi.choisir]). */
    private fun choisirJour() {
        // The picker opens on the day currently followed, not on today.
        val jour = jourSuivi.jour
        DatePickerDialog(
            this,
            { _, annee, mois, jourDuMois ->
                // DatePicker months start at 0.
                jourSuivi.choisir(LocalDate.of(annee, mois + 1, jourDuMois), LocalDate.now())
                chargerHistorique()
            },
            jour.year,
            jour.monthValue - 1,
            jour.dayOfMonth,
        ).show()
    }

    // - - - Déconnexion / mise à jour - - -

    /** Déconnexion volontaire : confirmation puis [deconnecterPourDeBon]. */
    private fun deconnecter() {
        // After a logout has started, the confirmation dialog is not shown again.
        if (deconnexionEnCours) return
        MaterialAlertDialogBuilder(this)
            .setMessage(R.string.chauffeur_deconnexion_confirmer)
            .setNegativeButton(R.string.chauffeur_annuler, null)
            .setPositiveButton(R.string.chauffeur_deconnexion) { _, _ -> deconnecterPourDeBon() }
            .show()
    }

    private fun deconnecterPourDeBon() {
        // Checked again: the dialog can be confirmed more than once before the logout finishes.
        if (deconnexionEnCours) return
        deconnexionEnCours = true
        findViewById<MaterialButton>(R.id.chauffeur_deconnexion).isEnabled = false
        // The token is read directly and not through jetonOuConnexion, so a missing token does not
        // redirect before the flag and button are set.
        val token = TokenStore.token(this)
        lifecycleScope.launch {
            // The redirect happens whatever the logout call returns.
            if (token != null) {
                withContext(Dispatchers.IO) { ApiClient.logout(token) }
            }
            // versConnexion clears the stored token through redirectAfterUnauthorized, so the
            // session ends locally even if the logout call failed.
            versConnexion()
        }
    }

    /** Vérification de mise à jour demandée, sous le verrou partagé : un seul flux à la fois. */
    private fun verifierMaj() {
        lifecycleScope.launch {
            // Only the caller that flips the shared flag from false to true goes on; a check
            // already running anywhere makes this tap do nothing.
            if (!UpdateFlowState.verificationEnCours.compareAndSet(false, true)) return@launch
            try {
                UpdateChecker.checkAndPrompt(this@ChauffeurActivity) { state -> afficherMaj(state) }
            } finally {
                // Released in finally, so an exception or a cancellation never leaves the flag
                // stuck at true.
                UpdateFlowState.verificationEnCours.set(false)
            }
        }
    }

    /** État de la mise à jour dans la bannière ; seule la permission manquante est cliquable. */
    private fun afficherMaj(state: UpdateFlowState) {
        // States not listed return early and leave the banner exactly as it was.
        val texte = when (state) {
            is UpdateFlowState.Telechargement -> getString(R.string.update_progress_message, state.pct)
            is UpdateFlowState.PermissionRequise -> getString(R.string.update_permission_message)
            is UpdateFlowState.Erreur -> getString(R.string.update_error_message)
            is UpdateFlowState.AJour -> null
            else -> return
        }
        updateBanner.text = texte
        // AJour maps to null, which hides the banner.
        updateBanner.isVisible = texte != null
        // The listener is replaced every time, so a banner that was clickable before loses its
        // click once the state changes.
        updateBanner.setOnClickListener(
            if (state !is UpdateFlowState.PermissionRequise) null
            else View.OnClickListener {
                try {
                    // The package URI opens the setting for this app only.
                    startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:$packageName")))
                } catch (_: ActivityNotFoundException) {
                    // No settings screen for it: the banner stays.
                }
            },
        )
    }

    // - - - Session - - -

    /** Jeton de la session ; sans lui, retour à la connexion et null. */
    private fun jetonOuConnexion(): String? {
        val token = TokenStore.token(this)
        // The redirect finishes this activity, and callers stop on the null result.
        if (token == null) versConnexion()
        return token
    }

    private fun versConnexion() {
        LoginActivity.redirectAfterUnauthorized(this)
        // The activity is finished after the login screen has been started, so no screen of this
        // session stays in the task.
        finish()
    }
}
