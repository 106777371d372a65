package ci.sotaci.scanner.net

import org.json.JSONException
import org.json.JSONObject

/** Lit une chaîne optionnelle dans un champ JSON (champ absent, null ou "" → null). */
internal fun JSONObject.optStringOrNull(key: String): String? {
    // isNull is true for both a missing key and an explicit JSON null.
    // Checked first because optString would turn a JSON null into the text "null".
    if (isNull(key)) return null
    val s = optString(key)
    return s.ifEmpty { null }
}

/**
 * Confirmation de livraison par code de preuve, sans session : résolution du document puis
 * enregistrement (une seule fois ; deja_livree ensuite). Même adresse de base qu'[ApiClient].
 */
object LivraisonApi {
    fun resoudre(code: String): ApiResult<DocumentLivrable> =
        ApiClient.appeler(ApiClient.requete(null, "/api/livraison") { addPathSegment(code) }.get()) {
            // An unreadable document is handled like invalid JSON.
            DocumentLivrable.parse(it) ?: throw JSONException("document illisible")
        }

    /** [jeton] est le code de preuve de livraison, pas un jeton de session. */
    fun enregistrer(
        jeton: String,
        livreeLe: String,
        lat: Double?,
        lng: Double?,
        precisionM: Float?,
        signature: String?,
    ): ApiResult<ResultatLivraison> =
        ApiClient.appeler(
            ApiClient.requete(null, "/api/livraison") { addPathSegment(jeton) }.post(
                ApiClient.corpsJson(
                    "livree_le" to livreeLe,
                    "lat" to lat,
                    "lng" to lng,
                    "precision_m" to precisionM,
                    "signature" to signature,
                ),
            ),
        ) { ResultatLivraison.parse(it) ?: throw JSONException("résultat illisible") }
}
