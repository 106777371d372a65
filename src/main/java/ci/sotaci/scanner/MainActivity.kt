package ci.sotaci.scanner

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Build
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.text.InputType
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
import androidx.lifecycle.lifecycleScope
import ci.sotaci.scanner.auth.TokenStore
import ci.sotaci.scanner.chauffeur.ChauffeurActivity
import ci.sotaci.scanner.chauffeur.ChauffeurEtat
import ci.sotaci.scanner.livraison.PositionRetenue
import ci.sotaci.scanner.net.ApiClient
import ci.sotaci.scanner.net.ApiResult
import ci.sotaci.scanner.scan.AntiRafale
import ci.sotaci.scanner.scan.BarcodeAnalyzer
import ci.sotaci.scanner.scan.SuiviPosition
import ci.sotaci.scanner.ui.EcranScanner
import ci.sotaci.scanner.ui.Langue
import ci.sotaci.scanner.ui.LoginActivity
import ci.sotaci.scanner.ui.PorteLocalisation
import ci.sotaci.scanner.ui.ScanUiState
import ci.sotaci.scanner.ui.formatChronologieLine
import com.google.android.material.button.MaterialButton
import com.google.android.material.button.MaterialButtonToggleGroup
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Écran principal du scanner.
 *
 * Après la vérification du profil ([ApiClient.moi]), l'écran est choisi :
 * - [EcranScanner.CHAUFFEUR] → [ChauffeurActivity] ;
 * - [EcranScanner.COMPLET] → cet écran : caméra + saisie manuelle + carte de résultat ;
 *   pour la porte `chauffeur`, la saisie manuelle passe en numérique.
 *
 * Le résultat d'un scan s'affiche dans la « carte résultat » ; scanner à nouveau remplace
 * le résultat précédent. Les erreurs s'affichent dans un bandeau inline.
 */
class MainActivity : AppCompatActivity() {

    private lateinit var errorBanner: TextView
    private lateinit var modeToggle: MaterialButtonToggleGroup
    private lateinit var modeVerifier: MaterialButton
    private lateinit var cameraPreview: PreviewView
    private lateinit var manualInput: EditText
    private lateinit var manualSubmit: MaterialButton
    private lateinit var resultCard: View
    private lateinit var resultBl: TextView
    private lateinit var resultClient: TextView
    private lateinit var resultDate: TextView
    private lateinit var resultStatus: TextView
    private lateinit var resultChronologie: TextView

    private val antiRafale = AntiRafale()
    private var toneGenerator: ToneGenerator? = null
    private var scanInFlight = false

    /** Suivi GPS, démarré quand l'écran « complet » est affiché ; sa position est jointe
     *  aux scans en mode « scanner ». */
    private val suivi by lazy { SuiviPosition(this) }

    /** Vrai une fois la question de la permission caméra tranchée. */
    private var cameraTranchee = false

    /** Porte de localisation : conditionne la caméra et la saisie. Son rappel relance le
     *  suivi GPS. */
    private val porte = PorteLocalisation(this) {
        // Stopping before starting makes the callback restart tracking even when it is already
        // running.
        suivi.arreter()
        suivi.demarrer()
    }
    private var ecranCompletAffiche = false

