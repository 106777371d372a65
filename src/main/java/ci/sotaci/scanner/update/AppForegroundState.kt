package ci.sotaci.scanner.update

/**
 * État foreground de l'app.
 *
 * Expose un drapeau simple `isForeground`, lisible depuis n'importe quel
 * thread. Le `BroadcastReceiver` consulte cette valeur pour décider de
 * lancer immédiatement *vs* stocker l'`Intent` de confirmation.
 */
object AppForegroundState {

    /** `true` quand l'app est au premier plan. */
    @Volatile
    var isForeground: Boolean = false
}
