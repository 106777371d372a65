package ci.sotaci.scanner.ui

import ci.sotaci.scanner.net.ApiResult
import ci.sotaci.scanner.net.ChronologieEntry
import ci.sotaci.scanner.net.ScanResponse

/**
 * État d'affichage de l'écran de scan.
 *
 * La réponse de l'API est une union [ScanResponse] —
 * Vérifier expose un statut, Scanner une transition de statut.
 * Les champs BL absents s'affichent « — ».
 */
sealed class ScanUiState {

    /** Écran d'accueil, rien de scané. */
    data object Idle : ScanUiState()

    /** Dernier scan résolu avec succès. */
    data class Result(
        val blCode: String,
        val clientNom: String,
        val blDate: String,
        /** Vérifier : statut courant du BL (null en mode Scanner). */
        val statusCode: String?,
        /** Scanner : statut avant la transition (null en mode Vérifier). */
        val fromStatusCode: String?,
        /** Scanner : statut après la transition (null en mode Vérifier). */
        val toStatusCode: String?,
        /** Teinte renvoyée par l'API. */
        val colour: String?,
        val chronologie: List<ChronologieEntry>,
    ) : ScanUiState() {
        /** Vrai si ce résultat raconte une transition (bandeau FROM → TO). */
        val isTransition get() = fromStatusCode != null || toStatusCode != null
    }

    /** Échec réseau/serveur générique. */
    data class Error(val serverMessage: String?, val isNetworkError: Boolean) : ScanUiState()

    /** Session expirée (HTTP 401). */
    data object Unauthorized : ScanUiState()

    companion object {
        private const val FALLBACK = "—"

        fun from(result: ApiResult<ScanResponse>): ScanUiState = when (result) {
            is ApiResult.Success -> result.data.let { body ->
                val bl = body.bl
                // Missing BL fields become « — ». statusCode is set only for Verifier, and from/to
                // only for Scanner, so a Verifier result is never a transition.
                Result(
                    // Jamais d'exception sur champ BL absent : « — ».
                    blCode = bl.blCode ?: FALLBACK,
                    clientNom = bl.clientNom ?: FALLBACK,
                    blDate = bl.blDate ?: FALLBACK,
                    statusCode = (body as? ScanResponse.Verifier)?.status,
                    fromStatusCode = (body as? ScanResponse.Scanner)?.fromStatus,
                    toStatusCode = (body as? ScanResponse.Scanner)?.toStatus,
                    colour = body.colour,
                    chronologie = body.chronologie,
                )
            }
            is ApiResult.HttpError -> if (result.status == 401) {
                // A 401 gets its own state so the screen can end the session instead of showing a
                // generic error.
                Unauthorized
            } else {
                // Any other HTTP status is a server error. Its message may be null.
                Error(serverMessage = result.message, isNetworkError = false)
            }
            is ApiResult.NetworkError -> Error(serverMessage = null, isNetworkError = true)
        }
    }
}

/**
 * Une ligne de chronologie :
 * "couleur · auteur · tx · date", champs vides omis.
 */
fun formatChronologieLine(entry: ChronologieEntry): String = listOfNotNull(
    entry.colourSuffix.takeUnless { it.isNullOrBlank() },
    entry.username.takeUnless { it.isNullOrBlank() },
    entry.tx.takeUnless { it.isNullOrBlank() },
    entry.scannedAt.takeUnless { it.isNullOrBlank() },
).joinToString(" · ")
