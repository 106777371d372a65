package ci.sotaci.scanner.auth

import org.json.JSONObject

/**
 * Réponse d'authentification du backend.
 * JSON : { "token": "...", "user": { "username":"...", "name":"..." } }
 *
 * Les champs absents sont remplacés par une chaîne vide.
 */
data class LoginResponse(
    val token: String,
    val username: String,
    val name: String,
) {
    companion object {
        /**
         * Throws JSONException if json is not an object. A missing or non-object "user" gives
         * empty username and name.
         */
        fun parse(json: String): LoginResponse {
            val o = JSONObject(json)
            val user = o.optJSONObject("user")
            return LoginResponse(
                token = o.optString("token", ""),
                username = user?.optString("username", "") ?: "",
                name = user?.optString("name", "") ?: "",
            )
        }
    }
}
