package ci.sotaci.scanner.livraison

/** Position retenue au mieux à l'enregistrement, jamais bloquante. */
data class PositionRetenue(val lat: Double?, val lng: Double?, val precisionM: Float?)
