/*
 * Runs a delivery screen: camera frames are decoded into tokens, each accepted token is resolved
 * through LivraisonApi, and the result stays on screen until the operator taps confirm, which
 * sends the record with a position and a capped timestamp. Every screen change goes through
 * render, which writes etat, and the decode, confirm and send paths read etat as their lock. A
 * token therefore moves from Attente to Resolution, then to a result state, then to Envoi, then to
 * a final state. Network calls run on Dispatchers.IO inside lifecycleScope, and their results are
 * rendered back on the main thread. GPS tracking and the location gate follow onResume and
 * onPause, and the camera starts only once its permission is granted.
 */
package ci.sotaci.scanner.livraison

import android.Manifest
import android.annotation.SuppressLint
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import ci.sotaci.scanner.R
import ci.sotaci.scanner.net.ApiResult
import ci.sotaci.scanner.net.LivraisonApi
import ci.sotaci.scanner.scan.AntiRafale
import ci.sotaci.scanner.scan.BarcodeAnalyzer
import ci.sotaci.scanner.scan.SuiviPosition
import ci.sotaci.scanner.ui.PorteLocalisation
import com.google.android.material.button.MaterialButton
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlin.coroutines.resume

/**
 * Écran « Livraison » — scan d'un jeton, résolution du document,
 * confirmation explicite, enregistrement de la livraison.
 *
 * Garde-fous portés ici (les règles métier vivent dans [LivraisonEtat], les appels
 * réseau dans [LivraisonApi]) :
 *  - jamais d'auto-confirmation : la résolution ne fait que remplir le panneau ;
 *    l'enregistrement exige un tap sur « Confirmer la livraison » ;
 *  - anti-rafale de 2,5 s + lecture acceptée seulement dans l'état Attente ;
 *  - l'horodatage de livraison est posé au clic « Confirmer » (pas au scan), borné à
 *    l'ouverture de l'écran + temps écoulé + 4 min.
 */
class LivraisonActivity : AppCompatActivity() {

    /**
     * View references are bound in onCreate before the first render, so render must not run
     * earlier or these lateinit fields throw.
     */
    private lateinit var cameraPreview: PreviewView
    private lateinit var progressBar: ProgressBar
    private lateinit var resultPanel: View
    private lateinit var resultDocument: TextView
    private lateinit var resultBanner: TextView
    private lateinit var confirmerButton: MaterialButton
    private lateinit var annulerButton: MaterialButton
    private lateinit var confirmerChargement: View

    /** Suivi GPS démarré avec l'écran ; sa position courante sert à l'enregistrement. */
    private val gps by lazy { SuiviPosition(this) }

    /**
     * The callback given to the gate restarts tracking by stopping it and then starting it again,
     * so tracking begins fresh rather than being started twice.
     */
    private val porte = PorteLocalisation(this) {
        gps.arreter()
        gps.demarrer()
    }

    /** Anti-rafale temporel entre deux lectures. */
    private val antiRafale = AntiRafale(SCAN_PAUSE_MS)
    /**
     * The current screen state is written only by render and is read as the lock by
     * onBarcodeDecoded and onConfirmerClique, so it decides which taps and frames are ignored.
     */
    private var etat: LivraisonEtat = LivraisonEtat.Attente

    /** Ancrage pris à l'ouverture de l'écran, pour borner l'horodatage envoyé. */
    private val ancrageHorodatage: OffsetDateTime = OffsetDateTime.now()
    /**
     * This monotonic counterpart of ancrageHorodatage is taken in the same construction step, so
     * the elapsed time measured against it is not affected by changes to the wall clock.
     */
    private val ancrageElapsedNanos = SystemClock.elapsedRealtimeNanos()

    /**
     * This holds the token of the last resolution started, and it is the token that confirmation
     * sends, so a later frame cannot swap the document being confirmed.
     */
    private var tokenCourant: String? = null

