package ci.sotaci.scanner.ui

/**
 * Décision pure de l'intro animée, sans Android. S'abstient si le
 * système demande la suppression des animations (scale == 0) ou si
 * l'overlay a déjà tourné dans ce process.
 */
object IntroPolicy {
    /**
     * Any non-zero scale plays the intro, including values below 1.
     */
    fun doitJouer(animatorScale: Float, dejaJoue: Boolean): Boolean =
        !dejaJoue && animatorScale != 0f
}
