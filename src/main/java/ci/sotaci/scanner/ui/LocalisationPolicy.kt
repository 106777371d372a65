package ci.sotaci.scanner.ui

/**
 * Quel obstacle enlever pour que le suivi GPS prenne. Objet PUR : les
 * trois faits (permission, GPS, refus définitif) entrent, la décision
 * sort — le branchement Android est ailleurs.
 */
object LocalisationPolicy {
    fun decider(
        autorisee: Boolean,
        active: Boolean,
        refusDefinitif: Boolean
    ): ActionLocalisation = when {
        // Permission is resolved before GPS state. A permanent refusal matters only while
        // permission is missing.
        !autorisee && refusDefinitif -> ActionLocalisation.OUVRIR_REGLAGES_APPLI
        !autorisee -> ActionLocalisation.DEMANDER_PERMISSION
        !active -> ActionLocalisation.OUVRIR_REGLAGES_LOCALISATION
        else -> ActionLocalisation.PRETE
    }
}
