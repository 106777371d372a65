package ci.sotaci.scanner.livraison

/** Politique de position « au mieux » à l'enregistrement, jamais bloquante. */
object PositionPolicy {

    /** Une position mémorisée de plus de 2 min ne date pas la livraison. */
    const val AGE_MAX_MS: Long = 2 * 60 * 1000L

    /**
     * Renvoie la position retenue (toujours un objet complet ; champs nuls quand
     * rien n'est crédible).
     *
     * Retient la position si `autorisee`, que les coordonnées sont dans les
     * bornes et que l'âge ≤ [maxAgeMs] ; sinon ignore sans jamais échouer.
     */
    fun retenir(
        autorisee: Boolean,
        lat: Double?,
        lng: Double?,
        precisionM: Float?,
        ageMs: Long,
        maxAgeMs: Long = AGE_MAX_MS,
    ): PositionRetenue {
        if (!autorisee) return PositionRetenue(null, null, null)
        if (lat == null || lng == null) return PositionRetenue(null, null, null)
        // An age equal to the limit is still kept: with the default, 120 000 ms passes and 120 001
        // ms is dropped.
        if (ageMs > maxAgeMs) return PositionRetenue(null, null, null)
        if (lat < -90.0 || lat > 90.0 || lng < -180.0 || lng > 180.0) {
            return PositionRetenue(null, null, null)
        }
        // A negative accuracy drops only the accuracy; the coordinates are still kept.
        val precision = precisionM?.takeIf { it >= 0f }
        return PositionRetenue(lat, lng, precision)
    }
}
