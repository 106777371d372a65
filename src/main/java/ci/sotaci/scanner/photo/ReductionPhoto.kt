package ci.sotaci.scanner.photo

/**
 * Paramètres et calculs de réduction des photos avant envoi.
 */
object ReductionPhoto {
    const val COTE_MAX = 1600
    const val QUALITE = 75

    /**
     * Dimensions cibles pour que le plus grand côté tienne sous [cote]. Jamais d'agrandissement :
     * une photo déjà petite part telle quelle.
     */
    fun cible(largeur: Int, hauteur: Int, cote: Int = COTE_MAX): Pair<Int, Int> {
        val grand = maxOf(largeur, hauteur)
        if (grand <= cote) return largeur to hauteur
        val echelle = cote.toDouble() / grand
        // Example: 4000×3000 with cote 1600 gives a scale of 0.4, so 1600×1200.
        return Math.round(largeur * echelle).toInt() to Math.round(hauteur * echelle).toInt()
    }

    /**
     * Sous-échantillonnage entier pour [BitmapFactory.Options.inSampleSize] : plus grande puissance
     * de 2 qui laisse le plus grand côté au moins égal à [cote]. Décoder à pleine résolution
     * risquerait l'OutOfMemory sur un appareil modeste.
     */
    fun echantillonnage(largeur: Int, hauteur: Int, cote: Int = COTE_MAX): Int {
        var facteur = 1
        // Example: for 4000×3000, 4000/2 = 2000 ≥ 1600 gives 2; 4000/4 = 1000 stops, so the result
        // is 2 (2000×1500 decoded). A side at or below cote gives 1.
        while (maxOf(largeur, hauteur) / (facteur * 2) >= cote) facteur *= 2
        return facteur
    }
}
