package ci.sotaci.scanner.net

import org.json.JSONObject

/** Valeur d'un champ JSON texte : null si absent ou JSON null (optString le transformerait en "null"). */
private fun JSONObject.optStringOrNull(champ: String): String? =
    if (!has(champ) || isNull(champ)) null else optString(champ)
