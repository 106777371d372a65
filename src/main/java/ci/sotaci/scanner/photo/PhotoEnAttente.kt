package ci.sotaci.scanner.photo

import android.content.Context

/**
 * BL en cours de photographie, gardé hors de la mémoire : Android peut tuer le processus pendant
 * que la caméra occupe l'écran, et au retour il faut encore savoir de quel BL il s'agit.
 *
 * commit() (synchrone) et non apply() : la perte de cette donnée est précisément ce qu'on veut
 * éviter.
 */
object PhotoEnAttente {
    private const val PREFS = "photo_bl_en_attente"
    private const val NUM_ORD = "num_ord"
    private const val BL_CODE = "bl_code"

    data class Bl(val numOrd: String, val blCode: String)

    /**
     * Only one pending BL exists: posing a new one overwrites the previous one.
     */
    fun poser(context: Context, bl: Bl) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(NUM_ORD, bl.numOrd)
            .putString(BL_CODE, bl.blCode)
            .commit()
    }

    fun lire(context: Context): Bl? {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val numOrd = prefs.getString(NUM_ORD, null) ?: return null
        // A missing bl_code falls back to numOrd. Without num_ord the result is null whatever
        // bl_code holds.
        return Bl(numOrd, prefs.getString(BL_CODE, null) ?: numOrd)
    }

    fun effacer(context: Context) {
        // clear() drops both keys in one write.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().commit()
    }
}
