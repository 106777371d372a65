package ci.sotaci.scanner.chauffeur

import java.time.LocalDate

/**
 * Jour affiché de la boucle chauffeur et sa règle de rattrapage de minuit.
 *
 * Tant que le chauffeur suit « aujourd'hui », passer minuit avance le jour
 * ([rattraper]) ; choisir un autre jour à la main fige le suivi jusqu'à un
 * nouveau choix sur « aujourd'hui ».
 */
class JourSuivi(aujourdhui: LocalDate) {

    /** Jour actuellement affiché. */
    var jour: LocalDate = aujourdhui
        /**
         * jour only changes through choisir and rattraper.
         */
        private set

    private var suitAujourdhui = true

    /** Choix manuel ; [aujourdhui] sert à revenir en mode suivi. */
    fun choisir(nouveau: LocalDate, aujourdhui: LocalDate) {
        jour = nouveau
        // Picking today's date turns automatic advancing back on. Any other date freezes it.
        suitAujourdhui = nouveau == aujourdhui
    }

    /** Passage de minuit : avance le jour affiché si le suivi automatique est actif. */
    fun rattraper(aujourdhui: LocalDate): Boolean {
        // Returns false when nothing changed, so the caller can refresh only when it gets true.
        if (!suitAujourdhui || jour == aujourdhui) return false
        jour = aujourdhui
        return true
    }

    /** Vrai si le jour affiché est [aujourdhui]. */
    fun estAujourdhui(aujourdhui: LocalDate): Boolean = jour == aujourdhui
}
