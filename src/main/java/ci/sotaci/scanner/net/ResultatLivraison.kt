package ci.sotaci.scanner.net

import org.json.JSONObject

/**
 * Résultat d'une livraison : deja_livree et, s'il est présent, delivered_at.
 * parse renvoie null si la réponse n'a pas de champ deja_livree ou n'est pas lisible.
 */
data class ResultatLivraison(val dejaLivree: Boolean, val livreeLe: String?) {
    companion object {
        fun parse(body: String): ResultatLivraison? = try {
            val o = JSONObject(body)
            // Checking presence first lets an absent field mean null; a non-boolean value throws
            // and is caught below.
            if (!o.has("deja_livree")) null
            else ResultatLivraison(o.getBoolean("deja_livree"), o.optStringOrNull("delivered_at"))
        } catch (_: Exception) {
            null
        }
    }
}