    /**
     * Runs once the permission question is answered. cameraTranchee is set and the gate is
     * connected only here, not at launch time, so onResume does not connect the gate while the
     * permission dialog is still open. After a rotation the answer can reach the new instance
     * before its profile check ends: it is then only noted, and afficherEcranComplet takes it up.
     */
    private val requestCameraPermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        cameraTranchee = true
        if (!ecranCompletAffiche) return@registerForActivityResult
        if (granted) startCamera() else showCameraUnavailable()
        porte.brancher()
    }

    // Écran d'attente le temps de vérifier le profil, puis bascule soit sur le scanner
    // chauffeur, soit sur l'écran « complet ».
    override fun onCreate(savedInstanceState: Bundle?) {
        // The splash screen has to be installed before super.onCreate.
        installSplashScreen()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profil)
        findViewById<MaterialButton>(R.id.profil_reessayer).setOnClickListener { verifierProfil() }
        verifierProfil()
    }

    private fun verifierProfil() {
        val token = TokenStore.token(this)
        // No stored token means no session, so the user goes straight to login without calling the
        // server.
        if (token == null) {
            LoginActivity.redirectAfterUnauthorized(this)
            finish()
            return
        }
        val progression = findViewById<View>(R.id.profil_progress)
        val message = findViewById<TextView>(R.id.profil_message)
        val reessayer = findViewById<View>(R.id.profil_reessayer)
        progression.visibility = View.VISIBLE
        reessayer.visibility = View.GONE
        message.setText(R.string.profil_verification)
        lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) { ApiClient.moi(token) }
            when (EcranScanner.choisir(result)) {
                EcranScanner.CHAUFFEUR -> {
                    startActivity(Intent(this@MainActivity, ChauffeurActivity::class.java))
                    finish()
                }
                EcranScanner.COMPLET -> {
                    // COMPLET can come from a result that is not a Success. In that case profil is
                    // null and porteChauffeur falls back to false.
                    val profil = (result as? ApiResult.Success)?.data
                    afficherEcranComplet(porteChauffeur = profil?.porteChauffeur == true)
                }
                EcranScanner.NON_AUTORISE -> {
                    LoginActivity.redirectAfterUnauthorized(this@MainActivity)
                    finish()
                }
                EcranScanner.ERREUR -> {
                    progression.visibility = View.GONE
                    message.setText(R.string.profil_erreur)
                    reessayer.visibility = View.VISIBLE
                }
            }
        }
    }

    // - - - Déconnexion - - -

    /** Garde anti-double-tap sur « Se déconnecter ». */
    private var deconnexionEnCours = false

    /** Déconnexion volontaire du scanner « complet » : confirmation puis
     *  [deconnecterPourDeBon]. */
    private fun deconnecter() {
        if (deconnexionEnCours) return
        MaterialAlertDialogBuilder(this)
            .setMessage(R.string.chauffeur_deconnexion_confirmer)
            .setNegativeButton(R.string.chauffeur_annuler, null)
            .setPositiveButton(R.string.chauffeur_deconnexion) { _, _ -> deconnecterPourDeBon() }
            .show()
    }

    private fun deconnecterPourDeBon() {
        // Checked again here because the confirmation dialog can be opened and confirmed more than
        // once before the first logout finishes.
        if (deconnexionEnCours) return
        deconnexionEnCours = true
        findViewById<MaterialButton>(R.id.scan_deconnexion).isEnabled = false
        val token = TokenStore.token(this)
        lifecycleScope.launch {
            // Without a token, no logout call is made. The redirect happens whatever the logout
            // call returns.
            if (token != null) {
                withContext(Dispatchers.IO) { ApiClient.logout(token) }
            }
            LoginActivity.redirectAfterUnauthorized(this@MainActivity)
            finish()
        }
    }

    /** Écran « complet » (caméra + saisie + résultat) ; `porteChauffeur` passe la saisie
     *  manuelle en numérique. */
    private fun afficherEcranComplet(porteChauffeur: Boolean) {
        setContentView(R.layout.activity_main)
        // Set before anything else so onResume starts GPS tracking only after this layout exists
        // and the lateinit views are bound.
        ecranCompletAffiche = true
        // Garder l'écran allumé.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        Langue.brancher(
            this,
            findViewById(R.id.langue_bascule),
            R.id.langue_fr,
            R.id.langue_en,
        )

        errorBanner = findViewById(R.id.scan_error)
        modeToggle = findViewById(R.id.mode_toggle)
        modeVerifier = findViewById(R.id.mode_verifier)
        cameraPreview = findViewById(R.id.camera_preview)
        manualInput = findViewById(R.id.manual_input)
        manualSubmit = findViewById(R.id.manual_submit)
        resultCard = findViewById(R.id.result_card)
        resultBl = findViewById(R.id.result_bl)
        resultClient = findViewById(R.id.result_client)
        resultDate = findViewById(R.id.result_date)
        resultStatus = findViewById(R.id.result_status)
        resultChronologie = findViewById(R.id.result_chronologie)

        // The mode starts on "scanner" every time this screen is built.
        modeToggle.check(R.id.mode_scanner)
        if (porteChauffeur) {
            // Porte chauffeur : saisie numérique.
            manualInput.inputType = InputType.TYPE_CLASS_NUMBER
        }

        findViewById<MaterialButton>(R.id.scan_deconnexion).setOnClickListener { deconnecter() }
        // ToneGenerator construction can throw on devices without audio. In that case
        // toneGenerator stays null and playFeedback skips the beep.
        toneGenerator = try {
            ToneGenerator(AudioManager.STREAM_NOTIFICATION, TONE_VOLUME)
        } catch (e: RuntimeException) {
            null // pas de matériel audio disponible : on n'émet simplement pas de bip.
        }

        manualSubmit.setOnClickListener { submitManualEntry() }
        // Done, Go or a hardware Enter key-down submits. Returning true consumes the event, so the
        // matching key-up does not submit again.
        manualInput.setOnEditorActionListener { _, actionId, event ->
            val submit = actionId == EditorInfo.IME_ACTION_DONE ||
                actionId == EditorInfo.IME_ACTION_GO ||
                (event != null && event.keyCode == KeyEvent.KEYCODE_ENTER &&
                    event.action == KeyEvent.ACTION_DOWN)
            if (submit) {
                submitManualEntry()
                true
            } else {
                false
            }
        }

        // Caméra : démarrée tout de suite si la permission est accordée, puis la porte est
        // branchée ; déjà refusée (réponse reçue pendant la vérification du profil), bandeau
        // puis porte ; sinon la permission est demandée (cf. requestCameraPermission).
        if (hasCameraPermission()) {
            startCamera()
            cameraTranchee = true
            porte.brancher()
        } else if (cameraTranchee) {
            showCameraUnavailable()
            porte.brancher()
        } else {
            requestCameraPermission.launch(Manifest.permission.CAMERA)
        }
    }

    override fun onResume() {
        super.onResume()
        // Reprendre le suivi GPS, et rebrancher la porte une fois la permission caméra
        // tranchée.
        if (ecranCompletAffiche) suivi.demarrer()
        // Before the camera permission is decided, onResume leaves the gate disconnected. The
        // permission callback connects it once the answer comes back.
        if (ecranCompletAffiche && cameraTranchee) {
            porte.brancher()
        }
    }

    override fun onPause() {
        // Disconnecting the gate and stopping GPS also happens when the complete screen was never
        // shown.
        porte.debrancher()
        // Arrêter le suivi GPS : la position n'est plus utile écran en arrière-plan.
        suivi.arreter()
        super.onPause()
    }

    override fun onDestroy() {
        // Frees the native tone resources. The null makes a late playFeedback do nothing.
        toneGenerator?.release()
        toneGenerator = null
        super.onDestroy()
    }

    // - - - Caméra / entrées - - -

    private fun hasCameraPermission(): Boolean =
        ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) ==
            PackageManager.PERMISSION_GRANTED

    private fun startCamera() {
        val providerFuture = ProcessCameraProvider.getInstance(this)
        // The listener runs on the main executor, so touching cameraPreview and the lifecycle from
        // here is on the UI thread.
        providerFuture.addListener({
            val provider = providerFuture.get()
            val preview = Preview.Builder().build()
            preview.setSurfaceProvider(cameraPreview.surfaceProvider)

            // KEEP_ONLY_LATEST drops frames while the analyzer is busy, so decoding never falls
            // behind the preview.
            val analysis = ImageAnalysis.Builder()
                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                .build()
            analysis.setAnalyzer(
                ContextCompat.getMainExecutor(this),
                BarcodeAnalyzer(::onBarcodeDecoded),
            )

            try {
                // Unbinding first lets startCamera run more than once without binding the use
                // cases twice.
                provider.unbindAll()
                provider.bindToLifecycle(
                    this,
                    CameraSelector.DEFAULT_BACK_CAMERA,
                    preview,
                    analysis,
                )
            } catch (e: Exception) {
                // A failed bind shows the banner. Manual entry stays usable.
                showCameraUnavailable()
            }
        }, ContextCompat.getMainExecutor(this))
    }

    private fun showCameraUnavailable() =
        showBanner(getString(R.string.scan_camera_unavailable))

    private fun onBarcodeDecoded(code: String) {
        // Porte de localisation fermée : le décodage de la caméra est ignoré net.
        if (!porte.prete()) return
        // Camera decodes arrive in bursts. Only those accepted by antiRafale for the current time
        // reach performScan and the network.
        if (!antiRafale.accept(System.currentTimeMillis())) return
        performScan(code, "camera")
    }

    private fun submitManualEntry() {
        val saisi = manualInput.text.toString()
        // The field is cleared before the scan runs, so text is discarded even when performScan
        // then ignores it (empty or in flight).
        manualInput.setText("")
        performScan(saisi, "saisie")
    }

    private fun currentMode(): String =
        if (modeVerifier.isChecked) "verifier" else "scanner"

    private fun performScan(raw: String, source: String) {
        val code = raw.trim()
        // Only one scan request at a time. A decode or submit arriving while one is pending is
        // dropped, not queued.
        if (code.isEmpty() || scanInFlight) return
        // Porte de localisation fermée : un scan est ignoré net, et rien ne part au réseau.
        if (!porte.verifier()) return
        val token = TokenStore.token(this)
        if (token == null) {
            LoginActivity.redirectAfterUnauthorized(this)
            finish()
            return
        }

        // Set on the main thread before the coroutine starts, so a second call in the same frame
        // already sees it.
        scanInFlight = true
        setInputEnabled(false)
        val mode = currentMode()
        // Position jointe au scan, en mode « scanner » uniquement.
        val position: PositionRetenue? =
            if (mode == "scanner") suivi.actuelle() else null

        lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) {
                ApiClient.scan(token, code, mode, source, position)
            }
            // Reset before rendering, so the rescan triggered from the BL choice dialog is not
            // blocked by this request.
            scanInFlight = false
            setInputEnabled(true)
            // 409 : le code désigne plusieurs BL, l'utilisateur choisit.
            val conflit = result as? ApiResult.HttpError
            // Only a 409 whose body ChauffeurEtat.choix can read opens the choice. Any other 409
            // is rendered as an ordinary error.
            val choix = if (conflit?.status == 409) {
                ChauffeurEtat.choix(source, conflit.corps)
            } else {
                null
            }
            if (choix != null) choisirBl(choix) else render(ScanUiState.from(result))
        }
    }

    /** Dialogue de choix du BL ; le BL choisi est scanné à nouveau. */
    private fun choisirBl(choix: ChauffeurEtat.Choix) {
        hideBanner()
        // Null parts are dropped and the date is cut to its first 10 characters. For example,
        // blCode "B1", no client, and date "YYYY-MM-DDThh:mm" give "B1 — YYYY-MM-DD".
        val libelles = choix.options.map { option ->
            listOfNotNull(option.blCode, option.clientNom, option.blDate?.take(10))
                .joinToString(" — ")
        }.toTypedArray()
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.chauffeur_choix_titre)
            .setItems(libelles) { _, index ->
                performScan(choix.options[index].blCode, choix.source)
            }
            .setNegativeButton(R.string.chauffeur_annuler, null)
            .show()
    }

    private fun setInputEnabled(enabled: Boolean) {
        manualSubmit.isEnabled = enabled
        manualInput.isEnabled = enabled
    }

    // - - - Rendu - - -

    private fun render(state: ScanUiState) {
        when (state) {
            is ScanUiState.Idle -> {
                hideBanner()
                resultCard.visibility = View.GONE
            }
            is ScanUiState.Result -> {
                hideBanner()
                showResult(state)
                playFeedback(success = true)
            }
            is ScanUiState.Error -> {
                // A server message wins. Otherwise the network flag picks between the network text
                // and the generic text.
                val message = state.serverMessage ?: getString(
                    if (state.isNetworkError) R.string.scan_error_network else R.string.login_error_generic,
                )
                showBanner(message)
                resultCard.visibility = View.GONE
                playFeedback(success = false)
            }
            is ScanUiState.Unauthorized -> {
                LoginActivity.redirectAfterUnauthorized(this)
                finish()
            }
        }
    }

    private fun showResult(result: ScanUiState.Result) {
        resultBl.text = getString(R.string.scan_result_bl) + " : " + result.blCode
        resultClient.text = getString(R.string.scan_result_client) + " : " + result.clientNom
        resultDate.text = getString(R.string.scan_result_date) + " : " + result.blDate
        resultStatus.text = if (result.isTransition) {
            getString(
                R.string.scan_transition_format,
                statusLabel(result.fromStatusCode),
                statusLabel(result.toStatusCode),
            )
        } else {
            getString(R.string.scan_result_status) + " : " + statusLabel(result.statusCode)
        }
        // An empty chronology shows a placeholder instead of a blank field.
        resultChronologie.text = if (result.chronologie.isEmpty()) {
            getString(R.string.scan_chronologie_empty)
        } else {
            result.chronologie.joinToString(separator = "\n") { formatChronologieLine(it) }
        }
        resultCard.visibility = View.VISIBLE
    }

    private fun statusLabel(code: String?): String {
        // Null gives a dash. An unknown status code is shown as the raw code rather than hidden.
        if (code == null) return "—"
        val resId = when (code) {
            "programme_chargement" -> R.string.status_programme_chargement
            "verif_commerciale" -> R.string.status_verif_commerciale
            "tire" -> R.string.status_tire
            "en_chargement" -> R.string.status_en_chargement
            "chargement_termine" -> R.string.status_chargement_termine
            "en_livraison" -> R.string.status_en_livraison
            "delivered" -> R.string.status_delivered
            "retour" -> R.string.status_retour
            "facture_transmise" -> R.string.status_facture_transmise
            else -> null
        }
        return if (resId != null) getString(resId) else code
    }

    private fun showBanner(message: String) {
        errorBanner.text = message
        errorBanner.visibility = View.VISIBLE
    }

    private fun hideBanner() {
        errorBanner.visibility = View.GONE
        // The text is cleared too, so a hidden banner never keeps an old message.
        errorBanner.text = ""
    }

    // - - - Rétroaction bip + vibration - - -

    /**
     * Joue le signal de rétroaction du résultat d'un scan :
     *  - succès → bip court (TONE_PROP_BEEP) + vibration brève (60 ms) ;
     *  - erreur → bip d'erreur (TONE_PROP_NACK) + vibration plus longue (200 ms).
     *
     * Les émissions audio/hardware sont enveloppées dans des try/catch
     * défensifs : un appareil sans haut-parleur ou sans vibreur ne doit
     * jamais provoquer de crash — le bip est simplement ignoré.
     */
    private fun playFeedback(success: Boolean) {
        val tone = if (success) ToneGenerator.TONE_PROP_BEEP else ToneGenerator.TONE_PROP_NACK
        try {
            // Each beep lasts TONE_DURATION_MS, which is 120 ms.
            toneGenerator?.startTone(tone, TONE_DURATION_MS)
        } catch (e: Exception) {
            // Ignoré : la rétroaction sonore n'est pas critique.
        }

        val durationMs = if (success) VIBRATE_SUCCESS_MS else VIBRATE_ERROR_MS
        try {
            vibrator()?.vibrate(VibrationEffect.createOneShot(durationMs, VibrationEffect.DEFAULT_AMPLITUDE))
        } catch (e: Exception) {
            // Ignoré : pas de vibreur disponible sur cet appareil.
        }
    }

    private fun vibrator(): Vibrator? {
        // From API 31, the vibrator is obtained through VibratorManager. Earlier versions use the
        // deprecated VIBRATOR_SERVICE.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            getSystemService(VibratorManager::class.java)?.defaultVibrator
        } else {
            @Suppress("DEPRECATION")
            getSystemService(VIBRATOR_SERVICE) as? Vibrator
        }
    }

    companion object {
        /**
         * ToneGenerator volume is on a 0–100 scale, so 80 is 80 % of the notification stream
         * volume.
         */
        private const val TONE_VOLUME = 80
        private const val TONE_DURATION_MS = 120
        private const val VIBRATE_SUCCESS_MS = 60L
        private const val VIBRATE_ERROR_MS = 200L
    }
}
