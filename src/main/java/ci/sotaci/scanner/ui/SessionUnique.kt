package ci.sotaci.scanner.ui

/**
 * Décision pure de « session unique » à l'arrivée sur la page de connexion.
 */
object SessionUnique {
    /** Délai minimal entre deux reprises de session. */
    const val DELAI_REPONT_MS: Long = 30_000

    /** Action à mener quand la cible est déjà l'écran de connexion. */
    enum class Action { DECONNECTER, REPONTER }

    /**
     * REPONTER seulement sans déconnexion demandée, avec un jeton, et si la
     * dernière reprise date d'au moins [DELAI_REPONT_MS] ; sinon DECONNECTER.
     */
    fun surPageConnexion(
        deconnexionDemandee: Boolean,
        aJeton: Boolean,
        msDepuisDernierRepont: Long?,
    ): Action = if (!deconnexionDemandee &&
        aJeton &&
        (msDepuisDernierRepont == null || msDepuisDernierRepont >= DELAI_REPONT_MS)
    ) {
        // With a token and no logout requested: null (never resumed) or 30_000 ms gives REPONTER;
        // 29_999 ms gives DECONNECTER.
        Action.REPONTER
    } else {
        Action.DECONNECTER
    }
}
