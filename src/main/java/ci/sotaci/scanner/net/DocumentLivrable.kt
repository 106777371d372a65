/*
 * Reads the optional "document" object of a response body into nullable fields and builds a short
 * label from them.
 */
package ci.sotaci.scanner.net

import org.json.JSONObject

/**
 * Document livrable lu dans le champ optionnel "document" d'une réponse,
 * avec "delivered_at" comme date de livraison.
 */
data class DocumentLivrable(
    val typPie: String?,
    val numSer: String?,
    val numPie: String?,
    val clientNom: String?,
    val livreeLe: String?
) {
    /** Libellé court, forme "TYP SERIENUMERO — CLIENT", parties vides omises. */
    fun libelle(): String {
        // Series and number are joined with no space, then prefixed by the type: "FA", "A", "12"
        // gives "FA A12"; blank parts are dropped.
        val ref = listOfNotNull(typPie?.takeIf { it.isNotBlank() }, listOfNotNull(numSer?.takeIf { it.isNotBlank() }, numPie?.takeIf { it.isNotBlank() }).joinToString("").takeIf { it.isNotBlank() })
            .joinToString(" ")
        // The em dash appears only when both sides are non-blank; an all-blank document gives "".
        return listOfNotNull(ref.takeIf { it.isNotBlank() }, clientNom?.takeIf { it.isNotBlank() }).joinToString(" — ")
    }

    companion object {
        fun parse(body: String): DocumentLivrable? =
            try {
                // A missing or non-object "document" field yields null.
                val doc = JSONObject(body).optJSONObject("document") ?: return null
                DocumentLivrable(
                    typPie = doc.optStringOrNull("typ_pie"),
                    numSer = doc.optStringOrNull("num_ser"),
                    numPie = doc.optStringOrNull("num_pie"),
                    clientNom = doc.optStringOrNull("client_nom"),
                    livreeLe = doc.optStringOrNull("delivered_at")
                )
            } catch (e: Exception) {
                // Malformed JSON also yields null, the same as an absent document.
                null
            }
    }
}
