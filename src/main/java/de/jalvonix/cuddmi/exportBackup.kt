/*
 * Writes a backup of the snapshot, built by BackupManager with the password, to a content URI.
 */
package de.jalvonix.cuddmi

import android.app.Application
import android.net.Uri

suspend fun AppModel.exportBackup(uri: Uri, password: CharArray, snapshot: AppData) {
    // Mode "wt" truncates existing content, and use closes the stream even if export throws.
    getApplication<Application>().contentResolver.openOutputStream(uri, "wt")!!.use { BackupManager(getApplication<Application>(), storage).export(it, password, snapshot) }
}
