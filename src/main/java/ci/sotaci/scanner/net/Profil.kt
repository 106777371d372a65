/*
 * Parses a user profile from JSON text; missing fields default to an empty username, a null name
 * and false flags.
 */
package ci.sotaci.scanner.net

import org.json.JSONObject

/** Profil d'un utilisateur. */
data class Profil(
    val username: String,
    val name: String?,
    val chauffeur: Boolean,
    val porteChauffeur: Boolean = false,
) {
    companion object {
        fun parse(json: String): Profil {
            // JSONObject throws JSONException on unreadable text, so the caller gets an exception
            // rather than a default profile.
            val o = JSONObject(json)
            return Profil(
                username = o.optString("username", ""),
                name = if (o.has("name") && !o.isNull("name")) o.optString("name") else null,
                chauffeur = o.optBoolean("chauffeur", false),
                porteChauffeur = o.optBoolean("porte_chauffeur", false),
            )
        }
    }
}