    /**
     * Jeton enregistré le plus récemment. Tant que la caméra fixe la même preuve, elle ne rouvre
     * pas une nouvelle résolution ; changer la preuve supprime cette immunité immédiatement.
     */
    private var dernierJetonEnregistre: String? = null

    /** Caméra indisponible : le bouton d'annulation propose alors de réessayer. */
    private var cameraBloquee = false

    /** La question de la permission caméra est réglée (accordée ou refusée). */
    private var cameraTranchee = false

    /**
     * The order is views, then listeners, then the initial render, then the camera, so any camera
     * error rendered later finds the panel already wired.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_livraison)

        cameraPreview = findViewById(R.id.camera_preview)
        progressBar = findViewById(R.id.livraison_progress)
        resultPanel = findViewById(R.id.result_panel)
        resultDocument = findViewById(R.id.result_document)
        resultBanner = findViewById(R.id.result_banner)
        confirmerButton = findViewById(R.id.confirmer_button)
        annulerButton = findViewById(R.id.annuler_button)
        confirmerChargement = findViewById(R.id.confirmer_chargement)

        // While the camera is blocked, the cancel button retries the camera. Otherwise it
        // dismisses the panel by returning to Attente, which makes scanning possible again.
        annulerButton.setOnClickListener {
            if (cameraBloquee) {
                reessayerCamera()
            } else {
                render(LivraisonEtat.Attente)
            }
        }
        confirmerButton.setOnClickListener { onConfirmerClique() }

        render(LivraisonEtat.Attente)

        // When the permission is already held, the question counts as settled right away.
        // Otherwise the permission callback settles it and attaches the gate.
        if (hasCameraPermission()) {
            cameraTranchee = true
            startCamera()
        } else {
            requestCameraPermission.launch(Manifest.permission.CAMERA)
        }
        gps.demarrer()
    }

    /**
     * The gate is attached here only once the camera permission question is settled. Before that,
     * the permission callback attaches it.
     */
    override fun onResume() {
        super.onResume()
        gps.demarrer()
        if (cameraTranchee) {
            porte.brancher()
        }
    }

    /**
     * Detaching happens before super.onPause, in the reverse order of onResume.
     */
    override fun onPause() {
        porte.debrancher()
        gps.arreter()
        super.onPause()
    }

    private fun hasCameraPermission() = ContextCompat.checkSelfPermission(
        this,
        Manifest.permission.CAMERA
    ) == PackageManager.PERMISSION_GRANTED

    /**
     * The provider future completes asynchronously. Its listener runs on the main executor, so the
     * binding, the state flags and the render below all run on the UI thread.
     */
    private fun startCamera() {
        val providerFuture = ProcessCameraProvider.getInstance(this)
        providerFuture.addListener({
            try {
                val cameraProvider = providerFuture.get()

                val preview = Preview.Builder().build().also {
                    it.setSurfaceProvider(cameraPreview.surfaceProvider)
                }

                // KEEP_ONLY_LATEST drops frames while the analyzer is busy, and the analyzer runs
                // on the main executor, so onBarcodeDecoded reads etat on the same thread that
                // render writes it.
                val imageAnalysis = ImageAnalysis.Builder()
                    .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                    .build()
                    .also {
                        it.setAnalyzer(
                            ContextCompat.getMainExecutor(this),
                            BarcodeAnalyzer(::onBarcodeDecoded),
                        )
                    }

                // Unbinding first lets a retry through reessayerCamera rebind the same use cases
                // without binding them twice.
                cameraProvider.unbindAll()
                cameraProvider.bindToLifecycle(
                    this,
                    CameraSelector.DEFAULT_BACK_CAMERA,
                    preview,
                    imageAnalysis,
                )
                // The error panel is cleared only when recovering from a blocked camera. On a
                // first start the state is already Attente and is left unchanged.
                val etaitBloquee = cameraBloquee
                cameraBloquee = false
                if (etaitBloquee) {
                    render(LivraisonEtat.Attente)
                }
            } catch (e: Exception) {
                // Any failure while getting or binding the provider turns into an error state
                // whose cancel button becomes a retry.
                showCameraUnavailable(R.string.livraison_camera_erreur)
            }
        }, ContextCompat.getMainExecutor(this))
    }

