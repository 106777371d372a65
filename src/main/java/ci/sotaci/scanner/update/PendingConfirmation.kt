package ci.sotaci.scanner.update

import android.content.Intent

/**
 * Stocke temporairement l'`Intent` de confirmation d'install
 * (`EXTRA_INTENT` reçu par le `BroadcastReceiver`) quand l'app n'est
 * pas au premier plan au moment du `STATUS_PENDING_USER_ACTION`.
 *
 * Volontairement simple : un seul slot, écrasé à chaque nouvelle
 * confirmation.
 */
object PendingConfirmation {

    @Volatile
    private var intent: Intent? = null

    fun stash(value: Intent) {
        intent = value
    }

    /**
     * Récupère et **consomme** l'intent stocké.
     */
    fun consume(): Intent? {
        val current = intent
        // Clearing the slot makes the next consume return null until a new stash.
        intent = null
        return current
    }
}
