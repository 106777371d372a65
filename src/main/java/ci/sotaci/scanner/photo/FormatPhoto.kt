package ci.sotaci.scanner.photo

/**
 * Détermine le format à partir des octets d'en-tête : « RIFF....WEBP » donne WEBP, tout le reste
 * est traité comme JPEG.
 */
enum class FormatPhoto(val typeMime: String, val extension: String) {
    JPEG("image/jpeg", "jpg"),
    WEBP("image/webp", "webp"),
    ;

    companion object {
        /**
         * Bytes 4 to 7 are not checked. An array shorter than 12 bytes, empty included, always
         * yields JPEG.
         */
        fun depuis(tete: ByteArray): FormatPhoto =
            if (tete.size >= 12 &&
                tete[0] == 'R'.code.toByte() && tete[1] == 'I'.code.toByte() &&
                tete[2] == 'F'.code.toByte() && tete[3] == 'F'.code.toByte() &&
                tete[8] == 'W'.code.toByte() && tete[9] == 'E'.code.toByte() &&
                tete[10] == 'B'.code.toByte() && tete[11] == 'P'.code.toByte()
            ) WEBP else JPEG
    }
}
