/*
 * Holds one history row and joins it into a single text line.
 */
package ci.sotaci.scanner.net

data class LigneHistorique(
    val heure: String,
    val numOrd: String,
    val blCode: String?,
    val clientNom: String?,
) {
    /**
     * A null blCode shows numOrd instead, and a null clientNom shows a dash.
     */
    fun texte(): String = listOf(heure, blCode ?: numOrd, clientNom ?: "—").joinToString(" · ")
}
