package ci.sotaci.scanner.ui

import android.Manifest
import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView

import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.lifecycle.lifecycleScope
import androidx.webkit.WebSettingsCompat
import androidx.webkit.WebViewFeature

import ci.sotaci.scanner.MainActivity
import ci.sotaci.scanner.R
import ci.sotaci.scanner.auth.TokenStore
import ci.sotaci.scanner.net.ApiClient
import ci.sotaci.scanner.update.AppForegroundState
import ci.sotaci.scanner.update.PendingConfirmation
import ci.sotaci.scanner.update.UpdateChecker
import ci.sotaci.scanner.update.UpdateFlowState

import com.google.android.material.button.MaterialButton

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Coquille applicative : la console web s'affiche dans une WebView plein ecran.
 *
 * L'auth reste geree par le site (cookies de session). Seul le scan natif
 * est delegue a MainActivity.
 */
class WebShellActivity : AppCompatActivity() {

    private lateinit var webView: WebView
    private lateinit var updateBanner: TextView
    private lateinit var errorView: View
    private lateinit var errorRetryButton: MaterialButton
    private lateinit var voileView: View
    private var updateCheckDone = false

    private val voile = VoileChargement()
    private var currentTarget: String = URL_ACCUEIL

    /**
     * Anti-boucle de session (voir [surPageConnexion]).
     *
     * Positionne depuis shouldInterceptRequest (thread hors UI) quand la page
     * envoie le POST de deconnexion.
     */
    @Volatile
    private var deconnexionDemandee = false
    private var dernierRepont: Long? = null
    private var repontEnCours = false
    /** Verrou anti-reentrance de deconnecterApp. */
    private var sortieEnCours = false

