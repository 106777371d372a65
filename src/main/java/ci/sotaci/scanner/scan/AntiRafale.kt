package ci.sotaci.scanner.scan

/**
 * Anti-rafale pur : une fois un scan accepté, les
 * suivants sont refusés pendant [pauseMs] pour ne traiter que le premier
 * code lu d'une salve.
 */
class AntiRafale(private val pauseMs: Long = DEFAULT_PAUSE_MS) {

    private var pauseUntil = 0L

    /** true si ce scan est à traiter ; met la pause anti-doublon. */
    fun accept(nowMs: Long): Boolean {
        if (nowMs < pauseUntil) return false
        // A refused scan does not extend the pause. A scan accepted at 10_000 ms blocks all others
        // until 11_500 ms.
        pauseUntil = nowMs + pauseMs
        return true
    }

    companion object {
        const val DEFAULT_PAUSE_MS = 1_500L
    }
}
