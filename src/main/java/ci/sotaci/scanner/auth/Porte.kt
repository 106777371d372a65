package ci.sotaci.scanner.auth

/** Décision au démarrage quant à la biométrie. */
enum class Porte {
    /**
     * Chosen by BiometricGate.etat. No session always gives DIRECT, even when biometrics are
     * available.
     */
    DIRECT,      // pas de session
    BIOMETRIE,   // session + biométrie disponible → encadré biométrique
    SANS_PORTE,  // session + biométrie indisponible
}
