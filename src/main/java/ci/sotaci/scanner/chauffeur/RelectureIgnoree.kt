package ci.sotaci.scanner.chauffeur

/**
 * Anti-relecture en rafale : après une lecture acceptée ([memoriser]), le MÊME
 * code est ignoré pendant [delaiMs] ; un autre code n'est jamais ignoré.
 */
class RelectureIgnoree(private val delaiMs: Long = DELAI_MS) {
    private var dernierCode: String? = null
    /**
     * Starts at 0, so the first read is always accepted.
     */
    private var jusqua = 0L

    /** Vrai si ce code peut être traité à [maintenant] (ms). */
    fun accepte(code: String, maintenant: Long): Boolean =
        code != dernierCode || maintenant >= jusqua

    /** Mémorise l'acceptation du code (arme la fenêtre anti-rebond). */
    fun memoriser(code: String, maintenant: Long) {
        dernierCode = code
        // For example, a code stored at 10_000 ms is accepted again from 14_000 ms.
        jusqua = maintenant + delaiMs
    }

    companion object {
        const val DELAI_MS = 4_000L
    }
}
