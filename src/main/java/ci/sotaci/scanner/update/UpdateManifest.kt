package ci.sotaci.scanner.update

import org.json.JSONObject

/**
 * Descripteur de mise à jour.
 *
 * ```json
 * {
 *   "versionName": "7.3",
 *   "versionCode": 7300,
 *   "url": "https://updates.example/scanner-7.3.apk"
 * }
 * ```
 *
 * Parsing strict :
 * - Si `versionCode`, `versionName` ou `url` est absent → retourne `null`.
 *   Ces trois champs sont **obligatoires**.
 */
data class UpdateManifest(
    val versionName: String,
    val versionCode: Int,
    val url: String
) {
    companion object {
        /**
         * Parse strict du manifest. Refuse les manifests incomplets
         * (versionCode, versionName ou url absent, ou texte vide).
         * Retourne `null` pour tout le reste (JSON invalide, types
         * inattendus, etc.).
         */
        @Suppress("TooGenericExceptionCaught")
        fun parse(json: String): UpdateManifest? {
            return try {
                val obj = JSONObject(json)
                // JSON null is rejected here, before getString could turn it into text.
                if (!obj.has("versionCode") || obj.isNull("versionCode") ||
                    !obj.has("versionName") || obj.isNull("versionName") ||
                    !obj.has("url") || obj.isNull("url")
                ) {
                    null
                } else {
                    val name = obj.getString("versionName")
                    // getInt throws when the value cannot be read as an integer; the catch then
                    // returns null.
                    val code = obj.getInt("versionCode")
                    val url = obj.getString("url")
                    // Present but empty name or url are refused as well.
                    if (name.isEmpty() || url.isEmpty()) null
                    else UpdateManifest(name, code, url)
                }
            } catch (_: Exception) {
                null
            }
        }
    }
}
