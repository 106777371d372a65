package ci.sotaci.scanner.ui

/**
 * Décision de la porte caméra — pure, pas d'Android dedans.
 */
enum class SuiteCamera {
    /** Autorisée. */
    ACCORDER,

    /** Refus définitif. */
    REFUSER,

    /** Permission encore à demander. */
    DEMANDER,
}
