/*
 * Builds a Historique from JSON response text by reading date, total and a "lignes" array into
 * LigneHistorique rows, which keep their array order.
 */
package ci.sotaci.scanner.net

import org.json.JSONObject

/**
 * Scans d'une journée : pour chaque ligne, heure, code (BL ou commande)
 * et nom du client.
 */
data class Historique(
    val date: String,
    val total: Int,
    val lignes: List<LigneHistorique>,
) {
    companion object {
        fun parse(json: String): Historique {
            val root = JSONObject(json)
            val arr = root.optJSONArray("lignes")
            val lignes = mutableListOf<LigneHistorique>()
            // If "lignes" is missing or is not an array, the list stays empty and parsing does not
            // fail.
            if (arr != null) {
                for (i in 0 until arr.length()) {
                    // Entries that are not objects are skipped, so there can be fewer lignes than
                    // array entries.
                    val o = arr.optJSONObject(i) ?: continue
                    lignes.add(
                        LigneHistorique(
                            heure = o.optString("heure", ""),
                            numOrd = o.optString("num_ord", ""),
                            blCode = if (o.has("bl_code") && !o.isNull("bl_code")) o.optString("bl_code") else null,
                            clientNom = if (o.has("client_nom") && !o.isNull("client_nom")) o.optString("client_nom") else null,
                        )
                    )
                }
            }
            // total falls back to the parsed row count only when "total" is absent or not numeric;
            // for example, 3 readable rows and no total gives 3.
            return Historique(
                date = root.optString("date", ""),
                total = root.optInt("total", lignes.size),
                lignes = lignes,
            )
        }
    }
}
