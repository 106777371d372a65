package ci.sotaci.scanner.ui

/**
 * Où mener l'application après la connexion, selon l'[EcranScanner] :
 * le chauffeur va à la caméra, un poste complet ou non autorisé au site,
 * une erreur au repli.
 */
enum class DestinationConnexion {
    CAMERA, SITE, REPLI;

    companion object {
        /**
         * The when is exhaustive, so a new EcranScanner value will not compile until it gets a
         * destination.
         */
        fun choisir(ecran: EcranScanner): DestinationConnexion = when (ecran) {
            EcranScanner.CHAUFFEUR -> CAMERA
            EcranScanner.COMPLET, EcranScanner.NON_AUTORISE -> SITE
            EcranScanner.ERREUR -> REPLI
        }
    }
}
