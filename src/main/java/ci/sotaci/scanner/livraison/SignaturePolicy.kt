package ci.sotaci.scanner.livraison

/**
 * Politique de la signature tactile, pure (sans Android). Le client signe dans
 * un pavé de 640×240 px logiques ; un export ne vaut signature que s'il contient
 * de l'encre, et il doit tenir sous [MAX_BASE64].
 */
object SignaturePolicy {
    const val LARGEUR = 640
    const val HAUTEUR = 240

    /** Taille maximale du base64 de signature. */
    const val MAX_BASE64 = 65_536

    /** Ramène un point de la vue (pixels écran) au pavé logique 640×240. */
    fun versLogique(x: Float, y: Float, largeurVue: Int, hauteurVue: Int): Pair<Float, Float> {
        // A view not yet measured (zero size) maps points one to one instead of dividing by zero.
        val l = if (largeurVue > 0) largeurVue else LARGEUR
        val h = if (hauteurVue > 0) hauteurVue else HAUTEUR
        // On a 1280×480 view, point (640, 240) becomes (320, 120).
        return x * LARGEUR / l to y * HAUTEUR / h
    }

    /**
     * Base64 d'un PNG de signature prêt à l'envoi, ou `null` s'il n'est pas
     * retenu : pas d'encre, ou export au-delà de [MAX_BASE64].
     */
    fun retenir(base64: String?, aDeLEncre: Boolean): String? {
        if (!aDeLEncre || base64.isNullOrEmpty()) return null
        // An oversized export is dropped whole, never truncated.
        return if (base64.length > MAX_BASE64) null else base64
    }
}
