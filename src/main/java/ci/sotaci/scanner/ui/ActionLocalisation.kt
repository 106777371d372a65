package ci.sotaci.scanner.ui

/**
 * Ce que le CHAUFFEUR doit faire pour que la localisation tienne.
 * Distinction utile : refus simple (on redemande) vs
 * refus définitif / GPS éteint (seuls les Réglages débloquent).
 */
enum class ActionLocalisation {
    /** Tout est prêt, rien à faire. */
    PRETE,

    /** Première fois, ou refus sans "ne plus demander" : le dialogue système suffit. */
    DEMANDER_PERMISSION,

    /** Refus définitif : permission accordée à la main dans les réglages de l'app. */
    OUVRIR_REGLAGES_APPLI,

    /** GPS désactivé (système). */
    OUVRIR_REGLAGES_LOCALISATION
}
