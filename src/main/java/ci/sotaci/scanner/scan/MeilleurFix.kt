package ci.sotaci.scanner.scan

/**
 * Politique du suivi position : parmi
 * les fix reçus, retenir le MEILLEUR plutôt que le DERNIER. Pure, sans Android.
 */
object MeilleurFix {
    /** Au-delà, l'ancienne position ne fait plus foi et est remplacée. */
    const val FRAIS_MS = 30_000L

    /**
     * Remplacer l'ancien fix par le nouveau ? Oui si l'ancien est trop vieux
     * pour faire foi ou si sa précision est inconnue ; non si celle du
     * nouveau est inconnue ; sinon le nouveau ne doit pas être plus de deux
     * fois moins précis (précision ≤ ancienne × 2).
     */
    fun garderNouveau(
        ancienAgeMs: Long,
        ancienPrecisionM: Float?,
        nouveauPrecisionM: Float?
    ): Boolean {
        // Staleness is checked first, so a fix older than 30 s is replaced even by one of unknown
        // accuracy.
        if (ancienAgeMs > FRAIS_MS) return true
        if (ancienPrecisionM == null) return true
        if (nouveauPrecisionM == null) return false
        // For example, an old fix at 10 m accepts a new one up to 20 m, but keeps itself against
        // 25 m.
        return nouveauPrecisionM <= ancienPrecisionM * 2
    }
}
