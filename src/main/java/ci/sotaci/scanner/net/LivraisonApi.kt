package ci.sotaci.scanner.net

import org.json.JSONObject

/** Lit une chaîne optionnelle dans un champ JSON (champ absent, null ou "" → null). */
internal fun JSONObject.optStringOrNull(key: String): String? {
    // isNull is true for both a missing key and an explicit JSON null.
    if (isNull(key)) return null
    val s = optString(key)
    return s.ifEmpty { null }
}
