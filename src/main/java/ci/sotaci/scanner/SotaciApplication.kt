package ci.sotaci.scanner

import android.app.Application
import androidx.appcompat.app.AppCompatDelegate
import ci.sotaci.scanner.ui.Langue

/**
 * Point d'entrée de l'application (Application.onCreate).
 *
 * Fixe le thème et la langue avant la première Activity.
 */
class SotaciApplication : Application() {

    /**
     * Runs before any Activity is created, so the night mode and language set here apply from the
     * first screen.
     */
    override fun onCreate() {
        super.onCreate()
        // L'application s'affiche toujours en mode clair.
        AppCompatDelegate.setDefaultNightMode(
            AppCompatDelegate.MODE_NIGHT_NO
        )
        // I18n SOTACI scanner : applique la langue mémorisée.
        // DOIT être posé avant la 1re Activity.
        Langue.appliquer(this)
    }
}
