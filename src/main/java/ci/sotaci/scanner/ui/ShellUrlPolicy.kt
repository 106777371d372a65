package ci.sotaci.scanner.ui

import android.net.Uri

/**
 * Classement des URL : internes (HTTPS vers l'hôte de l'application)
 * et pages particulières de cet hôte.
 */
object ShellUrlPolicy {
    fun estInterne(url: String): Boolean {
        val minuscules = url.lowercase()
        if (!minuscules.startsWith("https://")) return false

        // Uri lit l'hôte après les informations d'utilisateur (« nom:motdepasse@ ») et sans le port.
        val hote = Uri.parse(minuscules).host
        return hote == "app.console.example"
    }

    fun estPageScanner(url: String): Boolean = estInterne(url) && chemin(url) == "bl/scanner"

    fun estPageConnexion(url: String): Boolean = estInterne(url) && chemin(url) == "connexion"

    fun estDeconnexion(url: String): Boolean = estInterne(url) && chemin(url) == "deconnexion"

    private fun chemin(url: String): String = url
        .lowercase()
        .removePrefix("https://")
        .substringAfter('/', "")
        .substringBefore('?')
        .substringBefore('#')
        .trimEnd('/')
}
