package ci.sotaci.scanner.net

/** Champs du BL renvoyés par l'API. */
data class Bl(
    val numOrd: String,
    val blCode: String?,
    val clientNom: String?,
    val blDate: String?
)