    /**
     * Camera web : la permission RUNTIME CAMERA appartient a la coquille. Si elle
     * n'est pas accordee, on la demande ici puis on repond au WebView. La requete
     * ([requeteCameraEnAttente]) est conservee jusqu'au resultat.
     */
    private var requeteCameraEnAttente: PermissionRequest? = null
    private val demandePermissionCamera =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { accorde ->
            val requete = requeteCameraEnAttente ?: return@registerForActivityResult
            // The pending request is cleared before answering, so a later getUserMedia call is not
            // treated as already waiting.
            requeteCameraEnAttente = null
            if (accorde) {
                requete.grant(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE))
            } else {
                requete.deny()
            }
        }

    /**
     * Localisation web : la permission de localisation systeme appartient a la
     * coquille. Le rappel WebView est conserve jusqu'au resultat.
     */
    private var origineGeolocEnAttente: String? = null
    private var rappelGeolocEnAttente: GeolocationPermissions.Callback? = null
    private val demandePermissionGeoloc =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { resultats ->
            val origine = origineGeolocEnAttente
            val rappel = rappelGeolocEnAttente
            origineGeolocEnAttente = null
            rappelGeolocEnAttente = null
            // If no request is pending, there is no callback to answer.
            if (origine == null || rappel == null) return@registerForActivityResult
            // Either fine or coarse location is enough. The last argument, false, means WebView
            // does not remember the decision, so the next page request asks again.
            val accorde = resultats.values.any { it }
            rappel.invoke(origine, accorde, false)
        }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        // The splash screen must be installed before super.onCreate.
        installSplashScreen()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web_shell)

        webView = findViewById(R.id.web_view)
        updateBanner = findViewById(R.id.update_banner)
        errorView = findViewById(R.id.shell_error)
        errorRetryButton = findViewById(R.id.shell_error_retry)
        voileView = findViewById(R.id.shell_voile)
        configureWebView()

        errorRetryButton.setOnClickListener {
            retryCurrentPage()
        }

        // Back : on remonte l'historique de la WebView avant de sortir de l'activite.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (webView.canGoBack()) {
                    webView.goBack()
                } else {
                    // The callback is disabled before re-dispatching; otherwise onBackPressed
                    // would come back into this same callback instead of running the default exit.
                    isEnabled = false
                    onBackPressedDispatcher.onBackPressed()
                }
            }
        })

        loadTarget(
            intent.getStringExtra(EXTRA_URL)?.takeIf { ShellUrlPolicy.estInterne(it) } ?: URL_ACCUEIL
        )
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun configureWebView() {
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.settings.setGeolocationEnabled(true)
        // Pas d'assombrissement automatique de la page en mode sombre.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.ALGORITHMIC_DARKENING)) {
            WebSettingsCompat.setAlgorithmicDarkeningAllowed(webView.settings, false)
        }
        // Passerelle JS -> native (window.SotaciApp) : la page peut demander une verification de MAJ.
        webView.addJavascriptInterface(SotaciAppBridge {
            // JavaScript interface methods are called on a WebView background thread, so the
            // update check is posted to the UI thread.
            runOnUiThread { verifierMajDemandee() }
        }, "SotaciApp")

        // Les cookies de session vivent dans la WebView, cookies tiers compris.
        CookieManager.getInstance().setAcceptCookie(true)
        // Third-party cookie acceptance is set per WebView, unlike setAcceptCookie.
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true)

        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                val url = request.url.toString()
                // Page scanner de la console : ouvre le scanner natif.
                if (ShellUrlPolicy.estPageScanner(url)) {
                    startActivity(Intent(this@WebShellActivity, MainActivity::class.java))
                    return true
                }
                // Page de connexion : repont de session ou deconnexion (voir surPageConnexion).
                if (ShellUrlPolicy.estPageConnexion(url)) {
                    surPageConnexion()
                    return true
                }
                // Returning false lets the WebView load internal URLs itself.
                if (ShellUrlPolicy.estInterne(url)) return false // reste dans la WebView
                try {
                    startActivity(Intent(Intent.ACTION_VIEW, request.url))
                } catch (e: ActivityNotFoundException) {
                    Log.w(TAG, "no app found to open $url")
                }
                return true // lien externe -> autre app, on ne charge pas dans la WebView
            }

            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                super.onReceivedError(view, request, error)
                // Only a main-frame failure replaces the page with the error view; failed
                // sub-resources leave the page as is.
                if (request.isForMainFrame) {
                    showError()
                }
            }

            /** Detecte le clic « Déconnexion » (POST web) avant la suite du flux. */
            override fun shouldInterceptRequest(
                view: WebView,
                request: WebResourceRequest
            ): WebResourceResponse? {
                if (request.isForMainFrame &&
                    request.method.equals("POST", ignoreCase = true) &&
                    ShellUrlPolicy.estDeconnexion(request.url.toString())
                ) {
                    // This runs off the UI thread, hence @Volatile on the field. Only main-frame
                    // POSTs to the logout URL set the flag. surPageConnexion then passes it to
                    // SessionUnique, so a user-initiated logout is not silently re-bridged.
                    deconnexionDemandee = true
                }
                return super.shouldInterceptRequest(view, request)
            }

            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                if (ShellUrlPolicy.estPageConnexion(url)) {
                    // Interception precoce de la page de connexion, avant qu'elle ne se dessine.
                    view.stopLoading()
                    surPageConnexion()
                    return
                }
                super.onPageStarted(view, url, favicon)
            }

            /** PREMIERE peinture visible de la page → on baisse le voile. */
            override fun onPageCommitVisible(view: WebView, url: String) {
                super.onPageCommitVisible(view, url)
                // The loading veil stays up until the first visible paint, not until
                // onPageFinished.
                voile.premierePeinture()
                appliquerVoile()
            }

            /**
             * Si le processus de rendu de la WebView meurt, on ne laisse pas l'ecran
             * vide ou fige : on recree l'activite et on repart sur la meme URL.
             */
            override fun onRenderProcessGone(
                view: WebView,
                detail: RenderProcessGoneDetail
            ): Boolean {
                Log.w(TAG, "renderer process gone (didCrash=${detail.didCrash()})")
                if (isFinishing || isDestroyed) return true

                // The renderer is already dead, so reading view.url is guarded; if it fails or is
                // null, the last URL passed to loadTarget is used instead.
                val targetToRestore = runCatching { view.url }.getOrNull() ?: currentTarget
                (view.parent as? ViewGroup)?.removeView(view)
                // The dead WebView is detached and destroyed before recreate(), so the new
                // activity instance builds a fresh one.
                view.destroy()

                // onCreate reads this extra back after recreate(). It only honours the URL if
                // ShellUrlPolicy.estInterne accepts it; otherwise it loads URL_ACCUEIL.
                intent.putExtra(EXTRA_URL, targetToRestore)
                recreate()
                // Returning true tells the WebView that the app handled the loss. Returning false
                // would let the whole app process crash.
                return true
            }
        }

        webView.webChromeClient = object : WebChromeClient() {
            /**
             * Camera web : getUserMedia demande RESOURCE_VIDEO_CAPTURE. La suite
             * (accorder, refuser, demander la permission systeme) est decidee par
             * CameraPermissionPolicy.
             */
            override fun onPermissionRequest(request: PermissionRequest) {
                val veutCamera = request.resources.contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE)
                // The origin must be internal per ShellUrlPolicy; the decision itself belongs to
                // CameraPermissionPolicy.
                when (CameraPermissionPolicy.suite(
                    veutVideo = veutCamera,
                    origineInterne = ShellUrlPolicy.estInterne(request.origin.toString()),
                    permissionTenue = aLaPermissionCamera(),
                    demandeDejaEnVol = requeteCameraEnAttente != null
                )) {
                    SuiteCamera.ACCORDER -> request.grant(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE))
                    SuiteCamera.REFUSER -> request.deny()
                    SuiteCamera.DEMANDER -> demanderPermissionCamera(request)
                }
            }

            override fun onGeolocationPermissionsShowPrompt(
                origin: String,
                callback: GeolocationPermissions.Callback
            ) {
                when (GeolocationPermissionPolicy.suite(
                    origineInterne = ShellUrlPolicy.estInterne(origin),
                    permissionTenue = aLaPermissionLocalisation(),
                    demandeDejaEnVol = rappelGeolocEnAttente != null
                )) {
                    SuiteGeoloc.ACCORDER -> callback.invoke(origin, true, false)
                    SuiteGeoloc.REFUSER -> callback.invoke(origin, false, false)
                    SuiteGeoloc.DEMANDER -> demanderPermissionGeoloc(origin, callback)
                }
            }
        }
    }

    private fun aLaPermissionCamera(): Boolean =
        ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) ==
            PackageManager.PERMISSION_GRANTED

    private fun demanderPermissionCamera(request: PermissionRequest) {
        requeteCameraEnAttente = request
        // Si la demande leve, on refuse la capture (sinon la requete WebView reste
        // en attente, jamais resolue).
        try {
            demandePermissionCamera.launch(Manifest.permission.CAMERA)
        } catch (e: Exception) {
            Log.w(TAG, "demande de permission camera impossible : ${e.message}")
            // Without this, the WebView request would never be resolved and enAttente would block
            // every later camera request.
            requeteCameraEnAttente = null
            request.deny()
        }
    }

    private fun aLaPermissionLocalisation(): Boolean =
        ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED

    /**
     * Demande la localisation systeme ; si la demande leve, la geolocalisation
     * est refusee a la page.
     */
    private fun demanderPermissionGeoloc(
        origin: String,
        callback: GeolocationPermissions.Callback
    ) {
        origineGeolocEnAttente = origin
        rappelGeolocEnAttente = callback
        try {
            demandePermissionGeoloc.launch(
                arrayOf(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                )
            )
        } catch (e: Exception) {
            Log.w(TAG, "demande de permission localisation impossible : ${e.message}")
            // Both pending fields are cleared so the next geolocation prompt is not treated as
            // already waiting.
            origineGeolocEnAttente = null
            rappelGeolocEnAttente = null
            callback.invoke(origin, false, false)
        }
    }

    private fun loadTarget(url: String) {
        // currentTarget is the fallback for retry and for renderer-loss recovery.
        currentTarget = url
        hideError()
        voile.rechargement()
        appliquerVoile()
        webView.loadUrl(url)
    }

    private fun retryCurrentPage() {
        hideError()
        voile.rechargement()
        appliquerVoile()
        // Retry prefers the URL the WebView is actually on, which may differ from currentTarget
        // after in-page navigation.
        webView.url?.let { webView.loadUrl(it) } ?: webView.loadUrl(currentTarget)
    }

    private fun showError() {
        voile.erreur()
        appliquerVoile()
        webView.visibility = View.GONE
        errorView.visibility = View.VISIBLE
    }

    private fun appliquerVoile() {
        voileView.visibility = if (voile.visible) View.VISIBLE else View.GONE
    }

    private fun hideError() {
        errorView.visibility = View.GONE
        webView.visibility = View.VISIBLE
    }

    override fun onResume() {
        super.onResume()
        AppForegroundState.isForeground = true

        // Confirmation d'installation en attente : on la rejoue ici, et on la
        // remet de cote si elle ne peut pas etre lancee.
        PendingConfirmation.consume()?.let { intentConf ->
            try {
                startActivity(intentConf)
            } catch (e: Exception) {
                Log.w(TAG, "${getString(R.string.update_error_message)}: confirmation replay failed: ${e.message}")
                PendingConfirmation.stash(intentConf)
            }
        }

        if (!updateCheckDone) {
            // The flag is set before launching, so a second onResume does not start another check.
            updateCheckDone = true
            lifecycleScope.launch {
                // This lock is shared with verifierMajDemandee, so only one update flow runs at a
                // time. If it is busy, this launch does nothing.
                if (!UpdateFlowState.verificationEnCours.compareAndSet(false, true)) return@launch
                try {
                    UpdateChecker.checkAndPrompt(this@WebShellActivity) { state ->
                        renderUpdateBanner(state)
                    }
                } finally {
                    UpdateFlowState.verificationEnCours.set(false)
                }
                // Pas de permission à (re)demander : la bannière disparaît
                if (UpdateFlowState.current !is UpdateFlowState.PermissionRequise) {
                    updateBanner.visibility = View.GONE
                }
            }
        }
    }

    /**
     * La page demande a l'app de verifier les MAJ maintenant. Meme verrou et meme
     * bannière native qu'au demarrage — un seul flux, jamais deux. Si un flux est
     * deja en cours, l'état courant est renvoye a la page.
     */
    private fun verifierMajDemandee() {
        lifecycleScope.launch {
            // While another flow runs, the page gets the current state instead of starting a
            // second check.
            if (!UpdateFlowState.verificationEnCours.compareAndSet(false, true)) {
                prevenirLaPage(UpdateFlowState.current)
                return@launch
            }
            try {
                UpdateChecker.checkAndPrompt(this@WebShellActivity) { state ->
                    renderUpdateBanner(state)
                    prevenirLaPage(state)
                }
            } finally {
                UpdateFlowState.verificationEnCours.set(false)
            }
            // Comme au démarrage : hors permission à demander, la bannière disparaît.
            if (UpdateFlowState.current !is UpdateFlowState.PermissionRequise) {
                updateBanner.visibility = View.GONE
            }
        }
    }

    /**
     * Previent la page web de l'état de la MAJ via l'événement `sotaci-maj` :
     *   detail = { etat: 'a-jour'|'telechargement'|'installation'|'permission'|'erreur', pct: 0-100 }
     * L'etat Idle n'est pas transmis.
     */
    fun prevenirLaPage(state: UpdateFlowState) {
        // pct is 0 for terminal states and 100 for installation; only the download state carries
        // real progress.
        val (etat, pct) = when (state) {
            is UpdateFlowState.AJour -> "a-jour" to 0
            is UpdateFlowState.Telechargement -> "telechargement" to state.pct
            is UpdateFlowState.Installation -> "installation" to 100
            is UpdateFlowState.PermissionRequise -> "permission" to 0
            is UpdateFlowState.Erreur -> "erreur" to 0
            is UpdateFlowState.Idle -> return
        }
        // Etats constants et pct entier : interpolation directe sans echappement.
        webView.evaluateJavascript(
            "window.dispatchEvent(new CustomEvent('sotaci-maj',{detail:{etat:'$etat',pct:$pct}}))",
            null
        )
    }

    override fun onPause() {
        super.onPause()
        AppForegroundState.isForeground = false
    }

    fun renderUpdateBanner(state: UpdateFlowState) {
        when (state) {
            is UpdateFlowState.Telechargement -> {
                updateBanner.text = getString(R.string.update_progress_message, state.pct)
                // The progress banner drops any earlier settings click handler.
                updateBanner.setOnClickListener(null)
                updateBanner.visibility = View.VISIBLE
            }
            is UpdateFlowState.PermissionRequise -> {
                updateBanner.text = getString(R.string.update_permission_message)
                updateBanner.setOnClickListener { ouvrirReglagesInstallation() }
                updateBanner.visibility = View.VISIBLE
            }
            else -> Unit
        }
    }

    /**
     * On vient d'arriver sur la page de connexion. SessionUnique decide : repont
     * silencieux de la session web depuis le jeton appli, sinon deconnexion app+web.
     */
    private fun surPageConnexion() {
        // Verrou de reentrance : un seul deroulement deconnexion/pont a la fois.
        if (sortieEnCours || repontEnCours) return
        val token = TokenStore.token(this)
        val maintenant = System.currentTimeMillis()
        // ecartMs is null until a first re-bridge has happened. SessionUnique uses this gap to
        // stop a login → re-bridge → login loop.
        val ecartMs = dernierRepont?.let { maintenant - it }
        val action = SessionUnique.surPageConnexion(
            deconnexionDemandee = deconnexionDemandee,
            aJeton = token != null,
            msDepuisDernierRepont = ecartMs
        )
        // A missing token always leads to full logout, whatever SessionUnique returned, because
        // webSession cannot be called without it.
        if (action == SessionUnique.Action.DECONNECTER || token == null) {
            deconnecterApp(token)
            return
        }
        // Re-etablissement silencieux de la session web depuis le jeton appli.
        dernierRepont = maintenant
        repontEnCours = true
        lifecycleScope.launch {
            val target = withContext(Dispatchers.IO) {
                ApiClient.webSession(token)
            }
            // This is cleared on the UI thread once the IO call returns. A null target means no
            // web session could be rebuilt, so the app logs out fully.
            repontEnCours = false
            if (target == null) {
                deconnecterApp(token)
            } else {
                webView.loadUrl(target)
            }
        }
    }

    /** Deconnexion complete : logout serveur si jeton, puis purge de tous les cookies WebView. */
    private fun deconnecterApp(token: String?) {
        // sortieEnCours is never reset here: the activity finishes at the end of this sequence, so
        // later login-page hits are ignored.
        if (sortieEnCours) return
        sortieEnCours = true
        lifecycleScope.launch {
            if (token != null) {
                withContext(Dispatchers.IO) { ApiClient.logout(token) }
            }
            // Cookies are purged only after the server logout. flush() writes the removal to
            // storage before the redirect to LoginActivity.
            CookieManager.getInstance().removeAllCookies(null)
            CookieManager.getInstance().flush()
            LoginActivity.redirectAfterUnauthorized(this@WebShellActivity)
            finish()
        }
    }

    private fun ouvrirReglagesInstallation() {
        val intent = Intent(
            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.parse("package:$packageName")
        )
        // Rearmer la verification pour re-lire l'etat au retour
        updateCheckDone = false
        try {
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Log.w(TAG, "aucun ecran de reglages pour ACTION_MANAGE_UNKNOWN_APP_SOURCES")
        }
    }

    companion object {
        const val EXTRA_URL = "extra_url"
        private const val TAG = "WebShellActivity"
        private const val URL_ACCUEIL = "https://app.console.example/"
    }
}
