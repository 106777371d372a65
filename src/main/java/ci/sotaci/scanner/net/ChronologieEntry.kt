/*
 * Plain holder of four nullable text fields, with no parsing logic.
 */
package ci.sotaci.scanner.net

data class ChronologieEntry(
    val colourSuffix: String?,
    val username: String?,
    val tx: String?,
    val scannedAt: String?
)
