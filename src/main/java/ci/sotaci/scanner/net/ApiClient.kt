package ci.sotaci.scanner.net

import org.json.JSONException
import org.json.JSONObject

/**
 * Parse le corps d'une réponse : Success avec le résultat parsé, ou
 * NetworkError si le JSON est invalide.
 */
fun <T> analyserReponse(bodyText: String, parse: (String) -> T): ApiResult<T> =
    try {
        // Only JSONException becomes NetworkError; other exceptions from parse propagate.
        ApiResult.Success(parse(bodyText))
    } catch (e: JSONException) {
        ApiResult.NetworkError(e.message ?: "JSONException")
    }

/**
 * Null for non-object bodies and for an absent or JSON-null "message".
 */
fun extractErrorMessage(bodyJson: String): String? =
    try {
        val root = JSONObject(bodyJson)
        if (root.has("message") && !root.isNull("message")) root.getString("message") else null
    } catch (e: Exception) {
        null
    }
