/*
 * Boots the app under Robolectric the way a launcher would and prints what the first screen shows.
 * The bench is started so that network calls reach the fake server. The launcher activity is
 * resolved through the package manager and built through its full lifecycle with setup. The view
 * tree is then walked depth first, printing visible text.
 */
package ci.sotaci.scanner

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Démarrage de l'application comme Android le fait, sous Robolectric :
 * `mvn -q test -Dtest=Demarrage` (hors de la suite de tests ordinaire).
 *
 * Le serveur factice tourne et l'API pointe sur lui ; Robolectric crée [SotaciApplication]
 * d'après le manifeste, puis l'activité launcher est résolue et lancée. Affiche ce que
 * montre le premier écran : textes, boutons et indications des champs visibles.
 */
@RunWith(RobolectricTestRunner::class)
class Demarrage {

    @Test fun demarrer() {
        Banc.demarrer()
        val app = RuntimeEnvironment.getApplication()
        // The MAIN/LAUNCHER activity of the manifest, resolved as a launcher does.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // Both !! fail the run if the manifest declares no launcher activity.
        val composant = intent.component!!
        println("Application : ${app.javaClass.name}")
        println("Écran : ${composant.className}")
        // The class is loaded by name, so the run follows whatever the manifest declares.
        val activite = Robolectric.buildActivity(Class.forName(composant.className).asSubclass(Activity::class.java), intent)
            .setup().get()
        afficher(activite.window.decorView)
    }

    private fun afficher(vue: View) {
        // Returning here also skips every child, so an INVISIBLE or GONE group hides its whole
        // subtree.
        if (vue.visibility != View.VISIBLE) return
        when {
            // EditText is matched before TextView because it is one; a field prints as [hint]
            // text, with empty brackets when there is no hint.
            vue is EditText -> println("[${vue.hint ?: ""}] ${vue.text}")
            vue is TextView && vue.text.isNotEmpty() -> println(vue.text)
        }
        if (vue is ViewGroup) for (i in 0 until vue.childCount) afficher(vue.getChildAt(i))
    }
}
