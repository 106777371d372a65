package ci.sotaci.scanner.livraison

import ci.sotaci.scanner.net.DocumentLivrable

/**
 * États de l'interface terrain du réceptionnaire.
 */
sealed class LivraisonEtat {
    /** Aucun document résolu. */
    object Attente : LivraisonEtat()

    /** Résolution en cours (QR / recherche). */
    object Resolution : LivraisonEtat()

    /** Document inconnu (404). */
    object Inconnu : LivraisonEtat()

    /** Résolution impossible : tout échec autre qu'un 404. */
    data class Erreur(val message: String?) : LivraisonEtat()

    /** Document en attente de confirmation. */
    data class Confirmable(val document: DocumentLivrable) : LivraisonEtat()

    /** Document déjà livré : horodatage préexistant. */
    data class DejaLivree(val document: DocumentLivrable) : LivraisonEtat()

    /** Envoi de la confirmation en cours. */
    object Envoi : LivraisonEtat()

    /** Livraison confirmée. */
    data class Enregistree(val livreeLe: String?) : LivraisonEtat()

    /** Livraison déjà enregistrée auparavant : idempotence, pas une erreur. */
    data class DejaEnregistree(val livreeLe: String?) : LivraisonEtat()

    companion object {
        /**
         * A document that already carries a delivery timestamp is shown as already delivered and
         * is never offered for confirmation again.
         */
        fun apresResolution(document: DocumentLivrable): LivraisonEtat =
            if (document.livreeLe != null) DejaLivree(document) else Confirmable(document)

        /**
         * A repeated recording is reported as a success, not an error; livreeLe is passed through
         * even when null.
         */
        fun apresEnregistrement(dejaLivree: Boolean, livreeLe: String?): LivraisonEtat =
            if (dejaLivree) DejaEnregistree(livreeLe) else Enregistree(livreeLe)

        /** Échec de résolution : seul un 404 dit « inconnu » ; le reste est un échec. */
        fun apresEchecResolution(status: Int, message: String? = null): LivraisonEtat =
            if (status == 404) Inconnu else Erreur(message)
    }
}
