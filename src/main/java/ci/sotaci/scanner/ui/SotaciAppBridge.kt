package ci.sotaci.scanner.ui

import android.webkit.JavascriptInterface
import ci.sotaci.scanner.BuildConfig

/**
 * Pont JavaScript exposé à la WebView : version de l'application et
 * demande de vérification de mise à jour.
 */
class SotaciAppBridge(private val surVerification: () -> Unit) {
    /**
     * WebView calls these on a background thread, not the main thread, and surVerification runs
     * there too.
     */
    @JavascriptInterface
    fun verifierMaj() {
        surVerification()
    }

    @JavascriptInterface
    fun versionCode(): Int = BuildConfig.VERSION_CODE

    @JavascriptInterface
    fun versionName(): String = BuildConfig.VERSION_NAME
}
