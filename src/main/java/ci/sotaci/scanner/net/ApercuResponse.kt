package ci.sotaci.scanner.net

import org.json.JSONObject

/**
 * Réponse de l'aperçu BL : infos du BL, statut éventuel et état du chauffeur.
 */
data class ApercuResponse(
    val bl: Bl,
    val status: String?,
    val etatChauffeur: String
) {
    companion object {
        fun parse(json: String): ApercuResponse {
            val root = JSONObject(json)
            // Missing "bl" throws JSONException; a JSON-null status stays null, not "null"; absent
            // etat_chauffeur becomes empty.
            return ApercuResponse(
                bl = ScanResponse.parseBl(root.getJSONObject("bl")),
                status = if (root.has("status") && !root.isNull("status")) root.optString("status") else null,
                etatChauffeur = root.optString("etat_chauffeur", "")
            )
        }
    }
}
