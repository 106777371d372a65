package ci.sotaci.scanner.ui

import ci.sotaci.scanner.net.ApiResult
import ci.sotaci.scanner.net.Profil

/**
 * Écran choisi d'après le profil reçu : un chauffeur n'a que la caméra,
 * les autres profils ont le poste complet, un 401 signale une absence
 * d'habilitation, et toute autre erreur HTTP ou réseau mène à l'erreur.
 */
enum class EcranScanner {
    CHAUFFEUR, COMPLET, ERREUR, NON_AUTORISE;

    companion object {
        /**
         * Only 401 maps to NON_AUTORISE. 403 and every other status fall to ERREUR, like network
         * failures.
         */
        fun choisir(result: ApiResult<Profil>): EcranScanner = when (result) {
            is ApiResult.Success -> if (result.data.chauffeur) CHAUFFEUR else COMPLET
            is ApiResult.HttpError -> if (result.status == 401) NON_AUTORISE else ERREUR
            is ApiResult.NetworkError -> ERREUR
        }
    }
}
