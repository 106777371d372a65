/*
 * Sets up and tears down a shared test bench: a fake Keystore, ML Kit initialisation, and a fake
 * server whose URL replaces both the API base URL and the update endpoint. Tests call demarrer in
 * setup and arreter in teardown. attendre drives the Robolectric main looper so that results
 * posted to it become visible, and connecter logs in against the fake server and stores the
 * session in TokenStore.
 */
package ci.sotaci.scanner

import android.content.Context
import android.os.Looper
import ci.sotaci.scanner.auth.TokenStore
import ci.sotaci.scanner.net.ApiClient
import ci.sotaci.scanner.net.ApiResult
import ci.sotaci.scanner.stubs.AndroidKeyStoreFactice
import ci.sotaci.scanner.stubs.ServeurFactice
import ci.sotaci.scanner.update.UpdateChecker
import com.google.mlkit.common.sdkinternal.MlKitContext
import org.junit.Assert.fail
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Banc d'essai : serveur factice, Keystore factice, attente du travail en arrière-plan. */
object Banc {
    /**
     * Holds the running server so arreter can stop it; it is null between tests, and arreter then
     * does nothing.
     */
    private var serveur: ServeurFactice? = null

    /** Nouveau serveur depuis la graine livrée ; l'API et la mise à jour pointent sur lui. */
    fun demarrer(): ServeurFactice {
        AndroidKeyStoreFactice.installer()
        // Robolectric starts no provider of the manifest: ML Kit is initialised as its provider would.
        MlKitContext.initializeIfNeeded(RuntimeEnvironment.getApplication())
        val s = ServeurFactice().demarrer()
        serveur = s
        // Both globals are rewritten on every start, so a test that points baseUrl elsewhere must
        // restore it or start a new bench.
        ApiClient.baseUrl = s.url
        UpdateChecker.ENDPOINT = "${s.url}/update-manifest"
        return s
    }

    fun arreter() {
        serveur?.arreter()
        serveur = null
    }

    /** Fait tourner la boucle principale jusqu'à [condition] ; échec du test passé le délai. */
    fun attendre(timeoutMs: Long = 5000, condition: () -> Boolean) {
        val fin = System.currentTimeMillis() + timeoutMs
        while (true) {
            // Idling the main looper first runs callbacks posted from background work, so
            // condition sees their effects.
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            // fail throws and ends the loop; the condition is checked once more after the
            // deadline, and with the default 5000 ms it is polled about every 20 ms.
            if (System.currentTimeMillis() > fin) fail("Condition non remplie après $timeoutMs ms")
            Thread.sleep(20)
        }
    }

    /** Vraie connexion puis session rangée dans TokenStore ; rend le jeton. */
    fun connecter(context: Context, username: String, password: String): String {
        // The cast throws if login does not return Success, so a refused login fails the test
        // right here.
        val r = ApiClient.login(username, password) as ApiResult.Success
        TokenStore.set(context, r.data.token, r.data.username, r.data.name)
        return r.data.token
    }
}
