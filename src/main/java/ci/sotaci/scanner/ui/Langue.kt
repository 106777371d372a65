package ci.sotaci.scanner.ui

import android.content.Context
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import com.google.android.material.button.MaterialButtonToggleGroup

/**
 * Choix de langue FR/EN, mémorisé dans les préférences et appliqué
 * aux locales de l'application via AppCompat.
 */
object Langue {

    const val FR = "fr"
    const val EN = "en"

    private const val PREFS = "langue"
    private const val CLE = "code"

    /** Inconnu ou absent → français. */
    fun normaliser(code: String?): String = if (code == EN) EN else FR

    /**
     * The stored value goes through normaliser, so a missing or unexpected code reads as FR.
     */
    fun lue(context: Context): String =
        normaliser(context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(CLE, null))

    /** Applique la langue mémorisée au processus (à appeler tôt,
     *  avant de poser le contenu). */
    fun appliquer(context: Context) {
        AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags(lue(context)))
    }

    /** Mémorise [code] puis re-résout les locales : AppCompat recrée les
     *  activités avec les nouvelles chaînes. */
    fun choisir(context: Context, code: String) {
        // apply() writes to disk asynchronously, but the in-memory preferences change at once, so
        // the lue() inside appliquer sees the new code.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(CLE, normaliser(code)).apply()
        appliquer(context)
    }

    /** Cale le groupe sur la langue mémorisée et réagit aux changements.
     *  L'état initial se pose AVANT d'écouter (aucun écouteur n'est encore
     *  branché), et choisir la langue déjà mémorisée ne re-choisit rien. */
    fun brancher(context: Context, groupe: MaterialButtonToggleGroup, idFr: Int, idEn: Int) {
        groupe.check(if (lue(context) == EN) idEn else idFr)
        // Only a newly checked button acts. Uncheck events are ignored.
        groupe.addOnButtonCheckedListener { _, id, coche ->
            if (!coche) return@addOnButtonCheckedListener
            val code = if (id == idEn) EN else FR
            // Re-choosing the current code is skipped because re-applying the locales would
            // recreate the activities for nothing.
            if (code != lue(context)) choisir(context, code)
        }
    }
}
