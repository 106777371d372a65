package ci.sotaci.scanner.chauffeur

import ci.sotaci.scanner.net.ApercuResponse
import ci.sotaci.scanner.net.ApiResult
import ci.sotaci.scanner.net.ScanResponse
import org.json.JSONException
import org.json.JSONObject

/**
 * État de la boucle de scan **chauffeur** : le code lu est d'abord *aperçu*,
 * puis confirmé.
 *
 * Le mapping réponse API → état est isolé ici (code Kotlin pur, sans Android).
 */
sealed class ChauffeurEtat {

    /** BL aperçu, avec son état métier. */
    data class Apercu(
        val code: String,
        val source: String,
        val blCode: String,
        val clientNom: String,
        val etat: Etat,
    ) : ChauffeurEtat()

    /**
     * Le scan correspond à plusieurs BL : le chauffeur doit **choisir** le sien.
     * [source] est celle de l'aperçu à rejouer au choix.
     */
    data class Choix(
        val source: String,
        val options: List<Option>,
    ) : ChauffeurEtat() {
        /** Un BL proposé au choix : son code, le nom client, la date. */
        data class Option(val blCode: String, val clientNom: String, val blDate: String?)
    }

    /** État métier renvoyé par l'aperçu. */
    enum class Etat { A_LIVRER, DEJA_LIVRE, BLOQUE }

    /** Réponse 401 : accès non autorisé. */
    data object NonAutorise : ChauffeurEtat()

    /** Erreur (réseau ou http) sans libellé dédié. */
    data class Erreur(val messageServeur: String?, val reseau: Boolean) : ChauffeurEtat()

    /** Livraison confirmée. */
    data class Livre(
        val blCode: String,
        val numOrd: String? = null,
    ) : ChauffeurEtat()

    companion object {
        /**
         * Placeholder shown when the client name is missing or JSON null.
         */
        private const val TIRET = "—"

        /** Mapping de l'aperçu vers l'état affiché. */
        fun depuisApercu(
            code: String,
            source: String,
            result: ApiResult<ApercuResponse>,
        ): ChauffeurEtat = when (result) {
            is ApiResult.Success -> {
                // Only these three exact, case-sensitive server values are recognised.
                val etat = when (result.data.etatChauffeur) {
                    "a_livrer" -> Etat.A_LIVRER
                    "deja_livre" -> Etat.DEJA_LIVRE
                    "bloque" -> Etat.BLOQUE
                    else -> null // valeur inattendue ⇒ erreur
                }
                // An unknown etatChauffeur becomes an unlabelled non-network error. An all-digit
                // code, including an empty one, is replaced by the BL code when the server sends
                // one. For example, "00123" with blCode "BL-9" shows "BL-9".
                if (etat == null) Erreur(null, false)
                else Apercu(
                    // Code entièrement numérique ⇒ remplacé par le code du BL s'il est connu.
                    code = if (code.all { it.isDigit() }) result.data.bl.blCode ?: code else code,
                    source = source,
                    blCode = result.data.bl.blCode ?: code,
                    clientNom = result.data.bl.clientNom ?: TIRET,
                    etat = etat,
                )
            }
            // 409 : plusieurs BL correspondent au code, l'opérateur choisit le sien.
            is ApiResult.HttpError -> when (result.status) {
                401 -> NonAutorise
                // choix returns null for a missing or malformed body, a missing "choix" array, or
                // no usable entry. All of these fall back to a plain error.
                409 -> choix(source, result.corps)
                    ?: Erreur(result.message, reseau = false) // 409 non parsable : échec franc
                else -> Erreur(result.message, reseau = false)
            }
            is ApiResult.NetworkError -> Erreur(null, reseau = true)
        }

        /** Extrait les [Choix.Option] du corps 409, ou null si rien n'est affichable. */
        fun choix(source: String, corps: String?): Choix? {
            if (corps == null) return null
            return try {
                val tableau = JSONObject(corps).optJSONArray("choix") ?: return null
                // Non-object entries and entries without bl_code are dropped, so the list can be
                // shorter than the array.
                val options = (0 until tableau.length()).mapNotNull { index ->
                    val entree = tableau.optJSONObject(index) ?: return@mapNotNull null
                    val code = entree.optString("bl_code", "")
                    if (code.isEmpty()) return@mapNotNull null
                    // A missing or null client_nom shows the dash. A missing or null bl_date stays
                    // null.
                    Choix.Option(
                        blCode = code,
                        clientNom = if (entree.isNull("client_nom")) TIRET
                        else entree.optString("client_nom", TIRET),
                        blDate = if (entree.isNull("bl_date")) null else entree.optString("bl_date"),
                    )
                }
                // An empty list returns null, so an empty choice screen is never shown.
                if (options.isEmpty()) null else Choix(source, options)
            } catch (_: JSONException) {
                // Invalid JSON is handled like an unreadable 409 body.
                null
            }
        }

        /**
         * Réponse relue après un refus : non-autorisé l'emporte toujours ; si le
         * BL n'est plus à livrer, l'aperçu relu remplace l'écran ; sinon le refus
         * reste affiché.
         */
        fun apresRefus(refus: ChauffeurEtat, relu: ChauffeurEtat): ChauffeurEtat = when {
            // Checked first, so an unauthorised reply always replaces the refusal.
            relu is NonAutorise -> relu
            // An Erreur, a Choix, or a preview still A_LIVRER leaves the refusal displayed.
            relu is Apercu && relu.etat != Etat.A_LIVRER -> relu
            else -> refus
        }

        /** Mapping de la confirmation vers l'état affiché ; un numOrd vide devient null. */
        fun depuisConfirmation(blCode: String, result: ApiResult<ScanResponse>): ChauffeurEtat =
            when (result) {
                is ApiResult.Success ->
                    Livre(
                        blCode = blCode,
                        numOrd = result.data.bl.numOrd?.takeIf { it.isNotEmpty() },
                    )
                is ApiResult.HttpError ->
                    if (result.status == 401) NonAutorise
                    else Erreur(result.message, reseau = false)
                is ApiResult.NetworkError -> Erreur(null, reseau = true)
            }
    }
}
