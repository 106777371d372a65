package ci.sotaci.scanner.update

import android.util.Log
import java.util.concurrent.atomic.AtomicBoolean

/**
 * État unique du flow d'update.
 *
 * Pas d'état modifiable exposé publiquement par construction
 * (`current` en lecture seule + `record(state)`).
 */
sealed class UpdateFlowState {
    /** Aucune activité de vérification ou téléchargement en cours. */
    data object Idle : UpdateFlowState()

    /** Téléchargement APK avec pourcentage (0..100). */
    data class Telechargement(val pct: Int) : UpdateFlowState()

    /** Téléchargement terminé, install en cours. */
    data object Installation : UpdateFlowState()

    /** Terminé en « à jour » : aucune mise à jour disponible. */
    data object AJour : UpdateFlowState()

    /** L'install attend une permission non encore accordée. */
    data object PermissionRequise : UpdateFlowState()

    /** Terminé en échec. */
    data object Erreur : UpdateFlowState()

    companion object {
        private const val TAG = "UpdateFlow"

        /**
         * Volatile so a state written from the receiver is seen by readers on other threads.
         */
        @Volatile
        var current: UpdateFlowState = Idle
            private set

        /** Anti-rebond partagé entre les chemins de vérification. */
        val verificationEnCours: AtomicBoolean = AtomicBoolean(false)

        fun record(state: UpdateFlowState) {
            current = state
            Log.i(TAG, "update flow -> $state")
        }

        /**
         * Conversion (octets reçus, octets totaux) → [Telechargement].
         * Arithmétique en `Long`, résultat clampé à `0..100`.
         */
        fun telechargement(done: Long, total: Long): Telechargement {
            // An unknown or zero total reports 0 rather than dividing by zero.
            if (total <= 0L) return Telechargement(0)
            // Multiply in Long before dividing: 512 of 2048 bytes gives 25; done above total
            // clamps to 100, negative done to 0.
            val pct = (100L * done / total).toInt().coerceIn(0, 100)
            return Telechargement(pct)
        }
    }
}
