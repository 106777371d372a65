/*
 * Tests the shell that hosts the site in a WebView: the first load and its veil, which links stay
 * inside, the filtering of a requested URL, and back navigation. It also covers the session bridge
 * on the connection page and the logout that follows, the error panel, renderer loss, and camera
 * and geolocation requests. Robolectric loads no pages, so the helpers reach the shadow WebView's
 * clients and call their callbacks directly with requests built by req. Every logout path ends in
 * attendreSortie: the shell finishes, the login screen starts and the token is gone.
 */
package ci.sotaci.scanner.ui

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.*
import androidx.webkit.WebSettingsCompat
import ci.sotaci.scanner.*
import ci.sotaci.scanner.auth.TokenStore
import ci.sotaci.scanner.net.*
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.*

/** The device's WebView APK applies this setting; Robolectric has none. */
@Implements(WebSettingsCompat::class)
class ShadowWebSettingsCompat {
    companion object {
        @JvmStatic @Implementation fun setAlgorithmicDarkeningAllowed(s: WebSettings, permis: Boolean) = Unit
    }
}

/**
 * instrumentedPackages lets Robolectric apply the no-op shadow to the androidx.webkit classes,
 * which it would otherwise leave alone.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowWebSettingsCompat::class], instrumentedPackages = ["androidx.webkit"])
class WebShellActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before fun setUp() { Banc.demarrer() }

    @After fun tearDown() = Banc.arreter()

    /**
     * With no URL the extra is null, and the shell loads the home page.
     */
    private fun ouvrir(url: String? = null) = Robolectric.buildActivity(
        WebShellActivity::class.java,
        Intent(app, WebShellActivity::class.java).putExtra(WebShellActivity.EXTRA_URL, url),
    ).setup()

    private val WebShellActivity.web get() = findViewById<WebView>(R.id.web_view)
    private val WebShellActivity.ombre get() = shadowOf(web)
    private val WebShellActivity.client get() = ombre.webViewClient
    private fun WebShellActivity.vue(id: Int) = findViewById<View>(id).visibility
    /**
     * True means the shell handled the URL itself and the WebView does not load it.
     */
    private fun WebShellActivity.aller(url: String) = client.shouldOverrideUrlLoading(web, req(url))

    private fun req(url: String, principal: Boolean = true, methode: String = "GET") = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = principal
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = methode
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /** Connexion ouverte, jeton effacé, coquille fermée. */
    private fun attendreSortie(shell: WebShellActivity) {
        Banc.attendre { shell.isFinishing }
        assertEquals(LoginActivity::class.java.name, shadowOf(shell).nextStartedActivity.component!!.className)
        assertFalse(TokenStore.hasToken(app))
    }

    @Test fun accueilVoileLiensScannerEtRetour() {
        val shell = ouvrir().get()
        assertEquals(ACCUEIL, shell.ombre.lastLoadedUrl)
        assertEquals(View.VISIBLE, shell.vue(R.id.shell_voile))
        shell.client.onPageCommitVisible(shell.web, ACCUEIL)
        assertEquals(View.GONE, shell.vue(R.id.shell_voile))

        // A page of the site stays in the WebView. An outside link goes to ACTION_VIEW, and the
        // scanner path opens MainActivity.
        assertFalse(shell.aller("$SITE/bl/liste"))
        assertTrue(shell.aller(EXT))
        val externe = shadowOf(shell).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to EXT, externe.action to externe.dataString)
        assertTrue(shell.aller("$SITE/bl/scanner"))
        assertEquals(MainActivity::class.java.name, shadowOf(shell).nextStartedActivity.component!!.className)

        // extra_url: opened only when internal.
        assertEquals("$SITE/bl/42", ouvrir("$SITE/bl/42").get().ombre.lastLoadedUrl)
        // Plain http is refused and the home page loads instead.
        assertEquals(ACCUEIL, ouvrir("http://app.console.example/bl/42").get().ombre.lastLoadedUrl)
        // This text starts with the site, but its parsed host is another domain, because the site
        // part is user info before the @. The shell falls back to home, so the check uses the
        // parsed host, not a prefix.
        assertEquals(ACCUEIL, ouvrir("$SITE:x@ailleurs.example/bl/42").get().ombre.lastLoadedUrl)

        // Back: the page history first.
        listOf(ACCUEIL, "$SITE/bl/7").forEach { shell.ombre.pushEntryToHistory(it) }
        shell.onBackPressedDispatcher.onBackPressed()
        // The history ends on /bl/7, so one back step returns home without closing.
        assertEquals(ACCUEIL to false, shell.web.url to shell.isFinishing)
        shell.onBackPressedDispatcher.onBackPressed()
        assertTrue(shell.isFinishing)
    }

    @Test fun pageConnexionRepontePuisDeconnecteDansLeDelai() {
        val jeton = Banc.connecter(app, "bureau1", "secret2")
        val shell = ouvrir().get()
        shell.aller("$SITE/connexion")
        // Reaching the connection page makes the shell ask for a web session with the stored token
        // and load the session address it gets back.
        Banc.attendre { shell.ombre.lastLoadedUrl.startsWith("$SITE/session/") }

        CookieManager.getInstance().setCookie(ACCUEIL, "session=1")
        // Landing on the connection page again soon after the bridge is taken as the site logging
        // out: the server token is revoked and the cookies are cleared.
        shell.client.onPageStarted(shell.web, "$SITE/connexion?suite=/", null)
        attendreSortie(shell)
        assertEquals(401, (ApiClient.moi(jeton) as ApiResult.HttpError).status)
        assertNull(CookieManager.getInstance().getCookie(ACCUEIL))
    }

    @Test fun deconnexionDemandeeSansJetonOuPontRefuse() {
        val jeton = Banc.connecter(app, "bureau1", "secret2")
        // Three states before the connection page each end in a logout: a POST to /deconnexion
        // caught on its way out, no stored token, and a token the server has already revoked.
        listOf<(WebShellActivity) -> Unit>(
            { it.client.shouldInterceptRequest(it.web, req("$SITE/deconnexion", methode = "POST")) },
            {}, // no token left
            { TokenStore.set(app, jeton, "bureau1", "Awa") }, // a token the server has dropped
        ).forEach { avant ->
            val shell = ouvrir().get()
            avant(shell)
            shell.aller("$SITE/connexion")
            attendreSortie(shell)
        }
        // The first case revoked this token on the server, and the third case then reuses it.
        assertEquals(401, (ApiClient.moi(jeton) as ApiResult.HttpError).status)
    }

    @Test fun erreurRepriseEtPerteDuRendu() {
        val controle = ouvrir()
        val shell = controle.get()
        val panne = object : WebResourceError() {
            override fun getErrorCode() = -2
            override fun getDescription() = ""
        }
        // A failed subresource leaves the page as it is.
        shell.client.onReceivedError(shell.web, req("$SITE/logo.png", principal = false), panne)
        assertEquals(View.GONE, shell.vue(R.id.shell_error))

        shell.ombre.pushEntryToHistory("$SITE/bl/7")
        // A main-frame failure hides the WebView and the veil behind the error panel.
        shell.client.onReceivedError(shell.web, req("$SITE/bl/7"), panne)
        val vues = listOf(R.id.shell_error, R.id.web_view, R.id.shell_voile)
        assertEquals(listOf(View.VISIBLE, View.GONE, View.GONE), vues.map { shell.vue(it) })
        shell.findViewById<View>(R.id.shell_error_retry).performClick()
        assertEquals(listOf(View.GONE, View.VISIBLE, View.VISIBLE), vues.map { shell.vue(it) })
        // Retry reloads the address that failed, under the veil.
        assertEquals("$SITE/bl/7", shell.ombre.lastLoadedUrl)

        // Renderer lost: rebuilt on the same address.
        val detail = object : RenderProcessGoneDetail() {
            override fun didCrash() = true
            override fun rendererPriorityAtExit() = 0
        }
        // Returning true keeps the app alive. The activity is then recreated and reloads the same
        // address.
        assertTrue(shell.client.onRenderProcessGone(shell.web, detail))
        Banc.attendre { controle.get() !== shell }
        assertEquals("$SITE/bl/7", controle.get().ombre.lastLoadedUrl)
    }

    private class Demande(private val origine: String) : PermissionRequest() {
        /**
         * Holds oui or non once the shell grants or denies, and null while the request is pending.
         */
        var reponse: String? = null
        override fun getOrigin() = Uri.parse(origine)
        override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE)
        override fun grant(resources: Array<String>) { reponse = "oui" }
        override fun deny() { reponse = "non" }
    }

    @Test fun cameraEtGeolocalisationSelonLesPolitiques() {
        val shell = ouvrir().get()
        val chrome = shell.ombre.webChromeClient
        val demandes = listOf(EXT, ACCUEIL, ACCUEIL).map { Demande(it).also(chrome::onPermissionRequest) }
        // External: no; internal, not held: asked; another meanwhile: no.
        assertEquals(listOf("non", null, "non"), demandes.map { it.reponse })
        // The pending internal request waits on this system permission request; granting the
        // camera grants the request.
        val systeme = shadowOf(shell).lastRequestedPermission
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        shell.onRequestPermissionsResult(systeme.requestCode, systeme.requestedPermissions, intArrayOf(0))
        assertEquals("oui", demandes[1].reponse)
        // With the camera already held, a new internal request is granted at once.
        assertEquals("oui", Demande(ACCUEIL).also(chrome::onPermissionRequest).reponse)

        // Geolocation (one system request per screen): coarse is enough.
        val autre = ouvrir().get()
        var accorde: Boolean? = null
        autre.ombre.webChromeClient.onGeolocationPermissionsShowPrompt(SITE) { _, oui, _ -> accorde = oui }
        val geoloc = shadowOf(autre).lastRequestedPermission
        // One result denied and one granted: the page still gets location.
        autre.onRequestPermissionsResult(geoloc.requestCode, geoloc.requestedPermissions, intArrayOf(-1, 0))
        assertEquals(true, accorde)
    }

    private companion object {
        const val SITE = "https://app.console.example"
        const val ACCUEIL = "$SITE/"
        const val EXT = "https://exemple.org"
    }
}
