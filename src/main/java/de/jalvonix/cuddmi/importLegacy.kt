/*
 * Loads legacy JSON from a chosen file, or otherwise from the local beta record via a server
 * export. It then merges that JSON into the snapshot and persists both.
 */
package de.jalvonix.cuddmi

import android.app.Application
import android.net.Uri

suspend fun AppModel.importLegacy(uri: Uri?, snapshot: AppData): AppData {
    // The file read is bounded to 64 shl 20 = 67,108,864 bytes and decoded as UTF-8. Without a
    // URI, a missing local record raises an error.
    val json = uri?.let { getApplication<Application>().contentResolver.openInputStream(it)!!.use { input -> String(BackupCrypto.readBounded(input, 64 shl 20), Charsets.UTF_8) } }
        ?: LegacyMigration(getApplication<Application>()).let { migration ->
            migration.serverExport(
                migration.readLocal()
                    ?: error("Kein angemeldeter Beta-Bestand vorhanden. Verwende einen Erz\u00e4hlraum-Kontoexport als Datei.")
            )
        }
    val next = LegacyMigration.importExport(snapshot, json)
    // Raw JSON is stored privately first, then the merged data is saved and returned.
    storage.savePrivateText("legacy-export", json); storage.save(next); return next
}
