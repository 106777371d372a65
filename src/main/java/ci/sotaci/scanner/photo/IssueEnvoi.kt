package ci.sotaci.scanner.photo

import ci.sotaci.scanner.net.ApiResult

/** Suite à donner à une tentative d'envoi de photo, selon la réponse de l'API. */
enum class IssueEnvoi {
    /** Photo reçue : le fichier peut être supprimé. */
    FAIT,

    /**
     * Échec passager : 401, 429, 5xx, ou panne réseau. Le fichier est conservé pour une nouvelle
     * tentative.
     */
    PLUS_TARD,

    /**
     * Erreur HTTP définitive : réessayer ne changerait rien, le fichier est supprimé.
     */
    ABANDON,
    ;

    companion object {
        fun depuis(resultat: ApiResult<*>): IssueEnvoi = when (resultat) {
            is ApiResult.Success -> FAIT
            is ApiResult.NetworkError -> PLUS_TARD
            is ApiResult.HttpError -> when {
                // The token is read again on every attempt, so a 401 is retried. Any other status
                // below 500, such as 400 or 404, gives ABANDON.
                resultat.status == 401 || resultat.status == 429 || resultat.status >= 500 -> PLUS_TARD
                else -> ABANDON
            }
        }
    }
}
