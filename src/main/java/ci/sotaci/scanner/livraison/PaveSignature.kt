package ci.sotaci.scanner.livraison

/**
 * Machine d'états du pavé de signature : l'encre reste actionnable, enregistrer
 * fige ; effacer rend le pavé actionnable. La vue Android ([SignatureView]) lui
 * délègue les décisions.
 */
class PaveSignature {
    private var encre = false
    private var figee = false

    fun aDeLEncre(): Boolean = encre
    fun estFigee(): Boolean = figee

    /** Les touchers sont ignorés sur un pavé figé. */
    fun accepteEncre(): Boolean = !figee

    /** Un trait a été posé sur un pavé non figé. */
    fun noterEncre() {
        // Strokes on a frozen pad are ignored, so a sealed signature cannot change until effacer.
        if (!figee) encre = true
    }

    /**
     * « Enregistrer » : fige le pavé. Sans encre, il n'y a rien à sceller.
     * Renvoie si l'encre est scellée.
     */
    fun enregistrer(): Boolean {
        // Without ink nothing is frozen, so an empty pad stays touchable and returns false.
        if (!encre) return false
        figee = true
        return true
    }

    /** Efface et rend le pavé actionnable. */
    fun effacer() {
        encre = false
        figee = false
    }
}
