package ci.sotaci.scanner.ui

/**
 * Suite d'une demande de géolocalisation : refus net hors origine
 * interne ; sinon accordée quand la permission est tenue, refusée si
 * une demande est déjà en vol, demandée autrement.
 */
object GeolocationPermissionPolicy {
    fun suite(
        origineInterne: Boolean,
        permissionTenue: Boolean,
        demandeDejaEnVol: Boolean
    ): SuiteGeoloc = when {
        // Origin comes before permission, so an external origin is refused even when permission is
        // held.
        !origineInterne -> SuiteGeoloc.REFUSER
        permissionTenue -> SuiteGeoloc.ACCORDER
        demandeDejaEnVol -> SuiteGeoloc.REFUSER
        else -> SuiteGeoloc.DEMANDER
    }
}
