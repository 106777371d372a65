@file:JvmName("ScanUiStateKt")

package ci.sotaci.scanner.ui

import ci.sotaci.scanner.net.ChronologieEntry

/**
 * Une ligne de chronologie :
 * "couleur · auteur · tx · date", champs vides omis.
 */
fun formatChronologieLine(entry: ChronologieEntry): String = listOfNotNull(
    entry.colourSuffix.takeUnless { it.isNullOrBlank() },
    entry.username.takeUnless { it.isNullOrBlank() },
    entry.tx.takeUnless { it.isNullOrBlank() },
    entry.scannedAt.takeUnless { it.isNullOrBlank() },
).joinToString(" · ")
