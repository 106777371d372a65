package ci.sotaci.scanner.ui

/**
 * Voile de chargement plein écran.
 *
 * Machine d'état pure (pas d'Android) :
 *  - [visible] vrai au lancement et à chaque rechargement demandé ;
 *  - [premierePeinture] le cache — la toute première peinture est atteinte ;
 *  - [erreur] le cache aussi, sinon l'écran resterait figé au-dessus du
 *    message d'erreur.
 */
class VoileChargement {
    /**
     * Starts true so the veil covers the screen before the first paint.
     */
    var visible: Boolean = true
        private set

    fun rechargement() { visible = true }

    fun premierePeinture() { visible = false }

    fun erreur() { visible = false }
}
