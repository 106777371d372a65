package ci.sotaci.scanner.ui

/** Suite donnée à la demande de géolocalisation. */
enum class SuiteGeoloc {
    ACCORDER,
    REFUSER,
    DEMANDER
}
