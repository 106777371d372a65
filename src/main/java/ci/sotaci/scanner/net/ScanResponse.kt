/*
 * Parses a scan response into one of two shapes that share the BL, colour and chronologie. Scanner
 * is used when the response carries a status transition, and Verifier otherwise. parse reads the
 * common fields first and then chooses the subclass by which keys are present.
 */
package ci.sotaci.scanner.net

import org.json.JSONArray
import org.json.JSONObject

/**
 * Réponse à un scan. Avec from_status ou to_status, c'est un Scanner ;
 * sinon, c'est un Verifier qui ne porte que status.
 */
sealed class ScanResponse {
    abstract val colour: String?
    abstract val bl: Bl
    abstract val chronologie: List<ChronologieEntry>

    data class Scanner(
        override val bl: Bl,
        val fromStatus: String?,
        val toStatus: String?,
        override val colour: String?,
        override val chronologie: List<ChronologieEntry>,
    ) : ScanResponse()

    data class Verifier(
        override val bl: Bl,
        val status: String?,
        override val colour: String?,
        override val chronologie: List<ChronologieEntry>,
    ) : ScanResponse()

    companion object {
        fun parse(json: String): ScanResponse {
            val o = JSONObject(json)
            // getJSONObject throws if "bl" is absent or is not an object, so a response without a
            // bl fails to parse at all.
            val bl = parseBl(o.getJSONObject("bl"))
            val chronologie = parseChronologie(o.optJSONArray("chronologie"))
            val colour = o.optStringOrNull("colour")
            // Only key presence decides: a from_status set to JSON null still gives a Scanner,
            // with both statuses null.
            return if (o.has("from_status") || o.has("to_status")) {
                Scanner(
                    bl = bl,
                    fromStatus = o.optStringOrNull("from_status"),
                    toStatus = o.optStringOrNull("to_status"),
                    colour = colour,
                    chronologie = chronologie,
                )
            } else {
                Verifier(
                    bl = bl,
                    status = o.optStringOrNull("status"),
                    colour = colour,
                    chronologie = chronologie,
                )
            }
        }

        // An absent num_ord becomes empty text, while the other fields become null when they are
        // missing, JSON null or empty.
        internal fun parseBl(obj: JSONObject): Bl = Bl(
            numOrd = obj.optString("num_ord", ""),
            blCode = obj.optStringOrNull("bl_code"),
            clientNom = obj.optStringOrNull("client_nom"),
            blDate = obj.optStringOrNull("bl_date"),
        )

        private fun parseChronologie(arr: JSONArray?): List<ChronologieEntry> {
            if (arr == null) return emptyList()
            // Non-object entries are dropped, so the list can be shorter than the array, and a
            // missing array gives an empty list.
            return (0 until arr.length()).mapNotNull { i ->
                val e = arr.optJSONObject(i) ?: return@mapNotNull null
                ChronologieEntry(
                    colourSuffix = e.optStringOrNull("colour_suffix"),
                    username = e.optStringOrNull("username"),
                    tx = e.optStringOrNull("tx"),
                    scannedAt = e.optStringOrNull("scanned_at"),
                )
            }
        }
    }
}
