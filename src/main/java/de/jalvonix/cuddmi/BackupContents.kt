/*
 * Pairs restored app data with photo bytes keyed by string and builds a one-line count summary.
 */
package de.jalvonix.cuddmi

data class BackupContents(
    val data: AppData,
    val photos: Map<String, ByteArray>
) {
    val summary: String
        get() = "${data.chats.size} Chats · ${data.characters.count { it.custom }} eigene Charaktere · ${data.personas.size} Personas · ${photos.size} Bilder"
}
