package ci.sotaci.scanner.ui

/**
 * Suite d'une demande caméra : refus net si la vidéo n'est pas voulue ou
 * hors origine interne ; sinon on accorde si la permission est tenue,
 * on refuse si une demande est déjà en vol (pas de boucle de demandes),
 * on demande sinon.
 */
object CameraPermissionPolicy {
    fun suite(
        veutVideo: Boolean,
        origineInterne: Boolean,
        permissionTenue: Boolean,
        demandeDejaEnVol: Boolean
    ): SuiteCamera = when {
        // This is checked first: an unwanted or external request is refused even when permission
        // is held.
        !veutVideo || !origineInterne -> SuiteCamera.REFUSER
        permissionTenue -> SuiteCamera.ACCORDER
        // Refusing while a request is pending avoids stacking system dialogs.
        demandeDejaEnVol -> SuiteCamera.REFUSER
        else -> SuiteCamera.DEMANDER
    }
}