    /**
     * This is registered as a property initializer, during construction, which AndroidX requires
     * to happen before the activity is started.
     */
    private val requestCameraPermission =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            cameraTranchee = true
            // The gate is attached here because onResume may already have run while the question
            // was still open, and then it skipped attaching.
            porte.brancher()
            if (granted) {
                startCamera()
            } else {
                // If the rationale can still be shown, the refusal can be retried. Otherwise a
                // different message is shown for a refusal that the system will no longer prompt
                // for.
                showCameraUnavailable(
                    if (ActivityCompat.shouldShowRequestPermissionRationale(
                            this,
                            Manifest.permission.CAMERA,
                        )
                    ) R.string.livraison_camera_indisponible
                    else R.string.livraison_camera_refusee_definitivement
                )
            }
        }

    /** Affiche l'erreur caméra ; le bouton d'annulation devient « Réessayer ». */
    private fun showCameraUnavailable(messageRes: Int) {
        cameraBloquee = true
        render(LivraisonEtat.Erreur(getString(messageRes)))
    }

    /**
     * If the permission is held now, the camera is restarted. Otherwise the permission request is
     * launched again.
     */
    private fun reessayerCamera() = if (hasCameraPermission()) {
        startCamera()
    } else {
        requestCameraPermission.launch(Manifest.permission.CAMERA)
    }

    /**
     * Garde-fou primaire : n'accepte une lecture que dans l'état [LivraisonEtat.Attente],
     * porte de localisation ouverte, jeton différent du dernier enregistré et hors rafale.
     */
    private fun onBarcodeDecoded(code: String) {
        // Guards run cheapest first. The state check also drops every frame while a panel, a
        // resolution or a send is showing.
        if (etat != LivraisonEtat.Attente) return
        if (!porte.verifier()) return
        // Repeated frames of the token just recorded are dropped here, before the anti-burst
        // check, so they never use up its time window.
        if (code == dernierJetonEnregistre) return
        // Any other token clears the immunity at once, even if the anti-burst check then rejects
        // it. A token recorded earlier becomes readable again after a different code has been
        // seen.
        dernierJetonEnregistre = null
        if (!antiRafale.accept(System.currentTimeMillis())) return
        resoudre(code)
    }

    private fun resoudre(code: String) {
        // Rendering Resolution first locks out further frames before the network call starts.
        render(LivraisonEtat.Resolution)
        tokenCourant = code
        lifecycleScope.launch {
            // The result is mapped to a state by LivraisonEtat, and only the message choice stays
            // here. A 429 status gets a local text, and other statuses pass on the server message.
            val result = withContext(Dispatchers.IO) { LivraisonApi.resoudre(code) }
            val nouvelEtat = when (result) {
                is ApiResult.Success -> LivraisonEtat.apresResolution(result.data)
                is ApiResult.HttpError -> LivraisonEtat.apresEchecResolution(
                    result.status,
                    messagePourStatutHttp(result.status, result.message),
                )
                is ApiResult.NetworkError -> LivraisonEtat.Erreur(
                    getString(R.string.livraison_erreur_reseau)
                )
            }
            render(nouvelEtat)
        }
    }

    /**
     * Clic opérateur explicite : seul déclencheur de l'enregistrement. Le verrou
     * [LivraisonEtat.Envoi] interdit tout rebond pendant l'envoi.
     */
    private fun onConfirmerClique() {
        // An Envoi state, set as soon as sending starts, fails this check, so a second tap during
        // the send does nothing.
        if (etat !is LivraisonEtat.Confirmable) return
        val token = tokenCourant ?: return
        // The location gate is checked again at confirmation, because it may have closed since the
        // scan.
        if (!porte.verifier()) return
        demarrerEnvoi(token)
    }

    /** Localisation fine ou approximative accordée. */
    private fun hasLocationPermission() = ContextCompat.checkSelfPermission(
        this,
        Manifest.permission.ACCESS_FINE_LOCATION,
    ) == PackageManager.PERMISSION_GRANTED ||
        ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.ACCESS_COARSE_LOCATION,
        ) == PackageManager.PERMISSION_GRANTED

    private fun demarrerEnvoi(token: String) {
        // Envoi is rendered synchronously before the coroutine starts, which closes the confirm
        // path before any suspension.
        render(LivraisonEtat.Envoi)
        lifecycleScope.launch {
            // The tracked position is used only when both latitude and longitude are present.
            // Otherwise a one-shot lookup runs, which can wait up to TIMEOUT_POSITION_MS.
            val coordonnees = gps.actuelle().takeIf {
                it.lat != null && it.lng != null
            } ?: obtenirPosition()
            // The timestamp is computed after the position lookup, so it reflects the moment of
            // sending, capped by horodatageBorne.
            val livreeLe = horodatageBorne()
            val result = withContext(Dispatchers.IO) {
                LivraisonApi.enregistrer(
                    token,
                    livreeLe,
                    coordonnees.lat,
                    coordonnees.lng,
                    coordonnees.precisionM,
                    null,
                )
            }
            // A 404 on recording shows the unknown-document panel. Other HTTP failures map to a
            // message, with 422 and 429 getting local texts.
            val nouvelEtat = when (result) {
                is ApiResult.Success -> LivraisonEtat.apresEnregistrement(
                    result.data.dejaLivree,
                    result.data.livreeLe,
                )
                is ApiResult.HttpError ->
                    if (result.status == 404) LivraisonEtat.Inconnu
                    else LivraisonEtat.Erreur(
                        messagePourEchecEnregistrement(result.status, result.message)
                    )
                is ApiResult.NetworkError -> LivraisonEtat.Erreur(
                    getString(R.string.livraison_erreur_reseau)
                )
            }
            render(nouvelEtat)
            // Only a fresh recording sets the immunity token and returns to Attente automatically.
            // Other outcomes wait for the cancel button.
            if (nouvelEtat is LivraisonEtat.Enregistree) {
                dernierJetonEnregistre = token
                // The delay runs in lifecycleScope, so it is cancelled if the activity is
                // destroyed before the return to Attente.
                delay(RETOUR_ATTENTE_DELAI_MS)
                render(LivraisonEtat.Attente)
            }
        }
    }

    /**
     * When the message is null and the status is not 429, render falls back to the generic server
     * error text.
     */
    private fun messagePourStatutHttp(status: Int, message: String?) =
        if (status == 429) getString(R.string.livraison_erreur_429) else message

    private fun messagePourEchecEnregistrement(status: Int, message: String?) =
        if (status == 422) getString(R.string.livraison_erreur_422)
        else messagePourStatutHttp(status, message)

    /** Heure courante, bornée à l'ancrage d'ouverture de l'écran + temps écoulé (horloge
     * monotone) + marge, pour neutraliser une horloge système avancée. */
    private fun horodatageBorne(): String {
        // For example, if the screen opened at 10:00 and the monotonic clock shows 30 minutes
        // elapsed, the ceiling is 10:34. A wall clock reading 11:00 is then sent as 10:34, while
        // 10:31 is sent unchanged.
        val maintenant = OffsetDateTime.now()
        val ecoule = SystemClock.elapsedRealtimeNanos() - ancrageElapsedNanos
        val plafond = ancrageHorodatage
            .plusNanos(ecoule)
            .plusMinutes(MARGE_HORLOGE_MINUTES)
        // The ISO-8601 string keeps the device offset of the chosen value.
        return if (maintenant.isAfter(plafond)) plafond.toString() else maintenant.toString()
    }

    /**
     * Au clic, la position suivie peut encore être absente. On demande donc un fix unique
     * aux fournisseurs actifs puis, à défaut, la dernière position connue.
     */
    private suspend fun obtenirPosition(): PositionRetenue {
        // Without a location permission, no fix is attempted, and PositionPolicy.retenir receives
        // granted false with empty coordinates.
        val granted = hasLocationPermission()
        val fix = if (granted) obtenirFixAvecDelai() else null
        // Accuracy is passed only when the fix reports one. The age is in milliseconds, from the
        // monotonic clock, so a fix 3 seconds old gives 3000.
        return PositionPolicy.retenir(
            granted,
            fix?.latitude,
            fix?.longitude,
            fix?.takeIf { it.hasAccuracy() }?.accuracy,
            fix?.let {
                (SystemClock.elapsedRealtimeNanos() - it.elapsedRealtimeNanos) / 1_000_000
            } ?: Long.MAX_VALUE,
        )
    }

    private suspend fun obtenirFixAvecDelai(): Location? {
        // If no location service is available, the result is null and there is no fallback.
        val manager = ContextCompat.getSystemService(this, LocationManager::class.java)
            ?: return null
        // The last known position is consulted only when the one-shot request gives nothing,
        // either because of timeout, no enabled provider or a security refusal.
        return obtenirFixUnique(manager) ?: meilleureDernierePosition(manager)
    }

    @SuppressLint("MissingPermission")
    private suspend fun obtenirFixUnique(locationManager: LocationManager): Location? {
        val fournisseurs = fournisseursActifs(locationManager)
        // With no enabled provider, nothing is requested, and the caller falls back to the last
        // known position.
        if (fournisseurs.isEmpty()) return null

        return suspendCancellableCoroutine { continuation ->
            val handler = Handler(Looper.getMainLooper())
            // This flag makes sure the continuation is resumed once, whichever of the first fix,
            // the timeout or the exception comes first.
            var repondu = false
            val listener = object : LocationListener {
                // The first fix from either provider wins. It cancels the pending timeout and
                // unregisters the shared listener, so the other provider's request is dropped too.
                override fun onLocationChanged(location: Location) {
                    if (repondu) return
                    repondu = true
                    handler.removeCallbacksAndMessages(null)
                    locationManager.removeUpdates(this)
                    continuation.resume(location)
                }

                // These callbacks are overridden as no-ops so that older platform levels, where
                // LocationListener has no default bodies, can still use the listener.
                override fun onProviderEnabled(provider: String) = Unit
                override fun onProviderDisabled(provider: String) = Unit
                override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) = Unit
            }
            val delaiExpire = Runnable {
                if (repondu) return@Runnable
                repondu = true
                locationManager.removeUpdates(listener)
                continuation.resume(null)
            }
            // If the coroutine is cancelled, the timeout is removed and the listener unregistered,
            // so no callback fires into a dead continuation.
            continuation.invokeOnCancellation {
                handler.removeCallbacksAndMessages(null)
                locationManager.removeUpdates(listener)
            }

            try {
                // The same listener is registered with every enabled provider, so a single
                // removeUpdates call clears all of them.
                fournisseurs.forEach { provider ->
                    locationManager.requestSingleUpdate(provider, listener, Looper.getMainLooper())
                }
                // The timeout is posted only after all requests are registered. After 5000 ms it
                // resumes with null.
                handler.postDelayed(delaiExpire, TIMEOUT_POSITION_MS)
            } catch (_: SecurityException) {
                // If a request throws because the permission was revoked, the wait ends at once
                // with null, and the listeners already registered are removed.
                repondu = true
                locationManager.removeUpdates(listener)
                continuation.resume(null)
            }
        }
    }

    /**
     * The GPS provider is listed before the network provider. Disabled providers are filtered out,
     * so the list can be empty.
     */
    private fun fournisseursActifs(locationManager: LocationManager): List<String> =
        listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
            .filter { locationManager.isProviderEnabled(it) }

    /**
     * Each provider's last position is read separately, and an exception is treated as no value.
     * The newest by wall-clock fix time wins, and null is returned when both are missing.
     */
    @SuppressLint("MissingPermission")
    private fun meilleureDernierePosition(locationManager: LocationManager): Location? =
        listOfNotNull(
            runCatching { locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER) }
                .getOrNull(),
            runCatching { locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER) }
                .getOrNull(),
        ).maxByOrNull { it.time }

    /** Bandeau vert plein = livraison déjà enregistrée ; sinon style d'alerte. */
    private fun bandeau(vert: Boolean) {
        // Both branches set the background, colour, weight and size, so each call fully overrides
        // the previous style.
        if (vert) {
            resultBanner.setBackgroundColor(ContextCompat.getColor(this, R.color.app_succes))
            resultBanner.setTextColor(ContextCompat.getColor(this, R.color.white))
            resultBanner.setTypeface(null, android.graphics.Typeface.BOLD)
            resultBanner.setTextSize(18f)
        } else {
            resultBanner.setBackgroundResource(R.drawable.bg_bandeau_alerte)
            resultBanner.setTextColor(ContextCompat.getColor(this, R.color.app_ink))
            resultBanner.setTypeface(null, android.graphics.Typeface.NORMAL)
            resultBanner.setTextSize(14f)
        }
    }

    /** Rend l'état : panneau de résultat + caméra masquée pendant les feedbacks. */
    private fun render(nouvelEtat: LivraisonEtat) {
        // The shared defaults are reset first, so each branch below sets only what differs from
        // the cleared state.
        etat = nouvelEtat
        progressBar.isVisible = nouvelEtat is LivraisonEtat.Resolution
        annulerButton.text = getString(R.string.livraison_annuler)
        confirmerButton.text = getString(R.string.livraison_confirmer)
        confirmerChargement.isVisible = false
        bandeau(false)

        when (nouvelEtat) {
            // En observation : caméra active, panneau masqué.
            LivraisonEtat.Attente -> resultPanel.isVisible = false

            // Pendant la résolution : progression + verrou, le panneau n'apparaît qu'au résultat.
            LivraisonEtat.Resolution -> resultPanel.isVisible = false

            // Panneau détaillé : un seul enregistrement possible depuis cet état.
            is LivraisonEtat.Confirmable -> {
                // The confirm button is re-enabled here because the Envoi branch leaves it
                // disabled.
                resultPanel.isVisible = true
                resultDocument.isVisible = true
                resultDocument.text = nouvelEtat.document.libelle()
                resultBanner.isVisible = false
                confirmerButton.isVisible = true
                confirmerButton.isEnabled = true
                annulerButton.isVisible = true
            }

            // Livraison déjà connue au moment de la résolution : non confirmable.
            is LivraisonEtat.DejaLivree -> {
                // The date comes from the resolved document and is formatted in the Abidjan zone.
                resultPanel.isVisible = true
                resultDocument.isVisible = true
                resultDocument.text = nouvelEtat.document.libelle()
                resultBanner.isVisible = true
                resultBanner.text = getString(
                    R.string.livraison_deja_enregistree,
                    formatDateLivraison(nouvelEtat.document.livreeLe),
                )
                bandeau(true)
                confirmerButton.isVisible = false
                annulerButton.isVisible = true
            }

            // The document line is hidden because there is no document to name.
            LivraisonEtat.Inconnu -> {
                resultPanel.isVisible = true
                resultDocument.isVisible = false
                resultBanner.isVisible = true
                resultBanner.text = getString(R.string.livraison_inconnu)
                confirmerButton.isVisible = false
                annulerButton.isVisible = true
            }

            is LivraisonEtat.Erreur -> {
                // A null message falls back to the generic server error text.
                resultPanel.isVisible = true
                resultDocument.isVisible = false
                resultBanner.isVisible = true
                resultBanner.text = nouvelEtat.message
                    ?: getString(R.string.livraison_erreur_serveur)
                confirmerButton.isVisible = false
                annulerButton.isVisible = true
                // Render resets the cancel text at the top, so the retry label appears only while
                // the camera is blocked.
                if (cameraBloquee) {
                    annulerButton.text = getString(R.string.livraison_reessayer)
                }
            }

            // Envoi en cours : verrou total — un tapotement ne relance jamais l'appel.
            LivraisonEtat.Envoi -> {
                // The document text is not set here, so the text rendered by Confirmable stays
                // visible during the send.
                resultPanel.isVisible = true
                resultDocument.isVisible = true
                resultBanner.isVisible = false
                confirmerButton.isVisible = true
                confirmerButton.isEnabled = false
                confirmerButton.text = getString(R.string.livraison_envoi)
                confirmerChargement.isVisible = true
                annulerButton.isVisible = false
            }

            // Succès : confirmation puis retour en observation après le délai.
            is LivraisonEtat.Enregistree -> {
                // Both buttons are hidden, so the panel clears only through the delayed return to
                // Attente in demarrerEnvoi.
                resultPanel.isVisible = true
                resultDocument.isVisible = true
                resultBanner.isVisible = true
                resultBanner.text = getString(R.string.livraison_enregistree)
                confirmerButton.isVisible = false
                annulerButton.isVisible = false
            }

            is LivraisonEtat.DejaEnregistree -> {
                // The date comes from the recording response rather than from the resolved
                // document.
                resultPanel.isVisible = true
                resultDocument.isVisible = true
                resultBanner.isVisible = true
                resultBanner.text = getString(
                    R.string.livraison_deja_enregistree,
                    formatDateLivraison(nouvelEtat.livreeLe),
                )
                bandeau(true)
                confirmerButton.isVisible = false
                annulerButton.isVisible = true
            }
        }
        // Caméra masquée tant que le panneau de résultat est affiché.
        cameraPreview.visibility = if (resultPanel.isVisible) {
            // INVISIBLE keeps the preview's place in the layout. Frames are still analysed but are
            // dropped by the state check, because no panel state is Attente.
            View.INVISIBLE
        } else View.VISIBLE
    }

    /**
     * Both SCAN_PAUSE_MS and RETOUR_ATTENTE_DELAI_MS are 2500 ms, so after a recording the return
     * to Attente comes after the same pause as the anti-burst window.
     */
    companion object {
        // Pause de l'anti-rafale entre deux lectures.
        private const val SCAN_PAUSE_MS = 2_500L

        /** Attente maximale d'un fix unique avant de se rabattre sur la dernière position connue. */
        private const val TIMEOUT_POSITION_MS = 5_000L

        /** Marge tolérée sur l'horloge de l'appareil pour l'horodatage envoyé. */
        private const val MARGE_HORLOGE_MINUTES = 4L

        /** Délai de retour à l'observation après un enregistrement. */
        private const val RETOUR_ATTENTE_DELAI_MS = 2_500L

        /** Formate une date ISO-8601 en `dd/MM à HH:mm` (heure d'Abidjan) ; rend la chaîne brute si illisible. */
        fun formatDateLivraison(iso: String?): String {
            // A null or blank value gives an empty string, so the banner shows its text with no
            // date.
            if (iso.isNullOrBlank()) return ""
            return try {
                // The instant is converted to Africa/Abidjan, which is UTC+0, so an input of
                // 14:05+02:00 displays as 12:05.
                OffsetDateTime.parse(iso)
                    .atZoneSameInstant(ZoneId.of("Africa/Abidjan"))
                    .format(DateTimeFormatter.ofPattern("dd/MM 'à' HH:mm", Locale.FRENCH))
            } catch (e: Exception) {
                // Unreadable input is returned as is, rather than failing the render.
                iso
            }
        }
    }
}
