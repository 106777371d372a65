package ci.sotaci.scanner.chauffeur

/**
 * Jeton monotone des requêtes de la boucle chauffeur : une réponse n'agit que
 * si son jeton est toujours le **dernier émis** ([estCourant]) ; [nouveau]
 * émet un nouveau jeton et périme les précédents.
 */
class DernierAppel {

    /**
     * Starts at 0, so the first token issued is 1.
     */
    private var dernier = 0

    /** Vrai si [numero] est le dernier jeton émis. */
    fun estCourant(numero: Int): Boolean = numero == dernier

    /** Marque une nouvelle requête et retourne son jeton. */
    fun nouveau(): Int = ++dernier
}
