package ci.sotaci.scanner.chauffeur

/**
 * Suite du refus de la permission caméra, selon que l'on peut encore la
 * redemander ([Companion.depuis]).
 */
enum class RefusCamera {
    /** On peut encore redemander la permission. */
    REFUSEE,

    /** Refus définitif : plus de nouvelle demande. */
    REFUSEE_DEFINITIVEMENT;

    companion object {
        /**
         * Passing false means the permission should no longer be requested.
         */
        fun depuis(peutRedemander: Boolean): RefusCamera =
            if (peutRedemander) REFUSEE else REFUSEE_DEFINITIVEMENT
    }
}
